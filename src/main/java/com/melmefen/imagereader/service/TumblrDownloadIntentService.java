/*
 * Runs background work on IntentService's worker thread, choosing among database init, database
 * update, update check with notification, single-photo download and bulk download by the intent's
 * action string. In onCreate it starts following the battery level through a broadcast receiver,
 * which onDestroy unregisters. The bulk download runs only when online, on Wi-Fi and with the
 * battery above half its scale. Before calling DownloadApi, the update check and the bulk download
 * put the configured blog short name and identifier into the intent as extras.
 */
package com.melmefen.imagereader.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.melmefen.imagereader.ImageReaderConfig;
import com.melmefen.imagereader.content.impl.DownloadStatus;
import com.melmefen.imagereader.content.impl.TumblrBlog;
import com.melmefen.imagereader.content.impl.TumblrHelper;
import com.melmefen.imagereader.content.impl.TumblrPhoto;
import com.melmefen.imagereader.content.impl.TumblrPost;
import com.melmefen.imagereader.utils.ConnectivityUtils;

import java.util.Calendar;
import java.util.List;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class TumblrDownloadIntentService extends IntentService
{

    private static String TAG = "TumblrDownloadIntentService";

    public static final String ACTION_INIT_DATABASE = "initDatabase";
    public static final String ACTION_UPDATE_DATABASE = "updateDatabase";

    public static final String ACTION_CHECK_FOR_UPDATE = "checkForUpdate";

    public static final String ACTION_DOWNLOAD_IMAGE = "downloadImage";

    public static final String ACTION_DOWNLOAD_ALL = "downloadAllImages";

    public static final String ACTION_DOWNLOAD_ALT_SIZE = "downloadAltSize";

    public static final int NEW_POST_NOTIFICATION_ID = 1;

    private static boolean DEBUG = false;

    /**
     * Written by the battery receiver and read in onHandleIntent on the worker thread, hence
     * volatile.
     */
    volatile int batterylevel;
    /**
     * Read once in onCreate; the receiver updates only the level.
     */
    int batteryScale;

    private BroadcastReceiver mBatInfoReceiver;

    public TumblrDownloadIntentService ()
    {
        super ("TumblrDownloadIntentService");
    }

    @Override
    public void onCreate ()
    {
        super.onCreate ();
        mBatInfoReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive (Context context, Intent intent)
            {
                batterylevel = intent.getIntExtra (BatteryManager.EXTRA_LEVEL, 0);
            }
        };
        // For ACTION_BATTERY_CHANGED, registerReceiver returns the current sticky broadcast, so
        // level and scale are known before any change arrives.
        Intent batteryIntent = registerReceiver (mBatInfoReceiver,
                new IntentFilter (Intent.ACTION_BATTERY_CHANGED));

        batterylevel = batteryIntent.getIntExtra (BatteryManager.EXTRA_LEVEL, 0);
        batteryScale = batteryIntent.getIntExtra (BatteryManager.EXTRA_SCALE, 100);

    }

    @Override
    public void onDestroy ()
    {
        // Releases the receiver registered in onCreate.
        unregisterReceiver (mBatInfoReceiver);
        super.onDestroy ();
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        // if this is not an update
        if (intent.getAction ().equals (ACTION_INIT_DATABASE))
        {
            // Uses the intent as received, so the caller supplies the blog extras.
            DownloadApi.initDatabase (this, intent);
        }

        // if this is an update
        else if (intent.getAction ().equals (ACTION_UPDATE_DATABASE))
        {
            if (DEBUG)
            {
                System.out.println ("starting update");
            }

            DownloadApi.updateDatabase (this, intent);

            if (DEBUG)
            {
                System.out.println ("finished update");
            }
        } else if (intent.getAction ().equals (ACTION_CHECK_FOR_UPDATE))
        {
            if (DEBUG)
            {
                System.out.println ("starting update");
            }

            // The configured blog names replace any blog extras the caller sent before the
            // database calls below read them.
            String blogShortName = ImageReaderConfig.getInstance ().getConfigurator ()
                    .getConfigBlogShortName ();
            String blogIdentifier = ImageReaderConfig.getInstance ().getConfigurator ()
                    .getConfigBlogName ();

            intent.putExtra (DownloadStatus.BUNDLE_ITEM_BLOG_SHORT_NAME, blogShortName);
            intent.putExtra (DownloadStatus.BUNDLE_ITEM_BLOG_IDENTIFIER, blogIdentifier);

            // Init runs first, so the update that may post a notification works on an initialised
            // database.
            DownloadApi.initDatabase (this, intent);

            DownloadApi.updateDatabaseAndPostNotification (this, intent);

            if (DEBUG)
            {
                System.out.println ("finished update");
            }
        }

        else if (intent.getAction ().equals (ACTION_DOWNLOAD_IMAGE))
        {
            ImageDownloader downloader = new ImageDownloader ();

            // The photo is found through the intent's data URI. Progress goes to the receiver
            // carried in the intent's extras.
            downloader.downloadImagesByPhotoUri (this, intent);
        } else if (intent.getAction ().equals (ACTION_DOWNLOAD_ALL))
        {
            // Drops history older than three hours, since 1000 × 60 × 60 × 3 = 10,800,000 ms. This
            // runs before the connectivity and battery check, so it happens even when the download
            // is skipped.
            TumblrHelper.cleanUpHistory (this, Calendar.getInstance()
                    .getTimeInMillis(), 1000l * 60l * 60l * 3l);

            if (DEBUG)
            {
                Log.d (TAG, "Triggering DOWNLOAD ALL");
            }

            // The battery test uses integer division. With a scale of 100, a level of 51 passes
            // and 50 fails; with a scale of 101, the limit is 50, so 51 passes.
            if ((ConnectivityUtils.isOnline(this)) && (ConnectivityUtils.isWifi(this))
                    && batterylevel > (batteryScale / 2))
            {
                if (DEBUG)
                {
                    Log.d (TAG, "Triggering DOWNLOAD ALL - going through with download");
                }

                String blogShortName = ImageReaderConfig.getInstance ().getConfigurator ()
                        .getConfigBlogShortName ();
                String blogIdentifier = ImageReaderConfig.getInstance ().getConfigurator ()
                        .getConfigBlogName ();

                intent.putExtra (DownloadStatus.BUNDLE_ITEM_BLOG_SHORT_NAME, blogShortName);
                intent.putExtra (DownloadStatus.BUNDLE_ITEM_BLOG_IDENTIFIER, blogIdentifier);

                // The database is initialised and updated first, so the post query below sees
                // current entries.
                DownloadApi.initDatabase (this, intent);

                DownloadApi.updateDatabase (this, intent);

                if (DEBUG)
                {
                    Log.d (TAG, "Triggering " + blogShortName);
                }

                TumblrBlog blog = TumblrHelper.queryForBlog (this, blogShortName);

                // Only the first 20 posts, starting at offset 0, are considered.
                List<TumblrPost> posts = TumblrHelper.queryForPostListWithLimitOffset (this, blog, 20, 0);

                // The downloader keeps no per-photo state, so one instance serves every photo.
                ImageDownloader downloader = new ImageDownloader ();

                if (posts != null && posts.size () > 0)
                {
                    for (TumblrPost post : posts)
                    {
                        // Only posts of type "photo" carry photos to fetch.
                        if (post.getType ().equals ("photo"))
                        {
                            List<TumblrPhoto> photos = post.getPhotos ();
                            if (photos != null && photos.size () > 0)
                            {
                                for (TumblrPhoto photo : photos)
                                {
                                    // Photos without an entry URI are skipped, because
                                    // downloadImages needs that URI.
                                    boolean canDownload = (photo != null) & (photo.getEntryUri() != null);

                                    // if this photo is available for download
                                    if (canDownload)
                                    {

                                        if (DEBUG)
                                        {
                                            Log.d (TAG, "Triggering DOWNLOAD ALL downloading " + photo.getEntryUri ());                           
                                        }
                                        // Every photo reuses this intent, so each download gets
                                        // its own visitor and bundle copied from the same extras
                                        // and reports to the same receiver.
                                        downloader.downloadImagesByPhotoUri (this, intent, photo);

                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            
        }
    }

}
