/*
 * Static helpers built on Robolectric shadows that set up the state the service reads and read
 * back what it writes. grantLocation, fix, configure and connect prepare the permission, the last
 * GPS fix and the Wi-Fi state. bindableService creates the service and registers its binder for
 * binds within the app. log joins the RecentStrings event log. configure returns the network id
 * that connect needs.
 */
package com.braroto.fakehotspotdetector;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Calendar;

/** Feeds the app what Android would: permissions, location fixes, Wi-Fi connections, bindings. */
final class Fixtures {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Creates the real service and hands its binder to every bind, as Android would. */
    static FakeHotspotDetectorService bindableService() {
        // create() runs onCreate. The binder from onBind(null) is then registered for the
        // service's component name, so bindService calls reach this same instance.
        FakeHotspotDetectorService service = Robolectric.buildService(FakeHotspotDetectorService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), FakeHotspotDetectorService.class), service.onBind(null));
        return service;
    }

    /** A fresh last known GPS fix. */
    static void fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // The fix is stamped with the current time, so code that checks the fix's age sees it as
        // recent.
        location.setTime(Calendar.getInstance().getTimeInMillis());
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Adds an enabled configured network and returns its network id. */
    static int configure(String ssid) {
        WifiConfiguration configuration = new WifiConfiguration();
        // The SSID is stored in quotes, the form the tests later expect in records, for example
        // "Cafe".
        configuration.SSID = "\"" + ssid + "\"";
        int id = wifi().addNetwork(configuration);
        // false leaves the other configured networks enabled.
        wifi().enableNetwork(id, false);
        return id;
    }

    /** The supplicant completes a connection to the network, announced by broadcast. */
    static void connect(String ssid, String bssid, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi()).setConnectionInfo(info);
        // The looper is idled right after the broadcast, so the service's receiver has handled the
        // connection before connect returns.
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The whole event log, oldest first. */
    static String log() {
        RecentStrings log = new RecentStrings(app());
        StringBuilder text = new StringBuilder();
        // Entries are joined without separators; the tests' entries end in a newline themselves.
        for (int i = 0; i < log.size(); i++) {
            text.append(log.getString(i));
        }
        return text.toString();
    }
}
