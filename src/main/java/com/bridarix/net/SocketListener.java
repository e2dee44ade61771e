/*
 * Carries XML messages over a CryptoSocket, one framed message at a time. start launches a thread
 * whose loop reads each message into dataInput, parses it as a Tag and passes it to
 * messageReceived; subclasses override that method and connectionFailed. send turns a Tag into
 * text and writes it through dataOutput. A socket must be attached by the constructor, setSocket
 * or connect before anything is read or sent. shutdown sets the flag and closes the socket to end
 * the loop.
 */
package com.bridarix.net;

import com.bridarix.util.DataStream;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.net.InetAddress;

public class SocketListener implements Runnable {

    protected CryptoSocket socket;
    protected CryptoInputStream inputStream;
    protected CryptoOutputStream outputStream;
    protected Thread    thread;
    /**
     * Volatile so the reading thread sees a shutdown requested from another thread.
     */
    protected volatile boolean shutdownRequested;
    protected DataStream    dataInput;
    protected DataStream    dataOutput;

    public SocketListener() {}

    public SocketListener(CryptoSocket socket) throws IOException {
        this.socket = socket;
        init();
    }

    private void init() throws IOException {
        // The stream wrappers are fetched once and kept, so a cipher must be set on these fields
        // to take effect.
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();

        dataInput = new DataStream();
        dataOutput = new DataStream();
    }

    public void setSocket(CryptoSocket socket) throws IOException {
        this.socket = socket;
        init();
    }

    public void connect(String address, int port) throws IOException {
        connect(InetAddress.getByName(address), port);
    }

    public void connect(InetAddress address, int port) throws IOException {
        // Meant only for a listener with no socket yet; the assertion is checked only when
        // assertions are enabled.
        assert socket == null;
        socket = new CryptoSocket(address, port);
        init();
    }

    public void close() {
        if (socket != null)
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    /**
     * Reads and dispatches incoming messages until a shutdown is requested
     * or the connection fails.
     */
    public void listener() {
        assert socket != null;
        // Closing the socket in shutdown makes a blocked read fail; the flag then stops that
        // failure from being reported as a lost connection.
        while (!shutdownRequested) {
            try {
                dataInput.getMessage(inputStream);
                messageReceived();
            }
            catch (IOException exception) {
                if (!shutdownRequested)
                    connectionFailed(exception);
                break;
            }
        }
        // Clearing the thread lets start be called again later.
        thread = null;
    }

    public void run() { listener(); }

    public void connectionFailed (IOException exception) {
    }

    public Tag getXmlMessage () throws IOException {
        // Reads on the caller's thread, from the same stream and buffer the listener loop uses.
        dataInput.getMessage(inputStream);
        Tag tag = new Tag();
        try {
            tag.parse(dataInput.readString());
        } catch (XmlException e) {
            throw new IOException(e.getMessage());
        }
        return tag;
    }

    public void messageReceived() throws IOException {
        String string = "";
        try {
            Tag tag = new Tag();
            string = dataInput.readString();
            tag.parse(string);
            messageReceived(tag);
        }
        catch (XmlException exception) {
            // On a parse error the raw text is printed, then rethrown as an IOException, which
            // ends the listener loop.
            System.out.println(string);
            throw new IOException(exception.getMessage());
        }
    }

    /**
     * Ignores the message by default; subclasses override this to handle it.
     */
    public void messageReceived(Tag tag) {}

    public Tag getXml() throws IOException {
        try {
            dataInput.getMessage(inputStream);
            Tag tag = new Tag();
            tag.parse(dataInput.readString());
            return tag;
        }
        catch (XmlException exception) {
            throw new IOException(exception.getMessage());
        }
    }

    public void start() {
        // Allows only one reading thread at a time.
        if (thread != null)
            throw new IllegalStateException("SocketLister is already active");
        shutdownRequested = false;
        thread = new Thread(this, "SocketListener");
        thread.start();
    }

    public void shutdown() {
        shutdownRequested = true;
        close();
    }

    /**
     * Synchronized so two threads sending at once cannot mix their messages in the shared
     * dataOutput.
     */
    public synchronized void send(Tag xml) throws IOException {
        String string = xml.toString();
        dataOutput.write(string);
        dataOutput.send(outputStream);
    }

}
