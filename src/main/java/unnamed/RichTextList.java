package unnamed;

import com.dalnoren.whizzper.app.Whizzper;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list of entries displayed vertically and optionally selectable. Supports text display with formatting (including color and style) and images.
 */
public final class RichTextList extends Widget {

	public Vector/*of String*/ items = new Vector();
	public Vector/*of (Vector of (Vector of (Object[])))*/ itemLines = new Vector(); // <item, <line, <drawItem>>>. The first element of a line is the height of the line, as an Integer. A drawItem of type 0 is a text: {type, text, width}.
	/**
	 * Non-null only while insertItem is parsing an item.
	 */
	public Vector pendingLines; // <line, <drawItem>>
	
	/** The height, in pixels, of the list contents. */
	public int contentHeight;

	public boolean selectable = true;
	/** The index of the selected item, or -1 if there is no selection. */
	public int selectedIndex = -1;
	
	public boolean wrapText = true;
	public boolean sizeFixed = false;
	
	public int defaultColor = -1;
	public int secondaryColor = -1;
	private Vector currentLine = new Vector(); // <Integer, drawItem>
	private int lineHeight, lineWidth;
	private Font currentFont;

	/** Creates a new, empty, selectable rich list. */
	public RichTextList() {
		this.verticalBar = new ItemList();
		attachBar(this.verticalBar, true);
		this.contentHeight = 0;
		this.defaultColor = Whizzper.colors[15];
	}
	
	/** Creates a new, empty rich list. */
	public RichTextList(boolean selectable) {
		this();
		this.selectable = selectable;
	}

	/**
	 * Removes all the items.
	 */
	public final void clear() {
		while (this.items.size() > 0) {
			this.removeItem(0);
		}
	}

	/**
	 * Removes one item.
	 */
	public final synchronized void removeItem(final int index) {
		// Adjust the content height.
		this.contentHeight -= measureItem(index);
		this.items.removeElementAt(index);
		this.itemLines.removeElementAt(index);
		// Drops the one-pixel separator only while other items remain.
		if (this.items.size() > 0) {
			this.contentHeight--;
		}
		
		// Adjust the selection.
		if (this.selectable) {
			// Removing before the selection shifts it up by one; removing the selected item
			// selects the previous one, or -1 if it was first, and tells the listeners.
			if (index < this.selectedIndex) {
				this.selectedIndex--;
				if (this.selectedIndex < -1) {
					this.selectedIndex = -1;
				}
			} else if (index == this.selectedIndex) {
				this.selectedIndex--;
				this.fireSelectionChanged(index, this.selectedIndex);
			}
		}
		if (this.sizeFixed) {
			this.setSize(this.width, this.contentHeight + 2 * this.insetY);
		}
		
		this.updateScrollbar();
		this.scrollToSelection();
        this.propagateBounds();
	}

	/**
	 * Adds an item.
	 */
	public final void addItem(final String text) {
		this.insertItem(text, this.items.size());
	}

	/**
	 * Inserts an item.
	 */
	public final synchronized void insertItem(String text, final int index) {
		// The converted text is what gets stored, so the re-layout in setSize never meets a raw
		// newline.
		text = Whizzper.replaceAllOccurrences(text, "\n", "<br/>");
		// newLine appends to pendingLines, so it must exist before parseItem runs.
		this.pendingLines = new Vector();
		this.parseItem(text);
		this.items.insertElementAt(text, index);
		this.itemLines.insertElementAt(this.pendingLines, index);
		this.pendingLines = null;
		
		// Compute the incremental content size.
		this.contentHeight += this.measureItem(index);
		if (this.items.size() > 1) {
			this.contentHeight++; // Add an item separator gap.
		}
		if (this.sizeFixed) {
			// Increase the size of the list if necessary.
			final int fittingWidth = this.lineWidth + 2*this.insetX + this.verticalBar.width;
			final int insetY = this.insetY;
			final int insetX = this.insetX;
			this.setSize(Math.max(this.width, fittingWidth), this.contentHeight + 2 * this.insetY);
			// The insets are applied again after setSize so the list keeps the insets it had
			// before the resize.
			this.setInsetY(insetY);
			this.setInsetX(insetX);
		}
		
		// Adjust the selection.
		if (this.selectable) {
			// The first item inserted into a list with no selection becomes selected as index 0,
			// wherever it is inserted.
			if (this.selectedIndex == -1)  {
				this.selectedIndex = 0;
				this.fireSelectionChanged(-1, 0);
			}
			else if (index <= this.selectedIndex) {
				this.selectedIndex++;
			}
		}
		this.updateScrollbar();
		this.propagateBounds();
	}

	public final int getItemCount() {
		return this.items.size();
	}

	public final String getItem(final int index) {
		return (String) this.items.elementAt(index);
	}
	
	private int measureItem(final int index) {
		int h = 0;
		final Vector line = (Vector) this.itemLines.elementAt(index);
		for (int i = 0; i<line.size(); i++) {
			h += ((Integer) ((Vector) line.elementAt(i)).firstElement()).intValue();
		}
		// With one 12-pixel line this gives 14. contentHeight for n such items is 14n + (n - 1).
		return h + 1 + 1; // Add the top and bottom gap.
	}
	
	/**
	 * Returns the array of actions (hyperlinks) in the selected item, as an array of Object[4]
	 * where [0] is the draw item type (7), [1] is the action label, as an Integer,
	 * [2] is the action code, as an Integer, and [3] is the action data string.
	 * Returns an empty array if there are no selected items.
	 */
	public final Object[/*action*/][/*field*/] getSelectedActions() {
		final int i = this.selectedIndex;
		if (i == -1) {
			return new Object[0][];
		}
		// The returned arrays are the same objects held in itemLines.
		final Vector actions = new Vector();
		final Vector line = (Vector) this.itemLines.elementAt(i);
		for (int j = 0; j < line.size(); j++) {
			final Vector lineElement = (Vector) line.elementAt(j);
			// Starts at 1 to skip the line-height slot.
			for (int k = 1; k < lineElement.size(); k++) {
				final Object[] drawItem;
				if (((Integer) (drawItem = (Object[]) lineElement.elementAt(k))[0]).intValue() == 7) {
					actions.addElement(drawItem);
				}
			}
		}
		final Object[/*action*/][/*field*/] out = new Object[actions.size()][];
		actions.copyInto(out);
		return out;
	}
	
	/**
	 * Re-lays out every item at the current size; with sizeFixed set, setSize leaves the existing
	 * layout as it is.
	 */
	public final void setWrapText(final boolean enabled) {
		this.wrapText = enabled;
		this.setSize(this.width, this.height);
	}
	
	public final void setSelectedIndex(final int index) {
		if (this.selectable && this.items.size() > 0) {
			this.selectedIndex = index;
			this.scrollToSelection();
			this.propagateBounds();
		}
	}
	
	private void updateScrollbar() {
		if (this.verticalBar == null) {
			return;
		}
		// verticalBar works as a pixel scroll position: its selectedIndex is the offset, and its
		// item count is the number of pixels that overflow the view.
		if (this.contentHeight <= this.innerHeight) {
			this.verticalBar.setSelectedIndex(0);
			this.verticalBar.setItemCount(0);
		} else {
			this.verticalBar.setItemCount(this.contentHeight - this.innerHeight);
		}
	}
	
	public final boolean handleKey(final int keyCode, final int gameAction, final int type) {
		// Type 2 events and all keys on a non-selectable list go to the superclass.
		if (!this.selectable || type == 2) {
			return super.handleKey(keyCode, gameAction, type);
		}
		boolean selectionChanged = false;
		int old = this.selectedIndex;
		switch (gameAction) {
			case Canvas.UP:
				if (this.selectedIndex > 0) {
					this.selectedIndex--;
				}
				// Set even at the first or last item, so the event can fire with equal old and new
				// indices.
				selectionChanged = true;
				break;
			case Canvas.DOWN:
				if (this.selectedIndex < this.items.size() - 1) {
					this.selectedIndex++;
				}
				selectionChanged = true;
				break;
		}
		if (selectionChanged) {
			this.scrollToSelection();
			this.fireSelectionChanged(old, this.selectedIndex);
			return false;
		}
		return true;
	}
	
	private void scrollToSelection() {
		if (this.selectedIndex == -1) {
			return;
		}
		
		// Find the start and end Y offset of the selected item.
		int y = 0;
		// Each preceding item takes measureItem + 1 pixels; with 12-pixel single-line items, item
		// 2 starts at y = 30.
		for (int i = 0; i!=this.selectedIndex; i++) {
			y += this.measureItem(i) + 1;
		}
		if (y < this.verticalBar.selectedIndex) {
			this.verticalBar.setSelectedIndex(y);
		} else {
			final int itemHeight = this.measureItem(this.selectedIndex);
			final int innerSelection = this.verticalBar.selectedIndex + this.innerHeight;
			final int y2;
			if ((y2 = y + itemHeight) > innerSelection) {
				if (itemHeight > this.innerHeight) {
					// The selected item is bigger than the list; scroll to its start.
					this.verticalBar.setSelectedIndex(y);
				} else {
					// Only scroll enough to make the selected item fully visible.
					this.verticalBar.setSelectedIndex(y2 - this.innerHeight);
				}
			}
		}
		this.propagateBounds();
	}
	
	public final void paintContent(final Graphics g, final boolean hasFocus) {
		int y = 0;
		for (int i=0; i<this.itemLines.size(); i++) {
			final int itemHeight;
			if ((itemHeight = this.paintItem(g, hasFocus, (Vector) this.itemLines.elementAt(i), y + 1, i == this.selectedIndex)) == -1) {
				break;
			}
			y += itemHeight + 1 + 2; // Gaps around and between items.
		}
	}
	
	/** Paints one item starting at y and returns its height, or -1 if it starts below the visible area. */
	private int paintItem(final Graphics g, final boolean hasFocus, final Vector item, final int y, final boolean selected) {
		int color = this.defaultColor;
		// The font and color are reset for each item, since bold and color markers change them
		// while painting.
		g.setFont(renderer.smallFont);
		int y2 = y;
		for (int i=0; i<item.size(); i++) {
			final Vector line;
			final int lineHeight = ((Integer) (line = (Vector) item.elementAt(i)).firstElement()).intValue();
			int x = 1;
			
			final int centerY = y2 + lineHeight/2;
			final int textY = centerY - renderer.smallFont.getHeight()/2;
			
			// Draw the current line of this item.
			boolean draw = true;
			if (this.verticalBar != null) {
				// Tested against the item's top y, so an item that begins inside the view is
				// painted to the end.
				if (y > this.verticalBar.selectedIndex + this.innerHeight) {
					return -1;
				}
				// Lines above the view are skipped but still advance y2.
				if (y2 + lineHeight < this.verticalBar.selectedIndex) {
					draw = false;
				}
			}
				final int size = line.size();
				for (int j = 1; j<size && draw; j++) { // 0 is the height of the line
					final Object[] drawItem;
					switch (((Integer) (drawItem = (Object[]) line.elementAt(j))[0]).intValue()) {
						case 0: // Text.
							final int textW = ((Integer) drawItem[2]).intValue();
							renderer.paintItemText(this, g, (String) drawItem[1], hasFocus, textW, selected, lineHeight, y2, x, textY, color);
							x += textW;
							break;
						case 1: // Color.
							color = ((Integer) drawItem[1]).intValue();
							// Cancels the x++ below, because a color change takes no room when
							// painted.
							x--;
							break;
						case 4: // Space.
							final int spaceW = ((Integer) drawItem[1]).intValue();
							renderer.paintItemBackground(this, g, hasFocus, selected, lineHeight, y2, x, spaceW);
							x += spaceW;
							break;
						case 2: // Image.
						case 5: {
							try {
								final ImageSprite img = Whizzper.loadImageWithCoords((String) drawItem[1]);
								renderer.paintItemIcon(this, g, img, hasFocus, selected, lineHeight, y2, x, centerY);
								x += img.width;
							} catch (final IOException ex) {
								throw new RuntimeException("No se encuentra la imagen de la lista de seleccion.");
							}
							break;
						}
						case 6: // Separator.
							final int x2;
							x2 = innerWidth - 1;
							g.drawLine(x, centerY, x2, centerY);
							x = x2;
							break;
						case 8: // Bold.
							g.setFont(Font.getFont((g.getFont()).getFace(), Font.STYLE_BOLD, (g.getFont()).getSize()));
							break;
						case 9: // Plain.
							g.setFont(Font.getFont((g.getFont()).getFace(), Font.STYLE_PLAIN, (g.getFont()).getSize()));
							break;
					}
					x++;
				}
				y2 += lineHeight;
			
			if (selected && !this.wrapText) {
				g.setColor(Whizzper.colors[25]);
				// Drawn for each line, spanning from the item's top down to the end of the current
				// line.
				g.drawRect(0, y - 1, x - 1, y2 - y + 1);
			}
		}
		return y2 - y;
	}

	private void parseItem(final String s) {
		// Pushes whatever line is left over from the previous parse and starts a fresh one; the
		// next line then discards that pushed line.
		this.newLine(); // Initialize the line.
		this.pendingLines.removeAllElements();
		this.currentFont = renderer.smallFont;
		int start = 0; // The start of the new token (text or tag) to parse.
		int end = 0;
		// Only self-closing tags of the form <name attr='v'/> are recognised; a '<' with no
		// following "/>" stays plain text.
		for (int i=0; i < s.length() && (i = s.indexOf("/>", end)) != -1; ) {
			final int elementStart = s.lastIndexOf('<', i);
			int textEnd = elementStart;
			
			// The nearest '<' is before the end of the previous token, or absent (-1), so this
			// "/>" has no tag of its own.
			if (elementStart < start) {
				textEnd = i + "/>".length();
			}
			
			this.addText(s.substring(start, textEnd));
			if (elementStart < start) {
				// There is no tag start after the previous tag: the '/>' is plain text.
				start = end = textEnd;
				continue;
			}
			start = end = i + "/>".length();
			
			final Hashtable tag;
			if ((tag = parseTag(s.substring(elementStart + 1, i))) == null) {
				// parseTag returned null, so the raw markup, including the "/>", is kept as
				// visible text.
				this.addText(s.substring(elementStart, start)); // Show the incorrect markup.
				continue;
			}
			
			final String tagName = ((String) tag.get("&name")).toLowerCase();
			
			tagHandlers: {
				
			if ("image".equals(tagName)) {
				final Object[] drawItem = new Object[2];
				final String image = (String) tag.get("href");
				try {
					final ImageSprite img = Whizzper.loadImageWithCoords(image);
					drawItem[0] = new Integer(2);
					drawItem[1] = image;
					this.addLineElement(drawItem, img.width, img.height);
				} catch (final IOException ex) {
					throw new RuntimeException("No se encuentra la imagen de seleccion.");
				}
				break tagHandlers;
			}
			
			if ("space".equals(tagName)) {
				final Object[] drawItem = new Object[2];
				final int width = Integer.parseInt((String) tag.get("width"));
				drawItem[0] = new Integer(4);
				drawItem[1] = new Integer(width);
				this.addLineElement(drawItem, width, 0);
				break tagHandlers;
			}
			
			if ("c".equals(tagName)) {
				final String rgb;
				final int color;
				if ((rgb = (String) tag.get("rgb")) == null) {
					color = this.defaultColor;
				} else {
					// The value is read as a decimal integer; a non-numeric rgb throws
					// NumberFormatException out of insertItem. Without rgb the color returns to
					// defaultColor.
					color = Integer.parseInt(rgb);
				}
				final Object[] drawItem = new Object[2];
				drawItem[0] = new Integer(1);
				drawItem[1] = new Integer(color);
				this.addLineElement(drawItem, 0, 0);
				break tagHandlers;
			}
			
			if ("sep".equals(tagName)) {
				final Object[] drawItem = new Object[1];
				drawItem[0] = new Integer(6);
				this.addLineElement(drawItem, this.availableWidth(), this.currentFont.getHeight());
				break tagHandlers;
			}
			
			if ("action".equals(tagName)) {
				final Object[] drawItem = new Object[4];
				drawItem[0] = new Integer(7);
				final int label = Integer.parseInt((String) tag.get("label"));
				drawItem[1] = new Integer(label);
				final int actionCode = Integer.parseInt((String) tag.get("actionCode"));
				drawItem[2] = new Integer(actionCode);
				drawItem[3] = tag.get("data");
				// Actions take no width and have no painting case; getSelectedActions reads them
				// from the stored lines.
				this.addLineElement(drawItem, 0, this.currentFont.getHeight());
				break tagHandlers;
			}
			
			if ("br".equals(tagName)) {
				this.newLine();
				break tagHandlers;
			}
			
			if ("bold".equals(tagName)) {
				final Object[] drawItem = new Object[1];
				drawItem[0] = new Integer(8);
				this.addLineElement(drawItem, 0, 0);
				this.currentFont = Font.getFont(this.currentFont.getFace(), Font.STYLE_BOLD, this.currentFont.getSize());
				break tagHandlers;
			}
			
			if ("plain".equals(tagName)) {
				final Object[] drawItem = new Object[1];
				drawItem[0] = new Integer(9);
				this.addLineElement(drawItem, 0, 0);
				this.currentFont = Font.getFont(this.currentFont.getFace(), Font.STYLE_PLAIN, this.currentFont.getSize());
				break tagHandlers;
			}
					
			this.addText(s.substring(elementStart, start)); // Show the tag as text (unknown, unsupported tag).
			
			}
		}
		if (start < s.length()) {
			this.addText(s.substring(start));
		}
		// Stamps the last line's height into its slot 0; an empty string still yields one line, of
		// height 0.
		if (this.currentLine.size() > 0) {
			this.currentLine.setElementAt(new Integer(this.lineHeight), 0);
		}
		this.pendingLines.addElement(this.currentLine);
	}
	
	private void addText(final String text) {
		for (String rest = text; ;) {
			final String s;
			if (!this.wrapText) {
				s = rest;
				rest = null;
			} else {
				// The text is split at the width left on the current line; the remainder is laid
				// out again at the start of a new line.
				final String[] split = Layout.splitAtWidth(this.currentFont, rest, this.innerWidth - this.lineWidth);
				s = split[0];
				if (split.length > 1) {
					rest = split[1];
				} else {
					rest = null;
				}
			}
			final int textWidth = this.currentFont.stringWidth(s);
			final Object[] drawItem = new Object[3];
			drawItem[0] = new Integer(0);
			drawItem[1] = s;
			drawItem[2] = new Integer(textWidth);
			this.addLineElement(drawItem, textWidth, this.currentFont.getHeight());
			if (rest != null) {
				this.newLine();
			} else {
				break;
			}
		}
	}
	
	/**
	 * @param text the tag contents starting at the tag name (with no trailing spaces), without its closing slash character.
	 */
	private static Hashtable parseTag(final String text) {
		// Any malformed tag, such as an attribute with no '=' or an unclosed quote, throws an
		// index exception here, which becomes a null result.
		try {
			final Hashtable attributes = new Hashtable();
			int start, end;
			for (start = 0; start < text.length() && !Whizzper.isWhitespace(text.charAt(start)); start++) {
				// Empty body.
			}
			final String name = text.substring(0, start);
			attributes.put("&name", name);
			while (start < text.length() && Whizzper.isWhitespace(text.charAt(start))) {
				start++;
			}
			end = start;
			while (start < text.length()) {
				// The name runs up to the '=' unchanged, so any space before the '=' becomes part
				// of the name.
				while (text.charAt(end) != '=') {
					end++;
				}
				final String attributeName = text.substring(start, end);
				// The character after '=' is used as the quote, whatever it is, and the value ends
				// at its next occurrence.
				final char quote = text.charAt(end + 1);
				start = end + 2;
				end = start;
				while (text.charAt(end) != quote) {
					end++;
				}
				final String attributeValue = text.substring(start, end);
				attributes.put(attributeName, attributeValue);
				end++;
				start = end;
				while (start < text.length() && Whizzper.isWhitespace(text.charAt(start))) {
					start++;
				}
			}
			return attributes;
		} catch (final Exception ex) {
			return null; // Signal syntax error.
		}
	}
	
	private int availableWidth() {
		// With no wrap limit, addLineElement never starts a new line on its own.
		if (this.sizeFixed || !this.wrapText) {
			return Integer.MAX_VALUE;
		}
		return this.innerWidth - this.lineWidth;
	}
	
	private void addLineElement(final Object drawItem, final int drawItemWidth, final int drawItemHeight) {
		if (this.availableWidth() < drawItemWidth) {
			this.newLine();
		}
		// Every element takes one extra pixel of gap, even zero-width ones such as color or bold
		// markers.
		this.lineWidth += drawItemWidth + 1;
		if (drawItemHeight > this.lineHeight) {
			this.lineHeight = drawItemHeight;
		}
		this.currentLine.addElement(drawItem);
	}

	private void newLine() {
		// Only the very first currentLine, created by the field initializer, lacks the height slot
		// at index 0; after resetLine every line has one.
		if (this.currentLine.size() > 0) {
			this.currentLine.setElementAt(new Integer(this.lineHeight), 0);
		}
		this.pendingLines.addElement(this.currentLine);
		this.resetLine();
	}

	private void resetLine() {
		this.currentLine = new Vector();
		this.currentLine.addElement(new Integer(0));
		this.lineHeight = 0;
		this.lineWidth = 0;
	}
	
	public final void setSize(final int width, final int height) {
		super.setSize(width, height);
		if (!this.sizeFixed) {
			// Reformat the items.
			this.contentHeight = 0;
			final Vector oldItems = this.items;
			this.items = new Vector();
			this.itemLines.removeAllElements();
			// The items are re-added with the selection left alone, so no listener hears of a
			// change, and the saved value is put back afterwards.
			final int selected = this.selectedIndex;
			final boolean selectable = this.selectable;
			this.selectable = false;
			for (int i = 0; i < oldItems.size(); i++) {
				this.addItem((String) oldItems.elementAt(i));
			}
			this.selectable = selectable;
			this.selectedIndex = selected;
		}
		if (this.selectable) {
			this.scrollToSelection();
		}
	}
	
	private void fireSelectionChanged(final int oldIndex, final int newIndex) {
		this.dispatchEvent(101, new Object[]{new Integer(oldIndex), new Integer(newIndex)});
	}
	
}
