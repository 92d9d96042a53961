/*
 * Stand-in for the phone's SMS service: MicroEmulator's Connector looks this class up for the
 * "sms" scheme. send() hands the text to the phone's outbox, which prints one line on standard
 * output: "SMS to NUMBER: TEXT".
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection
{
  private String number;

  public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
    throws IOException
  {
    Connection connection = new Connection();
    // "sms://NUMBER" addresses NUMBER
    connection.number = name.substring(name.indexOf("://") + 3);
    return connection;
  }

  public Message newMessage(String type)
  {
    return new Text();
  }

  public void send(Message message) throws IOException
  {
    if (number == null || number.length() == 0)
      throw new IOException("No number");
    System.out.println("SMS to " + number + ": " + ((Text)message).text);
  }

  public void close()
  {
  }

  private static class Text implements TextMessage
  {
    private String text = "";

    public void setPayloadText(String text)
    {
      this.text = text;
    }
  }
}
