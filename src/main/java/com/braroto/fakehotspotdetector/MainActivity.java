/*
 * Runs the main screen of a hotspot monitor: it lets the user switch monitoring on and off, starts
 * FakeHotspotDetectorService, and binds to it so a pending alert can be shown and acted on. Three
 * layouts share one set of views and three buttons: disabled, enabled, and a warning layout filled
 * from the bound service's alert level and SSID. onClick gives each button a different action
 * depending on warningActive and either alertLevel or the stored enabled flag in Prefs. onStart
 * binds and onServiceConnected then draws the warning. Each action that resolves a warning clears
 * the stored warning flag and closes the activity after a delay, using the handler created at the
 * end of onCreate.
 */
package com.braroto.fakehotspotdetector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Implements the click listener itself, so the three buttons share one onClick that tells them
 * apart by view id, never by their changing labels.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * The labels of these buttons are rewritten by each show*Layout method, so what a button does
     * must be kept in step with the label set in that layout.
     */
    private Button leftButton;
    private Button middleButton;
    private Button rightButton;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and unbindFromService; every
     * call on hotspotService is guarded by it.
     */
    private boolean serviceBound = false;
    /**
     * Stays null until the first successful bind, so it must not be used unless serviceBound is
     * true.
     */
    FakeHotspotDetectorService hotspotService;
    /**
     * Copied from the service in showWarningLayout and kept only for 1 to 4; any other value, or
     * no binding, leaves 0, so onClick only ever sees 0 to 4.
     */
    private int alertLevel = 0;
    /**
     * Selects the warning meaning of the buttons in onClick; set only when the warning layout is
     * drawn after a bind, and cleared once the user resolves the warning.
     */
    private boolean warningActive;
    private LinearLayout innerFrame;
    private TextView mainTextView;
    private TextView singleLineTextView;
    private ImageView iconView;
    private Handler handler;
    /**
     * Holds the last info dialog so onPause can cancel it; null until showInfoDialog has run.
     */
    private AlertDialog dialog;
    Context context;

    /**
     * OK only dismisses the dialog; the negative button also records that the internet reminder is
     * skipped.
     */
    private void showInfoDialog(String title, String msg) {
        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(msg);
        b.setTitle(title);
        b.setCancelable(true);
        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        b.setNegativeButton("DNSTA", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // With this flag set, showEnabledLayout no longer checks connectivity or opens
                // this dialog.
                Prefs.setInternetReminderSkipped(getApplicationContext(), true);


            }
        });

        b.create();
        // show() builds and displays its own dialog; its reference is kept so the dialog can be
        // dismissed in onPause.
        dialog = b.show();

    }

    /**
     * Returns false when there is no active network, so the null check must stay first to keep the
     * later calls from running on null.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isAvailable() &&
                cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Receives the service once bindService succeeds; this is where a pending warning is first
     * drawn, because the alert level and SSID can only be read after binding.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            // The cast only succeeds when the service's onBind hands back its LocalBinder; any
            // other binder throws ClassCastException here.
            FakeHotspotDetectorService.LocalBinder b = (FakeHotspotDetectorService.LocalBinder) binder;
            hotspotService = b.getService();
            serviceBound = true;

            // A stored warning flag switches straight to the warning layout now that serviceBound
            // is true and showWarningLayout can query the service.
            if (Prefs.isWarningScreenShown(context)) {
                warningActive = true;
                showWarningLayout();
            } else {
                Prefs.isWiretapRemovalEnabled(context);
            }


        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the flag makes later clicks show failure toasts instead of calling a
            // service that is gone.
            serviceBound = false;
        }
    };

    /**
     * The guard keeps unbindService from running on a connection that was never bound, which the
     * platform rejects with an exception.
     */
    private void unbindFromService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Looks the views up again on every call, so it can run before any other layout has been
     * drawn; the buttons must already be found in onCreate.
     */
    private void showDisabledLayout() {
        innerFrame = findViewById(R.id.mainInnerFrame);

        innerFrame.setBackgroundDrawable(getResources().getDrawable(R.drawable.yellowlinesbackground));

        mainTextView = findViewById(R.id.mainTextView);
        mainTextView.setText(getResources().getText(R.string.main_text_disabled_));

        iconView = findViewById(R.id.main_activity_icon);
        iconView.setImageDrawable(getResources().getDrawable(R.drawable.wiretapdisabled));

        singleLineTextView = findViewById(R.id.singleLineTextView);
        singleLineTextView.setText(getResources().getText(R.string.wiretap_removal_is_disabled));
        singleLineTextView.setTextColor(Color.WHITE);

        // ENABLE matches onClick's left-button branch for a stored disabled state, which starts
        // protection or asks for location permission.
        leftButton.setText("ENABLE");
        middleButton.setText("FAQs");
        rightButton.setText("SETTINGS");
    }

    /**
     * Draws the running state and, when no connection exists, may offer the internet reminder
     * dialog.
     */
    private void showEnabledLayout() {
        innerFrame = findViewById(R.id.mainInnerFrame);

        innerFrame.setBackgroundDrawable(getResources().getDrawable(R.drawable.greenlinesbackground));


        mainTextView = findViewById(R.id.mainTextView);
        mainTextView.setText(getResources().getText(R.string.main_text_enabled_));

        iconView = findViewById(R.id.main_activity_icon);
        iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));

        singleLineTextView = findViewById(R.id.singleLineTextView);
        singleLineTextView.setTextColor(Color.WHITE);
        if (serviceBound) {
            singleLineTextView.setText(getResources().getText(R.string.wiretap_removal_is_enabled));

        } else {
            singleLineTextView.setText(getResources().getText(R.string.wiretap_removal_is_enabled));
        }
        leftButton.setText("DISABLE");
        middleButton.setText("FAQS");
        rightButton.setText("SETTINGS");

        // The dialog appears only if the user has not chosen to skip the reminder and
        // isNetworkAvailable reports no usable network.
        if (!Prefs.isInternetReminderSkipped(MainActivity.this)) {
            if (!isNetworkAvailable()) {
                String title = "INTERNET ?";
                String msg = "In order to try to get Addresses of Hotpots, You need Internet Access.\n\nSo you may want to Enable Internet on your Device.";
                showInfoDialog(title, msg);
            }
        }

    }


    /**
     * startForegroundService exists only from API 26, so every caller checks the SDK level before
     * choosing this path.
     */
    private void startServiceCompat(Context context, Intent serviceIntent) {
        context.startForegroundService(serviceIntent);
    }

    /**
     * Order matters: the layout is drawn, the enabled flag is stored, the service is started, and
     * only then bound so onServiceConnected gets a running service.
     */
    private void startProtection() {
        Context applicationContext = getApplicationContext();
        showEnabledLayout();

        Prefs.setWiretapRemovalEnabled(applicationContext, true);
        Intent intentService = new Intent(MainActivity.this, FakeHotspotDetectorService.class);
        // The extra is 1 when the user starts protection and 2 when onCreate restarts the service,
        // letting the service tell the two apart.
        intentService.putExtra("StartedByActivity", 1);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startServiceCompat(context, intentService);
        } else {
            startService(intentService);

        }
        // A failing bindService is silently absorbed; the layout and stored flag still show
        // protection as enabled.
        try {
            Intent bindIntent = new Intent(MainActivity.this, FakeHotspotDetectorService.class);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
    }

    /**
     * Starts from the labels WHITELIST, DISABLE and IGNORE, then each alert level may replace the
     * text and labels; onClick relies on the same level values.
     */
    private void showWarningLayout() {
        innerFrame = findViewById(R.id.mainInnerFrame);

        innerFrame.setBackgroundDrawable(getResources().getDrawable(R.drawable.redlinesbackground));

        iconView = findViewById(R.id.main_activity_icon);
        iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));

        singleLineTextView = findViewById(R.id.singleLineTextView);
        singleLineTextView.setText(getResources().getText(R.string.warning));
        singleLineTextView.setTextColor(Color.WHITE);
        leftButton.setText("WHITELIST");
        middleButton.setText("DISABLE");
        rightButton.setText("IGNORE");

        // Without a binding the generic unknown-alarm text is shown and alertLevel is reset to 0,
        // so the buttons act as for level 0.
        if (serviceBound) {
            alertLevel = hotspotService.getAlertLevel();

            // For example, level 2 relabels the buttons OK, WAIT and IGNORE, and onClick then
            // opens location settings, only shows a waiting toast, or clears the hotspot.
            switch (alertLevel) {
                case 1:
                    singleLineTextView.setText(getResources().getText(R.string.warning_level_low));
                    // At level 1 the middle button turns Wi-Fi off instead of disabling the
                    // hotspot.
                    middleButton.setText("WIFI OFF");

                    break;
                case 2:

                    singleLineTextView.setText(getResources().getText(R.string.warning_level_medium));

                    leftButton.setText("OK");
                    middleButton.setText("WAIT");
                    rightButton.setText("IGNORE");
                    break;
                case 3:
                    singleLineTextView.setText(getResources().getText(R.string.warning_level_high));

                    break;
                case 4:
                    singleLineTextView.setText(getResources().getText(R.string.warning_level_very_high));
                    break;
                // Any value outside 1 to 4, say 7, shows the generic warning and is stored as 0,
                // which onClick's middle button treats as disable.
                default:
                    singleLineTextView.setText(getResources().getText(R.string.warning));
                    alertLevel = 0;


            }
            // Without an SSID from the service the unknown-alarm text replaces the main text,
            // while the level and labels set above remain.
            String ssid = hotspotService.getCurrentSsid();
            if (ssid != null) {
                String contentText = "HOTSPOT DETECTED!\n\nSSID = " + ssid;

                mainTextView = findViewById(R.id.mainTextView);
                mainTextView.setText(contentText);
            } else {
                showUnknownAlarmError();
            }


        } else {
            showUnknownAlarmError();
            alertLevel = 0;

        }

    }

    private void showUnknownAlarmError() {
        mainTextView = findViewById(R.id.mainTextView);
        mainTextView.setText(getResources().getText(R.string.main_text_unknown_alarm_error));
    }

    /**
     * Uses the application context so the toast can still show while the activity is finishing.
     */
    public void showToast(CharSequence text) {
        Context ctx = getApplicationContext();
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(ctx, text, duration);
        toast.show();
    }

    /**
     * Posted with a delay by onClick so the result toast is visible before the activity closes.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    public void onClick(View view) {
        Context applicationContext = getApplicationContext();
        // Read once per click; outside a warning it decides whether the left button enables or
        // disables protection.
        boolean wiretapEnabled = Prefs.isWiretapRemovalEnabled(applicationContext);
        String toastText;
        switch (view.getId()) {
            case R.id.left_button:
                if (warningActive) {
                    // With no binding the failure text falls through to the shared showToast after
                    // the if-else block.
                    if (!serviceBound) {
                        toastText = "Oops!.\nOperation FAILED. Please Try Again.";
                    } else {
                        // At level 2 the left button reads OK and opens location settings instead
                        // of whitelisting; the warning stays active.
                        if (alertLevel != 2) {
                            // A false result leaves the warning screen and flags unchanged so the
                            // user can retry.
                            if (hotspotService.whitelistCurrentHotspot()) {
                                toastText = "HOTSPOT WHITELISTED";
                            } else {
                                toastText = "Whitelisting FAILED\ndue to bad Location Accuracy.\nPlease Wait a Little and Try Again.";
                                showToast(toastText);
                                break;
                            }
                        } else {
                            toastText = "PLEASE VERIFY THAT\nLOCATION SERVICES\nARE ENABLED";
                            showToast(toastText);
                            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(i);
                            break;
                        }


                        // On success the stored warning flag is cleared so the next launch opens a
                        // normal layout, then the activity closes after 1500 ms.
                        showToast(toastText);
                        warningActive = false;
                        Prefs.setShowWarningScreen(applicationContext, false);
                        handler.postDelayed(finishRunnable, 1500);
                        break;

                    }

                } else {
                    // A stored enabled state means the button reads DISABLE, so this branch turns
                    // protection off and redraws the disabled layout first.
                    if (wiretapEnabled) {
                        showDisabledLayout();
                        Prefs.setWiretapRemovalEnabled(applicationContext, false);
                        // hotspotService is only set once a bind has happened; until then the
                        // service is stopped by its intent.
                        if (serviceBound) {
                            hotspotService.stopMonitoring();
                        } else {
                            stopService(new Intent(MainActivity.this, FakeHotspotDetectorService.class));
                        }
                        break;
                    } else {
                        // Location permission is required before monitoring starts; request code 3
                        // is the one handled in onRequestPermissionsResult.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                            startProtection();
                        } else {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
                        }
                        break;
                    }
                }

                // Reached only when a warning is active and the service is not bound; every other
                // left-button path breaks earlier.
                showToast(toastText);
                break;


            case R.id.middle_button:
                if (warningActive) {

                    if (serviceBound) {


                        // The cases must match the values showWarningLayout stores. Levels 3 and 4
                        // keep the DISABLE label, so they disable the hotspot as level 0 does.
                        switch (alertLevel) {
                            case 1:
                                // A failed Wi-Fi switch returns right after the toast, so the
                                // warning and stored flag stay in place.
                                if (!hotspotService.turnWifiOff()) {
                                    toastText = "Oops! INTERNAL FAILURE.\nPlease Try Again.";
                                    showToast(toastText);
                                    return;
                                }
                                toastText = "WIFI TURNED OFF.";
                                break;

                            case 0:
                            case 3:
                            case 4:
                                // A false result means no usable location fix yet; returning keeps
                                // the warning so the user can retry.
                                if (!hotspotService.disableCurrentHotspot()) {
                                    toastText = "Disabling FAILED\ndue to bad Location Accuracy.\nPlease Wait a little and Try Again.";
                                    showToast(toastText);
                                    return;
                                }
                                toastText = "HOTSPOT DISABLED";
                                break;
                            // At level 2 the middle button reads WAIT: it only shows a toast and
                            // changes no state.
                            case 2:
                                toastText = "WAITING FOR A POSSIBLE LOCATION";
                                showToast(toastText);
                                return;
                            default:
                                return;


                        }
                        // Shared success tail for levels 0, 1, 3 and 4: toast, clear the warning,
                        // close after 1500 ms.
                        showToast(toastText);
                        warningActive = false;
                        Prefs.setShowWarningScreen(applicationContext, false);
                        handler.postDelayed(finishRunnable, 1500);
                    } else {
                        // Without a binding nothing can be acted on, so only a failure toast is
                        // shown and the warning stays.
                        toastText = "Oops!\nOperation FAILED. Please Try Again.";
                        showToast(toastText);
                        break;

                    }

                } else {
                    // Outside a warning the middle button opens HelpHtml whatever the stored
                    // enabled flag is.
                    if (wiretapEnabled) {
                        Intent i = new Intent(MainActivity.this, HelpHtml.class);

                        startActivity(i);
                        break;
                    } else {
                        Intent i = new Intent(MainActivity.this, HelpHtml.class);

                        startActivity(i);
                        break;
                    }
                }


                // Reached after the bound-warning success path above, which has no break of its
                // own.
                break;

            case R.id.right_button:
                if (warningActive) {
                    if (serviceBound) {
                        // Outside level 2 the hotspot is handed to ignoreHotspot and the activity
                        // closes after 3000 ms; at level 2 it is cleared and closes after 1500 ms.
                        if (alertLevel != 2) {
                            toastText = "HOTSPOT IGNORED";
                            showToast(toastText);
                            warningActive = false;
                            Prefs.setShowWarningScreen(applicationContext, false);
                            handler.postDelayed(finishRunnable, 3000);
                            hotspotService.ignoreHotspot();
                            break;
                        } else {
                            toastText = "IGNORED";
                            showToast(toastText);
                            hotspotService.clearCurrentHotspot();
                            warningActive = false;
                            Prefs.setShowWarningScreen(applicationContext, false);
                            handler.postDelayed(finishRunnable, 1500);
                            break;


                        }
                    } else {
                        toastText = "Oops!\nIgnoring FAILED. Please Try Again.";
                        showToast(toastText);
                        break;
                    }

                } else {
                    // Outside a warning the right button opens the Prefs activity in both states.
                    if (wiretapEnabled) {
                        Intent i = new Intent(MainActivity.this, Prefs.class);
                        startActivity(i);
                        break;
                    } else {
                        Intent i = new Intent(MainActivity.this, Prefs.class);
                        startActivity(i);
                        break;
                    }
                }


        }
    }


    /**
     * The buttons are found and wired first, because the show*Layout methods called below set
     * their labels.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_main_1);


        leftButton = findViewById(R.id.left_button);
        middleButton = findViewById(R.id.middle_button);
        rightButton = findViewById(R.id.right_button);

        leftButton.setOnClickListener(this);
        middleButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        AdView adView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);


        warningActive = false;

        // With a pending warning only the service is started here; the warning layout is drawn
        // later, once onStart's bind reaches onServiceConnected.
        if (Prefs.isWarningScreenShown(context)) {
            Intent intentService = new Intent(MainActivity.this, FakeHotspotDetectorService.class);
            intentService.putExtra("StartedByActivity", 2);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                startService(intentService);
            } else {
                startServiceCompat(context, intentService);
            }


        } else {
            // With no pending warning the stored enabled flag picks the layout, and the service is
            // restarted only when protection is on.
            if (!Prefs.isWiretapRemovalEnabled(context)) {
                showDisabledLayout();

            } else {
                showEnabledLayout();

                Intent intentService = new Intent(MainActivity.this, FakeHotspotDetectorService.class);
                intentService.putExtra("StartedByActivity", 2);
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    startService(intentService);
                } else {
                    startServiceCompat(context, intentService);
                }
            }
        }
        // Created on the main thread, so finishRunnable runs there.
        handler = new Handler();


    }

    /**
     * Ad teardown errors are absorbed so that unbinding still runs before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        final AdView adView;
        try {
            adView = findViewById(R.id.adView);
            adView.destroy();

        } catch (Exception e) {

        }
        unbindFromService();

        super.onDestroy();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the settings item is handled; returning false leaves other items to the default
        // handling.
        if (id == R.id.action_settings) {
            Intent settingsActivity = new Intent(MainActivity.this, Prefs.class);
            startActivity(settingsActivity);
            return true;
        }

        return false;
    }


    @Override
    protected void onPause() {
        super.onPause();
        try {
            // dialog is null until an info dialog has been shown, and the catch absorbs the
            // exception cancel would then throw.
            dialog.cancel();
        } catch (Exception e) {
        }
        final AdView adView;
        adView = findViewById(R.id.adView);
        adView.pause();
    }

    /**
     * Handles only request code 3, which comes from the left button when location permission is
     * missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startProtection();

                } else {

                    showToast("You need to grant this Permission for the App to be able to Run.");


                }
                return;
            }
        }
    }

    /**
     * The warning is redrawn here only if already bound; on a first bind onServiceConnected draws
     * it instead.
     */
    @Override
    public void onResume() {
        super.onResume();

        final AdView adView;
        adView = findViewById(R.id.adView);
        adView.resume();
        Prefs.isWiretapRemovalEnabled(context);
        if (Prefs.isWarningScreenShown(context)) {
            if (serviceBound) {
                warningActive = true;
                showWarningLayout();
            }
        }


    }


    @Override
    protected void onStart() {

        // Binds when protection is on or a warning is pending, so a new warning reaches
        // onServiceConnected; a failed bind is absorbed.
        if (Prefs.isWiretapRemovalEnabled(getApplicationContext()) || warningActive || Prefs.isWarningScreenShown(context)) {
            try {
                Intent bindIntent = new Intent(MainActivity.this, FakeHotspotDetectorService.class);
                bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
            }

        }
        super.onStart();

    }

    /**
     * Nothing is unbound here; the binding lasts until onDestroy calls unbindFromService.
     */
    @Override
    protected void onStop() {
        super.onStop();


    }


}
