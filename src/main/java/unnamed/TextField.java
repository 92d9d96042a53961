package unnamed;

import com.dalnoren.whizzper.app.Whizzper;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Compact single-line editor widget that exposes a MIDP TextBox through the
 * widget abstraction. When activated it pushes the native editor
 * displayable and returns the resulting text back into the widget.
 */
public final class TextField extends Widget implements CommandListener,
		EventListener {
	/**
	 * One buffer is reused; setText clears it in place.
	 */
	private StringBuffer value = new StringBuffer(100);
	private int inputType;
	private String leftLabel, rightLabel;
	private Command addAction, cancelAction;

	public boolean enabled = true;
	public String hint = "";

	public TextField(String leftLabel, String rightLabel, int inputType,
			int command) {
		this.inputType = inputType;
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		this.setCommand(2, command, Whizzper.buildCall(this, 0));
		this.refresh();
	}

	/**
	 * Sets the hint, also used as the title of the native editor.
	 */
	public final void setHint(String theText) {
		this.hint = theText;
		this.refresh();
	}

	/**
	 * Returns current text value of the widget.
	 */
	public final String getText() {
		return this.value.toString();
	}

	/**
	 * Sets the text value of the widget.
	 */
	public final void setText(String theText) {
		// A null value leaves the field empty.
		this.value.delete(0, this.value.length());
		if (theText != null) {
			this.value.append(theText);
		}
		this.propagateBounds();
	}

	// text as displayed: masked with '*' for password input
	private String getDisplayText() {
		StringBuffer thisText = this.value;
		if ((this.inputType & javax.microedition.lcdui.TextField.PASSWORD) != 0) {
			thisText = new StringBuffer();
			for (int i = 0; i < this.value.length(); i++) {
				thisText.append('*');
			}
		}
		return thisText.toString();
	}

	private void refresh() {
		Widget.renderer.layoutEntry(this, this.extras);
		// The renderer's layout stores the preferred width and height in elements 0 and 1 of
		// extras[0].
		super.setSize(((int[]) this.extras[0])[0],
				((int[]) this.extras[0])[1]);
		this.propagateBounds();
	}

	/**
	 * Renders the current content of the text field widget.
	 */
	public final void paintContent(Graphics g, boolean hasFocus) {
		Widget.renderer.paintEntry(this, g, this.extras);
		int abs[] = ((int[]) this.extras[0]);
		// Elements 3 to 5 of the layout array are the text origin and the clip width.
		int sx = abs[3];
		int sy = abs[4];
		int clipW = abs[5];
		Font ft = Widget.renderer.smallFont;
		String text = this.getDisplayText();

		if (text.length() > 0) {
			// Only the first segment is drawn, so text wider than the clip is cut off.
			String s[] = Layout.splitAtWidth(ft, text, clipW);
			g.setColor(Whizzper.colors[1]);
			g.setFont(ft);
			g.drawString(s[0], sx + 1, sy + 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void setSize(int width, int height) {
		super.setSize(width, height);
		// refresh resets the size from the renderer's layout, so the final size is whatever
		// layoutEntry computes.
		this.refresh();
	}

	/**
	 * Opens the native editor on FIRE before falling back to the base
	 * widget implementation.
	 */
	public final boolean handleKey(int keyCode, int gameAction, int type) {
		if (type != 2 && gameAction == Canvas.FIRE) {
			this.handleEvent(0, null);
			return false;
		}

		return super.handleKey(keyCode, gameAction, type);
	}

	/**
	 * Opens the native text editor with the current value.
	 */
	public final boolean handleEvent(int id, Object[] theArgs) {
		// The editor is capped at 200 characters.
		TextBox tb = new TextBox(this.hint, "", 200, this.inputType);

		tb.insert(this.value.toString(), 0);
		tb.setCommandListener(this);

		// New Command objects are made on every opening, so commandAction matches only those of
		// the latest editor.
		this.addAction = new Command(this.leftLabel, Command.OK, 1);
		this.cancelAction = new Command(this.rightLabel, Command.CANCEL, 1);
		tb.addCommand(this.addAction);
		tb.addCommand(this.cancelAction);
		Whizzper.pushDisplayable(tb);
		return false;
	}

	/**
	 * Handles the commands of the native text editor.
	 */
	public final void commandAction(Command c, Displayable d) {
		// Any command closes the editor; only the OK command copies the edited text back.
		Whizzper.popScreen();
		if (c == this.addAction) {
			this.setText(((TextBox) d).getString());
		}
	}
}
