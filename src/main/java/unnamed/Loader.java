/*
 * Runs numbered client commands against the server tunnel, either on the caller's thread or, for a
 * negative command number, on a new thread, while keeping a progress screen up. runCommand and
 * handleEvent store the command and its arguments and call run, which dispatches to handleCommand
 * and turns failures into messages. The cases in handleCommand call request, connect, login and
 * applyUpdates, while showStatus and closeScreen manage the single progress screen that each
 * Loader owns. The static service, lock and enabled fields are shared by every Loader, and every
 * reply is an array whose slot 2 holds the data rows.
 */
package unnamed;

import com.dalnoren.whizzper.app.Whizzper;

import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Simple class responsible for fetching data from the current connection
 * and showing progress-screen (if needed) during the transaction.
 */
public final class Loader implements EventListener, Runnable, PlayerListener {

    /**
     * Event identifier.
     */
    private int command;

    /**
     * Arguments.
     */
    private Object[] args;
    /**
     * Set only when run hands a negative command to a new thread. While it is true, handleCommand
     * first shows a generic progress status for every command except 22 and 23.
     */
    private boolean background;
    /**
     * The progress screen this loader owns: null, a Form pushed together with statusItem, or a
     * ProgressScreen over the current CommandCanvas. showStatus creates or updates it and
     * closeScreen removes it.
     */
    public Object screen;
    /**
     * The text line of the Form progress screen; it is set only when the Form is used, and
     * showStatus updates it only in that case.
     */
    public StringItem statusItem;
    /**
     * Shared by every Loader, so only one login body runs at a time across threads.
     */
    public final static Object lock = new Object();
    /**
     * Cleared while the registration request of command 11 is in flight and set again in that
     * command's finally block, whatever the outcome.
     */
    public static boolean enabled = true;
    /**
     * The tunnel assigned by connect; login and commands 2, 11 and 23 use it directly.
     */
    public static HttpTunnel service;
    /**
     * The latest raw reply kept by login and command 11. Login later reads its row data to fill
     * the roster.
     */
    public Object[] lastResponse;

    /**
     * Runs a command on a new loader.
     */
    public final static void runCommand(int command, Object[] args) {
        // Each call gets a fresh Loader, so its screen and lastResponse start out empty.
        new Loader().handleEvent(command, args);
    }

    /**
     * EventListener method.
     */
    public final boolean handleEvent(int command, Object[] args) {
        this.command = command;
        this.args = args;
        // Cleared here so that a reused loader does not keep background mode from an earlier
        // negative command; run sets it again when it hands the command off.
        background = false;
        // Runs on the calling thread; for a negative command that thread only starts a new one.
        run();
        // Reports the event as handled even when the command failed.
        return true;
    }

    /**
     * Both the caller's thread and, for a negative command, the new thread enter here. The second
     * entry sees the negated, now positive, command and goes straight to handleCommand.
     */
    public final void run() {
        boolean handedOn = false;
        try {
            if (this.command < 0) {
                // negative commands run on their own thread
                background = true;
                // Example: -11 becomes 11, so the new thread runs registration with the progress
                // status shown first.
                this.command *= -1;
                new Thread(this).start();
                handedOn = true;
                return;
            }
            handleCommand(this.command, this.args);

        } catch (RecordStoreException re) {
            // Record store failures get message 84, an end of stream is silent and any other
            // failure gets message 111; in each case the finally block still runs.
            Whizzper.showMessageById(84);
        } catch (EOFException ee) {
        } catch (Throwable t) {
            Whizzper.showMessageById(111);
        } finally {
            // the exit command leaves the screen as it is, and a command handed on to a new
            // thread leaves it to that thread
            if (this.command != 3 && !handedOn) closeScreen();
        }
    }

    /**
     * Display progress screen.
     */
    private void showStatus(String title, String status) throws IOException {
        // The first call picks the screen type: a Form when the top screen is not a CommandCanvas,
        // otherwise a ProgressScreen drawn over that canvas. Later calls only change its title and
        // text.
        if (this.screen == null) {
            Object currentScreen;
            if (!((currentScreen = Whizzper.peekScreen()) instanceof CommandCanvas)) {
                this.statusItem = new StringItem("", status);
                javax.microedition.lcdui.Form form;
                this.screen = form = new javax.microedition.lcdui.Form(title);
                form.append(statusItem);
                // The Form is pushed here, which is why closeScreen pops it later.
                Whizzper.pushDisplayable(form);
            }
            else {
                this.screen = new ProgressScreen((CommandCanvas) currentScreen, title, status);
            }
        }
        else {
            // Precondition: screen is either a ProgressScreen or the Form made above, because
            // anything else would fail the cast below.
            if (this.screen instanceof ProgressScreen) {
                ((ProgressScreen) this.screen).title = title;
                ((ProgressScreen) this.screen).setStatus(status);
                return;
            }
            ((javax.microedition.lcdui.Form) this.screen).setTitle(title);
            this.statusItem.setText(status);
        }
    }

    /**
     * Close progress screen.
     */
    private void closeScreen() {
        // A second call does nothing, because screen is reset to null after removal. The finally
        // block in run calls this again after login or command 11 may already have closed the
        // screen.
        if (this.screen != null) {
            if (this.screen instanceof javax.microedition.lcdui.Form) {
                Whizzper.popScreen();
            }
            else {
                ((ProgressScreen) screen).dismiss();
            }
            this.screen = null;
        }
    }

    /**
     * Sends a request to the servlet.
     */
    private Object[][] request(short id, Object[][] args) {
        // Returns the reply's row data on success and null in every other case: a negative id, an
        // error code (whose text in row 0, column 1 is shown) or an IOException (message 114).
        // Other exceptions reach the caller.
        Object[][] results = null;
        HttpTunnel tunnel = Whizzper.getTunnel();
        try {
            Object[] response = tunnel.request(id, args);
            // A negative id returns null right after sending, even on success, so callers never
            // read rows for those ids.
            if (id < 0) return null;
            Object[][] root = null;
            // A false result here is the success branch, and slot 2 is then taken as the rows.
            if (!Whizzper.differsFromCode(id, response)) {
                root = (Object[][]) response[2];
            }
            else {
                Whizzper.showErrorMessage((String) ((Object[][]) response[2])[0][1]);
            }
            results = root;
        } catch (IOException ex) {
            Whizzper.showMessageById(114);
        }
        return results;
    }

    private void handleCommand(int command, Object[] args) throws Exception {
        // Background commands get a generic status screen first; commands 23 (icon fetch) and 22
        // (sound) get none.
        if (command != 23 &&
                command != 22 &&
                this.background) showStatus(Whizzper.labels[121], Whizzper.labels[96]);
        Object[][] results;
        switch (command) {
            case 1:
                login();
                return;
            case 2:
                // Logout clears the local entries, shows the status and then closes the tunnel.
                // Any close failure is ignored, and the return in finally ends the case either
                // way.
                Whizzper.clearEntries();
                showStatus(Whizzper.labels[34], Whizzper.labels[46]);
                try {
                    service.close();
                } catch (Throwable t) {
                } finally {
                    return;
                }
            case 3:
                // Exit runs the logout case first and then exits; run skips closeScreen for
                // command 3.
                handleCommand(2, null);
                Whizzper.exitApp();
                break;
            case 4:
                // args holds the event id and then the message text, and the request sends them in
                // reverse order with an empty third value.
                String eventId = (String) args[0];
                String message = (String) args[1];
                showStatus(Whizzper.labels[6], Whizzper.labels[129]);
                request((short) 514, new Object[][]{{message, eventId, ""}});
                return;
            case 5:
                // args holds four values: setEntryAccount takes values 0, 2 and 3, the request
                // sends all four, and the entry is marked C whatever the reply.
                Whizzper.setEntryAccount((String) args[0], (String) args[2], (String) args[3]);
                showStatus(Whizzper.labels[48], Whizzper.labels[50]);
                Object[][] root = new Object[1][4];
                root[0][0] = args[0];
                root[0][1] = args[1];
                root[0][2] = args[2];
                root[0][3] = args[3];
                request((short) 513, root);
                Whizzper.setEntryValue((String) args[0], "C");
                Whizzper.getContactsScreen().refreshServices();
                return;
            case 7:
                String username = (String) args[0];
                // Forces update
                Whizzper.setEntryValue(username, "C");
                Whizzper.getContactsScreen().refreshServices();
                // The id is negative, so request returns null and no reply is read.
                request((short) -2561, new Object[][]{{username}});
                return;
            case 8:
                showStatus(Whizzper.labels[6], Whizzper.labels[71]);
                // Sends the single argument with id 770; the reply is not examined beyond the
                // error message request shows itself.
                request((short) 770, new Object[][]{{args[0]}});
                return;
            case 6:
                showStatus(Whizzper.labels[14], Whizzper.labels[29]);
                String newPassword = (String) args[0];
                // The stored key changes only when request returns rows, so a rejected or failed
                // change leaves the old password in place.
                results = request((short) 3073, new Object[][]{{Whizzper.getUserName(), newPassword}});
                if (null != results) {
                    Whizzper.setUserName(Whizzper.getUserName());
                    Whizzper.setUserKey(newPassword);
                }
                return;
            case 14:
                // Clears the stored icon, asks for slot 4 with an empty signature and then pulls
                // every changed record.
                Whizzper.saveIcon(null);
                request((short) 5121, new Object[][]{{new Integer(4), "", Whizzper.timestamps[4]}});
                applyUpdates();
                return;
            case 20:
                Whizzper.popScreen();
                // Replaces the top screen with form 1, built from the single string argument.
                Whizzper.pushScreen(new FormScreen(1, new String[]{(String) args[0]}));
                return;
            case 11:
                showStatus(Whizzper.labels[60], Whizzper.labels[64]);
                try {
                    connect();
                    // Registration first connects and sends a notice carrying the download id; any
                    // failure at this stage ends the command with a fatal message.
                    String msg = "[REG_ENTER]: " + Whizzper.getDownloadId();
                    request((short) -4865, new Object[][]{{msg}});
                } catch (Throwable thr) {
                    // We couldn't connect or something unexpected happened.
                    closeScreen();
                    String errorText = Whizzper.labels[124];
                    if (thr instanceof SecurityException) errorText = Whizzper.labels[8];
                    Whizzper.showFatalMessage(errorText);
                    break;
                }
                // args must really be a String[] here, since it is cast as a whole; args[0] is the
                // user name.
                String[] userInfo = (String[]) args;
                String errorText = "";
                String[] credentialsArray;
                boolean isLogin = false;
                try {
                    enabled = false;
                    String num = Whizzper.getDownloadId();
                    // The row sent holds the user name, 0, a fixed nine-digit string, 4 and the
                    // download id.
                    lastResponse = service.request((short) 3841,
                            new Object[][]{{
                                        args[0],
                                        new Integer(0),
                                        "999999999",
                                        new Integer(4),
                                        num,
                                        }});

                    // Read before the code check, so on an error reply errorText already holds the
                    // server's message.
                    errorText = (String) ((Object[][]) lastResponse[2])[0][1];
                    if (!Whizzper.differsFromCode((short) 3841, lastResponse)) {
                        // On success, column 0 of the first row is the new password, which is
                        // stored together with the name from args.
                        String password = (String) ((Object[][]) lastResponse[2])[0][0];
                        try {
                            Whizzper.setUserName(userInfo[0]);
                            Whizzper.setUserKey(password);
                            isLogin = true;
                        } catch (Throwable thr) {
                            // something happened while storing user and password
                            errorText = Whizzper.labels[5];
                        }
                    }
                } catch (ConnectionNotFoundException cnfe) {
                    errorText = Whizzper.labels[124];
                } catch (SecurityException se) {
                    // close application!
                    Whizzper.exitApp();
                    // A SecurityException exits the app and ends the case without showing the
                    // result form.
                    break;
                } catch (Throwable t) {
                    errorText = Whizzper.labels[124];
                } finally {
                    Loader.enabled = true;
                }

                // On a failure reply the reply row is copied from index 2 onward into slot 3
                // onward; slots 0..2 are filled below. Example: a 4-value row gives 5 slots, with
                // row[2] and row[3] landing in slots 3 and 4. A request that failed has no reply.
                if (!isLogin && lastResponse != null) {
                    Object[][] original = (Object[][]) lastResponse[2];
                    credentialsArray = new String[original[0].length + 1];
                    System.arraycopy(original[0], 2, credentialsArray, 3, original[0].length - 2);
                }
                else {
                    credentialsArray = new String[3];
                }

                // Example: on success credentialsArray is [label 74, errorText, user name] and
                // form 4 is pushed; on failure form 5 gets those same three values plus the
                // reply's extra columns.
                credentialsArray[0] = Whizzper.labels[74];
                credentialsArray[1] = errorText;
                credentialsArray[2] = (String) args[0];
                FormScreen currentScreen = new FormScreen(isLogin ? 4 : 5, credentialsArray);
                Whizzper.pushScreen(currentScreen);
                break;
            case 21:
                // Sends an SMS invite, with args[0] as the number and args[1] as the text. After
                // sending, a notice with a negative id goes through the tunnel.
                String address = "sms://" + args[0];
                MessageConnection connection = null;
                try {
                    connection = (MessageConnection) Connector.open(address);
                    TextMessage sms = (TextMessage) connection.newMessage("text");
                    sms.setPayloadText((String) args[1]);
                    connection.send(sms);
                    Whizzper.getTunnel().request((short) -4865, new Object[][]{{"INVITE_FRIEND"}});
                } catch (SecurityException se) {
                    // A SecurityException gets message 112 and any other failure gets message 90;
                    // the connection is closed in every case where it was opened.
                    Whizzper.showErrorMessage(Whizzper.labels[112]);
                } catch (Throwable t) {
                    Whizzper.showErrorMessage(Whizzper.labels[90]);
                } finally {
                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (IOException ex) {
                        }
                    }
                }
                break;
            case 25:
                String[] infoArray;
                String resultUrl = (String) args[0];
                // args[0] has the form url|signature; the image bytes were stored in memory under
                // url and are removed once they have been read.
                infoArray = Whizzper.splitString(resultUrl, '|');
                String url = infoArray[0];
                String eventSignature = infoArray[1];
                byte[] imgBytes = (byte[]) Whizzper.getMemoryData(url);
                Whizzper.removeMemoryData(url);
                Whizzper.saveIcon(imgBytes);
                // The same request as command 14, but carrying the signature instead of an empty
                // string.
                request((short) 5121, new Object[][]{{new Integer(4), eventSignature, Whizzper.timestamps[4]}});
                break;
            case 23:
                RichTextList target = (RichTextList) args[0];
                String src = (String) args[1];
                try {
                    // Fetches an image by its source and sets it on the target list only when the
                    // first row holds non-empty bytes. Every failure, including bad image data, is
                    // ignored and leaves the list unchanged.
                    Object[] response = service.request((short) 4353, new Object[][]{{src}});
                    if (!Whizzper.differsFromCode((short) 4353, response)) {
                        Object[][] array = (Object[][]) response[2];
                        if (array.length > 0 && ((byte[]) array[0][0]).length > 0) {
                            byte[] data = (byte[]) array[0][0];
                            target.setIcon(new ImageSprite(Image.createImage(data, 0, data.length)));
                        }
                    }
                } catch (Throwable t) {
                }
                return;
            case 24:
                String firstValue = (String) args[0];
                String secondValue = (String) args[1];
                request((short) -515, new Object[][]{{firstValue, secondValue}});
                return;
            case 22:
                // The sound file and its format come from application properties; a type of wav,
                // for example, gives the content type audio/wav.
                playSound(Whizzper.getProperty("alert.sound.file"), Whizzper.getProperty("alert.sound.type"));
                return;
            case 10000:
                // Generic passthrough: args[0] is a Short request id and args[1] holds the rows to
                // send.
                short serviceId = ((Short) args[0]).shortValue();
                request(serviceId, (Object[][]) args[1]);
                return;
            // Unknown command numbers do nothing.
            default:
                break;
        }
    }

    /**
     * Connects to the server.
     */
    private void connect() throws IOException {
        // First connect to the server if needed
        service = Whizzper.getTunnel();
        // open runs only when the tunnel reports it is not connected, with a connecting status
        // shown first. An IOException from open reaches the caller.
        if (!service.connected) {
            showStatus(Whizzper.labels[14], Whizzper.labels[64]);
            service.open();
        }
    }

    /**
     * Login.
     */
    private void login() {
        // Any failure below, including error replies turned into Err: exceptions, lands in the
        // catch at the end, which closes the tunnel and the screen and then shows form 3.
        try {
            connect();

            // display progress form now
            showStatus(Whizzper.labels[14], Whizzper.labels[103]);

            // Holding the shared lock keeps logins from several loaders from clearing and filling
            // the roster at the same time.
            synchronized (lock) {
                Whizzper.getContactsScreen().clearRoster();
                ContactsScreen contactsScreen = Whizzper.getContactsScreen();
                Canvas c = contactsScreen.canvas;
                int w = c.getWidth();
                int h = c.getHeight();
                // The canvas size and the roster list's inner size (2 less in each direction) are
                // sent to the server with the login.
                int rw = contactsScreen.rosterList.width - 2;
                int rh = contactsScreen.rosterList.height - 2;

                // wait a little bit
                try {
                    // Pauses for two seconds before logging in; an interrupt only cuts the pause
                    // short.
                    Thread.sleep(1000 * 2);
                } catch (Throwable t) {
                }

                showStatus(Whizzper.labels[14], Whizzper.labels[36]);
                // The login row holds the name, key, status, canvas width and height, and roster
                // width and height.
                Object[] response = service.request((short) 2049,
                        new Object[][]{{Whizzper.getUserName(),
                                    Whizzper.getUserKey(),
                                    Whizzper.getStatus(),
                                    new Integer(w), new Integer(h), new Integer(rw), new Integer(rh)}});

                // Kept because the roster items are read from this reply after the contact list
                // has been fetched.
                this.lastResponse = response;

                if (!Whizzper.differsFromCode((short) 2049, response)) {
                    // The contact list request carries no arguments and is sent only after a
                    // successful login.
                    response = service.request((short) 3585, (Object[][]) null);

                    if (!Whizzper.differsFromCode((short) 3585, response)) {
                        // turn the received rows into contact entries
                        Object[][] root = ((Object[][]) response[2]);
                        Whizzper.clearEntries();
                        for (int i = 0; i < root.length; i++) {
                            // Each row has nine columns: column 4 holds raw bytes and the others
                            // hold strings.
                            Whizzper.addEntry((String) root[i][0],
                                    (String) root[i][1],
                                    (String) root[i][2],
                                    (String) root[i][3],
                                    (byte[]) root[i][4],
                                    (String) root[i][5],
                                    (String) root[i][6],
                                    (String) root[i][7],
                                    (String) root[i][8]);

                        }

                        contactsScreen = Whizzper.getContactsScreen();
                        contactsScreen.refreshServices();

                        contactsScreen.setStatus(Whizzper.getStatus());
                        // The roster items come from the login reply, not from the contact list
                        // reply.
                        root = ((Object[][]) this.lastResponse[2]);
                        contactsScreen.applyRosterItems(root);
                    }
                    else {
                        // The Err: prefix marks server messages, which the catch below strips to
                        // show only the bare text.
                        throw new Exception("Err:" + ((Object[][]) response[2])[0][1]);
                    }
                    if (service.gateway) {
                        String infoText;
                        try {
                            // The gateway notice is chosen by whether the device has the socket
                            // connection class.
                            Class.forName("javax.microedition.io.SocketConnection");
                            infoText = Whizzper.labels[57];
                        } catch (ClassNotFoundException cnfe) {
                            infoText = Whizzper.labels[47];
                        }
                        contactsScreen.appendAlert(infoText);
                    }
                    try {
                        // Pulls the changed records and then pops the top screen; a record store
                        // failure also pops it and then shows message 84.
                        applyUpdates();
                        Whizzper.popScreen();
                    } catch (RecordStoreException re) {
                        Whizzper.popScreen();
                        Whizzper.showErrorMessage(Whizzper.labels[84]);
                    }
                }
                else {
                    throw new Exception("Err:" + ((Object[][]) response[2])[0][1]);
                }
            }
        } catch (Throwable t) {
            // Example: an exception with the message "Err:Bad password" is shown as "Bad
            // password", while one without the prefix gets the generic label 98.
            String errorDescription = Whizzper.labels[98];
            if (t instanceof SecurityException) errorDescription = Whizzper.labels[8];
            else if (t instanceof ConnectionNotFoundException) errorDescription = Whizzper.labels[105];
            else if (t instanceof EOFException) errorDescription = Whizzper.labels[105];
            else {
                String msg = t.getMessage();
                if (msg != null && msg.startsWith("Err:"))
                    errorDescription = msg.substring(4);
            }
            // The tunnel is closed and the screen removed before the error form is pushed, so the
            // form ends up on top.
            service.close();
            closeScreen();
            FormScreen dialog = new FormScreen(3, new String[]{Whizzper.labels[28], errorDescription});
            Whizzper.pushScreen(dialog);
            return;
        }
    }

    /**
     * Fetches persistent data that needs to be updated.
     */
    private void applyUpdates() throws RecordStoreException {
        // Asks for every timestamped slot except slot 0; for example, with five timestamps the
        // rows are (1, t1) through (4, t4).
        Object[][] reqs = new Object[Whizzper.timestamps.length - 1][2];
        for (int i = 1; i < Whizzper.timestamps.length; i++) {
            reqs[i - 1][0] = new Integer(i);
            reqs[i - 1][1] = Whizzper.timestamps[i];
        }

        Object[][] response = null;

        // Each reply row is a record key and its bytes, written to the store under that key; a
        // null reply writes nothing.
        if ((response = request((short) 5377, reqs)) != null) {
            for (int i = 0; i < response.length; i++) {
                int key = ((Integer) response[i][0]).intValue();
                byte[] data = (byte[]) response[i][1];
                Whizzper.writeRecord(Whizzper.storeName, key, data);
            }
            // The state and the icons of the three lists are reloaded only when at least one
            // record arrived.
            if (response.length > 0) {
                Whizzper.loadState();
                Whizzper.getContactsScreen().rosterList.setIcon(Whizzper.getIcon());
                Whizzper.getContactsScreen().alertList.setIcon(Whizzper.getIcon());
                Whizzper.getContactsScreen().serviceList.setIcon(Whizzper.getIcon());
            }
        }
    }

    private void playSound(String fname, String mformat) {
        Player p = null;
        try {
            // Any failure, including a missing resource or control, just leaves the sound
            // unplayed, and a player already created is closed.
            p = Manager.createPlayer(this.getClass().getResourceAsStream(fname), "audio/" + mformat);
            // The listener closes the player when playback reaches the end.
            p.addPlayerListener(this);
            p.realize();
            VolumeControl vc;
            vc = (VolumeControl) p.getControl("VolumeControl");
            // Sets the volume to 90 on the control's 0 to 100 scale before playback starts.
            vc.setLevel(90);
            p.prefetch();
            p.start();
        } catch (Throwable ex) {
            if (p != null) p.close();
        }
    }

    public final void playerUpdate(Player plyr, String string, Object object) {
        // Only the end-of-media event is handled, and closing the player there releases it after a
        // single play.
        if (string == PlayerListener.END_OF_MEDIA) {
            plyr.close();
        }
    }
}
