/*
 * Robolectric tests of MainActivity against a local Tumblr API server fed from blog.json. The app
 * is launched fresh for each test, and its pager is driven by direct moves, synthetic touch
 * events, and menu or back presses. The pager holds one linear index: page 0 is the landing page,
 * pages 1 to 5 are carousel pages of four posts each, and pages 6 to 26 are gallery pages. After
 * each action, AppHost.settle runs the started services and the main looper so that the asserts
 * see the results.
 */
package com.melmefen.imagereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.melmefen.imagereader.client.components.MultiViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private AppHost host;
    private MainActivity activity;
    private MainAdapter adapter;
    private MultiViewPager pager;

    /**
     * Each test gets a new AppHost, which resets the app's static state and starts its own server.
     * AppHost.launch then waits until the adapter has posts.
     */
    @Before
    public void launch() throws Exception {
        host = new AppHost();
        activity = AppHost.launch();
        adapter = AppHost.adapter(activity);
        pager = AppHost.pager(activity);
    }

    /**
     * Stops the server that this test's host started in launch.
     */
    @After
    public void stop() {
        host.stop();
    }

    /**
     * Sends one event straight to the view's dispatchTouchEvent, so events sent to the pager pass
     * through MultiViewPager's filtering. The event is recycled because obtain takes it from a
     * pool.
     */
    static void touch(View view, int action, float x, float y, long time) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A down and an up 50 ms apart at the same point, with no movement in between.
     */
    public static void tap(View view) {
        long time = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 10, 10, time);
        touch(view, MotionEvent.ACTION_UP, 10, 10, time + 50);
    }

    /** A quick swipe over the pager from (x, y), upward when dy is negative, leftward when dx is. */
    private void swipe(float x, float y, float dx, float dy) throws Exception {
        // Four moves at quarter steps 10 ms apart, then the up at 50 ms. For a dy of -300, the
        // moves reach y - 75, -150, -225 and -300.
        long time = SystemClock.uptimeMillis();
        touch(pager, MotionEvent.ACTION_DOWN, x, y, time);
        for (int i = 1; i <= 4; i++) {
            touch(pager, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, time + 10 * i);
        }
        touch(pager, MotionEvent.ACTION_UP, x + dx, y + dy, time + 50);
        AppHost.settle(200);
    }

    private void swipeVertically(float dy) throws Exception {
        swipe(pager.getWidth() / 2f, pager.getHeight() / 2f, 0, dy);
    }

    /**
     * Fakes an ActionBarSherlock MenuItem with a dynamic proxy: getItemId returns id and every
     * other method returns null, so it suits handlers that read only the id.
     */
    void selectMenuItem(final int id) {
        MenuItem item = (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(),
                new Class<?>[] { MenuItem.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getItemId") ? id : null;
                    }
                });
        activity.onMenuItemSelected(0, item);
    }

    /**
     * Reads a TextView of the fragment at the current page. That fragment must already have its
     * view, which the settle after each move allows for.
     */
    private String shownText(int id) {
        return ((TextView) adapter.getFragmentAt(pager.getCurrentItem()).getView().findViewById(id)).getText().toString();
    }

    @Test
    public void launchEndsWithTheNewestPostsInTheCarousel() throws Exception {
        assertEquals(0, pager.getCurrentItem());
        assertEquals("imagereaderdemo", adapter.getBlog().getName());
        assertEquals(20, adapter.getPosts().size());
        // landing, five carousel pages of four posts, 21 gallery pages (one post has two photos)
        assertEquals(27, adapter.getCount());
        View carousel = adapter.getFragmentAt(1).getView();
        View text = carousel.findViewById(R.id.text1);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("Text post 1002", ((TextView) text.findViewById(R.id.carouselTextTitle)).getText().toString());
        assertEquals("Photo 1", ((TextView) carousel.findViewById(R.id.photo0)
                .findViewById(R.id.carouselImageCaption)).getText().toString());

        // the ad banner goes with its dismiss button
        activity.findViewById(R.id.dismissAds).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.adview).getVisibility());
    }

    @Test
    public void aTileTapShowsItsPostInTheGalleryAndUpAndBackReturn() throws Exception {
        // History goes 0, carousel page 1, the tile's gallery page 7, page 8, then up to 1. The
        // back presses below walk it in reverse: 8, 7, 1, 0, then the activity finishes.
        pager.moveToItem(1, "test");
        AppHost.settle(300);
        tap(adapter.getFragmentAt(1).getView().findViewById(R.id.carouselAnimator1));
        AppHost.settle(300);
        assertEquals(7, pager.getCurrentItem());
        assertEquals("Text post 1002", shownText(R.id.galleryTextTitle));

        pager.moveToItem(8, "test");
        AppHost.settle(300);
        // Up from gallery page 8 returns to carousel page 1, where the gallery was entered,
        // instead of stepping back one page.
        selectMenuItem(android.R.id.home);
        AppHost.settle(300);
        assertEquals(1, pager.getCurrentItem());

        activity.onBackPressed();
        assertEquals(8, pager.getCurrentItem());
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPhotoPostShowsItsPhotosInStoredOrder() throws Exception {
        // post 1005 (carousel page 2, gallery pages 10 and 11): its second photo's caption sorts first
        pager.moveToItem(10, "test");
        AppHost.settle(300);
        assertEquals("Photo 2", shownText(R.id.galleryCaption));
        assertEquals("And photo 3", ((TextView) adapter.getFragmentAt(11).getView()
                .findViewById(R.id.galleryCaption)).getText().toString());
        pager.moveToItem(2, "test");
        AppHost.settle(300);
        assertEquals("Photo 2", ((TextView) adapter.getFragmentAt(2).getView().findViewById(R.id.photo0)
                .findViewById(R.id.carouselImageCaption)).getText().toString());
    }

    @Test
    public void aGalleryPageRecreatedByTheSystemShowsItsPostAgain() throws Exception {
        // answer post 1010 is gallery page 16
        pager.moveToItem(16, "test");
        AppHost.settle(300);
        // recreate destroys the activity and builds a new one from saved state, so the pager must
        // be fetched again from the new controller.
        AppHost.controller.recreate();
        AppHost.settle(1000);
        MultiViewPager restored = AppHost.pager(AppHost.controller.get());
        TextView question = null;
        // Searches the pager's child views for the question view. Children without it give null,
        // and the loop goes on to the next child.
        for (int i = 0; i < restored.getChildCount() && question == null; i++) {
            question = (TextView) restored.getChildAt(i).findViewById(R.id.galleryAnswerQuestion);
        }
        assertEquals("What is post 1010?", question.getText().toString());
    }

    @Test
    public void aSwipePastTheEndOfARowTapsNothing() throws Exception {
        // Page 5 is the last carousel page, so getNextXChild(5) is 5 and a leftward drag is held
        // at its down x. Once past the touch slop the pager intercepts it, the tile under the
        // finger gets no tap, and the page stays 5.
        pager.moveToItem(5, "test");
        AppHost.settle(300);
        swipe(pager.getWidth() * 3 / 4f, pager.getHeight() / 4f, -pager.getWidth() / 2f, 0);
        assertEquals(5, pager.getCurrentItem());
    }

    @Test
    public void neighboursStopAtRowEndsAndCrossBetweenRows() throws Exception {
        // carousel pages 1..5, gallery pages 6..26
        assertEquals(5, adapter.getNextXChild(5));
        // Where there is no neighbour the index comes back unchanged: 6 is the first gallery page,
        // 26 the last, and 3 and 0 have no line in the asked direction.
        assertEquals(6, adapter.getPreviousXChild(6));
        assertEquals(26, adapter.getNextXChild(26));
        assertEquals(3, adapter.getPreviousYChild(3));
        assertEquals(0, adapter.getNextYChild(0));
        // carousel page 2 holds posts 4..7; post 4 (two photos) starts at gallery page 10
        assertEquals(10, adapter.getNextYChild(2));
        // Going up from 11, the second photo of that post, lands on carousel page 2, which holds
        // the post.
        assertEquals(2, adapter.getPreviousYChild(11));

        // vertical swipes move between the rows only when vertical movement is allowed
        pager.moveToItem(2, "test");
        AppHost.settle(300);
        // An upward swipe asks for getNextYChild. While vertical movement is disabled, as it is
        // before the preference below is set to false, the page stays 2.
        swipeVertically(-pager.getHeight() / 3f);
        assertEquals(2, pager.getCurrentItem());
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(PreferenceKeys.DISABLE_VERTICAL_MOVEMENT, false).commit();
        swipeVertically(-pager.getHeight() / 3f);
        assertEquals(10, pager.getCurrentItem());
        // A downward swipe uses getPreviousYChild(10) and returns to carousel page 2.
        swipeVertically(pager.getHeight() / 3f);
        assertEquals(2, pager.getCurrentItem());

        // the arrows shown on touch lead to the neighbours, then go
        touch(pager, MotionEvent.ACTION_DOWN, 10, 10, SystemClock.uptimeMillis());
        AppHost.settle(500);
        View down = activity.findViewById(R.id.layoutDown);
        assertEquals(View.VISIBLE, down.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hintDown).getVisibility());
        down.performClick();
        AppHost.settle(300);
        assertEquals(10, pager.getCurrentItem());
        // The arrow hides on its own after a delay, and 4 s of settling is enough for it to become
        // invisible.
        AppHost.settle(4000);
        assertEquals(View.INVISIBLE, down.getVisibility());
    }

    @Test
    public void theLastCarouselPageLoadsTheOlderPosts() throws Exception {
        // past the five seconds between two downloads
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        pager.moveToItem(5, "test");
        Intent update = null;
        Intent started;
        // Runs each started service in order and keeps the last intent seen. That intent must be
        // the update for older posts, starting at offset 20, the number of posts already loaded.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()) != null) {
            update = started;
            AppHost.runService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        }
        assertEquals("updateDatabase", update.getAction());
        assertEquals(20, update.getIntExtra("postsOffset", -1));
        // Waits up to about 5 s, in 100 ms settles, for the six older posts, 26 in all.
        for (int i = 0; i < 50 && adapter.getPosts().size() < 26; i++) {
            AppHost.settle(100);
        }
        assertEquals(26, adapter.getPosts().size());
        assertEquals(5, pager.getCurrentItem());

        // the second photo of the last post belongs to the last carousel page
        int lastPage = adapter.getCount() - 1;
        // 26 posts in fours need seven carousel pages, six full ones and one of two posts, so the
        // last gallery page goes up to carousel page 7.
        assertEquals(7, adapter.getPreviousYChild(lastPage));
    }
}
