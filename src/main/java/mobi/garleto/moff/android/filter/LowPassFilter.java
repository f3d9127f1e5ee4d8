/*
 * Smooths accelerometer samples with an exponential moving average and forwards the smoothed array
 * upstream. Gyro values and quaternion events pass through unchanged via the base class. The first
 * sample seeds the average directly and later ones blend into it.
 */
package mobi.garleto.moff.android.filter;

import mobi.garleto.moff.lib.MoffDevice;

public class LowPassFilter extends AbsSensorFilter {

    /**
     * Weight kept by the previous average; 0.9 unless the two-argument constructor sets it. Higher
     * values smooth more and respond more slowly.
     */
    private float mAlpha = 0.9f;

    private float[] mAccelVector;

    public LowPassFilter(MoffDevice.MoffSensorListener upStream, float alpha) {
        super(upStream);
        this.mAlpha = alpha;
    }

    public LowPassFilter(MoffDevice.MoffSensorListener upStream) {
        super(upStream);
    }

    @Override
    public void onGyroAccelValueChanged(MoffDevice moffDevice, int unixTime, float[] accelValues, float[] gyroValues) {
        if (mAccelVector == null) {
            // The array is sized from the first sample, but only the three axes are copied, so any
            // further entries start at zero.
            mAccelVector = new float[accelValues.length];
            mAccelVector[ACCEL_GYRO_AXIS_X] = accelValues[ACCEL_GYRO_AXIS_X];
            mAccelVector[ACCEL_GYRO_AXIS_Y] = accelValues[ACCEL_GYRO_AXIS_Y];
            mAccelVector[ACCEL_GYRO_AXIS_Z] = accelValues[ACCEL_GYRO_AXIS_Z];
            super.onGyroAccelValueChanged(moffDevice, unixTime, mAccelVector, gyroValues);
        } else {
            for (int i = 0; i < accelValues.length; i++) {
                // With alpha 0.9, a previous value of 1.0 and an input of 0.0 this gives 0.9, so a
                // step change is reached only gradually.
                mAccelVector[i] = mAccelVector[i] * mAlpha + (1.0f - mAlpha) * accelValues[i];
            }
            // The same internal array is forwarded each time, so upstream sees it overwritten on
            // the next sample.
            super.onGyroAccelValueChanged(moffDevice, unixTime, mAccelVector, gyroValues);
        }

    }
}
