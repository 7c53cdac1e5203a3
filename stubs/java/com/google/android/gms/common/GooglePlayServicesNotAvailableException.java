/** Stand-in for Google Play services' GooglePlayServicesNotAvailableException (outside code not available here). */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
