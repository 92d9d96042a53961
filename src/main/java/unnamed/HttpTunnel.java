/*
 * Carries typed request and reply messages between the app and a server over one of three
 * transports: HTTP polling, a held-open HTTP response stream (half duplex), or a raw socket that
 * starts with a hand-written HTTP request (full duplex). open negotiates the transport and session
 * id from the headers of a first HTTP response, then starts a PollThread that receives frames.
 * request encodes the parameters and sends a framed message. When a reply is expected, it waits
 * until decodeMessages stores the reply under its id; frames that nobody waits for go to the
 * inbox, which the constructor's thread hands to the screen one by one. Blocking connection steps
 * run on helper PollThreads so they can time out.
 */
package unnamed;

import com.dalnoren.whizzper.app.Whizzper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class HttpTunnel implements Runnable {
    /**
     * Receives unsolicited results through onIqResult and connection losses through
     * onConnectionLost.
     */
    private ContactsScreen screen;
    /**
     * Source of message ids; it starts at 1 and only nextRequestId advances it.
     */
    private int requestCounter = 1;
    /**
     * Ids of requests still waiting for a reply; decodeMessages uses it to choose between
     * responses and inbox, and it is always locked before responses when both are needed.
     */
    private Vector pendingIds = new Vector();
    /**
     * Replies keyed by Integer message id, each stored as {Short code, Integer flags, Object[][]
     * rows}; the waiting exchange removes its own entry.
     */
    private Hashtable responses = new Hashtable();
    /**
     * Messages nobody waits for, stored as {Short code, Integer id, Object[][] rows, Integer
     * flags}, consumed first in, first out by run.
     */
    private Vector inbox = new Vector();
    /**
     * Indexed by mode: 0 polling, 1 half duplex, 2 full duplex. The names are sent in
     * gp-connection and searched for in the server's gp-available-con header.
     */
    private static final String[] connectionModes = { "pooling", "halfduplex",
            "fullduplex" };
    /**
     * Same indexing as connectionModes.
     */
    private String[] urls = new String[3];
    private int connectTimeout;
    int readTimeout;
    /**
     * Milliseconds the polling loop sleeps after a round that returned 0; volatile because the
     * poll thread reads it.
     */
    volatile int retryDelay;
    private String version;
    private String brand;
    private String language;
    private String downloadId;
    /**
     * Session lock shared by sends, polling and close; null while no session is open.
     */
    private Object lock = null;
    public boolean connected;
    public Date connectedSince;
    public boolean gateway;
    /**
     * Current transport, an index into urls and connectionModes.
     */
    public int mode;
    /**
     * Sent as gp-sessionId; it is the empty string after close and while a connect request is
     * made.
     */
    private String sessionId = "";
    private PollThread pollThread;
    private StreamConnection streamConnection;
    private DataInputStream input;
    private DataOutputStream output;
    /**
     * These totals are estimates: header sizes are approximated and the server-reported
     * per-request overheads are added in.
     */
    public long bytesSent;
    public long bytesReceived;
    
    /**
     * Per-request overheads from gp-sendConstant and gp-receiveConstant; -1 means no connect
     * response has supplied them yet this session.
     */
    private long sendOverhead = -1;
    private long receiveOverhead = -1;
    /**
     * While true, the polling loop skips its request and only sleeps.
     */
    boolean closed = false;
    
    /**
     * Timeouts and retryDelay are in milliseconds. Construction does not connect; open must be
     * called before request.
     */
    public HttpTunnel(ContactsScreen screen, String pollingUrl, String halfDuplexUrl, String fullDuplexUrl, 
            int retryDelay, int connectTimeout, int readTimeout, String version, String brand, String language, String downloadId)
    {   
        this.urls[0] = pollingUrl;
        this.urls[1] = halfDuplexUrl;
        this.urls[2] = fullDuplexUrl;
        this.retryDelay = retryDelay;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.version = version;
        this.brand = brand;
        this.language = language;
        this.screen = screen;
        this.downloadId = downloadId; 
               
        // Starts run, the inbox dispatcher, which loops forever.
        new Thread(this).start();
    }
    
    public final Object[] request(short requestId, Object[][] parameters) throws IOException {
        // A positive requestId expects a reply and blocks until it arrives; zero or negative ids
        // are sent without waiting, and the call then returns null.
        return this.exchange(requestId, this.nextRequestId(), parameters, requestId > 0);
    }

    /**
     * Waits by checking the responses table every 700 ms; nothing ends the wait except the reply
     * arriving or connected turning false, which happens once close runs. The finally block turns
     * any exit while disconnected into EOFException, even when a reply was already taken. This
     * also covers the case where sendMessage returns silently because the session dropped.
     */
    private Object[] exchange(short requestId, int id, Object[][] parameters, boolean responseExpected) throws IOException {
    	
        if (!this.connected) {
            throw new EOFException();
        } else {
            Object[] responseData;
            try {
                Integer respIdInteger = new Integer(id);
                byte[] message = this.encodeMessage(requestId, id, parameters);
                // The id is registered before sending, so a fast reply decoded by the poll thread
                // is routed to responses and not to the inbox.
                if (responseExpected) {
                    synchronized(this.pendingIds) {
                        this.pendingIds.addElement(respIdInteger);
                    }
                }

                this.sendMessage(message);
                
                Object[] responseObject = null;
                if (responseExpected) {
                    while(true) {
                        // connected is rechecked every round under the lock; after a drop, fail
                        // has cleared the table and the reply can no longer appear, so this check
                        // is what ends the wait.
                        synchronized(this.responses) {
                            if (!this.connected) {
                                throw new EOFException();
                            }

                            responseObject = (Object[])this.responses.remove(respIdInteger);
                            if (responseObject != null) {
                                responseData = responseObject;
                                break;
                            }
                        }

                        try {
                            Thread.sleep(700L);
                        } catch (InterruptedException e) {
                            ;
                        }
                    }
                } else {
                    responseData = responseObject;
                }
            } finally {
                if (!this.connected) {
                    throw new EOFException();
                }
            }

            return responseData;
        }
    }

    /**
     * Synchronized so two concurrent callers never get the same id.
     */
    private synchronized int nextRequestId() {
        return this.requestCounter++;
    }

    /**
     * The layout is int id, short request id, short 0, byte rows, byte columns, one type byte per
     * column, then the values row by row. Column types come from the first row only, so every row
     * must hold the same classes in the same order. Counts are written as single bytes, so more
     * than 255 rows or columns do not survive. Example: {{"a", new Integer(5)}} gives a 10-byte
     * header, types 20 and 22, writeUTF "a" as 3 bytes, and 4 bytes for the int, 19 in all. A null
     * array encodes as the 10-byte header alone.
     */
    private byte[] encodeMessage(short requestId, int id, Object[][] parameters) throws IOException {
    	
        int rows = 0;
        int columns = 0;
        if (parameters != null) {
            rows = parameters.length;
            if (rows > 0) {
                columns = parameters[0].length;
            }
        }
        
        ByteArrayOutputStream byteOStream = new ByteArrayOutputStream();
        DataOutput output = new DataOutputStream(byteOStream);
        output.writeInt(id);
        output.writeShort(requestId);
        output.writeShort(0);
        output.writeByte(rows);
        output.writeByte(columns);
        
        byte[] columnTypes = new byte[columns];
        for(int i = 0; i < columns; ++i) {
            columnTypes[i] = typeCodeOf(parameters[0][i]);
            output.writeByte(columnTypes[i]);
        }

        for(int i = 0; i < rows; ++i) {
            for(int j = 0; j < columns; ++j) {
                Object value = parameters[i][j];
                switch (columnTypes[j]) {
                    case 20:
                        output.writeUTF((String)value);
                        break;
                    case 21:
                        output.writeShort(((Short)value).shortValue());
                        break;
                    case 22:
                        output.writeInt(((Integer)value).intValue());
                        break;
                    case 23:
                        output.writeLong(((Long)value).longValue());
                        break;
                    // typeCodeOf never yields codes 24, 25 or 27, and for them nothing is written.
                    case 24:
                    case 25:
                    case 27:
                    default:
                        break;
                    case 26:
                        output.writeLong(((Date)value).getTime());
                        break;
                    case 28:
                        output.writeBoolean(((Boolean)value).booleanValue());
                        break;
                    case 29:
                        // Byte arrays carry an int length prefix, which decodeMessages checks
                        // against the bytes left.
                        byte[] bytes = (byte[])value;
                        output.writeInt(bytes.length);
                        output.write(bytes);
                }
            }
        }
        
        return byteOStream.toByteArray();
    }

    /**
     * Maps a value to its wire type code. Null and any other class throw a RuntimeException, which
     * propagates out of request.
     */
    private static byte typeCodeOf(Object element) {
        if (element instanceof String) {
            return 20;
        } else if (element instanceof Short) {
            return 21;
        } else if (element instanceof Integer) {
            return 22;
        } else if (element instanceof Long) {
            return 23;
        } else if (element instanceof Date) {
            return 26;
        } else if (element instanceof Boolean) {
            return 28;
        } else if (element instanceof byte[]) {
            return 29;
        } else {
            throw new RuntimeException("Invalid Object instance for protocol");
        }
    }

    /**
     * Parses responseCount messages in the layout that encodeMessage writes, reading the second
     * field as a result code and the third as flags. Each message whose id is pending goes to
     * responses for its waiting exchange; every other message goes to the inbox. Any IOException,
     * including a body that ends early, closes the session and reports EOFException through fail.
     * Messages routed before the error stay where they were put.
     */
    private void decodeMessages(int responseCount, byte[] response) {
    	
        try {
            ByteArrayInputStream responseStream = new ByteArrayInputStream(response);
            DataInput responseDataInput = new DataInputStream(responseStream);
            int i = 0;

            while(true) {
                if (i >= responseCount) {
                    return;
                }

                int id = responseDataInput.readInt();
                Integer idInteger = new Integer(id);
                int respCode = responseDataInput.readShort();
                int flags = responseDataInput.readUnsignedShort();
                int rows = responseDataInput.readUnsignedByte();
                int cols = responseDataInput.readUnsignedByte();
                byte[] columnTypes = new byte[cols];
                responseDataInput.readFully(columnTypes);
                Object[][] parameters = new Object[rows][cols];

                for(int j = 0; j < rows; ++j) {
                    for(int k = 0; k < cols; ++k) {
                        switch (columnTypes[k]) {
                            case 20:
                                parameters[j][k] = responseDataInput.readUTF();
                                break;
                            case 21:
                                parameters[j][k] = new Short(responseDataInput.readShort());
                                break;
                            case 22:
                                parameters[j][k] = new Integer(responseDataInput.readInt());
                                break;
                            case 23:
                                parameters[j][k] = new Long(responseDataInput.readLong());
                                break;
                            case 24:
                            case 25:
                            case 27:
                            default:
                                break;
                            case 26:
                                parameters[j][k] = new Date(responseDataInput.readLong());
                                break;
                            case 28:
                                parameters[j][k] = new Boolean(responseDataInput.readBoolean());
                                break;
                            case 29:
                                int length = responseDataInput.readInt();
                                // A length that is negative or larger than the rest of the body is
                                // rejected before the array is allocated.
                                if (length < 0 || length > responseStream.available()) {
                                    throw new EOFException();
                                }
                                byte[] bytes = new byte[length];
                                responseDataInput.readFully(bytes);
                                parameters[j][k] = bytes;
                        }
                    }
                }

                // Removing the id here means a second reply with the same id goes to the inbox
                // instead.
                synchronized(this.pendingIds) {
                    if (this.pendingIds.contains(idInteger)) {
                        this.pendingIds.removeElement(idInteger);
                        synchronized(this.responses) {
                            this.responses.put(idInteger, new Object[] { new Short((short)respCode), new Integer(flags), parameters });
                        }
                    } else {
                        synchronized(this.inbox) {
                            this.inbox.addElement(new Object[] { new Short((short)respCode), new Integer(id), parameters, new Integer(flags) });
                        }
                    }
                }

                ++i;
            }
        } catch (IOException e) {
            this.close();
            this.fail(new EOFException());
        }
    }

    /**
     * Drops every pending wait, then reports to the screen on the calling thread. Waiting exchange
     * calls leave with EOFException once connected is false.
     */
    public final void fail(Throwable t) {
        synchronized(this.pendingIds) {
            this.pendingIds.removeAllElements();
            this.responses.clear();
        }

        this.screen.onConnectionLost(t);
    }

    /**
     * Delivers inbox messages to the screen in arrival order, checking once a second while the
     * inbox is empty. Only the code and the rows reach onIqResult. Anything the screen throws is
     * swallowed, so one failing message does not stop later deliveries.
     */
    public final void run() {
    	
        while(true) {
            while(true) {
                // wait forever until there is something to handle in the inbox
                synchronized(this.inbox) {
                    if (this.inbox.size() > 0) {
                        break;
                    }
                }
                
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    ;
                }
            }

            short respCode = 0;
            Object[][] parameters = null;
            synchronized(this.inbox) {
                Object[] message = (Object[])this.inbox.firstElement();
                this.inbox.removeElementAt(0);
                respCode = ((Short)message[0]).shortValue();
                parameters = (Object[][])message[2];
            }

            try {
                this.screen.onIqResult(respCode, parameters);
            } catch (Throwable e) {
                ;
            }
        }
    }

    /**
     * Does nothing when already connected. A connect request to the polling url starts the
     * session. Only when gp-wap-gateway is exactly "false" does it try full duplex and then half
     * duplex, each only if gp-available-con lists it, so that header must be present in that case;
     * otherwise gateway is set and polling stays. Errors from the first request propagate and
     * leave connected false.
     */
    public final void open() throws IOException {
    	
        if (!this.connected) {
            // A fresh lock for each session; sendMessage, the poll thread and close all
            // synchronize on it.
            this.lock = new Object();
            this.bytesReceived = 0L;
            this.bytesSent = 0L;
            this.receiveOverhead = -1L;
            this.sendOverhead = -1L;
            this.mode = 0;
            HttpConnection connection = openHttp(this.urls[0], connectTimeout);
            // Keeps the polling session's id, because openHttp for half duplex overwrites it, and
            // it is needed to close that session or to fall back to it.
            String sessionId = this.sessionId;
            
            String gatewayHeader = connection.getHeaderField("gp-wap-gateway");
            String modesHeader = connection.getHeaderField("gp-available-con");
            
            if ("false".equals(gatewayHeader)) {
                boolean useSockets = false;

                if (modesHeader.indexOf(connectionModes[2]) != -1) {
                    try {
                        this.mode = 2;
                        // Full duplex sends this.sessionId, still the polling session's id, in its
                        // own gp-sessionId header.
                        this.connectFullDuplex();
                        useSockets = true;
                    } catch (Throwable e) {
                        ;
                    }
                }

                if (!useSockets) {
                    if (modesHeader.indexOf(connectionModes[1]) != -1) {
                        // try half duplex
                        try {
                            this.mode = 1;
                            // Half duplex is a new session: openHttp clears the id and takes a new
                            // one from this response, whose body the poll thread then reads as a
                            // stream of frames.
                            streamConnection = this.openHttp(this.urls[1], this.readTimeout);
                            this.input = streamConnection.openDataInputStream();
                            useSockets = true;
                        } catch (Throwable e) {
                            ;
                        }

                        if (!useSockets) {
                            // fall back to polling
                            this.mode = 0;
                            // Puts back the polling id that openHttp cleared.
                            this.sessionId = sessionId;
                        }
                    }   
                }
            } else {
                this.gateway = true;
            }

            connection.close();
            // After moving to a stream transport, the polling session is ended with a close
            // request sent under its own id, and then the new transport's id is restored.
            if (this.mode != 0) {
                String oldSessionId = this.sessionId;
                this.sessionId = sessionId;
                this.probe(this.urls[0]);
                this.sessionId = oldSessionId;
            }

            // The arguments are the mode, the session lock and the input stream; the stream is
            // only read in modes 1 and 2.
            this.pollThread = new PollThread(this, 2, new Object[] { new Integer(this.mode), this.lock, this.input });
            this.connected = true;
            this.connectedSince = new Date();
        }
    }

    /**
     * The poll thread is cancelled first, so when closing the streams makes its read fail it exits
     * quietly instead of calling close and fail again. Close errors, including null streams in
     * polling mode, are ignored.
     */
    public final void close() {
    	
        if (this.connected) {
            this.pollThread.cancel();

            try {
                this.output.close();
            } catch (Throwable e) {
                ;
            }
            

            try {
                this.input.close();
            } catch (Throwable e) {
                ;
            }

            try {
                this.streamConnection.close();
            } catch (Throwable e) {
                ;
            }

            this.connected = false;
            this.gateway = false;
            this.pollThread = null;
            if (this.mode != 2) {
                // The close request is sent under the session lock so it never interleaves with a
                // poll or a send. Monitors are reentrant, so this also works when close is
                // reached from sendMessage or the poll thread while they hold the lock.
                synchronized(this.lock) {
                    try {
                        this.probe(this.currentUrl());
                    } catch (Throwable e) {
                        ;
                    }

                }
            }

            this.lock = null;
            this.sessionId = "";
        }
    }

    /**
     * Sends a request with no body, gp-connection set to close and the current session id, which
     * ends a session; the response itself is not read.
     */
    private void probe(String url) throws IOException {
        HttpConnection connection = this.httpRequest(null, url, new Boolean(false), false, this.readTimeout);
        connection.close();
    }

    /**
     * Runs one operation on a new PollThread and checks it every 500 ms under that thread's
     * monitor. A result wins over an error. Runtime and IO exceptions are rethrown as they are,
     * and any other error is wrapped in an IOException with its message. Once more than timeout ms
     * have passed, it cancels the task and returns null, which each caller turns into its own
     * failure. The wait can overrun by up to one sleep.
     */
    private Object awaitTask(int operation, Object[] parameters, int timeout) throws IOException {
    	
        PollThread pt = new PollThread(this, operation, parameters);
        long start = System.currentTimeMillis();

        while(true) {
            synchronized(pt) {
                Object result;
                if ((result = pt.result) != null) {
                    return result;
                }

                Throwable error;
                if ((error = pt.error) != null) {
                    if (error instanceof RuntimeException) {
                        throw (RuntimeException)error;
                    }

                    if (error instanceof IOException) {
                        throw (IOException)error;
                    }

                    throw new IOException(error.getMessage());
                }

                if (System.currentTimeMillis() - start > timeout) {
                    pt.cancel();
                    return null;
                }
            }

            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                ;
            }
        }
    }

    /**
     * A timed-out open becomes ConnectionNotFoundException, which httpRequest and
     * connectFullDuplex retry like any other IO error.
     */
    private Connection openConnection(String url, int timeoutMillis) throws IOException {
        
        Object result;
        if ((result = this.awaitTask(0, new Object[] { url }, timeoutMillis)) == null) {
            throw new ConnectionNotFoundException();
        } else {
            return (Connection)result;
        }
    }

    /**
     * Returns -1 when writing the body or reading the status takes longer than readTimeout;
     * httpRequest stops retrying on that value.
     */
    private int postAndGetStatus(HttpConnection connection, byte[] content) throws IOException {
        
        Object result;
        if ((result = this.awaitTask(1, new Object[] { connection, content }, this.readTimeout)) == null) {
            return -1;
        } else {
            return ((Integer)result).intValue();
        }
    }

    private static String toSocketUrl(String url) {
        url = Whizzper.replaceAllOccurrences(url, "http://", "");
        int slash;
        if ((slash = url.indexOf("/")) != -1) {
            url = url.substring(0, slash);
        }

        return "socket://" + url;
    }

    /**
     * Null for any mode outside 0 to 2.
     */
    String currentUrl() {
        if (0 == this.mode) {
            return this.urls[0];
        } else if (1 == this.mode) {
            return this.urls[1];
        } else {
            return 2 == this.mode ? this.urls[2] : null;
        }
    }

    /**
     * Reads lines until the first empty one. The first line is the status line, and its second
     * space-separated field is stored under RESPONSE_CODE, so "HTTP/1.1 200 OK" gives "200". Later
     * lines are stored under their lower-cased name. Every line adds its length plus 2, for the
     * line ending, to bytesReceived.
     */
    private Hashtable readHeaders(InputStream inputStream) throws IOException {
    	
        Hashtable headers = new Hashtable();

        int i = 0;
        while(true) {
            String header = Whizzper.readLine(inputStream);
            this.bytesReceived += header.length() + 2;
            header = header.trim();
            if (i == 0) {
                headers.put("RESPONSE_CODE", Whizzper.splitString(header, ' ')[1]);
            } else {
                if (header.length() == 0) {
                    return headers;
                }

                String[] parts = Whizzper.splitString(header, ':');
                headers.put(parts[0].toLowerCase(), parts[1].trim());
            }
            ++i;
        }
    }

    /**
     * Opens a raw socket and writes an HTTP POST by hand, so the same socket can carry frames in
     * both directions. Up to three attempts are made: any IO error, a non-200 status included,
     * starts the next attempt, and after the third the last error is thrown. On success, output
     * and input stay open for sendMessage and the poll thread.
     */
    private void connectFullDuplex() throws IOException {
    	
        String url = toSocketUrl(this.urls[2]);
        IOException exception = null;
        int i = 0;

        while(i < 3) {
            try {
                streamConnection = (StreamConnection)this.openConnection(url, this.readTimeout);
                this.output = streamConnection.openDataOutputStream();
                this.input = streamConnection.openDataInputStream();
                String userAgent = Whizzper.getProperty("User-Agent");
                // When Whizzper.getProperty returns null, one is built from system properties. For
                // example, platform X, configuration C and profiles "P1 P2" give "X
                // Configuration/C Profile/P1 Profile/P2".
                if (userAgent == null) {
                    String platform;
                    if ((platform = System.getProperty("microedition.platform")) == null) {
                        platform = "";
                    }

                    String profiles = System.getProperty("microedition.profiles");
                    String[] profilesArray = new String[0];
                    if (profiles != null) {
                        profilesArray = Whizzper.splitByDelimiter(profiles, " ");
                    }

                    userAgent = platform + " " + "Configuration/" + System.getProperty("microedition.configuration");

                    for(int j = 0; j < profilesArray.length; ++j) {
                        userAgent = userAgent + " Profile/" + profilesArray[j];
                    }
                }

                // The Content-Length of Integer.MAX_VALUE leaves the body open for the frames that
                // sendMessage writes later on this socket.
                byte[] request = ("POST " + this.urls[2] + " HTTP/1.1" + "\r\n" + "Host: 127.0.0.1" + "\r\n" + "gp-connection" + ": " + "connect-fullduplex" + 
                        "\r\n" + "Accept: " + "application/octet-stream" + "\r\n" + "Content-Length: " + Integer.MAX_VALUE + "\r\n" 
                        + "ver: " + this.version + "\r\n" + "brand: " + this.brand + "\r\n" + "lang: " + this.language + "\r\n" 
                        + "whizzper-downloadid: " + this.downloadId + "\r\n" + "gp-sessionId" + ": " + this.sessionId + "\r\n" + "user-agent: " 
                        + userAgent + "\r\n" + "\r\n").getBytes();
                this.output.write(request);
                this.output.flush();
                this.bytesSent += request.length;

                if (Integer.parseInt((String)this.readHeaders(this.input).get("RESPONSE_CODE")) != 200) {
                    throw new ConnectionNotFoundException();
                }

                return;
            } catch (IOException e) {
                exception = e;
                ++i;
            }
        }
        
        throw exception;
    }

    /**
     * Clears the session id so that none is sent, then makes a connect request; httpRequest stores
     * the id the server returns.
     */
    private HttpConnection openHttp(String url, int timeoutMillis) throws IOException {
        this.sessionId = "";
        return this.httpRequest(null, url, new Boolean(true), true, timeoutMillis);
    }

    /**
     * Sends one request and returns the still-open connection on status 200. newSession selects
     * the kind of request. Null is ordinary traffic that names the current mode. True is a
     * connect-<mode> request without a session id that reads the new id and the overhead headers.
     * False is a close request with the session id. An empty body means GET, any other means POST.
     * With forceAwaitTask, the write and the status read run on a PollThread bounded by
     * readTimeout; otherwise they block this thread.
     */
    HttpConnection httpRequest(byte[] content, String url, Boolean newSession, boolean forceAwaitTask, int timeoutMillis) throws IOException {
    	
        if (content == null) {
            content = new byte[0];
        }
        
        IOException e = null;
        HttpConnection connection = null;
        // timestamp parameter keeps proxies from caching the request
        url = url + "?j=" + Long.toString(System.currentTimeMillis(), 16);
        int i = 0;
        
        // Up to three attempts are made. An IO error, including the EOFException thrown below for
        // a non-200 status, leads to another try. A -1 status from a timed-out post ends the loop
        // at once with ConnectionNotFoundException. The last error is thrown.
        while(i < 3) {
            try {
                connection = (HttpConnection)this.openConnection(url, timeoutMillis);
                String method = "GET";
                if (content.length > 0) {
                    method = "POST";
                }

                connection.setRequestMethod(method);
                if (newSession == null || !newSession.booleanValue()) {
                    connection.setRequestProperty("gp-sessionId", this.sessionId);
                    // Each header is estimated as name plus value plus 4 bytes for the separator
                    // and line ending; Content-Length counts as 18, its 14-character name plus 4,
                    // plus the digits.
                    this.bytesSent += "gp-sessionId".length() + 4 + this.sessionId.length();
                }

                String lengthString = "" + content.length;
                if (content.length > 0) {
                    connection.setRequestProperty("Content-Length", lengthString);
                    this.bytesSent += 18 + lengthString.length();
                }

                connection.setRequestProperty("gp-lenght", "" + content.length);
                this.bytesSent += "gp-lenght".length() + 4 + lengthString.length();
                String connectionMode = connectionModes[this.mode];
                if (newSession != null) {
                    if (newSession.booleanValue()) {
                        connectionMode = "connect-" + connectionMode;
                    } else {
                        connectionMode = "close";
                    }
                }

                connection.setRequestProperty("gp-connection", connectionMode);
                this.bytesSent += "gp-connection".length() + 4 + connectionMode.length();
                connection.setRequestProperty("ver", this.version);
                connection.setRequestProperty("brand", this.brand);
                connection.setRequestProperty("lang", this.language);
                connection.setRequestProperty("whizzper-downloadid", this.downloadId);
                connection.setRequestProperty("Accept", "application/octet-stream");
                connection.setRequestProperty("Accept-Charset", "");

                // Added only once a connect response has reported the overhead; open resets both
                // values to -1.
                if (this.sendOverhead != -1L) {
                    this.bytesSent += this.sendOverhead;
                }

                int responseCode;
                if (forceAwaitTask) {
                    responseCode = this.postAndGetStatus(connection, content);
                } else {
                    if (content.length > 0) {
                        OutputStream os = connection.openOutputStream();
                        os.write(content);
                        os.close();
                    }

                    responseCode = connection.getResponseCode();
                }

                if (this.receiveOverhead != -1L) {
                    this.bytesReceived += this.receiveOverhead;
                }

                this.bytesReceived += 18 + ("" + connection.getLength()).length();
                if (responseCode != 200) {
                    if (responseCode == -1) {
                        e = new ConnectionNotFoundException();
                        break;
                    }
                    
                    try {
                        connection.close();
                    } catch (Throwable closeError) {
                    }

                    throw new EOFException("Response status: " + responseCode);
                }

                // A connect response must carry all six gp- headers, and both constants must parse
                // as long. They set sessionId and the two overheads, which are also counted once
                // here for this request.
                if (newSession != null && newSession.booleanValue()) {
                    this.sessionId = connection.getHeaderField("gp-sessionId");
                    this.bytesReceived += "gp-sessionId".length() + this.sessionId.length() + 4;
                    this.bytesReceived += "gp-connection".length() + connection.getHeaderField("gp-connection").length() + 4;
                    this.bytesReceived += "gp-wap-gateway".length() + connection.getHeaderField("gp-wap-gateway").length() + 4;
                    this.bytesReceived += "gp-available-con".length() + connection.getHeaderField("gp-available-con").length() + 4;
                    String sendConstant;
                    this.bytesReceived += "gp-sendConstant".length() + (sendConstant = connection.getHeaderField("gp-sendConstant")).length() + 4;
                    this.sendOverhead = Long.parseLong(sendConstant);
                    String receiveConstant;
                    this.bytesReceived += "gp-receiveConstant".length() + (receiveConstant = connection.getHeaderField("gp-receiveConstant")).length() + 4;
                    this.receiveOverhead = Long.parseLong(receiveConstant);
                    this.bytesSent += this.sendOverhead;
                    this.bytesReceived += this.receiveOverhead;
                }
                
                return connection;
            } catch (IOException ex) {
                e = ex;
                ++i;
            }
        }
        
        throw e;
    }

    /**
     * Reads one frame as sendMessage builds it: a 255 marker, with any bytes before it skipped and
     * counted; an int size, which must be at least 6; an int that must be 0; a byte message count;
     * a byte of flags; then size - 6 bytes of messages. The 11 counted bytes are the marker and
     * the fixed fields, so a frame carrying 20 message bytes has size 26 and 31 bytes in all. A
     * nonzero second int fails and closes the session and returns 0. Returns the flags byte.
     */
    public final int readMessage(DataInput responseDataInput) throws IOException {
    	
        // skip to the start marker
        while (responseDataInput.readUnsignedByte() != 255) {
            ++this.bytesReceived;
        }

        int messageSize = responseDataInput.readInt();
        if (messageSize < 6) {
            throw new EOFException();
        }
        if (responseDataInput.readInt() != 0) {
            this.fail(new EOFException());
            this.close();
            return 0;
        } else {
            int responseCount = responseDataInput.readUnsignedByte();
            int flags = responseDataInput.readUnsignedByte();
            this.bytesReceived += 11L;
            byte[] response = readBytes(responseDataInput, messageSize - 6);
            this.bytesReceived += response.length;

            try {
                this.decodeMessages(responseCount, response);
            } catch (Throwable e) {
                this.fail(e);
            }

            return flags;
        }
    }

    /**
     * Reads exactly length bytes in chunks of at most 4096, so memory grows with the data actually
     * read and not with the declared size. For example, 10000 is read as 4096, 4096 and then 1808.
     * A stream that ends early throws EOFException from readFully, and 0 yields an empty array.
     */
    private static byte[] readBytes(DataInput in, int length) throws IOException {
        byte[] chunk = new byte[Math.min(length, 4096)];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = remaining < chunk.length ? remaining : chunk.length;
            in.readFully(chunk, 0, n);
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    /**
     * Wraps one message in a frame of 255, int 6 + length, int 0, byte 1 for one message, byte 0
     * for flags, then the message, and sends it under the session lock so that sends and polling
     * rounds never overlap. In full duplex the frame goes straight onto the socket. Otherwise it
     * is POSTed, and the response body is read as a frame, which can carry replies. Any IO error
     * closes the session and is rethrown.
     */
    private void sendMessage(byte[] message) throws IOException {
    	
        synchronized(this.lock) {
            // When the session has already dropped, fail is reported and nothing is sent.
            if (!this.connected) {
                this.fail(new EOFException());
                return;
            } else {
                ByteArrayOutputStream byteOStream = new ByteArrayOutputStream(message.length + 11);
                DataOutputStream dataOStream = new DataOutputStream(byteOStream);
                dataOStream.writeByte(255);
                dataOStream.writeInt(6 + message.length);
                dataOStream.writeInt(0);
                dataOStream.writeByte(1);
                dataOStream.writeByte(0);
                dataOStream.write(message);
                message = byteOStream.toByteArray();

                try {
                    if (this.mode == 2) {
                        this.output.write(message);
                        this.output.flush();
                        this.bytesSent += message.length;
                    } else {
                        HttpConnection connection = this.httpRequest(message, this.currentUrl(), null, false, this.readTimeout);
                        this.readResponseMessage(connection);
                    }

                } catch (IOException e) {
                    this.close();
                    throw e;
                }
            }
        }
    }

    /**
     * Reads a whole response body and passes it to readMessage, returning its flags, or 0 for an
     * empty body; the connection is closed in every case.
     */
    int readResponseMessage(HttpConnection connection) throws IOException {
    	
        byte[] message = null;

        try {
            long length;
            if ((length = connection.getLength()) < 0L) {
                // without a content length the body is not read
                return 0;
            }
            
            InputStream is;
            
            message = Whizzper.readStreamBytes(is = connection.openInputStream());
            is.close();
        } finally {
            connection.close();
        }

        return message != null && message.length != 0 ? this.readMessage(new DataInputStream(new ByteArrayInputStream(message))) : 0;
    }
}
