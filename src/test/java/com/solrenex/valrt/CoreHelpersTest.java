/*
 * Checks three helper rules under Robolectric against the application's shared preferences.
 * HomeActivity's start rewrites a non-US stored country to "MX". Phone-number validation follows
 * the country stored under PERSONAL_INFO_COUNTRY_CODE. A scanned device is accepted only for the
 * expected name with a colon-separated address. Each test stores the country itself before it
 * acts, because the code under test reads it back through the same Context.
 */
package com.solrenex.valrt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import app.alert.DeviceUtils;

import com.solrenex.valrt.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreHelpersTest {

    /**
     * The single application Context is used both to write preferences and to read them, so
     * HomeActivity and DeviceUtils see the values set here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Home's start turns any stored country other than the US into Mexico, as Settings does. */
    @Test
    public void homeStartStoresMexicoForNonUsCountry() {
        VALRTApplication.setStringPreference(context, VALRTApplication.PERSONAL_INFO_COUNTRY_CODE, "GB");
        Robolectric.buildActivity(HomeActivity.class).create().start();
        // The test reads the "valertpref" file and key directly instead of going through
        // VALRTApplication, so it checks what was actually stored.
        assertEquals("MX", context.getSharedPreferences("valertpref", Context.MODE_PRIVATE)
                .getString("personalinfo_country_code", null));
    }

    /** A contact's number follows the user's country; separators are allowed before they are stripped. */
    @Test
    public void contactNumberFollowsCountry() {
        VALRTApplication.setStringPreference(context, VALRTApplication.PERSONAL_INFO_COUNTRY_CODE, "US");
        assertTrue(DeviceUtils.isValidPhoneNumber(context, "(555) 010-4477"));
        // Nine digits are one short of the ten in the accepted US example above, so this is
        // rejected.
        assertFalse(DeviceUtils.isValidPhoneNumber(context, "555010447"));
        // A +52 number is refused while the country is US, so the check depends on the country and
        // is not a general format test.
        assertFalse(DeviceUtils.isValidPhoneNumber(context, "+525550104477"));

        VALRTApplication.setStringPreference(context, VALRTApplication.PERSONAL_INFO_COUNTRY_CODE, "MX");
        assertTrue(DeviceUtils.isValidPhoneNumber(context, "+52 55 5010 4477"));
        // The same ten digits that passed for the US fail once the country is MX, where the
        // accepted example carries +52.
        assertFalse(DeviceUtils.isValidPhoneNumber(context, "5550104477"));
        assertFalse(DeviceUtils.isValidPhoneNumber(context, "+52abc"));

        // The one-argument overload takes no Context and so no country; a +1 number with spaces
        // and dashes passes it.
        assertTrue(DeviceUtils.isValidPhoneNumber("+1 555-010-4477"));
        assertFalse(DeviceUtils.isValidPhoneNumber("call me"));
    }

    /** Only a device advertising the button's name with a valid address is listed by the scan. */
    @Test
    public void scannedDeviceCheck() {
        assertTrue(DeviceUtils.isValidDevice(app.GattConstants.DEVICE_NAME, "00:11:22:AA:BB:CC"));
        assertFalse(DeviceUtils.isValidDevice("Headphones", "00:11:22:AA:BB:CC"));
        assertFalse(DeviceUtils.isValidDevice(null, "00:11:22:AA:BB:CC"));
        // The address has the same bytes as the accepted one but uses dashes, and it is refused,
        // so only the colon form counts.
        assertFalse(DeviceUtils.isValidDevice(app.GattConstants.DEVICE_NAME, "00-11-22-AA-BB-CC"));
    }
}
