/*
 * Shows that an account survives a restart of the phone. A fresh temporary home and file-backed
 * storage make the first start find no account, so the welcome screen appears with its two rows.
 * After "ana" is registered, a second JVM runs Phone on the same home and jad. The last of its
 * output lines that starts with "START " must name the log-in form and ana.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up: the welcome screen on a new phone, the log-in form once an account is stored. */
public class StartupTest
{
  @BeforeClass
  public static void startPhone() throws Exception
  {
    // Set before start so that the record files go into an empty home that the child JVM is later
    // given.
    System.setProperty("user.home", Files.createTempDirectory("home").toString());
    // File storage is what lets a separate process see the account.
    rms = "file";
    start();
  }

  @Test
  public void welcomeFirstThenLogInFormOnceRegistered() throws Exception
  {
    CommandCanvas welcome = screen(label(60));
    RichTextList rows = (RichTextList)welcome.root;
    assertEquals(2, rows.getItemCount());
    assertTrue(rows.getItem(0).endsWith(label(10)));
    assertTrue(rows.getItem(1).endsWith(label(120)));

    key(welcome, Canvas.FIRE);
    CommandCanvas form = screen(label(60));
    type(form, "ana");
    press(form, label(33));
    screen(label(74));

    // The phone started again finds the stored account.
    Process phone = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
      "-Djava.awt.headless=true", "-Duser.home=" + System.getProperty("user.home"),
      "-cp", System.getProperty("java.class.path"), "unnamed.Phone",
      new File(dir, "test.jad").getPath()).redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(phone.getInputStream(), "UTF-8"));
    String line, start = null;
    // readLine returns null only when the child closes its output, so the loop also waits for it
    // to finish; a later START line replaces an earlier one.
    while ((line = out.readLine()) != null)
    {
      if (line.startsWith("START "))
        start = line;
    }
    assertEquals("START FormScreen '" + label(45) + "' ana", start);
  }
}
