/*
 * Tests the cell scan from start to finish. setUp starts a local OpenCellId server, grants fine
 * location, sets a GPS fix and gives the telephony shadow a GSM operator and a cell. Each test
 * then binds the service or changes the cell, and waits for the scan threads this starts. It then
 * reads the event log, the stored network log, the base station history and the measurements the
 * server received. One test holds the Prefs lock so that a cell change arrives while a scan is
 * still running. Another calls CellIdLookup directly.
 */
package com.braroto.fakehotspotdetector;

import static com.braroto.fakehotspotdetector.Fixtures.app;
import static com.braroto.fakehotspotdetector.Fixtures.fix;
import static com.braroto.fakehotspotdetector.Fixtures.grantLocation;
import static com.braroto.fakehotspotdetector.Fixtures.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import opencellid.OpenCellIdServer;

@RunWith(RobolectricTestRunner.class)
public class CellScanTest {

    private OpenCellIdServer openCellId;
    private final TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
    private final GsmCellLocation cell = new GsmCellLocation();

    @Before
    public void setUp() throws Exception {
        // A new server is started for every test on port 443, and tearDown stops it so that the
        // next test can open the same port.
        openCellId = new OpenCellIdServer(443);
        grantLocation();
        fix(48.1, 11.5, 20f);
        // The contributed measurement splits operator 26201 into mcc 262 and mnc 01, as the first
        // test checks.
        shadowOf(telephony).setNetworkOperator("26201");
        shadowOf(telephony).setNetworkOperatorName("Telekom");
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        cell.setLacAndCid(1234, 5678);
    }

    @After
    public void tearDown() {
        openCellId.stop();
    }

    /** Runs the step, then waits for the cell scan threads it started. */
    private static void andWaitForScan(Runnable step) throws InterruptedException {
        // Threads alive before the step are remembered, so any thread found afterwards counts as
        // one the step started. Each such thread is joined for at most 10 seconds, so a hung scan
        // ends only the wait and not the whole run.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        step.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(10000);
            }
        }
    }

    @Test
    public void newCellIsLoggedKeptAndContributed() throws Exception {
        // The cell is set before binding, so the scan that binding starts already sees LAC 1234
        // and CID 5678.
        shadowOf(telephony).setCellLocation(cell);
        andWaitForScan(Fixtures::bindableService);

        String found = "New Network Found: <------\nNetwork Operator Name: Telekom\nNetwork Operator (MCC+MNC): 26201\n"
                + "Phone  (Voice) Type: GSM\nNetwork (Data) Type: EDGE\nCell Id Type (Technology) : GSM\n"
                + "CID: 5678, LAC: 1234, PSC: -1";
        assertTrue(log().contains(found));
        assertTrue(log().contains("Successfully Contributed to External Database."));
        assertTrue(Prefs.getNetworkLog(app()).contains(found));
        String history = Prefs.getDetectedBaseStations(app());
        assertTrue(history.startsWith("#,26201,1,2,5678,1234,-1,-2,-2,-2,-2,-2,-2;"));
        assertEquals(1, openCellId.getMeasurements().size());
        Map<String, String> measurement = openCellId.getMeasurements().get(0);
        assertEquals("48.1", measurement.get("lat"));
        assertEquals("11.5", measurement.get("lon"));
        assertEquals("262", measurement.get("mcc"));
        assertEquals("01", measurement.get("mnc"));
        assertEquals("1234", measurement.get("lac"));
        assertEquals("5678", measurement.get("cellid"));

        // Reporting the same cell again must leave the history, the network log and the single
        // measurement unchanged, because that cell is no longer new.
        String networkLog = Prefs.getNetworkLog(app());
        andWaitForScan(() -> shadowOf(telephony).setCellLocation(cell));
        assertEquals(history, Prefs.getDetectedBaseStations(app()));
        assertEquals(networkLog, Prefs.getNetworkLog(app()));
        assertEquals(1, openCellId.getMeasurements().size());
    }

    @Test
    public void cellChangeDuringAScanIsScannedAfterIt() throws Exception {
        shadowOf(telephony).setCellLocation(cell);
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Thread firstScan = null;
        // The first scan waits at its first store, which is synchronized on Prefs, until the lock is let go.
        synchronized (Prefs.class) {
            Fixtures.bindableService();
            // This busy-waits until a thread that binding started shows as BLOCKED, which is the
            // first scan stuck on the Prefs lock held here.
            while (firstScan == null) {
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (!before.contains(thread) && thread.getState() == Thread.State.BLOCKED) {
                        firstScan = thread;
                    }
                }
            }
            // The cell changes to CID 9999 while the first scan is still blocked, so the change
            // arrives in the middle of that scan.
            GsmCellLocation next = new GsmCellLocation();
            next.setLacAndCid(1234, 9999);
            shadowOf(telephony).setCellLocation(next);
        }
        // The join comes only after the lock is released, because joining inside the synchronized
        // block would wait forever on a thread blocked by this one.
        firstScan.join();

        // Idling the main looper for a second runs the work queued during the first scan, and the
        // rescan this starts is waited for.
        andWaitForScan(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)));

        assertTrue(log().contains("CID: 9999, LAC: 1234, PSC: -1"));
        assertTrue(Prefs.getDetectedBaseStations(app()).startsWith("#,26201,1,2,9999,1234,"));
        assertEquals(2, openCellId.getMeasurements().size());
        assertEquals("9999", openCellId.getMeasurements().get(1).get("cellid"));
    }

    /**
     * Builds a lookup for MCC 262, MNC 01, LAC 1234 at 48.1, 11.5 with the given mode and cell,
     * and fetches it from the local server before returning it.
     */
    private static CellIdLookup lookup(int mode, int cellId) throws Exception {
        CellIdLookup lookup = new CellIdLookup("key", mode);
        lookup.setLatitude(48.1);
        lookup.setLongitude(11.5);
        lookup.setMcc("262");
        lookup.setMnc("01");
        lookup.setLac(1234);
        lookup.setCellId(cellId);
        lookup.fetch();
        return lookup;
    }

    @Test
    public void lookupSucceedsOnAnAnswerAndFailsOnAnError() throws Exception {
        // Modes 1 and 2 both succeed for cell 5678, while mode 2 for cell 9999 reports failure.
        assertTrue(lookup(1, 5678).getSuccess());
        assertTrue(lookup(2, 5678).getSuccess());
        assertFalse(lookup(2, 9999).getSuccess());
    }

    @Test
    public void withoutInternetNothingIsSent() throws Exception {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(telephony).setCellLocation(cell);

        andWaitForScan(Fixtures::bindableService);

        assertTrue(log().contains("Contribution to External Network NOT Sent due to No Internet Access."));
        assertEquals(0, openCellId.getMeasurements().size());
    }
}
