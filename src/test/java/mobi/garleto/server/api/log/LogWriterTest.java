/*
 * Connects one band through TestSupport.connect and sets a LogWriter as its raw event listener. It
 * then feeds two accel-gyro samples and one quaternion and closes the files before reading them
 * back gunzipped. The test checks the file names, built from the app class, the sub-app id, "SN"
 * with the address's hex digits, and the start time in seconds. It also checks the binary layout
 * of each record.
 */
package mobi.garleto.server.api.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.traxnet.shadingzen.math.Quaternion;

import mobi.garleto.moff.android.app.MoffApp;
import mobi.garleto.moff.lib.MoffBandStandIn;
import mobi.garleto.moff.lib.MoffDevice;
import mobi.garleto.moff.lib.common.Utils;
import mobi.garleto.testing.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LogWriterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eachRawRecordLandsLedByItsTimeInTheFileItsNameSays() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MoffBandStandIn band = MoffBandStandIn.inRange("00:11:22:33:44:07", "Moff", -50);
        MoffDevice moff = TestSupport.connect(band);
        MoffApp.SubApp subApp = TestSupport.app(folder.newFolder("app"), TestSupport.subApp("7", new String[0], "")).getSubAppList().get(0);
        LogWriter log = new LogWriter(folder.getRoot(), moff, subApp);
        moff.setRawEventListener(log);
        band.sendAccelGyro(new float[]{1, 0, 0}, new float[]{0, 0, 0});
        band.sendQuaternion(new Quaternion(0, 0, 0, 1));
        band.sendAccelGyro(new float[]{0, 1, 0}, new float[]{0, 0, 0});
        // Closing must come first, so that each gzip stream is finished and can be read back
        // whole.
        log.closeLogFiles();

        String name = "TestApp-7-SN001122334407-" + log.getStartTimeInSec();
        assertEquals(name + "-six.bin.gz", log.getAccelGyroLogFile().getName());
        assertEquals(name + "-quat.bin.gz", log.getQuaternionLogFile().getName());
        ByteBuffer six = ByteBuffer.wrap(gunzip(log.getAccelGyroLogFile()));
        // 40 bytes is two records of 20: an 8-byte time read with getLong, then 12 bytes, six
        // 2-byte values. The time may differ from now by 1.
        assertEquals(40, six.remaining());
        assertEquals(Utils.getUnixTime(), six.getLong(), 1);
        assertArrayEquals(new byte[]{0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, Arrays.copyOfRange(six.array(), 8, 20));
        // The second record's values start at 20 + 8 = 28, so byte 30 is its second value, the y
        // that was 1. It shows the same 0x40 as the x of the first record at byte 8.
        assertEquals(0x40, six.get(30));
        ByteBuffer quat = ByteBuffer.wrap(gunzip(log.getQuaternionLogFile()));
        // One quaternion record of 24 bytes: an 8-byte time, then 16 bytes. getInt(8) reads the
        // first 4-byte value after the time.
        assertEquals(24, quat.remaining());
        assertEquals(0x40000000, quat.getInt(8));
    }

    /**
     * Reads the whole decompressed content; try-with-resources closes the stream even when reading
     * fails.
     */
    private static byte[] gunzip(File file) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
            return in.readAllBytes();
        }
    }
}
