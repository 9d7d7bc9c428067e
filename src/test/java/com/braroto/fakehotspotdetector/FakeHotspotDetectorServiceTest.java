/*
 * Drives the real service through its entry points: onStartCommand with StartedByActivity codes,
 * broadcasts for Wi-Fi, screen, boot and timer changes, and advances of the main looper clock.
 * Every helper idles the main looper after acting, so receivers and posted work have run before an
 * assertion. Results are read back from the Prefs lists, the event log, toasts, foreground
 * notifications, started activities and services, and the resource last set on the static
 * mediaPlayer. Each test grants permissions, sets fixes and configures networks through Fixtures
 * before binding the service.
 */
package com.braroto.fakehotspotdetector;

import static com.braroto.fakehotspotdetector.Fixtures.app;
import static com.braroto.fakehotspotdetector.Fixtures.bindableService;
import static com.braroto.fakehotspotdetector.Fixtures.configure;
import static com.braroto.fakehotspotdetector.Fixtures.connect;
import static com.braroto.fakehotspotdetector.Fixtures.fix;
import static com.braroto.fakehotspotdetector.Fixtures.grantLocation;
import static com.braroto.fakehotspotdetector.Fixtures.log;
import static com.braroto.fakehotspotdetector.Fixtures.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FakeHotspotDetectorServiceTest {

    /**
     * The location text that fix(48.1, 11.5, 20f) produces in stored records, with the float
     * accuracy printed as 20.0.
     */
    private static final String HERE = "48.1,11.5,20.0";

    @Before
    public void playableSounds() {
        // Gives every data source empty media info, so the shadow media player can play any sound
        // resource the service chooses.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * Booleans are stored as booleans and every other value is cast to String. commit writes
     * synchronously, so the service reads the new value on its very next check.
     */
    private static void set(String key, Object value) {
        if (value instanceof Boolean) {
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(key, (Boolean) value).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, (String) value).commit();
        }
    }

    /**
     * A null code sends a null intent, as the system does when it restarts a sticky service. The
     * flags are 0 and the start id is 1, and the returned start mode lets tests check for
     * START_STICKY.
     */
    private static int start(FakeHotspotDetectorService service, Integer code) {
        Intent intent = null;
        if (code != null) {
            intent = new Intent(app(), FakeHotspotDetectorService.class).putExtra("StartedByActivity", code);
        }
        int result = service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static void broadcast(String action) {
        app().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper clock forward and runs every delayed task that falls due, such as the
     * periodic check.
     */
    private static void tick(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static int sound() {
        // The raw resource id last given to the service's static player, which tells which alert
        // sound was chosen.
        return shadowOf(FakeHotspotDetectorService.mediaPlayer).getSourceResId();
    }

    // ---- Detection ----

    @Test
    public void newHotspotWithGoodFixIsLoggedAndRaisesAlert() {
        grantLocation();
        fix(48.1, 11.5, 20f);
        FakeHotspotDetectorService service = bindableService();
        int id = configure("Cafe");

        // With a fresh 20 m fix, the record holds the SSID, the BSSID, the fix as in HERE and the
        // network id. It ends with (Could not be found) in the address field followed by an empty
        // field.
        connect("Cafe", "aa:bb:cc:dd:ee:ff", id);

        String line = Prefs.getListOfDetectedNetworks(app());
        assertTrue(line.startsWith("C,"));
        assertTrue(line.endsWith(",\"Cafe\",aa:bb:cc:dd:ee:ff," + HERE + "," + id + ",(Could not be found),;"));
        assertTrue(log().contains("A New Hotspot was Detected. SSID = \"Cafe\""));
        // Level 0 plays the strontium sound, sets the warning screen flag and starts MainActivity.
        // The new-task flag is required because a service, not an activity, starts it.
        assertEquals(0, service.getAlertLevel());
        assertEquals(R.raw.strontium, sound());
        assertTrue(Prefs.isWarningScreenShown(app()));
        Intent front = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void hotspotDisabledAtThisPlaceRaisesLevelOne() {
        grantLocation();
        fix(48.1, 11.5, 20f);
        FakeHotspotDetectorService service = bindableService();
        int id = configure("Cafe");
        // A disabled-list entry with the same SSID, BSSID, place and id makes the hotspot count as
        // already disabled here, giving level 1.
        Prefs.setWifiDisabledList(app(), "D,\"Cafe\",aa:bb:cc:dd:ee:ff," + HERE + "," + id + ",Main Street;");

        connect("Cafe", "aa:bb:cc:dd:ee:ff", id);

        assertEquals(1, service.getAlertLevel());
        assertTrue(Prefs.getListOfDetectedNetworks(app()).endsWith(",Already Disabled;"));
        assertTrue(log().contains("A previously Disabled Hotspot was Detected."));
    }

    @Test
    public void hotspotWhitelistedAtThisPlaceRaisesNoAlert() {
        grantLocation();
        fix(48.1, 11.5, 20f);
        bindableService();
        int id = configure("Cafe");
        Prefs.setWifiWhitelist(app(), "W,\"Cafe\",aa:bb:cc:dd:ee:ff," + HERE + "," + id + ",Main Street;");

        connect("Cafe", "aa:bb:cc:dd:ee:ff", id);

        assertFalse(Prefs.isWarningScreenShown(app()));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("", Prefs.getListOfDetectedNetworks(app()));
    }

    @Test
    public void hotspotWithoutFixRaisesUnlocatedAlert() {
        // No fix was set, so every location field is written as unknown and the alert level is 2.
        grantLocation();
        FakeHotspotDetectorService service = bindableService();
        int id = configure("Cafe");

        connect("Cafe", "aa:bb:cc:dd:ee:ff", id);

        assertEquals(2, service.getAlertLevel());
        assertTrue(Prefs.getListOfDetectedNetworks(app()).endsWith(
                ",\"Cafe\",aa:bb:cc:dd:ee:ff,unknown,unknown,unknown," + id + ",unknown,Improper Location;"));
        assertTrue(log().contains("A Hotspot was Detected that could not be Associated with a Proper Location."));
        assertTrue(Prefs.isWarningScreenShown(app()));
    }

    // ---- Periodic check and zones ----

    @Test
    public void ticksTrackWhitelistedZoneAndToggleWifi() {
        grantLocation();
        set("log_entries_also_during_learning_period", true);
        set("turn_wifi_off_outside_whitelisted_zones", true);
        // The zone is at 48.1, 11.5, and 48.2 lies about 11 km north of it, well outside.
        Prefs.setWifiWhitelist(app(), "W,\"Cafe\",aa:bb:cc:dd:ee:ff," + HERE + ",1,Main Street;");
        fix(48.2, 11.5, 20f);
        FakeHotspotDetectorService service = bindableService();
        start(service, 1);
        wifi().setWifiEnabled(false);

        fix(48.1, 11.5, 20f);
        // A 60 second tick is enough for one periodic check, which compares the newest fix with
        // the zone and shows the Still Checking toast.
        tick(60);
        assertTrue(log().contains("Entering a Whitelisted WiFi Zone."));
        assertTrue(wifi().isWifiEnabled());
        assertEquals("Fake Hotspot Detector:\nPeriodic Check:\nStill Checking.", ShadowToast.getTextOfLatestToast());

        fix(48.2, 11.5, 20f);
        tick(60);
        assertTrue(log().contains("Leaving a Whitelisted WiFi Zone."));
        assertTrue(log().contains("WiFi Turned OFF"));
        assertFalse(wifi().isWifiEnabled());
    }

    @Test
    public void ticksRedisableInsideZoneAndReenableOutside() {
        grantLocation();
        set("log_entries_also_during_learning_period", true);
        set("remember_disabled_hotspots_in_their_zones", true);
        fix(48.2, 11.5, 20f);
        int id = configure("Cafe");
        Prefs.setWifiDisabledList(app(), "D,\"Cafe\",aa:bb:cc:dd:ee:ff," + HERE + "," + id + ",Main Street;");
        FakeHotspotDetectorService service = bindableService();
        start(service, 1);

        fix(48.1, 11.5, 20f);
        tick(60);
        assertTrue(log().contains("Entering a Disabled WiFi Zone."));
        assertTrue(log().contains("A Disabled Hotspot Inside its Zone was ReDisabled.\nSSID = \"Cafe\""));
        assertFalse(shadowOf(wifi()).isNetworkEnabled(id));

        // The configured network is marked DISABLED, so that leaving the zone finds it disabled
        // and re-enables it.
        WifiConfiguration configuration = wifi().getConfiguredNetworks().get(0);
        configuration.status = WifiConfiguration.Status.DISABLED;
        wifi().updateNetwork(configuration);
        fix(48.2, 11.5, 20f);
        tick(60);
        assertTrue(log().contains("Leaving a Disabled WiFi Zone."));
        assertTrue(log().contains("A Disabled Hotspot Outside its Zone was ReEnabled.\nSSID = \"Cafe\""));
        assertTrue(shadowOf(wifi()).isNetworkEnabled(id));
    }

    @Test
    public void settingsChangeBroadcastStopsAndRestartsTimer() {
        grantLocation();
        FakeHotspotDetectorService service = bindableService();
        start(service, 1);
        assertTrue(service.isPeriodicCheckActive());

        set("periodic_mic_check", "0");
        // A period of 0 stops the timer, so no toast appears even after 120 seconds.
        broadcast("FAKE_HOTSPOT_DETECTOR_START_OR_STOP_TIMER");
        assertFalse(service.isPeriodicCheckActive());
        tick(120);
        assertNull(ShadowToast.getLatestToast());

        set("periodic_mic_check", "30");
        // A period of 30 starts the timer again, and the first Periodic Check toast appears 30
        // seconds later.
        broadcast("FAKE_HOTSPOT_DETECTOR_START_OR_STOP_TIMER");
        assertTrue(service.isPeriodicCheckActive());
        tick(30);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Periodic Check"));
    }

    // ---- Screen, notification, boot ----

    @Test
    public void screenOffIgnoresWifiUntilScreenOnDelayPassed() {
        grantLocation();
        fix(48.1, 11.5, 20f);
        bindableService();
        int id = configure("Cafe");

        // With the screen off, a Wi-Fi connection is not recorded at all.
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertFalse(Prefs.isScreenOnUserPresent(app()));
        connect("Cafe", "aa:bb:cc:dd:ee:ff", id);
        assertEquals("", Prefs.getListOfDetectedNetworks(app()));

        // Turning the screen on and then off again within a second keeps the user-present flag
        // false. The flag needs the screen to stay on for about a second.
        broadcast(Intent.ACTION_SCREEN_ON);
        broadcast(Intent.ACTION_SCREEN_OFF);
        tick(1);
        assertFalse(Prefs.isScreenOnUserPresent(app()));

        broadcast(Intent.ACTION_SCREEN_ON);
        assertFalse(Prefs.isScreenOnUserPresent(app()));
        tick(1);
        assertTrue(Prefs.isScreenOnUserPresent(app()));
    }

    @Test
    public void foregroundNotificationShowsStateAndOpensMainActivity() {
        grantLocation();
        FakeHotspotDetectorService service = bindableService();

        start(service, 1);
        Notification enabled = shadowOf(service).getLastForegroundNotification();
        assertEquals("Fake Hotspot Detector Enabled", shadowOf(enabled).getContentTitle());
        assertEquals("Tap to Disable or Configure.", shadowOf(enabled).getContentText());
        assertEquals(R.drawable.icon_24, enabled.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(enabled.contentIntent).getSavedIntent().getComponent().getClassName());

        // After screen off, the same start code posts the Disabled notification with the
        // unprotected icon.
        broadcast(Intent.ACTION_SCREEN_OFF);
        start(service, 1);
        Notification disabled = shadowOf(service).getLastForegroundNotification();
        assertEquals("Fake Hotspot Detector Disabled", shadowOf(disabled).getContentTitle());
        assertEquals("Tap to Enable.", shadowOf(disabled).getContentText());
        assertEquals(R.drawable.icon_unprotected_24, disabled.getSmallIcon().getResId());
    }

    @Test
    public void bootStartsServiceOnlyWhenProtectionEnabled() {
        // Without protection enabled, boot starts nothing. Once it is enabled, both
        // QUICKBOOT_POWERON and BOOT_COMPLETED start the service with code 3, and feeding that
        // intent back logs the automatic start and starts the periodic check.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(app()).getNextStartedService());

        Prefs.setWiretapRemovalEnabled(app(), true);
        broadcast("android.intent.action.QUICKBOOT_POWERON");
        assertEquals(3, shadowOf(app()).getNextStartedService().getIntExtra("StartedByActivity", 0));
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        Intent boot = shadowOf(app()).getNextStartedService();
        assertEquals(3, boot.getIntExtra("StartedByActivity", 0));

        grantLocation();
        FakeHotspotDetectorService service = bindableService();
        service.onStartCommand(boot, 0, 1);
        assertTrue(log().contains("Service Automatically Started at Boot Time."));
        assertTrue(service.isPeriodicCheckActive());
    }

    // ---- onStartCommand's codes ----

    @Test
    public void callCodesRecordHiddenCallEvents() {
        grantLocation();
        set("show_toasts", false);
        FakeHotspotDetectorService service = bindableService();

        // Code 6 returns START_STICKY and records pending event type 4 without posting a
        // foreground notification.
        assertEquals(Service.START_STICKY, start(service, 6));
        assertEquals(4, (int) ReflectionHelpers.getField(service, "pendingEventType"));
        assertNull(shadowOf(service).getLastForegroundNotification());

        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Codes 7 and 8 arrive with the ringer silent and code 9 after it is back to normal;
        // afterwards the pending event type is 5.
        start(service, 7);
        start(service, 8);
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        start(service, 9);
        assertEquals(5, (int) ReflectionHelpers.getField(service, "pendingEventType"));
    }

    @Test
    public void stealthSmsCodeWarnsWhenDetectionOn() {
        grantLocation();
        FakeHotspotDetectorService service = bindableService();
        Intent sms = new Intent(app(), FakeHotspotDetectorService.class)
                .putExtra("StartedByActivity", 10).putExtra("CallNumber", "+4912345");

        // With stealth SMS detection off, code 10 shows nothing. Once it is on, the same intent
        // with start id 2 warns by toast and warning sound, and logs the CallNumber extra.
        service.onStartCommand(sms, 0, 1);
        assertNull(ShadowToast.getLatestToast());

        set("stealth_sms_detection_enabled", true);
        service.onStartCommand(sms, 0, 2);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("A Stealth SMS (type 0) was Detected."));
        assertEquals(R.raw.warning, sound());
        assertTrue(log().contains("A Stealth SMS (type 0) from +4912345 was Detected."));
    }

    @Test
    public void screenStartAndSystemRestart() {
        grantLocation();
        FakeHotspotDetectorService service = bindableService();
        broadcast(Intent.ACTION_SCREEN_OFF);

        // Code 4 starts the periodic check and marks the user as present one second later, even
        // though screen off came first.
        start(service, 4);
        assertTrue(service.isPeriodicCheckActive());
        tick(1);
        assertTrue(Prefs.isScreenOnUserPresent(app()));

        start(service, null);
        assertTrue(log().contains("Service Unexpectedly ReStarted by System."));
    }

    @Test
    public void withoutFineLocationServiceStopsItself() {
        FakeHotspotDetectorService service = bindableService();

        // Fine location is never granted in this test, so starting shows the permission toast and
        // the service stops itself.
        start(service, 1);

        assertTrue(ShadowToast.getTextOfLatestToast().contains("cannot run without the Permission to Access Fine Location"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
