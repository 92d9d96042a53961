/*
 * Callback contract for widget events, returning whether it handled them.
 */
package unnamed;

public interface EventListener
{
	boolean handleEvent(int eventId, Object[] args);
}
