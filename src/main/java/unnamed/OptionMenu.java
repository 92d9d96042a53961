package unnamed;

import com.dalnoren.whizzper.app.Whizzper;

/**
 * data holds flat pairs: an even slot with the label (a String, a String[] showing its first
 * entry, or null for a separator) and the next slot with that row's action array.
 */
public final class OptionMenu extends MessageDialog
implements EventListener
{
	public RichTextList list;
	public Object[] data;
	public int originX;
	public int originY;
	
	public OptionMenu(CommandCanvas owner, String title, Object[] data, int originX, int originY)
	{
		super(owner, title);
		
		this.originX = originX;
		this.originY = originY;
		list = new RichTextList(true);
		list.defaultColor = Whizzper.colors[1];
		list.secondaryColor = Whizzper.colors[28];
		list.setWrapText(false);
		list.drawFrame = false;
		list.setSize(width - 12, height - Widget.renderer.rowHeight() - 3);
		list.setInsetX(0);
		list.setInsetY(0);
		list.setCommand(0, originX, Whizzper.buildCall(this, 0));
		list.setCommand(1, originY, Whizzper.buildCall(this, 1));
		addChild(list, 6, Widget.renderer.rowHeight() + 1);
		this.data = data;
		
		fillList();
	}

	private void fillList()
	{
		list.clear();
		final int length = data.length;
		
		// Steps by two because each row uses one label slot and one action slot.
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

	private void runAction()
	{
		final int selected;
		if ((selected = list.selectedIndex) == -1)
			return;
		// Row n maps to the pair starting at data[2n].
		final int index = selected * 2;
		
		if (data[index] == null)
			return;
		
		Object[] action;
		
		// An action whose first element is an EventListener is dispatched; any other array is a
		// nested pair list opened as a submenu.
		if ((action = (Object[]) data[index + 1])[0] instanceof EventListener)
		{
			if (data[index] instanceof String)
			{
				// A String label closes this menu and every OptionMenu it was opened from; a
				// String[] label leaves it open and rebuilds the rows after the call.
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
			
			if (data[index] instanceof String[])
				fillList();
		}
		else
			new OptionMenu(owner, (String) data[index], action, originX, originY);
	}

	public final boolean handleKey(int msec, int keyCode, int action)
	{
		switch (action)
		{
			case 0:
				switch (keyCode)
				{
					case 5:
					case 2:
						dismiss();
						return false;
						
					case 8:
						runAction();
						return false;
				}
				break;
		}
		
		return super.handleKey(msec, keyCode, action);
	}
}
