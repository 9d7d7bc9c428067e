/*
 * Exercises the Prefs settings screen under Robolectric: each preference's key, getter and
 * default, the rows that open list screens and the log, and CSV export of detected hotspots with
 * its permission and storage checks. It also covers the rating and invitation dialogs tied to an
 * opening counter, and the timer broadcast sent on leaving after a change. Tests act through the
 * ListView rows as a user would. They wait on toasts by polling, since the export's result arrives
 * only after the main looper is idled again.
 */
package com.braroto.fakehotspotdetector;

import static com.braroto.fakehotspotdetector.Fixtures.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    private static Prefs open() {
        return Robolectric.buildActivity(Prefs.class).setup().get();
    }

    /** Taps the row of the preference with this key or title, as a user would. */
    private static void tap(Prefs prefs, String keyOrTitle) {
        // The adapter of a PreferenceActivity list yields Preference objects, so a row is found by
        // matching the key first and then the title.
        ListView list = prefs.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && (keyOrTitle.equals(((Preference) item).getKey())
                    || keyOrTitle.contentEquals(((Preference) item).getTitle()))) {
                // performItemClick with a null view still goes through the list's item-click
                // listener to the Preference, just like a tap.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no preference " + keyOrTitle);
    }

    private static void awaitToast(String text) throws InterruptedException {
        // Real sleeps give work off the main thread time to finish, and each idle then runs
        // whatever it posted. The cap of 500 rounds of 10 ms limits the wait to about five
        // seconds, after which the assertion names the missing text.
        for (int i = 0; i < 500 && !ShadowToast.showedToast(text); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(text, ShadowToast.showedToast(text));
    }

    @Test
    public void eachSettingKeepsItsGettersKeyAndDefault() {
        Map<String, Function<Context, Object>> getters = new LinkedHashMap<>();
        getters.put("periodic_mic_check", Prefs::getPeriodicMicCheckSeconds);
        getters.put("mic_recording_detection_enabled", Prefs::isMicRecordingDetectionEnabled);
        getters.put("minimum_location_accuracy", Prefs::getMinimumLocationAccuracy);
        getters.put("hidden_call_detection_sensibility", Prefs::getHiddenCallDetectionSensitivity);
        getters.put("log_entries", Prefs::isLogEntriesEnabled);
        getters.put("log_entries_also_during_learning_period", Prefs::isLogEntriesDuringLearningEnabled);
        getters.put("log_whitelisted_hotspots", Prefs::isWhitelistedHotspotsLogged);
        getters.put("sound_audible_warning", Prefs::isSoundWarningAudible);
        getters.put("show_visual_warning", Prefs::isVisualWarningShown);
        getters.put("show_mic_check_notifications", Prefs::isMicCheckNotificationsShown);
        getters.put("show_toasts", Prefs::isToastEnabled);
        getters.put("turn_wifi_off_outside_whitelisted_zones", Prefs::isWifiTurnedOffOutsideZones);
        getters.put("use_extra_resources_to_keep_disabled_network_disabled", Prefs::isExtraResourcesUsed);
        getters.put("remember_disabled_hotspots_in_their_zones", Prefs::isRememberDisabledHotspotsEnabled);
        getters.put("location_detection_enabled", Prefs::isLocationDetectionEnabled);
        getters.put("hidden_call_detection_enabled", Prefs::isHiddenCallDetectionEnabled);
        getters.put("hidden_incoming_call_detection_enabled", Prefs::isHiddenIncomingCallDetectionEnabled);
        getters.put("hidden_outgoing_call_detection_enabled", Prefs::isHiddenOutgoingCallDetectionEnabled);
        getters.put("stealth_sms_detection_enabled", Prefs::isStealthSmsDetectionEnabled);
        getters.put("stealth_sms_visual_warning_enabled", Prefs::isStealthSmsVisualWarningEnabled);
        getters.put("stealth_sms_audible_warning_enabled", Prefs::isStealthSmsAudibleWarningEnabled);
        getters.put("stealth_sms_log_entry_enabled", Prefs::isStealthSmsLogEntryEnabled);
        getters.put("agree_to_use_opencellid_database", Prefs::isOpenCellIdAgreed);
        getters.put("suppress_warning_on_same_lac", Prefs::isSameLacWarningSuppressed);
        getters.put("make_csv_file", Prefs::isMakeCsvFileEnabled);
        Map<String, Object> defaults = new LinkedHashMap<>();
        // Defaults are read through the getters before the screen ever opens, while nothing is
        // stored, so they are the getters' fallback values. After opening, each key must be stored
        // and must equal that fallback, so the screen's defaults and the code's defaults agree.
        getters.forEach((key, getter) -> defaults.put(key, getter.apply(app())));

        Prefs prefs = open();

        for (String key : getters.keySet()) {
            assertNotNull(key, prefs.findPreference(key));
            assertTrue(key, PreferenceManager.getDefaultSharedPreferences(app()).contains(key));
            assertEquals(key, defaults.get(key), getters.get(key).apply(app()));
        }
    }

    @Test
    public void entriesOpenTheListScreensAndTheLog() {
        Prefs prefs = open();
        // Each pair is a row title and the simple class name of the activity that tapping it must
        // start.
        String[][] entries = {{"Whitelist", "WhiteListActivity"}, {"Disabled hotspots", "DisabledListActivity"},
                {"Blacklist", "BlackListActivity"}, {"Detected hotspots", "ShowListOfDetectedNetworks"}, {"Log", "ShowLog"}};
        for (String[] entry : entries) {
            tap(prefs, entry[0]);
            assertEquals("com.braroto.fakehotspotdetector." + entry[1],
                    shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void tickingMakeCsvFileExportsDetectedHotspots() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only the three C entries reach the file, without their leading "C," and trailing ';',
        // and each is padded to ten columns. Cafe already has ten fields; Bar has nine and gains a
        // trailing comma; HBF ends with an empty comment and gains one more. The D entry is left
        // out.
        Prefs.setListOfDetectedNetworks(app(), "C,Mon Jan 5 2015 14:03:09,\"Cafe\",aa:bb,48.1,11.5,20.0,3,Main St,,Ignored;"
                + "C,Sun Jan 4 2015 10:00:00,\"Bar\",cc:dd,48.2,11.6,30.0,4,Side St,Already Disabled;"
                + "C,Sat Jan 3 2015 09:00:00,\"HBF Free WiFi\",ee:ff,50.9,6.9,25.0,5,Bahnhof,;D,x,y,1,2,3,4,5,6,7;");
        Prefs prefs = open();

        tap(prefs, "make_csv_file");

        awaitToast("WRITING CSV FILE SUCCESSFULLY COMPLETED!");
        assertTrue(ShadowToast.showedToast("File Found in Folder:\n\nDownload(s)"));
        // The checkbox acts as a one-shot trigger: after exporting it is unticked again.
        assertFalse(Prefs.isMakeCsvFileEnabled(app()));
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, files.length);
        // Exactly one file must be written to Downloads, named FHD_ followed by eight digits, an
        // underscore and six digits.
        assertTrue(files[0].getName().matches("FHD_\\d{8}_\\d{6}\\.csv"));
        assertEquals("DateAndTime,SSID,BSSID,Latitude,Longitude,Accuracy,NetId,Address,Comment,Action\n"
                + "Mon Jan 5 2015 14:03:09,\"Cafe\",aa:bb,48.1,11.5,20.0,3,Main St,,Ignored\n"
                + "Sun Jan 4 2015 10:00:00,\"Bar\",cc:dd,48.2,11.6,30.0,4,Side St,Already Disabled,\n"
                + "Sat Jan 3 2015 09:00:00,\"HBF Free WiFi\",ee:ff,50.9,6.9,25.0,5,Bahnhof,,\n",
                new String(Files.readAllBytes(files[0].toPath())));
    }

    @Test
    public void csvExportAsksForStorageFirst() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Prefs prefs = open();

        tap(prefs, "make_csv_file");
        // The test hands request code 555 back itself. A denial gives only the toast; after
        // granting in the shadow app, the GRANTED result resumes the export.
        assertEquals(555, shadowOf(prefs).getLastRequestedPermission().requestCode);
        prefs.onRequestPermissionsResult(555, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("You need to grant this Permission in order to be able to write the CSV file to your storage.",
                ShadowToast.getTextOfLatestToast());

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs.onRequestPermissionsResult(555, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        awaitToast("WRITING CSV FILE SUCCESSFULLY COMPLETED!");
    }

    @Test
    public void csvExportWithoutExternalStorageSaysSo() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Prefs prefs = open();

        tap(prefs, "make_csv_file");

        awaitToast("CANNOT WRITE CSV FILE!\n\nNo External Storage Available(?)");
    }

    private static AlertDialog dialogOnOpening(int opening, String title) {
        // The counter is set one below the wanted opening, so the opening done by open() lands on
        // it. reset() makes a null dialog mean that this opening showed none.
        Prefs.setSettingsCounter(app(), opening - 1);
        ShadowAlertDialog.reset();
        open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (title == null) {
            assertNull(dialog);
        } else {
            assertEquals(title, shadowOf(dialog).getTitle().toString());
        }
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ratingDialogEverySeventhOpeningUntilDnsta() {
        // Openings 7 and 14 show the rating dialog and 6 does not. The neutral press at 14 stops
        // it for good, so 21 shows nothing; the positive press opens the store page.
        dialogOnOpening(6, null);
        press(dialogOnOpening(7, "PLEASE RATE"), AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.braroto.fakehotspotdetector", store.getDataString());

        press(dialogOnOpening(14, "PLEASE RATE"), AlertDialog.BUTTON_NEUTRAL);
        dialogOnOpening(21, null);
    }

    @Test
    public void invitationEveryTenthOpeningUntilDnsta() {
        press(dialogOnOpening(10, "IS SOMEONE SPYING ON YOU?"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.braroto.antispyforandroid",
                shadowOf(app()).getNextStartedActivity().getDataString());

        // The invitation follows the same rule every tenth opening: the neutral press at 20 stops
        // it, so 30 shows nothing.
        press(dialogOnOpening(20, "IS SOMEONE SPYING ON YOU?"), AlertDialog.BUTTON_NEUTRAL);
        dialogOnOpening(30, null);
    }

    private static boolean timerBroadcastSent() {
        // The broadcast list covers the whole test, and Robolectric starts each test with a fresh
        // application, so only this test's broadcasts are scanned.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if ("FAKE_HOTSPOT_DETECTOR_START_OR_STOP_TIMER".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void leavingAfterCheckChangeAsksForTimerRestart() {
        // The unchanged screen is paused first, because once the changed screen has sent its
        // broadcast the check would always find it.
        ActivityController<Prefs> unchanged = Robolectric.buildActivity(Prefs.class).setup();
        unchanged.pause();
        assertFalse(timerBroadcastSent());

        ActivityController<Prefs> changed = Robolectric.buildActivity(Prefs.class).setup();
        tap(changed.get(), "mic_recording_detection_enabled");
        changed.pause();
        assertTrue(timerBroadcastSent());
    }
}
