/*
 * Stand-in for the messaging server, which can't be had: a small working server on localhost
 * that speaks the phone's HttpTunnel protocol in polling mode, and in half duplex mode when it
 * offers it (modes "pooling,halfduplex"). It keeps accounts, rosters, presence, service accounts
 * and settings records (saved to a file, so a restart loses no account) and routes messages and
 * events between logged-in phones. Lines typed on its standard input send the events only a
 * server starts:
 *   alert USER TEXT     an alert in USER's inbox
 *   image USER FILE     the image in FILE for USER (kept under the file's name)
 *   drop USER SERVICE   USER's service account SERVICE drops
 * Usage: StandInServer [port [stateFile [modes]]]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StandInServer
{
  /** The server's own domain: every user's address is name@DOMAIN. */
  public static final String DOMAIN = "chat.local";

  /** The stand-in's own services: key, title, example id. */
  static final String[][] SERVICES = {
    { "gateway.chat.local", "Pasarela de mensajes", "usuario@pasarela" },
    { "news.chat.local", "Noticias", "lector@noticias" } };

  /** The code of a failed reply. */
  static final short ERROR = 1;

  /** A session not heard from for this long has dropped. */
  static final long SESSION_TIMEOUT = 30000;

  static class Account implements Serializable
  {
    private static final long serialVersionUID = 1L;
    String password;
    /** Contact address to subscription: both, from, to or none. */
    Map<String, String> roster = new LinkedHashMap<String, String>();
    /** Addresses that asked to add this user and got no answer yet. */
    Set<String> requests = new LinkedHashSet<String>();
    /** Service key to {id, password}. */
    Map<String, String[]> services = new LinkedHashMap<String, String[]>();
    /** Settings records the phone keeps too, by record key, with their times. */
    Map<Integer, byte[]> records = new HashMap<Integer, byte[]>();
    Map<Integer, Long> recordTimes = new HashMap<Integer, Long>();
    byte[] icon;
    String serverUrl;
    /** Events kept while the user is away: {Short code, Object[] row}. */
    List<Object[]> pending = new ArrayList<Object[]>();
  }

  static class State implements Serializable
  {
    private static final long serialVersionUID = 1L;
    Map<String, Account> accounts = new HashMap<String, Account>();
    /** Images the server serves by name. */
    Map<String, byte[]> images = new HashMap<String, byte[]>();
  }

  static class Session
  {
    String id;
    String user;
    String status = "online";
    long lastSeen = System.currentTimeMillis();
    Set<String> connectedServices = new HashSet<String>();
    List<Message> queue = new ArrayList<Message>();
  }

  public static class Message
  {
    public int id;
    public short code;
    public Object[][] rows;

    public Message(int id, short code, Object[][] rows)
    {
      this.id = id;
      this.code = code;
      this.rows = rows;
    }
  }

  private final File stateFile;
  private State state;
  private final Map<String, Session> sessions = new HashMap<String, Session>();
  private final Map<String, Session> online = new HashMap<String, Session>();
  private final SecureRandom random = new SecureRandom();
  private final byte[] entryImage;
  private HttpServer http;
  /** The connection modes offered to a phone that connects. */
  public String modes = "pooling";

  public StandInServer(File stateFile) throws IOException
  {
    this.stateFile = stateFile;
    this.state = load(stateFile);
    this.entryImage = png(10, 10, 0x3366CC);
  }

  public static void main(String[] args) throws Exception
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8181;
    File file = new File(args.length > 1 ? args[1] : "whizzper-server.ser");
    StandInServer server = new StandInServer(file);
    if (args.length > 2)
      server.modes = args[2];
    server.start(port);
    System.out.println("Stand-in server on http://localhost:" + server.port() + "/, state in " + file);
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
    String line;
    while ((line = console.readLine()) != null)
    {
      if (line.trim().length() > 0)
        System.out.println(server.command(line.trim()));
    }
  }

  public void start(int port) throws IOException
  {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::serve);
    http.setExecutor(Executors.newCachedThreadPool());
    http.start();
    Thread reaper = new Thread(() -> {
      while (true)
      {
        try
        {
          Thread.sleep(5000);
        }
        catch (InterruptedException e)
        {
          return;
        }
        dropIdleSessions();
      }
    });
    reaper.setDaemon(true);
    reaper.start();
  }

  public int port()
  {
    return http.getAddress().getPort();
  }

  public void stop()
  {
    http.stop(0);
  }

  // ---------------------------------------------------------------------------------------
  // Transport
  // ---------------------------------------------------------------------------------------

  private void serve(HttpExchange exchange) throws IOException
  {
    try
    {
      String mode = exchange.getRequestHeaders().getFirst("gp-connection");
      String sessionId = exchange.getRequestHeaders().getFirst("gp-sessionId");
      byte[] body = readAll(exchange.getRequestBody());
      byte[] answer = new byte[0];

      if (mode != null && mode.startsWith("connect-"))
      {
        Session session = newSession();
        exchange.getResponseHeaders().set("gp-sessionId", session.id);
        exchange.getResponseHeaders().set("gp-connection", mode.substring(8));
        exchange.getResponseHeaders().set("gp-wap-gateway", "false");
        exchange.getResponseHeaders().set("gp-available-con", modes);
        exchange.getResponseHeaders().set("gp-sendConstant", "250");
        exchange.getResponseHeaders().set("gp-receiveConstant", "150");
        if ("connect-halfduplex".equals(mode))
        {
          exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
          exchange.sendResponseHeaders(200, 0);
          stream(session.id, exchange.getResponseBody());
          return;
        }
      }
      else if ("close".equals(mode))
      {
        endSession(sessionId);
      }
      else
      {
        answer = exchange(sessionId, body);
      }

      exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
      exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
      if (answer.length > 0)
        exchange.getResponseBody().write(answer);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      exchange.sendResponseHeaders(500, -1);
    }
    finally
    {
      exchange.close();
    }
  }

  /**
   * One poll (empty body) or one posted frame: the replies, then the events queued for the
   * session before this request. An unknown session gets a frame with a non-zero code.
   */
  synchronized byte[] exchange(String sessionId, byte[] body) throws IOException
  {
    Session session = sessionId == null ? null : sessions.get(sessionId);
    if (session == null)
      return frame(new ArrayList<Message>(), 1, 0);
    session.lastSeen = System.currentTimeMillis();

    List<Message> out = new ArrayList<Message>();
    // Events raised while handling this request wait for the next poll.
    List<Message> earlier = session.queue;
    session.queue = new ArrayList<Message>();

    if (body.length > 0)
    {
      for (Message request : decodeFrame(body))
      {
        Message reply = handle(session, request);
        if (request.code > 0)
          out.add(reply);
      }
    }

    int room = 255 - out.size();
    int flags = 0;
    for (int i = 0; i < earlier.size(); i++)
    {
      if (i < room)
        out.add(earlier.get(i));
      else
        session.queue.add(flags++, earlier.get(i));
    }
    // Non-zero flags make the phone poll again at once for the rest.
    return out.isEmpty() ? new byte[0] : frame(out, 0, flags > 0 ? 1 : 0);
  }

  /**
   * Half duplex: the reply to connect-halfduplex stays open and carries the session's events as
   * they come, until the session ends or the phone goes away. A second without events sends
   * filler bytes, which the phone skips before a frame: they keep the stream moving, so a phone
   * that closes it is not left waiting.
   */
  private void stream(String sessionId, OutputStream out)
  {
    try
    {
      while (true)
      {
        byte[] events;
        boolean ended;
        synchronized (this)
        {
          Session session = sessions.get(sessionId);
          if (session != null && session.queue.isEmpty())
          {
            session.lastSeen = System.currentTimeMillis();
            wait(1000);
          }
          session = sessions.get(sessionId);
          ended = session == null;
          events = ended || !session.queue.isEmpty() ? exchange(sessionId, new byte[0]) : new byte[256];
        }
        out.write(events);
        out.flush();
        if (ended)
          return;
      }
    }
    catch (IOException | InterruptedException gone)
    {
      endSession(sessionId);
    }
  }

  private synchronized Session newSession()
  {
    Session session = new Session();
    session.id = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    sessions.put(session.id, session);
    return session;
  }

  private synchronized void endSession(String sessionId)
  {
    Session session = sessionId == null ? null : sessions.remove(sessionId);
    if (session != null)
      logout(session);
  }

  synchronized void dropIdleSessions()
  {
    long now = System.currentTimeMillis();
    for (Session session : new ArrayList<Session>(sessions.values()))
    {
      if (now - session.lastSeen > SESSION_TIMEOUT)
        endSession(session.id);
    }
  }

  // ---------------------------------------------------------------------------------------
  // Requests
  // ---------------------------------------------------------------------------------------

  private Message handle(Session s, Message request) throws IOException
  {
    Object[] row = request.rows.length > 0 ? request.rows[0] : new Object[0];
    short code = request.code;
    Object[][] result;

    if (code == 3841)
      return register(request, row);
    if (code == -4865)
    {
      System.out.println("Notice: " + row[0]);
      return null;
    }
    if (code == 2049)
      return login(s, request, row);
    if (s.user == null)
      return fail(request, "No ha iniciado sesi\u00f3n.");

    Account me = state.accounts.get(s.user);
    String myJid = jid(s.user);
    switch (code)
    {
      case 3585:
        result = new Object[SERVICES.length + 1][];
        result[0] = new Object[] { DOMAIN, DOMAIN, "0", "0", entryImage, "", "", "", "" };
        for (int i = 0; i < SERVICES.length; i++)
        {
          String[] account = me.services.get(SERVICES[i][0]);
          result[i + 1] = new Object[] { SERVICES[i][0], SERVICES[i][1], "0", account == null ? "0" : "1",
            entryImage, "", SERVICES[i][2], account == null ? "" : account[0], account == null ? "" : account[1] };
        }
        return reply(request, result);

      case 5377:
        List<Object[]> newer = new ArrayList<Object[]>();
        for (Object[] key : request.rows)
        {
          Integer recordKey = (Integer)key[0];
          Long held = me.recordTimes.get(recordKey);
          if (held != null && held.longValue() > ((Long)key[1]).longValue())
            newer.add(new Object[] { recordKey, me.records.get(recordKey) });
        }
        return reply(request, newer.toArray(new Object[0][]));

      case 5121:
        String name = (String)row[1];
        me.icon = name.length() == 0 ? null : state.images.get(name);
        ByteArrayOutputStream icon = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(icon);
        out.writeLong(((Long)row[2]).longValue());
        out.writeInt(me.icon == null ? 0 : me.icon.length);
        if (me.icon != null)
          out.write(me.icon);
        setRecord(me, 4, icon.toByteArray(), ((Long)row[2]).longValue());
        return reply(request, new Object[][] { { name } });

      case 5889:
        me.serverUrl = (String)row[0];
        ByteArrayOutputStream url = new ByteArrayOutputStream();
        long now = System.currentTimeMillis();
        DataOutputStream urlOut = new DataOutputStream(url);
        urlOut.writeLong(now);
        urlOut.writeUTF(me.serverUrl);
        setRecord(me, 6, url.toByteArray(), now);
        return reply(request, new Object[][] { { me.serverUrl } });

      case 3073:
        if (!s.user.equals(row[0]))
          return fail(request, "No puede cambiar la contrase\u00f1a de otro usuario.");
        me.password = (String)row[1];
        save();
        return reply(request, new Object[][] { { row[0] } });

      case 4353:
        Account contact = state.accounts.get(userOf((String)row[0]));
        byte[] bytes = contact == null || contact.icon == null ? new byte[0] : contact.icon;
        return reply(request, new Object[][] { { bytes } });

      case 5633:
        String image = (String)row[0];
        byte[] served = state.images.get(image.substring(image.lastIndexOf('/') + 1));
        if (served == null)
          return fail(request, "No existe la imagen " + image + ".");
        return reply(request, new Object[][] { { served } });

      case 514:
        String target = (String)row[0];
        Account other = state.accounts.get(userOf(target));
        if (other == null || target.equals(myJid))
          return fail(request, "No existe el usuario " + target + ".");
        if (!me.roster.containsKey(target))
          me.roster.put(target, "none");
        other.requests.add(myJid);
        save();
        send(s.user, -1026, new Object[] { target, userOf(target), me.roster.get(target) });
        send(userOf(target), -771, new Object[] { myJid });
        return reply(request, new Object[][] { { target } });

      case -1027:
        String asker = (String)row[0];
        Account askerAccount = state.accounts.get(userOf(asker));
        if (askerAccount == null)
          return null;
        me.requests.remove(asker);
        me.roster.put(asker, "both");
        askerAccount.roster.put(myJid, "both");
        save();
        send(s.user, -1026, new Object[] { asker, userOf(asker), "both" });
        send(userOf(asker), -1026, new Object[] { myJid, s.user, "both" });
        Session askerSession = online.get(userOf(asker));
        if (askerSession != null)
        {
          send(userOf(asker), -259, new Object[] { myJid, s.status });
          send(s.user, -259, new Object[] { asker, askerSession.status });
        }
        return null;

      case -1283:
        me.requests.remove(row[0]);
        save();
        send(userOf((String)row[0]), -1283, new Object[] { myJid });
        return null;

      case 770:
      case -771:
        String gone = (String)row[0];
        me.roster.remove(gone);
        me.requests.remove(gone);
        Account goneAccount = state.accounts.get(userOf(gone));
        if (goneAccount != null && goneAccount.roster.containsKey(myJid))
        {
          goneAccount.roster.put(myJid, "none");
          send(userOf(gone), -1026, new Object[] { myJid, s.user, "none" });
        }
        save();
        send(s.user, -1026, new Object[] { gone, userOf(gone), "remove" });
        return reply(request, new Object[][] { { gone } });

      case -259:
        s.status = "dnd".equals(row[3]) ? "busy" : "online";
        announce(s.user, s.status);
        return null;

      case -515:
        String to = (String)row[0];
        if (state.accounts.get(userOf(to)) == null)
          System.out.println("Message to unknown " + to + " dropped");
        else
          deliver(userOf(to), -515, new Object[] { myJid, row[1] });
        return null;

      case 513:
        String key = (String)row[0];
        String title = serviceTitle(key);
        if (title == null)
          return fail(request, "No existe el servicio " + key + ".");
        if ("create".equals(row[1]))
        {
          me.services.put(key, new String[] { (String)row[2], (String)row[3] });
          s.connectedServices.add(key);
          send(s.user, -1026, new Object[] { key, title, "both" });
          send(s.user, -2561, new Object[] { key });
        }
        else
        {
          me.services.remove(key);
          s.connectedServices.remove(key);
          send(s.user, -1026, new Object[] { key, title, "remove" });
        }
        save();
        return reply(request, new Object[][] { { key } });

      case -2561:
        if (me.services.containsKey(row[0]))
        {
          s.connectedServices.add((String)row[0]);
          send(s.user, -2561, new Object[] { row[0] });
        }
        return null;

      default:
        return fail(request, "Petici\u00f3n desconocida.");
    }
  }

  private Message register(Message request, Object[] row)
  {
    String name = ((String)row[0]).trim();
    if (!validName(name))
      return fail(request, "El nombre " + name + " no es v\u00e1lido.");
    if (state.accounts.containsKey(name))
    {
      // The phone offers the free names that follow the text.
      List<Object> answer = new ArrayList<Object>();
      answer.add(name);
      answer.add("El nombre " + name + " ya est\u00e1 ocupado.");
      for (int i = 1; answer.size() < 5; i++)
      {
        if (!state.accounts.containsKey(name + i))
          answer.add(name + i);
      }
      return new Message(request.id, ERROR, new Object[][] { answer.toArray() });
    }
    Account account = new Account();
    account.password = Integer.toString(100000 + random.nextInt(900000));
    state.accounts.put(name, account);
    save();
    return reply(request, new Object[][] { { account.password,
      "Cuenta creada: " + jid(name) + "|Contrase\u00f1a: " + account.password } });
  }

  private Message login(Session s, Message request, Object[] row)
  {
    String name = (String)row[0];
    Account account = state.accounts.get(name);
    if (account == null || !account.password.equals(row[1]))
      return fail(request, "Usuario o contrase\u00f1a incorrectos.");

    if (s.user != null)
      logout(s);
    // A newer session of the same user gets the user's events from now on.
    s.user = name;
    s.status = "busy".equals(row[2]) ? "busy" : "online";
    online.put(name, s);

    List<Object[]> roster = new ArrayList<Object[]>();
    for (Map.Entry<String, String> contact : account.roster.entrySet())
      roster.add(new Object[] { contact.getKey(), userOf(contact.getKey()), contact.getValue() });
    for (String key : account.services.keySet())
      roster.add(new Object[] { key, serviceTitle(key), "both" });

    // Presence both ways with the contacts that may see it, then what was kept meanwhile.
    announce(name, s.status);
    for (Map.Entry<String, String> contact : account.roster.entrySet())
    {
      Session other = online.get(userOf(contact.getKey()));
      if (other != null && ("both".equals(contact.getValue()) || "to".equals(contact.getValue())))
        send(name, -259, new Object[] { contact.getKey(), other.status });
    }
    for (String asker : account.requests)
      send(name, -771, new Object[] { asker });
    for (Object[] event : account.pending)
      send(name, ((Short)event[0]).shortValue(), (Object[])event[1]);
    account.pending.clear();
    save();

    return reply(request, roster.toArray(new Object[0][]));
  }

  private void logout(Session s)
  {
    if (s.user != null && online.get(s.user) == s)
    {
      online.remove(s.user);
      announce(s.user, "offline");
    }
    s.user = null;
  }

  /** Sends the user's presence to every online contact that may see it. */
  private void announce(String user, String status)
  {
    for (Map.Entry<String, String> contact : state.accounts.get(user).roster.entrySet())
    {
      if ("both".equals(contact.getValue()) || "from".equals(contact.getValue()))
        send(userOf(contact.getKey()), -259, new Object[] { jid(user), status });
    }
  }

  /** Queues an event for the user's session; dropped when the user is away. */
  private boolean send(String user, int code, Object[] row)
  {
    Session session = user == null ? null : online.get(user);
    if (session == null)
      return false;
    session.queue.add(new Message(0, (short)code, new Object[][] { row }));
    synchronized (this)
    {
      notifyAll();
    }
    return true;
  }

  /** Queues an event for the user's session, or keeps it until the next log-in. */
  private void deliver(String user, int code, Object[] row)
  {
    if (!send(user, code, row))
    {
      state.accounts.get(user).pending.add(new Object[] { new Short((short)code), row });
      save();
    }
  }

  private void setRecord(Account account, int key, byte[] record, long time)
  {
    account.records.put(key, record);
    account.recordTimes.put(key, time);
    save();
  }

  // ---------------------------------------------------------------------------------------
  // Console
  // ---------------------------------------------------------------------------------------

  /** Runs one console line and says what happened. */
  public synchronized String command(String line) throws IOException
  {
    String[] parts = line.split(" ", 3);
    if (parts.length < 3)
      return "Usage: alert USER TEXT | image USER FILE | drop USER SERVICE";
    String user = userOf(parts[1]);
    if (!state.accounts.containsKey(user))
      return "No such user: " + parts[1];

    if ("alert".equals(parts[0]))
    {
      deliver(user, -3329, new Object[] { DOMAIN, parts[2] });
      return "Alert for " + user;
    }
    if ("image".equals(parts[0]))
    {
      File file = new File(parts[2]);
      byte[] bytes = Files.readAllBytes(file.toPath());
      state.images.put(file.getName(), bytes);
      deliver(user, -4609, new Object[] { bytes, file.getName() });
      return "Image " + file.getName() + " for " + user;
    }
    if ("drop".equals(parts[0]))
    {
      Session session = online.get(user);
      if (session == null || !session.connectedServices.remove(parts[2]))
        return "Service " + parts[2] + " is not connected for " + user;
      send(user, -2817, new Object[] { parts[2] });
      return "Dropped " + parts[2] + " for " + user;
    }
    return "Unknown command: " + parts[0];
  }

  // ---------------------------------------------------------------------------------------
  // Helpers
  // ---------------------------------------------------------------------------------------

  static String jid(String user)
  {
    return user + "@" + DOMAIN;
  }

  /** "bob@chat.local" and "bob" give "bob"; an address of another domain gives null. */
  static String userOf(String address)
  {
    int at = address.indexOf('@');
    if (at == -1)
      return address;
    return address.substring(at + 1).equals(DOMAIN) ? address.substring(0, at) : null;
  }

  static boolean validName(String name)
  {
    if (name.length() == 0 || name.length() > 32)
      return false;
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '.' && c != '_' && c != '-')
        return false;
    }
    return true;
  }

  static String serviceTitle(Object key)
  {
    for (String[] service : SERVICES)
    {
      if (service[0].equals(key))
        return service[1];
    }
    return null;
  }

  private static Message reply(Message request, Object[][] rows)
  {
    return new Message(request.id, request.code, rows);
  }

  private static Message fail(Message request, String text)
  {
    return new Message(request.id, ERROR, new Object[][] { { "", text } });
  }

  private static byte[] readAll(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    while ((n = in.read(buffer)) != -1)
      out.write(buffer, 0, n);
    return out.toByteArray();
  }

  static byte[] png(int w, int h, int rgb) throws IOException
  {
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        image.setRGB(x, y, rgb);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  private static State load(File file) throws IOException
  {
    if (!file.exists())
      return new State();
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
    {
      return (State)in.readObject();
    }
    catch (ClassNotFoundException e)
    {
      throw new IOException(e);
    }
  }

  private void save()
  {
    File temp = new File(stateFile.getPath() + ".tmp");
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp)))
    {
      out.writeObject(state);
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
    if (!temp.renameTo(stateFile))
      throw new RuntimeException("Cannot write " + stateFile);
  }

  // ---------------------------------------------------------------------------------------
  // Frames and messages, as HttpTunnel writes and reads them
  // ---------------------------------------------------------------------------------------

  /** 0xFF, int size (6 + payload), int code, byte message count, byte flags, payload. */
  public static byte[] frame(List<Message> messages, int code, int flags) throws IOException
  {
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(payload);
    for (Message message : messages)
      writeMessage(out, message);
    ByteArrayOutputStream frame = new ByteArrayOutputStream();
    DataOutputStream header = new DataOutputStream(frame);
    header.writeByte(0xFF);
    header.writeInt(6 + payload.size());
    header.writeInt(code);
    header.writeByte(messages.size());
    header.writeByte(flags);
    payload.writeTo(frame);
    return frame.toByteArray();
  }

  public static List<Message> decodeFrame(byte[] frame) throws IOException
  {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
    if (in.readUnsignedByte() != 0xFF)
      throw new IOException("No frame marker");
    in.readInt();
    if (in.readInt() != 0)
      throw new IOException("Frame code is not 0");
    int count = in.readUnsignedByte();
    in.readUnsignedByte();
    List<Message> messages = new ArrayList<Message>();
    for (int i = 0; i < count; i++)
      messages.add(readMessage(in));
    return messages;
  }

  static void writeMessage(DataOutputStream out, Message message) throws IOException
  {
    int columns = message.rows.length > 0 ? message.rows[0].length : 0;
    out.writeInt(message.id);
    out.writeShort(message.code);
    out.writeShort(0);
    out.writeByte(message.rows.length);
    out.writeByte(columns);
    byte[] types = new byte[columns];
    for (int i = 0; i < columns; i++)
    {
      types[i] = typeOf(message.rows[0][i]);
      out.writeByte(types[i]);
    }
    for (Object[] row : message.rows)
    {
      for (int i = 0; i < columns; i++)
      {
        Object value = row[i];
        switch (types[i])
        {
          case 20: out.writeUTF((String)value); break;
          case 21: out.writeShort(((Short)value).shortValue()); break;
          case 22: out.writeInt(((Integer)value).intValue()); break;
          case 23: out.writeLong(((Long)value).longValue()); break;
          case 26: out.writeLong(((Date)value).getTime()); break;
          case 28: out.writeBoolean(((Boolean)value).booleanValue()); break;
          default:
            byte[] bytes = (byte[])value;
            out.writeInt(bytes.length);
            out.write(bytes);
        }
      }
    }
  }

  static Message readMessage(DataInputStream in) throws IOException
  {
    int id = in.readInt();
    short code = in.readShort();
    in.readUnsignedShort();
    int rows = in.readUnsignedByte();
    int columns = in.readUnsignedByte();
    byte[] types = new byte[columns];
    in.readFully(types);
    Object[][] values = new Object[rows][columns];
    for (int r = 0; r < rows; r++)
    {
      for (int c = 0; c < columns; c++)
      {
        switch (types[c])
        {
          case 20: values[r][c] = in.readUTF(); break;
          case 21: values[r][c] = new Short(in.readShort()); break;
          case 22: values[r][c] = new Integer(in.readInt()); break;
          case 23: values[r][c] = new Long(in.readLong()); break;
          case 26: values[r][c] = new Date(in.readLong()); break;
          case 28: values[r][c] = new Boolean(in.readBoolean()); break;
          case 29:
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            values[r][c] = bytes;
            break;
          default:
            throw new IOException("Unknown type " + types[c]);
        }
      }
    }
    return new Message(id, code, values);
  }

  static byte typeOf(Object value)
  {
    if (value instanceof String) return 20;
    if (value instanceof Short) return 21;
    if (value instanceof Integer) return 22;
    if (value instanceof Long) return 23;
    if (value instanceof Date) return 26;
    if (value instanceof Boolean) return 28;
    if (value instanceof byte[]) return 29;
    throw new IllegalArgumentException("No protocol type for " + value);
  }
}
