/*
 * Keeps one process-wide flag for whether the screen is on, updated by this receiver from the
 * screen-off and screen-on broadcasts it is given.
 */
package net.bradetec.inea;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Follows the screen-on and screen-off broadcasts; the screen counts as on until told otherwise. */
public class ScreenMonitor extends BroadcastReceiver {

	public static boolean screenOn = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action leaves the flag as it was.
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			screenOn = false;
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			screenOn = true;
		}
	}
}
