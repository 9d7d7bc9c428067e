/*
 * Tests HotspotTracker on its own, with a fresh tracker for each test and its inputs stored
 * through Prefs. The tests cover how far a whitelist or disabled zone reaches for given
 * accuracies, and how the index-based searches step through disabled records and may drop them.
 * They also cover when a connection counts as new, and how commas inside names or addresses affect
 * stored records. The last test checks how actions extend the newest status line.
 */
package com.braroto.fakehotspotdetector;

import static com.braroto.fakehotspotdetector.Fixtures.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotspotTrackerTest {

    private final HotspotTracker tracker = new HotspotTracker(app());

    // 0.002 degrees of latitude is about 222 m, 0.005 about 556 m.
    @Test
    public void rangeTiersFollowAccuracies() {
        // The entry has 20 m accuracy. A point 0.002 degrees away is outside with 20 m current
        // accuracy and a last argument of 0, but inside when that argument is 50 or the accuracy
        // is 300. At 0.005 degrees, even 300 m is not enough.
        Prefs.setWifiWhitelist(app(), "W,A,b,48.1,11.5,20.0,1,x;");
        assertFalse(tracker.checkWhitelisted(48.102, 11.5, 20, 0));
        assertTrue(tracker.checkWhitelisted(48.102, 11.5, 20, 50));
        assertTrue(tracker.checkWhitelisted(48.102, 11.5, 300, 0));
        assertFalse(tracker.checkWhitelisted(48.105, 11.5, 300, 0));

        // An entry stored with 800 m accuracy does not reach a point 0.005 degrees away until
        // minimum_location_accuracy is raised to 1000.
        Prefs.setWifiWhitelist(app(), "W,A,b,48.1,11.5,800.0,1,x;");
        assertFalse(tracker.checkWhitelisted(48.105, 11.5, 20, 0));
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("minimum_location_accuracy", "1000").commit();
        assertTrue(tracker.checkWhitelisted(48.105, 11.5, 20, 0));
    }

    @Test
    public void peekNextDisabledReturnsEachMatchOnce() {
        Prefs.setWifiDisabledList(app(), "D,Far,b,48.2,11.5,20.0,7,x;D,Near,b,48.1,11.5,20.0,8,x;D,Also,b,48.1,11.5,20.0,9,x;");

        // Indices count records from 0, and each search starts after the given one. From -1 it
        // passes Far at 48.2 and returns 1 for Near, from 1 it returns 2, and from 2 nothing is
        // left, giving -1.
        assertEquals(1, tracker.peekNextDisabled(-1, 48.1, 11.5, 20));
        assertEquals("Near", tracker.getMatchedName());
        assertEquals(8, tracker.getMatchedNetworkId());
        assertEquals(2, tracker.peekNextDisabled(1, 48.1, 11.5, 20));
        assertEquals(-1, tracker.peekNextDisabled(2, 48.1, 11.5, 20));
    }

    @Test
    public void findNextDisabledForgetsRecordUnlessRemembered() {
        String list = "D,Near,b,48.1,11.5,20.0,8,x;D,Far,b,48.2,11.5,20.0,7,x;";
        Prefs.setWifiDisabledList(app(), list);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("remember_disabled_hotspots_in_their_zones", true).commit();
        // Standing at 48.1, the search from -1 passes Near and returns index 1, the Far record
        // with id 7. With remembering on, the list is unchanged, and a search from 1 gives -1 and
        // resets the matched id.
        assertEquals(1, tracker.findNextDisabled(-1, 48.1, 11.5, 20));
        assertEquals(7, tracker.getMatchedNetworkId());
        assertEquals(list, Prefs.getWifiDisabledList(app()));
        assertEquals(-1, tracker.findNextDisabled(1, 48.1, 11.5, 20));
        assertEquals(-1, tracker.getMatchedNetworkId());

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("remember_disabled_hotspots_in_their_zones", false).commit();
        // With remembering off, the same match removes the Far record from the stored list.
        assertEquals(1, tracker.findNextDisabled(-1, 48.1, 11.5, 20));
        assertEquals("D,Near,b,48.1,11.5,20.0,8,x;", Prefs.getWifiDisabledList(app()));
    }

    @Test
    public void onlyAConnectionToAnotherNetworkIsNew() {
        // A connection to "Unknown" is never new. consumeNewHotspot reports a new hotspot once.
        // Reconnecting to the same network counts as new only after a disconnect, while a
        // different network counts at once.
        tracker.updateHotspot(1, "\"Unknown\"", "b", HotspotTracker.EVENT_CONNECTED);
        assertFalse(tracker.consumeNewHotspot());
        tracker.updateHotspot(1, "\"A\"", "b", HotspotTracker.EVENT_CONNECTED);
        assertTrue(tracker.consumeNewHotspot());
        assertFalse(tracker.consumeNewHotspot());
        tracker.updateHotspot(1, "\"A\"", "b", HotspotTracker.EVENT_CONNECTED);
        assertFalse(tracker.consumeNewHotspot());
        tracker.updateHotspot(1, "\"A\"", "b", HotspotTracker.EVENT_DISCONNECTED);
        tracker.updateHotspot(1, "\"A\"", "b", HotspotTracker.EVENT_CONNECTED);
        assertTrue(tracker.consumeNewHotspot());
        tracker.updateHotspot(2, "\"B\"", "c", HotspotTracker.EVENT_CONNECTED);
        assertTrue(tracker.consumeNewHotspot());
        assertEquals("\"B\"", tracker.getSsid());
    }

    @Test
    public void commasInNameOrAddressKeepTheRecordsFields() {
        // A comma inside the SSID must not shift fields, so the record added here still matches. A
        // comma in the address must not add one, so the status line still splits into 10 fields.
        tracker.updateHotspot(5, "\"Cafe, Bar\"", "b", HotspotTracker.EVENT_CONNECTED);
        tracker.setAddress("");
        assertTrue(tracker.addDisabled(tracker.getSsid(), 48.1, 11.5, 20.0, 5));

        assertTrue(tracker.isCurrentDisabled(48.1, 11.5, 20.0));
        assertTrue(tracker.checkDisabled(48.1, 11.5, 20, 0));

        tracker.setAddress("1 Main St, Springfield");
        tracker.isCurrentDisabled(48.1, 11.5, 20.0);
        assertEquals(10, Prefs.getListOfDetectedNetworks(app()).split(";")[0].split(",").length);
    }

    @Test
    public void actionsExtendTheLatestStatusLine() {
        Prefs.setListOfDetectedNetworks(app(), "C,old;");
        tracker.updateHotspot(3, "\"A\"", "b", HotspotTracker.EVENT_CONNECTED);
        // With no status line for this hotspot, logIgnored leaves the list untouched.
        // isCurrentDisabled puts a new line in front, and logWifiOff appends its action to that
        // newest line.
        tracker.logIgnored();
        assertEquals("C,old;", Prefs.getListOfDetectedNetworks(app()));

        tracker.isCurrentDisabled(48.1, 11.5, 20.0);
        tracker.logWifiOff();

        String[] lines = Prefs.getListOfDetectedNetworks(app()).split(";");
        assertEquals(2, lines.length);
        assertTrue(lines[0].endsWith(",\"A\",b,0.0,0.0,0.0,3,Address Unknown,,WiFi Turned Off"));
        assertEquals("C,old", lines[1]);
    }
}
