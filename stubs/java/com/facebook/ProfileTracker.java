/**
 * Stand-in for the Facebook SDK's ProfileTracker (outside code not available here): once
 * started, hears every change of the current Profile until stopped.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK's tracker, construction does not start tracking.
 */
public abstract class ProfileTracker {
    private static final List<ProfileTracker> TRACKERS = new ArrayList<ProfileTracker>();

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        if (!TRACKERS.contains(this)) {
            TRACKERS.add(this);
        }
    }

    public void stopTracking() {
        TRACKERS.remove(this);
    }

    static void notifyTrackers(Profile oldProfile, Profile currentProfile) {
        // Copy: a tracker may stop itself while being told.
        for (ProfileTracker tracker : new ArrayList<ProfileTracker>(TRACKERS)) {
            tracker.onCurrentProfileChanged(oldProfile, currentProfile);
        }
    }
}
