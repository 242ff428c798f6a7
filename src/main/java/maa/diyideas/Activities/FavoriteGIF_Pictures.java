/*
 * Shows the saved favorites in a single frame and switches between two list fragments, with
 * Favorite shown at start. Each tab button swaps the fragment and highlights itself in orange
 * while turning the other white. It also loads a banner under the same condition as the GIF screen
 * and forwards pause, resume and destroy to the banner.
 */
package maa.diyideas.Activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.blankj.utilcode.util.NetworkUtils;
import com.google.android.gms.ads.AdView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import maa.diyideas.Fragments.Favorite;
import maa.diyideas.Fragments.FavoriteGIF;
import maa.diyideas.R;
import maa.diyideas.Utils.AdmobHelper;
import maa.diyideas.Utils.Utils;

public class FavoriteGIF_Pictures extends AppCompatActivity {

    Button pic, gif;
    ImageView back;
    private AdView mAdView;
    private LinearLayout bannerContainer;
    private AdmobHelper admobHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_gif__pictures);
        pic = findViewById(R.id.diypic);
        gif = findViewById(R.id.diygif);
        back = findViewById(R.id.backbtn);
        Favorite homeFragment = new Favorite();
        setFragmentFavorite(homeFragment);
        // Any touch on the back image, starting with the first down event, closes the screen.
        back.setOnTouchListener((v, event) -> {
            finish();
            return false;
        });
        pic.setOnClickListener(v -> {
            gif.setTextColor(Color.WHITE);
            pic.setTextColor(Color.parseColor("#ff4e19"));
            // A new fragment is created on every tap and replaces the current one, so the list is
            // rebuilt each time.
            Favorite Fav = new Favorite();
            setFragmentFavorite(Fav);
        });


        gif.setOnClickListener(v -> {
            gif.setTextColor(Color.parseColor("#ff4e19"));
            pic.setTextColor(Color.WHITE);
            FavoriteGIF favgif = new FavoriteGIF();
            setFragmentFavorite(favgif);
        });
        mAdView = findViewById(R.id.adView);
        bannerContainer = findViewById(R.id.banner_container);
        admobHelper = new AdmobHelper(FavoriteGIF_Pictures.this);
        TextView bannerPlaceHolder = findViewById(R.id.bannerPlaceHolder);
        // The banner is skipped only when there is no connection and the device is also an
        // emulator.
        if (NetworkUtils.isConnected() || !Utils.isEmulator(FavoriteGIF_Pictures.this))
            admobHelper.showBanner(mAdView, bannerPlaceHolder, bannerContainer);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void setFragmentFavorite(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // A newly created fragment has no tag, so getTag() returns null and the fragment is added
        // untagged. The transaction is not added to the back stack, so Back leaves the activity.
        fragmentTransaction.replace(R.id.frame, fragment, fragment.getTag());
        // commit is asynchronous: the swap happens on a later pass of the main thread.
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pauses and resumes the banner together with the activity.
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        admobHelper.destroyFANBanner();
        super.onDestroy();
    }
}
