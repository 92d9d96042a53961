/*
 * Stand-in for the phone's SMS service (WMA, JSR 120): no registry serves it, so only what
 * Loader calls is here.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message
{
  void setPayloadText(String text);
}
