package com.braroto.fakehotspotdetector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Pattern;

public class HotspotTracker {
    private String ssid = "\"Unknown\"";
    private String bssid = "00:00:00:00:00:00";
    private int connectionState = 0;
    private Context context;
    private Double lastLatitude;
    private Double lastLongitude;
    private Double lastAccuracy;
    private String address = "Address Unknown";
    private String matchedName = "\"Unknown\"";
    private int matchedNetworkId = -1;
    private boolean hasNewHotspot = false;
    private Integer networkId = -1;
    private boolean alreadyDisabled = false;
    private String lastLogEntry = "?";
    private boolean whitelisted = false;
    private boolean disabledMatch = false;
    private boolean enabled = true;

    public HotspotTracker(Context context) {
        this.context = context;
        networkId = -1;
        connectionState = 0;
        ssid = "\"Unknown\"";
        bssid = "00:00:00:00:00:00";
        hasNewHotspot = false;
        address = "Unknown";
        alreadyDisabled = false;
        lastLogEntry = "?";
        lastLatitude = 0.0;
        lastLongitude = 0.0;
        lastAccuracy =  0.0;
        whitelisted = false;
        disabledMatch = false;
        enabled = true;
    }

    public void setAddress(String newAddress) {
        // Kept free of the record separators, as the SSID is in updateHotspot.
        address = newAddress.replace(',', ' ').replace(';', ' ');
    }

    public void setEnabled(boolean enable) { enabled = enable; }

    public boolean isEnabled() { return enabled; }

    /**
     * Radius tiers: if both accuracies are 200 m or better the radius is 200 m; otherwise a stored
     * accuracy of 500 m or better gives 500 m, and anything coarser uses
     * Prefs.getMinimumLocationAccuracy. accMod widens whichever radius applies, so a 230 m distance
     * with accMod 50 passes the 200 m tier (230 <= 250).
     */
    private boolean isWithinRange(double matchLatitude, String lat,
        double matchLongitude, String lng, double matchAccuracy, String acc, int accMod) {
        double latitude;
        double longitude;
        double accuracy;
        float [] dist = {0,0,0};
        double workingAccuracy = 200.0;

        // The stored fields are parsed from text, so a malformed number throws
        // NumberFormatException to the caller.
        latitude = Double.valueOf(lat);
        longitude = Double.valueOf(lng);
        accuracy = Double.valueOf(acc);
        Location.distanceBetween(latitude, longitude, matchLatitude, matchLongitude, dist);

        // Only the 200 m tier looks at the current accuracy; the 500 m tier is chosen from the
        // stored accuracy alone.
        if ((accuracy <= 200) && (matchAccuracy <= 200)) {
            workingAccuracy = 200;
            if (dist[0] <= (workingAccuracy + accMod))
                return true;
        } else {
            if (accuracy <= 500) {
                workingAccuracy = 500;
                if (dist[0] <= (workingAccuracy + accMod))
                    return true;
            } else {
                workingAccuracy = Prefs.getMinimumLocationAccuracy(context);
                if (dist[0] <= (workingAccuracy + accMod))
                    return true;
            }
        }

        return false;
    }

    /**
     * Rewrites the most recent status line in place instead of adding a new line. Its trailing ";"
     * is dropped and ",message;" is added, so "C,...,;" becomes "C,...,,Ignored;", and the result
     * goes back at the front of the log.
     */
    private void appendLog(String message) {
        String logList = Prefs.getListOfDetectedNetworks(context);

        // Nothing is logged until writeStatusLog or logImproperLocation has set a real entry; the
        // "?" default is too short to pass.
        if((lastLogEntry != null) && (lastLogEntry.length() > 10)) {
            // replace removes every identical copy of the entry, not just the newest one.
            logList = logList.replace(lastLogEntry, "");
            int length = lastLogEntry.lastIndexOf(";");
            String entry = lastLogEntry.substring(0, length);
            entry = entry + "," + message + ";";
            lastLogEntry = entry;
            entry += logList;
            Prefs.setListOfDetectedNetworks(context, entry);
        }
    }

    public void logIgnored() {
        appendLog("Ignored");
    }

    public void logWifiOff() {
        appendLog("WiFi Turned Off");
    }

    /**
     * Records are separated by ";" and fields by ",". Field 1 is the SSID, 3 to 5 are latitude,
     * longitude and accuracy, and 6 is the network id. Records with fewer than 8 fields are
     * ignored; an empty address still counts as the eighth.
     */
    private boolean matchesDisabled(Double latitude, Double longitude, int accuracy, int accMod) {
        String searchList = Prefs.getWifiDisabledList(context);
        String [] parts;
        // A list shorter than 10 characters cannot hold a full record, so it is treated as empty.
        if(searchList.length() < 10)
            return false;
        String [] items = searchList.split(";");
            for (String item : items) {
                parts = item.split(",", -1);
                int l = parts.length;
                // Here the caller's accuracy is passed as the reference accuracy and the stored
                // accuracy as the current one.
                if((parts[0].equals("D")) && (l >= 8)) {
                    if(isWithinRange(latitude, parts[3], longitude, parts[4], accuracy, parts[5], accMod)) {
                        return true;
                    }
                }
            }

        return false;
    }

    private boolean matchesWhitelisted(Double latitude, Double longitude, int accuracy, int accMod) {
        String searchList = Prefs.getWifiWhitelist(context);
        String [] parts;
        if(searchList.length() < 10)
            return false;
        String [] items = searchList.split(";");
            for (String item : items) {
                parts = item.split(",", -1);
                int l = parts.length;
                if((parts[0].equals("W")) && (l >= 8)) {
                    if(isWithinRange(latitude, parts[3], longitude, parts[4], accuracy, parts[5], accMod)) {
                        return true;
                    }
                }
            }

        return false;
    }

    public int getNetworkId() { return networkId; }

    /**
     * One-shot flag: it reports true once per hotspot set by updateHotspot and then clears itself.
     */
    public boolean consumeNewHotspot() {
        if(hasNewHotspot) {
            hasNewHotspot = false;
            return true;
        }
        return false;
    }
    
    static final int EVENT_CONNECTED = 1;
    static final int EVENT_DISCONNECTED = 9;

    /**
     * connectionState is 0 at start, 1 after a connected event was accepted, and 9 after
     * a disconnect of the tracked network. Only a connected event with a known SSID that differs
     * from the tracked one replaces the tracked hotspot.
     */
    public void updateHotspot(int inNetworkId, String currentSSID, String inBssid, int eventType) {
        // "," and ";" separate the stored fields and records, so they cannot stay in an SSID.
        if (currentSSID != null) currentSSID = currentSSID.replace(',', ' ').replace(';', ' ');
        // While connected, repeated events for the same SSID are dropped, so a new hotspot is only
        // flagged when the network changes.
        if(connectionState == EVENT_CONNECTED) {
            // we are connected to a hotspot
            if(eventType == EVENT_DISCONNECTED) {
                // we received a disconnect event
                if(ssid.equals(currentSSID)) {
                    // but the disconnet was for our connected network
                    // we are looking for a connected event
                    connectionState = EVENT_DISCONNECTED;
                    ssid = "\"Unknown\"";
                    networkId = -1;
                    hasNewHotspot = false;
                    return;
                } else {
                    // this wasn't our connected network
                    return;
                }
            }
            // if it was for our current network we are done, so skip it
            if(ssid.equals(currentSSID)) {
                return;
            }
            // only a connected event for a known SSID is considered
            if((eventType != EVENT_CONNECTED) || (currentSSID == null) || currentSSID.contains("nknown"))
                return;
            connectionState = EVENT_CONNECTED;
        } else {
            // we are not connected to a hotspot currently
            // So we can only consider connected events here
            if(eventType != EVENT_CONNECTED)
                return;
            // We are looking for a connected event
            // if it isn't connected keep looking
            if((currentSSID == null) || currentSSID.contains("nknown"))
                return;
            // we have a valid connected event
            connectionState = EVENT_CONNECTED;
        }
        // Address is reset because it belonged to the previous hotspot; setAddress must be called
        // again after this.
        ssid = currentSSID;
        bssid = inBssid;
        networkId = inNetworkId;
        address = "Address Unknown";
        hasNewHotspot = true;
    }

    public int getMatchedNetworkId() { return matchedNetworkId; }

    public String getMatchedName() { return matchedName; }

    /**
     * The format gives text such as "Mon Jan 5 2015 14:03:09". The formatter is created on each
     * call because SimpleDateFormat is not thread-safe.
     */
    private synchronized  String currentTimestamp(){
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d yyyy HH:mm:ss");
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * New lines go at the front, so the log reads newest first. lastLogEntry keeps the exact line
     * so appendLog can find it and extend it later.
     */
    private void writeStatusLog() {
        String oldLog = Prefs.getListOfDetectedNetworks(context);

        // write the status log
        String logLine = "C," + currentTimestamp() + "," + ssid + "," + bssid
            + "," + lastLatitude.toString()
            + "," + lastLongitude.toString()
            + "," + lastAccuracy.toString()
            + "," + networkId.toString()
            + "," + address;
        // A trailing empty field is added when the hotspot is not disabled, so both kinds of line
        // have the same field count.
        if (alreadyDisabled)
            logLine += ",Already Disabled";
        else
            logLine += ",";
        logLine += ";";

        lastLogEntry = logLine;
        logLine += oldLog;
        Prefs.setListOfDetectedNetworks(context, logLine);
    }

    // Returns the index of the next disabled record within range after lastDisabled, or -1
    public int peekNextDisabled(int lastDisabled, double latitude,
                         double longitude, int accuracy) {
        String disabledString = Prefs.getWifiDisabledList(context);
        String [] parts;
        String [] items;

        if(disabledString.length() < 10) {
            return -1;
        }

        items = disabledString.split(";");

        int start = 0;

        if(lastDisabled >= 0) {
            start = lastDisabled + 1;
        }
        for (int i = start; i < items.length; i++) {
            parts = items[i].split(",", -1);
            int l = parts.length;
            if ((parts[0].equals("D")) && (l >= 8)) {
                if(isWithinRange(latitude,parts[3],longitude, parts[4],accuracy,parts[5],0)) {
                    matchedNetworkId = Integer.valueOf(parts[6]);
                    matchedName = parts[1];
                    return i;
                }
            }
        }

        return -1;
    }


    /**
     * Looks for the next disabled record that is outside range of the given position, starting
     * after lastDisabled. When Prefs.isRememberDisabledHotspotsEnabled is false, that record is
     * removed from the stored list before returning. The index returned refers to the list as it was before the removal.
     */
    public int findNextDisabled(int lastDisabled, double latitude, double longitude, int accuracy) {
        String disabledString = Prefs.getWifiDisabledList(context);
        String[] parts;
        String[] items;

        if (disabledString.length() < 10) {
            return -1;
        }

        items = disabledString.split(";");

        int i = 0;

        if (lastDisabled >= 0) {
            i = lastDisabled + 1;
        }

        for (; i < items.length; i++) {
            parts = items[i].split(",", -1);
            int l = parts.length;
            if ((parts[0].equals("D")) && (l >= 8)) {
                if (!(isWithinRange(latitude, parts[3], longitude, parts[4], accuracy, parts[5], 0))) {
                    matchedNetworkId = Integer.valueOf(parts[6]);
                    matchedName = parts[1];
                    if (!Prefs.isRememberDisabledHotspotsEnabled(context)) {
                        disabledString = disabledString.replaceAll("(?<=^|;)" + Pattern.quote(items[i]) + ";", "");
                        Prefs.setWifiDisabledList(context, disabledString);
                    }
                    return i;
                }
            }
        }

        // Clearing matchedNetworkId to -1 lets callers tell "no match" apart from the values of the
        // previous match.
        matchedNetworkId = -1;
        return -1;
    }

    /**
     * This check always writes a status line, and alreadyDisabled is set first so the line records
     * the result.
     */
    public boolean isCurrentDisabled(Double latitude, Double longitude, Double accuracy) {
        String localSSID = ssid;
        String disabledString = Prefs.getWifiDisabledList(context);
        int localNetworkId = networkId;

        String [] items = disabledString.split(";");
        int length = items.length;
        for(int i = 0; i < length; i++) {
            // The substring test is only a quick filter. The exact SSID, network id and distance
            // are all checked below before a match is accepted.
            if(items[i].contains(localSSID)) {
                String [] parts = items[i].split(",", -1);
                if(parts[0].contains("D")) {
                    int l = parts.length;
                    if(l >= 8) {
                        if (localNetworkId == Integer.valueOf(parts[6])) {
                            if ((localSSID != null) && (localSSID.equals(parts[1]))) {
                                if (isWithinRange(latitude, parts[3], longitude, parts[4], accuracy, parts[5], 0)) {
                                    alreadyDisabled = true;
                                    writeStatusLog();
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        alreadyDisabled = false;
        writeStatusLog();
        return false;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    /**
     * Only records for the SSID currently tracked are checked. Here 7 fields are enough, unlike
     * the 8 that the other list scans require.
     */
    public boolean checkLocation(double matchLatitude, double matchLongitude, double accuracy) {
        String whitelist = Prefs.getWifiWhitelist(context);
        String [] parts;
        String [] items = whitelist.split(";");
        for (String item : items) {
            parts = item.split(",");
            int l = parts.length;
            if ((parts[0].equals("W")) && (l >= 7)) {
                if (parts[1].equals(ssid)) {
                    if (isWithinRange(matchLatitude, parts[3], matchLongitude, parts[4], accuracy, parts[5], 0)) {
                        return true;
                    }
                }
            }
        }

        // set location since the node didn't match
        lastLatitude = matchLatitude;
        lastLongitude = matchLongitude;
        lastAccuracy =  accuracy;
        return false;
    }

    public boolean checkDisabled(Double latitude, Double longitude, int accuracy, int accMod) {
        disabledMatch = matchesDisabled(latitude,longitude,accuracy, accMod);
        return disabledMatch;
    }

    public boolean checkWhitelisted(Double latitude, Double longitude, int accuracy, int accMod) {
        whitelisted = matchesWhitelisted(latitude, longitude, accuracy, accMod);
        return whitelisted;
    }

    /**
     * The record takes bssid and address from the tracked hotspot, not from the arguments. It is
     * put in front of the existing list.
     */
    public boolean addDisabled(String ssid, Double latitude, Double longitude, Double accuracy, Integer networkId) {
        String disabledString;

        if(ssid.contains("nknown"))
            return false;

        disabledString = "D," + ssid + "," + bssid
                + ","+latitude.toString()+"," + longitude.toString()
                + "," + accuracy.toString()
                + "," + networkId.toString() + "," + address + ";";
        disabledString += Prefs.getWifiDisabledList(context);
        Prefs.setWifiDisabledList(context, disabledString);
        appendLog("Disabled");
        return true;
    }

    public boolean addWhitelisted(Double latitude, Double longitude, Double accuracy) {
        String whitelistString;

        if(ssid.contains("nknown"))
            return false;

        whitelistString = "W," + ssid + "," + bssid
                + "," + latitude.toString() + "," + longitude.toString()
                + "," + accuracy.toString()
                + "," + networkId + "," + address + ";";
        whitelistString += Prefs.getWifiWhitelist(context);
        Prefs.setWifiWhitelist(context, whitelistString);
        appendLog("Whitelisted");
        return true;
    }

    public void logImproperLocation(Double latitude, Double longitude, Double accuracy) {
        String logString = Prefs.getListOfDetectedNetworks(context);

        String logLine = "C," + currentTimestamp() + "," + ssid + "," + bssid;
        // A value of exactly 0.0 is logged as "unknown" for each coordinate and for accuracy. This
        // matches the 0.0 defaults set by the constructor.
        if(latitude == 0.0)
            logLine += ",unknown";
        else
            logLine += "," + latitude.toString();
        if(longitude == 0.0)
            logLine += ",unknown";
        else
            logLine += "," + longitude.toString();

        if(accuracy == 0.0)
            logLine += ",unknown";
        else
            logLine += "," + accuracy.toString();

        logLine += "," + networkId.toString() + ",unknown,Improper Location;";

        lastLogEntry = logLine;
        logLine += logString;
        Prefs.setListOfDetectedNetworks(context, logLine);
    }
}
