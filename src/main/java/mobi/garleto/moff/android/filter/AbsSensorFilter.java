/*
 * Base for filters that sit in a chain of sensor listeners. Each callback is passed unchanged to
 * the upstream listener given at construction. Subclasses override a callback to alter values
 * before calling super, and a null upstream drops events.
 */
package mobi.garleto.moff.android.filter;

import mobi.garleto.moff.lib.MoffDevice;

abstract public class AbsSensorFilter implements ISensor, MoffDevice.MoffSensorListener {

    /**
     * Next listener in the chain; may be null, in which case both forwarding methods do nothing.
     */
    private final MoffDevice.MoffSensorListener mUpstream;

    public AbsSensorFilter(MoffDevice.MoffSensorListener upStream) {
        this.mUpstream = upStream;
    }

    @Override
    public void onGyroAccelValueChanged(MoffDevice moffDevice, int unixTime, float[] accelValues, float[] gyroValues) {
        if (mUpstream != null)
            mUpstream.onGyroAccelValueChanged(moffDevice, unixTime, accelValues, gyroValues);
    }

    @Override
    public void onQuaternionValueChanged(MoffDevice moffDevice, int unixTime, float[] quaternionValues) {
        if (mUpstream != null)
            mUpstream.onQuaternionValueChanged(moffDevice, unixTime, quaternionValues);
    }
}
