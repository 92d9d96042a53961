package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import com.dalnoren.whizzper.app.Whizzper;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * Registration: an empty name, a taken name that offers free ones, a server that goes away while
 * the name is sent, then the new account.
 */
public class RegisterTest
{
  @BeforeClass
  public static void startPhone() throws Exception
  {
    // No poll finds the server gone before the name is sent.
    start("poolingInterval: 600000");
  }

  static String item(CommandCanvas screen, int index)
  {
    return ((RichTextList)screen.getChild(0)).getItem(index);
  }

  @Test
  public void takenNameOffersFreeOnesThenRegisters() throws Exception
  {
    account("eva");
    CommandCanvas welcome = screen(label(60));
    key(welcome, Canvas.FIRE);
    CommandCanvas form = screen(label(60));
    press(form, label(33));
    CommandCanvas error = screen(label(28));
    assertEquals(label(7), item(error, 0));
    press(error, label(33));

    type(form, "eva");
    press(form, label(33));
    CommandCanvas taken = screen(label(74));
    assertTrue(item(taken, 0).contains("eva"));
    press(taken, label(33));
    CommandCanvas names = screen(label(60));
    RichTextList offered = (RichTextList)names.getChild(0);
    assertEquals("eva2", offered.getItem(1));
    select(names, offered, 1);
    press(names, label(106));
    form = screen(label(60));
    assertEquals("eva2", ((TextField)form.root).getText());

    // The poll that followed the connection is over, and the next is ten minutes away: the poll
    // thread sleeps in its own loop.
    await("the first poll", () -> Thread.getAllStackTraces().entrySet().stream().anyMatch(thread ->
      thread.getKey() instanceof PollThread && thread.getValue().length > 1
        && thread.getValue()[0].getClassName().equals("java.lang.Thread")
        && Arrays.stream(thread.getValue()).filter(frame -> !frame.getClassName().equals("java.lang.Thread"))
          .findFirst().get().getMethodName().equals("run")));
    int port = server.port();
    server.stop();
    press(form, label(33));
    CommandCanvas failed = screen(label(74));
    assertEquals(label(124), item(failed, 0));
    server = new StandInServer(new File(dir, "server.ser"));
    server.start(port);
    press(failed, label(106));
    form = screen(label(60));
    assertEquals("eva2", ((TextField)form.root).getText());
    press(form, label(33));

    CommandCanvas created = screen(label(74));
    assertEquals("eva2", Whizzper.getUserName());
    assertTrue(item(created, 1).endsWith(Whizzper.getUserKey()));
    Peer check = new Peer();
    assertEquals(2049, check.request(2049, "eva2", Whizzper.getUserKey(), "online", 0, 0, 0, 0).code);

    press(created, label(33));
    // The error met on the way is still to be read.
    press(screen(label(28)), label(33));
    ContactsScreen main = main();
    await("logged in", () -> main.serviceList.getItemCount() == 2);
  }
}
