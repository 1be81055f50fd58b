/*
 * Tests the serial port class against a pair of linked pseudo-terminals that socat creates before
 * each test and stops after it. Bytes written to one end can be read at the other. The tests cover
 * parameter setting (checked through stty), error IDs for bad parameters and wrong port states,
 * and read timing.
 */
package wow.win32tools.classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import wow.basic.communication.SerialCommunicationException;
import wow.basic.communication.SerialPortInfo;

/** The serial driver on a socat pty pair: what is written at one end arrives at the other. */
public class Win32SerialPortTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Process socat;
    String a, b;
    /**
     * Each test gets two fresh port objects, one for each pty end.
     */
    Win32SerialPort portA = new Win32SerialPort() {};
    Win32SerialPort portB = new Win32SerialPort() {};

    @Before
    public void startPtyPair() throws Exception {
        a = tmp.getRoot() + "/ttyA";
        b = tmp.getRoot() + "/ttyB";
        // raw and echo=0 keep the line discipline from changing or echoing the bytes, and link
        // gives each pty a fixed path in the temp folder.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
        // socat creates the links asynchronously. The loop waits up to 100 × 50 ms = 5 s for both
        // to appear.
        for (int i = 0; i < 100 && !(new File(a).exists() && new File(b).exists()); i++) {
            Thread.sleep(50);
        }
    }

    @After
    public void stopPtyPair() {
        socat.destroy();
    }

    static SerialPortInfo info(String name, int baud) {
        return new SerialPortInfo(new String[]{name}, baud);
    }

    @Test
    public void bytesArriveAtTheOtherEndWithTheParametersSet() throws Exception {
        portA.openComPort(info(a, 4800), 2, 7, 2, 0, 1000);
        portB.openComPort(info(b, 4800), 2, 7, 2, 0, 1000);
        // A pty keeps cs8 and no parenb in its cflag; 7 data bits show as istrip, parity as inpck.
        Process stty = new ProcessBuilder("stty", "-F", a, "-a").start();
        // stty -a separates settings with spaces and semicolons, so splitting on both yields
        // single tokens such as speed, 4800 and cstopb.
        java.util.List<String> settings = java.util.Arrays.asList(new String(stty.getInputStream().readAllBytes()).split("[\\s;]+"));
        assertTrue(settings.toString(), settings.containsAll(java.util.Arrays.asList("speed", "4800", "istrip", "inpck", "-parodd", "cstopb")));
        portA.write("hello".getBytes(), 1000);
        assertArrayEquals("hello".getBytes(), portB.read(5, 2000));
        portA.closeComPort();
        portB.closeComPort();
    }

    /**
     * Passes only if the action throws a SerialCommunicationException with exactly this ID. Other
     * exceptions propagate, and no exception at all fails the test.
     */
    static void assertId(int id, Action action) throws Exception {
        try {
            action.run();
            fail("no exception");
        } catch (SerialCommunicationException ex) {
            assertEquals(id, ex.getID());
        }
    }

    /**
     * Runnable cannot throw checked exceptions, and the port methods do.
     */
    interface Action {
        void run() throws Exception;
    }

    @Test
    public void invalidParametersAndClosedOrOpenPortAreRefused() throws Exception {
        // Each of the four calls puts a different argument out of range, and all must give the
        // same ID.
        assertId(80008, () -> portA.setComPortParams(9600, 4, 8, 1, 0));
        assertId(80008, () -> portA.setComPortParams(9600, 1, 9, 1, 0));
        assertId(80008, () -> portA.setComPortParams(9600, 1, 8, 3, 0));
        assertId(80008, () -> portA.setComPortParams(9600, 1, 8, 1, 3));
        assertId(80007, () -> portA.read(10));
        assertId(80007, () -> portA.write(new byte[1], 10));
        assertId(80007, () -> portA.closeComPort());
        assertId(80001, () -> portA.openComPort(info(tmp.getRoot() + "/missing", 9600), 1, 8, 1, 0, 1000));
        portA.openComPort(info(a, 9600), 1, 8, 1, 0, 1000);
        // Setting parameters on an open port is refused with the same ID as using a closed port.
        assertId(80007, () -> portA.setComPortParams(9600, 1, 8, 1, 0));
        portA.closeComPort();
    }

    @Test
    public void readsReturnWhatCameBeforeTheDeadlineAndKeepTheLookaheadByte() throws Exception {
        portA.openComPort(info(a, 9600), 1, 8, 1, 0, 1000);
        portB.openComPort(info(b, 9600), 1, 8, 1, 0, 1000);
        // Nothing was sent, so the read must return an empty array when its deadline passes rather
        // than throw.
        assertEquals(0, portB.read(4, 300).length);
        assertFalse(portB.available(200));
        portA.write(new byte[]{1, 2, (byte) 200}, 1000);
        assertTrue(portB.available(1000));
        assertArrayEquals(new byte[]{1, 2}, portB.read(2, 1000));
        // The byte was sent as (byte) 200, which is -56, and the single-byte read must return it
        // as the unsigned value 200. available only looks ahead, so this byte is still there after
        // the two-byte read.
        assertEquals(200, portB.read(1000));
        portA.write(new byte[]{7}, 1000);
        long start = System.currentTimeMillis();
        assertArrayEquals(new byte[]{7}, portB.read(5, 500));
        // Only one of five bytes arrives, so the read must wait out its 500 ms deadline. 400 ms
        // leaves room for timer slack.
        assertTrue(System.currentTimeMillis() - start >= 400);
        portA.closeComPort();
        portB.closeComPort();
    }
}
