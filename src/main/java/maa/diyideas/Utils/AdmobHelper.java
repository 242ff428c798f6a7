package maa.diyideas.Utils;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The ads of one screen: its banner, a fallback banner when no banner comes, and an interstitial
 * in front of an action that goes on whether the ad closes or can't be shown.
 */
public class AdmobHelper {
    private static final String FALLBACK_BANNER_ID = "ca-app-pub-3940256099942544/6300978111";
    private static final String INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712";

    public interface AdsCallBack {
        void onAdFailed();

        void onAdClosed();
    }

    private final Activity activity;
    private final InterstitialAd interstitialAd;
    private AdView fanBanner;

    public AdmobHelper(Activity activity) {
        this.activity = activity;
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(INTERSTITIAL_ID);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * The placeholder shows until a banner arrives. When the AdView gets none, one fallback banner
     * is put in the container, with the same listener.
     */
    public void showBanner(AdView adView, TextView placeHolder, LinearLayout container) {
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                placeHolder.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (fanBanner == null) {
                    fanBanner = new AdView(activity);
                    fanBanner.setAdUnitId(FALLBACK_BANNER_ID);
                    fanBanner.setAdListener(this);
                    container.addView(fanBanner);
                    fanBanner.loadAd(new AdRequest.Builder().build());
                }
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void showInterstitial(AdsCallBack callBack) {
        if (interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    callBack.onAdClosed();
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });
            interstitialAd.show();
        } else {
            callBack.onAdFailed();
        }
    }

    public void destroyFANBanner() {
        if (fanBanner != null) {
            fanBanner.destroy();
        }
    }
}
