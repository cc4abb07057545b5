/*
 * Checks LinkSession end to end. The test JVM hosts or joins, and a child JVM running this class's
 * main plays the other side over the same emulator. The emulator starts once, on a free port,
 * before any session is built. The child reports each step as a stdout line prefixed "PEER ",
 * which a daemon thread queues for the test to take with a timeout, so both sides' steps are
 * checked in order. The test expects status 0 closed, 1 hosting, 2 searching, 3 connected, and 4
 * failed or lost.
 */
import app.util.LinkSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * LinkSession over BlueCove's emulated Bluetooth: the emulator server (EmuServer) runs in this JVM,
 * this JVM is one phone and a child JVM ({@link #main}) the other; BlueCove gives each JVM one device.
 */
public class LinkSessionTest {
    static final String UUID = "E62D5A60FFF311DC95FF0800200C9A66";
    static int port;
    static Process peer;

    @BeforeClass
    public static void startEmulator() throws Exception {
        // Binding port 0 lets the OS pick a free port, and closing it again lets the emulator bind
        // that port itself.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        com.intel.bluetooth.emu.EmuServer.main(new String[] {"--port", "" + port});
        // This throwaway connection throws unless the emulator is accepting on the port, so a
        // broken setup stops here rather than inside a test.
        new Socket("localhost", port).close();
        // Set before any LinkSession is built in this JVM; the child JVM gets the same two values
        // as -D flags.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", "" + port);
    }

    @AfterClass
    public static void stopPeer() {
        if (peer != null) peer.destroy();
    }

    @Test
    public void hostAndJoinExchangeFramedMessagesUntilThePeerCloses() throws Exception {
        LinkSession host = new LinkSession(UUID);
        // The status is already 1 right after host(), but the connection comes later, so the test
        // polls for 3 below.
        host.host();
        assertEquals("hosting", 1, host.getStatus());
        BlockingQueue<String> peerSays = startPeer();
        // The child prints its status right after join() and again once it leaves 2, so the first
        // two entries are "status 2" and then "status 3".
        assertEquals("joiner searching", "status 2", next(peerSays));
        assertEquals("joiner connected", "status 3", next(peerSays));
        waitWhile(host, 1, 10000);
        assertEquals("host connected", 3, host.getStatus());
        assertFalse(host.hasMessage());

        host.writeType(5);
        host.writeInt(42);
        host.writeInt(-1);
        host.send();
        assertEquals("peer got", "got 5 42 -1", next(peerSays));

        // "sent" means the peer has sent both replies: the type-6 echo and the type-7 message.
        assertEquals("sent", next(peerSays));
        waitForMessage(host);
        // Gives the second reply time to arrive, so hasMessage is still true after the first reply
        // is consumed.
        Thread.sleep(300);
        assertEquals("echo first", 6, host.readType());
        // Ints are read between beginRead and endRead, and endRead makes the next queued message
        // current.
        host.beginRead();
        assertEquals(42, host.readInt());
        assertEquals(-1, host.readInt());
        host.endRead();
        assertTrue("second message queued", host.hasMessage());
        assertEquals(7, host.readType());
        // readType does not consume the message, so a second call still yields 7.
        assertEquals("readType peeks", 7, host.readType());
        host.beginRead();
        assertEquals(-5, host.readInt());
        assertEquals(0, host.readInt());
        assertEquals(123456, host.readInt());
        host.endRead();
        assertFalse(host.hasMessage());

        host.writeType(9);
        host.send();
        assertEquals("peer closed", "status 0", next(peerSays));
        waitWhile(host, 3, 3000); // the peer JVM lives on for 5 s: its close() must end the link
        // Either 0 or 4 is accepted as the host's view of the lost link.
        int lost = host.getStatus();
        assertTrue("host sees the link lost: " + lost, lost == 0 || lost == 4);
        host.close();
        assertEquals(0, host.getStatus());
        // The child exits by itself after its 5 s sleep, and exit code 0 shows that its main ran
        // to the end.
        assertTrue(peer.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, peer.exitValue());
    }

    @Test
    public void joinWithNobodyHostingFails() throws Exception {
        // No host is started here, so the joiner searches (2) and should end at 4, within up to 60
        // s.
        LinkSession join = new LinkSession(UUID);
        join.join();
        assertEquals("searching", 2, join.getStatus());
        waitWhile(join, 2, 60000);
        assertEquals("failed", 4, join.getStatus());
        join.close();
        assertEquals(0, join.getStatus());
    }

    /** The other phone: joins, echoes the first message as type+1 and sends type 7, closes on type 9. */
    public static void main(String[] args) throws Exception {
        LinkSession link = new LinkSession(UUID);
        link.join();
        System.out.println("PEER status " + link.getStatus());
        waitWhile(link, 2, 60000);
        System.out.println("PEER status " + link.getStatus());
        waitForMessage(link);
        int type = link.readType();
        link.beginRead();
        int a = link.readInt(), b = link.readInt();
        link.endRead();
        System.out.println("PEER got " + type + " " + a + " " + b);
        // The echo's type is one higher, so 5 becomes 6, and its two ints are sent back unchanged.
        link.writeType(type + 1);
        link.writeInt(a);
        link.writeInt(b);
        link.send();
        link.writeType(7);
        link.writeInt(-5);
        link.writeInt(0);
        link.writeInt(123456);
        link.send();
        System.out.println("PEER sent");
        waitForMessage(link);
        // Only a type-9 message closes the link; after the close the printed line is "status 0".
        if (link.readType() == 9) link.close();
        System.out.println("PEER status " + link.getStatus());
        Thread.sleep(5000);
        System.exit(0);
    }

    static BlockingQueue<String> startPeer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The main class is this test class, so the child runs main above, and stderr is merged
        // into the one stream the pump reads.
        peer = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dbluecove.stack=emulator",
                "-Dbluecove.emu.rmiRegistryPort=" + port, "LinkSessionTest").redirectErrorStream(true).start();
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        final BufferedReader out = new BufferedReader(new InputStreamReader(peer.getInputStream()));
        // Echoes each child line with a "[peer] " prefix and queues the "PEER " lines without that
        // prefix, so "PEER status 2" becomes "status 2". A read error just ends the thread.
        Thread pump = new Thread() {
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        System.out.println("[peer] " + line);
                        if (line.startsWith("PEER ")) lines.add(line.substring(5));
                    }
                } catch (Exception e) {
                }
            }
        };
        pump.setDaemon(true);
        pump.start();
        return lines;
    }

    static String next(BlockingQueue<String> lines) throws Exception {
        // Returns null after 60 s with no line, which then fails the caller's assertEquals.
        return lines.poll(60, TimeUnit.SECONDS);
    }

    static void waitWhile(LinkSession link, int status, long ms) throws Exception {
        // Stops once the status differs or the time is up. It never fails by itself, so callers
        // assert the status afterwards.
        for (long end = System.currentTimeMillis() + ms; link.getStatus() == status && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }

    static void waitForMessage(LinkSession link) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !link.hasMessage() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }
}
