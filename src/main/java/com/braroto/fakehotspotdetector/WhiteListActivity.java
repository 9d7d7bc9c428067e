package com.braroto.fakehotspotdetector;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Browses the whitelist one entry at a time, marking the current one, and deletes the current
 * entry.
 */
public class WhiteListActivity extends Activity
        implements View.OnClickListener {
    private Context context = this;
    private Button leftButton, middleButton, rightButton;
    TextView listText;
    private String currentText = null;
    /**
     * count is set by buildText and drives the right-edge and delete checks; currentIndex is
     * zero-based.
     */
    private int count = 0, currentIndex = 0;

    public void showToast(CharSequence message) {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.show();
    }

    // Deletes an entry and moves the current index back if the
    // deleted entry was the last one.
    private void deleteEntry(int index) {
        try {
            String entry, newWhiteList = "";
            String s = Prefs.getWifiWhitelist(context);
            String entries[] = s.split(";");
            int numberOfEntries = entries.length;

            // remove the entry.
            entry = entries[index];
            // Removes every whole entry equal to this one, so identical duplicates all go at once
            // and an entry that only ends with it stays; the last entry is removed only if it ends
            // with ";".
            newWhiteList = s.replaceAll("(?<=^|;)" + Pattern.quote(entry) + ";", "");
            Prefs.setWifiWhitelist(context, newWhiteList);
            // The stored list is rechecked for the entry so a failed removal is reported rather
            // than hidden.
            if ((";" + newWhiteList).contains(";" + entries[index] + ";")) {
                showToast("Internal Error!\n\nDeletion Failed.");
            }
            else {
                showToast("DELETED OK");

                // The index of the last entry in the preferences.
                numberOfEntries--;

                // If the deleted entry was the last, then
                // we set the new last entry as current.
                if (index == numberOfEntries) {
                    // When the last entry is removed the index steps back by one; for example with
                    // three entries, deleting index 2 makes index 1 current.
                    if (index != 0) {
                        index--;
                    }
                    currentIndex = index;
                    if (currentIndex < 0) {
                        currentIndex = 0;
                    }
                }
            }
            // A list left under five characters counts as empty and is stored as "", matching the
            // empty checks elsewhere.
            if (newWhiteList.length() < 5) {
                Prefs.setWifiWhitelist(context, "");
            }
        }
        catch (Exception e) {
            showToast("Internal Error!\n\nDeletion Failed.");
        }
        return;
    }

    private String buildText(int index) {
        String s = Prefs.getWifiWhitelist(context);
        int len = s.length();
        // The same five-character threshold as onCreate, so count becomes zero and delete refuses
        // to run.
        if (len < 5) {
            count = 0;
            s = "\nThe Whitelist is Empty.";
            return s;
        }
        String entries[] = s.split(";");
        int length = entries.length;
        count = length;
        s = "\n";
        for (int i=0; i < length; i++) {
            if (i == index) {
                s = s + " --> SSID    = ";
            }
            else {
                s = s + "       SSID   = ";
            }
            // Fields 1 to 7 are read, so an entry with fewer than eight comma-separated fields
            // throws here; the -1 limit keeps an empty address as the eighth.
            String fields[] = entries[i].split(",", -1);
            s = s + fields[1] + "\n";
            s = s + "BSSID        = " + fields[2] + "\n";
            s = s + "Latitude    = " + fields[3] + "\n";
            s = s + "Longitude = " + fields[4] + "\n";
            s = s + "Accuracy  = " + fields[5] + " m\n";
            s = s + "NetId         = " + fields[6] + "\n";
            s = s + "Address    = " + fields[7] + "\n\n";
        }
        return s;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_whitelist_button:
                if (currentIndex == 0) {
                    return; // No Left entries.
                }
                currentIndex--;
                currentText = buildText(currentIndex);
                listText.setText(currentText);
                break;

            case R.id.middle_whitelist_button:
                // count is 0 on an empty list, so currentIndex 0 never equals -1 and the index can
                // still be advanced.
                if (currentIndex == (count - 1)) {
                    return; // No Right entries.
                }
                currentIndex++;
                currentText = buildText(currentIndex);
                listText.setText(currentText);
                break;

            case R.id.right_whitelist_button:
                if (count == 0) {
                    showToast("No Entries to Delete");
                    return;
                }
                // Delete this entry.
                deleteEntry(currentIndex);

                // The text is also changed.
                currentText = buildText(currentIndex);
                listText.setText(currentText);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whitelisting);
        leftButton = (Button) findViewById(R.id.left_whitelist_button);
        middleButton = (Button) findViewById(R.id.middle_whitelist_button);
        rightButton = (Button) findViewById(R.id.right_whitelist_button);
        leftButton.setOnClickListener(this);
        middleButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        listText = (TextView) this.findViewById(R.id.whitelist_text);

        // Look up the AdView as a resource and load a request.
        AdView adView = (AdView) this.findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);

        String s = null;

        // Check if the whitelist exists and has entries.
        s = Prefs.getWifiWhitelist(context);
        if ((s == null) || (s.length() < 5)) {
            s = "\nThe Whitelist is Empty.";
            listText.setText(s);
            return;
        }
        currentText = buildText(currentIndex);
        listText.setText(currentText);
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
        // Pause the AdView.
        AdView adView = (AdView) this.findViewById(R.id.adView);
        adView.pause();
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Resume the AdView.
        AdView adView = (AdView) this.findViewById(R.id.adView);
        adView.resume();
    }
}
