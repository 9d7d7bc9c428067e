/*
 * Keeps a rolling list of at most ten strings in the default shared preferences, with one key per
 * slot plus a stored count and a next-slot index. add writes into the next free slot until all ten
 * are used, then shifts every slot down by one so the oldest string is dropped and the new one
 * lands in slot 9. getString reads a slot back, and clear resets only the count and the index.
 * Every write is committed at once, and the methods are synchronized on the instance.
 */
package com.braroto.fakehotspotdetector;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class RecentStrings {

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    public RecentStrings(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
    }

    /**
     * Returns false without writing for an index outside 0..9, or when the commit fails; each call
     * commits, so a shift of nine slots writes nine times.
     */
    private synchronized boolean putStringAt(String string, int index) {
        boolean r = true;
        switch (index) {
            case 0:
                editor.putString("string_in_index_0", string);
                break;
            case 1:
                editor.putString("string_in_index_1", string);
                break;
            case 2:
                editor.putString("string_in_index_2", string);
                break;
            case 3:
                editor.putString("string_in_index_3", string);
                break;
            case 4:
                editor.putString("string_in_index_4", string);
                break;
            case 5:
                editor.putString("string_in_index_5", string);
                break;
            case 6:
                editor.putString("string_in_index_6", string);
                break;
            case 7:
                editor.putString("string_in_index_7", string);
                break;
            case 8:
                editor.putString("string_in_index_8", string);
                break;
            case 9:
                editor.putString("string_in_index_9", string);
                break;
            default:
                r = false;
                break;
        }
        if (r == true) {
            boolean b = editor.commit();
            if (!b) {
                Log.e("SharedListOfTenStrings -->", "Internal error 5");
                r = false;
            }
        }
        return (r);
    }

    /**
     * An index outside 0..9, or a slot that was never written, yields "unknown".
     */
    private synchronized String getStringAt(int index) {
        String s = "unknown";
        switch (index) {
            case 0:
                s = prefs.getString("string_in_index_0", "unknown");
                break;
            case 1:
                s = prefs.getString("string_in_index_1", "unknown");
                break;
            case 2:
                s = prefs.getString("string_in_index_2", "unknown");
                break;
            case 3:
                s = prefs.getString("string_in_index_3", "unknown");
                break;
            case 4:
                s = prefs.getString("string_in_index_4", "unknown");
                break;
            case 5:
                s = prefs.getString("string_in_index_5", "unknown");
                break;
            case 6:
                s = prefs.getString("string_in_index_6", "unknown");
                break;
            case 7:
                s = prefs.getString("string_in_index_7", "unknown");
                break;
            case 8:
                s = prefs.getString("string_in_index_8", "unknown");
                break;
            case 9:
                s = prefs.getString("string_in_index_9", "unknown");
                break;
        }
        return (s);
    }

    // 'index' 0 --> oldest 9 --> newest
    public synchronized String getString(int index) {
        String s;
        // The index is only checked against the ten slots, not against the count, so a slot at or
        // above the count gives back whatever it held before, or "unknown".
        if ((index > 9) || (index < 0)) {
            return (null);
        }

        int count = getCount();
        if (count == 0) {
            return (null);
        }

        s = getStringAt(index);
        return (s);
    }

    /**
     * The slot strings stay in the preferences; with the count at zero, getString returns null
     * until add is called again.
     */
    public synchronized void clear() {
        editor.putInt("no_of_stored_strings", 0);
        editor.commit();
        editor.putInt("next_string_index_key", 0);
        editor.commit();
    }

    public synchronized void add(String string) {
        int count = prefs.getInt("no_of_stored_strings", 0);
        int next = prefs.getInt("next_string_index_key", 0);
        // Once the list is full, next stays at 10, so this shift runs on every later add: with ten
        // strings A..J and a new K, the slots end as B..J, K.
        if (next > 9) {
            if (count != 10) {
                Log.e("SharedListOfTenStrings -->", "Internal error 1");
                count = 10;
            }
            for (int i = 0; i <= 8; i++) {
                String s = getStringAt(i + 1);
                boolean b = putStringAt(s, i);
                if (b == false) {
                    Log.e("SharedListOfTenStrings -->", "Internal error 2");
                    // A failed write here ends the add with the slots partly shifted and the new
                    // string not stored.
                    return; // allow just ONE log msg
                }
            }
            next = 9;
        }
        boolean b = putStringAt(string, next);
        if (b == false) {
            return; // allow just ONE log msg
        }
        // After the list fills, the count stays at 10 and only slot 9 receives new strings.
        if (count < 10) {
            editor.putInt("no_of_stored_strings", count + 1);
            editor.commit();
        }
        // With next at 9 after a shift this stores 10, which sends the following add back into the
        // shift.
        if (next <= 9) {
            editor.putInt("next_string_index_key", next + 1);
            editor.commit();
        }
    }


    public synchronized int getCount() {
        return (prefs.getInt("no_of_stored_strings", 0));
    }

    public synchronized int size() {
        return (getCount());
    }
}
