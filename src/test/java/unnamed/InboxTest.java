/*
 * Sends inbox items by server text command and checks how the phone shows and handles them; tests
 * run in name order on one logged-in phone.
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

/** The inbox: alerts and received images (kept as icon or discarded); deleting the icon. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InboxTest
{
  static ContactsScreen main;
  static final String IMAGE = "src/main/resources/unnamed/online.png";

  @BeforeClass
  public static void logInAna() throws Exception
  {
    start();
    main = logIn("ana");
  }

  static void openInbox(int items) throws Exception
  {
    // Waits for both the inbox tab and the exact item count, then steps the tab strip to the
    // inbox.
    await("the inbox", () -> tabs(main).findTab(label(92)) != null && main.alertList.getItemCount() == items);
    showTab(main, main.alertList);
  }

  @Test
  public void a_alertAndDeleteIt() throws Exception
  {
    server.command("alert ana Mantenimiento a las 22:00");
    openInbox(1);
    assertEquals("Mantenimiento a las 22:00", main.alertList.getItem(0));
    menu(main, label(4));
    // Deleting the only item closes the inbox tab, and the selection moves to the roster.
    await("the inbox closed", () -> tabs(main).findTab(label(92)) == null);
    assertSame(main.rosterList, tabs(main).getSelected());
  }

  @Test
  public void b_keepReceivedImageAsIcon() throws Exception
  {
    Peer bob = Peer.user("bob");
    server.command("image ana " + IMAGE);
    openInbox(2);
    assertTrue(main.alertList.getItem(0).contains(label(32)));
    key(main, Canvas.FIRE);
    // bob asks the server for ana's icon until the bytes are non-empty.
    await("the icon on the server", () -> ((byte[])bob.request(4353, jid("ana")).rows[0][0]).length > 0);
    assertEquals(10, Whizzper.getIcon().width);
  }

  @Test
  public void c_discardReceivedImage() throws Exception
  {
    server.command("image ana src/main/resources/unnamed/busy.png");
    openInbox(2);
    // The item's markup carries the image's memory key in the data attribute of the 5018 action;
    // the regex pulls out those digits.
    String key = main.alertList.getItem(0).replaceAll(".*actionCode='5018' data='([0-9]+)'.*", "$1");
    assertNotNull(Whizzper.getMemoryData(key));
    menu(main, label(41));
    await("the image gone", () -> Whizzper.getMemoryData(key) == null);
    // Discarding the last item closes the inbox tab as well.
    assertNull(tabs(main).findTab(label(92)));
  }

  @Test
  public void d_deleteIcon() throws Exception
  {
    Peer carol = Peer.user("carol");
    menu(main, label(125), label(56), label(53));
    // Deleting the icon leaves empty bytes on the server, as carol sees.
    await("no icon on the server", () -> ((byte[])carol.request(4353, jid("ana")).rows[0][0]).length == 0);
  }
}
