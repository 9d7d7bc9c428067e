/*
 * Serves both as the settings screen and as a shared static accessor layer over the app's default
 * SharedPreferences: each static getter reads one key with a fixed default, and each setter writes
 * one key with a synchronous commit. The activity loads its preference hierarchy and an ad, counts
 * how often it is opened to pace a rating dialog and an invitation dialog, and on pause broadcasts
 * a timer request if the mic check settings changed. Tapping the CSV preference goes through a
 * runtime permission check on API 23 and up, then starts a background CsvExportTask. That task
 * turns the stored detected-network records into a CSV file in Downloads and reports the outcome
 * through toasts posted on the handler.
 */
package com.braroto.fakehotspotdetector;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The static accessors take a Context and fetch the default preferences from it on every call, so
 * code outside this activity can read and write the same values with its own Context.
 */
public class Prefs extends PreferenceActivity {

    /**
     * Defaults to false, so the rating request keeps being offered until the DNSTA button in
     * showRatingDialog stores true.
     */
    public static boolean isRatingRequestSkipped(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("skip_rating_request", false);
    }

    public static boolean isInternetReminderSkipped(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("skip_showing_internet_reminder_dialog", false);
    }

    public static boolean isWhitelistedAppsAnalysisSkipped(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("skip_whitelisted_apps_in_app_analysis", false);
    }

    public static boolean isSoundWarningAudible(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("sound_audible_warning", true);
    }

    public static boolean isStealthSmsAudibleWarningEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("stealth_sms_audible_warning_enabled", true);
    }

    public static boolean isStealthSmsDetectionEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("stealth_sms_detection_enabled", false);
    }

    public static boolean isStealthSmsLogEntryEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("stealth_sms_log_entry_enabled", true);
    }

    public static boolean isStealthSmsVisualWarningEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("stealth_sms_visual_warning_enabled", true);
    }

    /**
     * Returns 0 when setCurrentTimeMs has never run.
     */
    public static long getCurrentTimeMs(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("current_time_in_ms", 0L);
    }

    public static boolean isSameLacWarningSuppressed(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("suppress_warning_on_same_lac", true);
    }

    public static boolean isWifiTurnedOffOutsideZones(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("turn_wifi_off_outside_whitelisted_zones", false);
    }

    public static boolean isExtraResourcesUsed(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("use_extra_resources_to_keep_disabled_network_disabled", false);
    }

    /**
     * Returns an empty string when unset; this class stores and returns the list as one opaque
     * string and never parses it.
     */
    public static String getWhitelist(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("whitelist", "");
    }

    public static String getWifiDisabledList(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("wifi_disabled_list", "");
    }

    public static String getWifiWhitelist(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("wifi_whitelist", "");
    }

    /**
     * Builds an ACTION_VIEW intent for the URL and asks the PackageManager which activities can
     * handle it. The first match whose activity class name contains google.android.finsky is set
     * as the explicit target. With no such match the intent stays implicit, so any handler of the
     * URL, such as a browser, may open it. If nothing at all can handle it, startActivity throws
     * ActivityNotFoundException.
     */
    public static Intent createPlayStoreIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> infoList = packageManager.queryIntentActivities(intent,0);
        for (int i=0; i<infoList.size(); i++) {
            ResolveInfo info = infoList.get(i);
            if(info.activityInfo.name.contains("google.android.finsky")) {
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                break;
            }
        }
        return intent;
    }

    /**
     * Inner, non-static class, so it can use the activity's handler, exportInProgress flag and
     * broadcast methods; it runs on the worker thread that generateCsvFile starts.
     */
    class CsvExportTask implements Runnable {

        @Override
        public void run() {
            exportInProgress = true;

            Context context = getApplicationContext();

            Looper.prepare();
            // When external storage is not mounted, nothing is written and only the onNoStorage
            // toast is posted.
            if (!isExternalStorageMounted()) {
                handler.post(onNoStorage);
            } else {
                // Records are separated by ';' and fields by ','. An empty stored list splits into
                // a single empty record, which fails the length check below, so the file then
                // holds only the header row.
                String list[] = getListOfDetectedNetworks(context).split(";");
                // The header has 10 columns, which are filled from fields 1 to 10 of each record;
                // field 0 is only the record-type marker and is not written.
                StringBuilder stringBuffer = new StringBuilder("DateAndTime,SSID,BSSID,Latitude,Longitude,Accuracy,NetId,Address,Comment,Action\n");
                for (String line : list) {
                    // The -1 limit keeps trailing empty fields, such as a no-action record's last one.
                    String subStrings[] = line.split(",", -1);
                    // Only records with at least 10 fields whose first field is exactly C are
                    // exported, and all others are skipped silently. Example:
                    // "C,a,b,c,d,e,f,g,h,i" has 10 fields (indexes 0 to 9) and becomes the row
                    // "a,b,c,d,e,f,g,h,i," with an empty Action column, because index 10 does not
                    // exist.
                    if (subStrings.length >= 10  &&  subStrings[0].equals("C")) {
                        stringBuffer.append(subStrings[1]);
                        stringBuffer.append(",");
                        stringBuffer.append(subStrings[2]);
                        stringBuffer.append(",");
                        stringBuffer.append(subStrings[3]);
                        stringBuffer.append(",");
                        stringBuffer.append(subStrings[4]);
                        stringBuffer.append(",");
                        stringBuffer.append(subStrings[5]);
                        stringBuffer.append(",");
                        stringBuffer.append(subStrings[6]);
                        stringBuffer.append(",");
                        stringBuffer.append(subStrings[7]);
                        stringBuffer.append(",");
                        stringBuffer.append(subStrings[8]);
                        stringBuffer.append(",");
                        stringBuffer.append(subStrings[9]);
                        stringBuffer.append(",");
                        // Field 10 is optional, and any fields after index 10 are dropped.
                        if (subStrings.length > 10) {
                            stringBuffer.append(subStrings[10]);
                        }
                        stringBuffer.append("\n");
                    }
                }

                boolean fileIsCreated = false;
                // Writes to the public Downloads directory. Because the name has a timestamp to
                // the second, each export gets its own file.
                File targetDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File csvFile = new File(targetDirectory, "FHD_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".csv");
                // try-with-resources closes the stream. Any exception, such as a missing
                // permission or directory, leaves fileIsCreated false, so the failure toast is
                // shown instead.
                try (FileOutputStream out = new FileOutputStream(csvFile)) {
                    // The bytes use the platform default charset.
                    out.write(new String(stringBuffer).getBytes());
                    out.close();
                    fileIsCreated = true;
                } catch (Exception e) {
                }
                // The handler was created on the UI thread in onCreate, so posting to it shows the
                // toast there and not on this worker. The media scanner broadcast asks the system
                // to index the new file so it appears in file browsers.
                if (fileIsCreated) {
                    handler.post(onCsvSuccess);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(csvFile)));
                } else {
                    handler.post(onCsvFailure);
                }
            }
            // The flag is cleared after both the storage-missing and the write paths, so a later
            // tap can start a new export.
            exportInProgress = false;
        }
    }

    /**
     * Snapshot of the mic check settings taken in onCreate; onPause compares the current values
     * against these two fields to decide whether to broadcast.
     */
    private int micCheckPeriod = 10;
    private boolean micRecordingEnabled;
    private Preference csvPreference;
    /**
     * Stops a second export from starting while one is running. It is set on the UI thread in
     * generateCsvFile and cleared by the worker when it finishes.
     */
    private boolean exportInProgress = false;
    /**
     * Created at the end of onCreate on the UI thread, so it is bound to the main looper; posts
     * made before onCreate finishes would hit null.
     */
    public Handler handler;

    private Preference.OnPreferenceClickListener onDebugInfoClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            getApplicationContext();
            return true;
        }
    };

    /**
     * Returning true marks the click as handled. Nothing happens unless the stored make_csv_file
     * flag is true at click time, and generateCsvFile clears that flag once an export starts.
     */
    private Preference.OnPreferenceClickListener csvClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (isMakeCsvFileEnabled(getApplicationContext())) {
                // From API 23 (M), storage write permission must be granted at runtime, so that
                // path goes through ensureStoragePermission; older versions hold it from install.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ensureStoragePermission();
                } else {
                    generateCsvFile();
                }
            }
            return true;
        }
    };

    private Preference.OnPreferenceClickListener uninstaller = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            return true;
        }
    };

    /**
     * Pairs with getSelfLearningState, which returns -1 when no state has been stored.
     */
    public static void setSelfLearningState(Context context, int state) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putInt("self_learning_state", state);
        // commit writes synchronously and its success result is ignored; every setter in this
        // class works the same way.
        prefsEdit.commit();
    }

    public static void setCurrentTimeMs(Context context, long currentTimeMs) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putLong("current_time_in_ms", currentTimeMs);
        prefsEdit.commit();
    }

    public static void setWiretapRemovalEnabled(Context context, boolean status) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean("wiretap_removal_enabled", status);
        prefsEdit.commit();
    }

    /**
     * Shows a long toast centered on the screen. The CSV worker reaches this method only through
     * handler posts, so the toast is created on the UI thread.
     */
    public static void showToast(CharSequence text, Context context) {
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    public static boolean isOpenCellIdAgreed(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("agree_to_use_opencellid_database", true);
    }

    /**
     * Only the Rate button opens the store listing. Not Now just closes the dialog, so it returns
     * at the next multiple of 7 opens. DNSTA stores the skip flag that onCreate checks before
     * showing this dialog again.
     */
    private void showRatingDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setPositiveButton("Rate",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = createPlayStoreIntent(getApplicationContext(), "https://play.google.com/store/apps/details?id=com.braroto.fakehotspotdetector");
                        startActivity(intent);
                    }
                });
        builder.setNegativeButton("Not Now",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.setNeutralButton("DNSTA",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setRatingRequestSkipped(getApplicationContext(), true);
                    }
                });
        builder.create();
        // Kept in the dialog field so onPause can cancel it. When both dialogs open in the same
        // onCreate, only the later one is held there.
        dialog = builder.show();
    }

    /**
     * Follows the same three-button pattern as showRatingDialog, but opens a different store
     * listing and uses its own skip flag, skip_invitation_to_spyware_removal.
     */
    private void showSpyRemovalInvitation(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = createPlayStoreIntent(getApplicationContext(), "https://play.google.com/store/apps/details?id=com.braroto.antispyforandroid");
                        startActivity(intent);
                    }
                });
        builder.setNegativeButton("Not Now",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.setNeutralButton("DNSTA",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setSpyRemovalInvitationSkipped(getApplicationContext(), true);
                    }
                });
        builder.create();
        dialog = builder.show();
    }

    /**
     * Stays null until one of the two dialogs is shown; the try block in onPause absorbs the null
     * case.
     */
    private AlertDialog dialog;

    Runnable onCsvSuccess = new Runnable() {
        @Override
        public void run() {
            showToast("WRITING CSV FILE SUCCESSFULLY COMPLETED!", getApplicationContext());
            showToast("File Found in Folder:\n\nDownload(s)", getApplicationContext());
        }
    };

    Runnable onCsvFailure = new Runnable() {
        @Override
        public void run() {
            showToast("WRITING CSV FILE FAILED!", getApplicationContext());
        }
    };

    Runnable onNoStorage = new Runnable() {
        @Override
        public void run() {
            showToast("CANNOT WRITE CSV FILE!\n\nNo External Storage Available(?)", getApplicationContext());
        }
    };

    /**
     * True only in the MEDIA_MOUNTED state, so a read-only mount also counts as not mounted.
     */
    private boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * If an export is already running, the call does nothing and shows no toast.
     */
    private void generateCsvFile() {
        if (!exportInProgress) {
            showToast("GENERATING CSV FILE", this);
            Thread thread = new Thread(new CsvExportTask());
            // Set on the UI thread before the worker starts, so the guard above holds at once and
            // the worker's clearing at its end comes after it.
            exportInProgress = true;
            thread.start();
            // Clears the stored flag, so csvClickListener ignores further taps until the flag is
            // set to true again.
            setMakeCsvFile(this, false);
        }
    }

    /**
     * Request code 555 must match the case in onRequestPermissionsResult, which receives the
     * user's answer later and starts the export only if it was granted.
     */
    private void ensureStoragePermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 555);
        } else {
            generateCsvFile();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored.
        switch (requestCode) {
            case 555: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    generateCsvFile();
                } else {
                    showToast("You need to grant this Permission in order to be able to write the CSV file to your storage.", this);
                }
            }
        }
    }

    public static boolean isMakeCsvFileEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("make_csv_file", false);
    }

    public static void setMakeCsvFile(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean("make_csv_file", enabled);
        prefsEdit.commit();
    }

    public static String getDetectedBaseStations(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("detected_base_stations", "");
    }

    public static String getListOfDetectedNetworks(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("list_of_detected_networks", "");
    }

    public static void setScreenOnUserPresent(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean("screen_on_user_present", value);
        prefsEdit.commit();
    }

    /**
     * static synchronized locks on Prefs.class, so the synchronized setters never interleave with
     * each other. The getters take no lock, so a caller's read-modify-write over two calls is not
     * atomic.
     */
    public static synchronized void setListOfDetectedNetworks(Context context, String listOfDetectedNetworks) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("list_of_detected_networks", listOfDetectedNetworks);
        prefsEdit.commit();
    }

    public static synchronized void setDetectedBaseStations(Context context, String listOfDetectedBaseStations) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("detected_base_stations", listOfDetectedBaseStations);
        prefsEdit.commit();
    }

    public static synchronized void setWifiDisabledList(Context context, String wifiDisabledList) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("wifi_disabled_list", wifiDisabledList);
        prefsEdit.commit();
    }

    public static synchronized void setWifiWhitelist(Context context, String wifiWhitelist) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("wifi_whitelist", wifiWhitelist);
        prefsEdit.commit();
    }

    public static boolean isWiretapRemovalEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("wiretap_removal_enabled", false);
    }

    public static int getSelfLearningState(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("self_learning_state", -1);
    }

    public static boolean isScreenOnUserPresent(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("screen_on_user_present", true);
    }

    public static boolean isVisualWarningShown(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("show_visual_warning", true);
    }

    public static void setInternetReminderSkipped(Context context, boolean skipInternetReminderDialog) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean("skip_showing_internet_reminder_dialog", skipInternetReminderDialog);
        prefsEdit.commit();
    }

    public static void setRatingRequestSkipped(Context context, boolean skipRating) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean("skip_rating_request", skipRating);
        prefsEdit.commit();
    }

    public static void setSpyRemovalInvitationSkipped(Context context, boolean skipInvitation) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean("skip_invitation_to_spyware_removal", skipInvitation);
        prefsEdit.commit();
    }

    public static boolean isSpyRemovalInvitationSkipped(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("skip_invitation_to_spyware_removal", false);
    }

    public static boolean isMicCheckNotificationsShown(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("show_mic_check_notifications", true);
    }

    /**
     * The value is stored as a string and parsed here; a non-numeric value makes Integer.valueOf
     * throw NumberFormatException, which is not caught. Values from 0 to 10000 are returned as
     * they are. Example: "20000" is out of range and returns 120, not the default of 60.
     */
    public static int getPeriodicMicCheckSeconds(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int result = Integer.valueOf(prefs.getString("periodic_mic_check", "60"));
        if (result >= 0  &&  result <= 10000) {
            return result;
        } else {
            return 120;
        }
    }

    public static boolean isMicRecordingDetectionEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("mic_recording_detection_enabled", true);
    }

    /**
     * Out-of-range values fall back to 400, which is also the default. Example: "-5" returns 400,
     * and "250" returns 250.
     */
    public static int getMinimumLocationAccuracy(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int result = Integer.valueOf(prefs.getString("minimum_location_accuracy", "400"));
        if (result >= 0  &&  result <= 10000) {
            return result;
        } else {
            return 400;
        }
    }

    public static boolean isLogEntriesEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean result = prefs.getBoolean("log_entries", true);
        return result;
    }

    public static boolean isWhitelistedHotspotsLogged(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean result = prefs.getBoolean("log_whitelisted_hotspots", false);
        return result;
    }

    public static boolean isWhitelistedEntriesLogged(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean result = prefs.getBoolean("log_whitelisted_entries", false);
        return result;
    }

    public static boolean isLogEntriesDuringLearningEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("log_entries_also_during_learning_period", false);
    }

    public static boolean isLocationDetectionEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("location_detection_enabled", true);
    }

    public static boolean isHiddenCallDetectionEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("hidden_call_detection_enabled", true);
    }

    public static boolean isHiddenIncomingCallDetectionEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("hidden_incoming_call_detection_enabled", true);
    }

    public static boolean isHiddenOutgoingCallDetectionEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("hidden_outgoing_call_detection_enabled", true);
    }

    /**
     * The key is spelled "sensibility". The accepted range is 0 to 10; for example, "11" becomes
     * 1.
     */
    public static int getHiddenCallDetectionSensitivity(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int result = Integer.valueOf(prefs.getString("hidden_call_detection_sensibility", "1"));
        if (result < 0 || result > 10) {
            result = 1;
        }
        return result;
    }

    public static boolean isRememberDisabledHotspotsEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("remember_disabled_hotspots_in_their_zones", false);
    }

    /**
     * onCreate increments this counter once per opening of the screen and uses it to pace the two
     * dialogs.
     */
    public static void setSettingsCounter(Context context, int val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putInt("settings_cntr", val);
        prefsEdit.commit();
    }

    public static int getSettingsCounter(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("settings_cntr", 0);
    }

    public static synchronized void setBlacklist(Context context, String string) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("blacklist", string);
        prefsEdit.commit();
    }

    public static String getBlacklist(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String blacklist = prefs.getString("blacklist", "");
        return blacklist;
    }

    public static boolean isToastEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("show_toasts", true);
    }

    public static String getNetworkLog(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("network_log", "");
    }

    public static synchronized void setNetworkLog(Context context, String networkLog) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("network_log", networkLog);
        prefsEdit.commit();
    }

    public static boolean isWarningScreenShown(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("show_warning_screen", false);
    }

    public static synchronized void setShowWarningScreen(Context context, boolean state) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean("show_warning_screen", state);
        prefsEdit.commit();
    }

    /**
     * The preferences must be added from R.layout.settings before findPreference runs below, or
     * that lookup would return null and the setOnPreferenceClickListener call would throw.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_with_ad);
        addPreferencesFromResource(R.layout.settings);

        micCheckPeriod = getPeriodicMicCheckSeconds(this);
        micRecordingEnabled = isMicRecordingDetectionEnabled(this);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // The counter is incremented and saved before it is tested. Example: at 7, 14 and 21 the
        // rating dialog is due; at 10 and 20 the invitation is due; at 70 both open, with the
        // invitation opened last.
        int cntr = getSettingsCounter(getApplicationContext());
        setSettingsCounter(getApplicationContext(), ++cntr);
        if ((cntr % 7 ) == 0) {
            if (!isRatingRequestSkipped(getApplicationContext())) {
                String title = "PLEASE RATE";
                String msg = "If you like this App, PLEASE give it a Rating. A Good Review will encourage us to continue improving this free App.";
                showRatingDialog(title, msg);
            }
        }
        if ((cntr % 10 ) == 0) {
            if (!isSpyRemovalInvitationSkipped(getApplicationContext())) {
                String title = "IS SOMEONE SPYING ON YOU?";
                String msg = "Are you worried that somebody may have Planted a Spy App on your Device? Then you may also want to have a look at another one of our FREE Apps, \"Anti Spy (SpyWare Removal)\".";
                showSpyRemovalInvitation(title, msg);
            }
        }

        // The key make_csv_file must exist in the loaded hierarchy, and the same key is read by
        // isMakeCsvFileEnabled.
        csvPreference = findPreference("make_csv_file");
        csvPreference.setOnPreferenceClickListener(csvClickListener);

        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        try {
            AdView av = (AdView) findViewById(R.id.adView);
            av.destroy();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling here keeps an open dialog from outliving the paused screen; the catch covers
        // the case where no dialog has been shown and the field is null.
        try {
            dialog.cancel();
        } catch (Exception e) {
        }

        // These are re-read after the user may have edited them on this screen and compared with
        // the snapshot from onCreate. Example: changing the period from "60" to "30" sends the
        // broadcast.
        int newMicCheckPeriod = getPeriodicMicCheckSeconds(this);
        boolean newMicRecordingEnabled = isMicRecordingDetectionEnabled(this);
        if (newMicCheckPeriod != micCheckPeriod  ||  newMicRecordingEnabled != micRecordingEnabled) {
            // The mic check settings changed: ask for the timer to be restarted or stopped accordingly.
            Intent startupReceiverIntent = new Intent("FAKE_HOTSPOT_DETECTOR_START_OR_STOP_TIMER");
            sendBroadcast(startupReceiverIntent);
        }

        // The ad paused here is resumed in onResume.
        AdView ad = (AdView) findViewById(R.id.adView);
        ad.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AdView ad = (AdView) findViewById(R.id.adView);
        ad.resume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
