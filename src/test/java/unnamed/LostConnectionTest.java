package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import com.dalnoren.whizzper.app.Whizzper;

import org.junit.Test;

/** The server goes away: the phone says so, shows everyone offline and offers to connect. */
public class LostConnectionTest
{
  @Test
  public void lostConnection() throws Exception
  {
    anaWithBob();
    ContactsScreen main = Phone.main;
    await("bob online", () -> main.rosterList.getItem(0).contains("online.png"));

    server.stop();
    CommandCanvas error = screen(label(28));
    assertEquals(label(114), ((RichTextList)error.getChild(0)).getItem(0));
    assertFalse(Whizzper.getTunnel().connected);
    assertTrue(main.rosterList.getItem(0).contains("offline.png"));
    press(error, label(33));
    menu(main, label(52));
    screen(label(45));
  }
}
