/*
 * Logs the phone in as ana after a failed try, against a server that offers only the pooling and
 * half-duplex modes.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import com.dalnoren.whizzper.app.Whizzper;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Log-in: a wrong password, then roster, services and presence, in half duplex as offered. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LogInTest
{
  static Peer ana, bob;

  @BeforeClass
  public static void friends() throws Exception
  {
    start();
    server.modes = "pooling,halfduplex";
    ana = Peer.user("ana");
    bob = Peer.user("bob");
    bob.befriend(ana, "bob", "ana");
    // Closing the peer's session leaves the account and the friendship for the phone's log-in.
    ana.close();
  }

  @Test
  public void a_wrongPassword() throws Exception
  {
    logInForm("ana", "mala");
    CommandCanvas error = screen(label(28));
    assertEquals("Usuario o contrase\u00f1a incorrectos.", ((RichTextList)error.getChild(0)).getItem(0));
    press(error, label(33));
    screen(label(45));
  }

  @Test
  public void b_logInShowsServicesRosterAndPresence() throws Exception
  {
    CommandCanvas form = screen(label(45));
    // The name typed in a_ stays in the form, so only the password field, one DOWN away, is
    // filled.
    key(form, Canvas.DOWN);
    type(form, ana.password);
    press(form, label(33));
    ContactsScreen main = main();
    assertEquals(1, Whizzper.getTunnel().mode);
    await("the services", () -> main.serviceList.getItemCount() == 2);
    assertTrue(main.serviceList.getItem(0).endsWith("Pasarela de mensajes"));
    await("bob online", () -> main.rosterList.getItemCount() == 1
      && main.rosterList.getItem(0).contains("online.png"));
    assertTrue(main.rosterList.getItem(0).contains("bob"));
    // bob sees ana come online.
    bob.await(-259, jid("ana"), "online");

    bob.close();
    // When bob's session closes, his roster line turns offline.
    await("bob offline", () -> main.rosterList.getItem(0).contains("offline.png"));
  }
}
