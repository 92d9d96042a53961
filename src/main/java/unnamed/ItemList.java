package unnamed;

import javax.microedition.lcdui.Graphics;

// Scroll bar holding an item count and a selection index, painted either
// vertically or horizontally
public final class ItemList extends Widget {

    /**
     * Item count.
     */
    public int itemCount = 0;

    /**
     * Selected item.
     */
    public int selectedIndex = 0;

    /**
     * Direction flag: true for a vertical bar.
     */
    private boolean vertical = true;

    /**
     * Creates a new instance of ItemList
     */
    public ItemList() {
        visible = true;
        drawFrame = false;
        setVertical(true);
    }

    /**
     * Sets the new selected item
     */
    public final void setSelectedIndex(int selectedIndex) {
        // Clamped to 0..itemCount inclusive, so an index equal to the count is kept as it is.
        if (selectedIndex < 0) selectedIndex = 0;
        else if (selectedIndex > this.itemCount) selectedIndex = this.itemCount;

        if (selectedIndex != this.selectedIndex) {
            this.selectedIndex = selectedIndex;
        }
    }

    /**
     * Defines the maximum item element there are in this control.
     */
    public final void setItemCount(int itemCount) {
        // Negative counts become zero. The selection is not re-clamped here; only a later
        // setSelectedIndex checks it against the new count.
        if (itemCount < 0) itemCount = 0;
        if (itemCount != this.itemCount) {
            this.itemCount = itemCount;
        }
    }

    /**
     * Change control direction.
     */
    public final void setVertical(boolean vertical) {
        this.vertical = vertical;
        if (vertical) {
            // A vertical bar takes its width from arrow icon 0 and keeps its height. A horizontal
            // bar takes its height from icon 2 and keeps its width.
            setSize(renderer.scrollArrowIcon(0, false).width, height);
        }
        else {
            ImageSprite img = renderer.scrollArrowIcon(2, false);
            setSize(width, img.height);
        }
    }

    // Paints the bar in its current direction
    public final void paintContent(Graphics g, boolean hasFocus) {
        if (vertical) {
            renderer.paintVerticalBar(this, g);
        }
        else {
            renderer.paintHorizontalBar(this, g);
        }
    }
}
