/*
 * Drives a chat between the phone user and bob, a second user talking to the server directly; the
 * tests run in name order, and each starts from the tabs the one before leaves.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.StandInServer.Message;

/** Chat with a contact: send, receive (a chat tab opens), close the chat tab. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest
{
  static Peer bob;
  static ContactsScreen main;

  @BeforeClass
  public static void friends() throws Exception
  {
    bob = anaWithBob();
    main = Phone.main;
  }

  @Test
  public void a_receiveOpensChatTab() throws Exception
  {
    bob.request(-515, jid("ana"), "hola :)");
    await("a chat tab", () -> tabs(main).findTab("bob") != null);
    RichTextList chat = (RichTextList)tabs(main).findTab("bob");
    await("the message", () -> chat.getItemCount() == 1);
    // The smiley in the received text comes back as an image, and the incoming line starts with
    // '<'.
    assertTrue(chat.getItem(0), chat.getItem(0).contains("< hola <image href='resource:/smiley.png' />"));
    // Receiving opens the chat tab without selecting it.
    assertNotSame(chat, tabs(main).getSelected());

    // A contact's text is no markup: it brings no actions.
    bob.request(-515, jid("ana"), "<action label='24' actionCode='5006' data='x' />hola");
    await("the second message", () -> chat.getItemCount() == 2);
    chat.setSelectedIndex(1);
    assertEquals(0, chat.getSelectedActions().length);
  }

  @Test
  public void b_sendFromRoster() throws Exception
  {
    // LEFT does nothing on the first tab, so the two LEFTs head for it and RIGHT then moves one
    // tab on; the assertion shows that this lands on the roster.
    key(main, Canvas.LEFT);
    key(main, Canvas.LEFT);
    key(main, Canvas.RIGHT);
    assertSame(main.rosterList, tabs(main).getSelected());
    menu(main, label(37));
    await("the message box", () -> top() instanceof TextBox);
    ((TextBox)top()).setString("que tal");
    press(top(), label(73));
    Message message = bob.await(-515, jid("ana"));
    assertEquals("que tal", message.rows[0][1]);
    RichTextList chat = (RichTextList)tabs(main).findTab("bob");
    // Item 2 comes after the two received lines; sent lines start with '>'.
    assertTrue(chat.getItem(2).contains("> que tal"));
  }

  @Test
  public void c_closeChatSelectsNeighbour() throws Exception
  {
    // RIGHT from the roster selects the chat tab next to it.
    key(main, Canvas.RIGHT);
    assertTrue(tabs(main).getSelected() == tabs(main).findTab("bob"));
    menu(main, label(77));
    await("the chat tab closed", () -> tabs(main).findTab("bob") == null);
    // Closing the selected chat hands the selection to the roster beside it, which also becomes
    // the screen's root.
    assertSame(main.rosterList, tabs(main).getSelected());
    assertSame(main.rosterList, main.root);
  }
}
