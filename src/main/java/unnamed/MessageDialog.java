package unnamed;

import com.dalnoren.whizzper.app.Whizzper;

import javax.microedition.lcdui.Graphics;

/**
 * A centered dialog with a title bar, shown on top of the owner's widgets.
 */
public class MessageDialog extends Widget {

	public CommandCanvas owner;
	public String title;

	/**
	 * The widget to return to when the dialog is dismissed.
	 * Defaults to the owner's root widget.
	 */
	public Widget returnScreen;

	public MessageDialog(CommandCanvas owner, String title) {
		this.owner = owner;
		this.title = title;
		// 80% of the owner's width; an owner 240 wide gives 192.
		int width = 80 * owner.width / 100;
		// The owner's title-bar row is left out first; a height of 320 with a row of 20 gives 240.
		int height = 80 * (owner.height - renderer.rowHeight()) / 100;
		setSize(width, height);
		setInsetX(0);
		setInsetY(0);
		// Read before activate() below.
		returnScreen = owner.root;
		drawFrame = false;
        // Centered in the owner; (240-192)/2 places it at x=24.
        owner.addChild(this, ((owner.width - width) / 2), ((owner.height - height) / 2));
        activate();
	}

	/**
	 * Closes the dialog and returns to the previous screen.
	 */
	public void dismiss() {
	    // Without a return screen, the dialog is only removed.
	    if (returnScreen != null) {
	        returnScreen.activate();
	    }
        owner.removeChild(this);
	}

	public boolean handleKey(int keyCode, int gameAction, int type) {
		// Reports false whatever the superclass returns.
		super.handleKey(keyCode, gameAction, type);
		return false;
	}

	public void paintContent(Graphics g, boolean hasFocus) {
		final int width = this.width;
		final int height = this.height;

		final int barHeight = renderer.rowHeight();

		// title bar
		g.setColor(Whizzper.colors[7]);
		g.fillRect(0, 0, width, barHeight);

		g.setColor(Whizzper.colors[6]);
		g.setFont(renderer.boldFont);
		// Two pixels are kept free for the frame lines on each side. The label is centered in the
		// bar.
		g.drawString(Layout.ellipsize(title, renderer.boldFont, width - 2), width / 2, (barHeight / 2) - (renderer.boldFont.getHeight() / 2), Graphics.HCENTER | Graphics.TOP);

		// content area
		g.setColor(Whizzper.colors[9]);
		g.fillRect(0, barHeight, width, height - barHeight);

		// frame
		g.setColor(Whizzper.colors[4]);
		// drawRect spans width+1 pixels, hence width-1.
		g.drawRect(0, 0, width - 1, height - 1);
	}

}
