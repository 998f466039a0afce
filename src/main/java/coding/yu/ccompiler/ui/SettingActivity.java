/*
 * Hosts the settings screen: onCreate sets the layout and toolbar and places a PreferenceFragment
 * built from the config XML into layout_content. The fragment wires clicks so that one preference
 * opens SetInputActivity and another shows a rewarded ad, while the version entry gets a formatted
 * summary. The charset preference shows its stored value as its summary and updates it on every
 * change.
 */
package coding.yu.ccompiler.ui;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import coding.yu.ccompiler.R;
import coding.yu.ccompiler.helper.AdHelper;

/**
 * <p>Settings activity, includes settings from sharedPreferences.</p>
 */
public class SettingActivity extends AppCompatPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setToolbar(findViewById(R.id.toolbar));

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // replace rather than add, so a single settings fragment occupies layout_content each time
        // onCreate runs.
        transaction.replace(R.id.layout_content, new SettingsFragment());
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Preferences must be inflated first; each findPreference below looks up an entry from
            // R.xml.config by key, and the chained calls need that key to exist there.
            addPreferencesFromResource(R.xml.config);

            // set input
            findPreference(getResources().getString(R.string.pref_key_set_input))
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            startActivity(new Intent(getActivity(), SetInputActivity.class));
                            return true;
                        }
                    });

            // watch ad
            findPreference(getResources().getString(R.string.pref_key_watch_ad))
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            AdHelper.getInstance().showRewarded();
                            return true;
                        }
                    });

            // version
            findPreference(getString(R.string.pref_key_version)).setSummary(
                    getString(R.string.current_version, "6.6", 57));
            // Returning true marks the click as handled without doing anything else, so tapping
            // the version entry has no effect.
            findPreference(getString(R.string.pref_key_version)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return true;
                }
            });

            // set default summary as the current value
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Reads the default shared preferences, falling back to "UTF-8" when nothing is
                // stored yet, so the summary shows that value before the user ever opens the list.
                String charset = sharedPreferences.getString(getResources().getString(R.string.pref_key_charset), "UTF-8");
                Preference preference = findPreference(getString(R.string.pref_key_charset));
                preference.setSummary(charset);
                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // newValue is cast to CharSequence, which holds for a preference that
                        // stores a string; returning true lets the new value be saved.
                        preference.setSummary((CharSequence) newValue);
                        return true;
                    }
                });
        }
    }
}
