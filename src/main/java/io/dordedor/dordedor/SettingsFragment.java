/*
 * Keeps the settings screen's summaries in step with stored preferences and pushes active-hours
 * changes to the server. Active hours are stored as one int, hour*100+minute, which a
 * TimePickerDialog edits. onTimeSet saves that int, writes a summary of a 12-hour window starting
 * at that time, and asks RequestManager to send the hours. Site, country and currency changes go
 * through onPreferenceChange, which writes the new value with its own editor, updates the summary
 * and returns false so the Preference does not apply the change itself. Site ids are shown as
 * their matching entries from parallel string arrays.
 */
package io.dordedor.dordedor;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TimePicker;

import io.dordedor.dordedor.utils.RequestManager;

public class SettingsFragment extends PreferenceFragment implements TimePickerDialog.OnTimeSetListener, Preference.OnPreferenceChangeListener {

    /**
     * Maps a stored site id to its display name by index in the parallel pref_site_values and
     * pref_site_entries arrays. If no value matches, the loop ends with i equal to the array
     * length, an error is logged and an empty string is returned; for example, the onCreate
     * default "-1" gives "" unless the values array holds "-1".
     */
    private String getSiteString(String siteId) {
        String siteListVal = "";
        String[] siteValues = getResources().getStringArray(R.array.pref_site_values);
        String[] siteEntries = getResources().getStringArray(R.array.pref_site_entries);
        int i = -1;
        for (i=0; i < siteValues.length; i++) {
            if (siteValues[i].equals(siteId)) {
                break;
            }
        }
        if (i < siteValues.length) {
           siteListVal = siteEntries[i];
        } else {
            Log.e("settings", "getSiteString: Site entry not matched");
        }
        return siteListVal;
    }

    final void showActiveHoursPicker() {
        boolean is24Hour = DateFormat.is24HourFormat(getActivity());
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // 800 decodes to 8:00, since 800/100 gives hour 8 and 800%100 gives minute 0; a stored
        // 1430 would open the picker at 14:30.
        int activeHoursNum = p.getInt("pref_active_hours", 800);
        int startHour = activeHoursNum / 100;
        int startMin = activeHoursNum % 100;
        // This fragment is the callback, so a picked time lands in onTimeSet.
        TimePickerDialog tp = new TimePickerDialog(getActivity(), this, startHour, startMin, is24Hour);
        tp.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.app_preferences);

        Preference activeHoursPref = findPreference("pref_active_hours");
        // Tapping opens the time picker; returning true marks the click as handled.
        activeHoursPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showActiveHoursPicker();
                return true;
            }
        });
        activeHoursPref.setOnPreferenceChangeListener(this);

        Preference sitePref = findPreference("pref_site");
        sitePref.setOnPreferenceChangeListener(this);

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int activeHoursNum = p.getInt("pref_active_hours", 800);
        // Reuses onTimeSet with a null view to build the first summary; this also rewrites the
        // stored value and sends the hours to the server each time the fragment is created.
        onTimeSet(null, activeHoursNum / 100, activeHoursNum % 100);

        String siteVal = p.getString("pref_site", "-1");
        sitePref.setSummary(getSiteString(siteVal));

        String defCountry = "@string/pref_country_default";
        String country = p.getString("pref_country", defCountry);
        Preference countryPref = findPreference("pref_country");
        countryPref.setOnPreferenceChangeListener(this);
        countryPref.setSummary(country);

        String defaultCurrency = "@string/pref_currency_default";
        String currency = p.getString("pref_currency", defaultCurrency);
        Preference currencyPref = findPreference("pref_currency");
        currencyPref.setOnPreferenceChangeListener(this);
        currencyPref.setSummary(currency);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SharedPreferences.Editor editor;
        if (preference.getKey().equals("pref_site")) {
            // The summary shows the entry name while the raw id is what gets stored.
            preference.setSummary(getSiteString(newValue.toString()));
            editor = preference.getEditor();
            editor.putString("pref_site", newValue.toString());
        } else if (preference.getKey().equals("pref_active_hours")) {
            // Active hours are saved by onTimeSet, not here, so this branch only sends them and
            // rejects the framework's change.
            RequestManager.getInstance(getActivity()).sendActiveHours();
            Log.d("Preferences", "onPreferenceChange: Sending updated active hours to server");
            return false;
        } else if (preference.getKey().equals("pref_country")) {
            preference.setSummary(newValue.toString());
            editor = preference.getEditor();
            editor.putString("pref_country", newValue.toString());
        } else if (preference.getKey().equals("pref_currency")) {
            preference.setSummary(newValue.toString());
            editor = preference.getEditor();
            editor.putString("pref_currency", newValue.toString());
        } else {
            Log.d("Preferences", "onPreferenceChange: Unknown preference changed");
            return false;
        }

        editor.apply();
        editor.commit();

        onCreate(null);

        // False keeps the Preference from storing newValue itself, because the editor above has
        // already written it.
        return false;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        boolean is24Hour = DateFormat.is24HourFormat(getActivity());
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        Preference activeHoursPref = findPreference("pref_active_hours");
        // Same encoding the picker reads back: 21:45 is stored as 2145.
        int activeHoursState = hourOfDay * 100 + minute;
        editor.putInt("pref_active_hours", activeHoursState);
        editor.apply();
        editor.commit();

        StringBuilder stateSummary = new StringBuilder();
        stateSummary.append(getString(R.string.pref_active_hours_summary)).append('\n');
        stateSummary.append("Current window: ");
        if (is24Hour) {
            if (hourOfDay < 10) {
                stateSummary.append(0);
            }
            stateSummary.append(hourOfDay).append(":");
            if (minute < 10) {
                stateSummary.append(0);
            }
            stateSummary.append(minute).append(" to ");
            // The window ends 12 hours after it starts and wraps past midnight: a 20:05 start
            // gives (20+12)%24 = 8, shown as 08:05.
            if ((hourOfDay + 12) % 24 < 10)
                stateSummary.append(0);
            stateSummary.append((hourOfDay + 12) % 24).append(":");
            if (minute < 10) {
                stateSummary.append(0);
            }
            stateSummary.append(minute);

        } else {
            // In 12-hour form, 20:05 gives isPM true and hour 8, so the text reads "8:05PM to
            // 8:05AM"; hour 0 or 12 is shown as 12.
            boolean isPM = (hourOfDay >= 12);
            hourOfDay = hourOfDay % 12;
            stateSummary.append(hourOfDay != 0 ? hourOfDay : 12).append(":");
            if (minute < 10) {
                stateSummary.append(0);
            }
            stateSummary.append(minute);
            if (isPM) {
                stateSummary.append("PM");
            } else {
                stateSummary.append("AM");
            }

            stateSummary.append(" to ").append(hourOfDay != 0 ? hourOfDay : 12).append(":");
            if (minute < 10) {
                stateSummary.append(0);
            }
            stateSummary.append(minute);
            // The end is 12 hours on, so its AM/PM is the opposite of the start's.
            if (!isPM) {
                stateSummary.append("PM");
            } else {
                stateSummary.append("AM");
            }
        }
        activeHoursPref.setSummary(stateSummary.toString());

        Log.d("Preferences", "onTimeSet: Updating active hours start time to " + String.valueOf(activeHoursState));
        Log.d("Preferences", stateSummary.toString());
        Log.d("Preferences", "onTimeSet: Sending updated active hours to server");
        // Sent on every call, including the one from onCreate.
        RequestManager.getInstance(getActivity()).sendActiveHours();
    }
}
