/*
 * Tests SocketListener over a loopback CryptoServerSocket connection with RC4 set on both
 * directions, UTFConversions.encode against the JDK's UTF-8, and the length-prefixed reads of
 * CryptoInputStream.readMessage and DataStream.getMessage. The round trip sends numbered Tag
 * messages from a client to a started peer whose messageReceived fills a queue. It checks their
 * order and text, then reads the peer's reply directly with the client's getXmlMessage. The
 * framing test uses trickle, a stream that yields at most one byte per read.
 */
package com.bridarix.net;

import static org.junit.jupiter.api.Assertions.*;

import com.bridarix.security.CipherRC4;
import com.bridarix.util.DataStream;
import com.bridarix.util.UTFConversions;
import com.bridarix.xml.Tag;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SocketListenerTest {

    @Test
    void rc4MessagesArriveWholeAndInOrder() throws Exception {
        byte[] key = "session key".getBytes();
        BlockingQueue<Tag> received = new LinkedBlockingQueue<>();
        try (CryptoServerSocket server = new CryptoServerSocket()) {
            // Port 0 lets the system choose a free port, read back with getLocalPort.
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            SocketListener client = new SocketListener();
            client.connect(InetAddress.getLoopbackAddress(), server.getLocalPort());
            SocketListener peer = new SocketListener(server.acceptCryptoSocket()) {
                @Override
                public void messageReceived(Tag tag) {
                    received.add(tag);
                }
            };
            // Each stream gets its own RC4 instance from the same key, so the two ends of one
            // direction start the keystream at the same point; a shared instance would advance for
            // both directions.
            client.outputStream.encrypt(new CipherRC4(key));
            peer.inputStream.encrypt(new CipherRC4(key));
            client.inputStream.encrypt(new CipherRC4(key));
            peer.outputStream.encrypt(new CipherRC4(key));
            // Started after all four ciphers are set, so the peer reads nothing before decryption
            // is in place.
            peer.start();

            // Non-ASCII characters including a surrogate pair, plus XML-special characters,
            // repeated to well over 250 KB once encoded, forcing messages far larger than one
            // read.
            String big = "\u00e9\u4e2d\ud83d\ude00 <&>".repeat(20000);
            for (int n = 0; n < 50; ++n) {
                Tag tag = new Tag("Message");
                tag.addAttribute("Seq", n);
                // Messages 0, 10, 20, 30 and 40 carry the large text; the rest are short.
                tag.setText(n % 10 == 0 ? big : "text " + n);
                client.send(tag);
            }
            for (int n = 0; n < 50; ++n) {
                // The timeout makes a lost message fail the test instead of hanging it.
                Tag tag = received.poll(10, TimeUnit.SECONDS);
                assertNotNull(tag, "message " + n);
                assertEquals(n, tag.getIntAttribute("Seq"));
                assertEquals(n % 10 == 0 ? big : "text " + n, tag.getText());
            }

            Tag reply = new Tag("Reply");
            reply.addAttribute("text", "done");
            peer.send(reply);
            // The client was never started, so its reply is read on this thread.
            assertEquals("done", client.getXmlMessage().getAttribute("text"));
            client.close();
            peer.close();
        }
    }

    @Test
    void textIsSentAsUtf8() {
        String text = "\u00e9\u4e2d\ud83d\ude00";
        // The surrogate pair must come out as one four-byte sequence, as the JDK encoder produces.
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), UTFConversions.encode(text));
    }

    /** The bytes as a connection that hands over one byte per read. */
    private static CryptoInputStream trickle(byte... bytes) {
        // Reads return at most one byte and available reports none, so the reader must loop over
        // short reads until the stated length is filled.
        return new CryptoInputStream(new ByteArrayInputStream(bytes) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }

            public synchronized int available() {
                return 0;
            }
        });
    }

    @Test
    void messagesAreReadByTheBytesThatArrive() throws Exception {
        // A four-byte big-endian length of 3 followed by exactly three bytes.
        assertEquals("abc", new String(trickle(new byte[] {0, 0, 0, 3, 'a', 'b', 'c'}).readMessage()));
        // a length far beyond what follows ends the message at the end of the stream
        byte[] huge = {0x7f, (byte) 0xff, (byte) 0xff, (byte) 0xff, 'a'};
        assertThrows(IOException.class, () -> trickle(huge).readMessage());
        // DataStream.getMessage must fail the same way on the same truncated input.
        assertThrows(IOException.class, () -> new DataStream().getMessage(trickle(huge)));
    }
}
