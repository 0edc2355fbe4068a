/*
 * Tests for the ConfigurationAbout preference screen, which takes battery and hardware_version
 * from the ABOUTDATA bundle of its intent. It adds feedback and rate entries only when some
 * installed activity answers the matching actions.
 */
package com.melrolia.near.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationAboutTest {

    @Before
    public void setUp() {
        // Both flags are static and survive from one test to the next in the same process, so they
        // are cleared first.
        ConfigurationAbout.b_feedback_comment = false;
        ConfigurationAbout.b_feedback_error = false;
    }

    /**
     * Starts the screen with the given battery string and returns the preference screen of the
     * fragment placed in android.R.id.content.
     */
    private static PreferenceScreen open(String battery) {
        Bundle data = new Bundle();
        data.putString("battery", battery);
        data.putString("hardware_version", "HW1");
        ConfigurationAbout about = Robolectric.buildActivity(ConfigurationAbout.class,
                new Intent().putExtra("ABOUTDATA", data)).setup().get();
        return ((PreferenceFragment) about.getFragmentManager().findFragmentById(android.R.id.content))
                .getPreferenceScreen();
    }

    @Test
    public void showsVersionAndBatteryWithoutFeedbackOrRateWhenNoAppAnswers() {
        PreferenceScreen screen = open("80");
        assertEquals("1.0", screen.findPreference("version").getSummary());
        // An ordinary battery value is shown as it was passed in.
        assertEquals("80", screen.findPreference("battery").getSummary());
        assertNull(screen.findPreference("feedback"));
        assertNull(screen.findPreference("rate_app"));
    }

    @Test
    public void battery213IsChargingAndAnsweringAppsBringTheirEntries() {
        for (String action : new String[] { "com.melrolia.customerfeedback.appFeedback",
                "com.melrolia.customerfeedback.appComment" }) {
            // Each action gets a registered activity and a filter with CATEGORY_DEFAULT, which an
            // implicit activity intent needs in order to resolve.
            ComponentName handler = new ComponentName("com.melrolia.customerfeedback", action);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(handler);
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addIntentFilterForActivity(handler, filter);
        }
        PreferenceScreen screen = open("213");
        // 213 is read as charging rather than as a level.
        assertEquals("Charging", screen.findPreference("battery").getSummary());
        assertNotNull(screen.findPreference("feedback"));
        assertNotNull(screen.findPreference("rate_app"));
    }
}
