/*
 * Robolectric tests check that MyWifiInfo reads connection details, DHCP values, Wi-Fi state,
 * hotspot configuration and state, local addresses and scan results from the shadowed WifiManager.
 * Each test sets shadow state and then builds a MyWifiInfo from the application context. Two tests
 * change state after construction, which shows that hotspot state and scan results are read on
 * each call. A custom WifiManager shadow supplies the hotspot state through a static field, and
 * setUp clears it before every test.
 */
package co.uk.gardaza.android.lib.networkInfoIi.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyWifiInfoTest.ApStateShadow.class)
public class MyWifiInfoTest {

    /** Answers getWifiApState, which Robolectric does not shadow; null makes it throw. */
    @Implements(WifiManager.class)
    public static class ApStateShadow extends ShadowWifiManager {
        /**
         * Static so the test body and the shadow instance share one value; it outlives a single
         * test, which is why setUp resets it to null.
         */
        static Integer apState;

        @Implementation
        protected int getWifiApState() {
            if (apState == null) {
                throw new IllegalStateException("no AP state");
            }
            return apState;
        }
    }

    private Context context;
    private WifiManager wifiManager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ApStateShadow.apState = null;
    }

    /**
     * Installs a WifiInfo with the given SSID and BSSID plus a fixed link speed of 72, network id
     * 4, RSSI -55, a MAC and an IP, which connectedNetwork asserts back.
     */
    private void connect(String ssid, String bssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = shadowOf(info);
        shadowInfo.setSSID(ssid);
        shadowInfo.setBSSID(bssid);
        shadowInfo.setLinkSpeed(72);
        shadowInfo.setNetworkId(4);
        shadowInfo.setRssi(-55);
        shadowInfo.setMacAddress("02:ab:cd:ef:01:23");
        shadowInfo.setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    @Test
    public void connectedNetwork() throws Exception {
        // Before connect runs, the shadow has no connection BSSID, so getBssid gives null.
        assertNull(new MyWifiInfo(context).getBssid());

        connect("HomeNet", "aa:bb:cc:dd:ee:ff");
        MyWifiInfo wifi = new MyWifiInfo(context);
        // The SSID comes back wrapped in double quotes, while the BSSID and MAC come back
        // upper-cased from lower-case input.
        assertEquals("\"HomeNet\"", wifi.getSsid());
        assertEquals("AA:BB:CC:DD:EE:FF", wifi.getBssid());
        assertEquals(72, wifi.getLinkSpeed());
        assertEquals(4, wifi.getNetworkId());
        // RSSI is returned as a string, unlike link speed and network id, which are ints.
        assertEquals("-55", wifi.getRssi());
        assertEquals("02:AB:CD:EF:01:23", wifi.getWifiMacAddress());
        assertEquals("192.168.1.23", wifi.getWifiIpAddress());
    }

    @Test
    public void dhcp() {
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo ints hold addresses low byte first: 0x0101A8C0 has bytes C0, A8, 01, 01, read
        // as 192.168.1.1. The same order turns 0x00FFFFFF into 255.255.255.0.
        dhcp.gateway = 0x0101A8C0;
        dhcp.netmask = 0x00FFFFFF;
        dhcp.dns1 = 0x08080808;
        dhcp.dns2 = 0x04040808;
        dhcp.serverAddress = 0xFE01A8C0;
        // The lease duration is reported as its plain decimal string, "86400".
        dhcp.leaseDuration = 86400;
        shadowOf(wifiManager).setDhcpInfo(dhcp);

        MyWifiInfo wifi = new MyWifiInfo(context);
        assertEquals("192.168.1.1", wifi.getWifiGateway());
        assertEquals("255.255.255.0", wifi.getWifiNetmask());
        assertEquals("8.8.8.8", wifi.getWifiDns1());
        assertEquals("8.8.4.4", wifi.getWifiDns2());
        assertEquals("192.168.1.254", wifi.getWifiDhcpServer());
        assertEquals("86400", wifi.getWifiDhcpLeaseDuration());
    }

    @Test
    public void wifiState() {
        shadowOf(wifiManager).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        assertEquals("Enabled", new MyWifiInfo(context).getWifiStateString());

        // Switching the state to unknown must change the text to "Unknown" on a new instance.
        shadowOf(wifiManager).setWifiState(WifiManager.WIFI_STATE_UNKNOWN);
        assertEquals("Unknown", new MyWifiInfo(context).getWifiStateString());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void hotspotConfiguration() {
        // With no hotspot configuration set, the SSID and key management come back null and hidden
        // comes back false.
        MyWifiInfo none = new MyWifiInfo(context);
        assertNull(none.getTetherSsid());
        assertNull(none.getTetherAllowedKeyManagement());
        assertFalse(none.getTetherHiddenSssid());

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "MyHotspot";
        config.BSSID = "12:34:56:78:9A:BC";
        config.hiddenSSID = true;
        // Each set BitSet bit is reported by its constant's name, and several bits are joined by
        // single spaces, as "WPA RSN" and "TKIP CCMP" show.
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiManager.setWifiApConfiguration(config);

        MyWifiInfo wifi = new MyWifiInfo(context);
        assertEquals("MyHotspot", wifi.getTetherSsid());
        assertEquals("12:34:56:78:9A:BC", wifi.getTetherBssid());
        assertTrue(wifi.getTetherHiddenSssid());
        assertEquals("WPA_PSK", wifi.getTetherAllowedKeyManagement());
        assertEquals("WPA RSN", wifi.getTetherAllowedProtocols());
        assertEquals("OPEN", wifi.getTetherAllowedAuthAlgoritms());
        assertEquals("TKIP CCMP", wifi.getTetherAllowedGroupCiphers());
        assertEquals("CCMP", wifi.getTetherAllowedPairwiseCiphers());
    }

    @Test
    public void hotspotState() {
        // The instance is built before any AP state is set, so the state has to be queried on
        // every getter call.
        MyWifiInfo wifi = new MyWifiInfo(context);
        ApStateShadow.apState = MyWifiInfo.WIFI_AP_STATE_ENABLED;
        assertTrue(wifi.getTetherWifiEnabled());
        assertEquals("Enabled", wifi.getTetherWifiStateString());

        ApStateShadow.apState = MyWifiInfo.WIFI_AP_STATE_DISABLED;
        assertFalse(wifi.getTetherWifiEnabled());
        assertEquals("Disabled", wifi.getTetherWifiStateString());

        // Null makes the shadow throw; the getters then yield false and the error text instead of
        // passing the exception on.
        ApStateShadow.apState = null;
        assertFalse(wifi.getTetherWifiEnabled());
        assertEquals("## Reflection Error ##", wifi.getTetherWifiStateString());
    }

    @Test
    public void localAddresses() throws Exception {
        MyWifiInfo wifi = new MyWifiInfo(context);
        String local = wifi.getLocalIpAddress();
        assertNotNull(local);
        // The regex drops any "%..." scope suffix before parsing; the chosen address must not be
        // loopback.
        assertFalse(InetAddress.getByName(local.replaceFirst("%.*", "")).isLoopbackAddress());
        String all = wifi.getAllLocalIpAddresses();
        assertTrue(all.contains("(lo,"));
        assertTrue(all.contains("getHostAddress: 127.0.0.1\n"));
    }

    @Test
    public void scanResultOfConnectedNetwork() throws Exception {
        connect("HomeNet", "aa:bb:cc:dd:ee:ff");
        // The connected network is picked from the scan list by BSSID; its 2437 MHz is shown with
        // "MHz" appended and maps to channel 6.
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Other", "11:22:33:44:55:66", "[ESS]", -70, 5180),
                ShadowScanResult.newInstance("HomeNet", "AA:BB:CC:DD:EE:FF", "[WPA2-PSK-CCMP][ESS]", -50, 2437)));
        MyWifiInfo wifi = new MyWifiInfo(context);
        assertEquals("[WPA2-PSK-CCMP][ESS]", wifi.getApCapabilities());
        assertEquals("2437MHz", wifi.getWiFiFrequency());
        assertEquals("Ch. 6", wifi.getWifiChannel());

        // Only the SSID matches here and the BSSID differs, so all three getters give empty
        // strings, even on the instance built before the list changed.
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "11:22:33:44:55:66", "[ESS]", -70, 2412)));
        assertEquals("", wifi.getApCapabilities());
        assertEquals("", wifi.getWiFiFrequency());
        assertEquals("", wifi.getWifiChannel());
    }
}
