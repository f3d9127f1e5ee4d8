/*
 * Callback interface through which one debug log entry is passed: device, time, magnitude, Euler
 * angles and a status text.
 */
package mobi.garleto.moff.android.app;

import mobi.garleto.moff.android.common.Euler;
import mobi.garleto.moff.lib.MoffDevice;

public interface DebugCallback {
	/**
	 * for debug
	 * */
	public void onUpdateDebugLog(MoffDevice device, int time, float magnitude,
			Euler euler, String status);
}
