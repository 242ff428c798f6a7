/*
 * Loads the picture named by the intent with Glide and keeps the delivered bitmap in picture. Only
 * then does it reveal the action menu, so save and share always work from a bitmap already on
 * screen. The favorite button reads the stored list once to set clicked. On each tap it reads the
 * list again, toggles the URL, rewrites the whole list and redraws itself through showFavorite.
 * Save and share both pass through afterInterstitial, which shows an ad if one is loaded, then
 * checks the storage permission, and only then lets writePicture put a JPEG in the shared Pictures
 * folder.
 */
package maa.diyideas.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ResourceUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import maa.diyideas.Models.Post;
import maa.diyideas.R;
import maa.diyideas.Utils.AdmobHelper;
import maa.diyideas.Utils.TinyDB;
import maa.diyideas.Utils.Utils;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Shows one picture whose URL comes from the "img" extra, with DisplayGIF's menu to favorite, save
 * or share it. Favorites are a list of Post stored in TinyDB under "favdiy" and matched by URL.
 */
public class DisplayDIY extends AppCompatActivity {
    /**
     * Address from the "img" extra; it is both what Glide loads and the key favorites are matched
     * by, and it stays null when the extra is missing, which makes indexOf find nothing.
     */
    String url;
    /**
     * Stored as the favorite's name when the picture is added; null if the "name" extra is absent.
     */
    String Name;
    ImageView img, backbtn;
    ProgressBar progressBar;
    FloatingActionMenu floatingbuttons;
    TinyDB tinydb;
    FloatingActionButton save, share, fav;
    /**
     * Null until onResourceReady runs; writePicture reads it, which is why the menu leading there
     * stays hidden until then.
     */
    Bitmap picture;
    /**
     * True while the current URL is in the stored favorites; showFavorite picks the icon and label
     * from it.
     */
    private boolean clicked;
    private AdView mAdView;
    private AdmobHelper admobHelper;
    private static final int PERMISSION_REQUEST_CODE = 1;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept inflation of the views in this
        // activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The GIF viewer's layout is reused, so all the ids below come from it.
        setContentView(R.layout.activity_display_gif);
        floatingbuttons = findViewById(R.id.menu);
        img = findViewById(R.id.imageSelectTo);
        // As in DisplayGIF, the menu shows only once the picture is ready.
        floatingbuttons.setVisibility(View.INVISIBLE);
        progressBar = findViewById(R.id.progress);
        TextView catName = findViewById(R.id.catname);
        // Asked at open; save and share check again after their ad, so a refusal here only delays
        // the question.
        if (!checkPermission())
            requestPermission();
        mAdView = findViewById(R.id.adView);
        admobHelper = new AdmobHelper(DisplayDIY.this);
        if (NetworkUtils.isConnected() || !Utils.isEmulator(DisplayDIY.this))
            admobHelper.showBanner(mAdView, findViewById(R.id.bannerPlaceHolder), findViewById(R.id.banner_container));
        catName.setTypeface(catName.getTypeface(), Typeface.BOLD_ITALIC);
        backbtn = findViewById(R.id.backbtn);
        backbtn.setOnClickListener(v -> finish());
        // MULTIPLY tints the spinner's own drawable with the primary colour rather than replacing
        // it.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        url = getIntent().getStringExtra("img");
        Name = getIntent().getStringExtra("name");
        RequestOptions high = new RequestOptions();
        // The picture is kept at its own size, so that save and share write it whole.
        high.diskCacheStrategy(DiskCacheStrategy.ALL).dontTransform().override(Target.SIZE_ORIGINAL);
        // With the application context the request follows the application's lifecycle, not this
        // activity's.
        Glide.with(getApplicationContext()).asBitmap().load(url).apply(high)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(DisplayDIY.this, "You Have A Slow Internet Connection, Please Try Again", Toast.LENGTH_LONG).show();
                        // Returning false leaves Glide's own failure handling in place; the menu
                        // stays hidden, so nothing can be saved or shared.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // The shown bitmap is the one that save and share write.
                        picture = resource;
                        progressBar.setVisibility(View.GONE);
                        floatingbuttons.setVisibility(View.VISIBLE);
                        // Returning false lets Glide still set the bitmap into img itself.
                        return false;
                    }
                })
                .into(img);
        tinydb = new TinyDB(getApplicationContext());

        fav = findViewById(R.id.fav);
        clicked = indexOf(url, tinydb.getListObject("favdiy", Post.class)) >= 0;
        showFavorite();
        fav.setOnClickListener(v -> {
            // The list is read again on every tap so the write below starts from what is stored
            // now, not from a copy taken at open.
            ArrayList<Post> favArray = tinydb.getListObject("favdiy", Post.class);
            int index = indexOf(url, favArray);
            if (index >= 0) {
                favArray.remove(index);
                Toast.makeText(getApplicationContext(), "Removed from  Favorite", Toast.LENGTH_SHORT).show();
            } else {
                favArray.add(new Post(url, Name));
                Toast.makeText(getApplicationContext(), "Added to Favorite", Toast.LENGTH_SHORT).show();
            }
            // The whole list is written back as one JSON string; apply saves it in the background.
            tinydb.putListObject("favdiy", favArray);
            // An index of -1 means the URL was just added, so clicked becomes true; a found index
            // means it was just removed.
            clicked = index < 0;
            showFavorite();
        });
        save = findViewById(R.id.download);
        save.setOnClickListener(v -> afterInterstitial(() -> {
            // The millisecond time gives each save its own file name, so repeated saves do not
            // overwrite each other unless two fall in the same millisecond.
            File file = writePicture("diy" + System.currentTimeMillis() + ".jpg");
            if (file != null) {
                // The scan broadcast makes the new file visible to gallery apps without waiting
                // for a rescan.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(Uri.fromFile(file));
                sendBroadcast(mediaScanIntent);
                Toast.makeText(getApplicationContext(), "PICTURE SAVED", Toast.LENGTH_SHORT).show();
            }
        }));
        share = findViewById(R.id.share);
        share.setOnClickListener(v -> afterInterstitial(() -> {
            // Sharing reuses one fixed name, so each share overwrites the previous shared copy.
            File file = writePicture("diyshare.jpg");
            if (file != null) {
                // As in DisplayGIF, the file is shared by its file:// address.
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                startActivity(Intent.createChooser(shareIntent, "Share Picture"));
            }
        }));
    }

    /**
     * Must run after every change to clicked, since the button does not watch the field.
     */
    private void showFavorite() {
        fav.setImageDrawable(ResourceUtils.getDrawable(clicked ? R.drawable.ic_fav_remove : R.drawable.ic_fav_add));
        fav.setLabelText(clicked ? "Remove" : "Favorite");
    }

    /**
     * Position of the favorite with this URL, ignoring case, or -1.
     */
    static int indexOf(String url, ArrayList<Post> favorites) {
        // A linear scan that returns the first match, so one tap removes only the first of any
        // duplicates; a null url never matches and gives -1, while a stored Post with a null URL
        // throws on this call.
        for (int i = 0; i < favorites.size(); i++) {
            if (favorites.get(i).getImgUrl().equalsIgnoreCase(url))
                return i;
        }
        return -1;
    }

    /**
     * The action runs once the interstitial closes or fails, and only with the storage
     * permission; without it, the permission is requested and nothing runs.
     */
    private void afterInterstitial(Runnable action) {
        // When no interstitial is loaded, showInterstitial calls onAdFailed at once, so the action
        // runs straight from the click.
        admobHelper.showInterstitial(new AdmobHelper.AdsCallBack() {
            @Override
            public void onAdFailed() {
                // A failed ad is handled like a closed one, so the action never depends on an ad
                // being shown.
                onAdClosed();
            }

            @Override
            public void onAdClosed() {
                // The permission is checked only after the ad, so a user without it sees the ad,
                // gets the request, and must tap again once it is granted.
                if (checkPermission())
                    action.run();
                else
                    requestPermission();
            }
        });
    }

    /**
     * Writes the shown picture as a JPEG in Pictures/DIY_ideas/, or gives null when it can't.
     */
    private File writePicture(String fileName) {
        // The folder sits in the shared Pictures directory and is created on first use.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DIY_ideas");
        File file = new File(dir, fileName);
        // exists comes first because mkdirs returns false for a folder that is already there.
        if (dir.exists() || dir.mkdirs()) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Quality 100 keeps the JPEG as close to the bitmap as the format allows; the try
                // block closes the stream on any exit.
                picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
                return file;
            } catch (IOException e) {
                // An IOException falls through to the toast and the null result below.
                e.printStackTrace();
            }
        }
        Toast.makeText(getApplicationContext(), "Could not write the picture", Toast.LENGTH_SHORT).show();
        return null;
    }

    private boolean checkPermission() {
        return ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        // When the system says a rationale is due, only a message is shown and no request is made
        // on this call.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, "Write External Storage permission allows us to do store images. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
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
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        // The fallback banner is destroyed as well, before the activity itself is torn down.
        admobHelper.destroyFANBanner();
        super.onDestroy();
    }
}
