/*
 * Drives MainActivity under Robolectric through its main screen and its warning screen, checking
 * button labels, texts, Prefs flags, started or stopped service intents, toasts and dialogs. Each
 * test first sets saved state through Prefs and the Fixtures helpers, because open() runs the
 * whole create-to-resume sequence at once, and the layout and the service start are decided during
 * it. The warning tests let a bound FakeHotspotDetectorService see a connection through connect(),
 * take the activity intent the service starts, and build a second MainActivity from that intent.
 * Clicks are followed by idling the main looper, so posted work and toasts are done before
 * assertions.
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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Idling runs only the main-looper tasks that are due now, such as toasts and service
        // callbacks posted by the click. Delayed tasks stay queued, and assertClosedAfter relies
        // on that.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity open() {
        // setup() runs create, start, postCreate, resume and visible, so any choice made in
        // onCreate has happened by the time this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void freshInstallOpensDisabledLayout() {
        MainActivity main = open();

        assertEquals("ENABLE", text(main, R.id.left_button));
        assertEquals("FAQs", text(main, R.id.middle_button));
        assertEquals("SETTINGS", text(main, R.id.right_button));
        assertEquals(app().getString(R.string.wiretap_removal_is_disabled), text(main, R.id.singleLineTextView));
        assertEquals(app().getString(R.string.main_text_disabled_), text(main, R.id.mainTextView));
        // With protection never saved as enabled, opening the screen must start no service at all.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void savedProtectionOpensEnabledLayoutAndStartsService() {
        Prefs.setWiretapRemovalEnabled(app(), true);
        // The service instance returned here is the one the activity later binds to, as
        // enableAsksForLocationThenStartsAndBindsService checks with assertSame.
        bindableService();

        MainActivity main = open();

        assertEquals("DISABLE", text(main, R.id.left_button));
        assertEquals(app().getString(R.string.main_text_enabled_), text(main, R.id.mainTextView));
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(FakeHotspotDetectorService.class.getName(), started.getComponent().getClassName());
        // The StartedByActivity extra tells the start paths apart: 2 when the activity restarts
        // saved protection on opening, and 1 when the user enables it in
        // enableAsksForLocationThenStartsAndBindsService.
        assertEquals(2, started.getIntExtra("StartedByActivity", 0));
    }

    @Test
    public void enableAsksForLocationThenStartsAndBindsService() {
        FakeHotspotDetectorService service = bindableService();
        MainActivity main = open();

        click(main, R.id.left_button);
        // The enable flag stays false until the result for request code 3 arrives, which the test
        // then delivers itself.
        assertEquals(3, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(Prefs.isWiretapRemovalEnabled(app()));

        grantLocation();
        main.onRequestPermissionsResult(3, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The binding's onServiceConnected is posted to the main looper, so hotspotService is only
        // set after this idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("DISABLE", text(main, R.id.left_button));
        assertTrue(Prefs.isWiretapRemovalEnabled(app()));
        assertEquals(1, shadowOf(app()).getNextStartedService().getIntExtra("StartedByActivity", 0));
        assertSame(service, main.hotspotService);
    }

    @Test
    public void enableDeniedSaysPermissionIsNeeded() {
        MainActivity main = open();
        click(main, R.id.left_button);

        main.onRequestPermissionsResult(3, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("You need to grant this Permission for the App to be able to Run.", ShadowToast.getTextOfLatestToast());
        assertEquals("ENABLE", text(main, R.id.left_button));
    }

    @Test
    public void disableStopsMonitoring() {
        grantLocation();
        Prefs.setWiretapRemovalEnabled(app(), true);
        FakeHotspotDetectorService service = bindableService();
        MainActivity main = open();
        // Robolectric does not run the service on its own, so the test feeds it the intent the
        // activity started. This puts it in the foreground with notification id 1, which makes the
        // later isForegroundStopped check meaningful.
        service.onStartCommand(shadowOf(app()).getNextStartedService(), 0, 1);
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());

        click(main, R.id.left_button);

        assertEquals("ENABLE", text(main, R.id.left_button));
        assertFalse(Prefs.isWiretapRemovalEnabled(app()));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(log().contains("Service Stopped By User"));
    }

    @Test
    public void disableBeforeTheBindStopsTheService() {
        Prefs.setWiretapRemovalEnabled(app(), true);
        // An unbindable component makes bindService fail, so no service is bound when disable is
        // clicked. The activity must then stop the service by intent, which getNextStoppedService
        // records.
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), FakeHotspotDetectorService.class));
        MainActivity main = open();

        click(main, R.id.left_button);

        assertEquals("ENABLE", text(main, R.id.left_button));
        assertFalse(Prefs.isWiretapRemovalEnabled(app()));
        assertEquals(FakeHotspotDetectorService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void faqsSettingsAndMenuOpenTheirScreens() throws Exception {
        MainActivity main = open();

        click(main, R.id.middle_button);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpHtml.class.getName(), help.getComponent().getClassName());
        // The help screen is built from the intent MainActivity started, so any extras carry over.
        // The WebView shadow records only the URL, so the asset's content is checked separately by
        // reading it.
        HelpHtml helpScreen = Robolectric.buildActivity(HelpHtml.class, help).setup().get();
        WebView page = helpScreen.findViewById(R.id.html_help_text);
        assertEquals("file:///android_asset/FakeHotspotDetectorHelpText.htm", shadowOf(page).getLastLoadedUrl());
        try (InputStream in = app().getAssets().open("FakeHotspotDetectorHelpText.htm")) {
            assertTrue(new String(in.readAllBytes()).contains("Fake Hotspot Detector"));
        }

        click(main, R.id.right_button);
        assertEquals(Prefs.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // RoboMenu is a plain in-memory menu; onCreateOptionsMenu inflates into it, so findItem
        // can locate action_settings.
        Menu menu = new RoboMenu(main);
        assertTrue(main.onCreateOptionsMenu(menu));
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        assertEquals(Prefs.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void internetReminderStopsForGoodOnDnsta() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, opening with protection enabled shows the "INTERNET ?"
        // reminder.
        shadowOf(cm).setActiveNetworkInfo(null);
        Prefs.setWiretapRemovalEnabled(app(), true);
        bindableService();

        open();
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("INTERNET ?", shadowOf(reminder).getTitle().toString());
        // The negative button stores the skip flag. After reset() clears the last recorded dialog,
        // a second opening must show no reminder.
        reminder.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Prefs.isInternetReminderSkipped(app()));

        ShadowAlertDialog.reset();
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A detection by the bound service, then the warning screen it brings to the front. */
    private static MainActivity warningFor(String ssid, int networkId) {
        // The permission and a bindable service must be in place before connect() reports the
        // network. The activity the service then starts is the warning screen, and its intent
        // builds the MainActivity under test.
        grantLocation();
        bindableService();
        connect(ssid, "aa:bb:cc:dd:ee:ff", networkId);
        Intent alert = shadowOf(app()).getNextStartedActivity();
        assertTrue(Prefs.isWarningScreenShown(app()));
        return Robolectric.buildActivity(MainActivity.class, alert).setup().get();
    }

    /**
     * The warning flag is cleared at once, but finishing is delayed. Asserting not-finishing first
     * proves the delay exists, and millis must cover it: 1500 for whitelist, disable and wifi off,
     * 3000 for ignore.
     */
    private static void assertClosedAfter(MainActivity main, long millis) {
        assertFalse(Prefs.isWarningScreenShown(app()));
        assertFalse(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        assertTrue(main.isFinishing());
    }

    @Test
    public void warningWhitelistStoresEntryAndCloses() {
        // The fix values reappear in stored entries: 48.1, 11.5 and 20f, which is written as 20.0.
        fix(48.1, 11.5, 20f);
        MainActivity main = warningFor("Cafe", configure("Cafe"));

        assertEquals(app().getString(R.string.warning), text(main, R.id.singleLineTextView));
        assertEquals("HOTSPOT DETECTED!\n\nSSID = \"Cafe\"", text(main, R.id.mainTextView));
        assertEquals("WHITELIST", text(main, R.id.left_button));

        click(main, R.id.left_button);

        assertEquals("HOTSPOT WHITELISTED", ShadowToast.getTextOfLatestToast());
        // startsWith is used because the entry holds more fields after the accuracy.
        assertTrue(Prefs.getWifiWhitelist(app()).startsWith("W,\"Cafe\",aa:bb:cc:dd:ee:ff,48.1,11.5,20.0,"));
        assertClosedAfter(main, 1500);
    }

    @Test
    public void warningDisableDisablesNetworkAndStoresEntry() {
        fix(48.1, 11.5, 20f);
        int id = configure("Cafe");
        MainActivity main = warningFor("Cafe", id);

        click(main, R.id.middle_button);

        assertEquals("HOTSPOT DISABLED", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(wifi()).isNetworkEnabled(id));
        // A disabled entry also carries the network id after the accuracy, in the same layout as
        // the entry preset in warningForDisabledHotspotTurnsWifiOff.
        assertTrue(Prefs.getWifiDisabledList(app()).startsWith("D,\"Cafe\",aa:bb:cc:dd:ee:ff,48.1,11.5,20.0," + id + ","));
        assertClosedAfter(main, 1500);
    }

    @Test
    public void warningIgnoreLogsHotspotAsIgnored() {
        fix(48.1, 11.5, 20f);
        MainActivity main = warningFor("Cafe", configure("Cafe"));

        click(main, R.id.right_button);

        assertEquals("HOTSPOT IGNORED", ShadowToast.getTextOfLatestToast());
        assertTrue(log().contains("The Hotspot was Ignored."));
        // Detected-network entries end with ';', and the last field is the action taken.
        assertTrue(Prefs.getListOfDetectedNetworks(app()).endsWith(",Ignored;"));
        assertClosedAfter(main, 3000);
    }

    @Test
    public void warningForDisabledHotspotTurnsWifiOff() {
        fix(48.1, 11.5, 20f);
        int id = configure("Cafe");
        // Presetting a disabled entry with the same SSID, BSSID and network id makes this
        // detection a known disabled hotspot. This gives the low warning level and turns the
        // middle button into WIFI OFF.
        Prefs.setWifiDisabledList(app(), "D,\"Cafe\",aa:bb:cc:dd:ee:ff,48.1,11.5,20.0," + id + ",Main Street;");
        MainActivity main = warningFor("Cafe", id);

        assertEquals(app().getString(R.string.warning_level_low), text(main, R.id.singleLineTextView));
        assertEquals("WIFI OFF", text(main, R.id.middle_button));

        click(main, R.id.middle_button);

        assertEquals("WIFI TURNED OFF.", ShadowToast.getTextOfLatestToast());
        assertFalse(wifi().isWifiEnabled());
        assertClosedAfter(main, 1500);
    }

    @Test
    public void warningWithoutLocationOffersSettingsWaitAndIgnore() {
        // With no fix() call there is no location, so the warning is medium level and OK opens
        // location settings. OK and WAIT keep the warning flag set; only the right button closes
        // the screen.
        MainActivity main = warningFor("Cafe", configure("Cafe"));

        assertEquals(app().getString(R.string.warning_level_medium), text(main, R.id.singleLineTextView));
        assertEquals("OK", text(main, R.id.left_button));

        click(main, R.id.left_button);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(Prefs.isWarningScreenShown(app()));

        click(main, R.id.middle_button);
        assertEquals("WAITING FOR A POSSIBLE LOCATION", ShadowToast.getTextOfLatestToast());
        assertTrue(Prefs.isWarningScreenShown(app()));

        click(main, R.id.right_button);
        assertEquals("IGNORED", ShadowToast.getTextOfLatestToast());
        assertClosedAfter(main, 1500);
    }

    @Test
    public void warningKeptWhenFixTooPoor() {
        fix(48.1, 11.5, 20f);
        MainActivity main = warningFor("Cafe", configure("Cafe"));
        // The fix is replaced after the warning opens with one of 900 accuracy. Whitelisting then
        // fails, leaves the whitelist empty and keeps the screen up.
        fix(48.1, 11.5, 900f);

        click(main, R.id.left_button);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Whitelisting FAILED"));
        assertTrue(Prefs.isWarningScreenShown(app()));
        assertEquals("", Prefs.getWifiWhitelist(app()));
    }
}
