/*
 * A single shared instance links the Moff library to Unity. Unity calls its public methods to
 * initialise, scan for, connect and disconnect bands. Sensor, posture, battery and button events
 * go back to the game object in gameObjName, through UnityPlayer.UnitySendMessage, as
 * comma-separated strings. Accelerometer samples are kept per band address and combined with each
 * later quaternion to get acceleration without gravity. That result goes either to that band's
 * detector in mMotionDetectorMap or to the shared postureDetector. Scan and connect steps run as
 * Runnables on mHandler, each SCAN_INTERVAL ms after the one before.
 */
package mobi.garleto.moffunityplugin;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.garleto.moff.android.app.MotionDetectorCallback;
import mobi.garleto.moff.android.app.PostureDetector;
import mobi.garleto.moff.android.common.Euler;
import mobi.garleto.moff.android.common.PostureUtil;
import mobi.garleto.moff.lib.ConnectionListener;
import mobi.garleto.moff.lib.MoffDevice;
import mobi.garleto.moff.lib.MoffManager;

import org.traxnet.shadingzen.math.Quaternion;
import org.traxnet.shadingzen.math.Vector3;

public class MoffLib implements ConnectionListener,
        MoffDevice.MoffSensorListener, MotionDetectorCallback, MoffDevice.MoffBatteryLevelListener, MoffDevice.MoffControlButtonListener
{
    private final static String TAG = MoffLib.class.getSimpleName();
    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls still
     * share one object.
     */
    private static MoffLib instance = null;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * new Handler() binds to the Looper of the thread that builds the instance, and every posted
     * Runnable runs on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Delay in milliseconds between each step of the scan and connect chains.
     */
    private static final long SCAN_INTERVAL = 2000;
    /**
     * Read once in the constructor; the init overloads compare it with API 23 to decide on
     * run-time permission requests.
     */
    private int apiVersion;

    /**
     * Bands that are connected now, by address: onConnected adds them, onDisconnected removes them
     * and disconnect empties the map.
     */
    private final Map<String, MoffDevice> mDeviceMap = new HashMap<String, MoffDevice>();
    /**
     * Replaced on each tryToConnectMoff call, and read later by mConnectToMoffRunnable; it is null
     * until the first such call.
     */
    private List<String> mTargetDeviceList;

    private final String gameObjName = "MoffBandConnectionObject";

    /**
     * Static and set only by mScanOnlyMoffRunnable, so startConnectDevices needs a scan() pass to
     * have finished first.
     */
    private static List<String> foundDeviceList;

    /**
     * Scratch objects that onQuaternionValueChanged overwrites on every quaternion, for every
     * band.
     */
    private final Quaternion mQuaternion = new Quaternion();
    private final Vector3 mGravityVector = new Vector3();
    private final Vector3 mUserAccelVector = new Vector3();
    /**
     * The latest accelerometer sample of each band, by address. A band has no entry until its
     * first sample arrives.
     */
    private final Map<String, Vector3> mAccelVectorMap = new HashMap<String, Vector3>();

    /**
     * Fallback detector, built with no dominant hand, for bands that have no entry in
     * mMotionDetectorMap; init(Context, int) can replace it.
     */
    private MoffPostureDetector postureDetector = new MoffPostureDetector(this, null);
    /**
     * Per-band detectors by address, filled by setMotionDetectors and emptied band by band in
     * onDisconnected.
     */
    private final Map<String, PostureDetector> mMotionDetectorMap = new HashMap<String, PostureDetector>();


    public static synchronized MoffLib getInstance() {
        if (instance == null) {
            instance = new MoffLib();
        }
        return instance;
    }

    private MoffLib() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        apiVersion = Build.VERSION.SDK_INT;
    }

    public void init() {
        MoffManager.init(UnityPlayer.currentActivity.getApplicationContext());

        // From API 23 on, these permissions are granted at run time.
        if (apiVersion >= Build.VERSION_CODES.M) {
            requestBlePermission();
        }
    }
    /**
     * Permissions are still checked through UnityPlayer.currentActivity, not through the context
     * passed in.
     */
    public void init(Context applicationContext) {
        MoffManager.init(applicationContext);

        if (apiVersion >= Build.VERSION_CODES.M) {
            requestBlePermission();
        }
    }
    /**
     * 0 picks the left hand, and 1 or any other value the right. Unlike the other overloads, this
     * one never requests permissions.
     */
    public void init(Context applicationContext , int handfilter) {
        MoffManager.init(applicationContext);
        if( handfilter == 0 ){
            postureDetector = new MoffPostureDetector(this, PostureDetector.Hand.Left);
        }else if( handfilter == 1 ){
            postureDetector = new MoffPostureDetector(this, PostureDetector.Hand.Right);
        }else{
            postureDetector = new MoffPostureDetector(this, PostureDetector.Hand.Right);
        }

    }
    public void start() {
        // Passes this object, which implements ConnectionListener, so onConnected and
        // onDisconnected below can receive the band events.
        MoffManager.getInstance().onStart(this);
    }
    public void stop() {
        MoffManager.getInstance().onStop();
    }
    /**
     * split with limit 0 drops trailing empty strings, so "A,B," gives two targets and "," gives
     * none. With targets, it connects at once and also starts the timed chain: scan after 2 s,
     * then stop and connect again 2 s later.
     */
    public void tryToConnectMoff(String targetDeviceListStr) {
        mTargetDeviceList = new ArrayList<String>();
        String[] devices = targetDeviceListStr.split(",",0);
        for(int i = 0; i < devices.length; i++) {
            mTargetDeviceList.add(devices[i]);
        }
        if( mTargetDeviceList.size() > 0 ) {
            MoffManager.getInstance().startConnectToDevices (mTargetDeviceList);
            mHandler.postDelayed(mScanMoffRunnable, SCAN_INTERVAL);
        }
    }
    /**
     * strDummy is only logged. The scan runs for SCAN_INTERVAL, and then mScanOnlyMoffRunnable
     * stops it and reports what it found.
     */
    public void scan(String strDummy) {
        Log.d(TAG, strDummy);
        Log.d(TAG, "android MoffLib scan()");
        MoffManager.getInstance().startScanMoffDevice();
        mHandler.postDelayed( mScanOnlyMoffRunnable, SCAN_INTERVAL );
    }
    /**
     * Connects to whatever the last scan-only pass stored in foundDeviceList; an empty result
     * means no attempt.
     */
    public void startConnectDevices(String strDummy) {
        Log.d(TAG, strDummy);
        Log.d(TAG, "android MoffLib startConnectDevices()");
        Log.d(TAG, "foundDeviceList="+foundDeviceList.toString());
        if( foundDeviceList.size() > 0 ) {
            MoffManager.getInstance().startConnectToDevices(foundDeviceList);
        }
    }

    /**
     * Splits the same way as tryToConnectMoff, but connects once with no timed rescan.
     */
    public void startConnectDevice(String devicesStr) {
        List<String> deviceList = new ArrayList<String>();
        String[] devices = devicesStr.split(",",0);
        for(int i = 0; i < devices.length; i++) {
            deviceList.add(devices[i]);
            Log.d(TAG, "deviceStr["+i+"]="+devicesStr);
        }
        Log.d(TAG, "deviceList="+deviceList.toString());
        if( deviceList.size() > 0 ) {
            Log.d(TAG, "startConnectToDevices("+deviceList.toString()+")");
            MoffManager.getInstance().startConnectToDevices (deviceList);
        }
    }
    /**
     * Entries pair by index, so "A,B" with "left,right" gives A a left-hand detector and B a
     * right-hand one. When the counts differ, the mismatch is only logged and the map is left as
     * it was. put replaces any earlier detector for the same address.
     */
    public void setMotionDetectors(String devicesStr, String dominantHandsStr) {
        Log.d(TAG, "setMotionDetectors("+devicesStr+", "+dominantHandsStr+")");
        String[] devices = devicesStr.split(",",0);
        String[] dominantHands = dominantHandsStr.split(",",0);
        if ( devices.length != dominantHands.length ) {
            Log.d(TAG, "error: The length of devices is different from dominantHands.");
        } else {
            for(int i = 0; i < devices.length; i++) {
                MoffPostureDetector moffPostureDetector = makePostureDetector(dominantHands[i]);
                mMotionDetectorMap.put(devices[i], moffPostureDetector);
            }
            Log.d(TAG, "mMotionDetectorMap="+mMotionDetectorMap.toString());
        }
    }

    /**
     * Only the connected-band map is emptied; the per-band detectors and stored accelerometer
     * samples remain.
     */
    public void disconnect() {
        MoffManager.getInstance().onStop();
        mDeviceMap.clear();
    }


    /**
     * A band's own detector is preferred. Any other address, including an unknown one, resets the
     * shared fallback detector.
     */
    public void setInitialHeadingOffset(String deviceStr) {
        Log.d(TAG, "setInitialHeadingOffset:"+deviceStr);
        if ( mMotionDetectorMap.get(deviceStr) != null ) {
            mMotionDetectorMap.get(deviceStr).setInitialHeadingOffset();
        } else if ( postureDetector != null ) {
            postureDetector.setInitialHeadingOffset();
        }
    }


    public boolean isBluetoothPoweredOn() {
        return mBluetoothAdapter.isEnabled();
    }


    @Override
    public void onConnected(MoffDevice moffDevice) {
        // A repeat connect event for an address already in the map is ignored, so the listeners
        // are set and Unity is told only once until onDisconnected removes the band.
        if (!mDeviceMap.containsKey(moffDevice.getAddress())) {
            mDeviceMap.put(moffDevice.getAddress(), moffDevice);
            moffDevice.setSensorListener(this);
            moffDevice.setControlButtonListener(this);
            moffDevice.setBatteryLevelListener(this);

            UnityPlayer.UnitySendMessage(gameObjName, "onConnectedCallBack", moffDevice.getAddress());
        }
    }
    @Override
    public void onDisconnected(MoffDevice moffDevice) {
        // Unity is told even for an address that was never recorded. Its detector is removed and
        // destroyed only when the band was in mDeviceMap.
        UnityPlayer.UnitySendMessage(gameObjName, "onDisconnectedCallBack",moffDevice.getAddress());
        if (mDeviceMap.containsKey(moffDevice.getAddress())) {
            mDeviceMap.remove(moffDevice.getAddress());

            if (mMotionDetectorMap.containsKey(moffDevice.getAddress())) {
                PostureDetector postureDetector = mMotionDetectorMap.remove(moffDevice.getAddress());
                postureDetector.destroy();
            }
        }
    }
    @Override
    public void onGyroAccelValueChanged(MoffDevice moffDevice, int unixTime, float[] accel, float[] gyro) {
        // The stored vector is reused and updated in place, one per band. After a reconnect, the
        // old sample remains until a new one arrives.
        Vector3 accelVector = mAccelVectorMap.get(moffDevice.getAddress());
        if (accelVector == null) {
            // Just for one time when receiving values once at first.
            accelVector = new Vector3(accel[0], accel[1], accel[2]);
            mAccelVectorMap.put(moffDevice.getAddress(), accelVector);
        }
        accelVector.set(accel[0], accel[1], accel[2]);

        String acc_str = moffDevice.getAddress()+","+unixTime+","+accel[0]+","+accel[1]+","+accel[2];
        // Format is "address,unixTime,x,y,z"; the gyro values are not sent.
        UnityPlayer.UnitySendMessage(gameObjName, "onAccelCallBack", acc_str);

    }
    @Override
    public void onQuaternionValueChanged(MoffDevice moffDevice, int unixTime, float[] quaternion) {
        Log.d(TAG, "onQuaternionValueChanged");
        // Quaternions are dropped until this band's first accelerometer sample has arrived.
        Vector3 accelVector = mAccelVectorMap.get(moffDevice.getAddress());
        if (accelVector != null) {
            // Element 0 of the incoming array becomes the last argument here, and the Unity string
            // below uses the same 1, 2, 3, 0 order.
            mQuaternion.set(quaternion[1], quaternion[2], quaternion[3], quaternion[0]);
            PostureUtil.getGravity(quaternion, mGravityVector);
            // Copying first leaves the stored sample unchanged by the scaling and subtraction
            // below.
            mUserAccelVector.set(accelVector);
            mUserAccelVector.mulInplace(SensorManager.GRAVITY_EARTH); // X gravity(1g - 9.80665 metres per second squared).
            // For example, a sample (0, 0, 1) scales to (0, 0, 9.80665), and if gravity equals
            // that, the user acceleration is zero.
            mUserAccelVector.subNoCopy(mGravityVector);

            // A band's own detector takes priority; otherwise the shared fallback gets the values.
            if (mMotionDetectorMap.get(moffDevice.getAddress()) != null) {
                mMotionDetectorMap.get(moffDevice.getAddress()).onValuesChanged(moffDevice, unixTime, mUserAccelVector, mGravityVector, mQuaternion);
            } else if( postureDetector != null ) {
                postureDetector.onValuesChanged(moffDevice, unixTime, mUserAccelVector, mGravityVector, mQuaternion);
            }

            //for Quaternion
            String quaternion_str = moffDevice.getAddress()+","+unixTime+","+quaternion[1]+","+quaternion[2]+","+quaternion[3]+","+quaternion[0];
            UnityPlayer.UnitySendMessage(gameObjName, "onQuaternionCallBack", quaternion_str);

            //for Accel and Quaternion
            String acc_quat_str = moffDevice.getAddress()+","+unixTime+","+accelVector.getX()+","+accelVector.getY()+","+accelVector.getZ()+","+quaternion_str;
            // Because quaternion_str is appended whole, the address and time appear twice:
            // "addr,t,ax,ay,az,addr,t,qx,qy,qz,q0".
            UnityPlayer.UnitySendMessage(gameObjName, "onAccelQuaternionCallBack", acc_quat_str);
        }
    }

    /**
     * Every instance here is built with this MoffLib as its callback, so detections arrive at the
     * forwarding methods below, which pass them on to Unity.
     */
    private class MoffPostureDetector extends PostureDetector {
        public MoffPostureDetector(MotionDetectorCallback callback , Hand dominantHand) {
            super(callback, dominantHand);
        }
        @Override
        public void destroy() {

        }
        @Override
        public void onValuesChanged(MoffDevice moffDevice) {

        }
        @Override
        public void onQuaternionChanged(MoffDevice moffDevice, Quaternion quaternion) {
        }
        @Override
        public void onUserAccelQuaternionChanged(MoffDevice moffDevice, Vector3 vector3, Quaternion quaternion) {

        }
        @Override
        public void onDetectVerticalMotion(MoffDevice moffDevice, int unixTime, float arg1,
                                           PostureUtil.VerticalMotionEvent arg2) {

        }
        @Override
        public void onDetectArmAttitudeChanged(MoffDevice moffDevice, int unixTime, float arg1,
                                               PostureUtil.ArmVerticalAttitude arg2, PostureUtil.ArmVerticalAttitude arg3) {

        }
        @Override
        public void onDetectHorizontalArmAttitudeChanged(MoffDevice moffDevice, int unixTime, float arg1,
                                                         PostureUtil.ArmHorizontalAttitude arg2, PostureUtil.ArmHorizontalAttitude arg3) {
        }
        @Override
        public void onHandDirectionChanged(MoffDevice moffDevice, int unixTime, float arg1,
                                           PostureUtil.HandDirection arg2, PostureUtil.HandDirection arg3) {
        }
        @Override
        public void onDetectMagnitude(MoffDevice moffDevice, int unixTime, float magnitude, Euler angles,
                                      PostureUtil.ArmVerticalAttitude vert, PostureUtil.ArmHorizontalAttitude horiz,
                                      PostureUtil.HandDirection direction) {
        }
        @Override
        public void onSensorUpdate(MoffDevice moffDevice, int unixTime, Vector3 userAccel, Quaternion quaternion, PostureUtil.ArmVerticalAttitude vert, PostureUtil.ArmHorizontalAttitude horiz, PostureUtil.HandDirection direction) {
        }
    }

    /**
     * Only an exact, case-sensitive "left" gives a left hand, so "Left" or "" gives the right.
     */
    private MoffPostureDetector makePostureDetector(String left_or_right) {
        if (left_or_right.equals("left")) {
            return new MoffPostureDetector(this, PostureDetector.Hand.Left);
        } else if (left_or_right.equals("right")) {
            return new MoffPostureDetector(this, PostureDetector.Hand.Right);
        } else {
            return new MoffPostureDetector(this, PostureDetector.Hand.Right);
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    private void requestBlePermission() {
        int perm = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "android MoffLib checkSelfPermission Location");
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
        perm = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity.getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "android MoffLib checkSelfPermission Microphone");
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    @Override
    public void onDetectVerticalMotion(MoffDevice moffDevice, int unixTime, float arg1, PostureUtil.VerticalMotionEvent arg2) {
        String return_str = moffDevice.getAddress()+","+unixTime+","+arg1+","+arg2;
        UnityPlayer.UnitySendMessage(gameObjName, "onDetectVerticalMotionCallBack", return_str);
    }
    @Override
    public void onDetectArmAttitudeChanged(MoffDevice moffDevice, int unixTime, float arg1, PostureUtil.ArmVerticalAttitude arg2, PostureUtil.ArmVerticalAttitude arg3) {
        String return_str = moffDevice.getAddress()+","+unixTime+","+arg1+","+arg2+","+arg3;
        // The Unity receiver needs a method with exactly this name string, spelling included.
        UnityPlayer.UnitySendMessage(gameObjName, "onDetectArmAttitudeChangedCallbBack", return_str);
    }
    @Override
    public void onDetectHorizontalArmAttitudeChanged(MoffDevice moffDevice, int unixTime, float arg1, PostureUtil.ArmHorizontalAttitude arg2, PostureUtil.ArmHorizontalAttitude arg3) {
        String return_str = moffDevice.getAddress()+","+unixTime+","+arg1+","+arg2+","+arg3;
        UnityPlayer.UnitySendMessage(gameObjName, "onDetectHorizontalArmAttitudeChangedCallBack", return_str);
    }
    @Override
    public void onHandDirectionChanged(MoffDevice moffDevice, int unixTime, float arg1, PostureUtil.HandDirection arg2, PostureUtil.HandDirection arg3) {
        String return_str = moffDevice.getAddress()+","+unixTime+","+arg1+","+arg2+","+arg3;
        UnityPlayer.UnitySendMessage(gameObjName, "onHandDirectionChangedCallBack", return_str);
    }
    @Override
    public void onDetectMagnitude(MoffDevice moffDevice, int unixTime, float magnitude, Euler angles, PostureUtil.ArmVerticalAttitude vert, PostureUtil.ArmHorizontalAttitude horiz, PostureUtil.HandDirection direction) {
        // The angles are sent in the text form that Euler.toDegreesString produces, between
        // magnitude and the three attitude values.
        String return_str = moffDevice.getAddress()+","+unixTime+","+magnitude+","+angles.toDegreesString()+","+vert+","+horiz+","+direction;
        UnityPlayer.UnitySendMessage(gameObjName, "onDetectMagnitudeCallBack", return_str);
    }
    @Override
    public void onSensorUpdate(MoffDevice moffDevice, int unixTime, Vector3 userAccel, Quaternion quaternion, PostureUtil.ArmVerticalAttitude vert, PostureUtil.ArmHorizontalAttitude horiz, PostureUtil.HandDirection direction) {
        //for Posture Detector
        String return_str = moffDevice.getAddress()+","+unixTime+","+userAccel.getX()+","+userAccel.getY()+","+userAccel.getZ()+","+
                quaternion.toString()+","+vert+","+horiz+","+direction;
        UnityPlayer.UnitySendMessage(gameObjName, "onSensorUpdateCallBack", return_str);
    }
    @Override
    public void onBatteryLevelChanged(MoffDevice moffDevice, int unixTime, byte batteryLevel) {
        // batteryLevel is a signed byte, so String.valueOf gives a value from -128 to 127.
        String return_str = moffDevice.getAddress()+","+unixTime+","+String.valueOf(batteryLevel);
        UnityPlayer.UnitySendMessage(gameObjName, "onBatteryLevelChangedCallBack", return_str);
    }
    @Override
    public void onControlButtonPressed(MoffDevice moffDevice, boolean pressed) {
        // Unlike the other messages, this one has no time stamp: "address,true" or
        // "address,false".
        String return_str = moffDevice.getAddress()+","+String.valueOf(pressed);
        UnityPlayer.UnitySendMessage(gameObjName, "onControlButtonPressedCallBack", return_str);
    }

    /**
     * Second step of the tryToConnectMoff chain: it starts a scan and schedules the connect step
     * SCAN_INTERVAL later.
     */
    private final Runnable mScanMoffRunnable = new Runnable() {
        @Override
        public void run() {
            MoffManager.getInstance().startScanMoffDevice();
            mHandler.postDelayed(mConnectToMoffRunnable, SCAN_INTERVAL);
        }
    };
    private final Runnable mConnectToMoffRunnable = new Runnable() {
        @Override
        public void run() {
            // This local list hides the static foundDeviceList field. The scan result only decides
            // whether to connect, since its contents are replaced by the targets.
            List<String> foundDeviceList = MoffManager.getInstance().stopScanMoffDevice();
            // When the scan found nothing, no connection is attempted and the chain ends.
            if (foundDeviceList.size() > 0) {
                foundDeviceList.clear();
                for( String data : mTargetDeviceList) {
                    foundDeviceList.add(data);
                }
                MoffManager.getInstance().startConnectToDevices(foundDeviceList);
            }
        }
    };
    private final Runnable mScanOnlyMoffRunnable = new Runnable() {
        @Override
        public void run() {
            // The result is stored in the static field for a later startConnectDevices call, then
            // sent to Unity as a single string made by the list's toString.
            foundDeviceList = MoffManager.getInstance().stopScanMoffDevice();
            String deviceList = foundDeviceList.toString();
            UnityPlayer.UnitySendMessage(gameObjName, "deviceListCallBack", deviceList);
        }
    };
}
