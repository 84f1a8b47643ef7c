// Stand-in for Google Play services, for the build and the Robolectric tests.
package com.google.android.gms.common;

/**
 * Has no status code or recovery intent, unlike the library's.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
