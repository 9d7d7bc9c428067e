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
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Same browse and delete screen as the blacklist, over the disabled-hotspot list, with each entry
 * shown as labelled fields and an ad banner below.
 */
public class DisabledListActivity extends Activity implements View.OnClickListener {

    private Context context = this;

    TextView disabledListText;

    private String currentText = null;   // running text string
    private int currentIndex = 0;        // index of the currently displayed list item
    private int entryCount = 0;          // number of list entries

    private Button leftButton;
    private Button middleButton;
    private Button rightButton;

    /**
     * Removes the entry at index from the stored list; the index rules match
     * BlackListActivity.deleteEntry.
     */
    private void deleteEntry(int index) {

        String disabledListData;
        String[] disabledArray;
        String disabledItem;
        String updatedDisabledList = null;
        int count;

        try {
            disabledListData = Prefs.getWifiDisabledList(context); // open from preferences the string to be purged of the selected item

            disabledArray = disabledListData.split(";");  // this will put each entry into a separate array item
            count = disabledArray.length;
            disabledItem = disabledArray[index];      // index begins at zero
            // Removes every whole entry equal to the item, so identical entries are all deleted at
            // once and an entry that only ends with it stays.
            updatedDisabledList = disabledListData.replaceAll("(?<=^|;)" + Pattern.quote(disabledItem) + ";", ""); // purge the item
            Prefs.setWifiDisabledList(context, updatedDisabledList);  // ** Write the updated Disabled List data string to preferences **

            if (!(";" + updatedDisabledList).contains(";" + disabledItem + ";")) {  // i.e. if it has been purged
                showToast("DELETED OK");
                // count is the length from before the removal, so this catches deletion of the
                // final entry and moves the selection up to the new last one.
                if (index == count - 1) {  // if last item is deleted
                    if (index != 0) {  // not at the top of the List
                        currentIndex--;
                    }
                    if (currentIndex < 0)
                        currentIndex = 0; // Scenario: if the deletion was the only item in the list
                }
            } else {
                showToast("Internal Error!\n\nDeletion Failed.");
            }

            // A remainder under five characters counts as empty and is stored as "".
            if (updatedDisabledList.length() < 5)
                Prefs.setWifiDisabledList(context, "");

        }
        catch (Exception ex) {
            showToast("Internal Error!\n\nDeletion Failed.");
        }

    }


    /**
     * Builds the full list text with an arrow on entry clickCount and updates entryCount for the
     * buttons.
     */
    private String buildListText(int clickCount) {

        String disabledListData = Prefs.getWifiDisabledList(context);  // Read the preference string value back
        // Below five characters the list is treated as empty, which blocks deletion.
        if (disabledListData.length() < 5) {
            entryCount = 0;
            return "\nThe List of Disabled Hotspots is Empty.";
        }

        String[] hotspotArray;
        String[] fieldsArray;
        String outputText = "\n";

        hotspotArray = disabledListData.split(";");  // this will put each entry into a separate array item
        int hotspotCount = hotspotArray.length;
        entryCount = hotspotCount;


        // add headers
        outputText = outputText + "List of Disabled Hotspots:" + "\n\n";

        for (int i = 0; i < hotspotCount; i++) {

            if (i == clickCount) { // the selected entry
                outputText = outputText + " --> SSID    = ";
            } else {
                outputText = outputText + "       SSID   = ";
            }
            // Each entry must hold at least eight comma fields, an empty address among them. Field
            // 0 is never shown, and an entry with fewer fields throws out of this method, which
            // has no catch.
            fieldsArray = hotspotArray[i].split(",", -1);
            outputText = outputText
                + fieldsArray[1] + "\n" + "BSSID        = " +
                    fieldsArray[2]+ "\n" + "Latitude    = " + fieldsArray[3] + "\n" +
                    "Longitude = " + fieldsArray[4] + "\n" + "Accuracy  = " + fieldsArray[5] + " m" + "\n" +
                    "NetId         = " + fieldsArray[6] + "\n" + "Address    = " + fieldsArray[7]  + "\n" +
                    "\n";

        }

        return outputText;
    }


    // Toaster
    public void showToast(CharSequence text) {
        Toast toast = Toast.makeText(getApplicationContext(),
                text, Toast.LENGTH_LONG);
        toast.show();
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.left_disabledlist_button:
                if (currentIndex != 0) {
                    currentIndex--;
                } else {
                    return; // ignore a button press if already at the beginning of the list
                }
                currentText = buildListText(currentIndex);
                disabledListText.setText(currentText);
                break;

            case R.id.middle_disabledlist_button:
                // When entryCount is 0 this compares against -1, so the index still increments.
                if (currentIndex != entryCount - 1) {
                    currentIndex++;
                } else {
                    return; // ignore a button press if already at the end of the list
                }
                currentText = buildListText(currentIndex);
                disabledListText.setText(currentText);
                break;

            case R.id.right_disabledlist_button:
                if (entryCount == 0) {
                    showToast("No Entries to Delete");
                    break;
                }
                // The result is unused; deleteEntry reads the list itself.
                Prefs.getWifiDisabledList(context);
                deleteEntry(currentIndex);
                currentText = buildListText(currentIndex);
                disabledListText.setText(currentText);
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.disabledlisting);

        // Find the button's IDs and assign a listener for each button
        leftButton = (Button) findViewById(R.id.left_disabledlist_button);
        middleButton = (Button) findViewById(R.id.middle_disabledlist_button);
        rightButton = (Button) findViewById(R.id.right_disabledlist_button);

        leftButton.setOnClickListener(this);
        middleButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        disabledListText = (TextView) findViewById(R.id.disabledlist_text);

        // The completion callback is empty, so the ad load below runs without waiting for
        // initialization.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        String disabledListData = Prefs.getWifiDisabledList(context);   // Read the preference value back
        // Only this path checks for null; buildListText does not.
        if (disabledListData == null || disabledListData.length() < 5) {
            disabledListText.setText("\nThe Disabledlist is Empty.");
        } else {
            currentText = buildListText(currentIndex);   // build the list
            disabledListText.setText(currentText); // put text on screen
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The banner is looked up again in each lifecycle method rather than kept in a field.
        AdView mAdView = findViewById(R.id.adView);
        mAdView.resume();

    }



    @Override
    public void onPause() {
        // The banner is paused before super.onPause and destroyed before super.onDestroy.
        AdView mAdView = findViewById(R.id.adView);
        mAdView.pause();
        super.onPause();
    }


    @Override
    public void onDestroy() {
        AdView mAdView = findViewById(R.id.adView);
        mAdView.destroy();
        super.onDestroy();
    }

}
