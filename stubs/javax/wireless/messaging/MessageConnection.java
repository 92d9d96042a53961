/*
 * Stand-in for the phone's SMS service (WMA, JSR 120): no registry serves it, so only what
 * Loader calls is here.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
  Message newMessage(String type);

  void send(Message message) throws IOException;
}
