/*
 * Checks the signal tab's reading source. With the connectivity shadow reporting Wi-Fi, the tab
 * shows the Wi-Fi RSSI; with mobile, it shows the dBm held by Main.signalListener; with an
 * out-of-range value, it clears the text and the bar. Readings are polled while the tab is shown,
 * so each step waits a few seconds for the text rather than asserting at once. Leaving the tab
 * must clear the activity's private resumed flag, which stops the polling.
 */
package net.bradetec.inea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SignalTest {

    /**
     * Replaces the active network with a connected one of this type and subtype. Switching it
     * mid-test is what moves the tab from the Wi-Fi reading to the mobile one.
     */
    static void network(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void showsWifiThenMobileSignalWhileShown() throws Exception {
        AppRunner.startReplacements();
        network(ConnectivityManager.TYPE_WIFI, 0);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The Wi-Fi manager's connection info carries the RSSI read on the Wi-Fi path.
        WifiInfo info = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setRssi(-65);
        Shadows.shadowOf(wifi).setConnectionInfo(info);
        Main main = AppRunner.startMain(new Intent()).get();
        main.findViewById(R.id.signalMenuBtn).performClick();
        AppRunner.idle();
        final SignalActivity signal = (SignalActivity) AppRunner.tab(main);
        final TextView value = signal.findViewById(R.id.signalValueTxt);
        ProgressBar bar = signal.findViewById(R.id.signalBar);
        AppRunner.waitFor("the Wi-Fi reading", 3, () -> value.getText().toString().equals("-65 dBm"));
        // A reading of -65 dBm sets the bar to 50.
        assertEquals(50, bar.getProgress());

        network(ConnectivityManager.TYPE_MOBILE, 13);
        // The mobile reading comes from Main.signalListener.dbm, which is set directly instead of
        // through a telephony callback. At -75 dBm the bar is also 50.
        Main.signalListener.dbm = -75;
        AppRunner.waitFor("the mobile reading", 7, () -> value.getText().toString().equals("-75 dBm"));
        assertEquals(50, bar.getProgress());

        // A value of 99 counts as no reading: the text empties and the bar drops to 0.
        Main.signalListener.dbm = 99;
        AppRunner.waitFor("no reading", 7, () -> value.getText().toString().isEmpty());
        assertEquals(0, bar.getProgress());

        main.findViewById(R.id.startMenuBtn).performClick();
        AppRunner.idle();
        // The flag is private and static, so it is read by reflection after the start tab has
        // paused the signal tab.
        assertFalse("polling stops once the tab is left", ReflectionHelpers.getStaticField(SignalActivity.class, "resumed"));
    }
}
