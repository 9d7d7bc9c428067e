package com.braroto.fakehotspotdetector;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

/**
 * Shows the stored blacklist as one ";"-separated string, one entry per screen line, with an arrow
 * on the selected entry; left and middle buttons move the selection and the right button deletes
 * it.
 */
public class BlackListActivity extends Activity implements View.OnClickListener {

    private Context context = this;

    TextView blacklistText;

    /**
     * Holds the text last built for blacklistText.
     */
    private String currentText = null;   // running text string
    private int currentIndex = 0;        // index of the currently displayed list item
    /**
     * Set by buildListText, so it stays stale until the list text is rebuilt.
     */
    private int entryCount = 0;          // number of list entries

    private Button leftButton;
    private Button middleButton;
    private Button rightButton;

    /**
     * Removes the entry at index from the stored blacklist and pulls currentIndex back when the
     * last entry goes, so the next rebuild still points at an entry.
     */
    private void deleteEntry(int index) {

        String blacklistData;
        String[] blacklistArray;
        String blacklistItem;
        String updatedBlacklist = null;
        int count;

        try {
            blacklistData = Prefs.getBlacklist(context); // open from preferences the string to be purged of the selected item

            blacklistArray = blacklistData.split(";");  // this will put each entry into a separate array item
            count = blacklistArray.length;
            blacklistItem = blacklistArray[index];      // index begins at zero
            // Every whole entry equal to the item goes, so duplicate entries all go at once, and
            // an entry that only ends with it stays. Example: "a;ba;a;" with item "a" gives "ba;".
            updatedBlacklist = blacklistData.replaceAll("(?<=^|;)" + Pattern.quote(blacklistItem) + ";", ""); // purge the item
            Prefs.setBlacklist(context, updatedBlacklist);  // ** Write the updated blacklist data string to preferences **

            if (!(";" + updatedBlacklist).contains(";" + blacklistItem + ";")) {  // i.e. if it has been purged
                showToast("DELETED OK");
                // count is the length from before the deletion, so this is true only when the
                // removed entry was the final one; currentIndex then moves up to the new last
                // entry.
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

            // A remainder under five characters is treated as no entries and stored as "",
            // matching the length test in buildListText and onCreate.
            if (updatedBlacklist.length() < 5)
                Prefs.setBlacklist(context, "");

        }
        catch (Exception ex) {
            showToast("Internal Error!\n\nDeletion Failed.");
        }

    }


    /**
     * clickCount is the index to mark with the arrow. This also refreshes entryCount, which the
     * navigation and delete buttons rely on.
     */
    private String buildListText(int clickCount) {

        String blacklistData = Prefs.getBlacklist(context);  // Read the preference string value back
        // Strings shorter than five characters count as empty, and entryCount goes to 0 so delete
        // is refused.
        if (blacklistData.length() < 5) {
            entryCount = 0;
            return "\nThe Blacklist is Empty.";
        }

        String[] hotspotArray;
        String outputText = "\n";

        hotspotArray = blacklistData.split(";");  // this will put each entry into a separate array item
        int hotspotCount = hotspotArray.length;
        entryCount = hotspotCount;

        for (int i = 0; i < hotspotCount; i++) {

            if (i == clickCount) { // the selected entry
                outputText = outputText + " --> ";
            } else {
                outputText = outputText + "        ";
            }

            // Entries are appended as stored with no separator added, so line breaks come only
            // from the stored text itself.
            outputText = outputText + hotspotArray[i];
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
            case R.id.left_blacklist_button:
                if (currentIndex != 0) {
                    currentIndex--;
                } else {
                    return; // ignore a button press if already at the beginning of the list
                }
                currentText = buildListText(currentIndex);
                blacklistText.setText(currentText);
                break;

            case R.id.middle_blacklist_button:
                // With entryCount 0 this compares against -1, so a press still increments and
                // rebuilds; the empty-list text hides the stray index.
                if (currentIndex != entryCount - 1) {
                    currentIndex++;
                } else {
                    return; // ignore a button press if already at the end of the list
                }
                currentText = buildListText(currentIndex);
                blacklistText.setText(currentText);
                break;

            case R.id.right_blacklist_button:
                if (entryCount == 0) {
                    showToast("No Entries to Delete");
                    break;
                }
                // The return value is discarded; deleteEntry reads the list again itself.
                Prefs.getBlacklist(context);
                deleteEntry(currentIndex);
                // The rebuild after the delete also resets entryCount to the shortened length.
                currentText = buildListText(currentIndex);
                blacklistText.setText(currentText);
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.blacklisting);


        // Find the button's IDs and assign a listener for each button
        leftButton = (Button) findViewById(R.id.left_blacklist_button);
        middleButton = (Button) findViewById(R.id.middle_blacklist_button);
        rightButton = (Button) findViewById(R.id.right_blacklist_button);

        leftButton.setOnClickListener(this);
        middleButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        blacklistText = (TextView) findViewById(R.id.blacklist_text);


        String blacklistData = Prefs.getBlacklist(context);   // Read the preference value back
        // Only this check tests for null; buildListText would throw on a null string.
        if (blacklistData == null || blacklistData.length() < 5) {
            blacklistText.setText("\nThe Blacklist is Empty.");
        } else {
            currentText = buildListText(currentIndex);   // build the list
            blacklistText.setText(currentText); // put text on screen
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
