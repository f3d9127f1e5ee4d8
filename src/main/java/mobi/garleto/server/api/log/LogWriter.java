/*
 * Records raw motion samples from a device into two gzip-compressed binary files under a given
 * directory: one for accelerometer/gyro records and one for quaternion records. Each constructor
 * builds a log name, derives both file paths from it and opens the gzip streams through
 * prepareLogFiles. The raw-event callbacks then append fixed-width records, each an 8-byte
 * big-endian timestamp followed by the payload. The streams stay open until closeLogFiles runs,
 * and removeFiles deletes both files.
 */
package mobi.garleto.server.api.log;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPOutputStream;

import mobi.garleto.moff.android.app.MoffApp;
import mobi.garleto.moff.lib.MoffDevice;
import mobi.garleto.moff.lib.common.Utils;

import org.apache.commons.io.IOUtils;

public class LogWriter implements MoffDevice.RawEventListener {
    /**
     * For example, class Foo, id 3, serial ABC and start 1000 give Foo-3-ABC-1000, whose
     * accel/gyro file is Foo-3-ABC-1000-six.bin.gz.
     */
    private static final String LOG_NAME = "%s-%s-%s-%d";
    private static final String LOG_ACCEL_GYRO_FILE_NAME = "%s-six.bin.gz";
    private static final String LOG_QUATERNION_FILE_NAME = "%s-quat.bin.gz";
    private static final String TAG = LogWriter.class.getSimpleName();

    private final long mStartTime;
    private final String mLogName;
    private final File mQuaternionLogFile;
    private final File mAccelGyroLogFile;

    private OutputStream mAccelGyroLogOutputStream;
    private OutputStream mQuaternionOutputStream;

    /**
     * Reused for every record: 8 bytes of timestamp plus 12 bytes of payload, while the quaternion
     * buffer holds 8 plus 16.
     */
    private final ByteBuffer mAccelGyroBuffer = ByteBuffer.allocate(20);
    private final ByteBuffer mQuaternionBuffer = ByteBuffer.allocate(24);

    LogWriter(File dir){
        mStartTime = Utils.getUnixTime();
        mLogName = "for_test";
        mQuaternionLogFile = new File(dir, String.format(LOG_QUATERNION_FILE_NAME, mLogName));
        mAccelGyroLogFile = new File(dir, String.format(LOG_ACCEL_GYRO_FILE_NAME, mLogName));
        prepareLogFiles();
    }

    public LogWriter(File dir, MoffDevice moffDevice, final MoffApp.SubApp subApp) {
        mStartTime = Utils.getUnixTime();
        mLogName = String.format(LOG_NAME, subApp.moffApp.className, subApp.id, moffDevice.getSerialNumber(), mStartTime);
        mQuaternionLogFile = new File(dir, String.format(LOG_QUATERNION_FILE_NAME, mLogName));
        mAccelGyroLogFile = new File(dir, String.format(LOG_ACCEL_GYRO_FILE_NAME, mLogName));
        prepareLogFiles();
    }

    public LogWriter(File dir, MoffDevice moffDevice, String logName){
        mStartTime = Utils.getUnixTime();
        mLogName = logName;
        mQuaternionLogFile = new File(dir, String.format(LOG_QUATERNION_FILE_NAME, mLogName));
        mAccelGyroLogFile = new File(dir, String.format(LOG_ACCEL_GYRO_FILE_NAME, mLogName));
        prepareLogFiles();
    }

    public long getStartTimeInSec() {
        return mStartTime;
    }

    public String getLogName() {
        return mLogName;
    }

    public File getAccelGyroLogFile() {
        return mAccelGyroLogFile;
    }

    public File getQuaternionLogFile() {
        return mQuaternionLogFile;
    }

    private void prepareLogFiles() {
        // Called only from the constructors, where both streams are still null, so this close does
        // nothing there.
        closeLogFiles();

        try {
            if (!mAccelGyroLogFile.exists()) {
                mAccelGyroLogFile.createNewFile();
            }

            if (!mQuaternionLogFile.exists()) {
                mQuaternionLogFile.createNewFile();
            }

            // FileOutputStream truncates an existing file, so a second writer with the same log
            // name, such as the fixed for_test name, starts both logs afresh. If an open fails,
            // the exception is only logged and the unopened stream stays null, so its writes are
            // skipped.
            mAccelGyroLogOutputStream = new GZIPOutputStream(new FileOutputStream(mAccelGyroLogFile));
            mQuaternionOutputStream = new GZIPOutputStream(new FileOutputStream(mQuaternionLogFile));
        } catch (IOException e) {
            Log.e(TAG, "IOException " + e.getMessage());
        }
    }

    /**
     * Closing each GZIPOutputStream writes its gzip trailer, and the files are not complete gzip
     * data until this runs. Nulling the fields makes later writes no-ops and a second call
     * harmless.
     */
    public synchronized void closeLogFiles() {
        if (mAccelGyroLogOutputStream != null) {
            IOUtils.closeQuietly(mAccelGyroLogOutputStream);
            mAccelGyroLogOutputStream = null;
        }

        if (mQuaternionOutputStream != null) {
            IOUtils.closeQuietly(mQuaternionOutputStream);
            mQuaternionOutputStream = null;
        }
    }

    void writeAccelGyroLog(long timestamp, byte[] data) {
        if (mAccelGyroLogOutputStream != null) {
            try {
                mAccelGyroBuffer.clear();
                // array() returns the whole 20-byte backing array regardless of position, so every
                // record has a fixed width, and a payload longer than 12 bytes overflows the
                // buffer.
                mAccelGyroLogOutputStream.write(mAccelGyroBuffer.order(ByteOrder.BIG_ENDIAN).putLong(timestamp).put(data).array());
                mAccelGyroLogOutputStream.flush();
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
                // After one failure this stream is closed and dropped, so later records on it are
                // ignored.
                IOUtils.closeQuietly(mAccelGyroLogOutputStream);
                mAccelGyroLogOutputStream = null;
            }
        }
    }

    void writeQuaternionLog(long timestamp, byte[] data) {
        if (mQuaternionOutputStream != null) {
            try {
                mQuaternionBuffer.clear();
                mQuaternionOutputStream.write(mQuaternionBuffer.order(ByteOrder.BIG_ENDIAN).putLong(timestamp).put(data).array());
                mQuaternionOutputStream.flush();
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
                IOUtils.closeQuietly(mQuaternionOutputStream);
                mQuaternionOutputStream = null;
            }
        }
    }

    @Override
    public void onGyroAccelRawValueChanged(MoffDevice device, int time, byte[] values) {
        // The int time is widened to long, so it fills the record's first 8 bytes.
        writeAccelGyroLog(time, values);
    }

    @Override
    public void onQuaternionRawValueChanged(MoffDevice device, int time, byte[] values) {
        writeQuaternionLog(time, values);
    }

    public void removeFiles(){
        // The results of delete are not checked, so a file that is already missing is skipped
        // without notice.
        mAccelGyroLogFile.delete();
        mQuaternionLogFile.delete();
    }
}
