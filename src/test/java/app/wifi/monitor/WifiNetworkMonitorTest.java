/*
 * Tests the process-wide Wi-Fi monitor under Robolectric. obtain returns one shared instance whose
 * flow starts at OFF and then follows the ConnectivityManager network callback that the monitor
 * registers. When requestNetwork throws a SecurityException, the monitor logs it and still comes
 * up with OFF. The static instance is cleared after each test so the next test builds a new
 * monitor.
 */
package app.wifi.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lantavia.securepass.AppState;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WifiNetworkMonitorTest extends AppState {
    /**
     * The value the flow holds before any network is reported and after one is lost; it is
     * compared with equals.
     */
    private static final WifiNetworkMonitor.WifiConnection OFF = new WifiNetworkMonitor.WifiConnection(false, "02:00:00:00:00:00");
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void forgetMonitor() {
        // The singleton lives in a static field that would otherwise outlast this test's
        // application.
        ReflectionHelpers.setStaticField(WifiNetworkMonitor.class, "instance", null);
    }

    /**
     * The flow can be updated off the calling thread, so this polls up to 100 times at 50 ms,
     * about five seconds, and then asserts against the last value seen.
     */
    private static void awaitState(WifiNetworkMonitor monitor, WifiNetworkMonitor.WifiConnection expected) throws Exception {
        for (int i = 0; i < 100 && !expected.equals(monitor.getAsFlow().getValue()); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, monitor.getAsFlow().getValue());
    }

    @Test
    public void wifiStateFollowsTheNetworkCallbacks() throws Exception {
        WifiNetworkMonitor monitor = WifiNetworkMonitor.Companion.obtain(context);
        assertSame(monitor, WifiNetworkMonitor.Companion.obtain(context));
        assertEquals(OFF, monitor.getAsFlow().getValue());

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("0a:1b:2c:3d:4e:5f");
        // The BSSID is set on the shadow WifiManager before the callback fires, so it is there to
        // be read when onAvailable runs.
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // The only callback the monitor registered with the shadow ConnectivityManager.
        ConnectivityManager.NetworkCallback callback =
                shadowOf(context.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();

        callback.onAvailable(ShadowNetwork.newInstance(1));
        awaitState(monitor, new WifiNetworkMonitor.WifiConnection(true, "0a:1b:2c:3d:4e:5f"));
        callback.onLost(ShadowNetwork.newInstance(1));
        awaitState(monitor, OFF);
    }

    @Test
    public void refusedNetworkRequestIsLoggedAndTheMonitorStillComesUp() {
        // The real ConnectivityManager is built around a proxy service whose methods all return
        // null, and requestNetwork is overridden to throw as if the permission were missing.
        ConnectivityManager refusing = new ConnectivityManager(context, (IConnectivityManager) Proxy.newProxyInstance(
                IConnectivityManager.class.getClassLoader(), new Class<?>[] {IConnectivityManager.class}, (proxy, method, args) -> null)) {
            @Override
            public void requestNetwork(NetworkRequest request, NetworkCallback networkCallback) {
                throw new SecurityException("no CHANGE_NETWORK_STATE");
            }
        };
        // The refusing manager is handed out only for CONNECTIVITY_SERVICE; every other service
        // comes from the real context.
        Context denied = new ContextWrapper(context) {
            @Override
            public Object getSystemService(String name) {
                return Context.CONNECTIVITY_SERVICE.equals(name) ? refusing : super.getSystemService(name);
            }
        };

        assertEquals(OFF, WifiNetworkMonitor.Companion.obtain(denied).getAsFlow().getValue());
        // The first entry logged under tag "Logger" starts with the monitor's class name.
        assertTrue(ShadowLog.getLogsForTag("Logger").get(0).msg.startsWith("app.wifi.monitor.WifiNetworkMonitor."));
    }
}
