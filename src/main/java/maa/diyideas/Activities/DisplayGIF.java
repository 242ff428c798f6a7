/*
 * Displays one GIF whose address arrives as the "img" intent extra, and lets the user favorite it,
 * save it to the public Pictures/GIF_diy folder, or share it. onCreate loads the image with Glide
 * and shows the floating menu only once loading succeeds. Save and share taps first request an
 * interstitial, and either ad callback then runs saveGIFAction or shareGIFAction. Those methods
 * fetch the GIF's bytes through Glide and pass them to one of three AsyncTasks, which write a file
 * and then either notify the media scanner or open a share chooser. Favorites are a list of Post
 * objects stored under the key "favdiygif", and the clicked flag mirrors whether the current
 * address is in that list.
 */
package maa.diyideas.Activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.cazaea.sweetalert.SweetAlertDialog;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedOutputStream;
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

public class DisplayGIF extends AppCompatActivity {
    String url;
    ImageView img, backbtn;
    ProgressBar progressBar;
    FloatingActionMenu floatingbuttons;
    /**
     * Used as the name of every favorite added from this screen.
     */
    String Name = "tmp";
    TinyDB tinydb;
    FloatingActionButton save, share, fav;
    /**
     * True while the current address is in the favorites list. onCreate sets it from alreadyExist,
     * and each fav tap flips it, so it decides whether the next tap adds or removes.
     */
    private boolean clicked;
    private AdView mAdView;
    private LinearLayout bannerContainer;
    private AdmobHelper admobHelper;
    /**
     * Request code passed with the storage permission request in requestPermission.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final int PERMISSION_REQUEST_CODE_FORSHARE = 2;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that inflated views pass through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_gif);
        floatingbuttons = findViewById(R.id.menu);
        img = findViewById(R.id.imageSelectTo);
        // The menu stays hidden until the Glide listener reports the image ready; if the load
        // fails it stays hidden, so save, share and favorite cannot be reached.
        floatingbuttons.setVisibility(View.INVISIBLE);
        progressBar = findViewById(R.id.progress);
        admobHelper = new AdmobHelper(DisplayGIF.this);
        TextView catName = findViewById(R.id.catname);
        // Runtime permissions exist only from API 23, so the storage permission is asked for up
        // front there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkPermission())
                requestPermission();
        }
        mAdView = findViewById(R.id.adView);
        bannerContainer = findViewById(R.id.banner_container);
        admobHelper = new AdmobHelper(DisplayGIF.this);
        TextView bannerPlaceHolder = findViewById(R.id.bannerPlaceHolder);
        // The banner is skipped only when there is no connection and the device is also an
        // emulator.
        if (NetworkUtils.isConnected() || !Utils.isEmulator(DisplayGIF.this))
            admobHelper.showBanner(mAdView, bannerPlaceHolder, bannerContainer);
        catName.setTypeface(catName.getTypeface(), Typeface.BOLD_ITALIC);
        backbtn = findViewById(R.id.backbtn);
        backbtn.setOnClickListener(v -> {
            finish();
        });
        // Tints the indeterminate spinner with the primary colour using MULTIPLY blending.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        url = (String) getIntent().getSerializableExtra("img");
        RequestOptions high = new RequestOptions();
        // DiskCacheStrategy.ALL keeps the downloaded data on disk, so the later byte loads for
        // saving or sharing may reuse it; dontTransform keeps Glide from applying transformations
        // to the shown GIF.
        high.diskCacheStrategy(DiskCacheStrategy.ALL).dontTransform();
        Glide.with(getApplicationContext()).load(url).apply(high)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(DisplayGIF.this, "You Have A Slow Internet Connection, Please Try Again", Toast.LENGTH_LONG).show();
                        // Returning false lets Glide carry on with its normal handling of the
                        // target after the toast.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        floatingbuttons.setVisibility(View.VISIBLE);
                        return false;
                    }
                })
                .into(img);
        tinydb = new TinyDB(getApplicationContext());

        fav = findViewById(R.id.fav);
        // Sets the initial icon, label and clicked state from whether the address is already
        // stored.
        boolean found = alreadyExist(url, tinydb);
        if (found) {
            fav.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_fav_remove));
            fav.setLabelText("Remove");
            clicked = true;
        } else {
            fav.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_fav_add));
            fav.setLabelText("Favorite");
            clicked = false;
        }


        fav.setOnClickListener(v -> {
            if (!clicked) {
                // Only reached when clicked is false, so one tap cannot append the same address
                // twice while the screen is open.
                WriteInShared(Name, url, tinydb);
                clicked = true;
                fav.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_fav_remove));
                fav.setLabelText("Remove");
            } else {
                // Removes every stored entry whose address matches, ignoring case.
                removeFromArrayList(url, tinydb);
                clicked = false;
                fav.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_fav_add));
                fav.setLabelText("Favorite");
            }

        });
        save = findViewById(R.id.download);
        save.setOnClickListener(v -> {
            // The save runs from both callbacks, so it goes ahead whether the ad closes or fails.
            admobHelper.showInterstitial(new AdmobHelper.AdsCallBack() {
                @Override
                public void onAdFailed() {
                    saveGIFAction();
                }

                @Override
                public void onAdClosed() {
                    saveGIFAction();
                }
            });
        });
        share = findViewById(R.id.share);
        share.setOnClickListener(v -> {
            // As with save, sharing proceeds after the ad either closes or fails.
            admobHelper.showInterstitial(new AdmobHelper.AdsCallBack() {
                @Override
                public void onAdFailed() {
                    shareGIFAction();
                }

                @Override
                public void onAdClosed() {
                    shareGIFAction();
                }
            });
        });
    }


    /**
     * From API 23 the GIF is fetched only if the storage permission is held; otherwise this tap
     * only requests it, and the user must tap again. Below API 23 the permission is granted at
     * install, so the bytes are fetched directly.
     */
    final void saveGIFAction() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermission()) {
                RequestOptions options = new RequestOptions();
                options.decode(GifDrawable.class).diskCacheStrategy(DiskCacheStrategy.ALL);
                // as(byte[]) combined with decode(GifDrawable) asks Glide for the GIF's encoded
                // bytes, which saveGIF writes to the file unchanged.
                Glide.with(getApplicationContext())
                        .as(byte[].class)
                        .load(url)
                        .apply(options)
                        .into(new CustomTarget<byte[]>() {
                            @Override
                            public void onResourceReady(@NonNull byte[] resource, @Nullable Transition<? super byte[]> transition) {
                                // Glide delivers this callback on the main thread, which
                                // AsyncTask.execute requires.
                                new saveGIF().execute(resource);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });
            } else
                requestPermission();
        } else {
            Glide.with(getApplicationContext())
                    .as(byte[].class)
                    .load(url)
                    .decode(GifDrawable.class)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(new CustomTarget<byte[]>() {
                        @Override
                        public void onResourceReady(@NonNull byte[] resource, @Nullable Transition<? super byte[]> transition) {
                            new saveGIF().execute(resource);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }


                    });
        }
    }

    final void shareGIFAction() {
        // From API 26 the share is written to the public Pictures folder, which needs the storage
        // permission; without it, this tap only requests it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !checkPermission()) {
            requestPermission();
            return;
        }
        // Below API 26 the bytes go to shareGIF, which writes to the app's external cache; from
        // API 26 they go to saveImageToShare, which writes to the public folder.
        Glide.with(getApplicationContext())
                .as(byte[].class)
                .load(url)
                .decode(GifDrawable.class)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new CustomTarget<byte[]>() {
                    @Override
                    public void onResourceReady(@NonNull byte[] resource, @Nullable Transition<? super byte[]> transition) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            new saveImageToShare().execute(resource);
                        else
                            new shareGIF().execute(resource);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
    }


    /**
     * Writes the bytes to a new file in Pictures/GIF_diy, registers it with the gallery, and
     * returns its path, or null if the folder or the write fails.
     */
    public class saveGIF extends AsyncTask<byte[], Void, String> {
        SweetAlertDialog dialog = new SweetAlertDialog(DisplayGIF.this, SweetAlertDialog.PROGRESS_TYPE);

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            dialog.getProgressHelper().setBarColor(Color.parseColor("#5dabb9"));
            dialog.setTitleText("Loading");
            dialog.setCancelable(false);
            dialog.show();


        }

        @Override
        protected String doInBackground(byte[]... params) {
            byte[] gifbyt = params[0];
            // The millisecond timestamp gives each save its own name, so earlier saves are not
            // overwritten.
            String file_name = "diy" + System.currentTimeMillis() + ".gif";
            String file_path = null;
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/GIF_diy/");
            boolean success = true;
            // The folder is created on first use. If mkdirs or the write fails, null is returned.
            if (!dir.exists()) {
                success = dir.mkdirs();
            }
            if (success) {
                File file = new File(dir, file_name);
                file_path = file.getAbsolutePath();
                try {
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                    bos.write(gifbyt);
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                // Broadcasts the new file so gallery apps can list it.
                galleryAddPic(file_path);
                dialog.dismiss();
                return file_path;
            }
            // Reached only when mkdirs failed; file_path is still null, so onPostExecute reports
            // that the GIF could not be written.
            return file_path;

        }

        @Override
        protected void onPostExecute(String output) {
            super.onPostExecute(output);
            // A null result selects the failure text.
            Toast.makeText(getApplicationContext(), output != null ? "GIF SAVED" : "Could not write the GIF", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }
    }

    /**
     * Writes the bytes to toshare.gif in the app's external cache directory, which from API 19
     * needs no storage permission, and then opens a share chooser. The fixed name means each share
     * overwrites the previous file.
     */
    public class shareGIF extends AsyncTask<byte[], Void, String> {
        SweetAlertDialog dialog = new SweetAlertDialog(DisplayGIF.this, SweetAlertDialog.PROGRESS_TYPE);

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            dialog.getProgressHelper().setBarColor(Color.parseColor("#5dabb9"));
            dialog.setTitleText("Loading");
            dialog.setCancelable(false);
            dialog.show();

        }

        /**
         * The annotation silences lint about starting an activity from this background method.
         */
        @SuppressLint("WrongThread")
        @Override
        protected String doInBackground(byte[]... params) {
            byte[] gifbyt = params[0];
            String fileName = "toshare.gif";
            File outputDir = getApplicationContext().getExternalCacheDir();
            File file = new File(outputDir, fileName);
            try {
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                bos.write(gifbyt);
                bos.flush();
                bos.close();
            } catch (IOException e) {
                return null;
            }

            // As in saveImageToShare, the VM policy is reset so that the file:// address may
            // leave the app from API 24.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            Uri photoURI = Uri.parse("file://" + file);
            share.putExtra(Intent.EXTRA_STREAM, photoURI);
            // If the chooser cannot be started, the error is ignored; the path is still returned,
            // so the toast reports success.
            try {
                startActivity(Intent.createChooser(share, "Share photo"));
            } catch (Exception e) {
            }
            return file.getAbsolutePath();
        }

        @Override
        protected void onPostExecute(String output) {
            super.onPostExecute(output);
            Toast.makeText(getApplicationContext(), output != null ? "Go To share it " : "Could not write the GIF", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }
    }

    /**
     * Used from API 26: writes the bytes to diyshare.gif in Pictures/GIF_diy and opens a share
     * chooser for it. Each share overwrites the same file, and this file is not passed to the
     * media scanner.
     */
    public class saveImageToShare extends AsyncTask<byte[], Void, String> {
        SweetAlertDialog dialog = new SweetAlertDialog(DisplayGIF.this, SweetAlertDialog.PROGRESS_TYPE);

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            dialog.getProgressHelper().setBarColor(Color.parseColor("#5dabb9"));
            dialog.setTitleText("Loading");
            dialog.setCancelable(false);
            dialog.show();

        }

        @Override
        protected String doInBackground(byte[]... params) {

            byte[] gifbyt = params[0];
            String file_name = "diyshare.gif";
            String file_path = null;
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/GIF_diy/");
            boolean success = true;
            if (!dir.exists()) {
                success = dir.mkdirs();
            }
            if (success) {
                File file = new File(dir, file_name);
                file_path = file.getAbsolutePath();
                try {
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                    bos.write(gifbyt);
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                shareFile(file);
                dialog.dismiss();
                return file_path;
            }
            return file_path;

        }

        private void shareFile(File file) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/gif");
            Uri contentUri = Uri.fromFile(file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, "Share GIF"));
        }

        @Override
        protected void onPostExecute(String output) {
            super.onPostExecute(output);
            Toast.makeText(getApplicationContext(), output != null ? "done!" : "Could not write the GIF", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }
    }


    /**
     * Reads the stored list, copies it, appends a Post with the given name and address, and writes
     * the whole list back. The tinyDb argument is replaced by a new instance on the application
     * context before use. No duplicate check is made here; the clicked flag guards against
     * duplicates.
     */
    public void WriteInShared(String name, String imgUrl, TinyDB tinyDb) {
        tinyDb = new TinyDB(getApplicationContext());
        ArrayList<Post> favArray = tinyDb.getListObject("favdiygif", Post.class);
        ArrayList<Post> items = new ArrayList<>();
        for (Post item : favArray) {
            items.add(item);
        }
        Post newPost = new Post();
        newPost.setImgUrl(imgUrl);
        newPost.setName(name);
        items.add(newPost);
        tinyDb.putListObject("favdiygif", items);
        Toast.makeText(getApplicationContext(), "Added to Favorite", Toast.LENGTH_SHORT).show();

    }

    /**
     * Matching ignores case. After a removal, i-- makes the next element, which has shifted into
     * the same index, be checked too. For example, with [A, a, B] and url "A", index 0 removes A,
     * then index 0 is checked again and removes "a", leaving [B]. The list is written back after
     * each removal, and the toast appears even if nothing matched.
     */
    public void removeFromArrayList(String url, TinyDB tinydb) {
        ArrayList<Post> Fav = tinydb.getListObject("favdiygif", Post.class);
        for (int i = 0; i < Fav.size(); i++) {
            if (Fav.get(i).getImgUrl().equalsIgnoreCase(url)) {
                Fav.remove(i--);
                saveFav(Fav, tinydb);
            }

        }
        Toast.makeText(getApplicationContext(), "Removed from  Favorite", Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the whole stored list under "favdiygif" with Fav.
     */
    public void saveFav(ArrayList<Post> Fav, TinyDB tinyDb) {
        tinyDb.putListObject("favdiygif", Fav);

    }

    /**
     * Case-insensitive lookup of the address in the stored favorites; an empty list gives false.
     */
    public boolean alreadyExist(String url, TinyDB tinyDb) {
        ArrayList<Post> Fav = tinyDb.getListObject("favdiygif", Post.class);
        for (int i = 0; i < Fav.size(); i++) {
            if (Fav.get(i).getImgUrl().equalsIgnoreCase(url))// true if this url is already a favorite
                return true;

        }
        return false;
    }


    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * If the system says a rationale should be shown, only a toast pointing to App Settings
     * appears and no dialog opens; otherwise the system dialog is requested with
     * PERMISSION_REQUEST_CODE.
     */
    private void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, "Write External Storage permission allows us to do store images. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    private void galleryAddPic(String imagePath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(imagePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the activity lifecycle to the banner so it resumes and pauses with the screen.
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
        // The banner is destroyed before super.onDestroy, while the activity still exists.
        if (mAdView != null) {
            mAdView.destroy();
        }
        admobHelper.destroyFANBanner();
        super.onDestroy();
    }
}
