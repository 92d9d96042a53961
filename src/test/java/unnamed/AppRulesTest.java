/*
 * Checks helper rules of the Whizzper class directly, reaching private ones by reflection, against
 * one phone started for the whole class. Tests run in name order, and the zz_ prefix keeps the
 * test that rebuilds the record stores after the ones that write to them.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import com.dalnoren.whizzper.app.Whizzper;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Whizzper's own rules: properties, strings, record stores and image options. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppRulesTest
{
  @BeforeClass
  public static void startPhone() throws Exception
  {
    // File record stores hold 1 MiB, so a store can be filled.
    System.setProperty("user.home", Files.createTempDirectory("home").toString());
    rms = "file";
    start("MIDlet-Install-Notify: http://localhost/notify?regId=42&x=1");
  }

  @Test
  public void propertiesParseEscapesCommentsAndUtf8() throws Exception
  {
    // parseProperties is private and static, so it is invoked with a null target.
    Method parse = Whizzper.class.getDeclaredMethod("parseProperties", java.io.InputStream.class);
    parse.setAccessible(true);
    // Covers a comment line, text read as UTF-8, a backslash continuation, the \n and \\ escapes,
    // an unknown escape, a line without '=', a repeated key and a value holding '='.
    String text = "# comment=no\nname=se\u00f1al \u00bf\u20ac\njoined=uno \\\ndos\ntwo=a\\nb\n"
      + "slash=a\\\\b\nother=\\t\nnothing\nkey=1\nkey=2\neq=a=b";
    Hashtable table = (Hashtable)parse.invoke(null, new ByteArrayInputStream(text.getBytes("UTF-8")));
    assertNull(table.get("# comment"));
    assertEquals("se\u00f1al \u00bf\u20ac", table.get("name"));
    assertEquals("uno dos", table.get("joined"));
    assertEquals("a\nb", table.get("two"));
    assertEquals("a\\b", table.get("slash"));
    assertEquals("\\t", table.get("other"));
    assertEquals("2", table.get("key"));
    assertEquals("a=b", table.get("eq"));
    // Seven keys: the comment and the line without '=' add nothing, and the repeated key keeps its
    // last value.
    assertEquals(7, table.size());
  }

  @Test
  public void stringHelpers()
  {
    // A trailing delimiter yields a final empty piece, and an empty string yields one empty piece.
    assertEquals(Arrays.asList("a", "b", ""), Arrays.asList(Whizzper.splitByDelimiter("a;b;", ";")));
    assertEquals(Arrays.asList(""), Arrays.asList(Whizzper.splitByDelimiter("", ";")));
    // Matches are replaced left to right without overlap: in "aaa" the first two letters become X
    // and the last a stays.
    assertEquals("Xa", Whizzper.replaceAllOccurrences("aaa", "aa", "X"));
    assertEquals("hola ana, ana", Whizzper.replaceAllOccurrences("hola $$Alias, $$Alias", "$$Alias", "ana"));
    assertEquals("host", Whizzper.getHost("bob@host/res"));
    assertEquals("host", Whizzper.getHost("host"));
    assertNull(Whizzper.getHost(null));
    // The id is everything after regId= in the install-notify URL, the &x=1 included.
    assertEquals("42&x=1", Whizzper.getDownloadId());
  }

  @Test
  public void writeRecordPadsTheStoreAndRefusesWhenFull() throws Exception
  {
    // Writing record 3 into a new store adds records 1 and 2 before it; record 1 is checked to be
    // empty.
    Whizzper.writeRecord("padded", 3, new byte[] { 7 });
    RecordStore store = RecordStore.openRecordStore("padded", false);
    assertEquals(3, store.getNumRecords());
    assertEquals(0, store.getRecordSize(1));
    assertEquals(7, store.getRecord(3)[0]);
    store.closeRecordStore();

    try
    {
      // 1048577 bytes is one byte over the 1 MiB a file store holds.
      Whizzper.writeRecord("padded", 3, new byte[1048577]);
      fail("a record larger than the store");
    }
    catch (RecordStoreFullException full)
    {
    }
  }

  @Test
  public void imageOptionsCutRegionsAndShareTheCache() throws Exception
  {
    ImageSprite whole = Whizzper.loadImageWithCoords("resource:/arrow.png");
    // The options cut a 3 by 4 region at (1, 2) out of the 7-pixel-wide image; both sprites share
    // one cached image.
    ImageSprite part = Whizzper.loadImageWithCoords("resource:/arrow.png;x=1;y=2;width=3;height=4");
    assertEquals(7, whole.width);
    assertEquals(3, part.width);
    assertEquals(4, part.height);
    Field image = ImageSprite.class.getDeclaredField("image");
    image.setAccessible(true);
    assertSame(image.get(whole), image.get(part));
    // With nocache each load gets its own image.
    assertNotSame(image.get(Whizzper.loadImageWithCoords("resource://splash.png;nocache")),
      image.get(Whizzper.loadImageWithCoords("resource://splash.png;nocache")));
    assertEquals(120, Whizzper.loadImageWithCoords("resource://splash.png").width);
    try
    {
      Whizzper.loadImageWithCoords("resource:/arrow.png;x");
      fail("an option without a value");
    }
    catch (ArrayIndexOutOfBoundsException noValue)
    {
    }
  }

  @Test
  public void zz_initStoreOfANewVersionStartsFromDefaults() throws Exception
  {
    Whizzper.setUserName("ana");
    Whizzper.setSoundEnabled(false);
    Whizzper.initStore("2.0");
    // After initStore with a new version only the new store is left, so the store written by
    // writeRecord is gone too, and the name and sound settings are back to their defaults.
    assertEquals(Arrays.asList(Whizzper.storeName), Arrays.asList(RecordStore.listRecordStores()));
    assertTrue(Whizzper.storeName.endsWith("2.0"));
    assertEquals("", Whizzper.getUserName());
    assertTrue(Whizzper.isSoundEnabled());
  }
}
