/*
 * Shows up to ten logged event strings kept by RecentStrings, newest first, and lets the user
 * clear them after a confirmation. onCreate builds the RecentStrings on the default preferences,
 * reads its count and joins the slots from the highest filled index down to 0, because slot 0
 * holds the oldest string. The Yes button clears the log and then checks that its size is zero. An
 * AdView in the layout is loaded in onCreate and is paused, resumed and destroyed with the
 * activity.
 */
package com.braroto.fakehotspotdetector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ShowLog extends Activity
        implements View.OnClickListener {
    TextView logText;
    private Button clearButton;
    private AlertDialog dialog;
    private RecentStrings log;

    public void showToast(CharSequence message) {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.show();
    }

    private void showConfirmDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(title);
        // Not cancelable, so only Yes or Cancel closes the dialog.
        builder.setCancelable(false);
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        log.clear();
                        // clear resets only the count and index, so a non-zero size here means the
                        // reset was not stored.
                        if (log.size() != 0) {
                            showToast("OOPS!\n\nThere was an Internal Error.\n\n" +
                                    "Please report to developer@mail.example");
                            return;
                        }
                        logText.setText("\nLog Cleared.\nLog Empty.");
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
        dialog = builder.show();
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clear_log) {
            String question = "Clear Log?";
            String message = "Are You Sure?";

            this.showConfirmDialog(question, message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_log);
        clearButton = (Button) findViewById(R.id.clear_log);
        clearButton.setOnClickListener(this);
        logText = (TextView) this.findViewById(R.id.log_text);
        // Any RecentStrings built on the same context's default preferences sees the same ten
        // slots.
        log = new RecentStrings(this);
        // Look up the AdView as a resource and load a request.
        AdView adView = (AdView) this.findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);

        String s = null;

        // Check if the log exists and has entries.
        int numberOfEntries = log.size();
        if (numberOfEntries == 0) {
            s = "\nThere are no Log Entries.";
            logText.setText(s);
            return;
        }

        s = "The Last Ten (or less) of the\n" +
                "Logged Events:\n" +
                "(The Newest ones at Top)\n\n";
        // Starting at count - 1 reads only filled slots; with three entries, the slots print as 2,
        // 1, 0, and the strings are joined with nothing added between them.
        int i = numberOfEntries - 1;
        for ( ; i >= 0; i--) {
            s = s + log.getString(i);
        }
        logText.setText(s);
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
        // dialog stays null until a confirmation has been shown, so cancelling it before then
        // throws, and the exception is ignored.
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
        super.onResume();
        // Resume the AdView.
        AdView adView = (AdView) this.findViewById(R.id.adView);
        adView.resume();
    }
}
