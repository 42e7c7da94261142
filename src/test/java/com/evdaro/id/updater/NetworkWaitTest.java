/*
 * Sets Robolectric's active network to mobile, Wi-Fi or none, and checks what the two
 * waitForNetwork helpers return. Both return true with a mobile network and false with no network.
 * DownloadUtil's boolean argument decides whether a Wi-Fi network counts.
 */
package com.evdaro.id.updater;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkWaitTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void activeNetwork(int type) {
        // A negative type is this helper's signal for no active network, so null is set instead of
        // a NetworkInfo.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    @Test
    public void waitsEndTrueWithNetworkAndFalseWithout() {
        activeNetwork(ConnectivityManager.TYPE_MOBILE);
        assertTrue(Util.waitForNetwork(app, 0));
        assertTrue(DownloadUtil.waitForNetwork(app, false));

        activeNetwork(-1);
        assertFalse(Util.waitForNetwork(app, 100));
        assertFalse(DownloadUtil.waitForNetwork(app, 100, 50, true));
    }

    @Test
    public void withFlagFalseOnlyMobileNetworkCounts() {
        activeNetwork(ConnectivityManager.TYPE_WIFI);
        // With Wi-Fi active, false gives false and true gives true, so false accepts only a mobile
        // network.
        assertFalse(DownloadUtil.waitForNetwork(app, 100, 50, false));
        assertTrue(DownloadUtil.waitForNetwork(app, true));
    }
}
