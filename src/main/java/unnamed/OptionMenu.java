/*
 * Shows a scrolling list built from a flat array of label and action pairs. A String label is
 * shown as is, the first element of a String[] label is shown, and any other label (including
 * null) becomes a separator row. When a row is chosen, the code looks at the first element of its
 * action array. If that element is an EventListener, the action is dispatched as a call; otherwise
 * the array is opened as the data of a nested OptionMenu. Row i of the list always maps to pair
 * slot 2*i, so separators still take up a pair.
 */
package unnamed;

import com.dalnoren.whizzper.app.Whizzper;

import javax.microedition.lcdui.Canvas;

public final class OptionMenu extends MessageDialog
implements EventListener
{
	public RichTextList list;
	public Object[] data;
	public int selectLabelId;
	public int backLabelId;
	
	/**
	 * Leaves a 6-pixel margin on each side and puts the list one pixel below a title row. Command
	 * slots 0 and 1 carry calls whose ids 0 and 1 match the cases in handleEvent.
	 */
	public OptionMenu(CommandCanvas owner, String title, Object[] data, int selectLabelId, int backLabelId)
	{
		super(owner, title);
		
		this.selectLabelId = selectLabelId;
		this.backLabelId = backLabelId;
		list = new RichTextList(true);
		list.defaultColor = Whizzper.colors[1];
		list.secondaryColor = Whizzper.colors[28];
		list.setWrapText(false);
		list.drawFrame = false;
		list.setSize(width - 12, height - Widget.renderer.rowHeight() - 3);
		list.setInsetX(0);
		list.setInsetY(0);
		list.setCommand(0, selectLabelId, Whizzper.buildCall(this, 0));
		list.setCommand(1, backLabelId, Whizzper.buildCall(this, 1));
		addChild(list, 6, Widget.renderer.rowHeight() + 1);
		this.data = data;
		
		fillList();
	}

	/**
	 * Steps by 2 because odd slots hold actions, so {"Open", a, null, null, "Quit", b} gives three
	 * rows with a separator in the middle.
	 */
	private void fillList()
	{
		list.clear();
		final int length = data.length;
		
		for (int i = 0; i < length; i+= 2)
		{
			String description = null;
			
			if (data[i] instanceof String)
				description = (String) data[i];
			else if (data[i] instanceof String[])
				description = ((String[]) data[i])[0];
			
			if (description == null)
				list.addItem("<sep />");
			else
				list.addItem(description);
		}
	}

	/**
	 * Returns true for every id, so dispatchEvent on the list always reports the event as
	 * intercepted.
	 */
	public final boolean handleEvent(int eventId, Object[] args)
	{
		switch (eventId)
		{
			case 0:
				runAction();
				break;
				
			case 1:
				dismiss();
				break;
		}
		
		return true;
	}

	/**
	 * Returns without doing anything when no row is selected or when the selected row is a
	 * separator (null label).
	 */
	private void runAction()
	{
		final int selected;
		if ((selected = list.selectedIndex) == -1)
			return;
		final int index = selected * 2;
		
		if (data[index] == null)
			return;
		
		Object[] action;
		
		if ((action = (Object[]) data[index + 1])[0] instanceof EventListener)
		{
			// A String label closes this menu and then each enclosing OptionMenu found through
			// returnScreen.parent, before the action runs. The walk stops at the first return
			// screen whose parent is not an OptionMenu.
			if (data[index] instanceof String)
			{
				MessageDialog childMenu = this;
				
				while (childMenu != null)
				{
					childMenu.dismiss();
					Widget parent;
					
					if ((parent = childMenu.returnScreen) == null || !((parent = parent.parent) instanceof OptionMenu))
						childMenu = null;
					else
						childMenu = (OptionMenu) parent;
				}
			}
			
			Whizzper.dispatchCall(action);
			
			// A String[] label keeps the menu open and rebuilds the rows after the call, so labels
			// changed by the action appear.
			if (data[index] instanceof String[])
				fillList();
		}
		else
			new OptionMenu(owner, (String) data[index], action, selectLabelId, backLabelId);
	}

	/**
	 * Only type 0 is handled here. Returning false stops Widget.sendKeyEvent from passing LEFT,
	 * RIGHT or FIRE on to parents, and every other key goes to the base scrolling.
	 */
	public final boolean handleKey(int keyCode, int gameAction, int type)
	{
		switch (type)
		{
			case 0:
				switch (gameAction)
				{
					case Canvas.RIGHT:
					case Canvas.LEFT:
						dismiss();
						return false;
						
					case Canvas.FIRE:
						runAction();
						return false;
				}
				break;
		}
		
		return super.handleKey(keyCode, gameAction, type);
	}
}
