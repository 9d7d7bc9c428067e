/*
 * Watches WiFi connections, the device position and the serving mobile cell from a long-running
 * Android service, and raises sound, MainActivity and log alerts when a hotspot or cell does not
 * match what has been stored. Receivers registered in onCreate drive most of the work:
 * wifiReceiver and periodicReceiver run processLocationFix and checkWifiZones against the
 * whitelisted and disabled zones kept by HotspotTracker. The cell listener starts CellInfoScanner
 * threads that compare a comma-separated cell key with a history held in Prefs. ProcessScanner
 * threads snapshot running services and processes so findSuspectProcess and findRecentSpyApp can
 * name an app for a detection event. Fields are shared between the main thread and these worker
 * threads, with flags such as processScanRunning and selfLearningRunning checked before a second
 * scan of the same kind starts.
 */
package com.braroto.fakehotspotdetector;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class FakeHotspotDetectorService extends Service implements LocationListener {

	/**
	 * Set to the service itself in onCreate; every permission check in this class goes through it,
	 * so onCreate must run before fetchLocation or startLocationUpdates.
	 */
	private static Context appContext;
	/**
	 * Static, so one player is shared; playAlertSound and alertStealthSms release the current
	 * instance before creating a new one, and onCreate creates an empty player so the first
	 * release has an object to act on.
	 */
	static MediaPlayer mediaPlayer;

	private   int            lastAlertType;
	private   String         lastAlertPackage;
	private   String         lastAlertLabel;
	private   boolean        periodicCheckBusy;
	/**
	 * Snapshot taken by each ProcessScanner run; findSuspectProcess reads it together with the
	 * count and flags below, so it must be filled before that method is called.
	 */
	private   List<ActivityManager.RunningAppProcessInfo> runningProcesses;
	private   int 		     runningProcessCount;
	/**
	 * Parallel to runningProcesses by index; Java starts a new boolean array all false, so every
	 * process begins unchecked.
	 */
	private   boolean[]      processChecked;
	// up to 20 traffic records
	private   List<TimingStats> trafficRecords;
	private   TelephonyManager telephonyManager;
	private   TrialManager   trialManager;
	/**
	 * Last fix accepted by fetchLocation; callers copy these into the current* fields right after
	 * a true result.
	 */
	private   double         lastAccuracy;
	private   double         lastLatitude;
	private   double         lastLongitude;
	private   boolean        initialized;
	private   AudioManager   audioManager;
	public    Handler        handler;
	/**
	 * Ringer mode read in onStartCommand for start codes 7 and 9.
	 */
	private   int            ringerMode;
	/**
	 * Assigned together with alertLevel when a cell scan raises a visual alert, holding that
	 * cell's key and its log text.
	 */
	private   String         lastCellKey;
	private   String         lastCellDescription;
	private	  RecentStrings  logger;
	/**
	 * Both are cleared at the start of every periodic check.
	 */
	private   boolean		 locationPending;
	private   boolean		 checkPending;
	/**
	 * Store of hotspot events and of whitelisted and disabled zones; it also holds the flag that
	 * gates event processing and the current hotspot's SSID, BSSID and network id used by the
	 * public actions.
	 */
	private   HotspotTracker hotspotStore;
	private   LocationManager locationManager;
	/**
	 * Geocoder results for the current position; onCreate starts it as an empty list, which
	 * geocodeLocation clears if the lookup throws.
	 */
	public    List<Address>  addresses;
	private   final IBinder  binder = new LocalBinder();
	private   MediaRecorder  recorder = null;
	private   boolean        periodicCheckActive = false;
	private   boolean        screenOn = false;
	private   String         callNumber = null;
	private   String         callerNumber = null;
	private   String         calleeNumber = null;
	/**
	 * Two-step handshake across start commands: code 7 sets silencedForCall when the ringer is
	 * silent and toasts are off, code 8 turns it into restoreRingerPending, and code 9 consumes
	 * that to decide on a secondary-call alert.
	 */
	private   boolean        silencedForCall = false;
	private   boolean        restoreRingerPending = false;
	/**
	 * True while a ProcessScanner thread runs; handleDetectionEvent ignores new events and
	 * periodicCheckRunnable skips its broadcast during that time.
	 */
	private   boolean	     processScanRunning = false;
	/**
	 * True while checkWifiZones runs; periodicCheckRunnable skips its broadcast and
	 * periodicReceiver skips the zone pass while it is set.
	 */
	private	  boolean        checkingLocation = false;
	/**
	 * Read times and app names consumed by ProcessScanner cases 7 to 9: each case clears an app
	 * name when its time is zero or less and then resets the time to 0.
	 */
	private   long 	         gpsReadTime = 0;
	private   String         gpsReadApp  = null;
	private   long         	 altReadTime = 0;
	private   String         altReadApp  = null;
	private   long       	 networkReadTime = 0;
	private   String         networkReadApp = null;
	private   long        	 altNetworkReadTime = 0;
	private   String         altNetworkReadApp = null;
	/**
	 * Event code that ProcessScanner acts on: 1 audio recording, 2 outgoing and 3 incoming call
	 * recording, 4 and 5 hidden outgoing and incoming calls, 6 message spying, 7 location read by
	 * GPS, 8 by network, and 9 a first location event that is recorded but not reported.
	 */
	private   int            pendingEventType = 0;
	/**
	 * Package and label blamed by the last scan case that ran; copied into lastAlertPackage and
	 * lastAlertLabel when an alert is raised.
	 */
	private   String 		 recorderPackage = null;
	private   String         recorderLabel = null;
	/**
	 * Start true so the first GPS event and the first network event after onCreate are turned into
	 * code 9 and only recorded.
	 */
	private   boolean        firstGpsEvent = true;
	private   boolean        firstNetworkEvent = true;
	/**
	 * Input to findSuspectProcess: null selects the plain search, while a package name can switch
	 * on whitelist mode or the wider includeChecked matching.
	 */
	private   String         excludedPackage = null;
	private   String         lastCellInfo = null;
	/**
	 * Set when a cell scan warned, or suppressed a warning, about an unknown cell; a later scan
	 * that sees a different cell logs that the network is gone and passes this key to
	 * removeUnusableCellRecord.
	 */
	private   boolean        unknownNetworkWarned = false;
	private   String         unknownNetworkKey = null;
	/**
	 * Guards contributeCellData against a second call while one is in progress.
	 */
	private   boolean        contributionInProgress = false;
	/**
	 * True while a CellInfoScanner runs; startCellScan then sets delayedCheckPending instead of
	 * starting a second thread.
	 */
	private   boolean        selfLearningRunning = false;
	/**
	 * Position used by the zone checks, the geocoder and the cell contribution; refreshed from the
	 * last* fields after each successful fetchLocation.
	 */
	private   double 		 currentLatitude = 0.0;
	private   double 		 currentLongitude = 0.0;
	private   double		 currentAccuracy = 0.0;
	/**
	 * Cell identity from the last new cell a scan processed, sent by contributeCellData and
	 * isConfirmedByDatabase; for CDMA the base station id and network id fill cellId and
	 * locationAreaCode.
	 */
	private   String         mobileCountryCode = null;
	private   String         mobileNetworkCode = null;
	private   int            locationAreaCode = 0;
	private   int            cellId = 0;
	private   String         networkTypeName = null;
	private   String         cellTechnology = null;
	/**
	 * Updated at the end of a scan only with a real LAC; while it is negative, the scan skips the
	 * LAC comparison.
	 */
	private   int            previousLac = -2;		// not available yet
	/**
	 * Updated at the end of a scan only with a real NID; while it is negative, the scan skips the
	 * NID comparison.
	 */
	private   int    	   	 previousNid = -2;		// not available yet
	/**
	 * Key of the previous scan; an unchanged key means the cell is not processed again, even if
	 * its history entry was removed in the meantime.
	 */
	private   String         lastCellSignature = "";
	/**
	 * Set when a cell change arrives during a running scan, so that scan schedules one more run
	 * when it finishes.
	 */
	private   boolean        delayedCheckPending = false;
	/**
	 * Severity returned by getAlertLevel: processLocationFix sets 0 for a new hotspot and 1 for a
	 * previously disabled one, alertUnlocatedHotspot sets 2, and a cell scan with a visual warning
	 * copies its alertStatus of 1 to 3.
	 */
	private   int            alertLevel = 0;
	/**
	 * Connection state tracked by the connectivity receiver built in the constructor, so only
	 * changes get past its early returns.
	 */
	private   boolean        networkConnected = false;
	/**
	 * Zone membership flags, updated by checkWifiZones, processLocationFix, the public whitelist
	 * and disable actions and onCreate; the disabled flag also keeps wifiZoneRunnable reposting
	 * itself.
	 */
	private   boolean        insideWhitelistZone = false;
	private   boolean        insideDisabledZone = false;
	/**
	 * Created in the constructor and registered in onCreate; releaseResources passes the same
	 * instance with LISTEN_NONE to stop callbacks.
	 */
	private   PhoneStateListener cellListener;

	/**
	 * Screen-off clears the user-present flag at once. Screen-on only arms screenOnRunnable after
	 * the hidden-call sensitivity delay, for example 3000 ms for a setting of 3, and a screen-off
	 * in between clears screenOn so the flag stays false.
	 */
	public    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				Prefs.setScreenOnUserPresent(context, false);
				screenOn = false;
				Prefs.setScreenOnUserPresent(context, false);
			}
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				screenOn = true;
				int checkInterval = Prefs.getHiddenCallDetectionSensitivity(context) * 1000;
				handler.postDelayed(screenOnRunnable, checkInterval);
			}
		}
	};

	//===========
	
	private class TimingStats {
		String name;
		long   lastTime;
		long   averageInterval;
		long   lastInterval;
		long   lastIntervalExcess;
		int    intervalCount;
		boolean active;

		TimingStats(String name) {
			this.name = name;
		}
		
		/**
		 * Example: inputs 1000, 1400, 1500 give last intervals of 400 and then 100. After the
		 * second call the average is (0 + 400) / 2 = 200 and the excess 400 - 0 = 400; after the
		 * third it is (200 + 100) / 3 = 100 and the excess 100 - 200 = -100. The stored average is
		 * the previous average plus the new interval, divided by the new count.
		 */
		void recordTime(long inputTime) {
			// A stored value of 0 marks a fresh record, so an input of exactly 0 makes the next
			// call start over as a first measurement.
			if (lastTime == 0) {
				// first measurement for this item
				averageInterval = 0;
				lastTime = inputTime;
				intervalCount = 1;
				lastInterval = 0;
				lastIntervalExcess = 0;
				return;
			}
			// increase interval count that is used for average calculation
			intervalCount++;
			// save average interval for comparison
			long averageIntervalSnapshot = averageInterval;
			// save and calculate last interval
			lastInterval = inputTime - lastTime;
			// replace time of last measurement with new value
			lastTime = inputTime;
			// add interval of last measurement to sum of intervals
			averageInterval += lastInterval;
			// calculate the average interval
			averageInterval = averageInterval / intervalCount;
			// calculate the difference between last interval and average interval (without last interval)
			//    positive means latest interval was longer
			//    negative means latest interval was shorter
			lastIntervalExcess = lastInterval - averageIntervalSnapshot;
		}
		
		long getLastInterval() {
			return lastInterval;
		}
		
		long getAverageInterval() {
			return averageInterval;
		}
		
	}
	
	//===========

	public    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        // updateHotspot gets EVENT_CONNECTED on COMPLETED and EVENT_DISCONNECTED on a disconnect or
        // with WiFi off; -1 with "Unknown" is recorded when WiFi is off.
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Events here either record a state change in hotspotStore or run processLocationFix.
        	// The store's enabled flag gates the check: it is set true after a fix good enough to
        	// judge and false after a failed one, so a later event retries.
        	if (intent == null) return;
        	// if the app is not enabled, return to the caller
          	if (Prefs.isScreenOnUserPresent(context) == false) return;
          	//
          	WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        	// WiFi-off is recorded before any connection info is read, because there is no
        	// connection to describe.
        	if (wifiManager.isWifiEnabled() == false) {
        		// wifi was turned off, so just record it, no notification
        		hotspotStore.updateHotspot(-1, "Unknown", "Unknown", HotspotTracker.EVENT_DISCONNECTED);
        		return;
        	}
        	// get Wifi Info from Wifi Manager
        	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        	if (wifiInfo == null) return;
        	//---
            String ssid = wifiInfo.getSSID();
       		String bssid = wifiInfo.getBSSID();
       		int networkId = wifiInfo.getNetworkId();
       		SupplicantState state = wifiInfo.getSupplicantState();
       		//
          	if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // Invalid or null supplicant states are dropped before any store update.
                if (SupplicantState.isValidState(state) == false) return;
                if (state == null) return;
              	if (state == SupplicantState.DISCONNECTED) {
               		hotspotStore.updateHotspot(networkId, ssid, bssid, HotspotTracker.EVENT_DISCONNECTED);
              		return;
              	}      
              	// A completed association is recorded before consumeNewHotspot is asked about it.
              	// A new hotspot is checked with notification on, so a missing or coarse fix raises
              	// alertUnlocatedHotspot, while a known one is checked quietly and only if
              	// processing is currently disabled.
              	if (state == SupplicantState.COMPLETED) {
              		hotspotStore.updateHotspot(networkId, ssid, bssid, HotspotTracker.EVENT_CONNECTED);
               		// now that state is confirmed correct, check for new hotspot
              		if (hotspotStore.consumeNewHotspot() == true) {
              			if (processLocationFix(true) == true) {
              				hotspotStore.setEnabled(true);
              				return;
              			}
              		} else {
              			if (hotspotStore.isEnabled() == true) return;
              			if (processLocationFix(false) == true) {
              				hotspotStore.setEnabled(true);
              				return;
              			}
              		}
              	} else {
              		// States other than DISCONNECTED and COMPLETED, such as ASSOCIATING, record
              		// nothing and only retry a quiet check while processing is disabled.
              		if (hotspotStore.isEnabled() == true) return;
              		if (processLocationFix(false)  == true) {
              			hotspotStore.setEnabled(true);
              			return;
              		}
              	}
              	// the check failed -- disable event processing
   				hotspotStore.setEnabled(false);
        	} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
              	// A WiFi enable or disable change only retries the quiet check when processing is
              	// disabled.
              	if (hotspotStore.isEnabled() == true) return;
              	if (processLocationFix(false)  == true) {
              		hotspotStore.setEnabled(true);
              		return;
              	}
              	// the check failed -- disable event processing
   				hotspotStore.setEnabled(false);
        	} else if (WifiManager.NETWORK_IDS_CHANGED_ACTION.equals(intent.getAction())) {
        		// Changes to the list of network ids are ignored.
        		return;
        	} else if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(intent.getAction())) {
              	// Both branches end the same way: a quiet check runs only when processing is
              	// disabled, otherwise the event returns.
              	if (hotspotStore.isEnabled() == false) {
              		if (processLocationFix(false)  == true) {
              			hotspotStore.setEnabled(true);
              			return;
              		}
           		} else {
              		if (hotspotStore.isEnabled() == true) return;
              		if (processLocationFix(false)  == true) {
              			hotspotStore.setEnabled(true);
              			return;
              		}
              	}
              	// the check failed -- disable event processing
   				hotspotStore.setEnabled(false);
       } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // Handled the same way as NETWORK_STATE_CHANGED_ACTION above, so a connection can
                // be processed from whichever of the two broadcasts arrives; with processing
                // enabled, the other one returns early for a known hotspot.
                if (SupplicantState.isValidState(state) == false) return;
                if (state == null) return;
              	if (state == SupplicantState.DISCONNECTED) {
               		hotspotStore.updateHotspot(networkId, ssid, bssid, HotspotTracker.EVENT_DISCONNECTED);
              		return;
              	}      
              	if (state == SupplicantState.COMPLETED) {
              		hotspotStore.updateHotspot(networkId, ssid, bssid, HotspotTracker.EVENT_CONNECTED);
               		// now that state is confirmed correct, check for new hotspot
              		if (hotspotStore.consumeNewHotspot() == true) {
              			if (processLocationFix(true) == true) {
              				hotspotStore.setEnabled(true);
              				return;
              			}
              		} else {
              			if (hotspotStore.isEnabled() == true) return;
              			if (processLocationFix(false) == true) {
              				hotspotStore.setEnabled(true);
              				return;
              			}
              		}
              	} else {
              		if (hotspotStore.isEnabled() == true) return;
              		if (processLocationFix(false)  == true) {
              			hotspotStore.setEnabled(true);
              			return;
              		}
              	}
              	// the check failed -- disable event processing
   				hotspotStore.setEnabled(false);
           	} else {
              	return;
           	}
        }
          
     };

    /**
     * Runs for each FAKE_HOTSPOT_DETECTOR_CHECK_PERIOD broadcast sent by periodicCheckRunnable. It
     * refreshes the position, updates zone state through checkWifiZones, retries a hotspot check
     * that had failed and shows a status toast if enabled; when the period is 0 or both detections
     * are off, it stops the timer instead.
     */
    public    BroadcastReceiver 
    periodicReceiver = new BroadcastReceiver() {
        @Override
           public void onReceive(final Context context, Intent intent) {
    		// The screen state is refreshed on every tick, so Prefs.isScreenOnUserPresent reflects
    		// the screen even if screen broadcasts were missed.
    		updateScreenState();
    		if (intent == null) return;
    		periodicCheckBusy = false;
    		// the recorder may not exist, so errors are ignored
    		try {
    			recorder.release();
    		} catch (Exception e) {
    			// do nothing
    		}
    		//
    		locationPending = false;
    		checkPending = false;
    		// The timer continues only while a period is set and microphone or location detection
    		// is on.
    		int checkPeriod = Prefs.getPeriodicMicCheckSeconds(context);
    		if (checkPeriod != 0
    			&& (Prefs.isMicRecordingDetectionEnabled(context) == true || Prefs.isLocationDetectionEnabled(context) == true)) {
    			boolean locationOK = fetchLocation();
    			if (locationOK) {
    				currentLatitude = lastLatitude;
    				currentLongitude = lastLongitude;
    				currentAccuracy = lastAccuracy;
        			int maxAccuracy = Prefs.getMinimumLocationAccuracy(getApplicationContext());
    				// Example with a limit of 100 m: a 60 m fix is used and a 150 m fix is not;
    				// fetchLocation has already applied the same limit.
    				locationOK = (currentAccuracy < maxAccuracy) ? true : false;
    				if (locationOK) {
    					// Skips the zone pass when one is already marked as running.
    					if (checkingLocation == false) {
    						checkWifiZones(currentLatitude, currentLongitude, (int) currentAccuracy);
    					}
    					// A quiet check, as in wifiReceiver, so a hotspot whose earlier check
    					// failed is retried on every tick.
    					if (hotspotStore.isEnabled() == false) {
    						if (processLocationFix(false) == true) {
    	           				hotspotStore.setEnabled(true);
    	           			} else {
    	   	       				hotspotStore.setEnabled(false);
    	   	       			}
    					}
    				}
    			}
    		    // show a bottom toast notification that the periodic check ran
    			if (Prefs.isMicCheckNotificationsShown(context) == true) {
					String message = "Fake Hotspot Detector:\nPeriodic Check:\nStill Checking.";
    				// The toast also reports when no usable fix could be obtained.
    				if (locationOK == false) {
    					message += "\nBUT CANNOT GET A PROPER LOCATION!";
    				}
    				showBottomToast(message);
    			}
    		} else {
    			stopPeriodicCheck();
    		}
    		// reset flag for keeping track of Location session
    		checkingLocation = false;
        }
    };

	/**
	 * Lets other components apply changed timer settings: startLocationUpdates requests network
	 * updates again and then starts or stops the periodic check from the current preferences.
	 */
	public    BroadcastReceiver 
	timerToggleReceiver = new BroadcastReceiver() {
       @Override
       public void onReceive(final Context context, Intent intent) {
    	   startLocationUpdates(context);
      }
   };

	/**
	 * Self-rescheduling timer on the service Handler. Each run broadcasts a check request unless a
	 * zone check or process scan is in progress, then removes any queued copy of itself before
	 * reposting, so one run stays pending. With a period of 60 the next run comes 60000 ms later,
	 * and a period of 0 ends the chain.
	 */
	Runnable periodicCheckRunnable = new Runnable() {
		@Override public void run() {
			int checkPeriod = Prefs.getPeriodicMicCheckSeconds(getApplicationContext());
			if (checkPeriod != 0) {
				if (!checkingLocation && !processScanRunning) {
					Intent checkIntent = new Intent("FAKE_HOTSPOT_DETECTOR_CHECK_PERIOD");
					sendBroadcast(checkIntent);
				}
				try {
					handler.removeCallbacks(periodicCheckRunnable);
				} catch (Exception e) {
					// ignore
				}
				handler.postDelayed(periodicCheckRunnable, checkPeriod * 1000);
			}
		}
	};

    /**
     * Runs after the screen-on delay: Prefs.setScreenOnUserPresent is set true only if no
     * screen-off happened in between, and the flag is consumed.
     */
    public 	final Runnable screenOnRunnable =
        	new Runnable() {
        		@Override public void run() {
        			if (screenOn == true) {
        				Prefs.setScreenOnUserPresent(getApplicationContext(), true);
        				screenOn = false;
        			} else {
        				Prefs.setScreenOnUserPresent(getApplicationContext(), false);
        			}
        		}
        	};

	/**
	 * Posted to the Handler so the toast is shown from the main thread when a ProcessScanner
	 * thread triggers it.
	 */
	Runnable recordingDetectedRunnable = new Runnable() {
		@Override public void run() {
			showBottomToast("WireTap Removal Periodic Check:\nRecording DETECTED!");
		}
	};

	/**
	 * Posted to the Handler by detection paths, including worker threads; the warning flag is
	 * stored in Prefs before the launch. FLAG_ACTIVITY_NEW_TASK is required to start an activity
	 * from a service context, and FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the
	 * front instead of stacking a new one on top.
	 */
	Runnable openMainActivityRunnable = new Runnable() {
		@Override public void run() {
			Prefs.setShowWarningScreen(getApplicationContext(), true);
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	};

	/**
	 * One-shot form of the periodic check broadcast, without the busy tests or the rescheduling of
	 * periodicCheckRunnable.
	 */
	Runnable sendCheckPeriodRunnable = new Runnable() {
		@Override public void run() {
			Intent checkIntent = new Intent("FAKE_HOTSPOT_DETECTOR_CHECK_PERIOD");
			sendBroadcast(checkIntent);
		}
	};

    /**
     * Walks the disabled hotspots that peekNextDisabled matches at the current position and
     * disables each by network id, using the returned index as a cursor that starts at -1 and ends
     * on a negative value. It then reposts itself every 10 seconds while inside a disabled zone
     * with extra resources allowed and WiFi on, so a network enabled again in the meantime is
     * disabled again.
     */
    Runnable wifiZoneRunnable =
    	new Runnable() {
    		@Override public void run() {
    			// disable all disabled networks within this zone
    			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    			int index = -1;
    			do {
	    			index = hotspotStore.peekNextDisabled(index, currentLatitude, currentLongitude, (int) currentAccuracy);
	    			if (index >= 0) {
	    				int networkId = hotspotStore.getMatchedNetworkId();
	    				hotspotStore.getMatchedName();
	    				wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    		        try {
	    		        	wifiManager.disableNetwork(networkId);
	    		    	} catch (Exception e) {
	    		    		// ignore
	    		    	}
	    			}
    			} while (index >= 0);
    			// repeat every 10 seconds while inside a disabled zone with wifi on
    			if (insideDisabledZone == true
    				&& Prefs.isExtraResourcesUsed(getApplicationContext()) == true
    				&& wifiManager.isWifiEnabled() == true) {
					handler.postDelayed(wifiZoneRunnable, 10000L);
				}
    		}
    };

	public FakeHotspotDetectorService() {
		// these listeners and runnables are created but never registered or posted, except the
		// cell listener, which onCreate registers
		new BroadcastReceiver() {
	        @Override
	        public void onReceive(final Context context, Intent intent) {
	        	if (intent == null) return;
	        	if  (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
	            	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	            	NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
	            	if (activeNetInfo == null) return;
	        		if (activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {
	        			if (networkConnected == true) return;
	        			networkConnected = true;
	        			activeNetInfo.getType();
	        		} else {
	        			if (networkConnected == false) return;
	        			networkConnected = false;
	        			activeNetInfo.getType();
	        		}
	           }
	        }
	    };
		new Runnable() {
			@Override public void run() {
				showCenterToast("PLEASE NOTE:\n\nYour Phone is NOT ROOTED!");
				showCenterToast("You should DISABLE the Detection of Stealth SMSs (on WireTap Removal Settings page)");
			}
		};
		new Runnable() {
			@Override public void run() {
				alertStealthSms();
			}
		};
		// A cell location change starts a scan on a worker thread; the listener is created here so
		// the same instance can be registered in onCreate and unregistered in releaseResources.
		cellListener = new PhoneStateListener() {
			@Override
			public void onCellLocationChanged(CellLocation cellLocation) {
				startCellScan();
			}
		};
	}
	
	/**
	 * Releasing first keeps a single player alive; any exception from release, create or start
	 * ends the attempt without sound.
	 */
	private void playAlertSound() {
		try {
			mediaPlayer.release();
			mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.strontium);
			mediaPlayer.start();
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Used when a new hotspot appears without a fix good enough to judge; processLocationFix
	 * passes the coarse fix, or zeros when none was found. Alert level 2 is set only together with
	 * the visual warning.
	 */
	private void alertUnlocatedHotspot(double latitude, double longitude, double accuracy) {
    	final Context context = getApplicationContext();
		recordUnlocatedHotspot(Double.valueOf(latitude), Double.valueOf(longitude), Double.valueOf(accuracy));
		//
		if (Prefs.isSoundWarningAudible(context) == true) {
			playAlertSound();
		}
		//
		if (Prefs.isVisualWarningShown(context) == true) {
			alertLevel = 2;
	    	handler.post(openMainActivityRunnable);
		}
    }

	// Updates the whitelisted/disabled zone state and re-disables or re-enables hotspots by zone.
	// The -50/50 margins keep the zone state from flapping at the border.
	private void checkWifiZones(double latitude, double longitude, int accuracy) {
		// Marks the zone pass as running for periodicCheckRunnable and periodicReceiver; cleared
		// at the end.
		checkingLocation = true;
		Context context = getApplicationContext();
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		boolean autoToggle = Prefs.isWifiTurnedOffOutsideZones(context);
		// Whitelist state is tracked only when learning logs or the outside-zone WiFi toggle are
		// on, and the margin passed depends on the current flag.
		if (Prefs.isLogEntriesDuringLearningEnabled(context) || autoToggle) {
			boolean inWhitelist;
			if (!insideWhitelistZone) {
				inWhitelist = hotspotStore.checkWhitelisted(Double.valueOf(latitude), Double.valueOf(longitude), accuracy, -50);
			} else {
				inWhitelist = hotspotStore.checkWhitelisted(Double.valueOf(latitude), Double.valueOf(longitude), accuracy, 50);
			}
			if (!insideWhitelistZone && inWhitelist) {
				insideWhitelistZone = true;
				if (Prefs.isLogEntriesEnabled(context) && Prefs.isLogEntriesDuringLearningEnabled(context)) {
					logger.add(getTimestamp() + ":\nEntering a Whitelisted WiFi Zone.\n\n");
				}
				// Short-circuit order matters: setWifiEnabled is called only with auto-toggle on
				// and WiFi currently off, and the log line is written only if that call returned
				// true.
				if (autoToggle && !wifiManager.isWifiEnabled() && wifiManager.setWifiEnabled(true)
						&& Prefs.isLogEntriesEnabled(context)) {
					logger.add(getTimestamp() + ":\nWiFi Turned ON\n\n");
				}
			} else if (insideWhitelistZone && !inWhitelist) {
				insideWhitelistZone = false;
				if (Prefs.isLogEntriesEnabled(context) && Prefs.isLogEntriesDuringLearningEnabled(context)) {
					logger.add(getTimestamp() + ":\nLeaving a Whitelisted WiFi Zone.\n\n");
				}
				// On leaving, WiFi is switched off only when auto-toggle is on and WiFi is on, and
				// the log line again depends on the call's result.
				if (autoToggle && wifiManager.isWifiEnabled() && wifiManager.setWifiEnabled(false)
						&& Prefs.isLogEntriesEnabled(context)) {
					logger.add(getTimestamp() + ":\nWiFi Turned OFF\n\n");
				}
			}
		}
		// Disabled-zone state is tracked when learning logs or extra resources are on, with the
		// same margin scheme as the whitelist.
		if (Prefs.isLogEntriesDuringLearningEnabled(context) || Prefs.isExtraResourcesUsed(context)) {
			boolean inDisabled;
			if (!insideDisabledZone) {
				inDisabled = hotspotStore.checkDisabled(Double.valueOf(latitude), Double.valueOf(longitude), accuracy, -50);
			} else {
				inDisabled = hotspotStore.checkDisabled(Double.valueOf(latitude), Double.valueOf(longitude), accuracy, 50);
			}
			if (!insideDisabledZone && inDisabled) {
				insideDisabledZone = true;
				if (Prefs.isLogEntriesEnabled(context) && Prefs.isLogEntriesDuringLearningEnabled(context)) {
					logger.add(getTimestamp() + ":\nEntering a Disabled WiFi Zone.\n\n");
				}
			} else if (insideDisabledZone && !inDisabled) {
				insideDisabledZone = false;
				if (Prefs.isLogEntriesEnabled(context) && Prefs.isLogEntriesDuringLearningEnabled(context)) {
					logger.add(getTimestamp() + ":\nLeaving a Disabled WiFi Zone.\n\n");
				}
			}
			// Being inside a disabled zone with extra resources and WiFi on posts
			// wifiZoneRunnable; being outside removes its pending runs.
			if (insideDisabledZone) {
				if (Prefs.isExtraResourcesUsed(context) && wifiManager.isWifiEnabled()) {
					handler.post(wifiZoneRunnable);
				}
			} else {
				handler.removeCallbacks(wifiZoneRunnable);
			}
		}
		// Disables the matched hotspots inside the zone again, but only those whose configured
		// status is 0 (configured and not disabled, or SSID not configured); a toast and log entry
		// follow a successful disableNetwork call.
		if (Prefs.isRememberDisabledHotspotsEnabled(context)) {
			int index = -1;
			do {
				index = hotspotStore.peekNextDisabled(index, latitude, longitude, accuracy);
				if (index >= 0) {
					int networkId = hotspotStore.getMatchedNetworkId();
					String ssid = hotspotStore.getMatchedName();
					if (getConfiguredNetworkStatus(ssid, networkId) == 0) {
						try {
							if (wifiManager.disableNetwork(networkId)) {
								showBottomToast("Fake Hotspot Detector:\nA Disabled Hotspot SSID Inside its Zone was ReDisabled\nSSID = "
										+ ssid);
								if (Prefs.isLogEntriesEnabled(context)) {
									logger.add(getTimestamp() + ":\nA Disabled Hotspot Inside its Zone was ReDisabled.\nSSID = " + ssid
											+ "\n\n");
								}
							}
						} catch (Exception e) {
							// ignore
						}
					}
				}
			} while (index >= 0);
		}
		// Second pass over the entries reported by findNextDisabled, enabling them with
		// enableNetwork(id, false), which leaves other networks enabled. With remembered hotspots
		// on, only status 1 (disabled) and -1 are acted on; with it off, status is forced to 1 and
		// the cursor is reset after the first entry, so at most one entry is handled per call.
		boolean zoneControl = Prefs.isRememberDisabledHotspotsEnabled(context);
		int index = -1;
		do {
			index = hotspotStore.findNextDisabled(index, latitude, longitude, accuracy);
			if (index >= 0) {
				String ssid = hotspotStore.getMatchedName();
				int networkId = hotspotStore.getMatchedNetworkId();
				int status;
				if (zoneControl) {
					status = getConfiguredNetworkStatus(ssid, networkId);
				} else {
					status = 1;
				}
				try {
					if ((status == 1 || status == -1) && wifiManager.enableNetwork(networkId, false)) {
						showBottomToast("Fake Hotspot Detector:\nA Disabled Hotspot SSID Outside its Zone was ReEnabled\nSSID = "
								+ ssid);
						if (Prefs.isLogEntriesEnabled(context)) {
							logger.add(getTimestamp() + ":\nA Disabled Hotspot Outside its Zone was ReEnabled.\nSSID = " + ssid + "\n\n");
						}
					}
				} catch (Exception e) {
					// ignore
				}
			}
			if (!Prefs.isRememberDisabledHotspotsEnabled(context)) {
				index = -1;
			}
		} while (index >= 0);
		checkingLocation = false;
	}

	/**
	 * Records the event code for ProcessScanner and ignores new events while a scan runs; a
	 * scanner thread is started here only for code 6, and other codes only update
	 * pendingEventType.
	 */
	private void handleDetectionEvent(int eventType) {
		if (!processScanRunning) {
			pendingEventType = eventType;
			if (pendingEventType == 6) {
				new Thread(new ProcessScanner()).start();
			}
		}
	}

    //----------------------
	// notification routines (for Android SDK compatibility)
    //----------------------
	private void showLegacyNotification(CharSequence title, CharSequence text, CharSequence ticker, int icon, PendingIntent contentIntent) {
		Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext())
	 		 .setContentTitle(title)
			 .setContentText(text)
			 .setSmallIcon(icon)
			 .setContentIntent(contentIntent)
			 .setTicker(ticker)
			 .setPriority(Notification.PRIORITY_DEFAULT);
		startForeground(1, notificationBuilder.build());
    }

	/**
	 * Logs the SSID, then records the position as improper in hotspotStore.
	 */
	private void recordUnlocatedHotspot(Double latitude, Double longitude, Double accuracy) {
		if (Prefs.isLogEntriesEnabled(getApplicationContext())) {
			String ssid = hotspotStore.getSsid();
			logger.add(getTimestamp() + ":\n" + "A Hotspot was Detected that could not be Associated with a Proper Location.\n"
					+ "SSID = " + ssid + "\n\n");
		}
		hotspotStore.logImproperLocation(latitude, longitude, accuracy);
	}

    /**
     * Looks up the record by process name and adds the process's cumulative transmitted bytes from
     * TrafficStats. Example: a first scan reading 10000 bytes creates a record, and a later scan
     * reading 12500 bytes gives it a last interval of 2500. Setting i to 500 ends the search at
     * the first name match.
     */
    private void recordProcessTraffic(String recordedProcessName, int uid) {
		// bytes transmitted by the process so far
		long transmittedBytes = TrafficStats.getUidTxBytes(uid);
		int foundIndex = 0;
		boolean found = false;
		for (int i = 0; i < trafficRecords.size(); i++) {
			if (trafficRecords.get(i).name.equals(recordedProcessName)) {
				foundIndex = i; 
				i = 500;
				found = true;
			}
		}
		if (found == false) {
			// no previous record, so create a new one
			TimingStats newItem = new TimingStats(recordedProcessName);
			newItem.recordTime(transmittedBytes);
			newItem.active = true;
			trafficRecords.add(newItem);
		} else {
			// add this measurement to the existing record
			trafficRecords.get(foundIndex).recordTime(transmittedBytes);
			trafficRecords.get(foundIndex).active = true;
		}
    }

    /**
     * Exact-match list of package names that ProcessScanner leaves out of the permission risk
     * test.
     */
    private boolean isWhitelistedPackage(String packageName) {
    	return packageName.equals("com.braroto.wiretapremoval")
    		|| packageName.equals("com.koebenapps.wiretapdetection")
    		|| packageName.equals("com.google.android.gsf.login")
    		|| packageName.equals("com.android.phone")
    		|| packageName.equals("com.android.vending")
    		|| packageName.equals("com.wssyncmldm")
    		|| packageName.equals("com.google.android.googlequicksearchbox");
    }

	/**
	 * Returns true when fetchLocation yields a fix within the accuracy limit, whatever the zone
	 * outcome, so callers mark processing enabled; otherwise it returns false and, with
	 * sendNotification, raises alertUnlocatedHotspot with the coarse fix or with zeros. Inside a
	 * whitelisted zone it only logs. Outside, it geocodes the position, sets alertLevel 1 for a
	 * hotspot reported as disabled here and 0 for a new one, and sounds or shows the warning.
	 */
	private boolean processLocationFix(boolean sendNotification) {
    	Context context = getApplicationContext();
		if (fetchLocation()) {
			currentLatitude = lastLatitude;
			currentLongitude = lastLongitude;
			currentAccuracy = lastAccuracy;
			int maxAccuracy = Prefs.getMinimumLocationAccuracy(getApplicationContext());
			if (currentAccuracy < maxAccuracy) {
				// check if inside a whitelisted zone
				boolean inside = hotspotStore.checkLocation(currentLatitude, currentLongitude, currentAccuracy);
				if (inside) {
					if (insideWhitelistZone == false) {
						insideWhitelistZone = true;
						if (Prefs.isLogEntriesEnabled(getApplicationContext()) && Prefs.isLogEntriesDuringLearningEnabled(getApplicationContext())) {
							logger.add(getTimestamp() + ":\n" + "Entering a Whitelisted WiFi Zone.\n\n");
						}
					}
				}
				if (!inside) {
					geocodeLocation();
					if (hotspotStore.isCurrentDisabled(Double.valueOf(currentLatitude), Double.valueOf(currentLongitude), Double.valueOf(currentAccuracy))) {
						alertLevel = 1;
						if (insideDisabledZone == false) {
							insideDisabledZone = true;
							if (Prefs.isLogEntriesEnabled(getApplicationContext()) && Prefs.isLogEntriesDuringLearningEnabled(getApplicationContext())) {
								logger.add(getTimestamp() + ":\n" + "Entering a Disabled WiFi Zone.\n\n");
							}
						}
						if (Prefs.isLogEntriesEnabled(context)) {
							String ssid = hotspotStore.getSsid();
							logger.add(getTimestamp() + ":\n" + "A previously Disabled Hotspot was Detected.\n"
									+ "SSID = " + ssid + "\n\n");
						}
					} else {
						alertLevel = 0;
						if (Prefs.isLogEntriesEnabled(context)) {
							String ssid = hotspotStore.getSsid();
							logger.add(getTimestamp() + ":\n" + "A New Hotspot was Detected. SSID = " + ssid + "\n\n");
						}
					}
					if (Prefs.isSoundWarningAudible(context) == true) {
						playAlertSound();
					}
					if (Prefs.isVisualWarningShown(context) == true) {
						handler.post(openMainActivityRunnable);
			        }
				} else {
					if (Prefs.isLogEntriesEnabled(context) && Prefs.isWhitelistedHotspotsLogged(context)) {
						String ssid = hotspotStore.getSsid();
						logger.add(getTimestamp() + ":\n" + "A Whitelisted Hotspot was Detected.\n"
							+ "SSID = " + ssid + "\n\n");
					}
					if (insideWhitelistZone == false) {
						insideWhitelistZone = true;
						if (Prefs.isLogEntriesEnabled(getApplicationContext()) && Prefs.isLogEntriesDuringLearningEnabled(getApplicationContext())) {
							logger.add(getTimestamp() + ":\n" + "Entering a Whitelisted WiFi Zone.\n\n");
						}
					}
				}
				return true;
			}
			// A fix was found but it is no finer than the limit.
			if (sendNotification) alertUnlocatedHotspot(currentLatitude, currentLongitude, currentAccuracy);
			return false;
		}
		if (sendNotification) alertUnlocatedHotspot(0.0, 0.0, 0.0);
        return false;
	}

	// Returns 1 if the configured network with this SSID and id is disabled, 0 if it is not
	// disabled or no network has this SSID, and -1 on missing data or an id mismatch.
	private int getConfiguredNetworkStatus(String ssid, int expectedNetworkId) {
		if (ssid == null) {
			return -1;
		}
		List<WifiConfiguration> configuredNetworks = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.getConfiguredNetworks();
		if (configuredNetworks == null) {
			return -1;
		}
		int size = configuredNetworks.size();
		String target = ssid;
		// Matching is by SSID first, and the first matching SSID decides: the same id gives 1 or 0
		// from the configured status, a different id gives -1. A configured entry with a null SSID
		// met before the match makes the whole call return -1. Example: a stored "\"Cafe\"" and a
		// target Cafe both reduce to Cafe and match.
		for (int i = 0; i < size; i++) {
			WifiConfiguration configuration = configuredNetworks.get(i);
			String configuredSsid = configuration.SSID;
			int networkId = configuration.networkId;
			if (configuredSsid == null || target == null) {
				return -1;
			}
			// Configured SSIDs are usually stored in double quotes, so quotes are removed from
			// both sides before comparing; "," and ";" become spaces, as in the stored SSIDs.
			String cleanSsid = configuredSsid.replaceAll("\"", "").replace(',', ' ').replace(';', ' ');
			target = target.replaceAll("\"", "");
			if (cleanSsid != null && cleanSsid.equals(target)) {
				if (networkId == expectedNetworkId) {
					if (configuration.status == WifiConfiguration.Status.DISABLED) {
						return 1;
					}
					return 0;
				}
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Codes follow the TelephonyManager NETWORK_TYPE constants; any other value gives "Unknown",
	 * and NETWORK_TYPE_UNKNOWN gives "UNKNOWN".
	 */
	private String getNetworkTypeName(int networkType) {
		return networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN ? "UNKNOWN"
				: networkType == TelephonyManager.NETWORK_TYPE_1xRTT ? "1xRTT"
				: networkType == TelephonyManager.NETWORK_TYPE_CDMA ? "CDMA"
				: networkType == TelephonyManager.NETWORK_TYPE_EDGE ? "EDGE"
				: networkType == TelephonyManager.NETWORK_TYPE_EHRPD ? "EHRPD"
				: networkType == TelephonyManager.NETWORK_TYPE_EVDO_0 ? "EVDO_0"
				: networkType == TelephonyManager.NETWORK_TYPE_EVDO_A ? "EVDO_A"
				: networkType == TelephonyManager.NETWORK_TYPE_EVDO_B ? "EVDO_B"
				: networkType == TelephonyManager.NETWORK_TYPE_GPRS ? "GPRS"
				: networkType == TelephonyManager.NETWORK_TYPE_HSDPA ? "HSDPA"
				: networkType == TelephonyManager.NETWORK_TYPE_HSPA ? "HSPA"
				: networkType == TelephonyManager.NETWORK_TYPE_HSPAP ? "HSPAP"
				: networkType == TelephonyManager.NETWORK_TYPE_HSUPA ? "HSUPA"
				: networkType == TelephonyManager.NETWORK_TYPE_IDEN ? "IDEN"
				: networkType == TelephonyManager.NETWORK_TYPE_LTE ? "LTE"
				: networkType == TelephonyManager.NETWORK_TYPE_UMTS ? "UMTS" : "Unknown";
	}

	/**
	 * When fine location is granted, requests network-provider updates at the check period, for
	 * example a 30000 ms minimum interval for 30 seconds, with a 1 m minimum distance. It then
	 * starts or stops the periodic check by the same rule periodicReceiver uses.
	 */
	private void startLocationUpdates(Context context) {
		int checkPeriod = Prefs.getPeriodicMicCheckSeconds(context);
		if (ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
			try {
			    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, checkPeriod * 1000, 1.0f, this);
			} catch (Exception e) {
				// ignore
			}
		}
		if (checkPeriod != 0
			&& 
				(Prefs.isMicRecordingDetectionEnabled(context) == true
				|| Prefs.isLocationDetectionEnabled(context) == true )
			)
		{
			startPeriodicCheck(context);
		} else {
			stopPeriodicCheck();
		}
    }

    /**
     * Path for API levels below Jelly Bean: Notification.Builder.build() arrived in API 16, so
     * getNotification() is used here.
     */
    private void showOldNotification(CharSequence title, CharSequence text, CharSequence ticker, int icon, PendingIntent contentIntent) {
    	Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext())
	 		 .setContentTitle(title)
			 .setContentText(text)
			 .setSmallIcon(icon)
			 .setContentIntent(contentIntent)
			 .setTicker(ticker);
		startForeground(1, notificationBuilder.getNotification());
    }

    /**
     * Entries are stored as entry plus ";" with the newest first (see addHistoryEntry), so
     * removing that text deletes the entry. String.replace removes every occurrence, and the
     * history is written back only if the entry was present and the replace succeeded.
     */
    private synchronized void removeHistoryEntry(String entry) {
		boolean success = true;
		String updatedList = null;
		String items = Prefs.getDetectedBaseStations(this);
		if (items.contains(entry) == true)
		{
			try {
				updatedList = items.replace(entry + ";", "");				
			} catch(Exception e) {
				success = false;
			}
			if (success == true && updatedList != null) {
				Prefs.setDetectedBaseStations(this, updatedList);
			}
		}
    }

	private String getPhoneTypeName(int phoneType) {
		return phoneType == TelephonyManager.PHONE_TYPE_NONE ? "NONE"
				: phoneType == TelephonyManager.PHONE_TYPE_GSM ? "GSM"
				: phoneType == TelephonyManager.PHONE_TYPE_CDMA ? "CDMA"
				: phoneType == TelephonyManager.PHONE_TYPE_SIP ? "SIP" : "Unknown";
	}

	/**
	 * Oreo and later need a channel for the foreground notification; creating a channel again with
	 * an existing id does not add a second one, and setOnlyAlertOnce keeps repeated updates of the
	 * same notification silent.
	 */
	private void showChannelNotification(CharSequence title, CharSequence text, CharSequence ticker, int icon, PendingIntent contentIntent) {
    	Context context = getApplicationContext();
		String channelId = "Fake_Hotspot_Detector_Channel_1";
		NotificationChannel channel = new NotificationChannel(channelId, "Fake_Hotspot_Detector_Channel",
				NotificationManager.IMPORTANCE_HIGH);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		Notification.Builder notificationBuilder = new Notification.Builder(context, channelId)
           	.setContentTitle(title)
           	.setContentText(text)
           	.setSmallIcon(icon)
           	.setContentIntent(contentIntent)
           	.setTicker(ticker)
           	.setPriority(Notification.PRIORITY_DEFAULT)
           	.setOnlyAlertOnce(true);
        startForeground(1, notificationBuilder.build());
    }

	// Removes a cell record without a usable operator or without any cell identifiers
    private void removeUnusableCellRecord(String record) {
		String[] array = record.split(",");
		boolean failed = false;
		boolean removable = true;
		try {
			if (array[0].equals("#") == false) return;
			String carrier = array[1];
            String CID = array[4];
            String BID = array[7];
            String reserved = array[10];
            if (carrier.length() >= 2 && (!CID.equals("-2") || !BID.equals("-2") || !reserved.equals("-2"))) {
            	removable = false;
            }
		} catch (Exception e) {
			failed = true;
			removable = false;
		}
		if (failed == true) {
			return;
		}
		if (removable) {
			removeHistoryEntry(record);
		}
    }

	/**
	 * Picks the running process most likely behind a detection event from its requested
	 * permissions and app label. excludedPackage selects the mode: a whitelisted package with
	 * skipping on gives whitelist mode, which passes over whitelisted processes and may fall back
	 * to a permissions-only search; otherwise includeChecked widens matching for certain packages
	 * and event types.
	 */
	private String findSuspectProcess(int eventType) {
		String whiteList = Prefs.getWhitelist(this);
		boolean includeChecked;
		boolean whitelistMode;
		if (excludedPackage != null) {
			if (whiteList.contains(excludedPackage) && Prefs.isWhitelistedAppsAnalysisSkipped(this)) {
				includeChecked = true;
				whitelistMode = true;
			} else {
				// Java gives && priority over ||, so this reads as: either of the first two
				// packages, or a package containing the third fragment with event 1, or event 2,
				// or event 3, or a package containing the fourth fragment that is whitelisted.
				// Events 2 and 3 therefore turn it on for any excluded package.
				includeChecked = excludedPackage.equals("com.google.android.gms") || excludedPackage.equals("com.wsandroid.suite")
						|| excludedPackage.contains("com.sonyericsson.android.") && eventType == 1 || eventType == 2 || eventType == 3
						|| excludedPackage.contains("com.facebook.") && whiteList.contains(excludedPackage);
				whitelistMode = false;
			}
		} else {
			includeChecked = false;
			whitelistMode = false;
		}
		PackageManager packageManager = getPackageManager();
		String suspect = null;
		String[] permissions = null;
		// Processes are tested in snapshot order, and a passing process overwrites suspect; in
		// normal mode, once a non-whitelisted suspect is held, later candidates are skipped, so
		// the first non-whitelisted match stays.
		for (int i = 0; i < runningProcessCount; i++) {
			if (!processChecked[i] || includeChecked) {
				String processName = runningProcesses.get(i).processName;
				if (processName != null && !processName.equals("com.google.android.apps.maps")) {
					try {
						permissions = packageManager.getPackageInfo(processName, PackageManager.GET_PERMISSIONS).requestedPermissions;
					} catch (Exception e) {
						// ignore
					}
					// A package whose lookup returns no requested permissions leaves
					// permissionList null and is passed over by the test below.
					int count = permissions != null ? permissions.length : 0;
					String permissionList = null;
					for (int j = 0; j < count; j++) {
						permissionList = permissionList + permissions[j] + "\n";
					}
					if (permissionList != null) {
						// Location read by GPS: needs a fine or coarse location permission and a
						// label keyword; unchecked processes use the wider keyword set, checked
						// ones match only with includeChecked.
						if (eventType == 7) {
							if (!permissionList.contains("ACCESS_FINE_LOCATION") && !permissionList.contains("ACCESS_COARSE_LOCATION")) {
								continue;
							}
							String label = null;
							try {
								label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(processName,
										PackageManager.GET_META_DATA)).toString();
							} catch (Exception e) {
								// ignore
							}
							boolean match = label != null && (!processChecked[i]
									? label.contains("GPS") || label.contains("Gps") || label.contains("gps")
									|| label.contains("NAVI") || label.contains("Navi") || label.contains("TRACK")
									|| label.contains("Track") || label.contains("SPEED") || label.contains("Speed")
									|| label.contains("MAP") || label.contains("Map") || label.contains("Map")
									|| label.contains("Geo") || label.contains("Locat") || label.contains("Fence")
									: includeChecked && (label.contains("NAVI") || label.contains("Navi") || label.contains("MAP")
									|| label.contains("Map") || label.contains("map") || label.contains("SPEED")
									|| label.contains("Speed") || label.contains("Geo") || label.contains("Locat")
									|| label.contains("Fence")));
							if (!match) {
								continue;
							}
							if (!whitelistMode) {
								if (suspect != null && !whiteList.contains(suspect)) {
									continue;
								}
							} else if (whiteList.contains(processName)) {
								continue;
							}
						} else if (eventType == 8) {
							if (!permissionList.contains("ACCESS_COARSE_LOCATION")) {
								continue;
							}
							String label = null;
							try {
								label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(processName,
										PackageManager.GET_META_DATA)).toString();
							} catch (Exception e) {
								// ignore
							}
							boolean match = label != null && (!processChecked[i]
									? label.contains("GPS") || label.contains("Gps") || label.contains("gps")
									|| label.contains("NAVI") || label.contains("Navi") || label.contains("TRACK")
									|| label.contains("Track") || label.contains("SPEED") || label.contains("Speed")
									|| label.contains("MAP") || label.contains("Map") || label.contains("Map")
									: includeChecked && (label.contains("NAVI") || label.contains("Navi") || label.contains("MAP")
									|| label.contains("Map") || label.contains("map")));
							if (!match) {
								continue;
							}
							if (!whitelistMode) {
								if (suspect != null && !whiteList.contains(suspect)) {
									continue;
								}
							} else if (whiteList.contains(processName)) {
								continue;
							}
						} else if (eventType == 1) {
							if (!permissionList.contains("RECORD_AUDIO")) {
								continue;
							}
							String label = null;
							try {
								label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(processName,
										PackageManager.GET_META_DATA)).toString();
							} catch (Exception e) {
								// ignore
							}
							if (label == null || !label.contains("REC") && !label.contains("Rec") && !label.contains("rec")
									&& !label.contains("SKYPE") && !label.contains("Skype") && !label.contains("CAM")
									&& !label.contains("Cam") && !label.contains("cam") && !label.contains("KAM")
									&& !label.contains("Kam") && !label.contains("kam") && !label.contains("VID")
									&& !label.contains("Vid") && !label.contains("vid") && !label.contains("MESS")
									&& !label.contains("Mess") && !label.contains("mess") && !label.contains("VOICE")
									&& !label.contains("Voice") && !label.contains("voice") && !processName.contains("insta")
									&& !processName.contains("snap") && !processName.contains("camera")
									|| (whitelistMode ? whiteList.contains(processName) : suspect != null && !whiteList.contains(suspect))) {
								continue;
							}
						} else {
							if (eventType != 2 && eventType != 3 || !permissionList.contains("RECORD_AUDIO")
									|| !permissionList.contains("READ_PHONE_STATE")) {
								continue;
							}
							String label = null;
							try {
								label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(processName,
										PackageManager.GET_META_DATA)).toString();
							} catch (Exception e) {
								// ignore
							}
							if (label == null || !label.contains("REC") && !label.contains("Rec") && !label.contains("rec")
									|| (whitelistMode ? whiteList.contains(processName) : suspect != null && !whiteList.contains(suspect))) {
								continue;
							}
						}
						suspect = processName;
					}
				}
			}
		}
		// nothing found by label: look for any non-whitelisted app with the matching permissions
		if (suspect == null && whitelistMode) {
			for (int i = 0; i < runningProcessCount; i++) {
				String processName = runningProcesses.get(i).processName;
				if (processName != null && !processName.equals("com.google.android.apps.maps")
						&& !processName.equals("com.android.vending") && !processName.equals("com.anroid.contacs")
						&& !processName.contains("com.braroto") && !processName.equals("com.wssyncmldm")
						&& !processName.contains("org.mozilla") && !processName.contains("gallery")
						&& !processName.contains("com.google.android") && !processName.contains("skype")
						&& !processName.contains("settings") && !processName.contains("contacts")
						&& !processName.contains("browser") && !processName.equals("com.android.phone")) {
					try {
						permissions = packageManager.getPackageInfo(processName, PackageManager.GET_PERMISSIONS).requestedPermissions;
					} catch (Exception e) {
						// ignore
					}
					int count = permissions != null ? permissions.length : 0;
					String permissionList = null;
					for (int j = 0; j < count; j++) {
						permissionList = permissionList + permissions[j] + "\n";
					}
					if (permissionList != null) {
						if (eventType == 7) {
							// By precedence, the process is skipped unless it has INTERNET or
							// SEND_SMS and also fine or coarse location.
							if (!permissionList.contains("INTERNET") && !permissionList.contains("SEND_SMS")
									|| !permissionList.contains("ACCESS_FINE_LOCATION") && !permissionList.contains("ACCESS_COARSE_LOCATION")) {
								continue;
							}
						} else if (eventType == 8) {
							if (!permissionList.contains("INTERNET") && !permissionList.contains("SEND_SMS")
									|| !permissionList.contains("ACCESS_COARSE_LOCATION")) {
								continue;
							}
						} else if (eventType == 1) {
							if (!permissionList.contains("RECORD_AUDIO") || !permissionList.contains("INTERNET")) {
								continue;
							}
						} else {
							if (eventType != 2 && eventType != 3 || !permissionList.contains("RECORD_AUDIO")
									|| !permissionList.contains("READ_PHONE_STATE") || !permissionList.contains("INTERNET")) {
								continue;
							}
						}
						String label = null;
						try {
							label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(processName,
									PackageManager.GET_META_DATA)).toString();
						} catch (Exception e) {
							// ignore
						}
						if (label == null || !whitelistMode || whiteList.contains(processName)) {
							continue;
						}
						suspect = processName;
					}
				}
			}
		}
		// A suspect equal to one fixed package is dropped when the excluded package is a
		// particular other fixed package.
		if (suspect != null) {
			String excluded = excludedPackage;
			if (excluded != null && excluded.equals("com.google.android.gms") && suspect.equals("com.google.android.apps.maps")) {
				suspect = null;
			}
		}
		// When the excluded package is not whitelisted, a whitelisted suspect is dropped; cases 7
		// and 8 of ProcessScanner then blame the excluded package instead.
		if (suspect != null) {
			String excluded = excludedPackage;
			if (excluded != null && !whiteList.contains(excluded) && whiteList.contains(suspect)) {
				suspect = null;
			}
		}
		return suspect;
	}

	/**
	 * Matches a few package names exactly or by fragment; ProcessScanner uses it to pass over such
	 * a package as the excluded one.
	 */
	private boolean isSecurityApp(String packageName) {
		return packageName.equals("com.avast.android.mobilesecurity") || packageName.contains("com.kms.")
				|| packageName.contains("com.antivirus") || packageName.equals("com.sophos.smsec");
	}

    /**
     * Returns the position, newest first, of the history entry whose comma fields all equal those
     * of cellKey, or -1. Entries with a different field count never match. Histories shorter than 5
     * characters are treated as empty.
     */
    private int findHistoryIndex(String cellKey) {
    	String history = Prefs.getDetectedBaseStations(this);
    	if (history.length() >= 5) {
    		String[] entries = history.split(";");
    		String[] thisItem = cellKey.split(",");
    		int thisCount = thisItem.length;
    		int index = 0;
    		for (String entry : entries) {
        		String otherItem[] = entry.split(",");
        		int otherCount = otherItem.length;
    			if (otherCount == thisCount) {
    				boolean matching = true;
    				// Every field is compared with no early exit, and the index counts all
    				// entries, including those with a different field count.
    				for (int j=0; j < otherCount; j++) {
    					if (otherItem[j].equals(thisItem[j]) == false) {
    		        		matching = false;
    		           	}
    				}
        			if (matching) return index;
    			}
    			index++;
    		}
    	}
    	return -1;
    }

    /**
     * Entries are keys from CellInfoScanner, where field 5 holds the LAC. An unavailable LAC (-2)
     * is reported as known, so it never counts as new, and a history shorter than 5 characters
     * counts as empty.
     */
    private boolean isLacKnown(int lac) {
    	// -2 means not available
    	if (lac == -2) return true;
    	String history = Prefs.getDetectedBaseStations(this);
    	if (history.length() >= 5) {
    		String[] entries = history.split(";");
    		for (String entry : entries) {
        		String item[] = entry.split(",");
        		String lacAsText = Integer.toString(lac);
        		if (item[5].equals(lacAsText)) { 
        			return true;
        		}
    		}
    	}
    	return false;
    }

	/**
	 * New keys go to the front, which is why findHistoryIndex counts newest first.
	 */
	private void addHistoryEntry(String entry) {
		Prefs.setDetectedBaseStations(this, entry + ";" + Prefs.getDetectedBaseStations(this));
	}

    /**
     * Same as isLacKnown, with the CDMA network id taken from field 8.
     */
    private boolean isNidKnown(int nid) {
    	// -2 means not available
    	if (nid == -2) return true;
    	String history = Prefs.getDetectedBaseStations(this);
    	if (history.length() >= 5) {
    		String[] entries = history.split(";");
    		for (String entry : entries) {
        		String item[] = entry.split(",");
        		String nidAsText = Integer.toString(nid);
        		if (item[8].equals(nidAsText)) { 
        			return true;
        		}
    		}
    	}
    	return false;
    }

	/**
	 * Called by fetchLocation each time it reads a cached fix: code 7 stays 7 and any other value
	 * becomes 8, and nothing happens unless location detection is enabled.
	 */
	private void onLocationRead(int eventType) {
		if (Prefs.isLocationDetectionEnabled(getApplicationContext())) {
			if (eventType == 7) {
				handleDetectionEvent(7);
			} else {
				handleDetectionEvent(8);
			}
		}
	}
 	
	/**
	 * Uses a new SimpleDateFormat per call, because a single instance cannot be shared between
	 * threads without locking and log lines are built on the main thread and on both worker
	 * threads; the pattern gives weekday, month, day, year and 24-hour time.
	 */
	private synchronized String getTimestamp() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d yyyy HH:mm:ss");
		return df.format(c.getTime());
	}

	/**
	 * Missing fine location stops the whole service; onStartCommand returns right after a false
	 * result.
	 */
	private boolean checkLocationPermission() {
		int permissionState = ContextCompat.checkSelfPermission(
			appContext, 
			"android.permission.ACCESS_FINE_LOCATION"
		);
	    if (permissionState != PackageManager.PERMISSION_GRANTED) {
			showCenterToast(
				"PLEASE NOTE:\n\nThis App cannot run without the Permission to Access Fine Location.\n\nSo please Restart/Disable the App, and do Grant the requested Permission.");
			stopMonitoring();
			return false;
	    }
		return true;
	}

	/**
	 * GPS first: a cached GPS fix younger than 15 minutes (900000 ms) is read, and counts as found
	 * only if finer than 200 m. Otherwise a cached network fix younger than 30 minutes (1800000
	 * ms) is found at any accuracy, and the found fix is stored only when finer than the
	 * preference limit. Example with a limit of 100 m: a 10-minute-old 250 m GPS fix is passed
	 * over, and a 20-minute-old 80 m network fix is stored and returns true.
	 */
	private boolean fetchLocation() {
		if (ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
	         return false;
		}
		double lat = 0.0;
		double lng = 0.0;
		float acc = 0.0F;
		boolean found = false;
        // Wall-clock milliseconds, the same base as Location.getTime, so the age tests compare
        // like with like.
        long currentTime = Calendar.getInstance().getTimeInMillis();
		try {
    		Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        	long elapsedGPS = locationGPS.getTime(); 
        	// a GPS fix is used when younger than 15 minutes and better than 200 m
        	if (locationGPS != null && currentTime - elapsedGPS < 900000L) 
        	{
        		lat = locationGPS.getLatitude();
        		lng = locationGPS.getLongitude();
        		acc = locationGPS.getAccuracy();
               	onLocationRead(7);
               	if (acc < 200.0F) {
               		found = true;
               	}
        	}
     	} catch (Exception e) {
        	// GPS info could not be obtained
        }
        //-----
        if (found == false) {
	        try { 
	            Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	        	long elapsedNetwork = locationNetwork.getTime(); 
	        	// a network fix is used when younger than 30 minutes
	            if (locationNetwork != null && currentTime - elapsedNetwork < 1800000L) 
	            {
	        		lat = locationNetwork.getLatitude();
	        		lng = locationNetwork.getLongitude();
	        		acc = locationNetwork.getAccuracy();
	               	onLocationRead(8);
	               	found = true;
	            }
	         } catch (Exception e) {
	           	// NETWORK info could not be obtained
	         }
        }
        if (found && acc < Prefs.getMinimumLocationAccuracy(getApplicationContext())) {
        	lastAccuracy = acc;
        	lastLatitude = lat;
        	lastLongitude = lng;
        	return true;
        }
        return false;
	}

	// triggers the cell check on a separate thread
	private 	void startCellScan() {
		if (selfLearningRunning == false) {
			new Thread(new CellInfoScanner()).start();
		} else {
			// a check is already running: request another one when it is done
			delayedCheckPending = true;
		}
	}

	/**
	 * Requires an active network that is both available and connected.
	 */
	private boolean hasInternet() {
    	ConnectivityManager cm = (ConnectivityManager) getApplicationContext().
    							 getSystemService(Context.CONNECTIVITY_SERVICE);
    	return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable()
    			&& cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Reads the screen state directly, so the user-present flag is right even when screen
     * broadcasts were missed; unlike the screen-on broadcast, it does not wait for
     * screenOnRunnable's delay.
     */
    private void updateScreenState() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (powerManager.isScreenOn()) {
			Prefs.setScreenOnUserPresent(getApplicationContext(), true);
		} else {
			Prefs.setScreenOnUserPresent(getApplicationContext(), false);
		}
	}

    /**
     * Sends the current cell and the current position to the external cell database as a type 1
     * request, at most one at a time. EHRPD and HSPAP are rewritten as eHRPD and HSPA+ before
     * sending, and the debug lines are written only when status toasts and warning sounds are both
     * off.
     */
    private void contributeCellData() {
		if (contributionInProgress == true) return;
		boolean sent = true;
		contributionInProgress = true;
		if (fetchLocation()) {
			currentLatitude = lastLatitude;
			currentLongitude = lastLongitude;
			currentAccuracy = lastAccuracy;
			//
			CellIdLookup lookup = new CellIdLookup("YOUR_OPENCELLID_API_KEY", 1);
			lookup.setLatitude(currentLatitude);
			lookup.setLongitude(currentLongitude);
			lookup.setMcc(mobileCountryCode);
			lookup.setMnc(mobileNetworkCode);
			lookup.setLac(locationAreaCode);
			lookup.setCellId(cellId);
			lookup.setRating(currentAccuracy);
			String network;
			if (networkTypeName.equals("EHRPD")) {
				network = "eHRPD";
			} else if (networkTypeName.equals("HSPAP")) {
				network = "HSPA+";
			} else {
				network = networkTypeName;
			}
			lookup.setAction(network);
			try {
				lookup.fetch();
			} catch (Exception e) {
				sent = false;
			}
			if (!Prefs.isMicCheckNotificationsShown(this) && !Prefs.isSoundWarningAudible(this)) {
				String cellAccuracy = String.valueOf((int) currentAccuracy); 				
				Log.d("CellSpyCatcher", "OpenCellId Message Sent:      " + lookup.getUrl());
				Log.d("CellSpyCatcher", "OpenCellId Response Received: " + lookup.response);
				String message = currentLatitude + ","
				    + currentLongitude + "," 
					+ mobileCountryCode + ","
					+ mobileNetworkCode + ","
					+ locationAreaCode + ","
					+ cellId + ","
					+ cellAccuracy + ","
					+ network;
				Log.d("CellSpyCatcher", message);
			}
			// The success message is written when the request did not throw and getSuccess is
			// true.
			if (sent && lookup.getSuccess() && Prefs.isLogEntriesEnabled(getApplicationContext())) {
				logger.add(getTimestamp() + ":\n" + "Successfully Contributed to External Database." + "\n\n");
			}
		} else if (Prefs.isLogEntriesEnabled(getApplicationContext())) {
			logger.add(getTimestamp() + ":\n" + "Contribution to External Network NOT Sent due to "
				+ "Unavailable Location." + "\n\n");
		}
		contributionInProgress = false;
	}

    /**
     * Asks the Geocoder for at most one address and joins every address line with "-", so "1 Main
     * St" and "Springfield" become "1 Main St-Springfield", and newlines inside lines also become
     * "-". An address with no lines gives an empty string, and no result or a failed lookup gives
     * "(Could not be found)".
     */
    private void geocodeLocation() {
		// convert coordinates to address
		Geocoder geocoder = new Geocoder(getApplicationContext());
		try {
			addresses = geocoder.getFromLocation(
				currentLatitude,
			    currentLongitude, 
			    1
			);
		} catch (Exception e) {
			addresses.clear();
		}
		String locationConverted;
		if (addresses.size() > 0) {
			locationConverted = "";
			String addressLine;
			int maxIndex;
			for (int i=0; i<addresses.size(); i++) {
				maxIndex = 0;
				try {
					maxIndex = addresses
						  .get(i)
						  .getMaxAddressLineIndex();
				}
				catch (Exception e)
				{
				   // keep 0
				}
				for (int j=0; j<=maxIndex; j++) {
				    addressLine = addresses
				              	    .get(i)
				              	    .getAddressLine(j);
				    if (addressLine != null) {
					    if (i > 0 || j > 0) locationConverted += "-";
					    locationConverted += addressLine;
				    }
				}
			}
		} else {
			locationConverted = "(Could not be found)";
		}
		locationConverted = locationConverted.replace("\n", "-");
		hotspotStore.setAddress(locationConverted);
    }

    /**
     * Chooses, among records marked active by the current scan, the one with the largest last
     * interval that exceeds its average by more than 160 bytes. Example: a last interval of 500
     * over an average of 250 qualifies, while 300 over 200 does not. The list is emptied once it
     * holds more than 18 records, so all averages start again.
     */
    private String findRecentSpyApp() {
    	String spyApp = null;
    	long largestInterval = 0;
    	for (int i = 0; i < trafficRecords.size(); i++) {
    		if (trafficRecords.get(i).active) {
    			String name = trafficRecords.get(i).name;
    			long lastInterval = trafficRecords.get(i).getLastInterval();
    			long averageInterval = trafficRecords.get(i).getAverageInterval();
    			if (lastInterval > largestInterval && lastInterval - averageInterval > 160L) {
    				spyApp = name;
    				largestInterval = lastInterval;
    			}
    		}
    	}
    	// clear the records once more than 18 have accumulated
    	if (trafficRecords.size() > 18) {
    		trafficRecords.clear();
    	}
    	return spyApp;
    }

	/**
	 * True only when the lookup completed without an exception and getSuccess is true;
	 * CellSpyCatcher treats this as confirmation by the database.
	 */
	private boolean isConfirmedByDatabase() {
		// Request type 2 sends only the cell identity and radio type, without a position.
		CellIdLookup lookup = new CellIdLookup("YOUR_OPENCELLID_API_KEY", 2);
		lookup.setMcc(mobileCountryCode);
		lookup.setMnc(mobileNetworkCode);
		lookup.setCellId(cellId);
		lookup.setLac(locationAreaCode);
		lookup.setRadio(cellTechnology);
		boolean success = false;
		try {
			lookup.fetch();
			success = true;
		} catch (Exception e) {
			// handled below
		}
		return success && lookup.getSuccess().booleanValue();
	}

	/**
	 * Event code 5, only when hidden-call detection and its incoming option are both on.
	 */
	private void triggerSecondaryCallAlert() {
		Context context = getApplicationContext();
		if (Prefs.isHiddenCallDetectionEnabled(context) && Prefs.isHiddenIncomingCallDetectionEnabled(context)) {
			handleDetectionEvent(5);
		}
	}

	/**
	 * Event code 4, only when hidden-call detection and its outgoing option are both on.
	 */
	private void triggerHiddenCallAlert() {
		Context context = getApplicationContext();
		if (Prefs.isHiddenCallDetectionEnabled(context) && Prefs.isHiddenOutgoingCallDetectionEnabled(context)) {
			handleDetectionEvent(4);
		}
	}

    /**
     * The logged number is callerNumber, which start command 10 sets before calling this.
     */
    private void alertStealthSms() {
    	Context context = getApplicationContext();
		if (Prefs.isStealthSmsDetectionEnabled(context)) {
        	if (Prefs.isStealthSmsVisualWarningEnabled(context)) {
        		showCenterToast("************************************\n\nWARNING!\n\nA Stealth SMS (type 0) was Detected.\n\n************************************");
        	}
        	if (Prefs.isStealthSmsAudibleWarningEnabled(context)) {
        		try {
        			mediaPlayer.release();
        			mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.warning);
        			mediaPlayer.start();
        		} catch (Exception e) {
        			// ignore
        		}
        	}
        	if (Prefs.isStealthSmsLogEntryEnabled(context) && Prefs.isLogEntriesEnabled(getApplicationContext())) {
        		logger.add(getTimestamp() + ":\n" + "A Stealth SMS (type 0) from " + callerNumber + " was Detected." + "\n");
        	}
       }		
    }

	/**
	 * Each unregister is wrapped because unregistering a receiver that is not registered throws
	 * IllegalArgumentException. The cell listener is detached with LISTEN_NONE, and the timer and
	 * zone runnables are removed from the Handler.
	 */
	private void releaseResources() {
		// unregister all receivers
		try {
			unregisterReceiver(wifiReceiver);
		} catch (Exception e) {
			// do nothing
		}
		try {
			unregisterReceiver(screenReceiver);
		} catch (Exception e) {
			// do nothing
		}
		try {
			unregisterReceiver(periodicReceiver);
		} catch (Exception e) {
			// do nothing
		}
		try {
			unregisterReceiver(timerToggleReceiver);
		} catch (Exception e) {
			// do nothing
		}
		try {
			telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {
			// do nothing
		}
		mediaPlayer.release();
		stopPeriodicCheck();
		handler.removeCallbacks(wifiZoneRunnable);
	}

	/**
	 * Posts the first run of periodicCheckRunnable, which then reschedules itself; the period is
	 * read again here, and 0 stops the timer instead.
	 */
	public void startPeriodicCheck(Context context) {
		int checkPeriod = Prefs.getPeriodicMicCheckSeconds(context);
    	if (checkPeriod != 0) {
			PendingIntent.getBroadcast(context, 0, new Intent("FAKE_HOTSPOT_DETECTOR_CHECK_PERIOD"), 0);
			SystemClock.elapsedRealtime();
			// the first run; the runnable reschedules itself from there
			handler.postDelayed(periodicCheckRunnable, checkPeriod * 1000);
			periodicCheckActive = true;
			checkingLocation = false;
    	} else {
    		stopPeriodicCheck();
    	}
	}

    /**
     * Shown only when toasts are enabled; worker threads call it after Looper.prepare.
     */
    public 	void showBottomToast(CharSequence message) {
		if (Prefs.isToastEnabled(getApplicationContext()) == true) {
		    Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
		    toast.setGravity(Gravity.BOTTOM, 0, 0);
		    toast.show();
		}
	}
	
    /**
     * Each step must pass in order: WiFi on, a fresh usable fix, accuracy within the limit, and a
     * successful disableNetwork. Only then are the disconnection and the zone stored, and true is
     * returned only if addDisabled accepted the zone, after which the device counts as inside a
     * disabled zone and wifiZoneRunnable may start.
     */
    public boolean disableCurrentHotspot() {
    	WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    	int networkId = hotspotStore.getNetworkId();
		if (wifiManager.isWifiEnabled() == false) return false;
		if (fetchLocation() == false) return false;
		// update variables to current position
		currentLatitude = lastLatitude;
		currentLongitude = lastLongitude;
		currentAccuracy = lastAccuracy;
		// check if location is good enough
		int maxAccuracy = Prefs.getMinimumLocationAccuracy(getApplicationContext());
		if (currentAccuracy > maxAccuracy) return false;
		//---
		String ssid = hotspotStore.getSsid();
		String bssid = hotspotStore.getBssid();
		//---
		if (wifiManager.disableNetwork(networkId)) {
			hotspotStore.updateHotspot(networkId, ssid, bssid, HotspotTracker.EVENT_DISCONNECTED);
			boolean added = hotspotStore.addDisabled(ssid, Double.valueOf(currentLatitude), Double.valueOf(currentLongitude),
					Double.valueOf(currentAccuracy), Integer.valueOf(networkId));
			if (added) {
				if (Prefs.isLogEntriesEnabled(getApplicationContext())) {
					logger.add(getTimestamp() + ":\n" + "The Hotspot was Disabled. SSID = " + ssid + "\n\n");
					if (Prefs.isLogEntriesDuringLearningEnabled(getApplicationContext()) && insideDisabledZone == false) {
						logger.add(getTimestamp() + ":\n" + "Entering a Disabled WiFi Zone." + "\n\n");
					}
				}
				insideDisabledZone = true;
				if (Prefs.isExtraResourcesUsed(this) && wifiManager.isWifiEnabled() == true) {
					handler.post(wifiZoneRunnable);
				}
				return true;
			}
		}
		return false;
	}

    public  int  getAlertLevel() {
    	return alertLevel;
    }

    public 	void showCenterToast(CharSequence message) {
		if (Prefs.isToastEnabled(getApplicationContext()) == true) {
		    Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
		    toast.setGravity(Gravity.CENTER, 0, 0);
		    toast.show();
		}
	}

    public  String  getCurrentSsid() {
		return hotspotStore.getSsid();
    }

	/**
	 * Records the ignore in hotspotStore before logging it.
	 */
	public void ignoreHotspot() {
		hotspotStore.logIgnored();
		if (Prefs.isLogEntriesEnabled(getApplicationContext())) {
			logger.add(getTimestamp() + ":\n" + "The Hotspot was Ignored." + "\n\n");
		}
	}
    
    public boolean isPeriodicCheckActive() {
    	return periodicCheckActive;
    }

    /**
     * Marks event processing enabled, so WiFi events for known hotspots return early until a new
     * hotspot's check fails.
     */
    public void clearCurrentHotspot() {
    	hotspotStore.setEnabled(true);
    }
            
	/**
	 * The enabled or disabled wording follows the screen user-present flag, and both versions open
	 * MainActivity. The builder path is chosen by API level: a channel on Oreo and later,
	 * getNotification below Jelly Bean, and build() in between.
	 */
	public void updateNotification() {
		final Context context = getApplicationContext();
		String title;
		String message;
		int icon;
		String ticker;
		Intent callingIntent;
		if (Prefs.isScreenOnUserPresent(getApplicationContext())) {
			callingIntent = new Intent(context, MainActivity.class);
			ticker = "Fake Hotspot Detector Enabled";
			message = "Tap to Disable or Configure.";
			icon = R.drawable.icon_24;
			title = "Fake Hotspot Detector Enabled";
		}
		else 
		{
			callingIntent = new Intent(context, MainActivity.class);
			ticker = "Fake Hotspot Detector Disabled";
			message = "Tap to Enable.";
			icon = R.drawable.icon_unprotected_24;
			title = "Fake Hotspot Detector Disabled";
		}
		PendingIntent resultIntent =
			PendingIntent.getActivity(
			    context, 
			    0, 
			    callingIntent, 
			    0
		);
		int SDK_INT = android.os.Build.VERSION.SDK_INT;
		if (SDK_INT >= Build.VERSION_CODES.O) {
			showChannelNotification(title, message, ticker, icon, resultIntent);
	    } else if (SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	    	showOldNotification(title, message, ticker, icon, resultIntent);
	    } else {
	    	showLegacyNotification(title, message, ticker, icon, resultIntent);
	    }
	}

	public void stopForegroundService() {
		stopForeground(true);
	}

	/**
	 * Order: the foreground notification is removed, the timer stopped, the stop logged and the
	 * trial cancelled, then stopSelf leads to onDestroy, which unregisters the receivers and the
	 * cell listener.
	 */
	public void stopMonitoring() {
		stopForegroundService();
		stopPeriodicCheck();
		if (Prefs.isLogEntriesEnabled(getApplicationContext())) {
			logger.add(getTimestamp() + ":\n" + "Service Stopped By User" + "\n\n");
		}
		trialManager.cancelTrial();
		stopSelf();
    }
   	
    /**
     * Cancels the queued timer run, which ends the self-rescheduling chain.
     */
    public void stopPeriodicCheck() {
		try {
			handler.removeCallbacks(periodicCheckRunnable);
		} catch (Exception e) {
			// ignore
		}
    	periodicCheckActive = false;
    }
	
    /**
     * Logs and records WiFi-off only when setWifiEnabled(false) returned true.
     */
    public boolean turnWifiOff() {
    	WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.setWifiEnabled(false)) {
			if (Prefs.isLogEntriesEnabled(getApplicationContext())) {
				logger.add(getTimestamp() + ":\n" + "WiFi was Turned OFF." + "\n\n");
			}
			hotspotStore.logWifiOff();
			return true;
		}
		return false;
	}
	
    /**
     * Needs a fresh fix within the accuracy limit; returns true only when addWhitelisted accepts
     * the position, after which the device counts as inside a whitelisted zone.
     */
    public boolean whitelistCurrentHotspot() {
		if (fetchLocation() == false) return false;
		// update variables to current position
		currentLatitude = lastLatitude;
		currentLongitude = lastLongitude;
		currentAccuracy = lastAccuracy;
		// check if location is good enough
		int maxAccuracy = Prefs.getMinimumLocationAccuracy(getApplicationContext());
		if (currentAccuracy > maxAccuracy) return false;
		//---
		boolean added = hotspotStore.addWhitelisted(Double.valueOf(currentLatitude), Double.valueOf(currentLongitude),
				Double.valueOf(currentAccuracy));
		if (added == true) {
			String ssid = hotspotStore.getSsid();
			if (Prefs.isLogEntriesEnabled(getApplicationContext())) {
				logger.add(getTimestamp() + ":\n" + "The Hotspot was Whitelisted. SSID = " + ssid + "\n\n");
				if (Prefs.isLogEntriesDuringLearningEnabled(getApplicationContext()) && insideWhitelistZone == false) {
					logger.add(getTimestamp() + ":\n" + "Entering a Whitelisted WiFi Zone." + "\n\n");
				}
			}
			insideWhitelistZone = true;
			return true;
		}
		return false;
	}
		
    /**
     * LocalBinder gives clients in this process the service object itself.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
	/**
	 * Receivers are registered before hotspotStore exists, but they deliver on the main thread,
	 * which is busy until onCreate returns, so a sticky WiFi broadcast sent right after
	 * registration is handled only once the store is set. The Handler must exist before screen
	 * events arrive, and appContext before the permission checks and fetchLocation.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		initialized = false;
		appContext = this;
		recorder = null;
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		handler = new Handler();
		//
	    IntentFilter checkPeriodFilter = new IntentFilter();
	    checkPeriodFilter.addAction("FAKE_HOTSPOT_DETECTOR_CHECK_PERIOD");
	    registerReceiver(periodicReceiver, checkPeriodFilter);
	    IntentFilter timerToggleFilter = new IntentFilter();
	    timerToggleFilter.addAction("FAKE_HOTSPOT_DETECTOR_START_OR_STOP_TIMER");
	    registerReceiver(timerToggleReceiver, timerToggleFilter);
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, screenFilter);
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        wifiFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		registerReceiver(wifiReceiver, wifiFilter);            
        //
	    mediaPlayer = new MediaPlayer();
		logger = new RecentStrings(this);
		silencedForCall = false;
		restoreRingerPending = false;
		updateScreenState();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		checkingLocation = false;
		Integer.parseInt(Build.VERSION.SDK);
		firstGpsEvent = true;
		firstNetworkEvent = true;
		trafficRecords = new ArrayList<TimingStats>(20);
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);  
		trialManager = new TrialManager(this);
		unknownNetworkWarned = false;
		unknownNetworkKey = null;
		contributionInProgress = false;
		lastAccuracy = 0.0;
		lastLatitude = 0.0;
		lastLongitude = 0.0;
		selfLearningRunning = false;
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		int checkPeriod = Prefs.getPeriodicMicCheckSeconds(this);
		// Same request as startLocationUpdates, without starting the timer.
		if (ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
			try {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, checkPeriod * 1000, 1.0f, this);
			} catch (Exception e) {
				// do nothing
			}
		}
		previousLac = -2;
		previousNid = -2;
		lastCellSignature = "";
		delayedCheckPending = false;
		alertLevel = 0;
		//
		hotspotStore = new HotspotTracker(this);
		//
		addresses = new ArrayList<Address>(5);
		// The initial zone flags are computed with a margin of 0 from the first fix; with no fix,
		// both start false.
		if (fetchLocation()) {
			currentLatitude = lastLatitude;
			currentLongitude = lastLongitude;
			currentAccuracy = lastAccuracy;
			insideWhitelistZone = hotspotStore.checkWhitelisted(Double.valueOf(currentLatitude), Double.valueOf(currentLongitude), (int) currentAccuracy, 0);
			insideDisabledZone = hotspotStore.checkDisabled(Double.valueOf(currentLatitude), Double.valueOf(currentLongitude), (int) currentAccuracy, 0);
			// log starting location, if user has this option enabled
			if (Prefs.isLogEntriesEnabled(this) && Prefs.isLogEntriesDuringLearningEnabled(this)) {
				if (insideWhitelistZone) {
					logger.add(getTimestamp() + ":\n" + "Inside a Whitelisted WiFi Zone.\n\n");
				} else {
					logger.add(getTimestamp() + ":\n" + "Outside a Whitelisted WiFi Zone.\n\n");
				}
				if (insideDisabledZone) {
					logger.add(getTimestamp() + ":\n" + "Inside a Disabled WiFi Zone.\n\n");
				} else {
					logger.add(getTimestamp() + ":\n" + "Outside a Disabled WiFi Zone.\n\n");
				}
			}			
		} else {
			insideWhitelistZone = false;
			insideDisabledZone = false;
			if (Prefs.isLogEntriesEnabled(this)) {
				logger.add(getTimestamp() + ":\n" + "Cannot get a Proper Location." + "\n\n");
			}			
		}
		// registering reports the current cell at once, which starts the first cell scan
		try {
			telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_CELL_LOCATION);
		} catch (Exception e) {
			// do nothing
		}
	}
	
	/**
	 * After the receivers, listener and runnables are released, the location updates requested in
	 * onCreate and startLocationUpdates are removed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseResources();
		try {
			locationManager.removeUpdates(this);
		} catch (Exception e) {
			// do nothing
		}
	}

    /**
     * Updates requested in onCreate and startLocationUpdates arrive here; the fix is read only
     * into locals, and the position used elsewhere comes from fetchLocation's cached lookups.
     */
    @Override
    public void onLocationChanged(Location location) {
        String locationProvider = location.getProvider();
        double accuracy = location.getAccuracy();
    	double lat = location.getLatitude();
        double lng = location.getLongitude();
        long time = location.getTime();
	}
	
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	/**
	 * Dispatches on the StartedByActivity extra: 3 boot start, 4 sets screenOn and arms
	 * screenOnRunnable after 1 s, 6 outgoing call, 7 incoming call, 8 and 9 the ringer handshake,
	 * and 10 stealth SMS. Any other value, including 1 for a user start and 0 for a missing extra,
	 * starts the timer if needed, and a null intent means the system restarted the sticky service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if (!checkLocationPermission()) return START_STICKY;
		//-----------------
		if (intent != null) {
			int startedByActivity = intent.getIntExtra("StartedByActivity", 0);
			callNumber = intent.getStringExtra("CallNumber");
			if (callNumber == null) callNumber = "Unknown?";
			// started at boot time
			if (startedByActivity == 3) {
				// Code 3 also reaches the final else branch of the chain below, where
				// startLocationUpdates is skipped if the timer was started, and updateNotification
				// runs a second time at the end.
				if (! isPeriodicCheckActive()) {
					startLocationUpdates(this);
				}
		        if (Prefs.isLogEntriesEnabled(this) == true) {
		        	logger.add(getTimestamp() + ":\n" + "Service Automatically Started at Boot Time.\n\n");
		        }
			    updateNotification();
		    }
			if (startedByActivity == 4) {
				if (! isPeriodicCheckActive()) {
					startLocationUpdates(this);
				}
				screenOn = true;
				handler.postDelayed(screenOnRunnable, 1000L);
			} else
			if (startedByActivity == 6) {
				callNumber = intent.getStringExtra("CallNumber");
				if (callNumber == null) callNumber = "Unknown?";
				calleeNumber = callNumber;
				// The hidden-call alert for code 6 runs only with toasts disabled; returning here
				// skips updateNotification.
				if (Prefs.isToastEnabled(getApplicationContext()) == false) {
					triggerHiddenCallAlert();
				}
				return START_STICKY;
			} else 
			if (startedByActivity == 7) {
				callNumber = intent.getStringExtra("CallNumber");
				if (callNumber == null) callNumber = "Unknown?";
				callerNumber = callNumber;
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                ringerMode = audioManager.getRingerMode();
                // Only a silent ringer with toasts disabled arms the handshake that codes 8 and 9
                // complete.
                if (ringerMode == AudioManager.RINGER_MODE_SILENT && Prefs.isToastEnabled(this) == false) {
                	silencedForCall = true;
                }
                return START_STICKY;
            } else 
			if (startedByActivity == 8) {
				if (silencedForCall == true) {
					restoreRingerPending = true; 
					silencedForCall = false;
				}
			} else 
			if (startedByActivity == 9) {
				// With a pending restore, the secondary-call alert runs when the ringer is normal
				// or vibrate, or when toasts are off.
				if (restoreRingerPending == true) {
					restoreRingerPending = false;
					audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	                ringerMode = audioManager.getRingerMode();
					if (ringerMode == AudioManager.RINGER_MODE_NORMAL
                        || ringerMode == AudioManager.RINGER_MODE_VIBRATE
                        || Prefs.isToastEnabled(this) == false) 
					{
                    	triggerSecondaryCallAlert();
                    }
	           }
			} else 
			if (startedByActivity == 10) {
				callNumber = intent.getStringExtra("CallNumber");
				if (callNumber == null) callNumber = "Unknown?";
				callerNumber = callNumber;
	            alertStealthSms();
			} else {
				if (! isPeriodicCheckActive()) {
					startLocationUpdates(this);
				}
				if (startedByActivity == 1 && Prefs.isLogEntriesEnabled(this)) {
					logger.add(getTimestamp() + ":\n" + "Service Started By User" + "\n\n");
				}
			}
		} else {
			// A null intent only arrives on a system restart, so the timer is set up again and the
			// restart is logged.
			startLocationUpdates(this);
			if (Prefs.isLogEntriesEnabled(this) == true) {
				logger.add(getTimestamp() + ":\n" + "Service Unexpectedly ReStarted by System." + "\n\n");
			}
		}
	    updateNotification();
		return START_STICKY;
 	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	/**
	 * Runs on its own thread: marks traffic records inactive, snapshots up to 100 running services
	 * and the running app processes, and records transmitted bytes for services whose permissions
	 * pass the risk test. It then acts on pendingEventType, names a suspect app where the case
	 * searches for one, logs, and raises sound and visual alerts for results not on the whitelist.
	 */
	private class ProcessScanner implements Runnable {
		
		@Override public void run() {
			processScanRunning = true;
			Looper.prepare();	// needed for toast
			
			// set all traffic records to "not active"
			for (int i = 0; i < trafficRecords.size(); i++) {
				trafficRecords.get(i).active = false;
			}
			SystemClock.elapsedRealtime();
			SystemClock.uptimeMillis(); 
			
			String whiteListPackages = Prefs.getWhitelist(getApplicationContext());
			final Context context = getApplicationContext();

			final ActivityManager activityManager =
			        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			
			List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(100);
			
			// These fields are read by findSuspectProcess later in this run.
			runningProcesses = activityManager.getRunningAppProcesses();
			runningProcessCount = runningProcesses.size();
			processChecked = new boolean[runningProcessCount];
			for (int i = 0; i < runningProcessCount - 1; i++) {
				processChecked[i] = false;
			}
	
			Iterator<ActivityManager.RunningServiceInfo> serviceIterator = runningServices.iterator();
			
			PackageManager packageManager = context.getPackageManager();
			
			while (serviceIterator.hasNext()) {
				ActivityManager.RunningServiceInfo rsi = serviceIterator.next();
				try {
					packageManager.getApplicationLabel(packageManager.getApplicationInfo(rsi.process, PackageManager.GET_META_DATA));
					String process = rsi.process;
					PackageInfo packageInfo = packageManager.getPackageInfo(process, PackageManager.GET_PERMISSIONS);
					String[] permissions = packageInfo.requestedPermissions;
					int processUid = packageInfo.applicationInfo.uid;
					Long serviceStartTime = rsi.activeSince;
					Long serviceActiveTime = rsi.lastActivityTime;
					String permissionList = null;
					int permissionCount = (permissions != null) ? permissions.length : 0;
					for (int i=0; i < permissionCount; i++) {
						permissionList += permissions[i];
						permissionList += "\n";
					}
                   	boolean risky;
					// Packages in the fixed list skip the test; the risk test needs READ_SMS,
					// INTERNET and RECEIVE_BOOT_COMPLETED together.
					if (permissionList != null && !isWhitelistedPackage(process)) {
						risky = permissionList.contains("READ_SMS") && permissionList.contains("INTERNET")
							&& permissionList.contains("RECEIVE_BOOT_COMPLETED");
						permissionList.contains("ACCESS_FINE_LOCATION");
						permissionList.contains("ACCESS_COARSE_LOCATION");
						permissionList.contains("INTERNET");
						permissionList.contains("SEND_SMS");
						permissionList.contains("RECORD_AUDIO");
						if (permissionList.contains("RECORD_AUDIO")) {
							permissionList.contains("READ_PHONE_STATE");
						}
						permissionList.contains("CALL_PHONE");
						permissionList.contains("READ_PHONE_STATE");
						permissionList.contains("RECEIVE_BOOT_COMPLETED");
					} else {
						risky = false;
					}
					// A risky service is recorded unless its name is empty, matches one of the
					// fixed exclusions, or appears anywhere in the user whitelist text.
					if (risky == true
        				&& !process.equals("")
        				&& !process.contains("com.facebook.")
        				&& !process.contains("com.google.android.")
        				&& !process.contains("com.sec.android.input")
        				&& !process.equals("com.viber.voip")
        				&& !process.equals("com.tencent.mm")
        				&& !process.contains("com.imo.android.")
        				&& !process.contains("com.badoo.")
        				&& !process.contains("com.igg.android.")
        				&& !process.contains("com.skype.")
        				&& !whiteListPackages.contains(process))
                	{
               	        recordProcessTraffic(process, processUid);
               	    }                       	            	
				} catch (Exception e) {
					// ignore this service
				}
	    	}
			
			//===================================
			// Handle Packages after scan
			//===================================
			String packageName;
			boolean whiteListed;
			switch (pendingEventType) {
				// With excludedPackage null, findSuspectProcess runs in its plain mode. The
				// whitelist test is a substring search in the stored whitelist text;
				// non-whitelisted results alert, and the bottom toast appears when status toasts
				// are on and the app is whitelisted or visual warnings are off.
				case 1:	//-----------------------
					// Audio Recording
					//-----------------------
					excludedPackage = null;
					packageName = findSuspectProcess(1);
					if (packageName == null) {
						recorderPackage = null;
					} else {
						recorderPackage = packageName;
					}
					// package label if found
					if (recorderPackage != null) {
						try {
							recorderLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(recorderPackage, PackageManager.GET_META_DATA)).toString();
						} catch (Exception e) {
							recorderLabel = null;
						}
					} else {
						recorderLabel = null;
					}
					whiteListed = (recorderPackage != null) ? whiteListPackages.contains(recorderPackage) : false;
			       	if (Prefs.isLogEntriesEnabled(context) == true) {
			       		String message = null;
			       		if (whiteListed == false) {
			       			message = getTimestamp() + ":\n" + "A Recording was Detected.\n";
		       				if (recorderLabel == null || recorderPackage == null) {
		       					message += "Recording made by UNKNOWN App.\n";
		       				} else {
		       					message += "Recording seems to be made by App\n" + recorderLabel 
		       							 + " (" + recorderPackage + ")\n";
		       				}
		       				logger.add(message);
			       		} else 
			       		if ( Prefs.isWhitelistedEntriesLogged(context) == true ) {
			       			message = getTimestamp() + ":\n" + "A Recording was Detected.\n";
			       			message += "Recording seems to be made by WHITELISTED App\n" + recorderLabel
			       					 + " (" + recorderPackage + ")\n";
			       			logger.add(message);
			       		}
			       	}
				   	// trigger the alert mechanism
	        		if (whiteListed == false) {
	      				lastAlertType = pendingEventType;
	      				lastAlertPackage = recorderPackage;
	      				lastAlertLabel = recorderLabel;
	        			if (Prefs.isSoundWarningAudible(context) == true) {
	        				playAlertSound();
	        			}
	        			if (Prefs.isVisualWarningShown(context) == true) {
	        				handler.post(openMainActivityRunnable);
	        			}
	        		}
	        		if ((whiteListed == true || Prefs.isVisualWarningShown(context) == false)
			   		&& Prefs.isMicCheckNotificationsShown(context) == true) {
		   				handler.post(recordingDetectedRunnable);
		   			}
			   		break;
				// Codes 2 and 3 share this case and the same search under code 2; only the logged
				// number differs, calleeNumber for 2 and callerNumber for 3.
				case 2:	//-----------------------
					// Call Recording
				case 3:	//-----------------------
					excludedPackage = null;
					packageName = findSuspectProcess(2);
					if (packageName == null) {
						recorderPackage = null;
					} else {
						recorderPackage = packageName;
					}
					// package label if found
					if (recorderPackage != null) {
						try {
							recorderLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(recorderPackage, PackageManager.GET_META_DATA)).toString();
						} catch (Exception e) {
							recorderLabel = null;
						}
					} else {
						recorderLabel = null;
					}
					whiteListed = (recorderPackage != null) ? whiteListPackages.contains(recorderPackage) : false;
			       	if (Prefs.isLogEntriesEnabled(context) == true) {
			       		String message = null;
			       		if (whiteListed == false) {
			       			if (pendingEventType == 2) {
			       				message = getTimestamp() + ":\n" + "A Call to " + calleeNumber + " was being Recorded.\n";
			       			} else {
			       				message = getTimestamp() + ":\n" + "A Call from " + callerNumber + " was being Recorded.\n";
			       			}
		       				if (recorderLabel == null || recorderPackage == null) {
		       					message += "Call Recording made by UNKNOWN App.\n";
		       				} else {
		       					message += "Call Recording seems to be made by App\n" + recorderLabel 
		       							 + " (" + recorderPackage + ")\n";
		       				}
		       				logger.add(message);
			       		} else 
			       		if ( Prefs.isWhitelistedEntriesLogged(context) == true ) {
			       			if (pendingEventType == 2) {
			       				message = getTimestamp() + ":\n" + "A Call to " + calleeNumber + " was being Recorded.\n";
			       			} else {
			       				message = getTimestamp() + ":\n" + "A Call from " + callerNumber + " was being Recorded.\n";
			       			}
			       			message += "Call Recording seems to be made by WHITELISTED App\n" + recorderLabel
			       					 + " (" + recorderPackage + ")\n";
			       			logger.add(message);
			       		}
			       	}
				   	// trigger the alert mechanism
	        		if (whiteListed == false) {
	      				lastAlertType = pendingEventType;
	      				lastAlertPackage = recorderPackage;
	      				lastAlertLabel = recorderLabel;
	        			if (Prefs.isSoundWarningAudible(context) == true) {
	        				playAlertSound();
	        			}
	        			if (Prefs.isVisualWarningShown(context) == true) {
	        				handler.post(openMainActivityRunnable);
	        			}
	        		}
			   		break;
				// No app is searched for hidden calls: recorderPackage is null, so whiteListed is
				// false, the logged text names an unknown app and the alert runs.
				case 4:
				case 5:
					//-----------------------
					// Hidden or Secondary Call
					//-----------------------
					final int forcedEventType = pendingEventType;
					recorderPackage = null;
					recorderLabel = null;
					whiteListed = (recorderPackage != null) ? whiteListPackages.contains(recorderPackage) : false;
			       	if (Prefs.isLogEntriesEnabled(context) == true) {
			       		String message = null;
			       		if (whiteListed == false) {
			       			if (pendingEventType == 4) {
			       				message = getTimestamp() + ":\n" + "A possibly Hidden Call to " + calleeNumber + " was Detected.\n";
			       			} else {
			       				message = getTimestamp() + ":\n" + "A possibly Hidden Call from " + callerNumber + " was Detected.\n";
			       			}
		       				if (recorderLabel == null || recorderPackage == null) {
		       					message += "Call Recording made by UNKNOWN App.\n";
		       				} else {
				       			if (pendingEventType == 4) {
				       				message += "Hidden Call seems to be made by App\n" + recorderLabel + " (" + recorderPackage + ")\n";
				       			} else {
				       				message += "Hard to tell what App is responsible. It MAY have been\n" + recorderLabel
			       					 		+ " (" + recorderPackage + ")\n";
				       			}
		       				}
		       				logger.add(message);
			       		} else 
			       		if ( Prefs.isWhitelistedEntriesLogged(context) == true ) {
			       			if (pendingEventType == 4) {
			       				message = getTimestamp() + ":\n" + "A possibly Hidden Call to " + calleeNumber + " was Detected.\n";
			       			} else {
			       				message = getTimestamp() + ":\n" + "A possibly Hidden Call from " + callerNumber + " was Detected.\n";
			       			}
			       			if (pendingEventType == 4) {
			       				message += "Hidden Call seems to be made by App\n" + recorderLabel + " (" + recorderPackage + ")\n";
			       			} else {
			       				message += "Hard to tell what App is responsible. It MAY have been\n" + recorderLabel
			       					 + " (" + recorderPackage + ")\n";
			       			}
			       			logger.add(message);
			       		}
			       	}
	        		if (whiteListed == false) {
	      				lastAlertType = pendingEventType;
	      				lastAlertPackage = recorderPackage;
	      				lastAlertLabel = recorderLabel;
			   			if (Prefs.isSoundWarningAudible(context) == true) {
	        				playAlertSound();
	        			}
	        			if (Prefs.isVisualWarningShown(context) == true) {
	        				handler.post(openMainActivityRunnable);
	        			}
			   		}
			     	break;
				// Nothing is logged or raised unless findRecentSpyApp names a process.
				case 6:	//-----------------------
					// Message Spy Process Finder
					packageName = findRecentSpyApp();
					if (packageName != null) {
						if (packageName == null) {
							recorderPackage = null;
							recorderLabel = null;
						} else {
							recorderPackage = packageName;
							try {
								recorderLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(recorderPackage, PackageManager.GET_META_DATA)).toString();
							} catch (Exception e) {
								recorderLabel = null;
							}
						}
						whiteListed = (recorderPackage != null) ? whiteListPackages.contains(recorderPackage) : false;
				       	if (Prefs.isLogEntriesEnabled(context) == true) {
				       		String message = null;
				       		if (whiteListed == false) {
				       			message = getTimestamp() + ":\n" + "A Message Spying Attempt was Detected.\n";
			       				if (recorderLabel == null || recorderPackage == null) {
			       					message += "Done by an UNKNOWN App.\n";
			       				} else {
			       					message += "Done by App\n" + recorderLabel 
			       							 + " (" + recorderPackage + ")\n";
			       				}
			       				logger.add(message);
				       		} else 
				       		if ( Prefs.isWhitelistedEntriesLogged(context) == true ) {
				       			message = getTimestamp() + ":\n" + "A Message Spying Attempt was Detected.\n";
				       			message += "Done ny WHITELISTED App\n" + recorderLabel
				       					 + " (" + recorderPackage + ")\n";
				       			logger.add(message);
				       		}
				       	}
		        		if (whiteListed == false) {
		      				lastAlertType = pendingEventType;
		      				lastAlertPackage = recorderPackage;
		      				lastAlertLabel = recorderLabel;
		        			if (Prefs.isSoundWarningAudible(context) == true) {
		        				playAlertSound();
		        			}
		        			if (Prefs.isVisualWarningShown(context) == true) {
		        				handler.post(openMainActivityRunnable);
		        			}
		        		}
					}
			   		break;
				// The first GPS event after onCreate becomes 9 and is skipped. Otherwise
				// excludedPackage comes from the alternative reader, or from the GPS reader when
				// the alternative is a security app, and when no suspect is found the excluded
				// package is blamed.
				case 7:	// Location Detection by GPS
				case 9:
					if (gpsReadTime <= 0) {
						gpsReadApp = null;
					}
					gpsReadTime = 0;
					if (altReadTime <= 0) {
						altReadApp = null;
					}
					altReadTime = 0;
					// the first event is only recorded, not reported
					if (firstGpsEvent == true) {
						pendingEventType = 9;
						firstGpsEvent = false;
					}
					if (pendingEventType != 9) {
						excludedPackage = altReadApp;
						if (isSecurityApp(altReadApp)) {
							excludedPackage = gpsReadApp;
						}
						packageName = findSuspectProcess(7);
						if (packageName == null) {
							recorderPackage = excludedPackage;
						} else {
							recorderPackage = packageName;
						}
						// package label if found
						if (recorderPackage != null) {
							try {
								recorderLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(recorderPackage, PackageManager.GET_META_DATA)).toString();
							} catch (Exception e) {
								recorderLabel = null;
							}
						} else {
							recorderLabel = null;
						}
						whiteListed = (recorderPackage != null) ? whiteListPackages.contains(recorderPackage) : false;
						if (Prefs.isLogEntriesEnabled(context) == true) {
							String message = null;
							if (whiteListed == false) {
								if (pendingEventType == 7) {
									message = getTimestamp() + ":\n" + "Your Location (by GPS) has been Read.\n";
								} else {
									message = getTimestamp() + ":\n" + "Your Location (by Network) has been Read.\n";
								}
								if (recorderLabel == null || recorderPackage == null) {
									message += "Location is Read by UNKNOWN App.\n";
								} else {
									message += "It seems to have been Read by App\n" + recorderLabel 
											 + " (" + recorderPackage + ")\n";
								}
								logger.add(message);
							} else if ( Prefs.isWhitelistedEntriesLogged(context) == true ) {
								if (pendingEventType == 7) {
									message = getTimestamp() + ":\n" + "Your Location (by GPS) has been Read.\n";
								} else {
									message = getTimestamp() + ":\n" + "Your Location (by Network) has been Read.\n";
								}
								message += "It seems to have been Read by WHITELISTED App\n" + recorderLabel
										 + " (" + recorderPackage + ")\n";
								logger.add(message);
							}
						}
						if (whiteListed == false) {
							lastAlertType = pendingEventType;
							lastAlertPackage = recorderPackage;
							lastAlertLabel = recorderLabel;
							if (Prefs.isSoundWarningAudible(context) == true) {
								playAlertSound();
							}
							if (Prefs.isVisualWarningShown(context) == true) {
								handler.post(openMainActivityRunnable);
							}
						}
					}					
			   		break;
				// Network counterpart of the GPS case; with code 8, the log uses the network
				// wording.
				case 8:	// Location Detection by Network
					if (networkReadTime <= 0) {
						networkReadApp = null;
					}
					networkReadTime = 0;
					if (altNetworkReadTime <= 0) {
						altNetworkReadApp = null;
					}
					altNetworkReadTime = 0;
					// the first event is only recorded, not reported
					if (firstNetworkEvent == true) {
						pendingEventType = 9;
						firstNetworkEvent = false;
					}
					if (pendingEventType != 9) {
						excludedPackage = altNetworkReadApp;
						if (isSecurityApp(altNetworkReadApp)) {
							excludedPackage = networkReadApp;
						}
						packageName = findSuspectProcess(8);
						if (packageName == null) {
							recorderPackage = excludedPackage;
						} else {
							recorderPackage = packageName;
						}
						// package label if found
						if (recorderPackage != null) {
							try {
								recorderLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(recorderPackage, PackageManager.GET_META_DATA)).toString();
							} catch (Exception e) {
								recorderLabel = null;
							}
						} else {
							recorderLabel = null;
						}
						whiteListed = (recorderPackage != null) ? whiteListPackages.contains(recorderPackage) : false;
						if (Prefs.isLogEntriesEnabled(context) == true) {
							String message = null;
							if (whiteListed == false) {
								if (pendingEventType == 7) {
									message = getTimestamp() + ":\n" + "Your Location (by GPS) has been Read.\n";
								} else {
									message = getTimestamp() + ":\n" + "Your Location (by Network) has been Read.\n";
								}
								if (recorderLabel == null || recorderPackage == null) {
									message += "Location is Read by UNKNOWN App.\n";
								} else {
									message += "It seems to have been Read by App\n" + recorderLabel 
											 + " (" + recorderPackage + ")\n";
								}
								logger.add(message);
							} else if ( Prefs.isWhitelistedEntriesLogged(context) == true ) {
								if (pendingEventType == 7) {
									message = getTimestamp() + ":\n" + "Your Location (by GPS) has been Read.\n";
								} else {
									message = getTimestamp() + ":\n" + "Your Location (by Network) has been Read.\n";
								}
								message += "It seems to have been Read by WHITELISTED App\n" + recorderLabel
										 + " (" + recorderPackage + ")\n";
								logger.add(message);
							}
						}
						if (whiteListed == false) {
							lastAlertType = pendingEventType;
							lastAlertPackage = recorderPackage;
							lastAlertLabel = recorderLabel;
							if (Prefs.isSoundWarningAudible(context) == true) {
								playAlertSound();
							}
							if (Prefs.isVisualWarningShown(context) == true) {
								handler.post(openMainActivityRunnable);
							}
						}
					}					
			   		break;
				default:
					break;
			}
			// Cleared last, so handleDetectionEvent accepts new events only after the whole case
			// has run.
			processScanRunning = false;
		}
	}

	/**
	 * Runs on its own thread for each cell change. It builds a key from the operator, phone and
	 * network type and the GSM and CDMA cell identifiers, and processes the cell only when the key
	 * differs from the last scan and is absent from the stored history. A processed cell is
	 * stored, fills the lookup fields, is checked against the external database once the trial
	 * state is 3, has its LAC or NID compared with the previous scan, and is logged, possibly
	 * alerted on, and offered for contribution.
	 */
	private class CellInfoScanner implements Runnable {
		
		@Override public void run() {
			selfLearningRunning = true;
			Looper.prepare();	// needed for toast
			final Context context = getApplicationContext();
			trialManager.checkExpiry();
			// Trial expiry moves the state to 3, which turns on the database check and the
			// warnings below.
			if (trialManager.isTrialExpired() == true) {
				if (Prefs.isLogEntriesEnabled(context)) {
					logger.add(getTimestamp() + ":\n" + "Self Learning Process Completed." + "\n\n");
				}
				trialManager.setState(3);
			}
	        int simState  = telephonyManager.getSimState();
	        if (simState != TelephonyManager.SIM_STATE_ABSENT
	        	&& simState != TelephonyManager.SIM_STATE_UNKNOWN) {
	        	telephonyManager.getSimOperatorName();
	        }
	        telephonyManager.getSimOperator();
			int phoneType = telephonyManager.getPhoneType();
	        int    networkType = telephonyManager.getNetworkType();
	        String networkOperatorName = telephonyManager.getNetworkOperatorName();
	        String networkOperator = telephonyManager.getNetworkOperator();
	        //
	        if (networkOperator != null) {
	        	try {
	        		mobileCountryCode = networkOperator.substring(0, 3);    		
	        	} catch (Exception e) {
	        		mobileCountryCode = "Unknown";
	        	}
	        	try {
	        		mobileNetworkCode = networkOperator.substring(3);    		
	        	} catch (Exception e) {
	        		mobileNetworkCode = "Unknown";
	        	}
	        } else {
        		mobileCountryCode = "Unknown";    		
        		mobileNetworkCode = "Unknown";    		
	        	networkOperator = "Unknown";
	        }
	        //
	        GsmCellLocation gsmCellLocation = null;
	        // Each cast either fits the location type the manager returned or throws
	        // ClassCastException, which leaves its variable null. A GSM-type location fills CID,
	        // LAC and PSC, and a CDMA one fills BID, NID and SID.
	        try {
	        	gsmCellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
	        } catch (Exception e) {
	        	// handled by the null check below
	        }
	        String cellLocationType;
	        int cid;
	       	int lac;
	        int psc;
	        // The label follows the network type: EDGE and GPRS give GSM, the UMTS and HSPA family
	        // give UMTS/WCDMA, LTE gives LTE, and anything else gives Unknown.
	        if (gsmCellLocation != null) {
	        	// check whether GSM, UMTS or LTE
	        	if (networkType == TelephonyManager.NETWORK_TYPE_EDGE
	        	 || networkType == TelephonyManager.NETWORK_TYPE_GPRS
	 			) {
	        		cellLocationType = "GSM";
	        	}
	        	else if (networkType == TelephonyManager.NETWORK_TYPE_UMTS
	              	  || networkType == TelephonyManager.NETWORK_TYPE_HSPAP
	              	  || networkType == TelephonyManager.NETWORK_TYPE_HSDPA
	              	  || networkType == TelephonyManager.NETWORK_TYPE_HSUPA
	              	  || networkType == TelephonyManager.NETWORK_TYPE_HSPA
	        	)
	        	{
	        		cellLocationType = "UMTS/WCDMA";
	        	}
	        	else if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
	        		cellLocationType = "LTE";
	        	} else {
	        		cellLocationType = "Unknown";
	        	}
	        	cid = gsmCellLocation.getCid();
	        	lac = gsmCellLocation.getLac();
	        	psc = gsmCellLocation.getPsc();
	        } else {
	        	cellLocationType = "Unknown";
	        	// -2 marks a value that is not available. The history lookups, the
	        	// previousLac/previousNid tracking and removeUnusableCellRecord all test for exactly -2.
	        	cid = -2;			// -2 means not applicable to this cell type
	        	lac = -2;
	        	psc = -2;
	        }
	        //
	        CdmaCellLocation cdmaCellLocation = null;
	        try {
	        	cdmaCellLocation = (CdmaCellLocation) telephonyManager.getCellLocation();
	        } catch (Exception e) {
	        	// handled by the null check below
	        }
	        int baseStationId;
	        int networkId;
	        int systemId;
	        if (cdmaCellLocation != null) {
	        	if (networkType == TelephonyManager.NETWORK_TYPE_1xRTT
	        	 || networkType == TelephonyManager.NETWORK_TYPE_CDMA
	        	 || networkType == TelephonyManager.NETWORK_TYPE_EHRPD
	        	 || networkType == TelephonyManager.NETWORK_TYPE_EVDO_0
	        	 || networkType == TelephonyManager.NETWORK_TYPE_EVDO_A
	        	 || networkType == TelephonyManager.NETWORK_TYPE_EVDO_B
	 			) {
	        		cellLocationType = "CDMA";
	        	} else {
	        		cellLocationType = "Unknown";
	        	}
	        	baseStationId = cdmaCellLocation.getBaseStationId();
	        	networkId = cdmaCellLocation.getNetworkId();
	        	systemId = cdmaCellLocation.getSystemId();
	        } else {
	        	baseStationId = -2;			// -2 means not applicable to this cell type
	        	networkId = -2;
	        	systemId = -2;
	        }
	        //
	        String key = "#," + networkOperator + "," + phoneType + "," + networkType + ","
	                           + cid + "," + lac + "," + psc + ","
	                           + baseStationId + "," + networkId + "," + systemId + ",-2,-2,-2";        
	        // process only a cell that is new and not in the history
	        if (lastCellSignature.equals(key) == false && findHistoryIndex(key) < 0) {
				// The key, now stored at the front of the history, has thirteen comma fields: "#",
				// operator, phone type, network type, CID, LAC, PSC, base station id, network id,
				// system id and three fixed -2 values. Example:
				// "#,310260,1,13,1234,567,42,-2,-2,-2,-2,-2,-2". isLacKnown reads field 5,
				// isNidKnown field 8, and removeUnusableCellRecord fields 1, 4, 7 and 10.
				addHistoryEntry(key);
				// update the cell data to be sent to the server
		        if (cellLocationType.equals("GSM")) {
		        	// CDMA puts its base station id and network id into cellId and
		        	// locationAreaCode. A type other than GSM, UMTS, CDMA and LTE gets -2 for both
		        	// and technology Unknown, which later blocks the contribution through its
		        	// negative-id test.
		        	cellId = cid;
		        	locationAreaCode = lac;
		        	networkTypeName = getNetworkTypeName(networkType);
		        	cellTechnology = "GSM";
		        } else if (cellLocationType.equals("UMTS/WCDMA")) {
		        	cellId = cid;
		        	locationAreaCode = lac;
		        	networkTypeName = getNetworkTypeName(networkType);
		        	cellTechnology = "UMTS";
		        } else if (cellLocationType.equals("CDMA")) {
		        	cellId = baseStationId;
		        	locationAreaCode = networkId;
		        	networkTypeName = getNetworkTypeName(networkType);
		        	cellTechnology = "CDMA";
		        } else if (!cellLocationType.equals("LTE")) {
		        	cellId = -2;
		        	locationAreaCode = -2;
		        	networkTypeName = getNetworkTypeName(networkType);
		        	cellTechnology = "Unknown";
		        } else {
		        	cellId = cid;
		        	locationAreaCode = lac;
		        	networkTypeName = getNetworkTypeName(networkType);
		        	cellTechnology = "LTE";
		        }
		        boolean reportUnknownLocation;
		        int alertStatus;
		        // check unknown networks against the external database
		        if (trialManager.getState() == 3) {
		        	// With internet: no consent sends nothing and reports nothing. Missing MCC or
		        	// MNC or a negative id reports the cell at status 1 without a request.
		        	// Otherwise isConfirmedByDatabase decides, leaving a confirmed cell at status
		        	// 0 and reporting an unconfirmed one at status 1. Without internet the cell is
		        	// reported at status 1, and before trial state 3 nothing is reported.
		        	if (hasInternet()) {
		        		String failReason;
		        		boolean notSent;
		        		if (!Prefs.isOpenCellIdAgreed(context)) {
		        			failReason = "Missing Permission.";
		        			notSent = true;
		        			reportUnknownLocation = false;
		        			alertStatus = 0;
		        		} else if (mobileCountryCode == null || mobileCountryCode.equals("Unknown")
		        				|| mobileNetworkCode == null || mobileNetworkCode.equals("Unknown")
		        				|| cellId < 0 || locationAreaCode < 0) {
		        			failReason = "Bad Network Data.";
		        			notSent = true;
		        			reportUnknownLocation = true;
		        			alertStatus = 1;
		        		} else {
		        			failReason = "";
		        			notSent = false;
		        			reportUnknownLocation = false;
		        			alertStatus = 0;
		        		}
		        		if (notSent) {
		        			if (Prefs.isLogEntriesEnabled(context)) {
		        				logger.add(getTimestamp() + ":\n"
		        					 + "External Network Confirmation Request NOT Sent due to " + failReason + "\n\n");
		        			}
		        		} else if (isConfirmedByDatabase()) {
		        			if (Prefs.isLogEntriesEnabled(context)) {
		        				logger.add(getTimestamp() + ":\n" + "New Network Found on External Database" + "\n\n");
		        			}
		        			alertStatus = 0;
		        		} else {
		        			if (Prefs.isLogEntriesEnabled(context)) {
		        				logger.add(getTimestamp() + ":\n" + "New Network Unconfirmed by External Database" + "\n\n");
		        			}
		        			reportUnknownLocation = true;
		        			alertStatus = 1;
		        		}
		        	} else {
		        		if (Prefs.isLogEntriesEnabled(context)) {
		        			logger.add(getTimestamp() + ":\n"
		        				 + "External Network Confirmation Request NOT Sent due to Missing Internet Access.\n\n");
		        		}
		        		reportUnknownLocation = true;
		        		alertStatus = 1;
		        	}
		        } else {
		        	reportUnknownLocation = false;
		        	alertStatus = 0;
		        }
		        // Logging needs log entries enabled and, while the trial state is 1, the
		        // learning-log option as well.
		        boolean logCurrentLocation = Prefs.isLogEntriesEnabled(context)
		        		&& (trialManager.getState() != 1 || Prefs.isLogEntriesDuringLearningEnabled(context));
		        String header;
		        // The marked header appears only for a cell reported as unknown in trial state 3.
		        if (trialManager.getState() == 3 && reportUnknownLocation) {
		        	header = "UNKNOWN Network Found: <--!!--\n";
		        } else {
		        	header = "New Network Found: <------\n";
		        }
		        String infoForLog;
		        if (networkOperatorName != null) {
		        	infoForLog = header + "Network Operator Name: " + networkOperatorName;
		        } else {
		        	infoForLog = header + "Network Operator Name: Unknown";
		        }
		        infoForLog += "\n";
		        if (networkOperator != null) {
		        	infoForLog += "Network Operator (MCC+MNC): " + networkOperator;
		        } else {
		        	infoForLog += "Network Operator (MCC+MNC): Unknown";
		        }
		        infoForLog += "\n";
		        infoForLog += "Phone  (Voice) Type: " + getPhoneTypeName(phoneType);
		        infoForLog += "\n";
		        infoForLog += "Network (Data) Type: " + getNetworkTypeName(networkType);
		        infoForLog += "\n";
		        infoForLog += "Cell Id Type (Technology) : " + cellLocationType;
		        infoForLog += "\n";
		        //---------------------------
		        // Process LAC/NID changes
		        boolean suppressWarning;
		        // LAC handling for GSM-type cells applies only to a reported cell in state 3 with
		        // a known previous LAC. The same LAC may suppress the warning, a LAC that
		        // isLacKnown finds in the history raises the status to 2, and any other LAC raises
		        // it to 3.
		        if (cid != -2) {
		        	infoForLog += "CID: " + cid + ", LAC: " + lac + ", PSC: " + psc;
			        if (!reportUnknownLocation || trialManager.getState() != 3 || previousLac < 0) {
			        	suppressWarning = false;
			        } else if (lac == previousLac) {
	           			if (Prefs.isSameLacWarningSuppressed(context) == true) {
	           				infoForLog += "\n(Warning Suppressed)";
	           				suppressWarning = true;
			        	} else {
			        		suppressWarning = false;
			        	}
		        	} else if (isLacKnown(lac) == true) {
		        		infoForLog += "\n(LAC was Changed!)";
		        		suppressWarning = false;
		        		alertStatus = 2;
		        	} else {
		        		infoForLog += "\n(LAC NEVER SEEN BEFORE!)";
		        		suppressWarning = false;
		        		alertStatus = 3;
		        	}
		        } else if (baseStationId == -2) {
		        	infoForLog += "CID: Unknown, NID: Unknown, DIS: Unknown";
		        	suppressWarning = false;
		        } else {
		        	// CDMA counterpart of the LAC handling, comparing the network id with
		        	// previousNid and the stored history.
		        	infoForLog += "BID: " + baseStationId + ", NID: " + networkId + ", SID: " + systemId;
			        if (!reportUnknownLocation || trialManager.getState() != 3 || previousNid < 0) {
			        	suppressWarning = false;
			        } else if (previousNid == networkId) {
	        			if (Prefs.isSameLacWarningSuppressed(context) == true) {
	        				infoForLog += "\n(Warning Suppressed)";
	           				suppressWarning = true;
			        	} else {
			        		suppressWarning = false;
			        	}
		        	} else if (isNidKnown(networkId) == true) {
		        		infoForLog += "\n(NID was Changed!)";
		        		suppressWarning = false;
		        		alertStatus = 2;
		        	} else {
		        		infoForLog += "\n(NID NEVER SEEN BEFORE!)";
		        		suppressWarning = false;
		        		alertStatus = 3;
		        	}
		        }
		        //
		        if (logCurrentLocation) {
	        		// report that the previously found network is gone
	        		if (unknownNetworkWarned == true) {
	        			// When an earlier unknown cell was warned about, its departure is logged,
	        			// with wording chosen by whether this cell is also reported, and its
	        			// record is passed to removeUnusableCellRecord.
	        			boolean logit = Prefs.isLogEntriesEnabled(context);
	        			if (reportUnknownLocation) {
	        				if (logit) {
	        					logger.add(getTimestamp() + ":\n" + "Previous Unknown Network No Longer Detected. <------" + "\n\n");
	        				}
	        			} else if (logit) {
	        				logger.add(getTimestamp() + ":\n" + "Previous Network No Longer Detected. <------" + "\n\n");
	        			}
	     				unknownNetworkWarned = false;
	     				removeUnusableCellRecord(unknownNetworkKey);
	        		}
					if (Prefs.isLogEntriesEnabled(context)) {
						logger.add(getTimestamp() + ":\n" + infoForLog  + "\n\n");
					} 
		        }
		        // record this new location, it is now known
		        String networkStore = Prefs.getNetworkLog(context);
				// Every processed cell is prepended to the network log, whatever the log setting
				// above.
				lastCellInfo = getTimestamp() + ":\n" + infoForLog;
				Prefs.setNetworkLog(context, lastCellInfo + "\n\n" + networkStore);
		        //
		        // show alert if applicable
		        if (trialManager.getState() == 3) {
		        	// A reported, unsuppressed cell plays the sound and, with visual warnings on,
		        	// sets alertLevel and the last-cell fields before opening MainActivity; a
		        	// suppressed one only shows a toast when status toasts are on. Both mark the
		        	// cell as warned, so the next different cell logs its departure.
		        	if (reportUnknownLocation && !suppressWarning) {
    					if (Prefs.isSoundWarningAudible(context) == true) {
        					playAlertSound();
    					}
    					if (Prefs.isVisualWarningShown(context) == true) {
    						alertLevel = alertStatus;
        					lastCellKey = key;
        					lastCellDescription = lastCellInfo;
    						handler.post(openMainActivityRunnable);
        				}
		        		unknownNetworkWarned = true;
		        		unknownNetworkKey = key;
		        	} else if (reportUnknownLocation && suppressWarning) {
		        		if (Prefs.isMicCheckNotificationsShown(context) == true) {
	        				showCenterToast("Cell Spy Catcher:\nUnknown Network Detected.\nWarning Suppressed.\n(No Change In LAC/NID)"); 
	        			}
		        		unknownNetworkWarned = true;
		        		unknownNetworkKey = key;
		        	}
	        	} 
		        //
		        // contribute to the external database
	        	String failReason;
	        	// Contribution is tried for every processed cell whatever the trial state,
	        	// provided there is internet, consent, and complete cell data with non-negative
	        	// ids and a known network type.
	        	boolean sendError = true;
				if (hasInternet() == false) {
					failReason = "No Internet Access.";
				} else
				if (Prefs.isOpenCellIdAgreed(context) == false) {
					failReason = "Missing Permission.";
				} else 
				if (mobileCountryCode != null
				 && !mobileCountryCode.equals("Unknown")
				 && mobileNetworkCode != null
				 && !mobileNetworkCode.equals("Unknown")
				 && cellId >= 0
				 && locationAreaCode >= 0
				 && networkTypeName != null
				 && !networkTypeName.equals("Unknown")
				)
				{
					failReason = "";
					sendError = false;
				}
				else {                				
					failReason = "Bad Network Data.";
				}
        		if (sendError == false) {
		        	contributeCellData();
	        	} else {
					if (Prefs.isLogEntriesEnabled(context)) {
						logger.add(getTimestamp() 
		    				+ ":\n" + "Contribution to External Network NOT Sent due to "
		    				+ failReason + "\n\n");
					}
				}
		    } else {
		    	// a previously reported unknown network is no longer found
		    	if (unknownNetworkWarned == true && unknownNetworkKey.equals(key) == false) {
		    		// A cell seen before, with the same key as the last scan or already in the
		    		// history, only clears an earlier warning when its key differs from the warned
		    		// one.
		    		unknownNetworkWarned = false;
	    			if (Prefs.isLogEntriesEnabled(context)) {
	    				logger.add(getTimestamp() + ":\n" + "Unknown Network No Longer Detected. <------" + "\n\n");
	    			}
	    			removeUnusableCellRecord(unknownNetworkKey);
	    		}
		    }
			// store these as previous for the next check
			lastCellSignature = key;
			// Only real LAC and NID values replace the previous ones, so a scan without GSM or
			// CDMA data keeps the last known values for the next comparison.
			if (lac != -2) {
				previousLac = lac;
			}
			if (networkId != -2) {
				previousNid = networkId;
			}
			// run again if another check was requested during processing
			if (delayedCheckPending == true) {
				delayedCheckPending = false;
				// The extra run is delayed by 1 s; selfLearningRunning is cleared on the next
				// line, so by the time startCellScan runs it normally finds no scan in progress.
				handler.postDelayed(() -> startCellScan(), 1000L);
			}
		    selfLearningRunning = false;
		}
	}
	
	/**
	 * Gives clients bound in this process the service object itself; getService is
	 * package-private.
	 */
	public class LocalBinder extends Binder {
		FakeHotspotDetectorService getService() {
	        return FakeHotspotDetectorService.this;
	    }
	}

}
