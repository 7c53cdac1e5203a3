/** Stand-in for Google Play services' GooglePlayServicesRepairableException (outside code not available here). */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
