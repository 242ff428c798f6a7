/*
 * Runs MainActivity under Robolectric against LocalServer, which answers the app's own feed
 * addresses by path. Each test therefore puts the feed bodies it needs before starting the
 * activity, then polls the main looper until the grid fills or the error panel shows. The tests
 * cover the first category, switching categories from the drawer, failed, malformed and offline
 * feeds with retry, and the GIF tab. They also cover the timed rate prompt, the about dialog with
 * its fallback, the privacy link and back handling. Because LocalServer's maps are static, each
 * test starts by clearing them, and the helpers below lay out views, tap, and advance the clock
 * where Robolectric does not.
 */
package maa.diyideas;

import static maa.diyideas.LocalServer.bodies;
import static maa.diyideas.LocalServer.hits;
import static maa.diyideas.LocalServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SPUtils;
import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import maa.diyideas.Activities.DisplayDIY;
import maa.diyideas.Activities.DisplayGIF;
import maa.diyideas.Fragments.CategoryFragment;
import maa.diyideas.Fragments.GIFs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Only the path of each feed address reaches LocalServer, so these paths, without the "?dl=1"
     * query the app appends, are the keys bodies must use.
     */
    static final String ART = "/s/x5n1froh4648owi/artcraft.json";
    static final String FOOD = "/s/oc8wganrq8qaovr/food.json";
    static final String GIF = "/s/dgy52fy9ammch6k/GIF_DIYs.json";
    /**
     * Root address of LocalServer for this run, used to build the image URLs inside feeds.
     */
    String base;

    @Before
    public void serve() throws Exception {
        base = LocalServer.start();
        // LocalServer and its maps are static and shared by every test, so earlier bodies and hit
        // counts must go.
        bodies.clear();
        hits.clear();
        bodies.put("/a.png", LocalServer.image("png"));
        bodies.put("/b.gif", LocalServer.image("gif"));
    }

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    byte[] feed(String... images) {
        StringBuilder json = new StringBuilder("{\"bgs\":[");
        for (String image : images) {
            json.append(json.length() > 8 ? "," : "").append("{\"img\":\"").append(base).append(image).append("\",\"name\":\"n\"}");
        }
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    MainActivity start() {
        // setup drives the activity through create, start and resume, so the first fragment is in
        // place on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void select(MainActivity activity, int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Calls the drawer's selection handler as a tap would; idling then runs the fragment work
        // it posted.
        nav.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertHeader(MainActivity activity, String title, String colour) {
        TextView titleView = activity.findViewById(R.id.title);
        assertEquals(title, titleView.getText().toString());
        // The title's text colour and the header view's background must both match the category
        // colour.
        assertEquals(Color.parseColor(colour), titleView.getCurrentTextColor());
        assertEquals(Color.parseColor(colour), ((ColorDrawable) activity.findViewById(R.id.view).getBackground()).getColor());
    }

    /** Makes the shown fragment's view again, as a return from the back stack does. */
    static void recreateView(FragmentActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.frame);
        // Detaching then attaching destroys and rebuilds the fragment's view while the fragment
        // itself survives; commitNow applies each step at once.
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
    }

    static RecyclerView grid(MainActivity activity) {
        return activity.findViewById(R.id.recylerview);
    }

    static Intent tapFirst(MainActivity activity) {
        // The grid is laid out first so its first child exists to be clicked.
        LocalServer.laidOut(grid(activity)).getChildAt(0).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    static int items(MainActivity activity) {
        RecyclerView.Adapter<?> adapter = grid(activity).getAdapter();
        // Returning -1 tells "no adapter yet" apart from an adapter that is empty.
        return adapter == null ? -1 : adapter.getItemCount();
    }

    /** Robolectric draws no frames: runs the drawer's closing slide as frames would. */
    static void slideClosed(DrawerLayout drawer) {
        // Sixty 16 ms frames advance about one second of clock, and computeScroll moves the
        // drawer's settling slide on each one.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    static boolean errorShown(MainActivity activity) {
        return activity.findViewById(R.id.error).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startShowsArtCategoryDrawerAndBanner() throws Exception {
        bodies.put(ART, feed("/a.png"));
        MainActivity activity = start();
        assertHeader(activity, " Art & Craft", "#0877a0");
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertTrue(fragment instanceof CategoryFragment);
        // The fragment is handed the https address with its query, while the request itself lands
        // on LocalServer.
        assertEquals("https://www.dropbox.com" + ART + "?dl=1", fragment.getArguments().getString("json_url"));
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.Fragment_art).isChecked());
        assertNotNull(nav.getMenu().findItem(R.id.Privacy_Policy));
        // No ad comes from the stand-in: the fallback banner joins the container, the placeholder stays.
        LinearLayout banner = activity.findViewById(R.id.banner_container);
        assertEquals(3, banner.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bannerPlaceHolder).getVisibility());
        // The feed arrives off the main thread, so the looper is run until the single item
        // appears.
        waitUntil(() -> items(activity) == 1);
    }

    @Test
    public void drawerItemSwapsCategoryAndFillsTwoColumnGrid() throws Exception {
        bodies.put(FOOD, feed("/a.png", "/a.png", "/a.png"));
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        select(activity, R.id.Fragment_food);
        assertHeader(activity, " Food", "#ff4e19");
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertEquals("https://www.dropbox.com" + FOOD + "?dl=1", fragment.getArguments().getString("json_url"));
        waitUntil(() -> items(activity) == 3);
        assertEquals(2, ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());
        Intent picture = tapFirst(activity);
        assertEquals(DisplayDIY.class.getName(), picture.getComponent().getClassName());
        assertEquals(base + "/a.png", picture.getStringExtra("img"));
        assertEquals("n", picture.getStringExtra("name"));
        // Choosing an item starts closing the drawer; the slide must be run out before it reports
        // closed.
        slideClosed(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Rebuilding the view must still end with all three items.
        recreateView(activity);
        waitUntil(() -> items(activity) == 3);
    }

    @Test
    public void failedThenMalformedFeedShowsErrorPanelAndRetryFetchesAgain() throws Exception {
        // No body is set for ART, so the first fetch gets a 404 and the error panel.
        MainActivity activity = start();
        waitUntil(() -> errorShown(activity));
        bodies.put(ART, "<html>not a feed</html>".getBytes(StandardCharsets.UTF_8));
        activity.findViewById(R.id.tryagain).performClick();
        // The second hit shows that retry fetched again; the HTML body must also end in the error
        // panel.
        waitUntil(() -> hits.get(ART) == 2 && errorShown(activity));
        bodies.put(ART, feed("/a.png", "/a.png"));
        activity.findViewById(R.id.tryagain).performClick();
        waitUntil(() -> items(activity) == 2);
        assertFalse(errorShown(activity));
    }

    @Test
    public void offlineShowsErrorPanelWithoutFetching() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = start();
        assertTrue(errorShown(activity));
        activity.findViewById(R.id.tryagain).performClick();
        assertTrue(errorShown(activity));
        // No entry in hits means neither the start nor the retry reached the server.
        assertNull(hits.get(ART));
    }

    @Test
    public void gifItemShowsOneColumnOfGifsWithRetry() throws Exception {
        MainActivity activity = start();
        select(activity, R.id.gif);
        assertHeader(activity, " GIFs DIY", "#d43d21");
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertTrue(fragment instanceof GIFs);
        // No GIF feed is served yet, so the tab first shows the error panel.
        waitUntil(() -> errorShown(activity));
        bodies.put(GIF, feed("/b.gif", "/b.gif"));
        activity.findViewById(R.id.tryagain).performClick();
        waitUntil(() -> items(activity) == 2);
        assertEquals(1, ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());
        Intent gif = tapFirst(activity);
        assertEquals(DisplayGIF.class.getName(), gif.getComponent().getClassName());
        assertEquals(base + "/b.gif", gif.getStringExtra("img"));
        assertEquals("n", gif.getStringExtra("name"));
    }

    /**
     * Compares the newest dialog just before and at the 40th second, and returns null when none
     * appeared in that last second; if the latest dialog at 39 s is still the latest at 40 s, the
     * prompt did not come.
     */
    AlertDialog rateDialogAfter40s() {
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == before ? null : dialog;
    }

    @Test
    public void ratePromptAfter40sUntilRated() {
        // A true value marks the prompt as still due.
        SPUtils.getInstance().put("key_nameratediy", true);
        AlertDialog dialog = rateDialogAfter40s();
        assertEquals("Like it,Rate it", shadowOf(dialog).getTitle().toString());
        // The positive button only dismisses, leaving the flag true so the prompt comes back on
        // the next start.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(SPUtils.getInstance().getBoolean("key_nameratediy", true));

        dialog = rateDialogAfter40s();
        // The negative button opens the store page and clears the flag, so the third start shows
        // no prompt.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=maa.diyideas"), store.getData());
        assertFalse(SPUtils.getInstance().getBoolean("key_nameratediy", true));
        assertNull(rateDialogAfter40s());
    }

    @Test
    public void aboutUsShowsLabelAndContactOpensInstagramElseBrowser() {
        MainActivity activity = start();
        select(activity, R.id.aboutus);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("DIY Ideas"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent app = shadowOf(activity).getNextStartedActivity();
        // With no resolver set up, the contact button targets the profile app by its package.
        assertEquals("com.instagram.android", app.getPackage());
        assertEquals(Uri.parse("https://www.instagram.com/sample_developer"), app.getData());

        // Without the app only a browser can open the address.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/sample_developer"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(browser, info);
        // checkActivities(true) makes starting an unresolvable intent fail, so the package-bound
        // intent cannot start and the code must fall back to the plain address.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        select(activity, R.id.aboutus);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The fallback intent names no package, leaving the choice to whatever resolves it.
        assertNull(opened.getPackage());
        assertEquals(browser.getData(), opened.getData());
    }

    @Test
    public void privacyPolicyOpensItsAddress() {
        MainActivity activity = start();
        select(activity, R.id.Privacy_Policy);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://studio.example/privacypolicy.html"), intent.getData());
    }

    @Test
    public void backClosesOpenDrawerBeforeLeaving() {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // The first back only closes the open drawer and leaves the activity running.
        activity.onBackPressed();
        slideClosed(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        // With the drawer closed, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
