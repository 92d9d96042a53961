package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A rectangular frame cut from a larger image, drawn by clipping to the frame's area.
 */
public final class ImageSprite {

	/** The source image. */
	private Image image;

	/** Horizontal offset to the frame's top-left corner within the image. */
	private int offsetX;
	/** Vertical offset to the frame's top-left corner within the image. */
	private int offsetY;

	/** Width of this frame. */
	public int width;
	/** Height of this frame. */
	public int height;

	/**
	 * Constructs a sprite frame from a region of an image.
	 * Use this when you need to treat partial regions of an image as sprites.
	 *
	 * @param image The source image containing the frame
	 * @param x Left offset of the frame within the source image
	 * @param y Top offset of the frame within the source image
	 * @param w Width of the frame in pixels
	 * @param h Height of the frame in pixels
	 */
	public ImageSprite(Image image, int x, int y, int w, int h) {
		setFrame(image, x, y, w, h);
	}

	private synchronized void setFrame(Image image, int x, int y, int w, int h) {
		this.image = image;
		this.offsetX = x;
		this.offsetY = y;
		this.width = w;
		this.height = h;
	}

	/**
	 * Constructs a sprite frame from the entire image.
	 * The frame dimensions default to the image's full width and height.
	 *
	 * @param image The image to use as this sprite frame, with dimensions
	 *              matching the image's width and height
	 */
	public ImageSprite(Image image) {
		setImage(image);
	}

	private synchronized void setImage(Image image) {
		this.image = image;
		this.offsetX = 0;
		this.offsetY = 0;
		// image must not be null.
		this.width = image.getWidth();
		this.height = image.getHeight();
	}

	/**
	 * Draws this sprite frame at a specified position with anchor alignment.
	 * The anchor specifies which point of the sprite frame should be placed
	 * at the (x, y) coordinates.
	 *
	 * @param g The graphics context to draw to
	 * @param x The X coordinate for the anchor point
	 * @param y The Y coordinate for the anchor point
	 * @param anchor The anchor point. Can be combinations of {@link Graphics#LEFT},
	 *              {@link Graphics#RIGHT}, {@link Graphics#HCENTER}, {@link Graphics#TOP},
	 *              {@link Graphics#BOTTOM} and {@link Graphics#VCENTER}
	 */
	public final synchronized void draw(final Graphics g, final int x, final int y, final int anchor) {
		if (image == null) {
			return;
		}

		int drawX = x;
		int drawY = y;

		// LEFT takes precedence; with no horizontal flag the sprite is left-aligned.
		if ((anchor & Graphics.LEFT) <= 0) {
			if ((anchor & Graphics.RIGHT) > 0) {
				drawX -= width;
			}
			else if ((anchor & Graphics.HCENTER) > 0) {
				// Integer halving; a width of 15 shifts by 7.
				drawX -= width / 2;
			}
		}

		// TOP takes precedence; other vertical flags such as BASELINE are treated as top.
		if ((anchor & Graphics.TOP) <= 0) {
			if ((anchor & Graphics.BOTTOM) > 0) {
				drawY -= height;
			}
			else if ((anchor & Graphics.VCENTER) > 0) {
				drawY -= height / 2;
			}
		}

		// The caller's clip is saved so it can be restored after drawing.
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		// clipRect intersects with the current clip, so only the frame's area inside the caller's
		// clip is drawn.
		g.clipRect(drawX, drawY, width, height);

		try {
			// The whole image is shifted so that the frame region lands on drawX; with offsetX 32
			// and drawX 10 the image goes to -22.
			final int finalX = drawX - offsetX;
			final int finalY = drawY - offsetY;
			g.drawImage(image, finalX, finalY, Graphics.LEFT | Graphics.TOP);
		}
		finally {
			// Restored in finally, so a failed drawImage still leaves the caller's clip intact.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * Copies the internal image and dimension data from another sprite.
	 *
	 * @param other The existing sprite to copy properties from and initialize
	 *              with. If null, the image will be set to null while other
	 *              properties retain their existing values.
	 */
	public final synchronized void copyFrom(ImageSprite other) {
		// With null, only the image is cleared, and draw then does nothing.
		if (other != null) {
			this.image = other.image;
			this.offsetX = other.offsetX;
			this.offsetY = other.offsetY;
			this.width = other.width;
			this.height = other.height;
		}
		else {
			this.image = null;
		}
	}

}
