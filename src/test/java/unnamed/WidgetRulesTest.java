/*
 * Tests the widget toolkit's classes one at a time. A single phone start supplies the renderer's
 * small font, so widths come from the real font. Events records every dispatched event so that a
 * test can check the data of the last one with a given id. texts flattens a list item's laid-out
 * lines into its text runs. Private state such as getDisplayText and signaled is reached through
 * reflection.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import com.dalnoren.whizzper.app.Whizzper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The widget toolkit's rules: text layout, list markup and selection, tabs, menus, scroll bars. */
public class WidgetRulesTest
{
  static Font font;

  @BeforeClass
  public static void startPhone() throws Exception
  {
    start();
    // All the width assertions below measure with this font, so wrapping and cutting are checked
    // in real pixels.
    font = Widget.renderer.smallFont;
  }

  /** Records the events it gets. */
  static class Events implements EventListener
  {
    Vector got = new Vector();

    public boolean handleEvent(int id, Object[] data)
    {
      got.addElement(new Object[] { new Integer(id), data });
      // Returning false leaves the event unclaimed by this listener.
      return false;
    }

    /** The data of the last event with that id; new Object[0] for none, null if it never came. */
    Object[] last(int id)
    {
      // Scans from newest to oldest so that the last event with the id is the one returned.
      for (int i = got.size() - 1; i >= 0; i--)
      {
        Object[] event = (Object[])got.elementAt(i);
        if (((Integer)event[0]).intValue() == id)
          return event[1] == null ? new Object[0] : (Object[])event[1];
      }
      return null;
    }
  }

  @Test
  public void layoutWrapsSplitsAndEllipsizes()
  {
    int word = font.stringWidth("palabra");
    // A width of one word plus 2 forces the longer text to break, and every line must fit it.
    // Joining the lines with single spaces must restore the text, so only the spaces at the breaks
    // are dropped.
    String[] lines = Layout.wrapWords(font, "una palabra larga que no cabe", word + 2);
    assertTrue(lines.length > 2);
    for (int i = 0; i < lines.length; i++)
      assertTrue(lines[i], font.stringWidth(lines[i]) <= word + 2);
    assertEquals("una palabra larga que no cabe", String.join(" ", lines));
    // Empty input still gives one empty line, not zero lines.
    assertEquals(Arrays.asList(""), Arrays.asList(Layout.wrapWords(font, "", 50)));

    assertEquals(Arrays.asList("hola"), Arrays.asList(Layout.splitAtWidth(font, "hola", 500)));
    // At the width of "hola mun" the cut falls after the space, which stays on the first piece,
    // instead of inside "mundo".
    assertEquals(Arrays.asList("hola ", "mundo"),
      Arrays.asList(Layout.splitAtWidth(font, "hola mundo", font.stringWidth("hola mun"))));
    // With no space to break at, the text is cut inside the word, and the two pieces still join
    // back to the whole.
    String[] cut = Layout.splitAtWidth(font, "abcdefghij", font.stringWidth("abcd"));
    assertEquals("abcdefghij", cut[0] + cut[1]);
    assertTrue(font.stringWidth(cut[0]) <= font.stringWidth("abcd"));

    assertEquals("corto", Layout.ellipsize("corto", font, 500));
    String shown = Layout.ellipsize("un texto bastante largo", font, font.stringWidth("un texto..."));
    assertTrue(shown, shown.endsWith("...") && shown.startsWith("un"));
    // A width of 1 is too narrow even for "...", so nothing is shown.
    assertEquals("", Layout.ellipsize("largo", font, 1));

    // These cases fix clampIndex's results, including -1 when the first argument is 1 and the
    // others are 0.
    assertEquals(3, Layout.clampIndex(5, 4, 4));
    assertEquals(2, Layout.clampIndex(5, 2, 2));
    assertEquals(2, Layout.clampIndex(5, 3, 1));
    assertEquals(1, Layout.clampIndex(5, 1, 3));
    assertEquals(-1, Layout.clampIndex(1, 0, 0));
  }

  static Vector texts(RichTextList list, int item)
  {
    Vector texts = new Vector();
    // Each item has a Vector of lines, and each line is a Vector whose element 0 is skipped; the
    // later elements are Object[] draw items, where a 0 in slot 0 marks text whose string is in
    // slot 1.
    Vector lines = (Vector)list.itemLines.elementAt(item);
    for (int i = 0; i < lines.size(); i++)
    {
      Vector line = (Vector)lines.elementAt(i);
      for (int j = 1; j < line.size(); j++)
      {
        Object[] drawItem = (Object[])line.elementAt(j);
        if (((Integer)drawItem[0]).intValue() == 0)
          texts.addElement(drawItem[1]);
      }
    }
    return texts;
  }

  @Test
  public void listMarkupTagsActionsAndBadMarkup()
  {
    RichTextList list = new RichTextList(true);
    list.setSize(200, 100);
    list.addItem("<bold />Ana<plain /> dice<c rgb='255' /> hola<br/>adi\u00f3s"
      + "<action label='4' actionCode='5009' data='x' /><image href='resource:/arrow.png' />");
    // The tags split the text into runs, with empty runs at the start and the end, and <br/>
    // starts a second line. The action tag becomes the selected action {7, label, code, data},
    // with numeric attributes parsed to Integer.
    assertEquals(Arrays.asList("", "Ana", " dice", " hola", "adi\u00f3s", ""), texts(list, 0));
    assertEquals(2, ((Vector)list.itemLines.elementAt(0)).size());
    Object[][] actions = list.getSelectedActions();
    assertEquals(1, actions.length);
    assertEquals(Arrays.asList(new Integer(7), new Integer(4), new Integer(5009), "x"), Arrays.asList(actions[0]));

    list.addItem("a <space width=10 /> <nada /> b/> c");
    // An unquoted attribute, an unknown tag and a stray "/>" are all kept as literal text.
    assertEquals(Arrays.asList("a ", "<space width=10 />", " ", "<nada />", " ", "b/>", " c"), texts(list, 1));

    // A space takes the width it asks for, so the line goes on.
    list.addItem("a<space width='2' />b");
    assertEquals(1, ((Vector)list.itemLines.elementAt(2)).size());
  }

  @Test
  public void listSelectionFollowsInsertAndRemove()
  {
    RichTextList list = new RichTextList(true);
    Events events = new Events();
    list.addListener(events);
    list.setSize(200, 100);
    list.addItem("b");
    // The first item added becomes selected, and event 101 carries the list with the old index -1
    // and the new index 0.
    assertEquals(0, list.selectedIndex);
    assertEquals(Arrays.asList(list, new Integer(-1), new Integer(0)), Arrays.asList(events.last(101)));
    list.insertItem("a", 0);
    // Inserting before the selection shifts it to 1, so "b" stays selected. After "c" is added,
    // removing "b" moves the selection to 0, and removing "a" leaves -1 with one item.
    assertEquals(1, list.selectedIndex);
    list.addItem("c");
    list.removeItem(1);
    assertEquals(0, list.selectedIndex);
    list.removeItem(0);
    assertEquals(-1, list.selectedIndex);
    assertEquals(1, list.getItemCount());

    // A listener that takes an event without data gets no error.
    list.addListener((id, data) -> true);
    // dispatchEvent must return the list itself when called without data.
    assertSame(list, list.dispatchEvent(1, null));
  }

  @Test
  public void entryMasksPasswordsAndAlwaysHasItsBox() throws Exception
  {
    TextField secret = new TextField("a", "b", javax.microedition.lcdui.TextField.PASSWORD
      | javax.microedition.lcdui.TextField.NUMERIC, 78);
    secret.setText("1234");
    Method shown = TextField.class.getDeclaredMethod("getDisplayText");
    shown.setAccessible(true);
    // One star is shown per character even when NUMERIC is set alongside PASSWORD.
    assertEquals("****", shown.invoke(secret));

    // Too narrow for its label, an entry that is not enabled still paints its box.
    TextField narrow = new TextField("a", "b", 0, 78);
    narrow.enabled = false;
    narrow.setHint("Nombre");
    narrow.setSize(10, 0);
    // The image is two pixels larger than the entry; the entry is painted into it and every pixel
    // is searched for the border colour.
    Image image = Image.createImage(narrow.width + 2, narrow.height + 2);
    narrow.paintContent(image.getGraphics(), false);
    int[] pixels = new int[image.getWidth() * image.getHeight()];
    image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    boolean border = false;
    for (int i = 0; i < pixels.length; i++)
      border |= (pixels[i] & 0xFFFFFF) == Whizzper.colors[21];
    assertTrue(border);
  }

  @Test
  public void tabsSwitchOnKeysBubbledFromTheList() throws Exception
  {
    CommandCanvas page = new CommandCanvas();
    NavigatorForm tabs = new NavigatorForm();
    Events events = new Events();
    tabs.addListener(events);
    page.addChild(tabs, 0, 0);
    tabs.setSize(page.width, page.height);
    RichTextList one = new RichTextList(), two = new RichTextList(), three = new RichTextList();
    tabs.addTab("uno", one);
    tabs.addTab("dos", two);
    one.addItem("1a");
    one.addItem("1b");
    // Inserting at 1 gives the order uno, tres, dos; the first tab's list stays the page's root.
    tabs.insertTab("tres", 1, three);
    assertSame(one, page.root);

    // DOWN reaches the list and moves its selection; a RIGHT with 2 as its last argument must
    // leave the tab unchanged.
    page.sendKeyEvent(0, Canvas.DOWN, 0);
    assertEquals(1, one.selectedIndex);
    assertSame(one, tabs.getSelected());
    page.sendKeyEvent(0, Canvas.RIGHT, 2);
    assertSame(one, tabs.getSelected());

    // revealTab only marks the tab as signaled without switching to it.
    tabs.revealTab(two);
    Field signaled = NavigatorForm.class.getDeclaredField("signaled");
    signaled.setAccessible(true);
    assertTrue(((Vector)signaled.get(tabs)).contains(two));
    // From uno, the RIGHTs reach tres and then dos; the third meets the last tab and changes
    // nothing, so the last event 201 is the switch from 1 to 2. Selecting dos clears its mark, and
    // only the selected tab is visible.
    page.sendKeyEvent(0, Canvas.RIGHT, 0);
    page.sendKeyEvent(0, Canvas.RIGHT, 0);
    page.sendKeyEvent(0, Canvas.RIGHT, 0);
    assertSame(two, tabs.getSelected());
    assertSame(two, page.root);
    assertEquals(Arrays.asList(tabs, new Integer(1), new Integer(2), three, two), Arrays.asList(events.last(201)));
    assertFalse(((Vector)signaled.get(tabs)).contains(two));
    assertTrue(two.visible && !one.visible && !three.visible);

    // Closing the selected last tab moves the selection to index 1. Removing uno ahead of it then
    // shifts selectedTab down to 0.
    tabs.closeTab(2);
    assertSame(three, tabs.getSelected());
    assertEquals(1, tabs.selectedTab);
    assertSame(three, page.root);
    tabs.removeTab(one);
    assertEquals(0, tabs.selectedTab);
    assertSame(three, tabs.findTab("tres"));
    assertNull(tabs.findTab("uno"));
  }

  @Test
  public void menuRowsRunActionsAndOpenSubmenus() throws Exception
  {
    CommandCanvas page = new CommandCanvas();
    RichTextList list = new RichTextList();
    page.addChild(list, 0, 0);
    Events events = new Events();
    Object[] sub = { "hoja", Whizzper.buildCall(events, 7) };
    Object[] stay = { "queda" };
    Object[] data = { "sub", sub, stay, Whizzper.buildCall(events, 8) };
    // The menu's list becomes the page's root as soon as it is built.
    OptionMenu menu = new OptionMenu(page, "menu", data, 55, 35);
    assertSame(menu.list, page.root);

    // A String[] row runs and keeps the menu open.
    menu.list.setSelectedIndex(1);
    page.sendKeyEvent(0, Canvas.FIRE, 0);
    assertNotNull(events.last(8));
    assertSame(menu.list, page.root);

    // Row 0 opens a submenu titled "sub" as the page's last child. Firing its row runs call 7 and
    // closes both menus, leaving the list as root and one child.
    menu.list.setSelectedIndex(0);
    page.sendKeyEvent(0, Canvas.FIRE, 0);
    OptionMenu submenu = (OptionMenu)page.getChild(page.children.size() - 1);
    assertEquals("sub", submenu.title);
    assertSame(submenu.list, page.root);
    page.sendKeyEvent(0, Canvas.FIRE, 0);
    assertNotNull(events.last(7));
    assertSame(list, page.root);
    assertEquals(1, page.children.size());
  }

  @Test
  public void scrollBarClampsItsSelection()
  {
    ItemList bar = new ItemList();
    bar.setItemCount(10);
    // Negative indexes clamp to 0 and indexes above the count clamp to the count itself, so 12
    // with 10 items gives 10.
    bar.setSelectedIndex(-3);
    assertEquals(0, bar.selectedIndex);
    bar.setSelectedIndex(12);
    assertEquals(10, bar.selectedIndex);
    // A negative count becomes 0, and the selection is not clamped again, so it stays 10.
    bar.setItemCount(-1);
    assertEquals(0, bar.itemCount);
    assertEquals(10, bar.selectedIndex);
  }
}
