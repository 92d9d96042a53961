/*
 * Runs the main contacts canvas: a header strip with the clock, blinking notice icons and the
 * user's own presence and name, above a tabbed navigator that holds a service list, the roster, an
 * inbox added on the first alert, and one tab per open chat. Server results arrive through
 * onIqResult and become roster, inbox and chat updates. User actions reach handleEvent as numeric
 * codes from menus, row action tags and keys, and leave through Loader.runCommand. The roster
 * keeps contactNames, contactEntries and rosterList rows index-aligned and sorted by presence
 * group, then alias. Negative event codes are handed to a new thread through the
 * pendingCode/pendingArgs slot, which also drives the 40-second header repaint and the 900 ms
 * blink loop.
 */
package unnamed;

import com.dalnoren.whizzper.app.Whizzper;

import java.io.EOFException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStoreException;

public final class ContactsScreen
        extends CommandCanvas
        implements EventListener, Runnable
{
    /**
     * Guards invalidate: until the constructor has added the service and roster tabs and set this
     * flag, invalidate skips resizing the navigator and only runs the superclass invalidation.
     */
    private boolean layoutReady = false;

    private NavigatorForm   navigator;
    /**
     * Row i of this list shows contactNames[i] and contactEntries[i], so every insert or removal
     * has to touch all three at the same index.
     */
    public  RichTextList    rosterList;
    /**
     * Rows are rebuilt by refreshServices; row i belongs to the address in serviceAddresses[i].
     */
    public  RichTextList    serviceList;
    /**
     * Created in the constructor but added as a tab, at position 2, only by appendAlert when an
     * alert arrives; removeAlert takes the tab away again once the list is empty.
     */
    public  RichTextList    alertList;
    /**
     * Pixel width of the alias column in roster rows; -1 means not yet measured, and insertContact
     * computes it on the first insert and keeps it.
     */
    private int             nameWidth = -1;

    /**
     * headerHeight is the strip above the navigator used by paintContent: topMargin plus the small
     * font height plus one pixel.
     */
    private int headerHeight, topMargin;
    /**
     * Blinking header icons: messageIcon flags a chat tab with unseen incoming text, inboxIcon
     * flags the inbox with unseen alerts.
     */
    private ImageSprite messageIcon;
    private ImageSprite inboxIcon;

    /**
     * Address captured when event 5005 opens the message box; commandAction sends the typed text
     * here, so moving the roster selection meanwhile does not change the target.
     */
    private String selectedContact = null;

    /**
     * Attached to the message TextBox; commandAction tells them apart by identity.
     */
    public Command sendCommand = new Command(Whizzper.labels[73], Command.OK, 1);
    public Command cancelCommand     = new Command(Whizzper.labels[18], Command.CANCEL, 1);

    /**
     * Own presence drawn in the header; setStatus with "offline" also resets each roster row and
     * the service entries.
     */
    private String status = "offline";

    /**
     * contactNames holds addresses, contactEntries holds Object[] {alias, status shown as presence
     * icon, second state set from the subscription}; both stay index-aligned with rosterList.
     */
    private Vector contactNames   = new Vector();
    private Vector contactEntries = new Vector();

    /**
     * Maps a chat address to its RichTextList tab. Hashtable.contains tests values, so
     * chatScreens.contains(screen) asks whether a widget is a chat tab.
     */
    private Hashtable chatScreens = new Hashtable();
    /**
     * One-slot handoff for negative event codes: handleEvent stores the positive code and args
     * here and starts a thread, whose run() takes them, sets pendingCode back to 0 and wakes
     * waiters; 0 means the slot is free.
     */
    private int       pendingCode;
    private Object [] pendingArgs;
    private Object    pendingLock = new Object();

    /**
     * Screens with unseen content, paired index by index with busyIcons; a screen can be added
     * more than once and removeBusyScreen drops every copy. This vector also serves as the lock
     * for the blink state.
     */
    private Vector busyScreens = new Vector();

    private Vector busyIcons    = new Vector();
    /**
     * Icons drawn in the header on the current blink phase: empty on the off phase, the distinct
     * busyIcons on the on phase.
     */
    private Vector visibleIcons = new Vector();
    /**
     * busyThread is the thread running runBusyLoop, null when none is wanted; busyStopped asks
     * that loop to end.
     */
    private Thread busyThread;
    private boolean busyStopped;

    /**
     * Addresses of the service rows, index-aligned with serviceList.
     */
    private Vector serviceAddresses = new Vector();

    /**
     * Set by event 5005 and cleared to null once sent or cancelled, so commandAction acts on each
     * box once.
     */
    private TextBox messageBox;

    /**
     * Builds the tabs in order: service list (selected and active), then roster; the inbox list is
     * created but not shown yet. Each list gets a command that opens its context menu through
     * event 5001 with a menu kind: 3 for services, 1 for roster, 0 for inbox, 2 for chats, the
     * same mapping handleKey uses for FIRE.
     */
    public ContactsScreen()
    {
        super.title = Whizzper.labels[118];
        super.active = false;

        this.navigator = new NavigatorForm();
        this.navigator.addListener(this);
        this.navigator.showSplitters = false; // Hide splitter lines

        topMargin    = 1;
        headerHeight = topMargin +
                       Widget.renderer.smallFont.getHeight() + 1;

        // Placed at y = headerHeight so the header strip above stays free for paintContent.
        this.addChild(this.navigator, 0, headerHeight);

        /*
        **
        **  Read Address Book
        **
        */
        serviceList = new RichTextList();
        serviceList.setIcon(Whizzper.getIcon());
        serviceList.setWrapText(false);

        // The service tab is added first, so it is the leftmost tab.
        navigator.addTab(Whizzper.labels[58], serviceList);

        serviceList.setCommand(
            0, 68,
            Whizzper.buildCallWithArg(this, 5001, new Integer(3)));

        refreshServices();

        this.navigator.selectTab(serviceList);
        this.serviceList.activate();

        /*
        **
        **  Prepare Buddy List
        **
        */
        rosterList = new RichTextList();
        rosterList.setIcon(Whizzper.getIcon());
        rosterList.addListener(this);
        rosterList.setWrapText(false);

        navigator.addTab(Whizzper.labels[6], rosterList);

        rosterList.setCommand(
            0, 68,
            Whizzper.buildCallWithArg(this, 5001, new Integer(1)));

        /*
        **
        **  Completar Layout
        **
        */
        this.layoutReady = true;
        // With layoutReady now true, this sizes the navigator to the full width and height minus
        // headerHeight.
        this.invalidate();

        /*
        **
        **  Prepare Inbox
        **
        */
        alertList = new RichTextList(true);
        alertList.setIcon(Whizzper.getIcon());
        alertList.setCommand(
            0, 68,
            Whizzper.buildCallWithArg(this, 5001, new Integer(0)));

        /*
        **
        **  Preparar Signals
        **
        */
        try
        {
            messageIcon = Whizzper.loadImageWithCoords(
                              Whizzper.getProperty("app.signals.message"));

            inboxIcon = Whizzper.loadImageWithCoords(
                              Whizzper.getProperty("app.signals.inbox"));
        }
        catch (IOException ex)
        {
            // Without the signal images the screen cannot show notices, so construction fails with
            // the text of labels[123].
            throw new RuntimeException(Whizzper.labels[123]);
        }

        // Negative code, so case 5025 runs on its own thread: a loop that repaints every 40
        // seconds for the header clock and never returns.
        this.handleEvent(-5025, null);
    }

    public final void setStatus(String status)
    {
        this.status = status;

        if (status.equals("offline"))
        {
            /*
            **
            **    We're going from online to offline state
            **
            */
            Vector remaining = new Vector();
            // Copy first: updateContact removes each row and reinserts it at its sorted place,
            // reordering contactNames, so walking the live vector could skip or repeat contacts.
            for (int i=0; i<contactNames.size(); i++)
            {
                remaining.addElement(contactNames.elementAt(i));
            }
            for (int i=0; i<remaining.size(); i++)
            {
                // An empty alias keeps the current one; only the status turns to "offline".
                this.updateContact((String)remaining.elementAt(i), "", "offline");
            }

            Enumeration en = Whizzper.getEntries();
            while (en.hasMoreElements())
            {
                String [] entry = (String []) en.nextElement();
                // Clears field 2 of each entry, the field buildMenu checks to decide whether a
                // service row offers the Loader -7 action.
                entry[2] = null;
            }

            this.refreshServices();
        }

        // Refreshes the canvas so the header shows the new presence icon.
        super.propagateBounds();
    }

    /**
     *  Reset layout and stuff.
     *
     */
    public final void invalidate()
    {
        if (layoutReady)
        {
            int h = this.height-headerHeight;
            int w = this.width;

            // Resizes only when the size really changed, because setSize plus the reset of scroll
            // to 0,0 would otherwise jump the view to the top on each invalidate.
            if (this.navigator.width != w || this.navigator.height != h)
            {
                this.navigator.setSize(w, h);

                this.navigator.setScrollX(0);
                this.navigator.setScrollY(0);
            }
        }

        super.invalidate();
    }

    public final void paintContent(Graphics g, boolean hasFocus)
    {
        super.paintContent(g, hasFocus);

        /*
        **
        **  Draw Clock
        **
        */
        final int xMargin = 3;
        int        x = xMargin;
        String clock;
        {
            Calendar      c = Calendar.getInstance();
            int         h = c.get(Calendar.HOUR_OF_DAY);
            int         m = c.get(Calendar.MINUTE);
            // Zero-padded 24-hour "HH:MM", e.g. 9:05 gives "09:05"; with minute resolution, the
            // 40-second timer keeps it within a minute of the real time.
            clock  = "" + (h<10?"0":"") + h + ":"
                       + (m<10?"0":"") + m;
        }
        g.setColor(Whizzper.colors[7]);
        g.setFont (Widget.renderer.smallFont);
        // Right-aligned at width minus 3; x then counts the pixels used from the right edge.
        g.drawString(clock, this.width - xMargin, 1, Graphics.RIGHT|Graphics.TOP);

        x += Widget.renderer.smallFont.stringWidth(clock);

        /*
        **
        **  Draw status bar
        **
        */
        ImageSprite icon;

        // The blink loop rebuilds visibleIcons under this same lock, so drawing never sees a
        // half-built list.
        synchronized (this.busyScreens)
        {
            for (int i=0; i<this.visibleIcons.size(); i++)
            {
                icon = (ImageSprite) visibleIcons.elementAt(i);
                // Each icon sits left of the previous one: e.g. width 176 and a 30-pixel clock
                // give x = 33, so the first icon's right edge is at 143, and x grows by its width
                // plus 1.
                icon.draw(g, this.width - x, 1, Graphics.RIGHT|Graphics.TOP);
                x += (icon.width + 1);
            }
        }

        /*
        **
        **  Draw own status and identity
        **
        */
        icon = null;

        // If the presence image cannot load, only the name is drawn, starting at x = 1.
        try
        {
            icon = Whizzper.loadImageWithCoords(
                Whizzper.getPresenceImage(this.status));
        }
        catch (IOException ex) {  }

        int i=1;
        // The name gets what is left between the left edge and the clock and icons.
        int w = this.width-2-x;
        if (icon != null)
        {
            // Centred vertically in the header strip.
            icon.draw(g, xMargin, (headerHeight-icon.height)/2,
                          Graphics.LEFT|Graphics.TOP);
            i += icon.width + 3;
            w -= (icon.width - 3);
        }

        g.drawString(
            Layout.ellipsize(
                Layout.ellipsize(Whizzper.getUserName(),
                                 Widget.renderer.smallFont, w),
                Widget.renderer.smallFont, w),
            i, topMargin,
            Graphics.LEFT|Graphics.TOP);
    }


    //--------------------------------------------------------------------
    //  Keyboard handler
    //--------------------------------------------------------------------
    public final boolean handleKey(int keyCode, int gameAction, int type)
    {
        RichTextList items;

        switch (type)
        {
        // Events of type 2 are consumed without any action.
        case 2:        return true;
        }

        // Every tab holds a RichTextList, so the cast covers all tabs.
        items = (RichTextList) this.navigator.getSelected();

        switch (gameAction)
        {
        case Canvas.FIRE:
            Object [] menu = null;

            if (items == this.alertList)
            {
                menu = buildMenu(0);
            }
            else if (items == this.rosterList)
            {
                menu = buildMenu(1);
            }
            else if (items == this.serviceList)
            {
                menu = buildMenu(3);
            }
            else
            {
                menu = buildMenu(2);
            }

            // buildMenu returns label/action pairs with the last added item first, so menu[1] is
            // the action of the newest item, e.g. the first embedded action of the selected row
            // when it has one.
            Whizzper.dispatchCall((Object []) menu[1]);
            break;

        case Canvas.DOWN:
            // DOWN enters the selected list at its first row, UP at its last row.
            items.setSelectedIndex(0);
            items.activate();
            return false;

        case Canvas.UP:
            items.setSelectedIndex(items.getItemCount() - 1);
            items.activate();
            return false;

        default: return super.handleKey(keyCode, gameAction, type);
        }
        return false;
    }

    public final void onError(Throwable ex)
    {
        // Any error reported to this listener shows message 111; the exception itself is not read.
        Whizzper.showMessageById(111);
    }

    //--------------------------------------------------------------------
    //  applyRosterItems
    //
    //  [jid, alias, subscription]
    //--------------------------------------------------------------------
    public final synchronized void applyRosterItems(Object [] [] results)
    {
        for (int i=0; i<results.length; i++)
        {
            String jid   = (String) results[i][0];
            String alias = (String) results[i][1];
            String sub   = (String) results[i][2];

            // Addresses that are service entries are not roster rows: "remove" unflags the entry,
            // any other value flags it and clears its value, and the service list is rebuilt.
            if (Whizzper.hasEntry(jid))
            {
                if ("remove".equals(sub))
                {
                    Whizzper.setEntryFlagged(jid, false);
                }
                else
                {
                    Whizzper.setEntryFlagged(jid, true);
                    Whizzper.setEntryValue(jid, null);
                }
                this.refreshServices();
            }
            else
            {
                Object [] entry;
                int pos;
                // A known contact is removed from all three structures and its entry reused, so it
                // can be reinserted at its new sorted place; the new alias replaces the old one.
                if ( (pos = this.contactNames.indexOf(jid)) != -1)
                {
                    /*
                    **
                    **    Existing contact, delete
                    **
                    */
                    entry = (Object []) this.contactEntries.elementAt(pos);
                    entry[0] = alias;

                    this.contactEntries.removeElementAt(pos);
                    this.contactNames.removeElementAt(pos);

                    this.rosterList.removeItem(pos);
                }
                else
                {
                    /*
                    **
                    **    New Contact
                    **
                    */
                    entry = new Object [] {
                        alias,
                        "unsubscribed",
                        "unsubscribed"
                    };
                }

                // Presence?
                String status = (String) entry[1];
                String presen = (String) entry[2];

                // Subscription values map onto the two states; e.g. "from" on a new entry gives
                // {alias, "unsubscribed", "offline"}, and "to" gives {alias, "offline",
                // "unsubscribed"}. The upgrade branches keep a state that is already not
                // "unsubscribed".
                if ("both".equals(sub))
                {
                    // Change subscription state
                    if (status.equals("unsubscribed"))
                        entry[1] = "offline";

                    if (presen.equals("unsubscribed"))
                        entry[2] = "offline";
                }
                else if ("from".equals(sub))
                {
                    entry[1] = "unsubscribed";

                    if (presen.equals("unsubscribed"))
                        entry[2] = "offline";
                }
                else if ("to".equals(sub))
                {
                    if (status.equals("unsubscribed"))
                        entry[1] = "offline";

                    entry[2] = "unsubscribed";
                }
                else if ("none".equals(sub))
                {
                    entry[1] = "unsubscribed";
                    entry[2] = "unsubscribed";
                }
                else if ("remove".equals(sub))
                {
                    // "remove" skips reinsertion, so a known contact stays removed and an unknown
                    // one is never added.
                    continue;
                }

                // An unrecognised subscription value reinserts the entry with its states
                // unchanged; the row is not selected.
                this.insertContact(jid, entry, false);
            }
        }
    }

    //--------------------------------------------------------------------
    //  insertContact
    //
    //--------------------------------------------------------------------
    private void insertContact(String jid, Object [] entry, boolean selectIt)
    {
        /*
        **
        **  First, compute maximum allowed column width, and cache it
        **
        */
        if (this.nameWidth == -1)
        {
            try
            {
                ImageSprite statusIco = Whizzper.loadImageWithCoords(
                    Whizzper.getPresenceImage("online"));

                ImageSprite thumbIco = Whizzper.loadImageWithCoords(
                    Whizzper.getThumbnailUrl("common"));

                // E.g. innerWidth 170 with a 16-pixel status icon and a 20-pixel thumbnail gives
                // 170 - 16 - 20 - 6 = 128. It is measured once and kept for later rows.
                this.nameWidth = this.rosterList.innerWidth -
                                 statusIco.width -
                                 thumbIco.width - 3 - 3;
            }
            catch (IOException ex)
            {
                // Same failure as in the constructor when the icons cannot load.
                throw new RuntimeException(Whizzper.labels[123]);
            }
        }


        String pres  = (String) entry[1]; // status
        String alias = (String) entry[0]; // alias

        // Here, insert on proper location
        String secondKey;
        Object [] other;
        int i;
        // Finds the first row the new entry sorts before (compareContacts > 0). The order is
        // statuses other than "offline" and "unsubscribed" first, then "unsubscribed", then
        // "offline", each group by alias ascending ignoring case. E.g. online rows [ann, bob] and
        // a new online "ben": ann is passed, the scan stops at bob, index 1. Equal keys go after
        // existing rows.
        for (i=0; i<this.contactEntries.size(); i++)
        {
            other     = (Object[]) this.contactEntries.elementAt(i);
            secondKey = (String) other[1];

            if (this.compareContacts(pres,      alias, // Check order by status, and alias
                                     secondKey, (String) other[0]) > 0)
                break;
        }

        // Insert into rosterList and tables
        this.contactNames.insertElementAt(jid, i);
        this.contactEntries.insertElementAt(entry, i);

        String line = this.buildContactLabel(jid, entry);
        this.rosterList.insertItem(line, i);

        if (selectIt)
        {
            // Used by updateContact so a moved row keeps the selection.
            this.rosterList.setSelectedIndex(i);
        }

    }

    /**
     * Positive means the first contact belongs above the second: higher groupRank first, then,
     * within a rank, the alias that is smaller ignoring case, since the comparison is negated.
     */
    private int compareContacts(String status1, String alias1,
                                String status2, String alias2)
    {
        int a = groupRank(status1);
        int b = groupRank(status2);

        if (a > b) return  1;
        if (a < b) return -1;

        return (alias1.toLowerCase().compareTo(alias2.toLowerCase()) * -1);
    }

    /**
     * Statuses other than these two, such as "online" or "busy", rank highest at 2.
     */
    private static int groupRank(String status)
    {
        if ("offline".equals(status))       return 0;
        if ("unsubscribed".equals(status))  return 1;
        else                                return 2;
    }

    /**
     *  Build a string for an item to put on the roster
     */
    private String buildContactLabel(String jid, Object [] props)
    {
        StringBuffer sb = new StringBuffer();

        Layout.appendImage(sb,
            Whizzper.getPresenceImage( (String) props[1]));

        // Alias cut to the name column width taken from insertContact.
        String  alias = Layout.ellipsize((String) props[0], Widget.renderer.smallFont, this.nameWidth);
                sb.   append(alias);

        int   iw;
        // Pads shorter aliases with a space tag so the thumbnails line up: e.g. nameWidth 128 and
        // an alias 60 pixels wide give width 67.
        if ((iw = Widget.renderer.smallFont.stringWidth(alias)) < nameWidth)
        {
            sb.append("<space width='" + (this.nameWidth - iw - 1) + "' />");
        }

        // Thumbnail for this address, placed right after the name column.
        Layout.appendImage(sb,
            Whizzper.getThumbnailUrl(jid));

        return sb.toString();
    }

    /**
     *  displayName
     *
     */
    private static String displayName(String alias, String address)
    {
        int                 j;

        if (alias == null || alias.length() == 0)
        {
            // Each condition assigns j as a side effect, so the empty branches suffice: j is the
            // first '%', else the first '@', else the length. "alice@host" gives "alice",
            // "bob%gw@host" gives "bob", "carol" stays "carol".
            if ( (j = address.indexOf('%')) != -1);
            else if ( (j = address.indexOf('@')) != -1) ;
            else    j = address.length();

            alias = address.substring(0, j);
        }

        return alias;
    }

    /**
     *
     *  Updates the row corresponding to the specified address.
     */
    private synchronized void updateContact(String address, String alias, String pres)
    {
        // Looked up by the address as returned by getAuthority; addresses with no roster row are
        // ignored.
        address = Whizzper.getAuthority(address);

        Object [] entry;
        int i;
        if ( (i = contactNames.indexOf(address)) == -1)
        {
            return;
        }
        entry = (Object[]) contactEntries.elementAt(i);

        // An empty alias keeps the current one; callers pass "" when only the status changes.
        if (alias.length() > 0)
            entry[0] = alias;
        entry[1] = pres;

        // The row is removed and reinserted so it moves to its new sorted place; the selection
        // follows when it was on this row.
        boolean selectIt = (i == this.rosterList.selectedIndex);

        contactNames.removeElementAt(i);
        contactEntries.removeElementAt(i);
        rosterList.removeItem(i);

        this.insertContact(address, entry, selectIt);
    }

    private RichTextList openChat(String alias, String address)
    {
        RichTextList chat = new RichTextList(true);

        // The tab is titled with the alias, not the address.
        this.navigator.addTab(alias, chat);

        chat.setCommand(
            0, 68,
            Whizzper.buildCallWithArg(this, 5001, new Integer(2)));

        // Registered under the address so later messages to or from it reuse this tab.
        this.chatScreens.put(address, chat);
        // Passes the new list and its address to Loader command -23.
        Loader.runCommand(-23, new Object [] {chat, address} );

        return chat;
    }

    /**
     *  Append an incoming message to chat String
     */
    private synchronized void receiveMessage(String address,
                                             String message, boolean outgoing)
    {
        // Senders without '@' go to the inbox as alerts instead of a chat.
        if (address.indexOf('@') == -1)
        {
            this.appendAlert(message);
            return;
        }

        int pos;
        String aliasName = null;

        // First, find alias
        if ( (pos = this.contactNames.indexOf(address)) != -1)
        {
            Object [] entry = (Object []) this.contactEntries.elementAt(pos);
                aliasName = (String) entry[0];
        }
        else
        {
            aliasName = displayName(null, address);
        }

        RichTextList    chatScreen = null;
        chatScreen = (RichTextList) this.chatScreens.get(address);

        if (chatScreen == null)
        {
            chatScreen = openChat(aliasName, address);

            // An outgoing message focuses the new chat; incoming ones leave the focus alone and
            // flag the tab below.
            if (outgoing)   chatScreen.activate();
        }

        // Add item. The text is plain: a tag follows each of its '<', so
        // none of them starts markup.
        message = Whizzper.replaceAllOccurrences(message, "<", "<<plain/>");
        message = Whizzper.replaceSmileys(message);

        // Outgoing lines get colors[16] and ">", incoming ones colors[17] and "<".
        int c = Whizzper.colors[16];
        String prefix = ">";
        if (!outgoing)
        {
            c = Whizzper.colors[17];
            prefix = "<";
        }

        message = "<C rgb='" + c + "'/>" + prefix + " " +
                  message + "<C/>";

        chatScreen.addItem(message);
        this.scrollToEnd(chatScreen);

        // Unseen incoming text: the tab blinks with the message icon, is revealed and the alert
        // sound plays if enabled.
        if (!outgoing && navigator.getSelected() != chatScreen)
        {
            this.addBusyScreen(chatScreen, this.messageIcon);
            this.navigator.revealTab(chatScreen);
            this.playAlertSound();
        }
    }

    /**
     * Moves the vertical bar to the item count and the selection to the last row, then lays the
     * list out again so the newest line shows.
     */
    private static void scrollToEnd(RichTextList chatScreen)
    {
        chatScreen.verticalBar.setSelectedIndex(chatScreen.verticalBar.itemCount);

        chatScreen.setSelectedIndex(chatScreen.getItemCount()-1);
        chatScreen.propagateBounds();
    }

    //--------------------------------------------------------------------
    //  handleEvent
    //
    //--------------------------------------------------------------------
    public final boolean handleEvent(int id, Object [] args)
    {
        // Negative ids never run here directly; they are handed to a new thread that calls back
        // with the positive code.
        if (id < 0)
        {
            /*
            **
            **  Dispatch on separate thread
            **
            */
            synchronized (this.pendingLock)
            {
                // Wait until the thread of an earlier event has taken it
                while (pendingCode != 0)
                {
                    try
                    {
                        this.pendingLock.wait();
                    }
                    catch (InterruptedException x) { }
                }

                // The caller has waited until the previous thread took its code, so no pending
                // code is overwritten; e.g. -5026 leads to case 5026 on the new thread.
                pendingCode = -id;
                pendingArgs = args;

                // One thread per negative event; 5025 and 5026 loop there for a long time without
                // blocking the caller.
                Thread t = new Thread(this);
                t.start();
            }

            return false;
        }

        try
        {
            int         pos;
            String        address;
            Widget      item;
            int i;
            switch (id)
            {
            /*
            **
            **  Command handlers
            **
            */
            case 5001:  // Call contextual menu
                // 5001: args[0] is the menu kind passed to buildMenu.
                new OptionMenu(
                    this,
                    Whizzper.labels[68],
                    this.buildMenu( ((Integer) args[0]).intValue()),
                    55, 35);
                break;
            case 5000:  // Push screen
                // 5000: args[0] is the form kind, args[1] its string values.
                FormScreen form = new FormScreen(
                    ((Integer)args[0]).intValue(),
                    (String [])args[1]);

                Whizzper.pushScreen(form);
                break;

            case 5002:
                // 5002 acts on the roster selection: a null args[0] opens form 9 with the address
                // and alias; any other value, such as the "" the roster menu passes with -5002,
                // sends Loader command 8.
                pos = this.rosterList.selectedIndex;
                if (pos == -1)  break;

                address =(String) this.contactNames.elementAt(pos);

                // Compose presence allowed?
                if (args[0] == null)
                {
                    Object [] entry = (Object[]) this.contactEntries.elementAt(pos);
                    String alias = (String) entry[0];

                    form = new FormScreen(
                        9,
                        new String [] {address, alias});

                    Whizzper.pushScreen(form);
                }
                else
                {
                    Loader.runCommand(
                        8,
                        new Object [] {address});
                }
                break;

            case 5004:
                /*
                **
                **  Closing ChatWindow
                **
                */
                if ( (item = this.navigator.getSelected()) == this.serviceList)
                    this.serviceList = null;
                else
                {
                    address = this.chatAddress(item);
                    this.chatScreens.remove(address);
                }

                this.navigator.closeTab(this.navigator.selectedTab);

                // Runs the tab-changed handling of case 201 for the tab now selected, clearing its
                // blink flag and scrolling a chat to the end; case 201 does not read these args.
                this.handleEvent(201,
                    new Object [] {
                        this.navigator,
                        new Integer(this.navigator.selectedTab),
                        // new tab index
                        new Integer(this.navigator.selectedTab),
                        // New screens
                        this.navigator.getSelected(),
                        this.navigator.getSelected()});
                break;

            case 5005:
                /*
                **
                **  Send Message
                **
                */
                this.selectedContact = this.selectedContactName();
                if (this.selectedContact == null) break;

                address = Whizzper.getHost(this.selectedContact);

                // A service entry with a non-empty value shows labels[75] with the entry title
                // instead of opening the box.
                if (Whizzper.hasEntry(address) && !Whizzper.isEntryValueEmpty(address))
                {
                    Whizzper.showMessage(
                        Whizzper.replaceAllOccurrences(
                            Whizzper.labels[75],
                            "$$Name",
                            Whizzper.getEntryTitle(address)));
                }
                else
                {
                    // Up to 200 characters of any input; commandAction handles the Send and Cancel
                    // commands.
                    this.messageBox =
                        new TextBox(
                            Whizzper.labels[37],
                            "",
                            200, javax.microedition.lcdui.TextField.ANY);

                    this.messageBox.setCommandListener(this);
                    this.messageBox.addCommand(sendCommand);
                    this.messageBox.addCommand(cancelCommand);

                    Whizzper.pushDisplayable(this.messageBox);
                }
                break;

            case 5006:
                /*
                **
                **  Discard Contact
                **
                */
                pos = this.rosterList.selectedIndex;
                if (pos == -1)
                {
                    break;
                }
                address = (String) this.contactNames.elementAt(pos);
                // Posts event -771 with the selected address through Loader.
                this.postEvent(
                    (short) -771,
                    new Object [][] {
                        new Object [] { address }
                    });
                break;

            case 5007:
                address = (String) args[0];
                // The alias comes from the address alone, since "" makes displayName derive it.
                String alias = displayName("", address);
                pos = this.alertList.selectedIndex;

                // Appending before removing keeps the inbox non-empty, so removeAlert does not
                // drop its tab, and pos stays valid since appendAlert adds at the end.
                this.appendAlert(
                    Whizzper.replaceAllOccurrences(
                        Whizzper.labels[21], "$$Alias", alias));

                this.removeAlert(pos);

                this.postEvent(
                    (short) -1027,
                    new Object [][] {
                        new Object [] {address}
                    });
                break;
            //
            //  Click on the 'Contact contacted me' row
            //
            case 5008:
                address = (String) args[0];
                // Removes the selected alert and posts event -1283 for its address.
                this.removeAlert(this.alertList.selectedIndex);

                this.postEvent(
                    (short) -1283,
                    new Object [][] {
                            new Object [] { address }
                    });
                break;

            case 5009:  // Delete Alert
                i = this.alertList.selectedIndex;
                // Deletes only when a row is selected.
                if (i != -1)
                    this.removeAlert(i);
                break;

            case 5010:
                this.setStatus("online");
                // 5010 and 5011 set the header status and post -259 whose fourth field is "" for
                // online or "dnd" for busy.
                this.postEvent((short) -259,
                    new Object [][] { new Object [] {
                        "", "", new Integer(5), ""}});
                break;

            case 5011:
                this.setStatus("busy");
                this.postEvent((short) -259,
                    new Object [][] { new Object [] {
                        "", "", new Integer(5), "dnd"}});
                break;

            case 5012:
                Whizzper.setStatus((String) args[0]);
                break;

            case 5015:
                // The service row index maps to serviceAddresses, since both are built together.
                address = (String) this.serviceAddresses.elementAt(
                    this.serviceList.selectedIndex);

                Loader.runCommand(-5, new String [] {address, "remove", "", ""});
                break;

            case 5017:
                i = this.alertList.selectedIndex;

                // 5017 and 5018 remove a file alert; its "<sep />" row below goes first so index i
                // still names the alert. E.g. alert at 3 and separator at 4: 4 is removed, then 3.
                if (this.alertList.getItemCount() - 1 != i)
                {
                    String next = this.alertList.getItem(i + 1);
                    if (next.equals("<sep />"))
                        this.removeAlert(i + 1);
                }

                this.removeAlert(i);

                address = (String) args[0];

                // Passes the action data, "key|name" from the file alert, to Loader command -25.
                Loader.runCommand(
                    -25,
                    new Object [] {address});
                break;
            case 5018:
                i = this.alertList.selectedIndex;

                if (this.alertList.getItemCount() - 1 != i)
                {
                    String next = this.alertList.getItem(i + 1);
                    if (next.equals("<sep />"))
                        this.removeAlert(i + 1);
                }

                this.removeAlert(i);

                address = (String) args[0];

                // Frees the stored data under this key.
                Whizzper.removeMemoryData(address);
                break;
            /*
            **
            **  Wrap selection around
            **
            */
            case 101:
                RichTextList list = (RichTextList) args[0];
                int          oldIndex   = ((Integer) args[1]).intValue();
                int          newIndex   = ((Integer) args[2]).intValue();

                // Only a move that did not happen wraps: from row 0 to the last row, from anywhere
                // else to row 0; -1 means no selection.
                if (newIndex != oldIndex || newIndex == -1) break;

                if (newIndex == 0)
                {
                    list.setSelectedIndex(list.getItemCount() - 1);
                }
                else
                {
                    list.setSelectedIndex(0);
                }
                break;

            /*
            **
            **  Tab changed
            **
            */
            case 201:
                Widget screen = this.navigator.getSelected();
                // The newly shown tab has been seen, so its blink flag is cleared.
                this.removeBusyScreen(screen);

                if (this.chatScreens.contains(screen))
                {
                    this.scrollToEnd( (RichTextList) screen);
                }
                break;

            /*
            **
            **  Threads stuff
            **
            */
            case 5026:
                // Runs on the thread started by updateBusyLoop.
                runBusyLoop();
                break;

            case 5025: // Timer
                // Never ends; any throwable from sleep is ignored so the clock keeps updating, and
                // no break is needed.
                do
                {
                    super.propagateBounds();
                    try
                    {
                        Thread.sleep(40 * 1000L);
                    }
                    catch (Throwable ignored)
                    {

                    }
                }
                while (true);

            /*
            **
            **  Update ToggleNotice menu
            **
            */
            case 5027:
                // Toggles the sound and writes the new check icon label into slot 0 of the toggle
                // item array that buildMenu passed as args[0], so the item shows the new state.
                Whizzper.setSoundEnabled(!Whizzper.isSoundEnabled());

                // Actualiza el objeto de menú
                Object [] execArgs = (Object []) args[0];
                execArgs[0] = new String [] {
                    ContactsScreen.buildCheckIcon(), null
                };
                break;

            default:
                break;
            }
        }
        catch (RecordStoreException ex)
        {
            // Record store failures show message 84; any other failure shows 111.
            Whizzper.showMessageById(84);
        }
        catch (Throwable ex)
        {
            Whizzper.showMessageById(111);
        }

        return false;
    }

    /**
     * Body of each thread started for a negative code: takes and clears the slot under the lock,
     * wakes a waiting handleEvent, then runs the code outside the lock so long loops do not hold
     * it.
     */
    public final void run()
    {
        int       code;
        Object [] args;

        synchronized (this.pendingLock)
        {
            code = this.pendingCode;
            args = this.pendingArgs;
            this.pendingCode = 0;
            this.pendingLock.notifyAll();
        }

        this.handleEvent(code, args);
    }

    //--------------------------------------------------------------------
    //  showContactActions
    //
    //--------------------------------------------------------------------
    private void showContactActions(String address)
    {
        String alias;

        // Normalised the same way as updateContact before the roster lookup.
        address = Whizzper.getAuthority(address);

        int pos = this.contactNames.indexOf(address);
        if (pos == -1)
        {
            alias = displayName(null, address);
        }
        else
        {
            Object [] entry = (Object[]) this.contactEntries.elementAt(pos);
                alias = (String) entry[0];
        }

        // labels[13] with its $$Alias placeholder replaced by the alias in bold.
        String message = Whizzper.replaceAllOccurrences(
                            Whizzper.labels[13],
                            "$$Alias", "<bold />" + alias + "<plain />");

        StringBuffer item = new StringBuffer(message);

        // Two action tags that buildMenu reads back through getSelectedActions: a label index,
        // code 5007 or 5008, and the address as data.
        item.append(
            "<action label='" +
            "89" + "' " +
            "actionCode='" + 5007 + "' " +
            "data='" + address + "' />");

        item.append(
            "<action label='" +
            127 + "' " +
            "actionCode='" + 5008 + "' " +
            "data='" + address + "' />");

        synchronized (this.alertList)
        {
            this.appendAlert(item.toString());
        }
    }

    //  appendAlert
    //--------------------------------------------------------------------
    //  Adds an entry to the inbox
    //
    //--------------------------------------------------------------------
    public final void appendAlert(String message)
    {
        // The inbox tab is found by its title labels[92].
        Widget target = this.navigator.findTab(Whizzper.labels[92]);

        if (target == null)
        {
            target = this.root;

            // Inserted at tab position 2 on the first alert, and the root widget activated.
            this.navigator.insertTab(Whizzper.labels[92], 2,
                 this.alertList);

            target.activate();
        }

        this.alertList.addItem(message);

        // Selects the newly added last row.
        int selectedIndex = this.alertList.getItemCount();
        this.alertList.setSelectedIndex(selectedIndex - 1);

        // When the inbox is not the current tab, it blinks with the inbox icon and is revealed.
        if (this.navigator.getSelected() != this.alertList)
        {
            this.addBusyScreen(this.alertList, this.inboxIcon);
            this.navigator.revealTab(this.alertList);
        }
    }

    /**
     * Adds a flag under the shared lock and starts the blink thread if none runs.
     */
    private void addBusyScreen(Widget screen, ImageSprite icon)
    {
        synchronized (this.busyScreens)
        {
            this.busyScreens.addElement(screen);
            this.busyIcons.addElement(icon);

            this.updateBusyLoop();
        }
    }

    private void removeBusyScreen(Widget screen)
    {
        synchronized (this.busyScreens)
        {
            for (int i=0; i<this.busyScreens.size(); i++)
            {
                if (screen == (Widget)this.busyScreens.elementAt(i))
                {
                    this.busyScreens.removeElementAt(i);
                    this.busyIcons.removeElementAt(i);

                    // Steps back so the element that slid into index i is checked too.
                    i--;
                }
            }

            this.updateBusyLoop();
        }
    }

    /**
     * Called with the busyScreens lock held by both add and remove.
     */
    private void updateBusyLoop()
    {
        if (this.busyScreens.size() > 0)
        {
            if (this.busyThread == null)
            {
                this.busyStopped = false;
                // Starts the loop through a negative code; the new thread sets busyThread itself,
                // so busyThread stays null until then.
                this.handleEvent(-5026, null);
            }
        }
        else
        {
            if (this.busyThread != null)
            {
                // Stopping: the loop ends at its next check after sleeping, and a null busyThread
                // lets the next flag start a new loop.
                this.busyStopped = true;
                this.visibleIcons.removeAllElements();
                this.busyIcons.removeAllElements();
                this.busyThread = null;
            }
        }
    }

    private void runBusyLoop()
    {
        // Records itself so updateBusyLoop and later loops can see it.
        this.busyThread = Thread.currentThread();

        /*
        **
        **  Start Throbber
        **
        */
        boolean             bLighterOn = false;

        // A loop that a newer one has replaced ends too
        while (!this.busyStopped && this.busyThread == Thread.currentThread())
        {
            synchronized (this.busyScreens)
            {
                // Rebuilt each cycle: the on phase copies distinct icons, the off phase leaves the
                // list empty, so icons blink with a 900 ms half period.
                visibleIcons.removeAllElements();

                if (bLighterOn)
                {
                    Object cImage;

                    for (int i=0; i<busyIcons.size(); i++)
                    {
                        cImage = busyIcons.elementAt(i);
                        if (!this.visibleIcons.contains(cImage))
                            this.visibleIcons.addElement(cImage);
                    }
                }
            }

            this.propagateBounds();
            bLighterOn = !bLighterOn;

            try
            {
                Thread.sleep(900);
            }
            catch (InterruptedException x) { }
        }

        // Last repaint after the loop, so icons cleared by updateBusyLoop disappear.
        this.propagateBounds();
    }

    //--------------------------------------------------------------------
    //  commandAction
    //
    //--------------------------------------------------------------------
    public final synchronized void commandAction(
            Command c, Displayable d)
    {
        // Send acts only while the box opened by 5005 is still pending.
        if (c == this.sendCommand && this.messageBox != null)
        {
            this.messageBox = null;
            // The box is closed before any check, so on a failure below the typed text is dropped.
            Whizzper.popScreen();

            String     message;
            String     address;

            message = ((TextBox)d).getString();

            address = this.selectedContact;
            if (address == null) return;

            /*
            **
            **  Send the message
            **
            */
            if (!Whizzper.getTunnel().connected)
            {
                Whizzper.showErrorMessage(Whizzper.labels[114]);
                return;
            }

            // Echoed locally as outgoing, opening the chat if needed, before Loader command -24
            // sends address and text.
            this.receiveMessage(address, message, true);

            Loader.runCommand(
                  -24,
                  new Object [] {address, message});
        }
        else
        if (c == this.cancelCommand && this.messageBox != null)
        {
            this.messageBox = null;

            Whizzper.popScreen();
        }
        else super.commandAction(c,d);
    }

    /*
     *  buildMenu
     *
     *  Generates a contextual menu.
     *
     */
    private Object [] buildMenu(int which)
    {
        // rows is filled as action-then-label pairs; 50 slots hold 25 items, and the end reverses
        // them into the returned menu.
        Object [] rows = new Object [50];
        int                   at = 0;
        int                  max = 0;

        /*
        **
        **  Append Login, Logout, and Awareness
        **
        */
        rows[at++] =
            Whizzper.buildCallWithArgs(this, 5000, new Integer(6),
                new String [] { Whizzper.labels[34],
                                Whizzper.labels[44] }, null);

        rows[at++] = Whizzper.labels[34];

        rows[at++] =
            Whizzper.buildCallWithArgs(this, 5000, new Integer(15),
                new String [] { Whizzper.labels[108], "" }, null);

        rows[at++] = Whizzper.labels[108];


        // Without a connection only form 12 with labels[52] is added; no kind-specific or row
        // actions follow.
        if (!Whizzper.getTunnel().connected)
        {
            rows[at++] = Whizzper.buildCallWithArgs(this, 5000, new Integer(12), null, null);
            rows[at++] = Whizzper.labels[52];
        }
        else
        {
            // These submenus are already label-then-action arrays in display order, unlike rows.
            // statusMenu calls Whizzper.setStatus through 5012; presenceMenu sets the header
            // status and posts -259 through 5010 and 5011.
            Object [] statusMenu =
                { Whizzper.labels[110],
                  Whizzper.buildCallWithArg(
                      this, 5012, "online"),
                  Whizzper.labels[27],
                  Whizzper.buildCallWithArg(
                      this, 5012, "busy")
                };

            Object [] presenceMenu =
                { Whizzper.labels[110],
                  Whizzper.buildCall(this, 5010),
                  Whizzper.labels[27],
                  Whizzper.buildCall(this, 5011)
                };

            Object [] accountMenu =
                {  Whizzper.labels[53],
                   Whizzper.buildCall(new Loader(), -14),
                   Whizzper.labels[72],
                   Whizzper.buildCallWithArgs(this, 5000, new Integer(16), null, null)
                };

            // Slot 0 is the label as String[] {check icon, null}, slot 1 its action, then
            // label/value pairs for submenus and forms.
            Object [] toggle = { new String [] { buildCheckIcon(), null },
                                 null,
                                 Whizzper.labels[122],
                                 presenceMenu,
                                 Whizzper.labels[82],
                                 statusMenu,
                                 Whizzper.labels[56],
                                 accountMenu,
                                 Whizzper.labels[101],
                                 Whizzper.buildCallWithArgs(
                                    this, 5000, new Integer(10), null, null)
                               };

            // The action gets this array itself, so case 5027 can rewrite slot 0 in place.
            toggle[1] = Whizzper.buildCallWithArg(this, 5027, toggle);

            rows[at++] = toggle;
            rows[at++] = Whizzper.labels[125];

            switch (which)
            {
            case 0: // show ALert Actions

                break;

            case 1:
                String address = this.selectedContactName();

                Object [] alt;

                // A selected contact whose host is not a service entry gets add, discard (5006)
                // and -5002 items; otherwise only the add form 9.
                if ((address = Whizzper.getHost(address)) == null ||
                    !Whizzper.hasEntry(address))
                {
                    alt = new Object [] {
                        Whizzper.labels[91],
                        Whizzper.buildCallWithArgs(
                           this, 5000, new Integer(9),
                           new String [] { "", "" }, null),

                        Whizzper.labels[126],
                        Whizzper.buildCall(this, 5006),

                        Whizzper.labels[24],
                        Whizzper.buildCallWithArg(this, -5002, "")};
                }
                else
                {
                    alt = new Object [] {
                        Whizzper.labels[91],
                        Whizzper.buildCallWithArgs(
                              this, 5000, new Integer(9),
                              new String [] { "", "" }, null)};
                }

                rows[at++] = alt;
                rows[at++] = Whizzper.labels[2];

                rows[at++] = Whizzper.buildCallWithArgs(
                    this, 5000, new Integer(7), null, null);
                rows[at++] = Whizzper.labels[43];

                rows[at++] = Whizzper.buildCall(this, 5005);
                rows[at++] = Whizzper.labels[37];
                break;

            case 2:
                /*
                **
                **  ChatWindow specific menu
                **
                */
                rows[at++] = Whizzper.buildCall(this, 5004);
                rows[at++] = Whizzper.labels[77];

                rows[at++] = Whizzper.buildCall(this, 5005);
                rows[at++] = Whizzper.labels[37];
                break;

            case 3:
                /*  Add Contact List
                **
                **
                */
                if (this.serviceList.getItemCount() > 0)
                {
                    // Uses the selected service: with props[3] null only form 11 with the address;
                    // otherwise props[2] null adds Loader -7, then remove (5015) and form 11
                    // filled with the account name and key.
                    address = (String) this.serviceAddresses.elementAt(
                        this.serviceList.selectedIndex);

                    String [] props = Whizzper.getEntry(address);
                    if (props[3] == null)
                    {
                        rows[at++] =
                            Whizzper.buildCallWithArgs(this, 5000, new Integer(11),
                                new String [] { address, null, null }, null);

                        rows[at++] = Whizzper.labels[117];
                    }
                    else
                    {
                        if (props[2] == null)
                        {
                            rows[at++] = Whizzper.buildCallWithArg(
                                new Loader(), -7, address);

                            rows[at++] = Whizzper.labels[52];
                        }

                        rows[at++] = Whizzper.buildCall(this, 5015);
                        rows[at++] = Whizzper.labels[24];

                        rows[at++] =
                            Whizzper.buildCallWithArgs(this, 5000, new Integer(11),
                                new String [] { address,
                                                Whizzper.getEntryAccountName(address),
                                                Whizzper.getEntryAccountKey(address)
                                              }, null);

                        rows[at++] = Whizzper.labels[49];
                    }
                }
                break;
            }

            // let's see what it can add
            if (super.root instanceof RichTextList)
            synchronized (this.root)
            {
                RichTextList items = (RichTextList) this.root;
                Object [] [] actions  = items.getSelectedActions();

                // An inbox row without actions gets a Delete item (5009).
                if (items == this.alertList && actions.length == 0
                    && items.selectedIndex != -1)
                {
                    rows[at++] = Whizzper.buildCall(this, 5009);
                    rows[at++] = Whizzper.labels[4];
                }

                // Appended backwards so, after the final reversal, they appear in their own order
                // at the top; each is read as label index, code and data.
                for (int i=actions.length-1; i>=0; i--)
                {
                    int stringIndex  = ((Integer)actions[i][1]).intValue();
                    String name  = Whizzper.labels[stringIndex];
                    int        code  = ((Integer)actions[i][2]).intValue();
                    String data  = (String)actions[i][3];

                    rows[at++] =
                        Whizzper.buildCallWithArg(this, code, data);
                    rows[at++] = name;
                }
            }
        }


        // Reverse copy: rows [a1, L1, a2, L2] become [L2, a2, L1, a1], label-then-action pairs
        // with the last added first, which handleKey reads as menu[1].
        max = at; at--;
        Object [] menu = new Object [max];

        for (int i=0;i<max;i++)
        {
            menu[at-i] = rows[i];
        }

        return menu;
    }

    private String selectedContactName()
    {
        String address;

        // A chat tab gives its address; any other tab uses the roster selection, or null when no
        // roster row is selected.
        Widget screen = this.navigator.getSelected();
        if (this.chatScreens.contains(screen))
        {
            // ChatTitle
            address = this.chatAddress(screen);
        }
        else
        {
            // Contact
            int pos;
            if ( (pos = this.rosterList.selectedIndex) == -1) return null;

            address = (String) this.contactNames.elementAt(pos);
        }

        return address;
    }

    //--------------------------------------------------------------------
    //  onIqResult
    //--------------------------------------------------------------------
    public final void onIqResult(short id, Object [] [] args)
    {
        // The whole batch is handled under Loader.lock.
        synchronized (Loader.lock)
        {
            for (int i=0; i<args.length; i++)
            {
                String         address;

                address = null;
                // Column 0 is the address when it is a String; otherwise, as with the byte[] of
                // -4609, address stays null.
                try
                {
                    address = (String) args[i][0];
                }
                catch (ClassCastException ignored) { }

                switch (id)
                {
                /*
                **
                **  Events
                **
                */
                case -259:
                       // Presence and roster updates apply only while Loader.enabled is set.
                       if (Loader.enabled)
                       {
                           this.updateContact(
                               address,
                               "", // name
                               (String) args[i][1]);
                       }
                       break;

                case -2817:
                       // -2817 acts only on an empty entry value, setting it to null; -2561 only
                       // on a non-empty one, setting it to ""; each shows its notice label.
                       if (Whizzper.isEntryValueEmpty(address))
                       {
                           this.showNotice(113, address, false);
                       }
                       break;

                case -2561:
                       if (!Whizzper.isEntryValueEmpty(address))
                       {
                           this.showNotice(67, address, true);
                       }
                       break;

                case -771:
                       this.showContactActions(address);
                       break;

                case -3329:
                       this.appendAlert((String) args[0][1]);
                       break;

                case -1283:
                       this.updateContact(address, "",
                            "unsubscribed");
                       break;

                case -515:
                       this.receiveMessage(
                               Whizzper.getAuthority(address),
                               (String) args[i][1], false);
                       break;

                case -4609:
                    // Stores the received bytes and adds an alert with two action tags, 5017 with
                    // data "key|name" and 5018 with the key, plus labels[32] and an image of the
                    // stored address.
                    byte []  data     = (byte []) args[0][0];
                    String      fName = (String)args[0][1];

                    address = Whizzper.storeInMemory(data);
                    String memoryKey = Whizzper.getMemoryKey(address);

                    this.appendAlert(
                        "<action label='61' actionCode='5017' data='" + memoryKey + "|"
                        + fName + "' />" +
                        "<action label='" +
                        41 +
                        "' actionCode='" + 5018 + "' data='" + memoryKey + "' />"
                        + Whizzper.labels[32]
                        + "<br/><image href='" + address + "' />");
                    this.appendAlert("<sep />");
                    // A separator row follows, so count minus 2 selects the file alert, not the
                    // separator.
                    this.alertList.setSelectedIndex(this.alertList.getItemCount() - 2);
                    break;


                case -1026:
                       if (Loader.enabled)
                       {
                           this.applyRosterItems(args);
                       }
                       break;

                default:
                       break;
                }
            }
        }
    }

    private void showNotice(int id, String address, boolean onWarning)
    {
        // onWarning chooses "" rather than null as the new entry value.
        Whizzper.setEntryValue(address, onWarning?"":null);

        String alias = Whizzper.getEntryTitle(address);

        Whizzper.showMessage(
            Whizzper.replaceAllOccurrences(
                Whizzper.labels[id],
                "$$Name", alias));

        this.refreshServices();
        super.propagateBounds();
    }

    //--------------------------------------------------------------------
    //  onConnectionLost
    //
    //--------------------------------------------------------------------
    public final void onConnectionLost(Throwable ex)
    {
        this.setStatus("offline");

        // End of stream shows message 114; other connection losses show 98.
        int code = 98;
        if (ex instanceof EOFException)
        {
            code = 114;
        }
        Whizzper.showMessageById(code);
    }

    public final void clearRoster()
    {
        // All three cleared together to keep them aligned.
        this.rosterList.clear();
        this.contactEntries.removeAllElements();
        this.contactNames.removeAllElements();
    }

    public final void refreshServices()
    {
        String [] element;

        // Locked so concurrent rebuilds do not interleave rows and addresses.
        synchronized (this.serviceList)
        {
            this.serviceList.clear();
            this.serviceAddresses.removeAllElements();

            Enumeration en = Whizzper.getEntries();
            if (en.hasMoreElements())
            {
                // The first entry from getEntries is never listed.
                en.nextElement();
            }

            while (en.hasMoreElements())
            {
                element = (String []) en.nextElement();

                /*
                **
                **  Cache Entry address
                **
                */
                this.serviceAddresses.addElement(element[0]);

                /*
                **
                **  Compose row
                **
                */
                StringBuffer sb = new StringBuffer();
                Layout.appendImage(sb, element[4]);
                sb.append("<space width='2' />");

                // Only entries with field 3 set get a colour: colors[26] for an empty value,
                // colors[18] when a value is present, colors[27] otherwise.
                if (element[3] != null)
                {
                    int c;

                    if (Whizzper.isEntryValueEmpty(element[0]))
                    {
                        c = Whizzper.colors[26];
                    }
                    else
                    {
                        if (Whizzper.hasEntryValue(element[0]))
                        {
                            c = Whizzper.colors[18];
                        }
                        else
                        {
                            c = Whizzper.colors[27];
                        }
                    }

                    sb.append("<C rgb='" + c + "'/>");
                }

                // E.g. innerWidth 171 leaves 150 pixels for the title.
                int width = this.serviceList.innerWidth - 3 - 18;

                sb.append(Layout.ellipsize(element[1], Widget.renderer.smallFont, width));

                this.serviceList.addItem(sb.toString());
            }
        }
    }

    private static void playAlertSound()
    {
        if (Whizzper.isSoundEnabled())
        {
            // Loader command -22 plays the sound only when sound is enabled.
            Loader.runCommand(-22, null);
        }
    }

    private static String buildCheckIcon()
    {
        String icon, name;

        // The icon and label both reflect the current sound setting, built fresh each time.
        boolean enabled = Whizzper.isSoundEnabled();
        if (enabled)
        {
            icon = Whizzper.getProperty("image.check.on");
            name = Whizzper.labels[11];
        }
        else
        {
            icon = Whizzper.getProperty("image.check.off");
            name = Whizzper.labels[25];
        }

        return "<image href='" + icon + "' />" + name;
    }

    private void removeAlert(int pos)
    {
        this.alertList.removeItem(pos);

        if (this.alertList.getItemCount() == 0)
        {
            // The inbox tab goes away once empty; the next appendAlert inserts it again.
            this.navigator.removeTab(this.alertList);
        }
    }

    /*
    **  postEvent
    **------------------------------------------------------------------
    **  Triggers a call to Loader with the specified id and args.
    */
    private static void postEvent(short id, Object [] [] args)
    {
        // Wraps the id as a Short with its rows into Loader command -10000.
        Loader.runCommand(-10000,
            new Object [] { new Short(id), args });
    }

    /**
     *  Get the address of an open chat screen
     */
    private String chatAddress(Widget chatScreen)
    {
        Object              key;

        // Reverse lookup by identity; null when the widget is not a chat tab.
        Enumeration en = this.chatScreens.keys();
        while (en.hasMoreElements())
        {
            key = en.nextElement();
            Widget testScreen = (Widget)this.chatScreens.get(key);

            if (testScreen == chatScreen)
                return (String)key;
        }

        return null;
    }
}
