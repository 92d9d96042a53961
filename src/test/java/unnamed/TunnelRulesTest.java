/*
 * Checks HttpTunnel's codec without a network. A tunnel aimed at port 1 on localhost is built, and
 * its private encoder and its readMessage decoder are driven directly. encode records the id as
 * pending, which is what lets readMessage store the decoded reply in the responses table. frame
 * wraps encoded messages in the header that readMessage reads, and reply takes a stored reply out.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import com.dalnoren.whizzper.app.Whizzper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** HttpTunnel's messages and frames: what it encodes, it decodes; broken frames are refused. */
public class TunnelRulesTest
{
  static HttpTunnel tunnel;

  @BeforeClass
  public static void startPhone() throws Exception
  {
    start();
    // Only the codec is used, so the address never has to answer.
    tunnel = new HttpTunnel(Whizzper.getContactsScreen(), "http://localhost:1/", null, null, 1000, 1000, 1000,
      "1", "b", "es", "");
  }

  static byte[] encode(int code, int id, Object[][] rows) throws Exception
  {
    // Reflection reaches the private encoder; the code is passed as a Short to match its short
    // parameter.
    Method encode = HttpTunnel.class.getDeclaredMethod("encodeMessage", short.class, int.class, Object[][].class);
    encode.setAccessible(true);
    // The reply is awaited, so it is kept by its id.
    Field pending = HttpTunnel.class.getDeclaredField("pendingIds");
    pending.setAccessible(true);
    ((Vector)pending.get(tunnel)).addElement(new Integer(id));
    return (byte[])encode.invoke(tunnel, new Short((short)code), new Integer(id), rows);
  }

  /**
   * Builds the layout readMessage reads: bytes 1 and 2, the 0xFF byte, an int length, the int
   * frame code, a count byte, a byte 3, then the messages. The length is 6 plus the payload,
   * because the code int, the count byte and the byte 3 take 4 + 1 + 1 bytes; an empty payload
   * gives 6.
   */
  static byte[] frame(int code, int count, byte[]... messages) throws Exception
  {
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    for (byte[] message : messages)
      payload.write(message);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.write(new byte[] { 1, 2 });
    out.writeByte(0xFF);
    out.writeInt(6 + payload.size());
    out.writeInt(code);
    out.writeByte(count);
    out.writeByte(3);
    payload.writeTo(out);
    return bytes.toByteArray();
  }

  static int read(byte[] frame) throws Exception
  {
    // Returns readMessage's int: 3 for the two-message frame below, 0 for a frame with a non-zero
    // code.
    return tunnel.readMessage(new DataInputStream(new ByteArrayInputStream(frame)));
  }

  static Object[] reply(int id) throws Exception
  {
    Field responses = HttpTunnel.class.getDeclaredField("responses");
    responses.setAccessible(true);
    // The reply is removed rather than read, so it cannot satisfy a later check; null means it was
    // never decoded.
    return (Object[])((Hashtable)responses.get(tunnel)).remove(new Integer(id));
  }

  @Test
  public void everyTypeInSeveralMessagesComesBack() throws Exception
  {
    Date when = new Date(1234567890L);
    // Each row holds one value of every type, with edge values: a non-ASCII character, a negative
    // short, an int past the short range, 2^40 as a long, both booleans, an empty string and an
    // empty byte array.
    Object[][] rows = { { "se\u00f1al", new Short((short)-2), new Integer(70000), new Long(1L << 40), when,
      Boolean.TRUE, new byte[] { 1, 2, 3 } }, { "", new Short((short)0), new Integer(-1), new Long(0), when,
      Boolean.FALSE, new byte[0] } };
    assertEquals(3, read(frame(0, 2, encode(2049, 41, rows), encode(-515, 42, new Object[0][]))));

    Object[] first = reply(41);
    assertEquals(new Short((short)2049), first[0]);
    // A decoded reply holds the code at index 0 and the rows at index 2.
    Object[][] back = (Object[][])first[2];
    assertEquals(2, back.length);
    for (int r = 0; r < 2; r++)
    {
      for (int c = 0; c < 6; c++)
        assertEquals(rows[r][c], back[r][c]);
      // Byte arrays are compared by content, since equals on arrays compares identity.
      assertArrayEquals((byte[])rows[r][6], (byte[])back[r][6]);
    }
    Object[] second = reply(42);
    assertEquals(new Short((short)-515), second[0]);
    assertEquals(0, ((Object[][])second[2]).length);
  }

  @Test
  public void brokenFramesAreRefused() throws Exception
  {
    // A non-zero frame code ends the session: nothing is decoded.
    assertEquals(0, read(frame(5, 1, encode(3585, 51, new Object[][] { { "a" } }))));
    assertNull(reply(51));

    // A byte count beyond the frame is not believed.
    byte[] message = encode(4353, 52, new Object[][] { { new byte[] { 9 } } });
    // Overwrites a byte of the last cell, just ahead of its single data byte.
    message[message.length - 5] = 100;
    read(frame(0, 1, message));
    // The bad message must yield no stored reply instead of a decoded one.
    assertNull(reply(52));

    try
    {
      // Five bytes are not enough for the header, so the read must run out and throw EOFException;
      // the empty catch is the passing path.
      read(new byte[] { (byte)0xFF, 0, 0, 0, 5 });
      fail("a frame shorter than its header");
    }
    catch (EOFException shortFrame)
    {
    }
  }
}
