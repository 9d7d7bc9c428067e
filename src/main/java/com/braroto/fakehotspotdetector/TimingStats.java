/*
 * Tracks a series of event timestamps, keeping the first and the latest, the gap between the last
 * two and the count, from which it derives the mean gap. The context and event arguments are not
 * stored.
 */
package com.braroto.fakehotspotdetector;

import android.content.Context;

public class TimingStats {
    private long firstTime, lastTime, lastInterval;
    private int count;
    public String name;
    public boolean active;
    private long previousTime;

    public TimingStats(Context cxt, String event, String eventName) {
        name = eventName;
        firstTime = 0;
        previousTime = 0;
        lastTime = 0;
        lastInterval = 0;
        count = 0;
        active = false;
    }

    public long getAverageInterval() {
        if (count > 1) {
            long t = lastTime - firstTime;
            // The span holds one interval less than there are recorded times; times 0, 10 and 20
            // give 20 / 2 = 10.
            return t / (count - 1);
        }
        return 0;
    }

    /**
     * The first time gives an interval of 0; times 100 then 130 give 30.
     */
    public void recordTime(long t) {
        lastTime = t;
        if (count == 0) {
            firstTime = t;
            lastInterval = 0;
        }
        else {
            lastInterval = lastTime - previousTime;
        }
        count++;
        previousTime = lastTime;
    }

    public long getLastInterval() {
        return lastInterval;
    }
}
