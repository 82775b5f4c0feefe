/*
 * Robolectric tests of the settings screen. Each test sets the system 12/24-hour setting, opens
 * SettingsActivity and reads preference summaries from its SettingsFragment. They check the
 * default active hours, 08:00 to 20:00, sent to the backend as 800. A new start time is stored as
 * hour times 100 plus minute and shown with a window end 12 hours later, in the chosen clock
 * format. Each change is sent as setActiveHours. The tests also check how eBay site values are
 * labelled.
 */
package io.dordedor.dordedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends BackendTestBase {

    /**
     * TIME_12_24 is written before the activity starts, so the summaries use that clock format.
     */
    private SettingsFragment open(String timeFormat) {
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, timeFormat);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.settings_container);
    }

    private static String summary(PreferenceFragment fragment, String key) {
        return String.valueOf(fragment.findPreference(key).getSummary());
    }

    /**
     * Returns activeHours from the latest setActiveHours request. It throws if none was received.
     */
    private int lastActiveHoursSent() throws Exception {
        return backend.received("setActiveHours").get(backend.received("setActiveHours").size() - 1).getInt("activeHours");
    }

    @Test
    public void showsTheDefaultsAndSendsTheActiveHours() throws Exception {
        SettingsFragment fragment = open("24");

        assertTrue(summary(fragment, "pref_active_hours").endsWith("08:00 to 20:00"));
        assertEquals("eBay United States", summary(fragment, "pref_site"));
        assertEquals(context.getString(R.string.pref_country_default), summary(fragment, "pref_country"));
        assertEquals(context.getString(R.string.pref_currency_default), summary(fragment, "pref_currency"));
        // Opening the screen alone sends one setActiveHours request carrying the default.
        waitFor(() -> backend.received("setActiveHours").size() == 1);
        assertEquals(800, lastActiveHoursSent());
    }

    @Test
    public void aNewStartTimeIsStoredShownAndSent() throws Exception {
        SettingsFragment fragment = open("24");

        // 21:05 is stored as 21*100+5 = 2105. The end is 12 hours later, past midnight, at 09:05.
        // This sends the second request, after the one sent on opening.
        fragment.onTimeSet(null, 21, 5);
        assertEquals(2105, prefs.getInt("pref_active_hours", 0));
        assertTrue(summary(fragment, "pref_active_hours").endsWith("21:05 to 09:05"));
        waitFor(() -> backend.received("setActiveHours").size() == 2);
        assertEquals(2105, lastActiveHoursSent());
    }

    @Test
    public void twelveHourClocksShowAmAndPm() {
        SettingsFragment fragment = open("12");

        fragment.onTimeSet(null, 21, 5);
        assertTrue(summary(fragment, "pref_active_hours").endsWith("9:05PM to 9:05AM"));
        // Hour 0 is shown as 12:30AM, and 12 hours later as 12:30PM.
        fragment.onTimeSet(null, 0, 30);
        assertTrue(summary(fragment, "pref_active_hours").endsWith("12:30AM to 12:30PM"));
    }

    @Test
    public void choosingASiteStoresItAndShowsItsLabel() {
        SettingsFragment fragment = open("24");

        Preference site = fragment.findPreference("pref_site");
        // Calls the change listener as a user's choice would. Value "3" is stored and labelled
        // "eBay United Kingdom".
        site.getOnPreferenceChangeListener().onPreferenceChange(site, "3");
        assertEquals("3", prefs.getString("pref_site", null));
        assertEquals("eBay United Kingdom", summary(fragment, "pref_site"));
    }

    @Test
    public void aSiteMissingFromTheListShowsNoLabel() {
        // A stored site value that is not in the list gives an empty summary.
        prefs.edit().putString("pref_site", "999").commit();

        assertEquals("", summary(open("24"), "pref_site"));
    }
}
