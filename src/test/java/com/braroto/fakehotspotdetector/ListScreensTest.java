/*
 * Tests the browse-and-delete screens for the whitelist, the disabled list and the blacklist
 * through one Screen description each. Each screen is given the same three records, and button
 * presses must move the arrow and delete from the stored list. The detected-networks and log
 * screens are checked for order and for clearing through the confirm dialog. The log is checked
 * for keeping only its ten newest entries.
 */
package com.braroto.fakehotspotdetector;

import static com.braroto.fakehotspotdetector.Fixtures.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    /**
     * Three records in whitelist form, with the SSID at field 1 and the address last.
     */
    private static final String A = "W,\"A\",aa,48.1,11.5,20.0,1,First St;";
    private static final String B = "W,\"B\",bb,48.2,11.5,20.0,2,Second St;";
    private static final String C = "W,\"C\",cc,48.3,11.5,20.0,3,Third St;";

    /** One browse-and-delete screen: its class, layout ids and stored list. */
    private abstract static class Screen {
        final Class<? extends Activity> type;
        /**
         * text is the TextView that shows the list. left moves back, middle moves forward and
         * right deletes the current entry, as browseAndDelete shows.
         */
        final int text, left, middle, right;

        Screen(Class<? extends Activity> type, int text, int left, int middle, int right) {
            this.type = type;
            this.text = text;
            this.left = left;
            this.middle = middle;
            this.right = right;
        }

        abstract void store(String list);

        abstract String stored();

        /** The text the screen shows for the current entry. */
        abstract String current(String entry);
    }

    private static final Screen WHITELIST = new Screen(WhiteListActivity.class, R.id.whitelist_text,
            R.id.left_whitelist_button, R.id.middle_whitelist_button, R.id.right_whitelist_button) {
        void store(String list) { Prefs.setWifiWhitelist(app(), list); }
        String stored() { return Prefs.getWifiWhitelist(app()); }
        String current(String entry) { return " --> SSID    = " + entry.split(",")[1] + "\n"; }
    };

    private static final Screen DISABLED = new Screen(DisabledListActivity.class, R.id.disabledlist_text,
            R.id.left_disabledlist_button, R.id.middle_disabledlist_button, R.id.right_disabledlist_button) {
        // The disabled list holds D records, so W becomes D on the way in and D becomes W on the
        // way out, letting the same records and expected values serve.
        void store(String list) { Prefs.setWifiDisabledList(app(), list.replace("W,", "D,")); }
        String stored() { return Prefs.getWifiDisabledList(app()).replace("D,", "W,"); }
        String current(String entry) { return " --> SSID    = " + entry.split(",")[1] + "\n"; }
    };

    private static final Screen BLACKLIST = new Screen(BlackListActivity.class, R.id.blacklist_text,
            R.id.left_blacklist_button, R.id.middle_blacklist_button, R.id.right_blacklist_button) {
        void store(String list) { Prefs.setBlacklist(app(), list); }
        String stored() { return Prefs.getBlacklist(app()); }
        // The blacklist screen shows the whole record after the arrow, without its closing
        // semicolon.
        String current(String entry) { return " --> " + entry.substring(0, entry.length() - 1); }
    };

    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void press(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /**
     * Arrow trace: A at start, still A after left, because it does not wrap. Three middles go to
     * B, C and then stay on C, and left goes back to B. Deleting B stores A+C and moves the arrow
     * to C.
     */
    private static void browseAndDelete(Screen s) {
        s.store(A + B + C);
        Activity screen = Robolectric.buildActivity(s.type).setup().get();
        assertTrue(shown(screen, s.text).contains(s.current(A)));

        press(screen, s.left);
        assertTrue(shown(screen, s.text).contains(s.current(A)));
        press(screen, s.middle);
        press(screen, s.middle);
        press(screen, s.middle);
        assertTrue(shown(screen, s.text).contains(s.current(C)));
        press(screen, s.left);
        assertTrue(shown(screen, s.text).contains(s.current(B)));

        press(screen, s.right);
        assertEquals("DELETED OK", ShadowToast.getTextOfLatestToast());
        assertEquals(A + C, s.stored());
        assertTrue(shown(screen, s.text).contains(s.current(C)));
    }

    @Test
    public void whitelistBrowsesAndDeletes() {
        browseAndDelete(WHITELIST);
    }

    @Test
    public void disabledListBrowsesAndDeletes() {
        browseAndDelete(DISABLED);
    }

    @Test
    public void blacklistBrowsesAndDeletes() {
        browseAndDelete(BLACKLIST);
    }

    @Test
    public void deletingTheLastEntriesKeepsTheArrowOnAnEntryThenRefuses() {
        for (Screen s : new Screen[]{WHITELIST, DISABLED, BLACKLIST}) {
            s.store(A + B);
            Activity screen = Robolectric.buildActivity(s.type).setup().get();
            // Middle moves to B and deleting it moves the arrow back to A. Deleting A empties the
            // list and shows Empty, and a third delete is refused by toast.
            press(screen, s.middle);
            press(screen, s.right);
            assertEquals(A, s.stored());
            assertTrue(shown(screen, s.text).contains(s.current(A)));

            press(screen, s.right);
            assertEquals("", s.stored());
            assertTrue(shown(screen, s.text).contains("Empty"));
            press(screen, s.right);
            assertEquals("No Entries to Delete", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void entryWithoutAddressIsShown() {
        for (Screen s : new Screen[]{WHITELIST, DISABLED}) {
            // The address field is empty, and the screen still shows an Address line with nothing
            // after it.
            s.store("W,\"D\",dd,48.4,11.5,20.0,4,;");
            Activity screen = Robolectric.buildActivity(s.type).setup().get();
            assertTrue(shown(screen, s.text).contains("NetId         = 4\nAddress    = \n"));
        }
    }

    /**
     * Presses a button on the newest dialog, then idles the main looper so its click handler has
     * run.
     */
    private static void confirm(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detectedHotspotsShowNewestFirstAndClearOnYes() {
        Prefs.setListOfDetectedNetworks(app(), "C,Tue,\"New\",aa,48.1,11.5,20.0,3,Main St,,Ignored;"
                + "C,Mon,\"Old\",bb,48.2,11.6,30.0,4,Side St,;");
        Prefs.setDetectedBaseStations(app(), "#,26201,1,2,3,4,5,-2,-2,-2,-2,-2,-2;");
        Activity screen = Robolectric.buildActivity(ShowListOfDetectedNetworks.class).setup().get();
        // The stored order is shown, New before Old, and each field appears on its own line with
        // the action last.
        String text = shown(screen, R.id.list_text);
        assertTrue(text.indexOf("SSID             = \"New\"") < text.indexOf("SSID             = \"Old\""));
        assertTrue(text.contains("Accuracy    = 20.0 m\nNetId           = 3\nAddress      = Main St\nComment   = \nAction         = Ignored\n"));

        press(screen, R.id.clear_list);
        // No keeps the list. Yes clears both the detected networks and the base station history.
        confirm(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Prefs.getListOfDetectedNetworks(app()).contains("\"Old\""));

        press(screen, R.id.clear_list);
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", Prefs.getListOfDetectedNetworks(app()));
        assertEquals("", Prefs.getDetectedBaseStations(app()));
        assertEquals("\nList Cleared.\nList Empty.", shown(screen, R.id.list_text));
    }

    @Test
    public void logShowsNewestFirstAndClearsOnYes() {
        assertEquals("\nThere are no Log Entries.",
                shown(Robolectric.buildActivity(ShowLog.class).setup().get(), R.id.log_text));
        RecentStrings log = new RecentStrings(app());
        log.add("first\n");
        log.add("second\n");
        Activity screen = Robolectric.buildActivity(ShowLog.class).setup().get();
        // The screen reverses the stored order, so the entry added last is shown first.
        assertTrue(shown(screen, R.id.log_text).endsWith("second\nfirst\n"));

        press(screen, R.id.clear_log);
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, log.size());
        assertEquals("\nLog Cleared.\nLog Empty.", shown(screen, R.id.log_text));
    }

    @Test
    public void logKeepsTheTenNewestEntries() {
        RecentStrings log = new RecentStrings(app());
        for (int i = 1; i <= 12; i++) {
            log.add(i + "\n");
        }
        // After 12 adds, only the 10 newest remain: index 0 holds 3 and index 9 holds 12, so 1 and
        // 2 were dropped.
        assertEquals(10, log.size());
        assertEquals("3\n", log.getString(0));
        assertEquals("12\n", log.getString(9));
    }
}
