/*
 * Runs as a MIDP MIDlet and keeps the application's shared state in static fields that other
 * classes call. startApp sets the MIDlet and display, reads app.properties into a table that
 * getProperty consults after the JAD and manifest attributes, opens the version-tagged record
 * store, and then arranges screens on a stack that drives the Display. Callers keep entries as
 * nine-string arrays, load images through a cache from JAR resources, an in-memory byte table or
 * tunnel requests, and persist user settings as timestamped records 1 to 6. Helpers for splitting,
 * replacing and stream copying support the parsing code.
 */
package com.dalnoren.whizzper.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.CommandCanvas;
import unnamed.ContactsScreen;
import unnamed.EventListener;
import unnamed.FormScreen;
import unnamed.HttpTunnel;
import unnamed.ImageSprite;
import unnamed.Layout;
import unnamed.Loader;

/**
 * Almost every member is static, so the single running MIDlet instance is reached through the
 * midlet field once startApp has set it.
 */
public class Whizzper
  extends MIDlet
  implements CommandListener
{
  /**
   * Set at the start of startApp. getProperty, readProperties and exitApp dereference it, so none
   * of them can run before startup.
   */
  private static Whizzper midlet;
  /**
   * Guards against a second run of the startup sequence when the platform calls startApp again
   * after a pause.
   */
  public boolean started = false;

  /**
   * Built lazily by getTunnel. loadImage reads this field directly for remote images instead of
   * calling getTunnel.
   */
  private static HttpTunnel tunnel = null;
  private static ContactsScreen contactsScreen = null;

  /**
   * Maps an entry key to its nine-field array. The same array objects also sit in entryList, so
   * setters that edit through this map are visible in both.
   */
  private static Hashtable entriesById = new Hashtable();
  /**
   * Keeps entries in insertion order for getEntries, including arrays whose key was later reused.
   */
  private static Vector entryList = new Vector();
  /**
   * The first array added since the last clearEntries. It is the fallback in getThumbnailUrl, and
   * hasEntry treats its key as absent.
   */
  public static String[] firstEntry = null;
  /**
   * Rows of the parsed smiley table, each with a code at index 0 and an image reference at index
   * 1. It is null until loadSmileys runs.
   */
  private static String[][] smileys = null;
  /**
   * smileyCodes and smileyTexts are parallel: the code at index i is replaced by the text at index
   * i.
   */
  private static String[] smileyCodes = null;
  private static String[] smileyTexts = null;

  public static Display display;
  /**
   * Holds CommandCanvas wrappers or plain Displayables. The top element is the one on the display.
   */
  private static Vector screenStack = new Vector();
  /**
   * Parsed from app.properties by loadConfig. loadStringArray removes each key it reads, so the
   * label.N keys are gone after loading.
   */
  private static Hashtable properties;
  /**
   * Holds label.N values from app.properties in order of N. Code elsewhere indexes it by number,
   * such as 28 and 74 here.
   */
  public static String[] labels;
  /**
   * Holds color.N values parsed as base-16 integers.
   */
  public static int[] colors;

  /**
   * Keyed by the image URL with any coordinate parameters stripped, so sprites cut from one sheet
   * share a single Image.
   */
  private static Hashtable imageCache = new Hashtable();
  /**
   * Maps decimal id strings to byte arrays or Images. storeInMemory assigns ids from
   * memoryCounter, which starts at 1 and never resets.
   */
  private static Hashtable memoryData = new Hashtable();
  private static int memoryCounter = 1;

  /**
   * Acts as a prefix. initStore appends the MIDlet version, so each version gets its own record
   * store.
   */
  public static String storeName = "Whizzper_Store_";
  /**
   * Indexed by record id 1 to 6. Slot 0 is never written.
   */
  public static Long[] timestamps = new Long[7];
  private static String userName;
  private static String userKey;
  private static String status;
  private static ImageSprite icon;
  private static boolean soundEnabled = true;
  /**
   * The default that initStore persists to record 6 when it creates a fresh store.
   */
  private static String serverUrl = "http://";

  public void startApp()
  {
    if (!this.started)
    {
      this.started = true;

      try
      {
        // The MIDlet reference must be set before loadConfig, because readProperties and
        // getProperty use it.
        Whizzper.midlet = this;
        Whizzper.display = Display.getDisplay(Whizzper.midlet);

        // The splash screen goes on the stack first and is popped after loading, leaving the
        // contacts screen beneath the startup screen.
        pushScreen(new FormScreen(0, null));
        long startupTime = System.currentTimeMillis();

        // Must run before initStore and getTunnel, since getProperty falls back to the table built
        // here.
        loadConfig();

        // If no store exists for this version, initStore deletes all stores of the suite and
        // writes default settings. Otherwise it loads the saved ones.
        initStore(getProperty("MIDlet-Version"));
        ContactsScreen contactsScreen = getContactsScreen();

        FormScreen startupScreen;
        // The choice between startup forms 12 and 13 depends only on whether both the stored user
        // name and the stored key are non-empty.
        if (!"".equals(Whizzper.getUserName()) && !"".equals(Whizzper.getUserKey()))
        {
          startupScreen = new FormScreen(12, null);
        }
        else
        {
          startupScreen = new FormScreen(13, null);
        }

        // Keep the splash screen visible for at least three seconds
        while (System.currentTimeMillis() - startupTime < 3000L)
        {
          // An interrupted or failed sleep is ignored. The loop checks the elapsed time again, so
          // the wait still lasts about three seconds.
          try
          {
            Thread.sleep(200);
          }
          catch (Throwable t) {}
        }

        popScreen();
        pushScreen(contactsScreen);
        // The startup form ends up on top, so popping it reveals the contacts screen.
        pushScreen(startupScreen);        
      }
      catch (Throwable t)
      {
        // Catches any failure from configuration, record store or screen creation, not only
        // IOException.
        showStartupError();
      }
    }
  }

  public void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
    try
    {
      // Any failure is swallowed, so destroyApp itself never throws.
      Loader.runCommand(3, null);
    }
    catch (Throwable t) {}
  }

  private static void showStartupError()
  {
    String error =
      "Error al arrancar la applicaci\u00f3n.\nIntente arrancar la aplicaci\u00f3n nuevamente y si el problema persiste, se debe a que su m\u00f3vil no soporta este tipo de aplicaci\u00f3n o que la configuraci\u00f3n de su m\u00f3vil no es la adecuada, en cuyo caso consulte al equipo de Soporte.";
    // Without the labels and colors of the configuration no screen of ours can be built, so a
    // plain alert shows the error.
    if (colors == null)
      display.setCurrent(new Alert(null, error, null, AlertType.ERROR));
    else
      showErrorMessage(error);
  }

  /**
   * Synchronized so that concurrent first calls build only one tunnel. getIntProperty throws
   * NumberFormatException if any of the three numeric properties is missing or not a decimal
   * integer.
   */
  public static synchronized HttpTunnel getTunnel()
  {
    if (Whizzper.tunnel == null)
    {
      String uriPooling = getProperty("poolingHttpUrl");
      String uriHalfDuplex = getProperty("halfDuplexHttpUrl");
      String uriFullDuplex = getProperty("fullDuplexHttpUrl");

      int poolingInterval = getIntProperty("poolingInterval");
      int connLine = getIntProperty("BCT");
      int connSession = getIntProperty("SCT");

      String version = getProperty("MIDlet-Version");
      String brand = getProperty("brand");
      String language = getProperty("language");
      Whizzper.tunnel =
        new HttpTunnel(Whizzper.getContactsScreen(), uriPooling, uriHalfDuplex, uriFullDuplex,
          poolingInterval, connLine, connSession, version, brand, language, Whizzper.getDownloadId());
    }

    return Whizzper.tunnel;
  }

  /**
   * Prefers the dalnoRen-DownloadId property as it stands. Otherwise it takes the install-notify
   * value, then the delete-notify value, keeping only the text after "regId=". For example,
   * "x?regId=abc" gives "abc". A value without that marker is returned whole, and the result is
   * never null.
   */
  public static String getDownloadId()
  {
    String downloadId = getProperty("dalnoRen-DownloadId");
    if (downloadId == null || downloadId.trim().length() == 0)
    {
      downloadId = getProperty("MIDlet-Install-Notify");
      if (downloadId == null || downloadId.trim().length() == 0)
        downloadId = getProperty("MIDlet-Delete-Notify");

      int idx;
      if (downloadId != null && (idx = downloadId.indexOf("regId=")) != -1)
      {
        downloadId = downloadId.substring(idx + 6);
      }
    }

    return (null == downloadId) ? "" : downloadId;
  }

  /**
   * Shares the class lock with getTunnel, which calls this method while holding the lock. Locks in
   * Java are reentrant, so this causes no deadlock.
   */
  public static synchronized ContactsScreen getContactsScreen()
  {
    if (Whizzper.contactsScreen == null)
      Whizzper.contactsScreen = new ContactsScreen();

    return Whizzper.contactsScreen;
  }

  /**
   * Builds the key from the status. For example, "online" looks up "presence.image.from.online".
   * The result is null when neither the JAD nor app.properties defines that key.
   */
  public static String getPresenceImage(String status)
  {
    return lookupProperty(new StringBuffer("presence.image.from.").append(status).toString());
  }

  public Whizzper()
  {
  }

  private static String lookupProperty(String propertyKey)
  {
    return getProperty(propertyKey);
  }

  public static Enumeration getEntries()
  {
    return entryList.elements();
  }

  public static String[] getEntry(String key)
  {
    return (String[])entriesById.get(key);
  }

  public static boolean hasEntry(String key)
  {
    // Returns false for the first entry's key even when it is mapped. It needs at least one entry
    // added since the last clearEntries, because firstEntry is dereferenced.
    return !key.equals(firstEntry[0]) && entriesById.get(key) != null;
  }

  public static void addEntry(String key, String title, String connected, String registered,
                              byte[] imageData, String popupAutocomplete, String exampleName,
                              String accountName, String accountKey)
  {
    String connectionState = "0".equals(connected) ? null : "";
    String registration = "0".equals(registered) ? null : "";
    String imageRef = storeInMemory(imageData);
    // A registered entry always gets a non-empty connection state
    if (registration != null)
      connectionState = "1";
    // Field layout: 0 key, 1 title, 2 connection state, 3 registration marker, 4 image URL, 5
    // autocomplete, 6 example account name, 7 and 8 account name and key. A null marker means "0".
    // A repeated key replaces the map entry, but the list keeps both.
    String[] fields =
      new String[] { key, title, connectionState, registration, imageRef, popupAutocomplete,
                    exampleName, accountName, accountKey };

    // Only the first call after a clear sets this, so later entries never replace the fallback.
    if (Whizzper.firstEntry == null)
      Whizzper.firstEntry = fields;

    entryList.addElement(fields);
    entriesById.put(key, fields);
  }

  /**
   * Uses the host part of an address as the entry key. For example, "u@k/r" looks up "k". An
   * unknown host falls back to the first entry's image URL.
   */
  public static String getThumbnailUrl(String address)
  {
    String parentKey = getHost(address);

    String[] parent = (String[])entriesById.get(parentKey);
    if (parent == null)
      parent = Whizzper.firstEntry;

    return parent[4];
  }

  /**
   * Like the other key-based getters and setters, this one assumes the key is mapped. An unknown
   * key makes the cast result null and the array access fails.
   */
  public static String getEntryTitle(String key)
  {
    return ((String[])entriesById.get(key))[1];
  }

  public static String getEntryAccountName(String key)
  {
    return ((String[])entriesById.get(key))[7];
  }

  public static String getEntryAccountKey(String key)
  {
    return ((String[])entriesById.get(key))[8];
  }

  public static void clearEntries()
  {
    entryList.removeAllElements();
    entriesById.clear();
    Whizzper.firstEntry = null;
  }

  /**
   * Overwrites field 2, the connection state that addEntry set. It leaves the registration marker
   * alone.
   */
  public static void setEntryValue(String key, String value)
  {
    ((String[])entriesById.get(key))[2] = value;
  }

  /**
   * Field 2 has three states: null, "" and non-empty. This returns true only for "", and
   * hasEntryValue only for a non-empty value.
   */
  public static boolean isEntryValueEmpty(String key)
  {
    String[] entry = (String[])entriesById.get(key);
    return null != entry[2] && 0 == entry[2].length();
  }

  public static boolean hasEntryValue(String key)
  {
    String[] entry = (String[])entriesById.get(key);
    return null != entry[2] && 0 < entry[2].length();
  }

  /**
   * Sets only the marker in field 3. Unlike addEntry, it does not force the connection state to
   * "1".
   */
  public static void setEntryFlagged(String key, boolean isFlagged)
  {
    ((String[])entriesById.get(key))[3] = isFlagged ? "" : null;
  }

  public static String getEntryExampleName(String key)
  {
    return ((String[])entriesById.get(key))[6];
  }

  public static void setEntryAccount(String key, String accountName, String accountKey)
  {
    String[] entry = (String[])entriesById.get(key);
    entry[7] = accountName;
    entry[8] = accountKey;
  }

  /**
   * Codes are replaced one at a time in table order, so a later code sees text that earlier
   * replacements have already rewritten.
   */
  public static String replaceSmileys(String message)
  {
    loadSmileys();
    return applyReplacements(message, smileyCodes, smileyTexts);
  }

  public static String[][] loadSmileys()
  {
    if (Whizzper.smileys == null)
    {
      Whizzper.smileys = parseSmileyTable(getProperty("smileys"));

      Whizzper.smileyCodes = new String[smileys.length];
      Whizzper.smileyTexts = new String[smileys.length];
      for (int idx = 0; idx < Whizzper.smileys.length; idx++)
      {
        Whizzper.smileyCodes[idx] = Whizzper.smileys[idx][0];

        Whizzper.smileyTexts[idx] = Layout.appendImage(new StringBuffer(), Whizzper.smileys[idx][1]).toString();
      }
    }

    return Whizzper.smileys;
  }

  /**
   * A BACK command pops one screen. Every other command type exits the application.
   */
  public void commandAction(Command command, Displayable displayable)
  {
    if (command.getCommandType() == Command.BACK)
      popScreen();
    else
      exitApp();
  }

  /**
   * isError selects form type 2 or 3. The sound plays in both cases.
   */
  public static void showAlert(String title, String text, boolean isError)
  {
    pushScreen(new FormScreen(isError ? 2 : 3, new String[]
    { title, text
    }));
    playErrorSound();
  }

  public static void showMessage(String text)
  {
    showAlert(labels[74], text, false);
  }

  /**
   * Uses title label 28 with the non-error form. showFatalMessage uses the same title with the
   * error form.
   */
  public static void showErrorMessage(String message)
  {
    showAlert(labels[28], message, false);
  }
  
  public static void showFatalMessage(String message)
  {
    showAlert(labels[28], message, true);
  }
  
  public static void playErrorSound()
  {
    AlertType.ERROR.playSound(Whizzper.getDisplay());
  }

  /**
   * messageId indexes labels, so it must be below labels.length.
   */
  public static void showMessageById(int messageId)
  {
    showErrorMessage(labels[messageId]);
  }

  /**
   * response[0] holds a Short status code. The result is true when it does not match the expected
   * code, as loadImage checks with 5633.
   */
  public static boolean differsFromCode(short code, Object[] response)
  {
    return ((Short)response[0]).shortValue() != code;
  }

  /**
   * Drops everything up to the first '@' and everything from the first '/' that follows. For
   * example, "a@b/c" gives "b" and "b" gives "b". A null location returns null.
   */
  public static String getHost(String location)
  {
    if (location == null)
      return null;

    int idx = location.indexOf('@');
    String authority = idx == -1 ? location : location.substring(idx + 1);

    if ((idx = authority.indexOf('/')) != -1)
      authority = authority.substring(0, idx);
    return authority;
  }

  /**
   * Keeps the text before the first '@'. For example, "a@b/c" gives "a", and a value without '@'
   * is returned whole.
   */
  public static String getUserPart(String from)
  {
    int idx = from.indexOf('@');
    return idx == -1 ? from : from.substring(0, idx);
  }

  /**
   * Cuts at the first '/' but keeps any user part. For example, "a@b/c" gives "a@b".
   */
  public static String getAuthority(String from)
  {
    String authority = from;
    int idx;

    if ((idx = from.indexOf('/')) != -1)
      authority = from.substring(0, idx);

    return authority;
  }

  /**
   * The properties table must exist before the two loaders run, since both read from it.
   */
  public static void loadConfig()
    throws IOException
  {
    properties = readProperties();
    labels = loadStringArray("label", "");
    colors = loadIntArray("color", "", 16);
  }

  /**
   * Reads prefix.0, prefix.1 and so on, and stops at the first missing index. For example,
   * label.0, label.1 and label.3 yield two elements. Each key it reads is removed from the table.
   */
  public static String[] loadStringArray(String propertyPrefix, String propertySuffix)
  {
    Vector properties = new Vector();

    String input = "";
    for (int idx = 0; input != null; idx++)
    {
      String label = propertyPrefix + "." + idx + propertySuffix;

      input = (String)Whizzper.properties.get(label);
      Whizzper.properties.remove(label);

      if (input != null)
        properties.addElement(input);
    }

    String[] result = new String[properties.size()];
    properties.copyInto(result);

    return result;
  }

  /**
   * Uses the same scan as loadStringArray but leaves the keys in place. Each value is parsed in
   * the given radix, so with radix 16 "FF0000" becomes 16711680. A malformed value throws
   * NumberFormatException.
   */
  public static int[] loadIntArray(String propertyPrefix, String propertySuffix, int radix)
  {
    Vector properties = new Vector();

    String input = "";
    for (int idx = 0; input != null; idx++)
    {
      input = (String)Whizzper.properties.get(propertyPrefix + "." + idx + propertySuffix);
      if (input != null)
      {
        int value = Integer.parseInt(input, radix);
        properties.addElement(new Integer(value));
      }
    }

    int[] result = new int[properties.size()];
    for (int idx = 0; idx < properties.size(); idx++)
    {
      result[idx] = ((Integer)properties.elementAt(idx)).intValue();
    }

    return result;
  }

  /**
   * The platform does not call destroyApp after notifyDestroyed, so the shutdown command in
   * destroyApp does not run on this path.
   */
  public static void exitApp()
  {
    Whizzper.midlet.notifyDestroyed();
  }

  public static Display getDisplay()
  {
    return Whizzper.display;
  }

  /**
   * The wrapper is what goes on the stack. Its canvas field is what gets displayed, and popScreen
   * unwraps it again.
   */
  public static void pushScreen(CommandCanvas canvas)
  {
    Whizzper.screenStack.addElement(canvas);
    showScreen(canvas.canvas);
  }

  public static void pushDisplayable(Displayable displayable)
  {
    Whizzper.screenStack.addElement(displayable);
    showScreen(displayable);
  }

  /**
   * Needs a non-empty stack, because removeElementAt(-1) fails. When the last screen is removed,
   * the display keeps showing whatever it showed before.
   */
  public static void popScreen()
  {
    Whizzper.screenStack.removeElementAt(Whizzper.screenStack.size() - 1);

    if (Whizzper.screenStack.size() > 0)
    {
      Object element = Whizzper.screenStack.lastElement();
      Object nextScreen;
      if (element instanceof CommandCanvas)
        nextScreen = ((CommandCanvas)element).canvas;
      else
        nextScreen = (Displayable)element;

      showScreen((Displayable)nextScreen);
    }
  }

  /**
   * Returns the raw stack element, which may be a CommandCanvas or a Displayable. An empty stack
   * throws NoSuchElementException.
   */
  public static Object peekScreen()
  {
    return Whizzper.screenStack.lastElement();
  }

  private static void showScreen(Displayable screen)
  {
    Whizzper.display.setCurrent(screen);
  }

  /**
   * A JAD or manifest attribute overrides the same key in app.properties. Both the midlet field
   * and the properties table must already be set.
   */
  public static String getProperty(String propertyId)
  {
    String property = Whizzper.midlet.getAppProperty(propertyId);
    if (property == null)
      property = (String)properties.get(propertyId);

    return property;
  }

  /**
   * A missing property reaches Integer.parseInt as null, which throws NumberFormatException just
   * as a non-numeric value does.
   */
  public static int getIntProperty(String propertyId)
  {
    String value = getProperty(propertyId);
    return Integer.parseInt(value);
  }

  private static Hashtable readProperties()
    throws IOException
  {
    // The leading slash makes the resource path absolute from the JAR root.
    InputStream in =
      Whizzper.midlet.getClass().getResourceAsStream("/app.properties");
    Hashtable result = parseProperties(in);
    in.close();

    return result;
  }

  /**
   * Reads the stream byte by byte, decoding UTF-8 into chars and handling backslash escapes. Each
   * newline or end of stream ends a line. Lines that start with '#' or contain no '=' are skipped.
   * The rest are split at the first '=' into key and value verbatim, so surrounding spaces and a
   * trailing carriage return are kept.
   */
  private static Hashtable parseProperties(InputStream in)
    throws IOException
  {
    Hashtable properties = new Hashtable();
    StringBuffer lineBuffer = new StringBuffer();

    boolean escape = false;
    int input;
    int processedInput;
    do
    {
      input = in.read();
      processedInput = -1;

      if (input != -1)
      {
        // Decode a UTF-8 sequence of up to four bytes
        int count = 0;
        // The lead byte sets the length: 110xxxxx means 2 bytes, 1110xxxx means 3 and 11110xxx
        // means 4. For example, C3 B1 gives (0x03 << 6) | 0x31 = 0xF1. A byte of the form 10xxxxxx
        // found in lead position throws IOException.
        if (input > 0x7F)
        {
          if ((input & 0xE0) == 0xC0)
          {
            count = 2;
            input &= 0x1F;
          }
          else if ((input & 0xF0) == 0xE0)
          {
            count = 3;
            input &= 0x0F;
          }
          else if ((input & 0xF8) == 0xF0)
          {
            count = 4;
            input &= 0x07;
          }
          else
            throw new IOException();

          processedInput = input;
          for (int idx = 1; idx < count; idx++)
          {
            input = in.read();

            processedInput <<= 6;
            processedInput |= input & 0x3F;
          }
        }
        else
          processedInput = input;
      }

      char c = (char)processedInput;
      // After a backslash, a newline joins the next line to this one, a doubled backslash becomes
      // one, and any other character is kept with its backslash for the later "\n" replacement.
      if (processedInput != -1 && escape)
      {
        escape = false;
        switch (c)
        {
          case '\n':
            // In a do-while loop, continue jumps to the loop condition. processedInput is not -1
            // here, so reading resumes.
            continue;

          case '\\':
            lineBuffer.append('\\');
            break;

          default:
            lineBuffer.append('\\').append(c);
            break;
        }
      }
      else if (c == '\\')
      {
        escape = true;
        continue;
      }
      else if (processedInput == -1 || c == '\n')
      {
        String text = lineBuffer.toString();
        // Turns each two-character backslash-n sequence left in the line into a real newline.
        text = replaceAllOccurrences(text, "\\n", "\n");
        lineBuffer = new StringBuffer();

        // Only a '#' in the first column marks a comment, so an indented '#' line is parsed as a
        // property.
        if (text.indexOf('#') != 0)
        {
          int idx = text.indexOf('=');
          if (idx != -1)
          {
            String key = text.substring(0, idx);
            String value = text.substring(idx + 1);
            properties.put(key, value);
          }
        }
      }
      else
      {
        lineBuffer.append(c);
        continue;
      }

    }
    while (processedInput != -1);

    return properties;
  }

  /**
   * Parses parameters after the first ';'. For example,
   * "resource:/a.png;x=0;y=16;width=16;height=16" loads "resource:/a.png" and cuts the region
   * (0,16,16,16). "nocache" turns off caching, and any other name=value pair is appended back onto
   * the URL.
   */
  public static ImageSprite loadImageWithCoords(String url)
    throws IOException
  {
    ImageSprite result;

    int x = 0;
    int y = 0;
    int width = 0;
    int height = 0;
    boolean hasCoords = false;
    boolean enableCache = true;

    int idx = url.indexOf(';');
    if (idx != -1)
    {
      String coords = url.substring(idx + 1);
      url = url.substring(0, idx);

      String[] coordParts = splitString(coords, ';');
      for (int idx2 = 0; idx2 < coordParts.length; idx2++)
      {
        String[] coordSubParts = splitString(coordParts[idx2], '=');
        if ("x".equals(coordSubParts[0]))
        {
          hasCoords = true;
          x = Integer.parseInt(coordSubParts[1]);
        }
        else if ("y".equals(coordSubParts[0]))
        {
          hasCoords = true;
          y = Integer.parseInt(coordSubParts[1]);
        }
        else if ("width".equals(coordSubParts[0]))
        {
          hasCoords = true;
          width = Integer.parseInt(coordSubParts[1]);
        }
        else if ("height".equals(coordSubParts[0]))
        {
          hasCoords = true;
          height = Integer.parseInt(coordSubParts[1]);
        }
        else if ("nocache".equals(coordSubParts[0]))
        {
          enableCache = false;
        }
        else
        {
          url = new StringBuffer(url).append(";").append(coordSubParts[0]).append("=")
            .append(coordSubParts[1]).toString();
        }
      }
    }

    // Any of the four coordinate keys makes a region sprite. Keys that are not given stay 0.
    if (hasCoords)
    {
      Image image = loadImage(url, enableCache);
      result = new ImageSprite(image, x, y, width, height);
    }
    else
    {
      Image image = loadImage(url, enableCache);
      result = new ImageSprite(image);
    }

    return result;
  }

  /**
   * Synchronized so the cache check and insert happen together. The source depends on the URL
   * prefix: a JAR resource, the memory table, or request 5633 on the tunnel.
   */
  private static synchronized Image loadImage(String url, boolean enableCache)
    throws IOException
  {
    Image image = (Image)imageCache.get(url);
    if (image == null) 
    {
      InputStream in = null;
      try
      {
        if (url.startsWith("resource:/"))
        {
          String resource = url.substring(10);
          in = new Layout().getClass().getResourceAsStream(resource);
          image = readImage(in, 1000);
        }
        else if (url.startsWith("mem://"))
        {
          String storeId = getMemoryKey(url);
          // The memory table may hold raw bytes or a ready Image, so both are handled. The table
          // entry stays in place after loading.
          Object response = getMemoryData(storeId);
          if (response instanceof byte[])
          {
            byte[] imageBytes = (byte[])response;
            image = Image.createImage(imageBytes, 0, imageBytes.length);
          }
          else
          {
            image = (Image)response;
          }
        }
        else
        {
          Object[] response =
            tunnel.request((short)5633, new Object[][] {{url}});
          // A response code other than 5633 is reported as ConnectionNotFoundException.
          if (differsFromCode((short)5633, response))
            throw new ConnectionNotFoundException();

          // The image bytes are expected at [0][0] of the Object[][] in response slot 2.
          Object[][] txHeaders = (Object[][])response[2];

          byte[] imageBytes = (byte[])txHeaders[0][0];
          in = new ByteArrayInputStream(imageBytes);
          image = readImage(in, imageBytes.length);
        }
      }
      finally
      {
        if (in != null)
        {
          try
          {
            in.close();
          }
          catch (IOException ioe) {}
        }
      }

      if (enableCache)
        imageCache.put(url, image);
    }

    return image;
  }


  /**
   * estimatedSize only sets the initial buffer capacity. The buffer grows to hold the whole
   * stream.
   */
  private static Image readImage(InputStream in, int estimatedSize)
    throws IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream(estimatedSize);
    copyStream(in, baos);
    byte[] imageBytes = baos.toByteArray();
    return Image.createImage(imageBytes, 0, imageBytes.length);
  }

  public static String storeInMemory(byte[] imageBytes)
  {
    String storeId = "" + memoryCounter++;
    memoryData.put(storeId, imageBytes);

    return new StringBuffer("mem://").append(storeId).append(";nocache")
      .toString();
  }

  public static String getMemoryKey(String url)
  {
    int idx = url.indexOf(";");

    return (idx == -1) ? url.substring(6) : url.substring(6, idx);
  }

  public static Object getMemoryData(String memoryId)
  {
    return memoryData.get(memoryId);
  }

  public static void removeMemoryData(String storeId)
  {
    memoryData.remove(storeId);
  }

  /**
   * A call array holds the listener, an Integer event id and an optional Object[] of arguments, in
   * the layout built by the three builders below. A null call is ignored, and a missing third slot
   * becomes null args.
   */
  public static void dispatchCall(Object[] call)
  {
    if (call != null)
    {
      EventListener listener = (EventListener)call[0];
      int eventId = ((Integer)call[1]).intValue();
      Object[] args = null;
      if (call.length > 2)
        args = (Object[])call[2];

      listener.handleEvent(eventId, args);
    }
  }

  public static Object[] buildCall(EventListener listener, int eventId)
  {
    return new Object[] { listener, new Integer(eventId)
    };
  }

  public static Object[] buildCallWithArg(EventListener listener, int eventId, Object arg)
  {
    return new Object[] { listener, new Integer(eventId), new Object[] { arg }
    };
  }

  public static Object[] buildCallWithArgs(EventListener listener, int eventId, Object arg1,
                                           Object arg2, Object arg3)
  {
    return new Object[] { listener, new Integer(eventId), new Object[] { arg1, arg2, arg3 }
    };
  }

  /**
   * Copies the whole record into memory and closes the store before returning, so the returned
   * DataInput needs no open store. A missing store throws RecordStoreNotFoundException, and a
   * missing record throws InvalidRecordIDException after the finally block closes the store.
   */
  private static DataInput openRecord(String storeName, int recordId)
    throws RecordStoreException
  {
    RecordStore store;
    store = RecordStore.openRecordStore(storeName, false);
    byte[] data;
    try
    {
      data = store.getRecord(recordId);
    }
    finally
    {
      store.closeRecordStore();
    }

    return new DataInputStream(new ByteArrayInputStream(data));
  }

  /**
   * Record ids in a fresh store run 1, 2, 3 and so on. Empty records are added until toId exists:
   * with 2 records and toId 5, records 3, 4 and 5 are added, then record 5 is set. This relies on
   * ids 1 to getNumRecords all existing.
   */
  public static void writeRecord(String storeName, int toId, byte[] data)
    throws RecordStoreException
  {
    RecordStore store = null;
    int availableBytes;
    try
    {
      store = RecordStore.openRecordStore(storeName, true);
      int writeId = store.getNumRecords();
      if (toId > writeId)
      {
        for (int idx = writeId + 1; idx <= toId; idx++)
          store.addRecord(null, 0, 0);
      }

      // The space freed by replacing the current record counts as available. For example, 100
      // bytes free plus an existing 20-byte record gives 120, so data of 120 bytes or more throws
      // and 119 bytes fit. A negative total skips the check.
      int recordSize = store.getRecordSize(toId);
      availableBytes = store.getSizeAvailable();
      availableBytes += recordSize;
      if (availableBytes >= 0 && availableBytes - data.length <= 0)
        throw new RecordStoreFullException();

      store.setRecord(toId, data, 0, data.length);
    }
    finally
    {
      if (store != null)
        store.closeRecordStore();
    }
  }

  /**
   * Record layout: an 8-byte timestamp, a 4-byte length, then the bytes. Null data is written with
   * length 0. The timestamp slot is updated before the write, even if the write then fails.
   */
  private static void writeTimedRecord(String storeName, int toIdx, byte[] data,
                                       Long[] timeInfo)
    throws RecordStoreException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(baos);
    try
    {
      long now = new java.util.Date().getTime();
      timeInfo[toIdx] = new Long(now);
      out.writeLong(now);
      int byteCount = 0;
      if (data != null)
        byteCount = data.length;

      out.writeInt(byteCount);
      if (byteCount > 0)
        out.write(data);

      out.flush();
    }
    catch (IOException ioe) {}

    writeRecord(storeName, toIdx, baos.toByteArray());
  }

  /**
   * Record layout: an 8-byte timestamp followed by the string in DataOutputStream's modified UTF-8
   * form, which loadState reads back with readUTF.
   */
  private static void writeTimedStringRecord(String storeName, int toIdx, String str,
                                             Long[] timeInfo)
    throws RecordStoreException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(baos);
    try
    {
      long now = new java.util.Date().getTime();
      timeInfo[toIdx] = new Long(now);
      out.writeLong(now);
      out.writeUTF(str);
      out.flush();
    }
    catch (IOException ioe) {}

    writeRecord(storeName, toIdx, baos.toByteArray());
  }

  /**
   * Must run only once, because each call appends the tag to storeName again. For example, tag
   * "1.2" gives "Whizzper_Store_1.2".
   */
  public static void initStore(String tag)
    throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException,
    IOException
  {
    storeName = new StringBuffer(storeName).append(tag).toString();

    try
    { 
      // Opening with create set to false only tests whether the store exists. The real reads
      // happen in loadState.
      RecordStore store = RecordStore.openRecordStore(storeName, false);
      store.closeRecordStore();

      loadState();
    }
    catch (RecordStoreNotFoundException noStoreExc)
    { 
      // No store for this version: drop every old store and write defaults
      String[] stores = RecordStore.listRecordStores();
      // listRecordStores returns null when the suite has no stores.
      if (stores != null)
      {
        for (int idx = 0; idx < stores.length; idx++)
          RecordStore.deleteRecordStore(stores[idx]);
      }

      // The setters write records 1 to 6 in order, so writeRecord creates the store and adds each
      // record just ahead of its use. setServerUrl stores the current in-memory URL.
      setUserName("");
      setUserKey("");
      setStatus("online");
      saveIcon(null);
      setSoundEnabled(true);
      setServerUrl(getServerUrl());
    }
  }

  /**
   * Reads records 1 to 6 in the layouts written by the setters. A missing record 5 falls back to
   * sound on and writes it. Any other missing record throws InvalidRecordIDException to the
   * caller. An IOException, such as from a truncated record, stops loading silently and leaves
   * later fields at their previous values.
   */
  public static void loadState()
    throws RecordStoreException
  {
    try
    {
      DataInput in = openRecord(storeName, 1);
      Whizzper.timestamps[1] = new Long(in.readLong());
      Whizzper.userName = in.readUTF();

      in = openRecord(storeName, 2);
      Whizzper.timestamps[2] = new Long(in.readLong());
      Whizzper.userKey = in.readUTF();

      in = openRecord(storeName, 3);
      Whizzper.timestamps[3] = new Long(in.readLong());
      Whizzper.status = in.readUTF();

      in = openRecord(storeName, 4);
      Whizzper.timestamps[4] = new Long(in.readLong());
      byte[] iconBytes = null;
      int iconBytesCount = in.readInt();
      if (iconBytesCount > 0)
      {
        iconBytes = new byte[iconBytesCount];
        in.readFully(iconBytes);
      }
      // Called even when the record has zero length, so the icon can become or stay null.
      updateIcon(iconBytes);

      try
      {
        in = openRecord(storeName, 5);
        Whizzper.timestamps[5] = new Long(in.readLong());
        String soundFlag = in.readUTF();
        // Only the string "1" enables sound. Any other stored value disables it.
        Whizzper.soundEnabled = soundFlag.equals("1");
      }
      catch (InvalidRecordIDException noSound)
      {
        setSoundEnabled(true);
      }

      in = openRecord(storeName, 6);
      Whizzper.timestamps[6] = new Long(in.readLong());
      serverUrl = in.readUTF();
    }
  catch (IOException notFound) {}
  }

  public static String getUserName()
  {
    return Whizzper.userName;
  }

  public static void setUserName(String value)
    throws RecordStoreException
  {
    Whizzper.userName = value;
    writeTimedStringRecord(storeName, 1, Whizzper.userName, Whizzper.timestamps);
  }

  public static String getUserKey()
  {
    return Whizzper.userKey;
  }

  public static void setUserKey(String value)
    throws RecordStoreException
  {
    Whizzper.userKey = value;
    writeTimedStringRecord(storeName, 2, Whizzper.userKey, Whizzper.timestamps);
  }

  public static String getStatus()
  {
    return Whizzper.status;
  }

  public static void setStatus(String value)
    throws RecordStoreException
  {
    Whizzper.status = value;
    writeTimedStringRecord(storeName, 3, status, Whizzper.timestamps);
  }

  public static ImageSprite getIcon()
  {
    return Whizzper.icon;
  }

  /**
   * The first icon is assigned directly. Later icons are copied into the existing sprite with
   * copyFrom, so the object held by getIcon's callers stays the same one. Null bytes give a null
   * sprite.
   */
  private static void updateIcon(byte[] iconBytes)
  {
    ImageSprite sprite =
      iconBytes == null ? null : new ImageSprite(Image.createImage(iconBytes, 0, iconBytes.length));

    if (Whizzper.icon == null)
      Whizzper.icon = sprite;
    else
      Whizzper.icon.copyFrom(sprite);
  }

  /**
   * The record is written before the in-memory icon changes, so a failed write leaves the current
   * icon untouched.
   */
  public static void saveIcon(byte[] iconBytes)
    throws RecordStoreException
  {
    writeTimedRecord(storeName, 4, iconBytes, Whizzper.timestamps);
    updateIcon(iconBytes);
  }

  public static boolean isSoundEnabled()
  {
    return Whizzper.soundEnabled;
  }

  public static void setSoundEnabled(boolean enable)
    throws RecordStoreException
  {
    Whizzper.soundEnabled = enable;
    // Stored as the string "1" or "0" so that it shares the string record format with the other
    // settings.
    String soundFlag = Whizzper.soundEnabled ? "1" : "0";
    writeTimedStringRecord(storeName, 5, soundFlag, Whizzper.timestamps);
  }

  public static String getServerUrl()
  {
    return Whizzper.serverUrl;
  }

  public static void setServerUrl(String value)
    throws RecordStoreException
  {
    Whizzper.serverUrl = value;
    writeTimedStringRecord(storeName, 6, Whizzper.serverUrl, Whizzper.timestamps);
  }

  /**
   * Copies in 1024-byte chunks until end of stream and flushes the output. Neither stream is
   * closed here.
   */
  public static void copyStream(InputStream in, OutputStream out)
    throws IOException
  {
    byte[] buffer = new byte[1024];

    int bytesRead;
    while ((bytesRead = in.read(buffer)) != -1)
      out.write(buffer, 0, bytesRead);

    out.flush();
  }

  public static byte[] readStreamBytes(InputStream in)
    throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copyStream(in, out);
    return out.toByteArray();
  }

  /**
   * Each byte becomes one char without UTF-8 decoding. A '\r' before the newline is kept, and end
   * of stream with no data gives "".
   */
  public static String readLine(InputStream in)
    throws IOException
  {
    StringBuffer buffer = new StringBuffer();
    int read;

    while ((read = in.read()) != '\n' && read != -1)
    {
      buffer.append((char)read);
    }

    return buffer.toString();
  }

  /**
   * Only these four characters count as whitespace.
   */
  public static boolean isWhitespace(char character)
  {
    return (character == '\r' || character == '\n' || character == ' ' || character == '\t');
  }

  /**
   * from and to are parallel. to needs at least as many elements as from, and each pair is applied
   * to the result of the previous one.
   */
  public static String applyReplacements(String text, String[] from, String[] to)
  {
    for (int idx = 0; idx < from.length; idx++)
    {
      text = replaceAllOccurrences(text, from[idx], to[idx]);
    }

    return text;
  }

  /**
   * Replaces non-overlapping matches from left to right. For example, "aaa" with "aa" replaced by
   * "b" gives "ba", because the search resumes after each match. seek must be non-empty, or the
   * search position never advances.
   */
  public static String replaceAllOccurrences(String text, String seek, String replaceWith)
  {
    StringBuffer newText = new StringBuffer();
    int previousFoundPosition = 0;
    int nextFoundPosition = 0;
    while ((nextFoundPosition = text.indexOf(seek, previousFoundPosition)) != -1)
    {
      newText.append(text.substring(previousFoundPosition, nextFoundPosition));
      newText.append(replaceWith);
      previousFoundPosition = nextFoundPosition + seek.length();
    }

    newText.append(text.substring(previousFoundPosition));
    return newText.toString();
  }

  public static String[][] parseSmileyTable(String table)
  {
    return parseTable(table, '|', '\u00bf');
  }

  public static String[][] parseTable(String text, char mainSeparator, char subSeparator)
  {
    String[] lines = splitString(text, mainSeparator);
    String[][] fields = new String[lines.length][];
    for (int idx = 0; idx < lines.length; idx++)
    {
      fields[idx] = splitString(lines[idx], subSeparator);
    }

    return fields;
  }

  public static String[] splitString(String input, char separator)
  {
    return splitByDelimiter(input, "" + separator);
  }

  // Scanning resumes one character after each delimiter match
  public static String[] splitByDelimiter(String input, String delimiter)
  {
    // The first pass counts matches. The number of parts is matches plus one, so "" gives one
    // empty part and "a;;b" gives "a", "" and "b".
    int count = 1;
    for (int previousPos = 0; (previousPos = input.indexOf(delimiter, previousPos)) != -1; count++)
    {
      previousPos++;
    }

    String[] result = new String[count];

    int elementPos = 0;
    int previousPos = 0;
    for (int delimiterPos = 0; (delimiterPos = input.indexOf(delimiter, previousPos)) != -1; previousPos =
                                                                                                delimiterPos +
                                                                                                  1)
    {
      result[elementPos++] = input.substring(previousPos, delimiterPos);
    }

    // The text after the last delimiter, which may be empty, fills the final slot.
    result[elementPos] = input.substring(previousPos);
    return result;
  }

}
