/*
 * Logs named milestones with their time since the shared instance was first requested and the gap
 * since the previous milestone.
 */
package com.jalletec.indoona.core.analytics;

import android.util.Log;

public class Profiler {
    private static Profiler instance;

    private final String logTag = Profiler.class.getCanonicalName();

    long startTime;
    long lastMilestoneTime;

    private Profiler() {
        startTime = System.currentTimeMillis();
        lastMilestoneTime = startTime;

        Log.i(logTag, String.format("Starting profiling at epoch: %d", startTime));
    }

    public static Profiler getInstance() {
        if (instance == null) {
            instance = new Profiler();
        }

        return instance;
    }

    public void recordMilestone(String s) {
        long now = System.currentTimeMillis();
        long delta = now - lastMilestoneTime;

        lastMilestoneTime = now;

        // The delta is left out when it is not positive, e.g. two milestones within the same
        // millisecond.
        Log.i(logTag, String.format("Milestone <%s> visited %d ms after epoch%s", s, now - startTime, delta > 0 ? String.format(", delta: %d ms", delta) : ""));
    }
}
