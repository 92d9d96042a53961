/*
 * Runs one blocking network step on its own thread, so HttpTunnel can stop waiting on it. Task 0
 * opens a connection, task 1 writes a body and reads the status, and task 2 is the session's
 * receive loop. Tasks 0 and 1 publish result or error for awaitTask to poll, and cancel marks the
 * thread stopped so that late results are discarded or closed. Task 2 takes {mode, session lock,
 * input stream}: in polling mode it issues requests under the lock, and otherwise it blocks
 * reading frames.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class PollThread extends Thread {
    private int task;
    private Object[] args;
    /**
     * Set only by cancel; volatile because the receive loop reads it without holding the monitor.
     */
    private volatile boolean stop;
    public Object result;
    public Throwable error;
    private final HttpTunnel parent;

    public PollThread(HttpTunnel parent, int task, Object[] args) {
        this.parent = parent;
        this.stop = false;
        this.error = null;
        this.task = task;
        this.args = args;
        // Starts itself, so the task is already running when the constructor returns.
        this.start();
    }

    public final void run() {
    	
        switch(this.task) {
            case 0:
                try {
                    this.result = Connector.open((String)this.args[0]);
                    // If awaitTask gave up while the open was blocked, nobody will use this
                    // connection, so it is closed here.
                    synchronized(this) {
                        if (this.stop) {
                            try {
                                ((Connection)this.result).close();
                            } catch (Throwable e) {
                                ;
                            }
                        }
                    }
                } catch (Throwable e) {
                    this.error = e;
                }
                break;
            case 1:
                HttpConnection connection = (HttpConnection)this.args[0];
                byte[] content = (byte[])this.args[1];

                try {
                    if (content.length > 0) {
                        OutputStream os = connection.openOutputStream();
                        os.write(content);
                        os.close();
                    }

                    int responseCode = connection.getResponseCode();
                    // Checked under the monitor that cancel and awaitTask take, so a status
                    // arriving after a timeout is not reported.
                    synchronized(this) {
                        if (!this.stop) {
                            this.result = new Integer(responseCode);
                        }

                        if (responseCode != 200) {
                            try {
                                connection.close();
                            } catch (Throwable e) {
                                ;
                            }
                        }
                    }
                } catch (Throwable e) {
                    this.error = e;
                }
                break;
            case 2:
                try {
                    while(true) {
                        if (this.stop) {
                            return;
                        }

                        // Mode 0 polls over HTTP; modes 1 and 2 block on the session's input
                        // stream.
                        if (((Integer)this.args[0]).intValue() == 0) {
                            int processed = 0;
                            HttpConnection pollConnection;
                            // Polling takes the session lock so it never overlaps a send. Stop is
                            // checked again inside the lock because close may have cancelled
                            // while this thread waited.
                            synchronized(this.args[1]) {
                                if (!this.parent.closed) {
                                    if (this.stop) {
                                        break;
                                    }

                                    pollConnection = this.parent.httpRequest(null, this.parent.currentUrl(), null, false, this.parent.readTimeout);
                                    processed = this.parent.readResponseMessage(pollConnection);
                                }
                            }

                            // A round that returns 0, meaning no length, an empty body or flags 0,
                            // waits retryDelay; any nonzero flags make the next poll start
                            // immediately.
                            if (processed == 0) {
                                try {
                                    Thread.sleep(this.parent.retryDelay);
                                } catch (InterruptedException e) {
                                    ;
                                }
                            }
                        } else {
                            this.parent.readMessage((DataInputStream)this.args[2]);
                        }
                    }
                } catch (Throwable e) {
                    Throwable t = e;
                    // After cancel, the error comes from close shutting the streams and is
                    // dropped. Otherwise the session is closed and reported, with IO errors turned
                    // into EOFException.
                    if (!this.stop) {
                        this.parent.close();
                        if (t instanceof IOException) {
                            t = new EOFException(t.toString());
                        }

                        try {
                            this.parent.fail(t);
                        } catch (Throwable ignored) {
                            ;
                        }
                    }
                }
        }

    }

    /**
     * Clearing args drops this thread's references to the connection, lock and stream.
     */
    public final synchronized void cancel() {
        this.stop = true;
        this.args = null;
    }
}
