/*
 * Base node of a widget tree. Each widget keeps its children and their (x, y) offsets in two
 * parallel Vectors that must stay index-aligned, plus optional scroll bars whose selectedIndex
 * serves as a pixel scroll offset. Size and visibility changes climb to the root through
 * propagateBounds and onLayoutChanged. Painting recurses through Layout.paintClipped under a saved
 * clip and translation. Keys start at the page's root widget (the focused leaf) and climb through
 * parent links until a handleKey returns false. A single static renderer supplies insets, bar
 * positions and drawing for all widgets.
 */
package unnamed;

import com.dalnoren.whizzper.app.Whizzper;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Widget
{
	public static WidgetRenderer renderer;
	static
	{
		renderer = new WidgetRenderer();
	}
	public Widget parent;
	public int width;
	public int height;
	public boolean visible;
	public boolean acceptsKeys;
	public boolean drawFrame;
	public ImageSprite icon;
	public Object[] extras;
	public int insetX;
	public int insetY;
	public int innerWidth;
	public int innerHeight;
	public ItemList verticalBar;
	public ItemList horizontalBar;
	public int[] horizontalBarBounds;
	public int[] verticalBarBounds;
	public Vector children;
	public Vector childBounds;
	private Vector listeners;
	/**
	 * Three command slots, each null or {label, action}, which are pushed to the page while this
	 * widget is active.
	 */
	public Object[][] commands;
	
	public final void addListener(EventListener listener)
	{
		listeners.addElement(listener);
	}

	/**
	 * Listeners receive this widget prepended to data. Every listener runs even after one returns
	 * true, and the result is then data[0], the caller's first element, or the widget when data
	 * is null.
	 */
	public final Object dispatchEvent(int id, Object[] data)
	{
		Object intercepted = null;
		final Object[] newData;
		
		if (data == null)
		{
			newData = new Object[1];
			newData[0] = this;
		}
		else
		{
			newData = new Object[data.length+1];
			newData[0] = this;
			System.arraycopy(data, 0, newData, 1, data.length);
		}
		
		for (int i = 0; i < listeners.size(); i++)
		{
			if (((EventListener) listeners.elementAt(i)).handleEvent(id, newData))
				intercepted = data == null ? this : data[0];
		}
		
		return intercepted;
	}

	public final void setVerticalBar(ItemList bar)
	{
		verticalBar = bar;
		attachBar(bar, true);
		updateLayout();
	}

	/**
	 * Bar bounds are computed before the bars are resized; only the length along each bar changes.
	 * Example: height 100, insetY 4 and a horizontal bar 8 high give innerHeight 100 - 8 - 8 = 84.
	 */
	public final void updateLayout()
	{
		innerHeight = height - insetY * 2;
		if (horizontalBar != null)
		{
			innerHeight -= horizontalBar.height;
			horizontalBarBounds = WidgetRenderer.bottomBarPosition(this,horizontalBar);
		}
		innerWidth = width - insetX * 2;
		if (verticalBar != null)
		{
			innerWidth -= verticalBar.width;
			verticalBarBounds = WidgetRenderer.rightBarPosition(this,verticalBar);
		}
		if (verticalBar != null)
			verticalBar.setSize(verticalBar.width, innerHeight);
		
		if (horizontalBar != null)
			horizontalBar.setSize(innerWidth, horizontalBar.height);
	}

	public final void attachBar(ItemList bar, boolean vertical)
	{
		if (bar == null)
			return;
		
		bar.setVertical(vertical);
		// Setting parent lets the bar's own propagateBounds climb through this widget, which
		// getChildBounds answers from the bar bounds fields.
		bar.parent = this;
		bar.setVisible(true);
	}

	/**
	 * Adds the child offsets of each ancestor to get this widget's position relative to the
	 * topmost ancestor, then hands that position and this size to it. When there is no parent,
	 * root stays null and nothing is reported, which also ends the default onLayoutChanged on a
	 * root.
	 */
	public void propagateBounds()
	{
		if (!visible)
			return;
		
		Widget parent = this.parent;
		Widget root = this.parent;
		Widget oldParent = this;
		int ofsX = 0;
		int ofsY = 0;
		
		// accumulate offsets up to the topmost ancestor
		while (parent != null)
		{
			final int[] bounds = parent.getChildBounds(oldParent);
			ofsX += bounds[0];
			ofsY += bounds[1];
			root = parent;
			oldParent = parent;
			parent = parent.parent;
		}
		if (root != null)
			root.onLayoutChanged(ofsX, ofsY, width, height);
	}

	public void onLayoutChanged(int offsX, int offsY, int ww, int hh)
	{
		propagateBounds();
	}

	/**
	 * Children and content are drawn shifted by the inset minus the bar scroll. Example: insetX 4
	 * with a horizontal selectedIndex of 10 draws content from x = -6. The inverse translate and
	 * the saved clip restore the Graphics for siblings; clipRect only intersects, so the clip must
	 * be restored explicitly.
	 */
	public final synchronized void paint(Graphics g, boolean hasFocus)
	{
		if (!visible)
			return;
		
		renderer.paintWidget(this, g, hasFocus); // paint outer part
		
		// paint bars
		Layout.paintClipped(g, hasFocus, verticalBar, verticalBarBounds);
		Layout.paintClipped(g, hasFocus, horizontalBar, horizontalBarBounds);
		
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		g.clipRect(insetX, insetY, innerWidth, innerHeight);
		// The content clip is applied before the translation, so it is in untranslated coordinates
		// and stays on the visible inner area.
		g.translate(insetX - (horizontalBar == null ? 0 : horizontalBar.selectedIndex), insetY - (verticalBar == null ? 0 : verticalBar.selectedIndex));
		
		paintContent(g, hasFocus && acceptsKeys);
		
		// draw childs
		for (int i = 0; i < children.size(); i++)
		{
			Layout.paintClipped(g, hasFocus, getChild(i), getBoundsAt(i));
		}
		
		// restore clip
		g.translate((horizontalBar == null ? 0 : horizontalBar.selectedIndex) - insetX, (verticalBar == null ? 0 : verticalBar.selectedIndex) - insetY);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public void paintContent(Graphics g, boolean hasFocus)
	{
	}

	/**
	 * Insets come from the new width, so they are set before updateLayout uses them.
	 */
	public void setSize(int w, int h)
	{
		width = w;
		height = h;
		insetX = WidgetRenderer.horizontalInset(this);
		insetY = WidgetRenderer.verticalInset(this);
		updateLayout();
		invalidate();
		propagateBounds();
	}

	public Widget()
	{
		width = 0;
		height = 0;
		visible = true;
		acceptsKeys = true;
		drawFrame = true;
		extras = new Object[3];
		insetX = 0;
		insetY = 0;
		verticalBar = null;
		horizontalBar = null;
		children = new Vector();
		childBounds = new Vector();
		listeners = new Vector();
		commands = new Object[3][];
	}

	/**
	 * Widgets with acceptsKeys false are skipped, but the climb still continues through them.
	 */
	public final void sendKeyEvent(int keyCode, int gameAction, int type)
	{
		boolean continueList = true;
		
		Widget activeChild = getActiveWidget();
		
		// bubble the key up the parent chain until a widget consumes it
		while (activeChild != null && continueList)
		{
			if (activeChild.acceptsKeys)
				continueList = activeChild.handleKey(keyCode, gameAction, type);
			activeChild = activeChild.parent;
		}
	}

	/**
	 * Returning true means not handled, so the key keeps bubbling. A release (type 2) is always
	 * passed on. UP and DOWN scroll vertically by 5, and LEFT and RIGHT scroll horizontally.
	 */
	public boolean handleKey(int keyCode, int gameAction, int type)
	{
		if (type == 2)
			return true;
		switch (gameAction)
		{
			case Canvas.UP:
				return scrollBy(verticalBar, -5);
				
			case Canvas.LEFT:
				return scrollBy(horizontalBar, -5);
				
			case Canvas.RIGHT:
				return scrollBy(horizontalBar, 5);
				
			case Canvas.DOWN:
				return scrollBy(verticalBar, 5);
				
			default:
				return true;
		}
	}

	/**
	 * Returning true when the bar is missing lets the key bubble to the parent; scrolling consumes
	 * it.
	 */
	private boolean scrollBy(ItemList bar, int amount)
	{
		if (bar == null)
			return true;
		bar.setSelectedIndex(bar.selectedIndex + amount);
		propagateBounds();
		return false;
	}

	/**
	 * Returns the previous value and only relays layout when visibility actually changes.
	 */
	public final boolean setVisible(boolean visible)
	{
		boolean old = this.visible;
		this.visible = visible;
		if (visible != old)
			propagateBounds();
		
		return old;
	}

	public Widget getActiveWidget()
	{
		CommandCanvas page;
		return (page = Layout.findPage(this)) == null ? null: page.root;
	}

	/**
	 * Descends through the first child at each level to a leaf, which becomes the page root and
	 * installs its commands. Event 1 then fires on each widget along the way, from the leaf back
	 * up to this one.
	 */
	public void activate()
	{
		if (children.size() != 0)
		{
			getChild(0).activate();
		}
		else
		{
			CommandCanvas page;
			if ((page = Layout.findPage(this)) != null)
			{
				page.root = this;
				page.setCommands(commands);
				propagateBounds();
			}
		}
		dispatchEvent(1, null);
	}

	public final boolean isActive() {
		return (getActiveWidget() == this);
	}

	public final synchronized void addChild(Widget child, int ofsX, int ofsY)
	{
		children.addElement(child);
		childBounds.addElement(new int[]{ofsX, ofsY});
		attachChild(child);
	}

	public final synchronized void insertChild(int index, Widget child, int ofsX, int ofsY)
	{
		children.insertElementAt(child, index);
		childBounds.insertElementAt(new int[]{ofsX, ofsY}, index);
		attachChild(child);
	}

	/**
	 * If this widget is the page root, the new child is activated at once and focus moves down
	 * into it.
	 */
	private void attachChild(Widget child) {
		child.parent = this;
		if (child.visible)    // if child is hidden, it won't change top parent's layout
			propagateBounds();
		invalidate();
		
		if (isActive())
			child.activate();
	}

	/**
	 * Focus goes back to the page before the child is unlinked, because findPage on the child
	 * would fail once its parent is cleared.
	 */
	public final synchronized void removeChild(Widget child)
	{
		final int index;
		if ((index = children.indexOf(child)) == -1)
			return;
		
		// if the removed child is the active control, hand focus back to the page
		if (child.isActive())
		{
			CommandCanvas page;
			if ((page = Layout.findPage(this)) != null)
				page.activate();
		}
		
		children.removeElementAt(index);
		childBounds.removeElementAt(index);
		child.parent = null;
		invalidate();
	}

	/**
	 * Bars are checked before children because they are not stored in the children Vector.
	 */
	public final int[] getChildBounds(Widget child)
	{
		if (child == horizontalBar)
			return horizontalBarBounds;
		
		if (child == verticalBar)
			return verticalBarBounds;
		
		final int index;
		if ((index = children.indexOf(child)) == -1)
			return null;
		
		return getBoundsAt(index);
	}

	public final void setChildBounds(Widget child, int[] bounds)
	{
		final int index;
		if ((index = children.indexOf(child)) == -1)
			return;
		
		childBounds.setElementAt(bounds, index);
		propagateBounds();
	}

	public final Widget getChild(int index)
	{
		return (Widget) children.elementAt(index);
	}

	public final int[] getBoundsAt(int index)
	{
		return (int[]) childBounds.elementAt(index);
	}

	/**
	 * Relays layout first and then fires event 2 to listeners.
	 */
	public void invalidate()
	{
		propagateBounds();
		dispatchEvent(2, null);
	}

	public final void setInsetX(int insetX)
	{
		this.insetX = insetX;
		updateLayout();
	}

	public final void setInsetY(int insetY)
	{
		this.insetY = insetY;
		updateLayout();
	}

	/**
	 * Integer.MAX_VALUE gives a blank label with no action, -1 empties the slot, and any other
	 * value indexes Whizzper.labels.
	 */
	public final void setCommand(int index, int labelId, Object[] action)
	{
		final Object[] command;
		
		if (labelId == Integer.MAX_VALUE)
			command = new Object[]{"", null};
		else if (labelId == -1)
			command = null;
		else
			command = new Object[]{Whizzper.labels[labelId], action};
		
		commands[index] = command;
		
		if (isActive())
		{
			Layout.findPage(this).setCommands(commands);
		}
	}

	public final void setIcon(ImageSprite icon)
	{
		this.icon = icon;
		propagateBounds();
	}
}
