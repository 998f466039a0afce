/*
 * Wraps the mobile ads SDK behind one lazily created singleton that keeps a splash interstitial, a
 * general interstitial and a rewarded video ad. initialize sets up the SDK, and preload creates
 * all three ads and starts loading them; the show methods act only on ads that preload has made.
 * Each ad gets an AdCallback listener that reloads it after it is closed. For the splash ad, the
 * listener can also show it once loading finishes if a show was requested too early. Splash
 * display is throttled through a timestamp kept in the private "preferences" SharedPreferences,
 * and banners are built fresh on each call and placed into the caller's container.
 */
package coding.yu.ccompiler.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdHelper {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AdHelper instance;
    /**
     * Both stay null until preload runs; showSplashAd and showRewarded check for null and then
     * show nothing.
     */
    private InterstitialAd splashAd, interstitialAd;
    private RewardedVideoAd rewardedAd;

    private AdHelper() {
    }

    public static AdHelper getInstance() {
        if (instance == null) {
            instance = new AdHelper();
        }
        return instance;
    }

    /**
     * Any exception from SDK setup is swallowed, so a failure here does not stop application
     * startup.
     */
    public void initialize(Context context) {
        try {
            // 初始化广告
            MobileAds.initialize(context,
                    "YOUR_ADMOB_APP_ID");
        } catch (Exception e) {

        }
    }

    /**
     * Must be called before showSplash or showRewarded; until then those calls find null ads and
     * return without showing anything.
     */
    public void preload(Context context) {
        loadAds(context);
    }

    public void showSplash(Context context) {
        if (shouldShowAd(context)) {
            showSplashAd();
        }
    }

    /**
     * The stored time is rewritten on every call, so the gap is measured from the previous call,
     * not from the last ad shown. With no stored value the default is the current time, so the
     * very first call returns false. Example: calls at 0 s and 20 s give 20000 ms > 15000 ms, so
     * the second one shows; a call at 10 s would not show and would move the reference point to 10
     * s.
     */
    private boolean shouldShowAd(Context context) {
        SharedPreferences sp = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        long showTime = sp.getLong("KEY_SHOW_AD_TIME", System.currentTimeMillis());
        boolean show = System.currentTimeMillis() - showTime > 15 * 1000; // 间隔超过15秒
        sp.edit().putLong("KEY_SHOW_AD_TIME", System.currentTimeMillis())
                .apply();
        return show;
    }

    /**
     * Each call replaces the three ad objects and their listeners, so older instances are no
     * longer reachable from this helper.
     */
    private void loadAds(Context context) {
        // 加载启动页插屏广告
        splashAd = new InterstitialAd(context);
        splashAd.setAdUnitId("YOUR_SPLASH_INTERSTITIAL_AD_UNIT_ID");
        // Only the splash listener has showOnLoad set, which lets a show requested before loading
        // finishes happen on the first load.
        splashAd.setAdListener(new AdCallback(splashAd, true, null, ""));
        splashAd.loadAd(new AdRequest.Builder().build());

        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        interstitialAd.setAdListener(new AdCallback(interstitialAd));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        // 加载激励广告
        rewardedAd = MobileAds.getRewardedVideoAdInstance(context);
        // The rewarded listener keeps the unit id because the rewarded API needs it again to
        // reload after the ad closes.
        rewardedAd.setRewardedVideoAdListener(new AdCallback(rewardedAd, "YOUR_REWARDED_AD_UNIT_ID"));
        rewardedAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", new AdRequest.Builder().build());
    }

    private void showSplashAd() {
        if (splashAd == null) {
            Log.w("AdHelper", "mSplashInterstitialAd is null, please call preload first");
        } else {
            // When the ad is not yet loaded, the request is remembered on its listener. onAdLoaded
            // then shows the ad, but only while it is still handling the first load.
            if (splashAd.isLoaded()) {
                splashAd.show();
            } else {
                Log.i("AdHelper", "mSplashInterstitialAd try to show, but it is not loaded.");
                ((AdCallback) splashAd.getAdListener()).setStickyShow(true);
            }
        }
    }

    /**
     * Prefers the rewarded video. If that is not ready, it shows the interstitial when it is
     * loaded, and on this fallback path it restarts loading of both ads so a later call has a
     * better chance of a rewarded ad.
     */
    public void showRewarded() {
        if (rewardedAd == null) {
            return;
        }
        if (rewardedAd.isLoaded()) {
            rewardedAd.show();
        } else if (interstitialAd == null) {
            return;
        } else {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
            interstitialAd.loadAd(new AdRequest.Builder().build());
            rewardedAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", new AdRequest.Builder().build());
        }
    }

    public void showBanner(Context context, final ViewGroup viewGroup) {
        loadBanner(context, viewGroup);
    }

    /**
     * 加载横幅广告
     */
    private void loadBanner(final Context context, final ViewGroup viewGroup) {
        // Clearing the container first keeps repeated calls from stacking several banners in it.
        viewGroup.removeAllViews();
        AdRequest request = new AdRequest.Builder().build();
        final AdView adView = new AdView(context);
        adView.setAdListener(new AdListener() {

        });
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adView.loadAd(request);

        viewGroup.addView(adView);
    }

    /**
     * 广告的回调
     */
    private static class AdCallback extends AdListener implements RewardedVideoAdListener {

        /**
         * Cleared by onAdLoaded after the first successful load, so later loads never show the ad
         * automatically.
         */
        private boolean showOnLoad; // 开屏广告的延时显示，收到加载成功后就显示
        private InterstitialAd interstitialAd;

        private RewardedVideoAd rewardedAd; // 奖励广告
        private String rewardedAdUnitId; // 奖励广告重新加载需要传入id

        /**
         * Set by showSplashAd when a show was requested before the ad loaded. onAdLoaded shows the
         * ad only when both this flag and showOnLoad are true, then clears it.
         */
        private boolean stickyShow = false;

        /**
         * Used for the general interstitial: no automatic show and no rewarded ad.
         */
        public AdCallback(InterstitialAd interstitialAd) {
            this.interstitialAd = interstitialAd;
            this.showOnLoad = false;
            this.rewardedAd = null;
            this.rewardedAdUnitId = "";
        }

        public AdCallback(InterstitialAd interstitialAd, boolean showOnLoad,
                RewardedVideoAd rewardedAd, String rewardedAdUnitId) {
            this.interstitialAd = interstitialAd;
            this.showOnLoad = showOnLoad;
            this.rewardedAd = rewardedAd;
            this.rewardedAdUnitId = rewardedAdUnitId;
        }

        public AdCallback(RewardedVideoAd rewardedAd, String rewardedAdUnitId) {
            this.interstitialAd = null;
            this.showOnLoad = false;
            this.rewardedAd = rewardedAd;
            this.rewardedAdUnitId = rewardedAdUnitId;
        }

        public void setStickyShow(boolean b) {
            stickyShow = b;
        }

        /**
         * Starts loading the next interstitial as soon as one is closed so a following show can
         * succeed; listeners built only for the rewarded ad have a null interstitial and skip
         * this.
         */
        @Override
        public void onAdClosed() {
            if (interstitialAd != null) {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            Log.i("AdHelper", "mInterstitialAd onAdFailedToLoad " + errorCode);
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            Log.i("AdHelper", "mInterstitialAd onAdLoaded");
            // Example: if the splash ad was requested before it loaded, the first onAdLoaded shows
            // it and clears both flags. Because showOnLoad is cleared after the first load in any
            // case, a sticky request made during a later reload is not shown by this callback.
            if (showOnLoad && interstitialAd != null) {
                if (stickyShow) {
                    Log.i("AdHelper", "mInterstitialAd sticky show.");
                    interstitialAd.show();
                    stickyShow = false;
                }
                showOnLoad = false;
            }
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {

        }

        @Override
        public void onRewardedVideoAdLeftApplication() {

        }

        @Override
        public void onRewardedVideoAdClosed() {
            // Reloads with the stored unit id; the null check skips listeners built only for
            // interstitials.
            if (rewardedAd != null) {
                rewardedAd.loadAd(rewardedAdUnitId, new AdRequest.Builder().build());
            }
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            Log.w("AdHelper", "mRewardedVideoAd onRewardedVideoAdFailedToLoad " + errorCode);
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            Log.i("AdHelper", "mRewardedVideoAd onRewardedVideoAdLoaded");
        }

        @Override
        public void onRewardedVideoAdOpened() {

        }

        @Override
        public void onRewardedVideoStarted() {

        }

        @Override
        public void onRewardedVideoCompleted() {

        }
    }
}
