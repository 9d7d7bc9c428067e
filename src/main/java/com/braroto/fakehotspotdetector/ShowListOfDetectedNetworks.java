/*
 * Shows the stored list of detected hotspots as text and lets the user empty it after a
 * confirmation. onCreate reads the list string from Prefs, splits it into entries on ";" and each
 * entry into fields on ",", then prints, in stored order, each entry that has at least nine
 * fields, along with optional comment and action fields. The Yes button of the dialog empties both
 * the detected-network list and the detected base stations, then reads them back to confirm. An
 * AdView in the layout is loaded in onCreate and follows the activity through pause, resume and
 * destroy.
 */
package com.braroto.fakehotspotdetector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ShowListOfDetectedNetworks extends Activity
        implements View.OnClickListener {
    TextView listText;
    private Button clearButton;
    private AlertDialog dialog;

    public void showToast(CharSequence message) {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.show();
    }

    private void showConfirmDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(title);
        // Cancelable, so the back key or a touch outside closes the dialog without clearing
        // anything.
        builder.setCancelable(true);
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Context context;
                        String s;

                        context = getApplicationContext();
                        Prefs.setListOfDetectedNetworks(context, "");
                        Prefs.setDetectedBaseStations(context, "");
                        // Each value is read back after being set; a non-empty result leaves the
                        // shown text unchanged and reports an error instead.
                        s = Prefs.getListOfDetectedNetworks(context);
                        if (s.length() != 0) {
                            showToast("OOPS!\n\nThere was an Internal Error.\n\n" +
                                    "Please report to developer@mail.example");
                            return;
                        }
                        s = Prefs.getDetectedBaseStations(context);
                        if (s.length() != 0) {
                            showToast("OOPS!\n\nThere was an Internal Error.\n\n" +
                                    "Please report to developer@mail.example");
                            return;
                        }
                        listText.setText("\nList Cleared.\nList Empty.");
                    }
                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }
                });
        builder.create();
        // The shown dialog is kept so onPause can cancel it.
        dialog = builder.show();
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clear_list) {
            String question = "Clear List?";
            String message = "Are You Sure?\n";

            this.showConfirmDialog(question, message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_list_of_detected_networks);
        clearButton = (Button) findViewById(R.id.clear_list);
        clearButton.setOnClickListener(this);
        listText = (TextView) this.findViewById(R.id.list_text);

        // Look up the AdView as a resource and load a request.
        AdView adView = (AdView) this.findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);

        String listString = null;
        String s = null;
        listString = Prefs.getListOfDetectedNetworks(this);
        // A stored string shorter than five characters counts as no list at all.
        if (listString.length() < 5) {
            s = "\nThere are no List Entries.";
            listText.setText(s);
            return;
        }
        String[] entries = listString.split(";");
        int numberOfEntries = entries.length;
        String fields[] = null;
        int i = 0;

        s = "List of All Detected Hotspots:\n" +
            "(The Newest ones at Top)\n\n";

        for (i=0; i < numberOfEntries; i++) {
            // Entries under ten characters, such as empty pieces between two ";", are skipped.
            if (entries[i].length() < 10) continue;
            fields = entries[i].split(",");
            // Field 0 is never shown; fields 1 to 8 are required, and entries with fewer than nine
            // fields are dropped without notice.
            if (fields.length >= 9) {
                s = s + "Date&Time = " + fields[1] + "\n";
                s = s + "SSID             = " + fields[2] + "\n";
                s = s + "BSSID          = " + fields[3] + "\n";
                s = s + "Latitude      = " + fields[4] + "\n";
                s = s + "Longitude  = " + fields[5] + "\n";
                s = s + "Accuracy    = " + fields[6] + " m\n";
                s = s + "NetId           = " + fields[7] + "\n";
                s = s + "Address      = " + fields[8] + "\n";
                if (fields.length > 9) {
                    s = s + "Comment   = " + fields[9] + "\n";
                }
                if (fields.length > 10) {
                    s = s + "Action         = " + fields[10] + "\n";
                }
                s = s + "\n";
            }
        }
        listText.setText(s);
    }

    @Override
    public void onDestroy() {
        // Destroy the AdView.
        AdView adView = (AdView) this.findViewById(R.id.adView);
        adView.destroy();
        super.onDestroy();
    }


    @Override
    public void onPause() {
        // dialog is null until the first confirmation is shown, so the exception from cancelling
        // it then is caught and ignored; otherwise an open confirmation is closed when the
        // activity pauses.
        try {
            dialog.cancel();
        }
        catch (Exception e) {
            ;
        }
        // Pause the AdView.
        AdView adView = (AdView) this.findViewById(R.id.adView);
        adView.pause();
        super.onPause();
    }


    @Override
    public void onResume() {
        // The AdView is resumed after the activity, and it is paused and destroyed before it in
        // onPause and onDestroy.
        super.onResume();
        // Resume the AdView.
        AdView adView = (AdView) this.findViewById(R.id.adView);
        adView.resume();
    }
}
