/*
 * Runs the app's main screen: a toolbar, a navigation drawer whose items swap the content
 * fragment, and a banner ad. Each category item goes through setFragment, which recolors the
 * shared title text and divider view and replaces the frame with a new CategoryFragment that
 * carries a JSON URL under "json_url"; the GIF item does the same inline with a GIFs fragment.
 * onCreate must look up Title and view before its first setFragment call, because setFragment
 * writes to them. The banner follows the activity lifecycle, and a delayed rate prompt is gated by
 * a stored preference flag.
 */
package maa.diyideas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import maa.diyideas.Activities.FavoriteGIF_Pictures;
import maa.diyideas.Fragments.CategoryFragment;
import maa.diyideas.Fragments.GIFs;
import maa.diyideas.Utils.AdmobHelper;
import maa.diyideas.Utils.Utils;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    //Banner ads
    private AdView mAdView;
    private AdmobHelper admobHelper;
    private LinearLayout bannerContainer;
    /**
     * Title and view take the current section's color on every switch; they stay null until
     * onCreate finds them.
     */
    TextView Title;
    ImageView icon;
    View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar can be null, so it is checked before hiding its default title, which
        // leaves the custom Title view as the only heading.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        //drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // The toggle ties the drawer to the toolbar's menu button; syncState runs after the
        // listener is added so the icon matches the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        Title = findViewById(R.id.title);
        icon = findViewById(R.id.icon);
        view = findViewById(R.id.view);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list keeps the menu icons in their own colors instead of a single tint.
        navigationView.setItemIconTintList(null);
        //Load Fragment
        setFragment(getResources().getString(R.string.art), "#0877a0", "https://www.dropbox.com/s/x5n1froh4648owi/artcraft.json?dl=1");
        // setFragment does not touch the menu, so the matching drawer item is checked here by
        // hand.
        navigationView.setCheckedItem(R.id.Fragment_art);
        //banner
        mAdView = findViewById(R.id.adView);
        bannerContainer = findViewById(R.id.banner_container);
        admobHelper = new AdmobHelper(this);
        TextView bannerPlaceHolder = findViewById(R.id.bannerPlaceHolder);
        // The banner is requested when the device is connected, or when it is not an emulator;
        // only an offline emulator fails both tests and skips it.
        if (NetworkUtils.isConnected() || !Utils.isEmulator(MainActivity.this)) {
            admobHelper.showBanner(mAdView,bannerPlaceHolder,bannerContainer);
        }

        // The flag defaults to true, so the first launch schedules the prompt; only the RATE IT
        // button stores false, so NO THANKS leaves it set and the prompt returns on later
        // launches.
        boolean rateme = SPUtils.getInstance().getBoolean("key_nameratediy", true);
        if (rateme) {
            // The delay is 40000 ms, or 40 seconds; the isFinishing check keeps the dialog from
            // opening on an activity that is already closing.
            new Handler().postDelayed(() -> {
                if(!isFinishing()) {
                    rateApp();
                }
            }, 40000);
        }

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, and only falls through to the default behavior when
        // the drawer is already shut.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    public void  rateApp(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Like it,Rate it");
        builder.setIcon(R.drawable.like);
        builder.setMessage(getResources().getString(R.string.rateme));
        Dialog dialog = builder.create();
        // Add the buttons
        builder.setNegativeButton("RATE IT", (dialogInterface, which) -> {
            Intent browserIntent = new Intent
                (Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName()));
                startActivity(browserIntent);
            SPUtils.getInstance().put("key_nameratediy", false);
        });
        builder.setPositiveButton("NO THANKS", (dialogInterface, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each category branch passes three things to setFragment: a title string, a hex color and
        // the URL of its JSON list; the fav item opens a separate activity instead.
        if (id == R.id.fav) {
            Intent fav = new Intent(MainActivity.this, FavoriteGIF_Pictures.class);
            startActivity(fav);
        } else if (id == R.id.Fragment_art) {
            setFragment(getResources().getString(R.string.art), "#0877a0", "https://www.dropbox.com/s/x5n1froh4648owi/artcraft.json?dl=1");
        } else if (id == R.id.Fragment_lifehacks) {
            setFragment(getResources().getString(R.string.life), "#efce4a", "https://www.dropbox.com/s/v1di3dbw6mqom2t/lifehack.json?dl=1");
        } else if (id == R.id.Fragment_home) {
            setFragment(getResources().getString(R.string.home), "#a3e05a", "https://www.dropbox.com/s/isazl5zg5lrhodt/home.json?dl=1");
        } else if (id == R.id.Fragment_food) {
            setFragment(getResources().getString(R.string.food), "#ff4e19", "https://www.dropbox.com/s/oc8wganrq8qaovr/food.json?dl=1");
        } else if (id == R.id.Fragment_grad) {
            setFragment(getResources().getString(R.string.gardening), "#6dc82a", "https://www.dropbox.com/s/mhsu4xh4abch5f9/gardening.json?dl=1");
        } else if (id == R.id.Fragment_fashion) {
            setFragment(getResources().getString(R.string.fashion), "#ff0235", "https://www.dropbox.com/s/5i3bhd6aezqcptr/fashion.json?dl=1");
        } else if (id == R.id.Fragment_health) {
            setFragment(getResources().getString(R.string.beauty), "#d43d21", "https://www.dropbox.com/s/tawtygmdxsewof8/healthandbeauty.json?dl=1");
        } else if (id == R.id.aboutus) {
            // The About dialog is not cancelable, so only its two buttons close it; its message
            // adds the app's label as loaded from the package manager.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            ImageView image = new ImageView(this);
            image.setImageResource(R.mipmap.ic_launcher);
            builder.setIcon(R.mipmap.info).setTitle("About us").setView(image).setMessage("\n" +
                    "Developed By Sample Studio.\n\n Copyright \u00a9 2017-2019\n\n" +
                    getApplicationInfo().loadLabel(getApplicationContext().getPackageManager()) + "  vv6.0\n")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("CONTACT ME", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Uri uri = Uri.parse("https://www.instagram.com/sample_developer");
                            Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                            // setPackage limits the intent to one app; if that app is missing,
                            // ActivityNotFoundException falls back to the same address with no
                            // package, so any viewer such as a browser can open it.
                            likeIng.setPackage("com.instagram.android");
                            try {
                                startActivity(likeIng);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://www.instagram.com/sample_developer")));
                            }
                        }
                    });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
            // Must call show() prior to fetching views
            TextView messageView = dialog.findViewById(android.R.id.message);
            // The message is centered and the Cancel button text set to black; both lookups only
            // work after show().
            messageView.setGravity(Gravity.CENTER);
            Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            button.setTextColor(Color.BLACK);
        } else if (id == R.id.Privacy_Policy) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://studio.example/privacypolicy.html"));
            startActivity(browserIntent);
        }

        // This check sits outside the chain because the GIF item uses a GIFs fragment; it uses the
        // same "json_url" key as setFragment, so both fragment types read their URL in the same
        // way.
        if (id == R.id.gif) {
            Title.setText(" GIFs DIY");
            Title.setTypeface(Title.getTypeface(), Typeface.BOLD_ITALIC);
            Title.setTextColor(Color.parseColor("#d43d21"));
            view.setBackgroundColor(Color.parseColor("#d43d21"));
            GIFs gif = new GIFs();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame, gif, gif.getTag());
            Bundle bundle = new Bundle();
            bundle.putString("json_url", "https://www.dropbox.com/s/dgy52fy9ammch6k/GIF_DIYs.json?dl=1");
            gif.setArguments(bundle);
            fragmentTransaction.commit();
        }
        // The drawer closes after every item, including the ones that start another activity;
        // returning true marks the item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The color string must be parseable by Color.parseColor, for example "#0877a0", or parseColor
     * throws IllegalArgumentException.
     */
    private void setFragment(String title, String color, String url) {
        // The leading space pads the title, and bold italic is applied on top of the current
        // typeface.
        Title.setText(" " + title);
        Title.setTypeface(Title.getTypeface(), Typeface.BOLD_ITALIC);
        Title.setTextColor(Color.parseColor(color));
        view.setBackgroundColor(Color.parseColor(color));
        CategoryFragment fragment = new CategoryFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment filled the frame; the tag is read from a fragment that
        // has not been added yet, so it carries no tag.
        fragmentTransaction.replace(R.id.frame, fragment, fragment.getTag());
        Bundle bundle = new Bundle();
        bundle.putString("json_url", url);
        fragment.setArguments(bundle);
        fragmentTransaction.commit();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept every view this activity inflates,
        // which only works if it happens here, before any view is created.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Called when leaving the activity
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the ad while the activity is hidden stops it refreshing in the background, and
        // onResume restarts it.
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    /**
     * Called when returning to the activity
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        // Both banners are released before super.onDestroy; admobHelper has no null check because
        // onCreate always creates it.
        if (mAdView != null) {
            mAdView.destroy();
        }
        admobHelper.destroyFANBanner();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
