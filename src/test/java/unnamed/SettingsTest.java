/*
 * Exercises the options menu over one session that anaWithBob sets up, with bob as a second peer
 * whose event list receives ana's presences. Tests run in name order, so d_about runs before
 * e_serverAddress although it is written after it. The app applies settings asynchronously, so
 * each change is polled for through the app's getters or through bob's events. c_changePassword
 * alters the key that e_serverAddress later logs in with through getUserKey.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import com.dalnoren.whizzper.app.Whizzper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.StandInServer.Message;

/** The options menu: presence, status, sound, password, server address; and About. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest
{
  static ContactsScreen main;
  static Peer bob;

  @BeforeClass
  public static void logInAna() throws Exception
  {
    bob = anaWithBob();
    main = Phone.main;
  }

  @Test
  public void a_presenceAndStatus() throws Exception
  {
    // The presences that ana's accepting and the login announced are no answer to the steps.
    bob.await(-259, jid("ana"), "online");
    // Clearing the events after the login presence has arrived means each later await can only be
    // met by the menu step just before it.
    bob.events.clear();
    // Each menu call walks a path of labels through nested menus; picking one presence and then
    // the other must reach bob as two presences in that order.
    menu(main, label(125), label(122), label(27));
    bob.await(-259, jid("ana"), "busy");
    menu(main, label(125), label(122), label(110));
    bob.await(-259, jid("ana"), "online");

    menu(main, label(125), label(82), label(27));
    // Polled rather than asserted at once, because the stored status changes after the menu call
    // returns.
    await("the stored status", () -> "busy".equals(Whizzper.getStatus()));
  }

  @Test
  public void b_toggleSound() throws Exception
  {
    assertTrue(Whizzper.isSoundEnabled());
    menu(main, label(125), label(11));
    await("sound off", () -> !Whizzper.isSoundEnabled());
    // The row stays and shows the new state.
    OptionMenu options = menuOn(main);
    assertTrue(options.list.getItem(0).endsWith(label(25)));
    key(main, Canvas.FIRE);
    await("sound on", () -> Whizzper.isSoundEnabled());
    press(main, label(35));
    press(main, label(35));
  }

  @Test
  public void c_changePassword() throws Exception
  {
    String old = Whizzper.getUserKey();
    menu(main, label(125), label(101));
    CommandCanvas form = screen(label(101));
    // A wrong old password goes into the first field; the error screen must appear and the stored
    // key must stay as it was.
    type(form, "wrong");
    key(form, Canvas.DOWN);
    type(form, "nueva1");
    press(form, label(12));
    press(screen(label(28)), label(33));
    assertEquals(old, Whizzper.getUserKey());

    // The same form comes back; UP returns to the first field so that the real old key can be
    // typed there.
    form = screen(label(101));
    key(form, Canvas.UP);
    type(form, old);
    press(form, label(12));
    await("the new password", () -> "nueva1".equals(Whizzper.getUserKey()));
    // A fresh connection logging in with the new password shows the server accepted it; the reply
    // code must equal the request code 2049.
    Peer again = new Peer();
    assertEquals(2049, again.request(2049, "ana", "nueva1", "online", 0, 0, 0, 0).code);
    again.close();
  }

  @Test
  public void e_serverAddress() throws Exception
  {
    menu(main, label(125), label(56), label(72));
    CommandCanvas form = screen(label(31));
    type(form, "http://localhost:9999/otro");
    press(form, label(73));
    await("the address kept", () -> "http://localhost:9999/otro".equals(Whizzper.getServerUrl()));

    // The server keeps it as the settings record 6 (a second session of ana asks for it).
    Peer ana = new Peer();
    // A second session of ana is needed to ask the server for the stored record.
    ana.request(2049, "ana", Whizzper.getUserKey(), "online", 0, 0, 0, 0);
    await("the address on the server", () -> {
      // Record 6 is fetched again on each poll. Its bytes begin with a long, which is skipped, and
      // then a UTF string that must be the new address.
      Message records = ana.request(5377, new Integer(6), new Long(0));
      DataInputStream record = new DataInputStream(new ByteArrayInputStream((byte[])records.rows[0][1]));
      record.readLong();
      return "http://localhost:9999/otro".equals(record.readUTF());
    });
  }

  @Test
  public void d_about() throws Exception
  {
    // Rows 0, 1, 2 and 4 are checked only by how they end; row 3 is left unchecked.
    menu(main, label(108));
    CommandCanvas about = screen(label(108));
    RichTextList lines = (RichTextList)about.getChild(0);
    assertTrue(lines.getItem(0).endsWith("Dalnoren"));
    assertTrue(lines.getItem(1).endsWith("Whizzper"));
    assertTrue(lines.getItem(2).endsWith("1.0.0"));
    assertTrue(lines.getItem(4).endsWith("HTTP"));
    press(about, label(33));
    main();
  }
}
