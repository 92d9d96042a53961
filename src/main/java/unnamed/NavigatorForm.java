package unnamed;

import com.dalnoren.whizzper.app.Whizzper;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Tab container: a strip of tab titles on top and the selected tab's content below it. The
 * contents are children laid out under the strip; only the selected one is visible and gets
 * the keys. LEFT and RIGHT bubbling up from the content switch tabs, and listeners get event 201
 * with {Integer oldIndex, Integer newIndex, Widget oldContent, Widget newContent} when the
 * selection changes.
 */
public final class NavigatorForm extends Widget implements EventListener
{
	/** Index of the selected tab, or -1 while there is none. */
	public int selectedTab = -1;

	/** Draws lines between the tab titles. */
	public boolean showSplitters = true;

	/** Titles, index-aligned with children. */
	private Vector titles = new Vector();

	/** Contents that got news while not selected; selecting a tab clears its mark. */
	private Vector signaled = new Vector();

	/** First tab shown in the strip. */
	private int firstTab = 0;

	public NavigatorForm()
	{
		drawFrame = false;
	}

	public final void addTab(String title, Widget content)
	{
		insertTab(title, children.size(), content);
	}

	public final void insertTab(String title, int index, Widget content)
	{
		titles.insertElementAt(title, index);
		// The new content stays hidden unless it is the first tab.
		content.visible = false;
		content.setSize(innerWidth, Math.max(0, innerHeight - stripHeight()));
		content.addListener(this);
		if (index <= selectedTab)
			selectedTab++;
		insertChild(index, content, 0, stripHeight());
		if (selectedTab == -1)
			showTab(index, true);
	}

	/**
	 * Removes the tab at index. A selected tab hands the selection to the neighbour that
	 * Layout.clampIndex gives, without event 201.
	 */
	public final void closeTab(int index)
	{
		Widget content = getChild(index);
		int newIndex = Layout.clampIndex(children.size(), selectedTab, index);

		if (index == selectedTab)
		{
			// The neighbour is shown before the removal, so the closed content is never the
			// active widget when it leaves the page.
			if (newIndex != -1)
				showTab(newIndex == index ? index + 1 : newIndex, false);
			else
				content.setVisible(false);
		}

		titles.removeElementAt(index);
		signaled.removeElement(content);
		removeChild(content);
		selectedTab = newIndex;
		if (firstTab >= titles.size())
			firstTab = 0;
		propagateBounds();
	}

	public final void removeTab(Widget content)
	{
		int index = children.indexOf(content);
		if (index != -1)
			closeTab(index);
	}

	public final void selectTab(Widget content)
	{
		int index = children.indexOf(content);
		if (index != -1 && index != selectedTab)
			showTab(index, true);
	}

	public final Widget getSelected()
	{
		int index = selectedTab;
		return (index == -1 || index >= children.size()) ? null : getChild(index);
	}

	public final Widget findTab(String title)
	{
		int index = titles.indexOf(title);
		return index == -1 ? null : getChild(index);
	}

	/**
	 * Marks a tab that got news while not selected; its title and the strip's arrow towards it
	 * are drawn signaled.
	 */
	public final void revealTab(Widget content)
	{
		if (content != getSelected() && children.contains(content) && !signaled.contains(content))
			signaled.addElement(content);
		propagateBounds();
	}

	/**
	 * Scrolls the strip so that the tab at x comes first.
	 */
	public final void setScrollX(int x)
	{
		firstTab = Math.max(0, Math.min(x, titles.size() - 1));
		propagateBounds();
	}

	/**
	 * Scrolls the selected content vertically to y pixels.
	 */
	public final void setScrollY(int y)
	{
		Widget content = getSelected();
		if (content != null && content.verticalBar != null)
		{
			content.verticalBar.setSelectedIndex(y);
			content.propagateBounds();
		}
	}

	public void setSize(int w, int h)
	{
		super.setSize(w, h);
		setInsetX(0);
		setInsetY(0);
		for (int i = 0; i < children.size(); i++)
			getChild(i).setSize(innerWidth, Math.max(0, innerHeight - stripHeight()));
	}

	/**
	 * Focus goes to the selected content.
	 */
	public void activate()
	{
		Widget content = getSelected();
		if (content != null)
			content.activate();
		else
			super.activate();
	}

	/**
	 * A content that is activated from elsewhere becomes the selected tab.
	 */
	public final boolean handleEvent(int eventId, Object[] args)
	{
		if (eventId == 1)
		{
			int index = children.indexOf(args[0]);
			if (index != -1 && index != selectedTab)
				showTab(index, true);
		}
		return false;
	}

	/**
	 * LEFT and RIGHT switch to the previous and next tab; any other key goes on up.
	 */
	public boolean handleKey(int keyCode, int gameAction, int type)
	{
		if (type == 2 || (gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT))
			return true;

		int index = selectedTab + (gameAction == Canvas.LEFT ? -1 : 1);
		if (index >= 0 && index < children.size())
			showTab(index, true);
		return false;
	}

	private void showTab(int index, boolean notify)
	{
		int oldIndex = selectedTab;
		Widget old = getSelected();
		Widget content = getChild(index);

		if (old != null && old != content)
			old.setVisible(false);
		selectedTab = index;
		signaled.removeElement(content);
		content.setVisible(true);
		content.activate();
		propagateBounds();

		if (notify)
			dispatchEvent(201, new Object[] { new Integer(oldIndex), new Integer(index), old, content });
	}

	private static int stripHeight()
	{
		return renderer.rowHeight();
	}

	private int tabWidth(Font f, String title)
	{
		return Math.min(f.stringWidth(title) + 6, innerWidth / 2);
	}

	public void paintContent(Graphics g, boolean hasFocus)
	{
		Font f = renderer.smallFont;
		int h = stripHeight();
		g.setFont(f);
		// Painting holds this widget's lock, so the children stay put; the titles may change
		// meanwhile on another thread, so a copy is painted.
		String[] names;
		synchronized (titles)
		{
			names = new String[titles.size()];
			titles.copyInto(names);
		}
		int count = Math.min(names.length, children.size());
		int selected = selectedTab < count ? selectedTab : -1;

		g.setColor(Whizzper.colors[7]);
		g.fillRect(0, 0, innerWidth, h);
		if (count == 0)
			return;

		int all = 0;
		for (int i = 0; i < count; i++)
			all += tabWidth(f, names[i]);

		// Arrows take room on both sides only when the titles do not fit.
		int arrowWidth = 0;
		if (all > innerWidth)
			arrowWidth = WidgetRenderer.scrollArrowIcon(2, false).width + 1;
		int room = innerWidth - 2 * arrowWidth;

		// Keep the selected tab in view.
		if (firstTab >= count)
			firstTab = 0;
		if (selected != -1 && selected < firstTab)
			firstTab = selected;
		while (selected > firstTab && lastFitting(f, names, count, firstTab, room) < selected)
			firstTab++;
		int last = lastFitting(f, names, count, firstTab, room);

		int x = arrowWidth;
		for (int i = firstTab; i <= last; i++)
		{
			int w = tabWidth(f, names[i]);
			Widget content = getChild(i);
			if (i == selected)
			{
				g.setColor(Whizzper.colors[9]);
				g.fillRect(x, 1, w, h - 1);
				g.setColor(Whizzper.colors[15]);
			}
			else if (signaled.contains(content))
			{
				// A tab with news: the incoming-message colour on the highlight.
				g.setColor(Whizzper.colors[28]);
				g.fillRect(x, 1, w, h - 1);
				g.setColor(Whizzper.colors[17]);
			}
			else
				g.setColor(Whizzper.colors[6]);
			g.drawString(Layout.ellipsize(names[i], f, w - 4), x + 3,
				(h - f.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			x += w;
			if (showSplitters && i < last)
			{
				g.setColor(Whizzper.colors[4]);
				g.drawLine(x, 2, x, h - 2);
			}
		}

		if (arrowWidth > 0)
		{
			boolean before = false, after = false;
			for (int i = 0; i < signaled.size(); i++)
			{
				int index = children.indexOf(signaled.elementAt(i));
				before |= index != -1 && index < firstTab;
				after |= index > last;
			}
			if (firstTab > 0)
				WidgetRenderer.scrollArrowIcon(2, before).draw(g, 0, h / 2, Graphics.LEFT | Graphics.VCENTER);
			if (last < count - 1)
				WidgetRenderer.scrollArrowIcon(3, after).draw(g, innerWidth - 1, h / 2, Graphics.RIGHT | Graphics.VCENTER);
		}
	}

	/**
	 * The last tab from first on whose title fits in room; first itself always counts.
	 */
	private int lastFitting(Font f, String[] names, int count, int first, int room)
	{
		int x = tabWidth(f, names[first]);
		int last = first;
		while (last + 1 < count && x + tabWidth(f, names[last + 1]) <= room)
			x += tabWidth(f, names[++last]);
		return last;
	}
}
