/*
 * Gathers details about the current Wi-Fi connection, its DHCP lease, the device's hotspot and its
 * network interface addresses, and returns them as display-ready strings or numbers. The
 * constructor takes one snapshot each of the connection info, the DHCP info and the hotspot
 * configuration, so getters that read those fields report values from construction time. Scan
 * results, the Wi-Fi state, the hotspot state and interface addresses are queried again on every
 * call. Most getters catch exceptions, log them, and return null, -1, false or "" instead of
 * throwing. The hotspot configuration and state are read by reflection on WifiManager methods that
 * are looked up by name.
 */
package co.uk.gardaza.android.lib.networkInfoIi.providers;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import co.uk.gardaza.android.lib.networkInfoIi.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

@SuppressWarnings("SameParameterValue")
public class MyWifiInfo {
    /**
     * Sentinel that getTetherWifiState returns when the reflective call fails; it lies outside the
     * 10 to 14 range of the state codes below, so the switch in getTetherWifiStateString can tell
     * it apart from a real state.
     */
    public static final int WIFI_AP_REFLECTION_ERROR = 999;
    /**
     * Hotspot state codes compared against the integer returned by the reflective getWifiApState
     * call.
     */
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_DISABLING = 10;
    public static final int WIFI_AP_STATE_ENABLED = 13;
    public static final int WIFI_AP_STATE_ENABLING = 12;
    public static final int WIFI_AP_STATE_FAILED = 14;
    private final String TAG = this.getClass().getName();
    private Context mContext;
    private WifiManager mWifiManager;
    /**
     * Connection and DHCP snapshots taken once in the constructor and never refreshed; create a
     * new instance to see current values.
     */
    private WifiInfo mConnectionInfo;
    private DhcpInfo mDhcpInfo;
    /**
     * Null when the reflective lookup fails; each tether getter then hits a NullPointerException
     * inside its try block and returns null or false.
     */
    private WifiConfiguration mApConfiguration;

    @SuppressWarnings("unused")
    public MyWifiInfo(Context context) {
        mContext = context;
        // The constructor has no try block, so any failure while fetching the service or its
        // snapshots propagates to the caller.
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mConnectionInfo = mWifiManager.getConnectionInfo();
        mDhcpInfo = mWifiManager.getDhcpInfo();
        // Must run after mWifiManager is assigned, because the reflective call is invoked on it.
        mApConfiguration = getApWifiConfiguration();
    }

    /**
     * Builds one text block per address of every interface, labelled with the interface display
     * name and the address's index on that interface. If an exception is thrown, it is logged and
     * whatever was collected so far is returned; "" means no addresses were read.
     */
    @SuppressWarnings("unused")
    public String getAllLocalIpAddresses() {
        String res = "";

        try {

            ArrayList<NetworkInterface> ifList = Collections.list(NetworkInterface.getNetworkInterfaces());
            Log.d(TAG, "^ getAllLocalIpAddresses(): if count: " + ifList.size());
            for (NetworkInterface intf : ifList) {

                ArrayList<InetAddress> addrList = Collections.list(intf.getInetAddresses());
                Log.d(TAG, "^ getAllLocalIpAddresses(): " + intf.getDisplayName() + " addr count: " + addrList.size());
                // Starts at -1 so the pre-increment gives the first address index 0.
                int addrIndex = -1;
                for (InetAddress inetAddress : addrList) {
                    addrIndex += 1;

                    String tmp = "";
                    tmp += "(" + intf.getDisplayName() + "," + addrIndex + "): \n";
                    // getCanonicalHostName and getHostName may perform reverse name lookups, so
                    // this loop can be slow.
                    tmp += "getCanonicalHostName: " + inetAddress.getCanonicalHostName() + "\n";
                    tmp += "getHostAddress: " + inetAddress.getHostAddress() + "\n";
                    tmp += "getHostName: " + inetAddress.getHostName() + "\n";
                    Log.d(TAG, "^ getAllLocalIpAddresses(): " + tmp.replace("\n", " | "));
                    // Each block already ends in a newline, so the extra leading newline leaves a
                    // blank line between blocks but not before the first one.
                    if (res.length() > 0) {
                        tmp = "\n" + tmp;
                    }
                    res += tmp;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "^ getAllLocalIpAddresses(): " + ex.toString());
        }
        return res;

    }

    @SuppressWarnings("unused")
    public String getApCapabilities() {
        // "" means no scan result matched; null, set in the catch, means the lookup failed, for
        // example because getBssid or getSsid returned null and toLowerCase threw.
        String res = "";
        try {
            List<ScanResult> scanResults = mWifiManager.getScanResults();
            for (ScanResult scanResult : scanResults) {
                // BSSID and SSID are compared ignoring case, the connected SSID without the double
                // quotes that getSSID() puts around a UTF-8 name. The first match wins.
                if ((scanResult.BSSID.toLowerCase().equals(this.getBssid().toLowerCase()))
                        && (scanResult.SSID.toLowerCase().equals(this.getSsid().replaceAll("^\"(.*)\"$", "$1").toLowerCase()))) {
                    res = scanResult.capabilities;
                    break;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "^ getBsCapabilities: " + ex.toString());
            res = null;
        }
        return res;
    }

    /**
     * Looks up a public no-argument method by name and invokes it on the WifiManager; the listed
     * reflection exceptions turn into a null configuration.
     */
    private WifiConfiguration getApWifiConfiguration() {
        try {
            Method method = mWifiManager.getClass().getMethod("getWifiApConfiguration");
            return (WifiConfiguration) method.invoke(mWifiManager);
        } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException ignored) {
            return null;
        }
    }

    @SuppressWarnings("unused")
    public String getBssid() {
        try {
            // Uppercased for display; a null BSSID throws inside the try and yields null.
            return mConnectionInfo.getBSSID().toUpperCase();
        } catch (Exception ex) {
            Log.e(TAG, "^ getBssid: " + ex.toString());
            return null;
        }
    }

    /**
     * Uses the same BSSID and unquoted SSID match as getApCapabilities. It returns -1 when nothing
     * matches or on any exception, and getWifiChannel and getWiFiFrequency both treat -1 as
     * "unknown".
     */
    private int getFrequency() {
        int frequency = -1;
        try {
            List<ScanResult> scanResults = mWifiManager.getScanResults();
            for (ScanResult scanResult : scanResults) {
                if ((scanResult.BSSID.toLowerCase().equals(this.getBssid().toLowerCase())) && (scanResult.SSID.toLowerCase().equals(this.getSsid().replaceAll("^\"(.*)\"$", "$1").toLowerCase()))) {
                    frequency = scanResult.frequency;
                    break;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "^ getFrequency: " + ex.toString());
        }
        return frequency;
    }

    @SuppressWarnings({"unused", "deprecation"})
    public boolean getHiddenSssid() {
        try {
            //noinspection deprecation
            return (mConnectionInfo.getHiddenSSID());
        } catch (Exception ex) {
            Log.e(TAG, "^ getHiddenSssid: " + ex.toString());
            return false;
        }
    }

    @SuppressWarnings("unused")
    public int getLinkSpeed() {
        try {
            return mConnectionInfo.getLinkSpeed();
        } catch (Exception ex) {
            Log.e(TAG, "^ getLinkSpeed: " + ex.toString());
            return -1;
        }
    }

    /**
     * Returns the host address of the first non-loopback address found, in interface enumeration
     * order. That address may be IPv6 or belong to an interface other than Wi-Fi. Returns null
     * when none is found or on error.
     */
    @SuppressWarnings("unused")
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "^ getLocalIpAddress(): " + ex.toString());
        }
        return null;
    }

    @SuppressWarnings("unused")
    public int getNetworkId() {
        try {
            return mConnectionInfo.getNetworkId();
        } catch (Exception ex) {
            Log.e(TAG, "^ getNetworkId: " + ex.toString());
            return -1;
        }
    }

    @SuppressWarnings("unused")
    public String getRssi() {
        try {
            // WifiInfo reports RSSI in dBm; it is returned as its decimal string, e.g. "-65".
            return String.valueOf(mConnectionInfo.getRssi());
        } catch (Exception ex) {
            Log.e(TAG, "^ getRSSI: " + ex.toString());
            return null;
        }
    }

    @SuppressWarnings("unused")
    public String getSsid() {
        try {
            // Returned unchanged, including any surrounding quotes; callers that compare against
            // scan results strip them first.
            return mConnectionInfo.getSSID();
        } catch (Exception ex) {
            Log.e(TAG, "^ getSSID: " + ex.toString());
            return null;
        }
    }

    @SuppressWarnings({"deprecation", "unused"})
    public String getTetherAllowedAuthAlgoritms() {
        try {
            //noinspection deprecation
            final BitSet b = mApConfiguration.allowedAuthAlgorithms;

            // Each name is appended with a leading space, so the final trim removes only the first
            // space and keeps the separators.
            final StringBuffer sb = new StringBuffer();

            if (b.get(WifiConfiguration.AuthAlgorithm.OPEN)) {
                sb.append(" OPEN");
            }

            if (b.get(WifiConfiguration.AuthAlgorithm.SHARED)) {
                sb.append(" SHARED");
            }

            if (b.get(WifiConfiguration.AuthAlgorithm.LEAP)) {
                sb.append(" LEAP");
            }

            return sb.toString().trim();

        } catch (Exception ex) {
            Log.e(TAG, "^ getTetherAllowedAuthAlgoritms: " + ex.toString());
            return null;
        }
    }

    @SuppressWarnings({"deprecation", "unused"})
    public String getTetherAllowedGroupCiphers() {
        try {
            //noinspection deprecation
            final BitSet b = mApConfiguration.allowedGroupCiphers;

            final StringBuffer sb = new StringBuffer();

            if (b.get(WifiConfiguration.GroupCipher.WEP40)) {
                sb.append(" WEP40");
            }

            if (b.get(WifiConfiguration.GroupCipher.WEP104)) {
                sb.append(" WEP104");
            }

            if (b.get(WifiConfiguration.GroupCipher.TKIP)) {
                sb.append(" TKIP");
            }

            if (b.get(WifiConfiguration.GroupCipher.CCMP)) {
                sb.append(" CCMP");
            }

            return sb.toString().trim();

        } catch (Exception ex) {
            Log.e(TAG, "^ getTetherAllowedGroupCiphers: " + ex.toString());
            return null;
        }
    }

    @SuppressWarnings({"deprecation", "unused"})
    public String getTetherAllowedKeyManagement() {
        try {
            //noinspection deprecation
            final BitSet b = mApConfiguration.allowedKeyManagement;

            final StringBuffer sb = new StringBuffer();

            if (b.get(WifiConfiguration.KeyMgmt.NONE)) {
                sb.append(" NONE");
            }

            if (b.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                sb.append(" WPA_PSK");
            }

            if (b.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
                sb.append(" WPA_EAP");
            }

            if (b.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
                sb.append(" IEEE8021X");
            }

            return sb.toString().trim();

        } catch (Exception ex) {
            Log.e(TAG, "^ getTetherAllowedKeyManagement: " + ex.toString());
            return null;
        }
    }

    @SuppressWarnings({"deprecation", "unused"})
    public String getTetherAllowedPairwiseCiphers() {
        try {
            //noinspection deprecation
            final BitSet b = mApConfiguration.allowedPairwiseCiphers;

            final StringBuffer sb = new StringBuffer();

            if (b.get(WifiConfiguration.PairwiseCipher.NONE)) {
                sb.append(" NONE");
            }

            if (b.get(WifiConfiguration.PairwiseCipher.TKIP)) {
                sb.append(" TKIP");
            }

            if (b.get(WifiConfiguration.PairwiseCipher.CCMP)) {
                sb.append(" CCMP");
            }

            return sb.toString().trim();

        } catch (Exception ex) {
            Log.e(TAG, "^ getTetherAllowedPairwiseCiphers: " + ex.toString());
            return null;
        }
    }

    @SuppressWarnings({"deprecation", "unused"})
    public String getTetherAllowedProtocols() {
        try {
            //noinspection deprecation
            final BitSet b = mApConfiguration.allowedProtocols;

            final StringBuffer sb = new StringBuffer();

            if (b.get(WifiConfiguration.Protocol.WPA)) {
                sb.append(" WPA");
            }

            if (b.get(WifiConfiguration.Protocol.RSN)) {
                sb.append(" RSN");
            }

            return sb.toString().trim();

        } catch (Exception ex) {
            Log.e(TAG, "^ getTetherAllowedProtocols: " + ex.toString());
            return null;
        }
    }

    @SuppressWarnings("unused")
    public String getTetherBssid() {
        try {
            // Read straight from the hotspot configuration, so it may be null even when no
            // exception is thrown.
            return mApConfiguration.BSSID;
        } catch (Exception ex) {
            Log.e(TAG, "^ getApBssid: " + ex.toString());
            return null;
        }
    }

    @SuppressWarnings("unused")
    public boolean getTetherHiddenSssid() {
        try {
            return mApConfiguration.hiddenSSID;
        } catch (Exception ex) {
            Log.e(TAG, "^ getApHiddenSssid: " + ex.toString());
            return false;
        }
    }

    @SuppressWarnings("unused")
    public String getTetherSsid() {
        try {
            // The configured hotspot SSID, returned unchanged.
            return mApConfiguration.SSID;
        } catch (Exception ex) {
            Log.e(TAG, "^ getApSsid: " + ex.toString());
            return null;
        }
    }

    /**
     * True only when the reflective state equals WIFI_AP_STATE_ENABLED (13); a reflection error
     * gives 999 and therefore false.
     */
    public boolean getTetherWifiEnabled() {
        return (this.getTetherWifiState() == WIFI_AP_STATE_ENABLED);
    }

    /**
     * Invokes the hidden state method by name and unboxes its Integer result; the listed
     * reflection failures become WIFI_AP_REFLECTION_ERROR.
     */
    private int getTetherWifiState() {
        try {
            Method method = mWifiManager.getClass().getMethod("getWifiApState");
            return (Integer) method.invoke(mWifiManager);
        } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException ignored) {
            return WIFI_AP_REFLECTION_ERROR;
        }
    }

    @SuppressWarnings("unused")
    public String getTetherWifiStateString() {
        String tmp;

        // Reuses the station-state string resources for hotspot states. WIFI_AP_STATE_FAILED (14)
        // has no case of its own and falls to the default branch, so it shows the "unknown" text.
        switch (this.getTetherWifiState()) {
            case WIFI_AP_STATE_DISABLED:
                tmp = mContext.getString(R.string.WIFI_STATE_DISABLED);
                break;

            case WIFI_AP_STATE_DISABLING:
                tmp = mContext.getString(R.string.WIFI_STATE_DISABLING);
                break;

            case WIFI_AP_STATE_ENABLED:
                tmp = mContext.getString(R.string.WIFI_STATE_ENABLED);
                break;

            case WIFI_AP_STATE_ENABLING:
                tmp = mContext.getString(R.string.WIFI_STATE_ENABLING);
                break;

            // Literal text, not a resource, shown when the reflective call failed.
            case WIFI_AP_REFLECTION_ERROR:
                tmp = "## Reflection Error ##";
                break;

            // The default and WIFI_STATE_UNKNOWN share one branch, so any unlisted code maps to
            // the unknown text.
            default:
            case WifiManager.WIFI_STATE_UNKNOWN:
                tmp = mContext.getString(R.string.WIFI_STATE_UNKNOWN);
                break;
        }

        return tmp;
    }

    /**
     * Maps a 2.4 GHz centre frequency in MHz to its channel label. Channels 1 to 13 step by 5 MHz
     * from 2412, and channel 14 sits apart at 2484. Example: 2437 gives "Ch. 6". Any other value,
     * including 5 GHz frequencies and the -1 returned on failure, gives "".
     */
    @SuppressWarnings("unused")
    public String getWifiChannel() {

        int freq = getFrequency();
        switch (freq) {
            case 2412:
                return "Ch. 1";
            case 2417:
                return "Ch. 2";
            case 2422:
                return "Ch. 3";
            case 2427:
                return "Ch. 4";
            case 2432:
                return "Ch. 5";
            case 2437:
                return "Ch. 6";
            case 2442:
                return "Ch. 7";
            case 2447:
                return "Ch. 8";
            case 2452:
                return "Ch. 9";
            case 2457:
                return "Ch. 10";
            case 2462:
                return "Ch. 11";
            case 2467:
                return "Ch. 12";
            case 2472:
                return "Ch. 13";
            case 2484:
                return "Ch. 14";
            default:
                return "";
        }

    }

    @SuppressWarnings("unused")
    public String getWifiDhcpLeaseDuration() {
        try {
            // Returned as the decimal string of the DhcpInfo field, with no unit added.
            return String.valueOf(mDhcpInfo.leaseDuration);
        } catch (Exception ex) {
            Log.e(TAG, "^ getWifiLeaseDuration: " + ex.toString());
            return null;
        }
    }

    @SuppressWarnings("unused")
    public String getWifiDhcpServer() {
        try {
            return (intToIp(mDhcpInfo.serverAddress));
        } catch (Exception ex) {
            Log.e(TAG, "^ getDHCPServerAddress: " + ex.toString());
            return null;
        }
    }

    @SuppressWarnings("unused")
    public String getWifiDns1() {
        try {
            return intToIp(mDhcpInfo.dns1);
        } catch (Exception ex) {
            Log.e(TAG, "^ getWifiDns1: " + ex.toString());
            return null;
        }
    }

    @SuppressWarnings("unused")
    public String getWifiDns2() {
        try {
            return intToIp(mDhcpInfo.dns2);
        } catch (Exception ex) {
            Log.e(TAG, "^ getWifiDns2: " + ex.toString());
            return null;
        }
    }

    /**
     * Appends the localized megahertz unit to the number, e.g. 2437 becomes "2437" followed by the
     * unit string; -1 (no match or error) gives "".
     */
    public String getWiFiFrequency() {
        final int freq = getFrequency();
        if (freq != -1) {
            return (String.valueOf(freq) + mContext.getString(R.string.unit_megahertz));
        } else {
            return "";
        }
    }

    @SuppressWarnings("unused")
    public String getWifiGateway() {
        try {
            return intToIp(mDhcpInfo.gateway);
        } catch (Exception ex) {
            Log.e(TAG, "^ getWifiGateway: " + ex.toString());
            return null;
        }
    }

    @SuppressWarnings("unused")
    public String getWifiIpAddress() {

        try {
            // The IPv4 address is stored as an int and converted by intToIp; a null snapshot
            // throws inside the try and yields null.
            return intToIp(mConnectionInfo.getIpAddress());
        } catch (Exception ex) {
            Log.e(TAG, "^ getWifiIpAddress: " + ex.toString());
            return null;
        }
    }

    @SuppressWarnings("unused")
    public String getWifiMacAddress() {
        try {
            // Uppercased for display; a null MAC string throws inside the try and yields null.
            return mConnectionInfo.getMacAddress().toUpperCase();
        } catch (Exception ex) {
            Log.e(TAG, "^ getWifiMACAddress: " + ex.toString());
            return null;
        }
    }

    @SuppressWarnings("unused")
    public String getWifiNetmask() {
        try {
            return intToIp(mDhcpInfo.netmask);
        } catch (Exception ex) {
            Log.e(TAG, "^ getWifiNetmask: " + ex.toString());
            return null;
        }
    }

    @SuppressWarnings("unused")
    public int getWifiState() {
        try {
            // Queried live, unlike the snapshot fields; WIFI_STATE_UNKNOWN is returned if the call
            // throws.
            return mWifiManager.getWifiState();
        } catch (Exception ex) {
            Log.e(TAG, "^ getWifiState: " + ex.toString());
            return WifiManager.WIFI_STATE_UNKNOWN;
        }
    }

    @SuppressWarnings("unused")
    public String getWifiStateString() {

        String tmp;

        switch (this.getWifiState()) {
            case WifiManager.WIFI_STATE_DISABLED:
                tmp = mContext.getString(R.string.WIFI_STATE_DISABLED);
                break;

            case WifiManager.WIFI_STATE_DISABLING:
                tmp = mContext.getString(R.string.WIFI_STATE_DISABLING);
                break;

            case WifiManager.WIFI_STATE_ENABLED:
                tmp = mContext.getString(R.string.WIFI_STATE_ENABLED);
                break;

            case WifiManager.WIFI_STATE_ENABLING:
                tmp = mContext.getString(R.string.WIFI_STATE_ENABLING);
                break;

            case WifiManager.WIFI_STATE_UNKNOWN:
                tmp = mContext.getString(R.string.WIFI_STATE_UNKNOWN);
                break;
            // Same text as the WIFI_STATE_UNKNOWN case, so out-of-range codes display as unknown.
            default:
                tmp = mContext.getString(R.string.WIFI_STATE_UNKNOWN);
        }

        return tmp;
    }

    /**
     * Takes the lowest byte as the first octet. Example: 0x0101A8C0 gives 192.168.1.1. Masking
     * each shifted value with 0xFF removes sign extension, so a negative int whose top byte is
     * 0xC0 still prints 192 rather than -64.
     */
    private String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

}
