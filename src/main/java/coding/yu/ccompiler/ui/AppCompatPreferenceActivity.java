package coding.yu.ccompiler.ui;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * <p>Base of the settings screen: an AppCompat activity that hosts a PreferenceFragment under a
 * toolbar.</p>
 */
public class AppCompatPreferenceActivity extends AppCompatActivity {

    /**
     * Makes the toolbar the action bar.
     */
    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }
}
