/*
 * Holds two fonts and the sizing and drawing rules shared by all widgets: bar placement, insets,
 * frames, list row backgrounds, scroll arrows, the page title bar, and the text-entry layout.
 * Every size derives from the widget width or the font heights, for example a corner radius of
 * width/12. Entry drawing works in two phases: layoutEntry fills a per-entry metrics cache, and
 * paintEntry draws only from that cache, so layoutEntry must run first and again whenever the
 * width, hint or enabled state changes.
 */
package unnamed;

import com.dalnoren.whizzper.app.Whizzper;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WidgetRenderer
{
	public Font smallFont;
	public Font boldFont;
	
	/**
	 * Places the vertical bar flush against the right inset and the horizontal bar flush against
	 * the bottom inset.
	 */
	public static int[] rightBarPosition(Widget widget, ItemList list)
	{
		return new int[]{widget.width - widget.insetX - list.width, widget.insetY};
	}

	public static int[] bottomBarPosition(Widget widget, ItemList list)
	{
		return new int[]{widget.insetX, widget.height - widget.insetY - list.height};
	}

	private static int cornerRadius(Widget widget)
	{
		return widget.width / 12;
	}

	/**
	 * The fill color follows key focus, and the outline color follows whether the widget is the
	 * page root. The outline is one pixel smaller because drawRoundRect covers width+1 pixels.
	 */
	public final void paintWidget(Widget widget, Graphics g, boolean hasKeyFocus)
	{
		if (widget.drawFrame)
		{
			int corner = cornerRadius(widget);
			if (hasKeyFocus)
				g.setColor(Whizzper.colors[2]);
			else
				g.setColor(Whizzper.colors[3]);
			
			g.fillRoundRect(0, 0, widget.width, widget.height, corner, corner);
			if (widget.isActive())
				g.setColor(Whizzper.colors[0]);
			else
				g.setColor(Whizzper.colors[4]);
			
			g.drawRoundRect(0, 0, widget.width-1, widget.height-1, corner, corner);
		}
		if (widget.icon != null)
			widget.icon.draw(g, widget.width / 2, widget.height / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * ItemList bars get no inset; other widgets use width/24 for both axes, so a 96-pixel-wide
	 * widget gets 4 pixels.
	 */
	public static int horizontalInset(Widget widget)
	{
		return (widget instanceof ItemList) ? 0 : widget.width / 24;
	}

	public static int verticalInset(Widget widget)
	{
		return (widget instanceof ItemList) ? 0 : widget.width / 24;
	}

	public final void paintItemText(RichTextList list, Graphics g, String text, boolean enabled, int itemWidth, boolean selected, int lineHeight, int y, int x, int textY, int textColor)
	{
		fillItemBackground(list, g, selected, lineHeight, y, x, itemWidth);
		
		g.setColor(textColor);
		g.drawString(text, x, textY, Graphics.TOP | Graphics.LEFT);
	}

	public final void paintItemBackground(RichTextList list, Graphics g, boolean enabled, boolean selected, int lineHeight, int y, int x, int width)
	{
		fillItemBackground(list, g, selected, lineHeight, y, x, width);
	}

	public final void paintItemIcon(RichTextList list, Graphics g, ImageSprite icon, boolean enabled, boolean selected, int lineHeight, int y, int x, int centerY)
	{
		fillItemBackground(list, g, selected, lineHeight, y, x, icon.width);
		icon.draw(g, x, centerY, Graphics.LEFT | Graphics.VCENTER);
	}

	/**
	 * secondaryColor doubles as a highlight color here, and -1 selects colors[5]. Unselected items
	 * get no fill, which leaves the widget background visible.
	 */
	private static void fillItemBackground(RichTextList list, Graphics g, boolean selected, int lineHeight, int y, int x, int itemWidth)
	{
		if (selected)
		{
			if (list.secondaryColor == -1)
				g.setColor(Whizzper.colors[5]);
			else
				g.setColor(list.secondaryColor);
			
			g.fillRect(x, y, itemWidth+1, lineHeight);
		}
	}

	/**
	 * itemCount works as the maximum scroll here: the up arrow shows above offset 0 and the down
	 * arrow shows below itemCount. maxIndex is the last pixel row, so the down arrow is anchored
	 * to the bottom edge.
	 */
	public final void paintVerticalBar(ItemList list, Graphics g)
	{
		int maxIndex = list.height - 1;
		
		if (list.selectedIndex > 0)
		{
			scrollArrowIcon(0, false).draw(g, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (list.selectedIndex < list.itemCount)
		{
			scrollArrowIcon(1, false).draw(g, 0, maxIndex, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	public final void paintHorizontalBar(ItemList list, Graphics g)
	{
		int maxIndex = list.width - 1;
		if (list.selectedIndex > 0)
		{
			scrollArrowIcon(2, false).draw(g, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (list.selectedIndex < list.itemCount)
		{
			scrollArrowIcon(3, false).draw(g, maxIndex, 0, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Directions 0 to 3 are up, down, left and right. inverted only changes the left and right
	 * images, and any other direction passes a null name to the loader. An IOException is rethrown
	 * unchecked and keeps only its message.
	 */
	public static ImageSprite scrollArrowIcon(int direction, boolean inverted)
	{
		String filename = null;
		switch (direction)
		{
		case 0:
			filename = Whizzper.getProperty("ui.scroll.triangle.up");
			break;
		case 1:
			filename = Whizzper.getProperty("ui.scroll.triangle.down");
			break;
		case 2:
			if (inverted)
				filename = Whizzper.getProperty("ui.scroll.triangle.left.signaled");
			else
				filename = Whizzper.getProperty("ui.scroll.triangle.left");
			break;
		case 3:
			if (inverted)
				filename = Whizzper.getProperty("ui.scroll.triangle.right.signaled");
			else
				filename = Whizzper.getProperty("ui.scroll.triangle.right");
			break;
		default:
			break;
		}
		
		try
		{
			return Whizzper.loadImageWithCoords(filename);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	public WidgetRenderer()
	{
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}

	public final int rowHeight()
	{
		return boldFont.getHeight() + 2;
	}

	private static int borderWidth()
	{
		return 1;
	}

	/**
	 * Clears the whole page first, falling back to white when no color table is loaded. The title
	 * bar, optional sprite and ellipsized title are drawn only for an active page.
	 */
	public final void paintTitleBar(CommandCanvas page, Graphics g)
	{
		int width = page.width;
		int height = page.height;
		
		int barHeight = rowHeight();
		
		if (Whizzper.colors != null)
			g.setColor(Whizzper.colors[9]);
		else
			g.setColor(0x00ffffff);
		g.fillRect(0, 0, width, height);
		
		if (page.active)
		{
			g.setColor(Whizzper.colors[7]);
			g.fillRect(0, 0, width, barHeight);
			
			int border = borderWidth();
			
			int ofsX;
			ofsX = border;
			if (page.sprite != null)
			{
				page.sprite.draw(g, ofsX, barHeight / 2 - boldFont.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				ofsX += page.sprite.width + 1;
			}
			
			g.setColor(Whizzper.colors[6]);
			g.setFont(boldFont);
			// Top edge is barHeight/2 - fontHeight/2: a 16-pixel font gives an 18-pixel bar and y = 1.
			g.drawString(Layout.ellipsize(page.title, boldFont, page.width - border - ofsX), ofsX, barHeight / 2 - boldFont.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * With entry.enabled the label is stacked above the input box; otherwise the label sits to the
	 * left and the input box starts at the label width. Indexes 7 to 10 are the label box, 11 and
	 * 12 the label text position, 13 to 16 the input box, and 1 accumulates the total height.
	 */
	public final void layoutEntry(TextField entry, Object[] cache)
	{
		// cache[0] holds the metrics array, cache[1] the ellipsized hint text
		int[] metrics;
		if ((metrics = (int[]) cache[0]) == null)
		{
			metrics = new int[17];
			cache[0] = metrics;
		}
		
		int innerWidth = entry.width;
		Font font = boldFont;
		final boolean focused = entry.enabled;
		
		metrics[2] = 1;
		metrics[6] = smallFont.getHeight() - 1;
		final int lineHeight = font.getHeight() - 1;
		metrics[0] = innerWidth;
		innerWidth -= 2;
		metrics[1] = 4;
		
		int textWidth;
		
		if (focused)
		{
			cache[1] = Layout.ellipsize(entry.hint, font, innerWidth - 4 - 2);
			textWidth = font.stringWidth((String) cache[1]);
		}
		else
		{
			// Example: a 'W' 8 pixels wide gives minWidth 22. An inner width under 25 drops the
			// label and widens metrics[0] to 24.
			final int minWidth = 12 + smallFont.charWidth('W') + 2;
			
			if (innerWidth < minWidth + 3)
			{
				metrics[0] = minWidth + 2;
				textWidth = 0;
				cache[1] = "";
			}
			else
			{
				cache[1] = Layout.ellipsize(entry.hint, font, innerWidth - minWidth - 3);
				textWidth = font.stringWidth((String) cache[1]);
			}
		}
		
		metrics[7] = 0;
		metrics[8] = 0;
		
		if (textWidth == 0)
		{
			metrics[9] = 0;
			metrics[10] = 0;
		}
		else
		{
			metrics[9] = focused ? innerWidth : 4 + textWidth + 3;
			metrics[10] = focused ? 1 + lineHeight + 1 : Math.max(metrics[6] + 2 + 2, lineHeight) + 2;
		}
		
		metrics[11] = 4;
		metrics[12] = ((focused ? metrics[6] : Math.max(metrics[6] + 2, lineHeight)) + 2) / 2 - lineHeight / 2;
		metrics[13] = focused ? 4 : metrics[9];
		metrics[14] = 1 + (focused ? metrics[10] : 0);
		metrics[15] = innerWidth - (focused ? 6 : metrics[9]);
		metrics[16] = 2 + metrics[6];
		metrics[5] = metrics[15] - 8 - 1;
		metrics[3] = 4 + (focused ? 4 : metrics[9]);
		metrics[4] = 2 + (focused ? metrics[10] : 0);
		
		// Example: a small font 12 high and a bold font 16 high give metrics[6] = 11, metrics[16]
		// = 13 and lineHeight 15. Stacked, metrics[10] = 17 and the height is 4 + 17 + 13 + 2 =
		// 36; side by side it is 4 + max(13, 15) + 2 = 21.
		if (focused)
		{
			metrics[1] += metrics[10] + metrics[16] + 2;
			return;
		}
		metrics[1] += Math.max(metrics[16], lineHeight) + 2;
	}

	/**
	 * Expects layoutEntry to have filled the same cache. With no label (metrics[9] == 0) only the
	 * input box is drawn.
	 */
	public final void paintEntry(TextField entry, Graphics g, Object[] cache)
	{
		int[] metrics;
		metrics = (int[]) cache[0];
		
		Font font = boldFont;
		
		final boolean focused = entry.enabled;
		
		final int roundRadius = cornerRadius(entry);
		
		if (metrics[9] != 0)
		{
			// draw boxes
			if (entry.isActive())
				g.setColor(Whizzper.colors[19]);
			else
				g.setColor(Whizzper.colors[20]);
			g.fillRoundRect(metrics[7] + 1, metrics[8] + 1, metrics[9], metrics[10], roundRadius, roundRadius);
			// square off the lower half of the label box
			if (focused)
			{
				// Fills from the label's midpoint to its bottom, so only the top corners stay
				// round. Example: metrics[8] = 0 and metrics[10] = 17 give ofsY 9 and height 9.
				int hi = metrics[10] / 2;
				int ofsY = metrics[8] + 1 + hi;
				hi = metrics[8] + 1 + metrics[10] - ofsY;

				g.fillRect(metrics[7] + 1, ofsY, metrics[9], hi);
			}
			
			g.setColor(Whizzper.colors[8]);
			g.setFont(font);
			g.drawString((String) cache[1], metrics[11] + 1, metrics[12] + 2, Graphics.TOP | Graphics.LEFT);
		}
		
		// The input box uses a fixed corner of 8, filled and then outlined on the same rectangle.
		g.setColor(Whizzper.colors[24]);
		g.fillRoundRect(metrics[13] + 1, metrics[14] + 2, metrics[15] - 1, metrics[16] - 1, 8, 8);
		g.setColor(Whizzper.colors[21]);
		g.drawRoundRect(metrics[13] + 1, metrics[14] + 2, metrics[15] - 1, metrics[16] - 1, 8, 8);
	}
}
