/*
 * Drives one gateway service account through its life, one test per step run in name order, so
 * each test starts from the state the previous one left behind. The tests share a single logged-in
 * session through the static fields main and ana. Along the way the entry is registered, dropped
 * by the server and connected again, edited, and removed. The notice helper checks and dismisses
 * each confirmation screen before the next step.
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

/** A service account: register it, its notices, connect it again, edit it, remove it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceTest
{
  static final String GATEWAY = "gateway.chat.local";
  static ContactsScreen main;
  static Peer ana;

  @BeforeClass
  public static void logInAna() throws Exception
  {
    start();
    ana = Peer.user("ana");
    main = logIn("ana", ana.password);
  }

  static void notice(int label) throws Exception
  {
    // The title is read first because the expected row is a label template whose $$Name
    // placeholder must be filled with it.
    String name = Whizzper.getEntryTitle(GATEWAY);
    CommandCanvas notice = screen(label(74));
    // Requires an exact match, so the whole row must equal the filled template and not just
    // contain the name.
    assertTrue(((RichTextList)notice.getChild(0)).getItem(0).equals(label(label).replace("$$Name", name)));
    press(notice, label(33));
    main();
  }

  @Test
  public void a_registerServiceAccount() throws Exception
  {
    // Index 3 of the entry is null before registering and "" after it; d_ waits for it to become
    // null again.
    assertNull(Whizzper.getEntry(GATEWAY)[3]);
    menu(main, label(117));
    CommandCanvas form = screen(Whizzper.getEntryTitle(GATEWAY));
    type(form, "ana@pasarela");
    key(form, Canvas.DOWN);
    type(form, "clave");
    press(form, label(12));
    notice(67);
    assertEquals("", Whizzper.getEntry(GATEWAY)[3]);
    assertTrue(Whizzper.isEntryValueEmpty(GATEWAY));
  }

  @Test
  public void b_dropAndConnect() throws Exception
  {
    server.command("drop ana " + GATEWAY);
    notice(113);
    assertNull(Whizzper.getEntry(GATEWAY)[2]);
    menu(main, label(52));
    notice(67);
    assertTrue(Whizzper.isEntryValueEmpty(GATEWAY));
  }

  @Test
  public void c_editServiceAccount() throws Exception
  {
    menu(main, label(49));
    CommandCanvas form = screen(Whizzper.getEntryTitle(GATEWAY));
    assertEquals("ana@pasarela", ((TextField)form.root).getText());
    type(form, "ana2@pasarela");
    press(form, label(12));
    notice(67);
    // The edit reaches the server later, so row 1, column 7 of request 3585 is polled until it
    // holds the new id.
    await("the new id on the server", () -> "ana2@pasarela".equals(ana.request(3585).rows[1][7]));
  }

  @Test
  public void d_removeServiceAccount() throws Exception
  {
    menu(main, label(24));
    await("the account removed", () -> Whizzper.getEntry(GATEWAY)[3] == null);
    assertEquals("0", ana.request(3585).rows[1][3]);
  }
}
