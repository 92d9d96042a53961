/*
 * Sends an SMS invitation and then exits, reading what the emulator prints to standard output and
 * what bob sees on the server; the exit test runs last by name.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import com.dalnoren.whizzper.app.Whizzper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Inviting a friend by SMS, then exit (the session ends and the MIDlet is destroyed). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LeaveTest
{
  static ContactsScreen main;
  static Peer bob;
  static ByteArrayOutputStream out = new ByteArrayOutputStream();

  @BeforeClass
  public static void logInAna() throws Exception
  {
    // Standard output is captured as UTF-8 before the phone starts, so the lines it prints land in
    // out.
    System.setOut(new PrintStream(out, true, "UTF-8"));
    bob = anaWithBob();
    main = Phone.main;
    key(main, Canvas.RIGHT);
  }

  @Test
  public void a_inviteFriendBySms() throws Exception
  {
    menu(main, label(43));
    CommandCanvas form = screen(label(43));
    type(form, "600123456");
    press(form, label(73));
    await("the SMS", () -> out.toString("UTF-8").contains("Notice: INVITE_FRIEND"));
    // The SMS text is label 69 with $$Alias replaced by the user's name, and it ends the line.
    assertTrue(out.toString("UTF-8").contains(
      "SMS to 600123456: " + label(69).replace("$$Alias", "ana") + "\n"));
  }

  @Test
  public void b_exit() throws Exception
  {
    // MicroEmulator would end this JVM; it starts its launcher instead, as its window does.
    Field exit = MIDletBridge.getMicroEmulator().getClass().getDeclaredField("exitOnMIDletDestroy");
    exit.setAccessible(true);
    exit.setBoolean(MIDletBridge.getMicroEmulator(), false);
    // The MIDlet is kept so the test can tell when a new one replaces it.
    Object midlet = MIDletBridge.getCurrentMIDlet();

    menu(main, label(34));
    press(screen(label(34)), label(61));
    // On exit bob is told ana is offline, and then the tunnel is down.
    bob.await(-259, jid("ana"), "offline");
    await("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    assertFalse(Whizzper.getTunnel().connected);
  }
}
