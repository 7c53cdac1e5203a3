/** Stand-in for the Facebook SDK's AppEventsConstants (outside code not available here): event names. */
package com.facebook.appevents;

public class AppEventsConstants {
    /**
     * These strings differ from the SDK's names.
     */
    public static final String EVENT_NAME_COMPLETED_REGISTRATION = "completed_registration";
    public static final String EVENT_NAME_ACHIEVED_LEVEL = "achieved_level";
    public static final String EVENT_NAME_COMPLETED_TUTORIAL = "completed_tutorial";
    public static final String EVENT_NAME_UNLOCKED_ACHIEVEMENT = "unlocked_achievement";
}
