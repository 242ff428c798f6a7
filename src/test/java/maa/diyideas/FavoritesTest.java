/*
 * Walks the favorites screen end to end under Robolectric. It opens the screen from the main
 * drawer and checks it empty, then rebuilds it after both favorite lists are seeded through
 * TinyDB. The seeded screen is checked for item counts, column counts, which entry comes first and
 * the extras a tap sends to the picture and GIF viewers, also after its list view is rebuilt.
 * LocalServer serves the images so Glide's loads stay on this machine, and Glide is torn down
 * after the test so its singleton does not carry into the next one.
 */
package maa.diyideas;

import static maa.diyideas.LocalServer.bodies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Arrays;

import maa.diyideas.Activities.DisplayDIY;
import maa.diyideas.Activities.DisplayGIF;
import maa.diyideas.Activities.FavoriteGIF_Pictures;
import maa.diyideas.Models.Post;
import maa.diyideas.Utils.TinyDB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    /**
     * The same application whose default preferences the activities read, so TinyDB writes made
     * here are seen by screens built afterwards.
     */
    Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /**
     * Laid out first because Robolectric creates no child views until the list is measured and
     * laid out.
     */
    static RecyclerView list(FavoriteGIF_Pictures activity) {
        return LocalServer.laidOut(activity.findViewById(R.id.rc));
    }

    static Intent tapFirst(FavoriteGIF_Pictures activity) {
        list(activity).getChildAt(0).performClick();
        // The intent the click started, or null when the tap started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void favoritesScreenShowsBothTabsNewestFirstAndOpensViewers() throws Exception {
        String base = LocalServer.start();
        bodies.put("/a.png", LocalServer.image("png"));
        bodies.put("/b.gif", LocalServer.image("gif"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.select(main, R.id.fav);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(FavoriteGIF_Pictures.class.getName(), opened.getComponent().getClassName());

        // Built before anything is stored, so the empty-state text must show.
        FavoriteGIF_Pictures empty = Robolectric.buildActivity(FavoriteGIF_Pictures.class, opened).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.favtext).getVisibility());

        TinyDB tinyDB = new TinyDB(app);
        // The second entry was appended last, yet the first tap opens it, which checks that the
        // newest favorite comes first; its empty name comes back as "Unknown.png". Both share the
        // path /a.png, which LocalServer serves whatever the query.
        tinyDB.putListObject("favdiy", new ArrayList<>(Arrays.asList(new Post(base + "/a.png", "Older"), new Post(base + "/a.png?new", ""))));
        tinyDB.putListObject("favdiygif", new ArrayList<>(Arrays.asList(new Post(base + "/b.gif", "tmp"))));
        // A fresh activity from the same intent, so it reads the lists just stored.
        FavoriteGIF_Pictures activity = Robolectric.buildActivity(FavoriteGIF_Pictures.class, opened).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.favtext).getVisibility());
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals(2, ((GridLayoutManager) list(activity).getLayoutManager()).getSpanCount());
        Intent picture = tapFirst(activity);
        assertEquals(DisplayDIY.class.getName(), picture.getComponent().getClassName());
        assertEquals(base + "/a.png?new", picture.getStringExtra("img"));
        assertEquals("fav", picture.getStringExtra("cat"));
        assertEquals("Unknown.png", picture.getStringExtra("name"));
        // After the fragment's view is rebuilt, the list must still hold both pictures.
        MainActivityTest.recreateView(activity);
        assertEquals(2, list(activity).getAdapter().getItemCount());

        activity.findViewById(R.id.diygif).performClick();
        // Idling runs the work the tab switch posted before the grid is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((GridLayoutManager) list(activity).getLayoutManager()).getSpanCount());
        Intent gif = tapFirst(activity);
        assertEquals(DisplayGIF.class.getName(), gif.getComponent().getClassName());
        assertEquals(base + "/b.gif", gif.getStringExtra("img"));
        assertEquals("tmp", gif.getStringExtra("name"));

        long now = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN is sent; the screen is expected to finish on that event alone.
        activity.findViewById(R.id.backbtn).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(activity.isFinishing());
    }
}
