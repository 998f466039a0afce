/*
 * Shows a splash screen for about 1.7 seconds and then opens MainActivity. onCreate applies the
 * saved dark-mode preference, builds the views, starts ad preloading and a delayed message, then
 * picks either the dark icon or the shimmering logo. A static Handler that reaches the activity
 * through a WeakReference performs the switch, and onDestroy drops its pending message.
 */
package coding.yu.ccompiler.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import coding.yu.ccompiler.R;
import coding.yu.ccompiler.helper.AdHelper;

import com.facebook.shimmer.Shimmer;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.lang.ref.WeakReference;

/**
 * <p>splash, with some animation.</p>
 */
public class SplashActivity extends AppCompatActivity {

    private TextView versionText;
    private ShimmerFrameLayout shimmerView;

    private SplashHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must run before super.onCreate so the default night mode is set before the activity
        // builds its theme and views.
        applyNightMode();

        super.onCreate(savedInstanceState);

        initViews();

        startSplash();

        // Runs after initViews because it looks up views in the inflated layout.
        applyThemeViews();
    }

    private void initViews() {
        setContentView(R.layout.activity_splash);

        versionText = findViewById(R.id.text_version);
        shimmerView = findViewById(R.id.shimmer_view_container);
    }

    private void startSplash() {
        // Auto start is off and the repeat count is 0, so the highlight makes a single 1100 ms
        // pass, and only when onResume starts it.
        Shimmer shimmer = new Shimmer.AlphaHighlightBuilder()// The attributes for a ShimmerDrawable is set by this builder
                .setBaseAlpha(1.0f)
                .setHighlightAlpha(0.3f)
                .setRepeatCount(0)
                .setRepeatMode(0)
                .setDuration(1100)
                .setWidthRatio(1.2f)
                .setHeightRatio(1.2f)
                .setAutoStart(false)
                .build();
            shimmerView.setShimmer(shimmer);

        versionText.setText("Version 6.6");

        // init ad first
        AdHelper.getInstance().preload(this.getApplicationContext());

        // open MainActivity after the delay
        handler = new SplashHandler();
        handler.setActivity(this);
        // Message 100 is the only one SplashHandler acts on; 1700 ms exceeds the 50 ms start delay
        // plus the 1100 ms shimmer pass, so the pass can finish before the switch.
        handler.sendEmptyMessageDelayed(100, 1700);
    }

    @Override
    protected void onResume() {
        super.onResume();

        shimmerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Starts the shimmer unless the current millisecond count is divisible by 3, so it
                // plays on about two of every three resumes.
                if ((System.currentTimeMillis() % 3) != 0) {
                    shimmerView.startShimmer();
                }
            }
        }, 50);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a splash left before the delay opens nothing
        handler.removeCallbacksAndMessages(null);
    }

    static class SplashHandler extends Handler {
        /**
         * A weak reference lets a destroyed splash be collected while the delayed message still
         * waits in the queue; handleMessage returns early once the reference is cleared.
         */
        private WeakReference<Activity> activityRef;

        void setActivity(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                if (activityRef.get() == null) return;
                activityRef.get().startActivity(new Intent(activityRef.get(), MainActivity.class));
                activityRef.get().finish();
            }
        }
    }

    /**
     * 是否对夜间模式作出适配
     */
    private void applyNightMode() {
        AppCompatDelegate.setDefaultNightMode(
                PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_key_enable_dark), false)
                        ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * night mode, change style
     */
    private void applyThemeViews() {
         // Reads the same preference as applyNightMode, so the dark icon replaces the shimmer when
         // night mode was chosen.
         if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_key_enable_dark), false)) {
            findViewById(R.id.image_icon_dark).setVisibility(View.VISIBLE);
            shimmerView.setVisibility(View.GONE);
        } else {
            findViewById(R.id.image_icon_dark).setVisibility(View.GONE);
            shimmerView.setVisibility(View.VISIBLE);
        }

        // enhance status bar style
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later the window draws its own status bar background, colored with
            // colorPrimaryDark instead of a translucent bar.
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }
}
