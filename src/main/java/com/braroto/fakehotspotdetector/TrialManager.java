/*
 * Holds a trial state number and mirrors each change into the self-learning state in Prefs, using
 * a stored time in milliseconds to decide when state 1 ends. A non-zero stored time at
 * construction always means state 1; otherwise the stored state is reused, with -1 read as 0.
 * cancelTrial moves state 1 to 4.
 */
package com.braroto.fakehotspotdetector;

import android.content.Context;

import java.util.Calendar;

public class TrialManager {
    private int state = -1;
    private Context context;

    public TrialManager(Context context2) {
        context = context2;
        if (Prefs.getCurrentTimeMs(context) == 0) {
            state = Prefs.getSelfLearningState(context);
            // might be -1
            if (state == -1) state = 0;
        }
        else {
            state = 1;
        }
        Prefs.setSelfLearningState(context, state);
    }

    public int getState() {
        return state;
    }

    public void setState(int state2) {
        state = state2;
        Prefs.setSelfLearningState(context, state);
    }

    public boolean isTrialExpired() {
        checkExpiry();
        if (state == 2) return true;
        return false;
    }

    public void cancelTrial() {
        if (state == 1) {
            Prefs.setCurrentTimeMs(context, 0L);
            state = 4;
            Prefs.setSelfLearningState(context, state);
        }
    }

    // Moves state 1 to 2 once the stored end time has passed.
    public void checkExpiry() {
        if (state == 1) {
            Calendar calendar = Calendar.getInstance();
            long now = calendar.getTimeInMillis();
            long then = Prefs.getCurrentTimeMs(context);
            // Expiry clears the stored time, so a later TrialManager does not start in state 1
            // again.
            if (now >= then) {
                Prefs.setCurrentTimeMs(context, 0L);
                state = 2;
                Prefs.setSelfLearningState(context, state);
            }
        }
    }
}
