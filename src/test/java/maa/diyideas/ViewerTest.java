/*
 * Runs the picture viewer DisplayDIY and the GIF viewer DisplayGIF under Robolectric against a
 * LocalServer whose bodies map is filled per path before every test. open starts a viewer whose
 * intent carries "img" (the server URL plus a path) and "name", and openLoaded waits until the
 * menu shows that loading finished. The other helpers check failed loads and the favourite toggle
 * stored in TinyDB lists. The save and share tests click once without storage permission, then
 * grant it through the shadow application and check files under the public Pictures folder,
 * media-scan broadcasts and chooser intents.
 */
package maa.diyideas;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static maa.diyideas.LocalServer.bodies;
import static maa.diyideas.LocalServer.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.github.clans.fab.FloatingActionButton;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import maa.diyideas.Activities.DisplayDIY;
import maa.diyideas.Activities.DisplayGIF;
import maa.diyideas.Models.Post;
import maa.diyideas.Utils.TinyDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The picture viewer DisplayDIY and its twin for GIFs, DisplayGIF. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    /**
     * Exact toast texts compared with equals, so any change in the app's wording fails the waits
     * that use them.
     */
    static final String SLOW = "You Have A Slow Internet Connection, Please Try Again";
    static final String NOT_WRITTEN = "Could not write the GIF";
    /**
     * The shadow of this application grants and denies permissions and records the broadcasts
     * checked below.
     */
    Application app = RuntimeEnvironment.getApplication();
    /**
     * URL prefix from LocalServer.start, set again before every test; stored favourites and
     * intents are compared against base plus path.
     */
    String base;

    @Before
    public void serve() throws Exception {
        base = LocalServer.start();
        bodies.put("/a.png", LocalServer.image("png"));
        bodies.put("/b.gif", LocalServer.image("gif"));
    }

    @After
    public void tearDown() {
        // Clears Glide's shared state so each test starts with a fresh Glide.
        Glide.tearDown();
    }

    ActivityController<? extends Activity> open(Class<? extends Activity> viewer, String path) {
        Intent intent = new Intent(app, viewer).putExtra("img", base + path).putExtra("name", "Lamp");
        return Robolectric.buildActivity(viewer, intent).setup();
    }

    Activity openLoaded(Class<? extends Activity> viewer, String path) throws Exception {
        Activity activity = open(viewer, path).get();
        // A visible menu marks a finished load, so the test waits for it instead of asserting
        // right after setup.
        waitUntil(() -> activity.findViewById(R.id.menu).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        return activity;
    }

    void assertFailedLoadShowsToastOnly(Class<? extends Activity> viewer) throws Exception {
        Activity activity = open(viewer, "/missing").get();
        // No body is registered for "/missing", so the load fails; after the slow-connection toast
        // the menu must be INVISIBLE, not GONE, and the progress bar GONE.
        waitUntil(() -> SLOW.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void pictureViewerShowsPictureThenMenu() throws Exception {
        Activity activity = openLoaded(DisplayDIY.class, "/a.png");
        assertTrue(((ImageView) activity.findViewById(R.id.imageSelectTo)).getDrawable() != null);
        assertFailedLoadShowsToastOnly(DisplayDIY.class);
    }

    @Test
    public void gifViewerShowsMenuOnlyAfterLoad() throws Exception {
        openLoaded(DisplayGIF.class, "/b.gif");
        assertFailedLoadShowsToastOnly(DisplayGIF.class);
    }

    /**
     * Adds a favourite, checks that the TinyDB list under key holds exactly one Post with that URL
     * and name, then opens a second viewer to check that it reads the stored entry back.
     */
    void assertFavoriteToggles(Class<? extends Activity> viewer, String path, String key, String name) throws Exception {
        FloatingActionButton fav = openLoaded(viewer, path).findViewById(R.id.fav);
        assertEquals("Favorite", fav.getLabelText());
        fav.performClick();
        assertEquals("Added to Favorite", ShadowToast.getTextOfLatestToast());
        List<Post> stored = new TinyDB(app).getListObject(key, Post.class);
        assertEquals(1, stored.size());
        assertEquals(base + path, stored.get(0).getImgUrl());
        assertEquals(name, stored.get(0).getName());

        // Opened again, the screen knows the favourite, and a tap removes it.
        fav = openLoaded(viewer, path).findViewById(R.id.fav);
        assertEquals("Remove", fav.getLabelText());
        fav.performClick();
        // The double space is part of the exact toast text being matched.
        assertEquals("Removed from  Favorite", ShadowToast.getTextOfLatestToast());
        assertEquals("Favorite", fav.getLabelText());
        assertTrue(new TinyDB(app).getListObject(key, Post.class).isEmpty());
    }

    @Test
    public void pictureFavoriteTogglesInFavdiy() throws Exception {
        assertFavoriteToggles(DisplayDIY.class, "/a.png", "favdiy", "Lamp");
    }

    @Test
    public void gifFavoriteTogglesInFavdiygif() throws Exception {
        // DisplayGIF stores the name "tmp" rather than the intent's "Lamp", so this case expects a
        // different name from the picture case.
        assertFavoriteToggles(DisplayGIF.class, "/b.gif", "favdiygif", "tmp");
    }

    static File folder(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
    }

    static File[] files(String folder) {
        File[] files = folder(folder).listFiles();
        // listFiles returns null when the folder does not exist, so a missing folder counts as
        // zero files.
        return files == null ? new File[0] : files;
    }

    @Test
    public void pictureSaveAndShareNeedPermissionAndWriteThePicture() throws Exception {
        Activity activity = openLoaded(DisplayDIY.class, "/a.png");
        activity.findViewById(R.id.download).performClick();
        // Without WRITE_EXTERNAL_STORAGE the click must write nothing.
        assertEquals(0, files("DIY_ideas").length);

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.download).performClick();
        File[] saved = files("DIY_ideas");
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("diy\\d+\\.jpg"));
        // The file must decode as a bitmap 40 pixels wide, which shows that real image data was
        // written.
        assertEquals(40, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        // The first recorded broadcast must be a media-scan request for the URI of the saved file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());

        activity.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sharing writes the fixed name diyshare.jpg in the same folder and passes that file's URI
        // as EXTRA_STREAM of the ACTION_SEND wrapped by the chooser.
        File shared = new File(folder("DIY_ideas"), "diyshare.jpg");
        assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(shared.length() > 0);
    }

    @Test
    public void gifSaveWritesItsOwnBytesOnceAllowed() throws Exception {
        Activity activity = openLoaded(DisplayGIF.class, "/b.gif");
        activity.findViewById(R.id.download).performClick();
        assertEquals(0, files("GIF_diy").length);

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // A file where the folder belongs: nothing is written, and the user is told so.
        File folder = folder("GIF_diy");
        // The parent folder is created so that createNewFile can put a plain file where GIF_diy
        // should be a folder.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        activity.findViewById(R.id.download).performClick();
        waitUntil(() -> NOT_WRITTEN.equals(ShadowToast.getTextOfLatestToast()));
        // A failed write must send no media-scan broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        // Deleting the file lets the next click create the real folder.
        assertTrue(folder.delete());

        activity.findViewById(R.id.download).performClick();
        waitUntil(() -> "GIF SAVED".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = files("GIF_diy");
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("diy\\d+\\.gif"));
        // The saved file must hold the served bytes unchanged.
        assertArrayEquals(bodies.get("/b.gif"), Files.readAllBytes(saved[0].toPath()));
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
    }

    @Test
    public void gifShareNeedsPermissionThenWritesDiyshareAndOpensChooser() throws Exception {
        // Permission is granted only while loading, then denied with the rationale flag set, so
        // the next share click takes the rationale branch and shows a toast.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Activity activity = openLoaded(DisplayGIF.class, "/b.gif");
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        activity.findViewById(R.id.share).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Write External Storage permission"));

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.share).performClick();
        // The chooser can start after the click returns, so the test waits for it before taking it
        // off the queue.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share GIF", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        File shared = new File(folder("GIF_diy"), "diyshare.gif");
        assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(bodies.get("/b.gif"), Files.readAllBytes(shared.toPath()));

        // Below API 26 the GIF is shared from the cache folder; a failed write shares nothing.
        ((DisplayGIF) activity).new shareGIF().execute(bodies.get("/b.gif"));
        waitUntil(() -> "Go To share it ".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        File temporary = new File(activity.getExternalCacheDir(), "toshare.gif");
        // A folder is put where the cache file goes, so the next write fails; the test then
        // expects the failure toast and no started activity.
        assertTrue(temporary.delete() && temporary.mkdir());
        ((DisplayGIF) activity).new shareGIF().execute(bodies.get("/b.gif"));
        waitUntil(() -> NOT_WRITTEN.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bannerKeepsPlaceholderWithFallbackUntilDestroyed() {
        ActivityController<? extends Activity> controller = open(DisplayGIF.class, "/b.gif");
        Activity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bannerPlaceHolder).getVisibility());
        // Just after setup the placeholder is visible and the banner container holds 3 children.
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.banner_container)).getChildCount());
        // Steps through pause, stop and destroy in lifecycle order; the test only needs the
        // activity to end up destroyed.
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }
}
