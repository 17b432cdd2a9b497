/*
 * Runs TumblrDownloadIntentService against an AppHost built on a temporary copy of a blog JSON
 * file, which a test may rewrite between runs. Each intent made by intent carries the blog's short
 * name and identifier. It also carries a ResultReceiver that appends the "event" int of every
 * result to events. run clears events first, so each check sees only the codes from the latest
 * run. The tests cover init, paged and changed updates, the notification from checkForUpdate, a
 * photo download through MainActivity and DataHandler, the image manager's state for a stored
 * photo, and init being cancelled.
 */
package com.melmefen.imagereader.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import com.melmefen.imagereader.AppHost;
import com.melmefen.imagereader.MainActivity;
import com.melmefen.imagereader.PreferenceKeys;
import com.melmefen.imagereader.client.components.DataHandler;
import com.melmefen.imagereader.client.components.ProgressDisplayer;
import com.melmefen.imagereader.content.impl.DownloadJob;
import com.melmefen.imagereader.content.impl.TumblrBlog;
import com.melmefen.imagereader.content.impl.TumblrFastHelper;
import com.melmefen.imagereader.content.impl.TumblrHelper;
import com.melmefen.imagereader.content.impl.TumblrPhoto;
import com.melmefen.imagereader.content.impl.TumblrPhotoAltSize;
import com.melmefen.imagereader.content.impl.TumblrPost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class TumblrDownloadIntentServiceTest {

    private Context context;
    private AppHost host;
    private File dataFile;
    private final List<Integer> events = new ArrayList<Integer>();

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The copy lets the update test rewrite the served JSON without touching the file under
        // AppHost.DATA.
        dataFile = File.createTempFile("blog", ".json");
        Files.copy(new File(AppHost.DATA, "blog.json").toPath(), dataFile.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        host = new AppHost(dataFile);
    }

    @After
    public void stopServer() {
        // Runs after each test: stops the host and removes the temporary copy.
        host.stop();
        dataFile.delete();
    }

    private Intent intent(String action, String blogIdentifier) {
        Intent intent = new Intent(context, TumblrDownloadIntentService.class);
        intent.setAction(action);
        intent.putExtra("blogShortName", "imagereaderdemo");
        intent.putExtra("blogIdentifier", blogIdentifier);
        // With a null Handler, ResultReceiver calls onReceiveResult on the thread that sends the
        // result, so events fills as the service runs.
        intent.putExtra("resultReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // A result without an "event" entry would be recorded as 0 by getInt.
                events.add(resultData.getInt("event"));
            }
        });
        return intent;
    }

    /** Starts the service as the app does and runs the intent. */
    private void run(Intent intent) {
        events.clear();
        AppHost.runService(intent);
    }

    private void init() {
        run(intent("initDatabase", "imagereaderdemo.tumblr.com"));
    }

    private void update(int offset) {
        Intent intent = intent("updateDatabase", "imagereaderdemo.tumblr.com");
        intent.putExtra("postsOffset", offset);
        run(intent);
    }

    private List<TumblrPost> localPosts() {
        return TumblrFastHelper.queryForPostListWithLimitOffset(context,
                TumblrHelper.queryForBlog(context, "imagereaderdemo"), 50, 0);
    }

    @Test
    public void initCreatesTheBlogOnce() {
        init();
        // A first init ends with event 24 and a second init ends with 30. The blog is therefore
        // created only once, and its title and post count come from the served JSON.
        assertEquals(24, (int) events.get(events.size() - 1));
        TumblrBlog blog = TumblrHelper.queryForBlog(context, "imagereaderdemo");
        assertEquals("Image Reader Demo", blog.getTitle());
        assertEquals(26, blog.getPosts());
        init();
        assertEquals(30, (int) events.get(events.size() - 1));
    }

    @Test
    public void updatePagesThroughThePostsAndUpdatesChangedOnes() throws Exception {
        init();
        update(0);
        // An update from offset 0 must report event 38 on the way and end with 33.
        assertTrue(events.contains(38));
        assertEquals(33, (int) events.get(events.size() - 1));
        List<TumblrPost> posts = localPosts();
        // One update stores a page of 20 posts, newest first, starting at id 1001.
        assertEquals(20, posts.size());
        assertEquals(1001, posts.get(0).getId());
        // The served data puts posts with two photos, two dialogues and two video players at
        // indices 4, 6 and 8.
        assertEquals(2, posts.get(4).getPhotos().size());
        assertEquals(2, posts.get(6).getDialogues().size());
        assertEquals(2, posts.get(8).getVideoPlayers().size());
        assertEquals("cats", posts.get(0).getTags().get(0).getTag());

        // Offset 20 fetches the remaining 6, so 20 + 6 gives the blog's 26 posts.
        update(20);
        assertEquals(26, localPosts().size());

        // A repeat update over unchanged data must report event 36.
        update(0);
        assertTrue(events.contains(36));
        String json = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        // This changes post 1002's title in the served copy. The next update must report 39 and
        // store the new title without adding rows, so the count stays 26.
        Files.write(dataFile.toPath(), json.replace("Text post 1002", "Text post 1002, changed")
                .getBytes(StandardCharsets.UTF_8));
        update(0);
        assertTrue(events.contains(39));
        // Index 1 is post 1002, the second newest.
        assertEquals("Text post 1002, changed", localPosts().get(1).getTitle());
        assertEquals(26, localPosts().size());
    }

    @Test
    public void checkForUpdatePostsANotification() {
        // This intent carries none of the extras or the receiver that intent() adds, yet it must
        // still store 20 posts and post exactly one notification.
        Intent intent = new Intent(context, TumblrDownloadIntentService.class);
        intent.setAction("checkForUpdate");
        run(intent);
        assertEquals(20, localPosts().size());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void aPhotoDownloadStoresEverySizeAndEnds() throws Exception {
        // The preference is committed before the activity launches.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PreferenceKeys.OFFLINE_IS_PRIVATE, true).commit();
        MainActivity activity = AppHost.launch();
        TumblrPhoto photo = AppHost.adapter(activity).getPosts().get(0).getPhotos().get(0);
        final List<String> completed = new ArrayList<String>();
        ProgressDisplayer displayer = new ProgressDisplayer() {
            @Override
            public void onJobProgress(DownloadJob job, Uri uri, int progress, int total, Bundle data) {
            }

            @Override
            public void onJobComplete(DownloadJob job, Uri uri, Bundle data) {
                completed.add(job.getJobType());
            }

            @Override
            public void onJobCancelled(DownloadJob job, Uri uri, Bundle data) {
            }
        };
        // The displayer is registered before the download starts, so onJobComplete records the job
        // type.
        DataHandler.getInstance().registerProgressDisplayer(displayer);
        activity.downloadPhoto(photo);
        AppHost.settle(300);
        // Exactly one job completed, and it was "downloadImage".
        assertEquals(Arrays.asList("downloadImage"), completed);

        TumblrPhoto stored = new TumblrPhoto();
        TumblrHelper.queryForContent(context, photo.getEntryUri(), stored);
        List<TumblrPhotoAltSize> sizes = new ArrayList<TumblrPhotoAltSize>(stored.getAlt_sizes());
        sizes.add(stored.getOriginal_size());
        // This photo has two alt sizes plus its original, making 3 in all.
        assertEquals(3, sizes.size());
        for (TumblrPhotoAltSize size : sizes) {
            assertNotNull(size.getLocal_file_uri());
            // The file name is the last path segment of the URL. The stored bytes, read through
            // the resolver at the local URI, must equal the file of that name under DATA/img.
            String name = size.getUrl().substring(size.getUrl().lastIndexOf('/') + 1);
            assertArrayEquals(Files.readAllBytes(new File(AppHost.DATA, "img/" + name).toPath()),
                    read(context.getContentResolver().openInputStream(size.getLocal_file_uri())));
        }
    }

    @Test
    public void theImageManagerTakesAStoredPhotoWithoutACarouselFit() throws Exception {
        // The size has a local file but no remote URL, and it serves as both the only alt size and
        // the original.
        TumblrPhotoAltSize large = new TumblrPhotoAltSize();
        large.setWidth(1280);
        large.setHeight(1280);
        large.setLocal_file_uri(Uri.fromFile(dataFile));
        TumblrPhoto photo = new TumblrPhoto();
        photo.setAlt_sizes(Arrays.asList(large));
        photo.setOriginal_size(large);
        TumblrImageManager manager = new TumblrImageManager();
        manager.handlePhoto(context, photo, 1080, 1920, 100, 100);
        // For this photo the manager marks a carousel download as needed, still marks the original
        // as ready, and shows the original's local URI in the carousel.
        assertTrue(manager.carouselImageDownloadNeeded.get(photo));
        assertTrue(manager.originalImageReady.get(photo));
        assertEquals(Uri.fromFile(dataFile), manager.uriToDisplayInCarousel.get(photo));
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, then closes it.
     */
    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void offlineOrUnknownBlogCancelsTheInit() {
        AppHost.setNetwork(false, false);
        init();
        // With the network off, init ends with event 25. With the network back but an unknown
        // blog, it ends with 26.
        assertEquals(25, (int) events.get(events.size() - 1));

        AppHost.setNetwork(true, true);
        run(intent("initDatabase", "nosuchblog.tumblr.com"));
        assertEquals(26, (int) events.get(events.size() - 1));
    }
}
