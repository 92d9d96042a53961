package unnamed;

import com.dalnoren.whizzper.app.Whizzper;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A widget hierarchy host backed by a raw MIDP {@link Canvas}, whose
 * command-menu integration is managed internally.
 * <p>
 * Concurrent / reentrant painting is synchronised: the host keeps a set of
 * threads that are inside a paint or key callback of this canvas. If such a
 * thread calls {@link #requestRepaint()} or {@link #markDirty(int,int,int,int)}
 * on this host, the repaint requests are coalesced and issued when the
 * callback ends.
 */
public class CommandCanvas extends Widget implements CommandListener {

	private static final int KEY_PRESSED = 0;
	private static final int KEY_REPEATED = 1;
	private static final int KEY_RELEASED = 2;

	private static final int NO_PAINT_REQUESTED = 0;
	private static final int FULL_REPAINT_REQUESTED = 1;
	private static final int PARTIAL_REPAINT_REQUESTED = 2;

	public Canvas canvas;
	public String title;

	public ImageSprite sprite;

	public boolean active = true;

	private Vector paintingThreads = new Vector();
	private int dirtyLeft, dirtyTop, dirtyRight, dirtyBottom;
	private int repaintMode = NO_PAINT_REQUESTED;
	private Object lock = new Object();

	/**
	 * MIDP commands currently added to the canvas, one entry per command slot
	 * (null for an empty slot).
	 */
	public Vector commandList = new Vector();

	/**
	 * Label and action data for each command slot.
	 */
	public Object[][] commandData = new Object[3][];

	/**
	 * The widget returned by {@link #getActiveWidget()}.
	 */
	public Widget root = this;

	/**
	 * Creates the backing canvas and sizes the widget to it.
	 */
	public CommandCanvas() {
		canvas = new Canvas() {
			public final void paint(Graphics g) {
				// Registers this thread so that repaint requests made while painting are held back
				// and issued once by exitPaint.
				enterPaint(CommandCanvas.this); try { paintPage(g); } catch (Throwable t) { onError(t); }; exitPaint(CommandCanvas.this);
			}
			public final void keyPressed(int keyCode) {
				// Key handling runs inside the same enter/exit pair, so any number of repaint
				// requests from one key event become a single canvas repaint.
				enterPaint(CommandCanvas.this); try { sendKeyEvent(keyCode, getGameAction(keyCode), KEY_PRESSED); } catch (Throwable t) { onError(t); } finally { exitPaint(CommandCanvas.this); }
			}
			public final void keyReleased(int keyCode) {
				enterPaint(CommandCanvas.this); try { sendKeyEvent(keyCode, getGameAction(keyCode), KEY_RELEASED); } catch (Throwable t) { onError(t); } finally { exitPaint(CommandCanvas.this); }
			}
			public final void keyRepeated(int keyCode) {
				enterPaint(CommandCanvas.this); try { sendKeyEvent(keyCode, getGameAction(keyCode), KEY_REPEATED); } catch (Throwable t) { onError(t); } finally { exitPaint(CommandCanvas.this); }
			}
		};
		// Menu commands on the canvas are routed to commandAction below.
		canvas.setCommandListener(this);
		drawFrame = false;
		// Sized from the canvas created above, so the widget covers the whole screen area.
		setSize(canvas.getWidth(), canvas.getHeight());
	}

	/**
	 * Registers the current thread as being inside a paint or key callback.
	 */
	private void beginPaint() {
		synchronized(lock) {
			Thread t = Thread.currentThread();
			// A thread is listed at most once, so a single flushRepaint unregisters it even after
			// nested enters.
			if (!paintingThreads.contains(t))
				paintingThreads.addElement(t);
		}
	}

	/**
	 * Requests a full repaint; deferred while the current thread is inside a callback.
	 */
	private void requestRepaint() {
		synchronized(lock) {
			// Deferral depends only on the calling thread; requests from any thread that is not
			// inside a callback reach the canvas at once.
			if (paintingThreads.contains(Thread.currentThread()))
				repaintMode = FULL_REPAINT_REQUESTED;
			else
				canvas.repaint();
		}
	}

	/**
	 * Request that a given rectangle be repainted (partial repaint).
	 * Deferred and merged with earlier requests while the current thread
	 * is inside a callback.
	 */
	private void markDirty(int x, int y, int w, int h) {
		synchronized(lock) {
			if (paintingThreads.contains(Thread.currentThread())) {
				// A pending full repaint already covers any rectangle, so partial requests are
				// dropped until it is flushed.
				if (repaintMode != FULL_REPAINT_REQUESTED) {
					repaintMode = PARTIAL_REPAINT_REQUESTED;
					// Edges are inclusive. For x=10, w=5, right is 14, and the flush turns it back
					// into a width of 14-10+1=5.
					int right = (x + w - 1), bottom = (y + h - 1);
					// Grows the pending rectangle so it covers both the earlier requests and this
					// one.
					dirtyLeft   = Math.min(x,      dirtyLeft);
					dirtyTop    = Math.min(y,      dirtyTop);
					dirtyRight  = Math.max(right,  dirtyRight);
					dirtyBottom = Math.max(bottom, dirtyBottom);
				}
			}
			else
				canvas.repaint(x, y, w, h);
		}
	}

	/**
	 * Once the callback is done, we flush any deferred repaint requests
	 * and unregister the current thread. This is the counterpart
	 * to beginPaint.
	 */
	private void flushRepaint() {
		synchronized(lock) {
			// With nothing requested, no repaint is issued.
			switch (repaintMode) {
				case PARTIAL_REPAINT_REQUESTED:
					canvas.repaint(dirtyLeft, dirtyTop, dirtyRight - dirtyLeft + 1, dirtyBottom - dirtyTop + 1);
					break;
				case FULL_REPAINT_REQUESTED:
					canvas.repaint();
					break;
			}
			dirtyLeft = dirtyTop = dirtyRight = dirtyBottom = 0;
			repaintMode = NO_PAINT_REQUESTED;
			// From here on, requests from this thread go straight to the canvas.
			paintingThreads.removeElement(Thread.currentThread());
		}
	}

	/**
	 * Sets the size of the widget and clears its insets.
	 * @param width the number of pixels this widget can use horizontally.
	 * @param height the number of pixels this widget can use vertically.
	 */
	public final void setSize(int width, int height) {
		super.setSize(width, height);
		// Zero insets let the hierarchy use the full canvas.
		setInsetX(0);
		setInsetY(0);
	}

	/**
	 * Paint the entire widget hierarchy.
	 * @param g the graphics object to paint on.
	 */
	public final void paintPage(Graphics g) {
		// The title bar is drawn first, so the hierarchy paints over it.
		renderer.paintTitleBar(this, g);
		paint(g, acceptsKeys);
	}

	/**
	 * Requests a repaint of the whole canvas.
	 */
	public final void propagateBounds() {
		requestRepaint();
	}

	/**
	 * Requests a repaint of the given rectangle.
	 */
	public final void onLayoutChanged(int x, int y, int w, int h) {
		markDirty(x, y, w, h);
	}

	/**
	 * Changes the commands used by this canvas.
	 * Be warned that this ejects all current commands. A null entry in
	 * the data falls back to the inherited default for that slot.
	 * @param data the data to use to create the new commands.
	 */
	public final void setCommands(Object[][] data) {
		// The old list keeps the commands to take off the canvas; a new list tracks the new ones.
		final Vector oldCommands = commandList;
		final Vector newCommands = new Vector();
		commandList = newCommands;
		// data may hold at most three entries, the size of commandData; a longer array throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < data.length; i++) {
			// If both the given entry and the inherited default are null, the slot gets no
			// command.
			commandData[i] = (data[i] == null)? commands[i] : data[i];
			Command command = null;
			if (commandData[i] != null) {
				// Element 0 of a slot is its label. Every command is added with type EXIT and
				// priority 1.
				command = new Command((String)commandData[i][0], Command.EXIT, 1);
			}
			// Null is stored for empty slots so that list indexes stay aligned with commandData.
			commandList.addElement(command);
		}
		// The canvas is changed on the display's event thread, after any screen change still
		// pending there: a canvas that is being hidden then never puts its commands on the soft
		// keys of the screen that replaces it. Empty slots are skipped.
		Whizzper.getDisplay().callSerially(new Runnable() {
			public void run() {
				for (int i = 0; i < oldCommands.size(); i++) {
					if (oldCommands.elementAt(i) != null)
						canvas.removeCommand((Command)oldCommands.elementAt(i));
				}
				for (int i = 0; i < newCommands.size(); i++) {
					if (newCommands.elementAt(i) != null)
						canvas.addCommand((Command)newCommands.elementAt(i));
				}
			}
		});
		propagateBounds();
	}

	/**
	 * Commands are matched by reference. The matching slot's element 1 is passed to dispatchCall,
	 * and unknown commands are ignored.
	 */
	public synchronized void commandAction(Command command, Displayable what) {
		for (int i = 0; i < commandList.size(); i++) {
			if (commandList.elementAt(i) == command) {
				Whizzper.dispatchCall((Object[])commandData[i][1]);
				break;
			}
		}
	}

	/**
	 * Called on errors. To be overridden by subclasses.
	 * @param t an exception thrown by the application.
	 */
	public void onError(Throwable t) {}

	public final Widget getActiveWidget() {
		return root;
	}

	public static void enterPaint(CommandCanvas c) {
		c.beginPaint();
	}

	public static void exitPaint(CommandCanvas c) {
		c.flushRepaint();
	}

}
