/*
 * Manages contacts through the phone's menus while users on the server answer, and checks the
 * roster and inbox lists; tests run in name order, and later ones use the contacts and the tab
 * selection that earlier ones leave.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.StandInServer.Message;

/** Contacts: add one, accept or reject a request, delete and discard one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest
{
  static ContactsScreen main;

  @BeforeClass
  public static void logInAna() throws Exception
  {
    start();
    main = logIn("ana");
    key(main, Canvas.RIGHT);
  }

  /**
   * Index of the first roster line containing name, or -1; a name that is part of a longer one
   * matches too.
   */
  static int row(String name)
  {
    for (int i = 0; i < main.rosterList.getItemCount(); i++)
    {
      if (main.rosterList.getItem(i).contains(name))
        return i;
    }
    return -1;
  }

  @Test
  public void a_addContactThatAccepts() throws Exception
  {
    Peer bob = Peer.user("bob");
    menu(main, label(2), label(91));
    CommandCanvas form = screen(label(19));
    type(form, "bob");
    press(form, label(12));
    assertEquals(jid("ana"), bob.await(-771).rows[0][0]);
    await("bob in the roster", () -> row("bob") != -1);
    // Until bob answers, the roster line shows the unsubscribed icon.
    assertTrue(main.rosterList.getItem(row("bob")).contains("unsubscribed.png"));

    bob.request(-1027, jid("ana"));
    await("bob online", () -> main.rosterList.getItem(row("bob")).contains("online.png"));
  }

  @Test
  public void b_acceptRequestFromInbox() throws Exception
  {
    Peer carol = Peer.user("carol");
    carol.request(514, jid("ana"), "", "");
    // carol's request arrives as an inbox item, and the inbox tab opens for it.
    await("the request in the inbox", () -> main.alertList.getItemCount() == 1);
    assertNotNull(tabs(main).findTab(label(92)));
    server.command("alert ana Hola");
    await("an alert after it", () -> main.alertList.getItemCount() == 2);
    showTab(main, main.alertList);
    select(main, main.alertList, 0);
    key(main, Canvas.FIRE);
    // FIRE on the selected item answers carol, who waits for the event naming ana with the state
    // both.
    carol.await(-1026, jid("ana"), "ana", "both");
    await("carol in the roster", () -> row("carol") != -1);
    // The request goes; the alert stays.
    assertEquals(2, main.alertList.getItemCount());
    assertEquals("Hola", main.alertList.getItem(0));
    assertTrue(main.alertList.getItem(1).contains("carol"));
  }

  @Test
  public void c_rejectRequest() throws Exception
  {
    Peer dave = Peer.user("dave");
    // The count is read first so that the new request's index is known: it lands at the end of the
    // list.
    int alerts = main.alertList.getItemCount();
    dave.request(514, jid("ana"), "", "");
    await("the request in the inbox", () -> main.alertList.getItemCount() == alerts + 1);
    main.alertList.setSelectedIndex(alerts);
    menu(main, label(127));
    // The rejection reaches dave with ana's jid.
    assertEquals(jid("ana"), dave.await(-1283).rows[0][0]);
    await("the request gone", () -> main.alertList.getItemCount() == alerts);
    // dave is not added to the roster.
    assertEquals(-1, row("dave"));
  }

  @Test
  public void d_deleteContact() throws Exception
  {
    // b_ left the inbox selected, so the roster tab is brought back before choosing bob.
    showTab(main, main.rosterList);
    select(main, main.rosterList, row("bob"));
    menu(main, label(2), label(24));
    await("bob gone", () -> row("bob") == -1);
  }

  @Test
  public void e_discardContact() throws Exception
  {
    // d_ left the roster selected.
    select(main, main.rosterList, row("carol"));
    menu(main, label(2), label(126));
    await("carol gone", () -> row("carol") == -1);
  }
}
