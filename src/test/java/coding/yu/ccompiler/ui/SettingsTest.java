/*
 * Checks the settings screen and the input screen under Robolectric, with the app's singletons
 * reset before each test. The first test takes the preference fragment that SettingActivity places
 * in layout_content and follows each setting to its effect: the version summary, a charset summary
 * that follows the choice, the dark switch as seen by a newly built SplashActivity, and the
 * set-input entry that starts SetInputActivity. The second test confirms four inputs in turn, then
 * reads them back from the "preferences" file and from the list of recent inputs.
 */
package coding.yu.ccompiler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import coding.yu.ccompiler.AppTestSupport;
import coding.yu.ccompiler.R;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
    }

    @Test
    public void settingsShowVersionFollowCharsetAndStoreDarkMode() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.layout_content);
        // The screen holds exactly five preferences. The version summary is the version name
        // followed by the build number in brackets.
        assertEquals(5, fragment.getPreferenceScreen().getPreferenceCount());
        assertEquals("6.6 (57)", fragment.findPreference("pref_key_version").getSummary().toString());

        ListPreference charset = (ListPreference) fragment.findPreference("pref_key_charset");
        assertEquals("UTF-8", charset.getSummary().toString());
        // what the list dialog does on a choice
        if (charset.getOnPreferenceChangeListener().onPreferenceChange(charset, "GBK")) charset.setValue("GBK");
        assertEquals("GBK", charset.getSummary().toString());

        ((SwitchPreference) fragment.findPreference("pref_key_enable_dark")).setChecked(true);
        // The switch stores the dark flag, so a SplashActivity built afterwards shows the dark
        // icon and hides the shimmer container.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.image_icon_dark).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.shimmer_view_container).getVisibility());

        Preference setInput = fragment.findPreference("pref_key_set_input");
        // The click listener is called directly. The intent it starts is then read from the
        // shadow's record of started activities.
        setInput.getOnPreferenceClickListener().onPreferenceClick(setInput);
        assertEquals(SetInputActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void setInputStoresTheInputAndKeepsThreeRecentOnes() {
        // Each input gets a new activity, is confirmed with the OK menu item, and must finish that
        // activity. Four inputs are given so that the list holds more than it keeps.
        for (String input : new String[]{"1", "2", "3 4", "5"}) {
            SetInputActivity activity = Robolectric.buildActivity(SetInputActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.edit_input)).setText(input);
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_ok));
            assertTrue(activity.isFinishing());
        }
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0);
        // The last confirmed input is stored under last_input, and the next SetInputActivity
        // prefills it.
        assertEquals("5", preferences.getString("last_input", null));

        SetInputActivity activity = Robolectric.buildActivity(SetInputActivity.class).setup().get();
        EditText edit = activity.findViewById(R.id.edit_input);
        assertEquals("5", edit.getText().toString());
        LinearLayout recent = activity.findViewById(R.id.layout_recent);
        // Of the four inputs only three rows remain, and the middle one is "3 4". Tapping a row
        // copies its text into the edit field.
        assertEquals(3, recent.getChildCount());
        assertEquals("3 4", ((TextView) recent.getChildAt(1)).getText().toString());
        recent.getChildAt(1).performClick();
        assertEquals("3 4", edit.getText().toString());
        // The input screen also places an AdView in layout_ad.
        assertTrue(((FrameLayout) activity.findViewById(R.id.layout_ad)).getChildAt(0) instanceof AdView);
    }
}
