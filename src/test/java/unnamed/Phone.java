package unnamed;

import com.dalnoren.whizzper.app.Whizzper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;

import standin.StandInServer;
import standin.StandInServer.Message;

/**
 * Test harness: the stand-in server on a free port and the MIDlet started by MicroEmulator's
 * headless phone, pointed at it by the descriptor; plus the user's steps on the screens and a
 * second user who speaks the server's protocol.
 */
public final class Phone
{
  public static StandInServer server;
  public static File dir;

  public interface Check
  {
    boolean ok() throws Exception;
  }

  /** Starts the server and the phone; returns once the start-up screen is on top. */
  public static void start(String... jadLines) throws Exception
  {
    dir = Files.createTempDirectory("whizzper").toFile();
    server = new StandInServer(new File(dir, "server.ser"));
    server.start(0);
    String url = "http://localhost:" + server.port() + "/tunnel";
    List<String> jad = new ArrayList<String>(Files.readAllLines(Paths.get("Whizzper.jad")));
    jad.addAll(Arrays.asList("poolingHttpUrl: " + url, "halfDuplexHttpUrl: " + url,
      "fullDuplexHttpUrl: " + url, "poolingInterval: 200"));
    jad.addAll(Arrays.asList(jadLines));
    File file = new File(dir, "test.jad");
    Files.write(file.toPath(), jad);
    launch(file);
  }

  /** MicroEmulator's record stores: "memory", or "file" under user.home. */
  public static String rms = "memory";

  static void launch(final File jad) throws Exception
  {
    new Thread(new Runnable()
    {
      public void run()
      {
        Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "--propertiesjad",
          jad.getPath(), "com.dalnoren.whizzper.app.Whizzper" });
      }
    }).start();
    await("the start-up screen", new Check()
    {
      public boolean ok()
      {
        return top() instanceof FormScreen && ((FormScreen)top()).title != null;
      }
    });
  }

  /** A phone started again on the file record stores under user.home: prints its start-up screen. */
  public static void main(String[] args) throws Exception
  {
    rms = "file";
    launch(new File(args[0]));
    CommandCanvas screen = (CommandCanvas)top();
    System.out.println("START " + describe(screen) + " " + ((TextField)screen.root).getText());
    System.exit(0);
  }

  public static Object top()
  {
    try
    {
      return Whizzper.peekScreen();
    }
    catch (RuntimeException empty)
    {
      return null;
    }
  }

  public static void await(String what, Check check) throws Exception
  {
    long end = System.currentTimeMillis() + 20000;
    Throwable last = null;
    while (System.currentTimeMillis() < end)
    {
      try
      {
        if (check.ok())
          return;
      }
      catch (Throwable t)
      {
        last = t;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("Timed out waiting for " + what + " (top: " + describe(top()) + ")", last);
  }

  public static String describe(Object screen)
  {
    if (screen instanceof CommandCanvas)
      return screen.getClass().getSimpleName() + " '" + ((CommandCanvas)screen).title + "'";
    if (screen instanceof Displayable)
      return screen.getClass().getSimpleName() + " '" + ((Displayable)screen).getTitle() + "'";
    return String.valueOf(screen);
  }

  public static String label(int index)
  {
    return Whizzper.labels[index];
  }

  /** Waits for a canvas screen with that title on top of the stack. */
  public static CommandCanvas screen(final String title) throws Exception
  {
    await("screen '" + title + "'", new Check()
    {
      public boolean ok()
      {
        return top() instanceof CommandCanvas && title.equals(((CommandCanvas)top()).title);
      }
    });
    return (CommandCanvas)top();
  }

  public static ContactsScreen main() throws Exception
  {
    await("the main screen", new Check()
    {
      public boolean ok()
      {
        return top() instanceof ContactsScreen && ((ContactsScreen)top()).root instanceof RichTextList;
      }
    });
    return (ContactsScreen)top();
  }

  /** Presses the command with that label on a canvas screen or a native screen, as its soft key would. */
  public static void press(final Object screen, final String label) throws Exception
  {
    final Displayable displayable =
      screen instanceof CommandCanvas ? ((CommandCanvas)screen).canvas : (Displayable)screen;
    final Command[] found = new Command[1];
    await("command '" + label + "' on " + describe(screen), new Check()
    {
      public boolean ok() throws Exception
      {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector)commands.invoke(displayable))
        {
          // A canvas screen's own list tells the commands that are still current.
          if (label.equals(((Command)command).getLabel()) && (!(screen instanceof CommandCanvas)
            || ((CommandCanvas)screen).commandList.contains(command)))
            found[0] = (Command)command;
        }
        return found[0] != null;
      }
    });
    Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
    listener.setAccessible(true);
    ((CommandListener)listener.invoke(displayable)).commandAction(found[0], displayable);
  }

  /** As the user does, waits for the status screen of a command still running to close. */
  static void idle(final CommandCanvas screen) throws Exception
  {
    await("the status screen to close", new Check()
    {
      public boolean ok()
      {
        for (int i = 0; i < screen.children.size(); i++)
        {
          if (screen.children.elementAt(i) instanceof ProgressScreen)
            return false;
        }
        return true;
      }
    });
  }

  /** A key press and release on the screen's canvas, for a game action (Canvas.FIRE, ...). */
  public static void key(CommandCanvas screen, int gameAction) throws Exception
  {
    idle(screen);
    int code = screen.canvas.getKeyCode(gameAction);
    Method pressed = screen.canvas.getClass().getMethod("keyPressed", int.class);
    Method released = screen.canvas.getClass().getMethod("keyReleased", int.class);
    pressed.invoke(screen.canvas, code);
    released.invoke(screen.canvas, code);
  }

  /** FIRE on the focused field opens the native editor; the text is typed there and accepted. */
  public static void type(CommandCanvas screen, String text) throws Exception
  {
    key(screen, Canvas.FIRE);
    await("the native editor", new Check()
    {
      public boolean ok()
      {
        return top() instanceof TextBox;
      }
    });
    TextBox box = (TextBox)top();
    box.setString(text);
    press(box, label(89));
  }

  /** Presses the key until the list's selection is at index. */
  public static void select(CommandCanvas screen, RichTextList list, int index) throws Exception
  {
    for (int i = 0; i < 50 && list.selectedIndex != index; i++)
      key(screen, list.selectedIndex > index ? Canvas.UP : Canvas.DOWN);
  }

  /** Runs the option menu row with that label on the main screen (FIRE opens nothing: Menú does). */
  public static void menu(ContactsScreen main, String... path) throws Exception
  {
    idle(main);
    press(main, label(68));
    for (int i = 0; i < path.length; i++)
    {
      final String label = path[i];
      await("menu row '" + label + "'", new Check()
      {
        public boolean ok()
        {
          return rowOf(menuOn(Phone.main), label) != -1;
        }
      });
      OptionMenu menu = menuOn(main);
      select(main, menu.list, rowOf(menu, label));
      key(main, Canvas.FIRE);
    }
  }

  static ContactsScreen main;

  static OptionMenu menuOn(CommandCanvas screen)
  {
    for (int i = screen.children.size() - 1; i >= 0; i--)
    {
      if (screen.children.elementAt(i) instanceof OptionMenu)
        return (OptionMenu)screen.children.elementAt(i);
    }
    return null;
  }

  static int rowOf(OptionMenu menu, String label)
  {
    if (menu == null || !menu.isActive() && !menu.list.isActive())
      return -1;
    for (int i = 0; i < menu.list.getItemCount(); i++)
    {
      if (menu.list.getItem(i).endsWith(label))
        return i;
    }
    return -1;
  }

  /** Registers a user on the server directly and returns the password. */
  public static String account(String name) throws Exception
  {
    Peer peer = new Peer();
    Message reply = peer.request(3841, name, new Integer(0), "999999999", new Integer(4), "");
    peer.close();
    if (reply.code != 3841)
      throw new AssertionError("register " + name + ": " + reply.rows[0][1]);
    return (String)reply.rows[0][0];
  }

  /** From the welcome screen: "I have an account", the name and password typed, Aceptar. */
  public static CommandCanvas logInForm(String name, String password) throws Exception
  {
    CommandCanvas welcome = screen(label(60));
    select(welcome, (RichTextList)welcome.root, 1);
    key(welcome, Canvas.FIRE);
    CommandCanvas form = screen(label(45));
    type(form, name);
    key(form, Canvas.DOWN);
    type(form, password);
    press(form, label(33));
    return form;
  }

  /** Registers NAME on the server and logs the phone in as NAME; returns the main screen. */
  public static ContactsScreen logIn(String name) throws Exception
  {
    return logIn(name, account(name));
  }

  public static ContactsScreen logIn(String name, String password) throws Exception
  {
    logInForm(name, password);
    main = main();
    await("the services", new Check()
    {
      public boolean ok()
      {
        return main.serviceList.getItemCount() == 2 && Whizzper.getTunnel().connected;
      }
    });
    return main;
  }

  /** Starts the phone and logs it in as ana, whose friend bob is online; returns bob. */
  public static Peer anaWithBob() throws Exception
  {
    start();
    Peer ana = Peer.user("ana");
    Peer bob = Peer.user("bob");
    bob.befriend(ana, "bob", "ana");
    ana.close();
    logIn("ana", ana.password);
    return bob;
  }

  /** LEFT or RIGHT until that tab is selected. */
  public static void showTab(ContactsScreen main, Widget content) throws Exception
  {
    NavigatorForm tabs = tabs(main);
    for (int i = 0; i < 10 && tabs.getSelected() != content; i++)
      key(main, tabs.children.indexOf(content) < tabs.selectedTab ? Canvas.LEFT : Canvas.RIGHT);
    if (tabs.getSelected() != content)
      throw new AssertionError("The tab was not reached");
  }

  public static NavigatorForm tabs(ContactsScreen main)
  {
    return (NavigatorForm)main.getChild(0);
  }

  public static String jid(String name)
  {
    return name + "@" + StandInServer.DOMAIN;
  }

  /** A second user, played through the server's own protocol. */
  public static final class Peer
  {
    private final String url = "http://localhost:" + server.port() + "/tunnel";
    private String session;
    private int ids = 1;
    public final List<Message> events = new ArrayList<Message>();
    public String password;

    public Peer() throws Exception
    {
      HttpURLConnection http = open("connect-pooling");
      http.getResponseCode();
      session = http.getHeaderField("gp-sessionId");
    }

    /** Registers and logs in a new user. */
    public static Peer user(String name) throws Exception
    {
      Peer peer = new Peer();
      peer.password = (String)peer.request(3841, name, new Integer(0), "999999999", new Integer(4), "").rows[0][0];
      peer.request(2049, name, peer.password, "online", new Integer(0), new Integer(0),
        new Integer(0), new Integer(0));
      return peer;
    }

    /** This user asks OTHER to add it, and OTHER accepts. */
    public void befriend(Peer other, String name, String otherName) throws Exception
    {
      request(514, jid(otherName), "", "");
      other.request(-1027, jid(name));
      await(-1026, jid(otherName), otherName, "both");
    }

    public Message request(int code, Object... row) throws Exception
    {
      List<Message> one = new ArrayList<Message>();
      int id = ids++;
      one.add(new Message(id, (short)code, new Object[][] { row }));
      Message reply = null;
      for (Message message : exchange(StandInServer.frame(one, 0, 0)))
      {
        if (message.id == id && code > 0)
          reply = message;
        else
          events.add(message);
      }
      return reply;
    }

    /** Polls until an event with that code whose row starts with those values arrives. */
    public Message await(final int code, final String... values) throws Exception
    {
      final Message[] found = new Message[1];
      Phone.await("event " + code + " " + Arrays.toString(values) + " for the peer", new Check()
      {
        public boolean ok() throws Exception
        {
          for (Message message : exchange(new byte[0]))
            events.add(message);
          for (Message message : events)
          {
            boolean match = message.code == code;
            for (int i = 0; i < values.length && match; i++)
              match = values[i] == null || values[i].equals(message.rows[0][i]);
            if (match && found[0] == null)
              found[0] = message;
          }
          return found[0] != null;
        }
      });
      events.remove(found[0]);
      return found[0];
    }

    public void close() throws Exception
    {
      open("close").getResponseCode();
    }

    private List<Message> exchange(byte[] body) throws Exception
    {
      HttpURLConnection http = open("pooling");
      if (body.length > 0)
      {
        http.setDoOutput(true);
        OutputStream out = http.getOutputStream();
        out.write(body);
        out.close();
      }
      InputStream in = http.getInputStream();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) != -1)
        bytes.write(b);
      return bytes.size() == 0 ? new ArrayList<Message>() : StandInServer.decodeFrame(bytes.toByteArray());
    }

    private HttpURLConnection open(String mode) throws Exception
    {
      HttpURLConnection http = (HttpURLConnection)new URL(url).openConnection();
      http.setRequestProperty("gp-connection", mode);
      if (session != null)
        http.setRequestProperty("gp-sessionId", session);
      return http;
    }
  }
}
