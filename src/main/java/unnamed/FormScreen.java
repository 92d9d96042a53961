/*
 * Builds one screen from a numeric mode and a string array. The constructor picks the commands,
 * title, hint text, input fields and list for that mode, and invalidate later lays them out top to
 * bottom and fills an empty list from the arguments. Commands are bound through Whizzper.buildCall
 * either to a new Loader or to this screen's handleEvent with an action number. handleEvent reads
 * the fields or the selected list row, pops the screen, and then hands the values to
 * Loader.runCommand or pushes another FormScreen. Hint lines computed during layout are kept in
 * lines and drawn by paintContent, and handleKey moves focus among the at most two fields.
 */
package unnamed;

import com.dalnoren.whizzper.app.Whizzper;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreException;

/**
 * Single-screen container for simple forms and text lists. The layout and the
 * available commands depend on the mode passed to the constructor.
 */
public final class FormScreen extends CommandCanvas implements EventListener {
	/**
	 * Arguments per mode: modes 2 to 6 and 15 read index 1 as '|'-separated rows, mode 14 reads
	 * rows from index 3 on, and mode 11 reads an entry id at index 0.
	 */
	private String[] args;
	/**
	 * Up to two input fields, stacked in index order by invalidate and walked in that order by
	 * handleKey; unused slots stay null.
	 */
	private TextField[] fields = new TextField[2];
	private RichTextList listView;
	/**
	 * Wrapped hint lines, filled by measureLines during layout and drawn by paintContent; stays
	 * null when the mode has no hint text.
	 */
	private Vector lines;
	/**
	 * Stays false until the constructor ends, so invalidate does no layout on a half-built screen.
	 */
	private boolean built = false;
	private int mode;
	private String hintText;

	/**
	 * The first switches bind shared commands by mode group, the following ifs add mode-specific
	 * commands, and the main switch builds the title, fields and list.
	 */
	public FormScreen(int theMode, String[] theArgs) {
		this.mode = theMode;
		this.args = theArgs;

		switch (this.mode) {
		case 1:
		case 2:
		case 4:
		case 5:
		case 12:
		case 13:
		case 14:
			// Modes 1, 2, 4, 5, 12, 13 and 14 share a slot-1 command run by a new Loader with
			// action -3.
			this.setCommand(1, 34, Whizzper.buildCall(new Loader(), -3));
		}

		switch (this.mode) {
		case 3:
		case 15:
			this.setCommand(0, 33, Whizzper.buildCall(this, 3));
		}

		switch (this.mode) {
		case 7:
		case 9:
		case 10:
		case 11:
		case 16:
			this.setCommand(1, 18, Whizzper.buildCall(this, 3));
			break;
		}

		if (this.mode == 5) {
			int commandId = 106;

			// More than three arguments means entries exist from index 3, so label 33 is used and
			// event 10 later opens the mode 14 list; otherwise label 106 is used and event 10
			// opens mode 1 with args[2].
			if (theArgs.length > 3)
				commandId = 33;

			this.setCommand(0, commandId, Whizzper.buildCall(this, 10));
		}

		if (this.mode == 14)
			this.setCommand(0, 106, Whizzper.buildCall(this, 9));

		if (this.mode == 4)
			this.setCommand(0, 33, Whizzper.buildCall(new Loader(), -1));

		switch (this.mode) {
		case 0:
			// Mode 0 only shows the splash image, with no frame and inactive; a failed image load
			// is ignored and the screen stays empty.
			this.drawFrame = false;
			this.active = false;

			try {
				this
						.setIcon(Whizzper
								.loadImageWithCoords("resource://splash.png;nocache"));
			}
			catch (Throwable t) {
			}

			break;

		case 1:
			this.setCommand(0, 33, Whizzper.buildCall(this, 0));
			this.title = Whizzper.labels[60];
			this.drawFrame = false;

			this.fields[0] = new TextField(Whizzper.labels[89],
					Whizzper.labels[18], javax.microedition.lcdui.TextField.ANY, 78);
			this.fields[0].setHint(Whizzper.labels[128]);
			this.fields[0].setText(theArgs[0]);
			this.addChild(this.fields[0], 0, 0);

			this.listView = new RichTextList(false);
			this.listView.drawFrame = false;
			this.addChild(this.listView, 0, 0);
			// Replaces the arguments so that invalidate fills the list by splitting labels[85] on
			// '|', while index 0 keeps the prefilled name.
			this.args = new String[] { theArgs[0], Whizzper.labels[85] };
			break;

		case 15:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			// Mode 15 writes its rows into theArgs[1], the caller's own array, which this.args
			// also refers to; the array needs at least two elements.
			if (this.mode == 15) {
				theArgs[1] = this.formatLabel(39, Whizzper
						.getProperty("MIDlet-Vendor"))
						+ "|";
				theArgs[1] += this.formatLabel(38, Whizzper
						.getProperty("MIDlet-Name"))
						+ "|";
				theArgs[1] += this.formatLabel(54, Whizzper
						.getProperty("MIDlet-Version"))
						+ "|";

				HttpTunnel tunnel = Whizzper.getTunnel();
				Date connectedSince = tunnel.connectedSince;
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(connectedSince);

				StringBuffer sinceBuffer = new StringBuffer();
				sinceBuffer.append("");
				// Fields are not zero-padded and MONTH counts from 0, hence the +1; a time of 9 h
				// 7 min 2 s is written as 9:7:2.
				sinceBuffer.append(calendar.get(Calendar.DAY_OF_MONTH));
				sinceBuffer.append("/");
				sinceBuffer.append(calendar.get(Calendar.MONTH) + 1);
				sinceBuffer.append("/");
				sinceBuffer.append(calendar.get(Calendar.YEAR));
				sinceBuffer.append(" ");
				sinceBuffer.append(calendar.get(Calendar.HOUR_OF_DAY));
				sinceBuffer.append(":");
				sinceBuffer.append(calendar.get(Calendar.MINUTE));
				sinceBuffer.append(":");
				sinceBuffer.append(calendar.get(Calendar.SECOND));
				String since = sinceBuffer.toString();

				theArgs[1] += this.formatLabel(86, since) + "|";
				String connectionName = "HTTP";
				int connectionMode = tunnel.mode;

				// Any tunnel mode other than 2 is reported as HTTP.
				if (connectionMode == 2)
					connectionName = "TCP";

				theArgs[1] += this.formatLabel(59, connectionName) + "|";
				// The sent and received byte counters are shown divided by 1024, with at most one
				// decimal.
				theArgs[1] += this.formatLabel(16, formatKilobytes(
						tunnel.bytesSent, 1024)) + "|";
				theArgs[1] += this.formatLabel(79, formatKilobytes(
						tunnel.bytesReceived, 1024));
			}

			this.drawFrame = false;
			// args[0] becomes the title and args[1] holds the '|'-separated rows that invalidate
			// puts in the list.
			this.title = theArgs[0];
			this.listView = new RichTextList(false);
			this.listView.drawFrame = false;
			this.addChild(this.listView, 0, 0);
			break;

		case 7:
			this.setCommand(0, 73, Whizzper.buildCall(this, 1));
			this.title = Whizzper.labels[43];
			this.hintText = Whizzper.labels[15];
			this.fields[0] = new TextField(Whizzper.labels[89],
					Whizzper.labels[18], javax.microedition.lcdui.TextField.PHONENUMBER, 78);
			this.fields[0].setHint(Whizzper.labels[63]);
			this
					.addChild(this.fields[0], 0, 0);
			break;

		case 9:
			this.setCommand(0, 12, Whizzper.buildCall(this, 4));
			this.title = Whizzper.labels[19] + theArgs[1];
			this.hintText = Whizzper.labels[80];
			String contactId = Whizzper.getUserPart(theArgs[0]);
			contactId.replace('%', '@');
			this.fields[0] = new TextField(Whizzper.labels[89],
					Whizzper.labels[18], javax.microedition.lcdui.TextField.ANY, 78);
			this.fields[0].setHint(Whizzper.labels[22]);
			this
					.addChild(this.fields[0], 0, 0);
			break;

		case 10:
			this.setCommand(0, 12, Whizzper.buildCall(this, 5));
			this.title = Whizzper.labels[101];
			this.fields[0] = new TextField(Whizzper.labels[89],
					Whizzper.labels[18], javax.microedition.lcdui.TextField.PASSWORD, 78);
			this.fields[0].setHint(Whizzper.labels[107]);
			this
					.addChild(this.fields[0], 0, 0);
			this.fields[1] = new TextField(Whizzper.labels[89],
					Whizzper.labels[18], javax.microedition.lcdui.TextField.PASSWORD, 78);
			this.fields[1].setHint(Whizzper.labels[104]);
			this
					.addChild(this.fields[1], 0, 0);
			break;

		case 11:
			this.setCommand(0, 12, Whizzper.buildCall(this, 6));

			// A non-empty theArgs[1] overrides the example name and then theArgs[2] is read, so
			// three elements are needed.
			String accountName = Whizzper.getEntryExampleName(theArgs[0]);
			String accountKey = "";

			if (theArgs[1] != null && theArgs[1].length() > 0) {
				accountName = theArgs[1];
				accountKey = theArgs[2];
			}

			this.title = Whizzper.getEntryTitle(theArgs[0]);

			try {
				// A missing thumbnail leaves sprite unset; only IOException is caught here.
				this.sprite = Whizzper.loadImageWithCoords(Whizzper.getThumbnailUrl(theArgs[0]));
			}
			catch (IOException ex) {
			}

			this.fields[0] = new TextField(Whizzper.labels[89],
					Whizzper.labels[18], javax.microedition.lcdui.TextField.ANY, 78);
			this.fields[0].setHint(Whizzper.labels[128]);
			this.fields[0].setText(accountName);
			this.addChild(this.fields[0], 0, 0);
			this.fields[1] = new TextField(Whizzper.labels[89],
					Whizzper.labels[18], javax.microedition.lcdui.TextField.PASSWORD, 78);
			this.fields[1].setHint(Whizzper.labels[100]);
			this.fields[1].setText(accountKey);
			this.addChild(this.fields[1], 0, 0);
			break;

		case 12:
			this.setCommand(0, 33, Whizzper.buildCall(this, 7));
			this.title = Whizzper.labels[45];
			this.fields[0] = new TextField(Whizzper.labels[89],
					Whizzper.labels[18], javax.microedition.lcdui.TextField.ANY, 78);
			this.fields[0].setHint(Whizzper.labels[128]);
			// Prefilled with the stored name and key, so the form edits the current account.
			this.fields[0].setText(Whizzper.getUserName());
			this
					.addChild(this.fields[0], 0, 0);
			this.fields[1] = new TextField(Whizzper.labels[89],
					Whizzper.labels[18], javax.microedition.lcdui.TextField.PASSWORD, 78);
			this.fields[1].setHint(Whizzper.labels[100]);
			this.fields[1].setText(Whizzper
					.getUserKey());
			this.addChild(this.fields[1], 0, 0);
			break;

		case 13:
			this.setCommand(0, 33, Whizzper.buildCall(this, 8));
			this.title = Whizzper.labels[60];
			this.hintText = Whizzper.labels[94];
			this.listView = new RichTextList();
			this.listView.drawFrame = false;
			// Modes 13 and 14 use an unwrapped list, so each entry stays on a single row.
			this.listView.setWrapText(false);
			this.addChild(this.listView, 0, 0);
			break;

		case 14:
			this.title = Whizzper.labels[60];
			this.hintText = Whizzper.labels[20];
			this.listView = new RichTextList();
			this.listView.drawFrame = false;
			this.listView.setWrapText(false);
			this.addChild(this.listView, 0, 0);
			break;

		case 16:
			this.setCommand(0, 73, Whizzper.buildCall(this, 11));
			this.title = Whizzper.labels[31];
			this.hintText = Whizzper.labels[1];
			this.fields[0] = new TextField(Whizzper.labels[89],
					Whizzper.labels[18], javax.microedition.lcdui.TextField.ANY, 78);
			this.fields[0].setHint(Whizzper.labels[109]);
			this.fields[0].setText(Whizzper.getServerUrl());
			this
					.addChild(this.fields[0], 0, 0);
			break;

		default:
			break;
		}

		// In mode 6 the commands are placed on the list view rather than on the screen.
		if (this.mode == 6) {
			this.listView.setCommand(0, 61,
					Whizzper.buildCall(new Loader(), 3));
			this.listView.setCommand(1, 41,
					Whizzper.buildCall(this, 3));
		}

		// Set before the call below so that this first invalidate performs the layout and fills
		// the list.
		this.built = true;
		this.invalidate();
	}

	/**
	 * Recalculates the layout for text, input fields and scrolling content,
	 * fills an empty list for the current mode and then delegates the final
	 * sizing to the base implementation.
	 */
	public final void invalidate() {
		if (this.built) {
			// Content starts one renderer row plus 2 pixels down, the same y that paintContent
			// uses for the first hint line.
			int y = (Widget.renderer.rowHeight() + 2);

			if (this.hintText != null)
				y += this.measureLines(this.hintText, this.innerWidth);

			// Each field gets the inner width minus 4 and sits at x 2; its height after setSize
			// sets the y of the next one, with a 2 pixel gap.
			for (int a = 0; a < this.fields.length; a++) {
				if (this.fields[a] != null) {
					this.fields[a].setSize(this.innerWidth - 4, 0);
					this.fields[a].setInsetX(1);
					this.fields[a].setInsetY(1);
					this.setChildBounds(this.fields[a], new int[] { 2, y });
					y += this.fields[a].height + 2;
				}
			}

			if (this.listView != null) {
				// The list takes whatever height remains below the hint and fields.
				this.listView.setSize(this.innerWidth - 4, this.height - y);
				this.listView.setInsetX(1);
				this.listView.setInsetY(1);
				this.setChildBounds(this.listView, new int[] { 2, y });
			}

			// Filling only an empty list means repeated layouts add no duplicate rows.
			if (this.listView != null && this.listView.getItemCount() == 0)
				switch (this.mode) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 15:
					// Each '|'-separated piece becomes one row; for mode 15 these are the label:
					// value strings built in the constructor.
					String txt[] = Whizzper.splitString(this.args[1], '|');

					for (int a = 0; a < txt.length; a++)
						this.listView.addItem(txt[a]);

					break;

				case 13:
					// Two colored entries; action 8 treats row 0 as the first choice and any other
					// row as the second.
					this.listView
							.addItem("<C rgb='"
									+ Whizzper.colors[23]
									+ "' />"
									+ Whizzper.labels[10]);
					this.listView
							.addItem("<C rgb='"
									+ Whizzper.colors[23]
									+ "' />"
									+ Whizzper.labels[120]);
					break;

				case 14:
					// Indices 0 to 2 are skipped; rows start at args[3], the array handed over
					// from mode 5.
					for (int a = 3; a < this.args.length; a++)
						this.listView.addItem(this.args[a]);
					break;

				default:
					break;
				}
		}

		super.invalidate();
	}

	/**
	 * Splits theText on '|', word-wraps each piece to limitWidth with the small font, keeps the
	 * lines for painting and returns their total height; two pieces wrapping to 2 and 1 lines at
	 * font height 12 give 36 pixels.
	 */
	private int measureLines(String theText, int limitWidth) {
		Font ft = Widget.renderer.smallFont;
		String ls[] = Whizzper.splitString(theText, '|');
		// A new Vector on each call replaces the lines of the previous layout.
		this.lines = new Vector();

		for (int a = 0; a < ls.length; a++) {
			String s[] = Layout.wrapWords(ft, ls[a], limitWidth);

			for (int b = 0; b < s.length; b++)
				this.lines.addElement(s[b]);
		}

		return this.lines.size() * ft.getHeight();
	}

	/**
	 * Paints the base content and then the wrapped hint lines.
	 */
	public final void paintContent(Graphics g, boolean hasFocus) {
		super.paintContent(g, hasFocus);

		if (this.lines != null) {
			// Starts at the same y as the layout in invalidate and steps one small-font height per
			// line, filling the space reserved above the fields.
			int y = (Widget.renderer.rowHeight() + 2);
			int sk = Widget.renderer.smallFont.getHeight();

			g.setFont(Widget.renderer.smallFont);
			g.setColor(Whizzper.colors[1]);

			for (int a = 0; a < this.lines.size(); a++, y += sk)
				g.drawString((String) this.lines.elementAt(a), 2, y,
						Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Processes events for the widget.
	 */
	public final boolean handleEvent(int id, Object[] theArgs) {
		// Every branch returns false, including the early returns of action 6.
		switch (id) {
		case 0:
			// Action 0: a blank name shows an error and keeps the screen; otherwise the screen is
			// popped before Loader runs command -11 with the trimmed name.
			String user = this.fields[0].getText().trim();

			if (user.length() == 0)
				Whizzper.showErrorMessage(Whizzper.labels[7]);
			else {
				Whizzper.popScreen();
				Loader.runCommand(-11, new String[] { user,
						null, null });
			}

			break;

		case 1:
			user = this.fields[0].getText().trim();
			// The agent text is labels[69] with each $$Alias replaced by the current user name.
			String agent = Whizzper.labels[69];
			agent = Whizzper.replaceAllOccurrences(agent, "$$Alias",
					Whizzper.getUserName());
			Whizzper.popScreen();
			Loader.runCommand(-21, new Object[] {
					user, agent });
			break;

		case 3:
			Whizzper.popScreen();
			break;

		case 4:
			user = this.fields[0].getText();

			// The length test uses the untrimmed text, so text of only spaces passes here and is
			// trimmed below.
			if (user.length() > 0) {
				Whizzper.popScreen();
				String pin = "";
				user = this.fields[0].getText().trim();

				// A name without '@' gets '@' plus firstEntry[0] appended, so abc becomes abc@
				// followed by that value.
				if (user.indexOf('@') == -1)
					user += '@' + Whizzper.firstEntry[0];

				Loader.runCommand(-4,
						new Object[] { pin, user });
			}

			break;

		case 5:
			// The first field must equal the stored key before the second field's text is passed
			// to command -6; a mismatch shows an error and leaves the screen open.
			if (this.fields[0].getText().equals(Whizzper.getUserKey())) {
				Whizzper.popScreen();
				Loader.runCommand(-6,
						new Object[] { this.fields[1].getText() });
			}
			else
				Whizzper.showErrorMessage(Whizzper.labels[93]);

			break;

		case 6:
			String accountName = this.fields[0].getText().trim();
			String exampleName = Whizzper.getEntryExampleName(this.args[0]);

			// Returning early keeps the form open; the new name must differ from the example name
			// and not be blank.
			if (accountName.equals(exampleName) || accountName.trim().length() == 0) {
				Whizzper.showErrorMessage(Whizzper.labels[7]);
				return false;
			}

			// The key is trimmed, so a key made only of spaces is rejected.
			String key = this.fields[1].getText().trim();

			if (key.trim().length() == 0) {
				Whizzper.showErrorMessage(Whizzper.labels[0]);
				return false;
			}

			Whizzper.popScreen();
			Loader.runCommand(-5, new String[] {
					this.args[0], "create", accountName, key });
			break;

		case 7:
			// A failure while saving shows message 84, yet command -1 still runs; this action does
			// not pop the screen.
			try {
				Whizzper.setUserName(this.fields[0].getText());
				Whizzper.setUserKey(this.fields[1].getText());
			}
			catch (Throwable t) {
				Whizzper.showMessageById(84);
			}

			Loader.runCommand(-1, null);
			break;

		case 8:
			Whizzper.popScreen();

			// Row 0 opens the mode 1 form with an empty name; any other row opens the mode 12
			// account form.
			if (this.listView.selectedIndex == 0)
				Whizzper.pushScreen(new FormScreen(1,
						new String[] { "" }));
			else
				Whizzper.pushScreen(new FormScreen(12,
						null));

			break;

		case 9:
			Whizzper.popScreen();
			// The selected row text becomes the prefilled name of the mode 1 form.
			String contact = this.listView.getItem(this.listView.selectedIndex);
			Whizzper.pushScreen(new FormScreen(1,
					new String[] { contact }));
			break;

		case 10:
			Whizzper.popScreen();

			// Matches the label choice in the constructor: with more than three arguments the
			// whole array goes to mode 14, which lists args[3] onward.
			if (this.args.length > 3)
				Whizzper.pushScreen(new FormScreen(14,
						this.args));
			else
				Whizzper.pushScreen(new FormScreen(1,
						new String[] { this.args[2] }));

			break;

		case 11:
			Whizzper.popScreen();

			try {
				// The URL is saved before command -10000 runs with the same text; a
				// RecordStoreException in this block shows message 84 after the screen has already
				// been popped.
				Whizzper.setServerUrl(this.fields[0].getText());
				Loader.runCommand(-10000, new Object[] {new Short((short) 5889), new Object[][] {{this.fields[0].getText()}}});
			}
			catch (RecordStoreException ex) {
				Whizzper.showMessageById(84);
			}

			break;

		default:
			break;
		}

		return false;
	}

	/**
	 * Handles widget-level key events: moves the focus between the input
	 * fields before falling back to the base widget implementation.
	 */
	public final boolean handleKey(int keyCode, int gameAction, int type) {
		// A key release (type 2) is consumed here and never reaches the fields.
		if (type == 2)
			return true;

		// root is taken as the focused widget and compared by identity with each field to find its
		// index.
		Widget focused = this.root;
		// Stays -1 when focus is on no field, so DOWN then starts at fields[0] and UP finds
		// nothing.
		int pos = -1;

		for (int b = 0; b < this.fields.length; b++) {
			if (this.fields[b] != null)
				if (this.fields[b] == focused) {
					pos = b;
					break;
				}
		}

		// FIRE in mode 13 runs the same action as the screen's soft command
		if (gameAction == Canvas.FIRE && this.mode == 13) {
			this.handleEvent(8, null);
			return false;
		}
		else {
			// UP activates the nearest non-null field above and DOWN the nearest below; both
			// return false without reaching the base class, even when no field is found.
			if (gameAction == Canvas.UP) {
				for (int b = pos - 1; b > -1; b--) {
					if (this.fields[b] != null) {
						this.fields[b].activate();
						return false;
					}
				}

				return false;
			}

			if (gameAction == Canvas.DOWN) {
				for (int b = pos + 1; b < this.fields.length; b++) {
					if (this.fields[b] != null) {
						this.fields[b].activate();
						return false;
					}
				}

				return false;
			}
		}

		// Other keys and game actions go to the base widget handling.
		return super.handleKey(keyCode, gameAction, type);
	}

	/**
	 * Formats one row as a label colored with colors[22], followed by <C /> to end the color
	 * before the value.
	 */
	private static String formatLabel(int code, String value) {
		String msg = "<C rgb='" + Whizzper.colors[22] + "' />"
				+ Whizzper.labels[code] + ": <C />";
		msg += value;

		return msg;
	}

	private static String formatKilobytes(long bytes, long divisor) {
		// One decimal comes from scaling by 10 before dividing: for 1536 and 1024, whole is 1 and
		// 15360/1024 is 15, minus 10 gives 5, so 1.5; 2048 gives remainder 0 and prints 2 with no
		// decimal.
		long whole = bytes / divisor;
		long remainder = (bytes * 10) / divisor;
		remainder -= whole * 10;
		String suffix = "";

		if (remainder > 0)
			suffix = "." + remainder;

		return "" + whole + suffix;
	}
}
