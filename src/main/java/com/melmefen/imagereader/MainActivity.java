/*
 * Shows one configured blog as a pager of fragments: a landing page at index 0, a carousel of
 * posts, and gallery pages with one per post, all built from posts read from the local database.
 * Reaching index 0 or the last carousel or gallery page calls downloadAPI. That method queues an
 * init job and an update job on a download intent service and runs a fake progress bar until the
 * service reports back through onJobProgress, onJobComplete or onJobCancelled. Completion starts
 * UpdateViewAsyncTask, which re-reads the database and trims caches off the UI thread, then
 * rebinds the adapter, refreshes each live fragment and restores the gallery position. Touches,
 * arrow clicks and refreshes keep TaskDismissArrows running, which shows direction arrows until
 * ARROW_DISMISS_DELAY passes with no input. The lifecycle methods manage the connectivity
 * receiver, the update-check alarm, the ad banner and the analytics session.
 */
package com.melmefen.imagereader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.melmefen.imagereader.client.carousel.CarouselItemClickActionListener;
import com.melmefen.imagereader.client.carousel.CarouselPostsFragment;
import com.melmefen.imagereader.client.components.DataHandler;
import com.melmefen.imagereader.client.components.MultiViewPager;
import com.melmefen.imagereader.client.components.ProgressDisplayer;
import com.melmefen.imagereader.client.gallery.GalleryAnswerFragment;
import com.melmefen.imagereader.client.gallery.GalleryAudioFragment;
import com.melmefen.imagereader.client.gallery.GalleryChatFragment;
import com.melmefen.imagereader.client.gallery.GalleryLinkFragment;
import com.melmefen.imagereader.client.gallery.GalleryPhotoFragment;
import com.melmefen.imagereader.client.gallery.GalleryQuoteFragment;
import com.melmefen.imagereader.client.gallery.GalleryTextFragment;
import com.melmefen.imagereader.client.gallery.GalleryVideoFragment;
import com.melmefen.imagereader.client.landing.LandingPageFragment;
import com.melmefen.imagereader.content.images.CachedFilesContentProvider;
import com.melmefen.imagereader.content.impl.DownloadJob;
import com.melmefen.imagereader.content.impl.DownloadStatus;
import com.melmefen.imagereader.content.impl.TumblrBlog;
import com.melmefen.imagereader.content.impl.TumblrFastHelper;
import com.melmefen.imagereader.content.impl.TumblrHelper;
import com.melmefen.imagereader.content.impl.TumblrPhoto;
import com.melmefen.imagereader.content.impl.TumblrPost;
import com.melmefen.imagereader.service.TumblrDownloadIntentService;
import com.melmefen.imagereader.utils.AsyncTaskCompat;
import com.melmefen.imagereader.utils.ConnectivityUtils;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mopub.mobileads.MoPubView;

import java.io.File;
import java.util.List;
import java.util.Stack;

/**
 * The activity is also the adapter's carousel click listener, the pager's size and page listener,
 * and the progress displayer for download jobs.
 */
public class MainActivity extends SherlockFragmentActivity implements
		CarouselItemClickActionListener, MultiViewPager.OnSizeChangeListener,
		MultiViewPager.OnPageChangeListener, ProgressDisplayer {

	/**
	 * Static and set in onCreate only when an analytics property id is configured; while it is
	 * null, every session, version and trackPageView step is skipped.
	 */
	private static GoogleAnalyticsTracker analytics;

	/**
	 * Milliseconds the arrows stay up after the last touch, arrow click or refresh; each of these
	 * sets nextDismiss to now plus this value.
	 */
	static final long ARROW_DISMISS_DELAY = 3000;
	/**
	 * Sleep between arrow refresh rounds, so one touch with the 3000 ms delay gives about 60
	 * rounds before the arrows are hidden.
	 */
	static final long ARROW_DISMISS_TASK_PERIOD = 50;
	
	static final int DISPLAY_HINT = 0;
	static final int HIDE_HINT = 1;
	static final int CHANGE_HINT = 2;
	
	private static String TAG = "MainActivity";

	private static final boolean DEBUG = true;
	private static final boolean DOWNLOAD_SERVICE_ENABLED = false;

	/**
	 * Written only by sizeOfMultiViewPagerChanged and left at 0 until the pager first reports a
	 * size.
	 */
	public static int WIDTH_OF_PAGER = 0;
	public static int HEIGHT_OF_PAGER = 0;

	/**
	 * Static job id counter, so ids keep rising across activity instances; each downloadAPI call
	 * takes two ids and each downloadPhoto call takes one.
	 */
	private static long lastjob = 0;
	private MainAdapter adapter;

	private GestureDetector gestureDetector;
	private ResultReceiver resultReceiver;
	private BroadcastReceiver networkStateReceiver;
	private MultiViewPager pager;
	private ViewGroup mainContainer;
	private ImageView scrollUp;
	private ImageView scrollDown;
	private ImageView scrollLeft;
	private ImageView scrollRight;
	private ImageView scrollUpHint;
	private ImageView scrollDownHint;
	private ImageView scrollLeftHint;
	private ImageView scrollRightHint;
	private ImageView dismissButton;
	private View layoutUp;
	private View layoutDown;
	private View layoutLeft;
	private View layoutRight;
	/**
	 * Pager positions visited, with the current one on top; used only when the stay-in-app-on-back
	 * preference is set.
	 */
	private Stack<Integer> backstack;

	private MoPubView mAdView;
	/**
	 * Guards register and unregister calls, since onStart, onResume, onStop, onPause and onDestroy
	 * all touch the same receiver.
	 */
	boolean networkStateReceiverRegistered = false;
	boolean isWifi = false;
	boolean isOnline = false;

	/**
	 * Page size for downloads and for local queries; the view reads queryOffset + querySize posts
	 * from offset 0, so after an offset of 20 it holds up to 40 posts.
	 */
	int querySize = 20;
	/**
	 * Set from the service's result bundle in onJobComplete, so the next archive request starts at
	 * queryOffset + querySize.
	 */
	int queryOffset = 0;

	boolean arrowsVisible = false;

	/**
	 * Uptime in ms before which onPageSelected starts no download; downloadAPI sets it to now +
	 * 5000, and a wifi connection resets it to 0.
	 */
	private long nextDownloadPossible = 0;
	/**
	 * Set by downloadAPI and downloadAllPhotos; cleared when an init or update job ends, completes
	 * or is cancelled, or by the 30 s fallback in onPageSelected.
	 */
	private boolean downloadInProgress = false;
	private long downloadJobId = 0;

	/**
	 * Shared by the fake progress task's background loop and the UI callbacks; true ends the loop
	 * and makes the next progress tick reset the bar.
	 */
	boolean isDone = false;
	private Toast toast;

	/**
	 * Position and scale of the fake progress bar; a tick adds 1 to currentProgress, and
	 * onJobProgress can rescale currentEnd.
	 */
	float currentProgress = 0;
	float currentEnd = 100;
	/**
	 * realProgress is the service's progress/end ratio and displayedProgress is
	 * currentProgress/currentEnd; both return to 0 on every reset.
	 */
	float displayedProgress = 0;
	float realProgress = 0;
	/**
	 * Number of image jobs queued by the last downloadAllPhotos call.
	 */
	int expectedImagesEnd = 0;

	/**
	 * Created in onCreate on the UI thread, so work posted to it and the result receiver built on
	 * it run there.
	 */
	private Handler guiThreadHandler;
	/**
	 * Ensures only one TaskDismissArrows runs at a time; onPostExecute clears it.
	 */
	boolean isTaskDismissArrowsLaunched = false;
	/**
	 * Uptime deadline for hiding the arrows; it is pushed forward while TaskDismissArrows runs,
	 * which keeps that task looping.
	 */
	long nextDismiss = 0;
	/**
	 * Both versions are read only in onResume while analytics is active; firstRun and firstRunEver
	 * depend on them.
	 */
	private String lastVersion;
	private String thisVersion;

	/**
	 * One reusable listener per direction; TaskDismissArrows rewrites its target each round, and
	 * the arrow, its hint and its tap area share it.
	 */
	private final OnArrowClick leftArrowClickListener = new OnArrowClick();
	private final OnArrowClick rightArrowClickListener = new OnArrowClick();
	private final OnArrowClick upArrowClickListener = new OnArrowClick();
	private final OnArrowClick downArrowClickListener = new OnArrowClick();

	@Override
	public void onCreate(Bundle icicle) {
		if (DEBUG) {
			Log.d(TAG, "ON CREATE CALLED!!!!");
		}
		// The theme is set before super.onCreate so the window is created with the Sherlock theme.
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(icicle);
		// requestWindowFeature must come before setContentView; FEATURE_PROGRESS enables the
		// window progress bar used by updateProgress.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		// The ad layout is chosen here; mAdView, dismissButton and mainContainer are looked up
		// only in the ad case, so they stay null without ads.
		boolean shouldDisplayAd = ImageReaderConfig.getInstance()
				.getConfigurator().isAdsActive();
		if (shouldDisplayAd) {
			setContentView(R.layout.mainactivity);
		} else {
			setContentView(R.layout.mainactivitynoads);
		}
		getSherlock().getActionBar().setHomeButtonEnabled(true);

		guiThreadHandler = new Handler();

		// This receiver is attached to every job intent in downloadAPI and downloadPhoto, so the
		// service can report back through it.
		resultReceiver = DataHandler.getInstance()
				.newResultReceiver(guiThreadHandler);

		pager = (MultiViewPager) findViewById(R.id.multiViewPager1);

		adapter = new MainAdapter(getSupportFragmentManager());

		// The adapter is both the page source and the per-line child calculator, so both links are
		// wired before any page is placed. The offscreen limit starts at 1 and may later be
		// lowered by halveOffScreenPageLimit.
		pager.setOnSizeChangedListener(this);
		adapter.setCarouselActionListener(this);
		pager.setChildsPerLineCalculator(adapter);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);
		adapter.setOffscreenPageLimit(1, pager);

		scrollUp = (ImageView) findViewById(R.id.buttonUp);
		scrollDown = (ImageView) findViewById(R.id.buttonDown);
		scrollLeft = (ImageView) findViewById(R.id.buttonLeft);
		scrollRight = (ImageView) findViewById(R.id.buttonRight);

		scrollUpHint = (ImageView) findViewById(R.id.hintUp);
		scrollDownHint = (ImageView) findViewById(R.id.hintDown);
		scrollLeftHint = (ImageView) findViewById(R.id.hintLeft);
		scrollRightHint = (ImageView) findViewById(R.id.hintRight);

		layoutUp = findViewById(R.id.layoutUp);
		layoutDown = findViewById(R.id.layoutDown);
		layoutLeft = findViewById(R.id.layoutLeft);
		layoutRight = findViewById(R.id.layoutRight);

		// The arrows, hints and tap areas all start hidden and unclickable; only TaskDismissArrows
		// shows them.
		layoutUp.setVisibility(View.INVISIBLE);
		layoutUp.setClickable(false);

		layoutDown.setVisibility(View.INVISIBLE);
		layoutDown.setClickable(false);

		layoutLeft.setVisibility(View.INVISIBLE);
		layoutLeft.setClickable(false);

		layoutRight.setVisibility(View.INVISIBLE);
		layoutRight.setClickable(false);

		scrollUp.setVisibility(View.INVISIBLE);
		scrollUp.setClickable(false);
		
		scrollDown.setVisibility(View.INVISIBLE);
		scrollDown.setClickable(false);
		
		scrollLeft.setVisibility(View.INVISIBLE);
		scrollLeft.setClickable(false);
		
		scrollRight.setVisibility(View.INVISIBLE);
		scrollRight.setClickable(false);

		
		
		scrollUpHint.setVisibility(View.INVISIBLE);
		scrollUpHint.setClickable(false);
		
		scrollDownHint.setVisibility(View.INVISIBLE);
		scrollDownHint.setClickable(false);
		
		scrollLeftHint.setVisibility(View.INVISIBLE);
		scrollLeftHint.setClickable(false);
		
		scrollRightHint.setVisibility(View.INVISIBLE);
		scrollRightHint.setClickable(false);

		// The listener returns false, so the pager still handles the swipe while the touch keeps
		// the arrows visible.
		pager.setOnTouchListener(new PagerArrowTouchListener());

		// Seeding the stack with 0 makes Back from the landing page pop that entry, find the stack
		// empty and leave through super.onBackPressed.
		if (PreferenceKeys.shouldStayInAppOnBack(this)) {
			if (backstack == null) {
				backstack = new Stack<Integer>();
			}
			if (backstack.empty()) {
				backstack.push(0);
			}
		}

		// Listen for changes in network connectivity
		networkStateReceiver = new BroadcastReceiver() {
			// Wifi clears the download throttle so the next page selection can fetch at once;
			// going online with ads active reloads the banner.
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(
						ConnectivityManager.CONNECTIVITY_ACTION)) {
					isWifi = ConnectivityUtils.isWifi(MainActivity.this);
					isOnline = ConnectivityUtils.isOnline(MainActivity.this);
					if (isWifi) {
						nextDownloadPossible = 0;
					}

					if (isOnline
							&& ImageReaderConfig.getInstance()
									.getConfigurator().isAdsActive()) {
						if (mAdView != null) {
							mAdView.loadAd();
						}
					}
				}
			}
		};

		// Set up the ad banner and its dismiss button

		if (shouldDisplayAd) {
			mAdView = (MoPubView) findViewById(R.id.adview);
			String adUnitId = ImageReaderConfig.getInstance().getConfigurator()
					.getAppUnitId();
			mAdView.setAdUnitId(adUnitId); 
			mAdView.setClickable(true);
			dismissButton = (ImageView) findViewById(R.id.dismissAds);
			mainContainer = (ViewGroup) findViewById(R.id.mainContainer);
			dismissButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Hides both the banner and its dismiss button and requests a new layout so
					// the content can use the freed space; onResume shows them again.
					guiThreadHandler.post(new Runnable() {

						@Override
						public void run() {
							dismissButton.setVisibility(View.GONE);
							mAdView.setVisibility(View.GONE);
							mainContainer.requestLayout();
						}
					});
				}
			});
		}

		// The rating prompt runs only on market builds.
		boolean isOnMarket = ImageReaderConfig.getInstance().getConfigurator()
				.isOnMarket();
		if (isOnMarket) {
			String appName = ImageReaderConfig.getInstance().getConfigurator()
					.getAppName(this);
			AppRater.app_launched(this, appName, getPackageName());
		}
		String analyticsId = ImageReaderConfig.getInstance().getConfigurator()
				.getGoogleAnalyticsPropertyId();
		// Only the tracker instance is taken here; its session starts in onResume and stops in
		// onPause or onDestroy.
		if (analyticsId != null) {
			analytics = GoogleAnalyticsTracker.getInstance();
		}
	}

	/**
	 * Integer halving, so a limit of 5 becomes 2 and a limit of 1 becomes 0.
	 */
	public void halveOffScreenPageLimit() {
		int newOffScreen = adapter.getOffscreenPageLimit() / 2;
		forceOffscreenPageLimit(newOffScreen);
	}

	/**
	 * Applies the new limit, then posts a refresh with no animation; the serial executor keeps
	 * refreshes in the order they were queued.
	 */
	public void forceOffscreenPageLimit(int newOffScreen) {
		adapter.setOffscreenPageLimit(newOffScreen, pager);
		guiThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				new UpdateViewAsyncTask(false)
						.executeOnSerialExecutorCompat(new Void[] { null });
			}
		});

	}

	/**
	 * Market builds inflate a menu different from the one other builds inflate.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		boolean isOnMarket = ImageReaderConfig.getInstance().getConfigurator()
				.isOnMarket();
		if (isOnMarket) {
			inflater.inflate(R.menu.mainmenu, menu);
		} else {
			inflater.inflate(R.menu.mainmenu_nomarket, menu);
		}
		return true;
	}

	public void onGroupItemClick(MenuItem item) {

	}

	/**
	 * Every branch except "open in browser", which returns true, falls through to
	 * super.onMenuItemSelected.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == R.id.itemOpenInBrowser) {
			System.out.println("open in browser clicked");
			// In a gallery page the pager index is mapped to a post index and that post's URL is
			// opened; otherwise the blog's own address is used.
			int currentPosition = pager.getCurrentItem();
			if (adapter.isInGallery(currentPosition)
					&& adapter.getPosts() != null) {
				int postIndex = adapter
						.getPostIndexByFragmentIndex(currentPosition);
				TumblrPost post = adapter.getPosts().get(postIndex);
				trackPageView(this, "gallery/" + post.getId()
						+ "/openInBrowser", true);
				Intent goToBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(post.getPost_url()));
				startActivity(goToBrowser);
			} else {

				TumblrBlog blog = adapter.getBlog();
				if (blog != null) {
					trackPageView(this, "openInBrowser", true);
					Intent goToBrowser = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://" + blog.getName()
									+ ".tumblr.com"));
					startActivity(goToBrowser);
				}
			}
			return true;
		} else if (item.getItemId() == R.id.itemRate) {
			// The market link is opened only on market builds, using this package's name.
			boolean isOnMarket = ImageReaderConfig.getInstance()
					.getConfigurator().isOnMarket();
			if (isOnMarket) {
				trackPageView(this, "rateOnMarket", true);
				Intent goToMarket = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id="
								+ getApplicationContext().getPackageName()));
				startActivity(goToMarket);
			}
		} else if (item.getItemId() == R.id.itemShare) {

			String subject;
			String text;

			// Shares the current post's title and text while in the gallery, and the blog's
			// otherwise, tracking a different page for each.
			int currentPosition = pager.getCurrentItem();
			if (adapter.isInGallery(currentPosition)
					&& adapter.getPosts() != null) {
				int postIndex = adapter
						.getPostIndexByFragmentIndex(currentPosition);
				TumblrPost post = adapter.getPosts().get(postIndex);
				Uri uri = Uri.parse(post.getPost_url());
				subject = ImageReaderConfig.getInstance().getConfigurator()
						.getPageShareTitle(this, uri);
				text = ImageReaderConfig.getInstance().getConfigurator()
						.getPageShareText(this, uri);

				trackPageView(this, "gallery/" + post.getId() + "/share", true);
			} else {

				subject = ImageReaderConfig.getInstance().getConfigurator()
						.getBlogShareTitle(this);
				text = ImageReaderConfig.getInstance().getConfigurator()
						.getBlogShareText(this);

				trackPageView(this, "shareBlog", true);
			}

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(Intent.createChooser(sharingIntent,
					getString(R.string.dialogChoseIntentShareWith)));
		} else if (item.getItemId() == R.id.itemShareApp) {
			// Share app
			String subject = ImageReaderConfig.getInstance().getConfigurator()
					.getAppShareTitle(this);
			String text = ImageReaderConfig.getInstance().getConfigurator()
					.getAppShareText(this);

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
			trackPageView(this, "shareApp", true);
			startActivity(Intent.createChooser(sharingIntent,
					getString(R.string.dialogChoseIntentShareWith)));

		} else if (item.getItemId() == R.id.itemReload) {
			// Reload only moves to index 0; onPageSelected(0) then fetches the newest posts if the
			// throttle and in-progress flag allow it.
			pager.moveToItem(0, "hit refresh");
		} else if (item.getItemId() == android.R.id.home) {
			// Home in the gallery goes up to the previous-Y child of the current page; elsewhere
			// it goes to the landing page.
			int currentPosition = pager.getCurrentItem();
			if (adapter.isInGallery(currentPosition)
					&& adapter.getPosts() != null) {
				// go back to carousel root
				int up = adapter.getPreviousYChild(currentPosition);
				pager.moveToItem(up, "presed up");
			} else {
				pager.moveToItem(0, "pressed home");
			}
		} else if (item.getItemId() == R.id.itemNotice) {
			trackPageView(this, "disclaimer", true);
			Intent intentNotice = ImageReaderConfig.getInstance()
					.getConfigurator()
					.getStartNoticeIntent(getApplicationContext());
			startActivity(intentNotice);
		} else if (item.getItemId() == R.id.itemPreferences) {
			Intent intentPreferences = ImageReaderConfig.getInstance()
					.getConfigurator()
					.getStartPreferencesIntent(getApplicationContext());
			startActivity(intentPreferences);
		} else if (item.getItemId() == R.id.itemViewOnCovery) {
			// A null link leaves the item doing nothing.
			String url = ImageReaderConfig.getInstance().getConfigurator()
					.getViewOnCoveryLink(this);
			if (url != null) {
				Uri uri = Uri.parse(url);
				Intent intentCovery = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intentCovery);
			}
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Stops progress callbacks, the receiver and the analytics session while in the background;
	 * onResume restarts all three.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		DataHandler.getInstance().unregisterProgressDisplayer(this);
		if (networkStateReceiverRegistered) {
			unregisterReceiver(networkStateReceiver);
			networkStateReceiverRegistered = false;
		}
		if (analytics != null) {
			analytics.stopSession();
		}
	}

	/**
	 * Repeats the onPause clean-up under the same guards; the ad view is destroyed only when ads
	 * are active, matching the lookup in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DataHandler.getInstance().unregisterProgressDisplayer(this);
		if (networkStateReceiverRegistered) {
			unregisterReceiver(networkStateReceiver);
			networkStateReceiverRegistered = false;
		}
		if (analytics != null) {
			analytics.stopSession();
		}
		if (ImageReaderConfig.getInstance().getConfigurator().isAdsActive()) {
			mAdView.destroy();
		}
	}

	/**
	 * Registers the connectivity receiver; the flag stops onResume from registering it a second
	 * time.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (!networkStateReceiverRegistered) {
			IntentFilter filter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(networkStateReceiver, filter);
			networkStateReceiverRegistered = true;
		}
	}

	/**
	 * The receiver is unregistered before super.onStop runs.
	 */
	@Override
	protected void onStop() {
		if (networkStateReceiverRegistered) {
			unregisterReceiver(networkStateReceiver);
			networkStateReceiverRegistered = false;
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Passes the current pager size before posts are set; the size may be 0 if the pager has
		// not been laid out yet.
		adapter.onResize(pager.getWidth(), pager.getHeight());

		DataHandler.getInstance().registerProgressDisplayer(this);

		String configBlogShortName = ImageReaderConfig.getInstance()
				.getConfigurator().getConfigBlogShortName();
		TumblrBlog localBlog = TumblrHelper.queryForBlog(this,
				configBlogShortName);

		// Reads the newest queryOffset + querySize posts, so a first resume with offset 0 loads up
		// to 20.
		List<TumblrPost> posts = TumblrFastHelper.queryForPostListWithLimitOffset(
				this, localBlog, queryOffset + querySize, 0);

		pager.setChildsPerLineCalculator(adapter);
		adapter.setPosts(posts, pager);

		isWifi = ConnectivityUtils.isWifi(this);
		isOnline = ConnectivityUtils.isOnline(this);
		if (!networkStateReceiverRegistered) {
			IntentFilter filter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(networkStateReceiver, filter);
			networkStateReceiverRegistered = true;
		}

		// The landing page gets blog info only when the blog and at least one post exist locally.
		if (localBlog != null && posts != null && posts.size() > 0) {
			updateBlogInfoFragment(localBlog, posts);
		}

		// A second, asynchronous pass repeats the query and also runs cache clean-up before
		// refreshing the fragments.
		new UpdateViewAsyncTask(false).executeOnSerialExecutorCompat(new Void[] { null });

		Class<?> clazz = ImageReaderConfig.getInstance().getConfigurator()
				.getDownloadIntentServiceClass();
		// Any repeating download-all alarm is cancelled on each resume; the cancel matches by the
		// same action, class and request code 0.
		Intent downloadAllIntent = new Intent(TumblrDownloadIntentService.ACTION_DOWNLOAD_ALL,
				null, this, clazz);
		PendingIntent downloadAllPendingIntent = PendingIntent.getService(this, 0,
				downloadAllIntent, 0);
		AlarmManager downloadAllAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		downloadAllAlarmManager.cancel(downloadAllPendingIntent);

		// With notifications on, an inexact RTC alarm runs the update check every times[0] ms from
		// times[1]. With them off, the same intent's alarm is cancelled.
		if (PreferenceKeys.isNotificationsEnabled(this)) {
			clazz = ImageReaderConfig.getInstance().getConfigurator()
					.getDownloadNotificationIntentServiceClass();
			if (clazz != null) {
				Intent intent = new Intent(
						TumblrDownloadIntentService.ACTION_CHECK_FOR_UPDATE, null,
						this, clazz);
				PendingIntent pendingIntent = PendingIntent.getService(this, 0,
						intent, 0);
				AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				long[] times = PreferenceKeys.getNotificationFrequency(this);
				long interval = times[0];
				long timestampstart = times[1];
				alarmManager.setInexactRepeating(AlarmManager.RTC,
						timestampstart, interval, pendingIntent);
			}
		} else {
			clazz = ImageReaderConfig.getInstance().getConfigurator()
					.getDownloadNotificationIntentServiceClass();
			if (clazz != null) {
				Intent intent = new Intent(
						TumblrDownloadIntentService.ACTION_CHECK_FOR_UPDATE, null,
						this, clazz);
				PendingIntent pendingIntent = PendingIntent.getService(this, 0,
						intent, 0);
				AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);
			}
		}
		boolean shouldDisplayAd = ImageReaderConfig.getInstance()
				.getConfigurator().isAdsActive();
		// The banner is shown again on each resume, even if it was dismissed earlier.
		if (shouldDisplayAd) {
			dismissButton.setVisibility(View.VISIBLE);
			mAdView.setVisibility(View.VISIBLE);
			mainContainer.requestLayout();
		}

		// The stored version is read before the current one overwrites it, so firstRun compares
		// the previous run with this one. A missing key gives "", and a lookup failure stores "?".
		if (analytics != null) {
			final SharedPreferences wmbPreference = PreferenceManager
					.getDefaultSharedPreferences(this);
			lastVersion = wmbPreference.getString(PreferenceKeys.VERSION_KEY, "");

			Log.d(TAG, "lastVersion: " + lastVersion);
			try {
				thisVersion = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				thisVersion = "?";
				Log.e(TAG, "could not get version name from manifest!");
				e.printStackTrace();
			}
			Log.d(TAG, "appVersion: " + thisVersion);
			SharedPreferences.Editor editor = wmbPreference.edit();
			editor.putString(PreferenceKeys.VERSION_KEY, thisVersion);
			editor.commit();


			analytics.startNewSession(ImageReaderConfig.getInstance()
					.getConfigurator().getGoogleAnalyticsPropertyId(), this);

			// First launch counts as an install; a changed version string counts as an update, for
			// example a stored "1.2" against a current "1.3".
			if (firstRunEver()) {
				trackPageView(this, "onInstall", true);

			} else if (firstRun()) {
				trackPageView(this, "onUpdate", true);
			}
		}

	}

	public String getLastVersion() {
		return lastVersion;
	}

	public String getThisVersion() {
		return thisVersion;
	}

	/**
	 * Valid only after onResume has read both versions with analytics active; before that
	 * lastVersion is null.
	 */
	public boolean firstRun() {
		return !lastVersion.equals(thisVersion);
	}

	/**
	 * The empty default from onResume means no version had ever been stored.
	 */
	public boolean firstRunEver() {
		return "".equals(lastVersion);
	}

	/**
	 * Re-measures with the current pager size and refreshes without animation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int width = pager.getWidth();
		int height = pager.getHeight();
		adapter.onResize(width, height);
		new UpdateViewAsyncTask(false).executeOnSerialExecutorCompat(new Void[] { null });
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Shows no up caret; onPageSelected uses this outside the gallery and setActionBarHomeUp
	 * inside it.
	 */
	private void setActionBarHomeHome() {
		getSherlock().getActionBar().setDisplayHomeAsUpEnabled(false);

	}

	private void setActionBarHomeUp() {
		getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);

	}

	/**
	 * A position equal to the stack top is not pushed again, so moving back to a popped position
	 * does not add a duplicate entry.
	 */
	@Override
	public void onPageSelected(int position) {
		if (PreferenceKeys.shouldStayInAppOnBack(this)) {
			if (backstack == null) {
				backstack = new Stack<Integer>();
			}
			if (backstack.empty()) {
				backstack.push(position);
			} else {
				int oldPosition = backstack.peek();
				if (oldPosition != position) {
					backstack.push(position);
				}
			}
		}
		
		// Any progress bar from an earlier download is hidden on each page change.
		showProgress(false);

		
		long time = SystemClock.uptimeMillis();

		// fallback if downloads gets stuck due to some issues
		if (time > nextDownloadPossible + 30 * 1000) {
			downloadInProgress = false;
		}
		if (adapter != null) {
			// Index 0 fetches the newest querySize posts at offset 0. The last carousel or gallery
			// page fetches the next page; with queryOffset 20 that is 20 posts at offset 40.
			if (position == 0) {
				if (time > nextDownloadPossible && !downloadInProgress) {
					isDone = false;
					downloadAPI(this, querySize, 0);
				}
			} else if (adapter.isInCarousel(position)
					&& adapter.getCarouselPositionForIndex(position) == adapter
							.getSizeCarousel() - 1) {
				if (time > nextDownloadPossible && !downloadInProgress) {
					isDone = false;
					downloadAPI(this, querySize, queryOffset + querySize);
				}
			} else if (adapter.isInGallery(position)
					&& adapter.getGalleryPositionForIndex(position) == adapter
							.getSizeGallery() - 1) {
				if (time > nextDownloadPossible && !downloadInProgress) {
					isDone = false;
					downloadAPI(this, querySize, queryOffset + querySize);
				}
			}

			if (adapter.isInGallery(position)) {
				setActionBarHomeUp();
			} else {
				setActionBarHomeHome();
			}
		}
	}

	/**
	 * With the preference off the stack is cleared, so Back always goes to super. Otherwise the
	 * current entry is popped and the pager moves to the new top, or the activity leaves when none
	 * remains.
	 */
	@Override
	public void onBackPressed() {
		if (backstack == null) {
			backstack = new Stack<Integer>();
		}
		if (!PreferenceKeys.shouldStayInAppOnBack(this)) {
			backstack.clear();
		}
		if (backstack.empty()) {
			super.onBackPressed();
		} else {
			backstack.pop();
			if (!backstack.empty()) {
				int prevPosition = backstack.peek();
				pager.moveToItem(prevPosition, "back button pressed");
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Linear search by entry URI that stops at the first match; it shows a toast when the post has
	 * no gallery page and does nothing when no post matches.
	 */
	@Override
	public void showPostInGallery(final Uri postUri) {
		List<TumblrPost> posts = adapter.getPosts();
		if (posts != null && posts.size() > 0) {
			int size = posts.size();
			for (int i = 0; i < size; i++) {
				TumblrPost post = posts.get(i);
				boolean isPost = post.getEntryUri().equals(postUri);
				if (isPost) {
					int position = adapter
							.getGalleryFragmentPositionForPostIndex(i);
					if (position > -1) {
						pager.moveToItem(position, "displaying a specific item");
					} else {
						showToast("Couldn't find uri " + postUri,
								Toast.LENGTH_SHORT);
					}
					break;
				}
			}
		}
	}

	/**
	 * Sets a 5 s throttle, then queues an init job and an update job that carries limit and
	 * offset. Both jobs use the configured service class and the shared result receiver.
	 * downloadJobId records the update job.
	 */
	public void downloadAPI(Context context, int limit, int offset) {
		long time = SystemClock.uptimeMillis();
		nextDownloadPossible = time + 5000;
		downloadInProgress = true;

		String blogname = ImageReaderConfig.getInstance().getConfigurator()
				.getConfigBlogName();
		String blogshortname = ImageReaderConfig.getInstance()
				.getConfigurator().getConfigBlogShortName();

		DownloadJob newJob = new DownloadJob();
		newJob.setJobId(lastjob++); // analogy to pid
		newJob.setJobType(TumblrDownloadIntentService.ACTION_INIT_DATABASE);

		Class<?> clazz = ImageReaderConfig.getInstance().getConfigurator()
				.getDownloadIntentServiceClass();
		Intent initIntentService = new Intent(
				TumblrDownloadIntentService.ACTION_INIT_DATABASE, null,
				this, clazz);
		initIntentService.putExtra(DownloadStatus.BUNDLE_ITEM_DOWNLOAD_JOB, newJob);
		initIntentService.putExtra(DownloadStatus.BUNDLE_ITEM_RESULT_RECEIVER, resultReceiver);
		initIntentService.putExtra(DownloadStatus.BUNDLE_ITEM_BLOG_SHORT_NAME, blogshortname);
		initIntentService.putExtra(DownloadStatus.BUNDLE_ITEM_BLOG_IDENTIFIER, blogname);
		startService(initIntentService);

		DownloadJob updateJob = new DownloadJob();
		updateJob.setJobId(lastjob++); // analogy to pid
		downloadJobId = updateJob.getJobId();
		updateJob
				.setJobType(TumblrDownloadIntentService.ACTION_UPDATE_DATABASE);

		Intent updateIntentService = new Intent(
				TumblrDownloadIntentService.ACTION_UPDATE_DATABASE, null,
				this, clazz);
		updateIntentService.putExtra(DownloadStatus.BUNDLE_ITEM_DOWNLOAD_JOB, updateJob);
		updateIntentService.putExtra(DownloadStatus.BUNDLE_ITEM_RESULT_RECEIVER, resultReceiver);
		updateIntentService.putExtra(DownloadStatus.BUNDLE_ITEM_BLOG_SHORT_NAME, blogshortname);
		updateIntentService.putExtra(DownloadStatus.BUNDLE_ITEM_BLOG_IDENTIFIER, blogname);
		updateIntentService.putExtra(DownloadStatus.BUNDLE_ITEM_POSTS_LIMIT, limit);
		updateIntentService.putExtra(DownloadStatus.BUNDLE_ITEM_POSTS_OFFSET, offset);
		startService(updateIntentService);

		if(offset == 0) {
			String loadingString = getString(R.string.loadingTheMoreRecentPosts);
			showToast(loadingString, Toast.LENGTH_LONG);
		} else {
			String loadingString = getString(R.string.loadingArchives);
			showToast(loadingString, Toast.LENGTH_LONG);
		}
		// Fakes steady progress until the download reports done or the timeout runs out
		AsyncTaskCompat<Long, Integer, Void> fakeProgressTask = new AsyncTaskCompat<Long, Integer, Void>() {
			@Override
			protected Void doInBackground(Long... wrappedParams) {

				// The parameter order start, duration, tick must match the array passed at the end
				// of downloadAPI.
				long startTime = wrappedParams[0];
				long duration = wrappedParams[1];
				long tick = wrappedParams[2];

				long endTime = startTime + duration;

				long time = SystemClock.uptimeMillis();

				// The loop ends on timeout or when isDone is set by onJobProgress or a reset.
				// Setting isDone afterwards makes any later tick reset the bar instead of
				// advancing it.
				while (time < endTime && !isDone) {
					publishProgress(new Integer[] {});
					try {
						Thread.sleep(tick);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return null;
					}
					time = SystemClock.uptimeMillis();
				}
				isDone = true;
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				if (currentProgress < currentEnd - 1)
					currentProgress += 1;
				if (!isDone) {
					// A zero value hides the bar rather than reaching updateProgress with an end
					// of 0.
					if (currentProgress == 0 || currentEnd == 0) {
						updateProgress(0, 0);
						showProgress(false);
					} else {
						showProgress(true);
						updateProgress((int) currentProgress,
								(int) currentEnd);
					}
				} else {
					currentProgress = 0;
					currentEnd = 100;
					displayedProgress = 0;
					realProgress = 0;
					updateProgress(0, 0);
					showProgress(false);
				}
			}
		};

		fakeProgressTask.executeOnParallelExecutorCompat(new Long[] {
				SystemClock.uptimeMillis(), (long) (30 * 1000),
				(long) (300) });

	}

	/**
	 * Only init and update jobs are handled; image jobs from downloadPhoto are ignored here.
	 */
	@Override
	public void onJobProgress(DownloadJob job, Uri entryUri, int progress,
			int end, Bundle resultData) {
		String jobType = job.getJobType();
		if (jobType
				.equals(TumblrDownloadIntentService.ACTION_INIT_DATABASE)
				|| jobType
						.equals(TumblrDownloadIntentService.ACTION_UPDATE_DATABASE)) {

			if (progress == 0 || end == 0) {
				isDone = false;
				job.setJobProgress(0);

				currentProgress = 0;
				currentEnd = 100;
				realProgress = 0;
				displayedProgress = 0;
				updateProgress(0, 0);
				showProgress(false);
			} else {
				
				
				// Rescales the fake bar to the real ratio. Example: fake 30 of 100 with the
				// service at 25 of 100 gives ratio 0.25 and projected end 120; currentProgress
				// becomes 55, the bar shows 55 of 120 and the job gets 45.
				realProgress = progress / (float) end;
				displayedProgress = currentProgress / currentEnd;
				int projectedEnd;
				if (realProgress > 0 && realProgress < 1) {
					projectedEnd = (int) (currentProgress / realProgress);
				} else {
					projectedEnd = (int) currentEnd;
				}
				// A ratio equal to the fake count keeps the fake bar unchanged and only sets the
				// job percentage from it.
				if (realProgress == 0) {
					job.setJobProgress(0);
					
				} else if (realProgress == currentProgress) {
					job.setJobProgress((int) (currentProgress * 100 / currentEnd));
				} else {
					currentEnd = projectedEnd;
					currentProgress += progress;
					job.setJobProgress((int) (currentProgress * 100 / projectedEnd));
					
					showProgress(true);
					updateProgress((int)currentProgress, projectedEnd);
				}

			}

			// Reaching the end clears the download flags and puts the bar back to 0 of 100 for the
			// next run.
			if (progress < end)
				showProgress(true);
			else {
				downloadInProgress = false;
				isDone = true;
				currentProgress = 0;
				currentEnd = 100;
				realProgress = 0;
				displayedProgress = 0;
				updateProgress(0, 0);
				showProgress(false);
			}
			// An end of 0 also clears the in-progress flag, since the earlier branch treats it as
			// progress < end.
			if (end == 0) {
				downloadInProgress = false;
				updateProgress(0, 0);
				showProgress(false);
			}

		}
	}

	/**
	 * Takes the next offset from the service's result bundle, then refreshes with animation and
	 * allows new downloads.
	 */
	@Override
	public void onJobComplete(DownloadJob job, Uri entryUri, Bundle resultData) {

		String jobType = job.getJobType();
		if (jobType
				.equals(TumblrDownloadIntentService.ACTION_INIT_DATABASE)
				|| jobType
						.equals(TumblrDownloadIntentService.ACTION_UPDATE_DATABASE)) {

			
			
			queryOffset = resultData
					.getInt(DownloadStatus.BUNDLE_ITEM_POSTS_OFFSET);

			new UpdateViewAsyncTask(true).executeOnSerialExecutorCompat(new Void[] { null });
			downloadInProgress = false;
			trackPageView(this,"refresh", true);
		}

	}

	/**
	 * Cancellation only allows new downloads; the fake bar stops on its own when it times out.
	 */
	@Override
	public void onJobCancelled(DownloadJob job, Uri entryUri, Bundle resultData) {
		String jobType = job.getJobType();
		if (jobType
				.equals(TumblrDownloadIntentService.ACTION_INIT_DATABASE)
				|| jobType
						.equals(TumblrDownloadIntentService.ACTION_UPDATE_DATABASE)) {

			downloadInProgress = false;

		}
	}

	/**
	 * Stores the size in the static fields, resizes the adapter and redraws only the live carousel
	 * fragments without animation.
	 */
	@Override
	public void sizeOfMultiViewPagerChanged(int w, int h, int oldw, int oldh) {

		WIDTH_OF_PAGER = w;
		HEIGHT_OF_PAGER = h;
		adapter.onResize(w, h);
		for (int i = 0; i < adapter.getCount(); i++) {
			Fragment f = adapter.getFragmentAt(i);
			if (f != null && f instanceof CarouselPostsFragment) {
				((CarouselPostsFragment) f).refreshView("sizeOfMultiViewPagerChanged", false);
			}
		}

	}
	
	/**
	 * Does nothing if page 0 is not created yet or is not a landing page.
	 */
	private void updateBlogInfoFragment(TumblrBlog blog, List<TumblrPost> posts){
		Fragment f = adapter.getFragmentAt(0);
		if (f != null && f instanceof LandingPageFragment) {
			((LandingPageFragment) f).setBlog(blog, posts);
		}
	}

	/**
	 * Queues one image job for each photo that has an entry URI, but only in posts whose type is
	 * "photo"; expectedImagesEnd counts those jobs.
	 */
	public void downloadAllPhotos(List<TumblrPost> posts) {
		downloadInProgress = true;
		expectedImagesEnd = 0;
		if (posts != null && posts.size() > 0) {
			for (TumblrPost post : posts) {
				if (post.getType().equals("photo")) {

					List<TumblrPhoto> photos = post.getPhotos();

					if (photos != null && photos.size() > 0) {
						for (TumblrPhoto photo : photos) {
							if (photo != null && photo.getEntryUri() != null) {
								expectedImagesEnd++;
								downloadPhoto(photo);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The photo's entry URI is the intent data, so each queued image intent differs; the job type
	 * is one the job callbacks here skip.
	 */
	public void downloadPhoto(TumblrPhoto photo) {
		DownloadJob updateJob = new DownloadJob();
		updateJob.setJobId(lastjob++); // analogy to pid
		downloadJobId = updateJob.getJobId();
		updateJob
				.setJobType(TumblrDownloadIntentService.ACTION_DOWNLOAD_IMAGE);

		Class<?> clazz = ImageReaderConfig.getInstance().getConfigurator()
				.getDownloadIntentServiceClass();

		Intent updateIntentService = new Intent(
				TumblrDownloadIntentService.ACTION_DOWNLOAD_IMAGE,
				photo.getEntryUri(), this, clazz);

		updateIntentService.putExtra(DownloadStatus.BUNDLE_ITEM_DOWNLOAD_JOB, updateJob);
		updateIntentService.putExtra(DownloadStatus.BUNDLE_ITEM_RESULT_RECEIVER, resultReceiver);

		startService(updateIntentService);
	}

	

	/**
	 * target is -1 until TaskDismissArrows first sets it. A click moves the pager and, with hints
	 * enabled, keeps the arrows up for another ARROW_DISMISS_DELAY.
	 */
	private final class OnArrowClick implements View.OnClickListener {
		int target = -1;

		@Override
		public void onClick(View v) {
			pager.moveToItem(target, "click on arrow");

			if (PreferenceKeys.shouldDisplayArrowHints(MainActivity.this)) {
				nextDismiss = SystemClock.uptimeMillis() + ARROW_DISMISS_DELAY;
				if (!isTaskDismissArrowsLaunched) {
					isTaskDismissArrowsLaunched = true;
					TaskDismissArrows task = new TaskDismissArrows();
					task.executeOnParallelExecutorCompat(new Void[] { null });
				}
			}
		}

	}

	/**
	 * Returns a hint drawable for the right neighbour, or 0 for no hint. Index 0 and carousel
	 * pages use the carousel image, and gallery pages use the gallery image.
	 */
	final int getNextRightHint(int currentPosition) {
		int nextRightHintRes = 0;
		if (currentPosition == 0) {
			nextRightHintRes = R.drawable.arrowhintcarousel64x59;
		} else if (adapter.isInCarousel(currentPosition)) {
			nextRightHintRes = R.drawable.arrowhintcarousel64x59;
		} else if (adapter.isInGallery(currentPosition)) {
			nextRightHintRes = R.drawable.arrowhintgallery64x57;
		}
		return nextRightHintRes;
	}

	/**
	 * Index 0 gets a hint only if the adapter counts it as part of the carousel.
	 */
	final int getNextLeftHint(int currentPosition) {
		int nextLeftHintRes = 0;
		if (adapter.isInCarousel(currentPosition)) {
			nextLeftHintRes = R.drawable.arrowhintcarousel64x59;
		} else if (adapter.isInGallery(currentPosition)) {
			nextLeftHintRes = R.drawable.arrowhintgallery64x57;
		}
		return nextLeftHintRes;
	}

	/**
	 * The landing page points down with the carousel image and carousel pages with the gallery
	 * image; gallery pages get 0, so no down hint.
	 */
	final int getNextDownHint(int currentPosition) {
		int nextDownHintRes = 0;
		if (currentPosition == 0) {
			nextDownHintRes = R.drawable.arrowhintcarousel64x59;
		} else if (adapter.isInCarousel(currentPosition)) {
			nextDownHintRes = R.drawable.arrowhintgallery64x57;
		}
		return nextDownHintRes;
	}

	/**
	 * Only gallery pages show an up hint, and it uses the carousel image.
	 */
	final int getNextUpHint(int currentPosition) {
		int nextUpHintRes = 0;
		if (adapter.isInGallery(currentPosition)) {
			nextUpHintRes = R.drawable.arrowhintcarousel64x59;
		}
		return nextUpHintRes;
	}

	/**
	 * The background loop polls the pager and adapter every 50 ms and publishes neighbour indexes
	 * and hint images. The UI thread then shows an arrow only where the neighbour differs from the
	 * current index.
	 */
	private final class TaskDismissArrows extends
			AsyncTaskCompat<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			int nextRight;
			int nextDown;
			int nextLeft;
			int nextUp;
			int nextRightHintRes;
			int nextDownHintRes;
			int nextLeftHintRes;
			int nextUpHintRes;

			int currentPos = pager.getCurrentItem();
			nextRight = adapter.getNextXChild(currentPos);
			nextDown = adapter.getNextYChild(currentPos);
			nextLeft = adapter.getPreviousXChild(currentPos);
			nextUp = adapter.getPreviousYChild(currentPos);

			nextRightHintRes = getNextRightHint(currentPos);
			nextDownHintRes = getNextDownHint(currentPos);
			nextLeftHintRes = getNextLeftHint(currentPos);
			nextUpHintRes = getNextUpHint(currentPos);

			// Starting at -1 guarantees at least one round, even if the deadline has already
			// passed.
			long current = -1;

			// Touches can push nextDismiss forward during the loop, so the arrows stay up until 3
			// s after the last one.
			while (current < nextDismiss) {
				try {
					Thread.sleep(ARROW_DISMISS_TASK_PERIOD);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				currentPos = pager.getCurrentItem();
				nextRight = adapter.getNextXChild(currentPos);
				nextDown = adapter.getNextYChild(currentPos);
				nextLeft = adapter.getPreviousXChild(currentPos);
				nextUp = adapter.getPreviousYChild(currentPos);

				nextRightHintRes = getNextRightHint(currentPos);
				nextDownHintRes = getNextDownHint(currentPos);
				nextLeftHintRes = getNextLeftHint(currentPos);
				nextUpHintRes = getNextUpHint(currentPos);

				current = SystemClock.uptimeMillis();

				// The nine values must stay in this order: position, the four neighbours, then the
				// four hint images, as onProgressUpdate unpacks them by index.
				publishProgress(currentPos, nextRight, nextDown, nextLeft,
						nextUp, nextRightHintRes, nextDownHintRes,
						nextLeftHintRes, nextUpHintRes);

			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			int currentPos = values[0];
			int nextRight = values[1];
			int nextDown = values[2];
			int nextLeft = values[3];
			int nextUp = values[4];

			int nextRightHintRes = values[5];
			int nextDownHintRes = values[6];
			int nextLeftHintRes = values[7];
			int nextUpHintRes = values[8];

			// A neighbour equal to the current index means there is none that way, so that arrow,
			// its hint and its tap area are hidden.
			if (nextRight != currentPos) {
				scrollRight.setVisibility(View.VISIBLE);
				scrollRight.setClickable(true);
				rightArrowClickListener.target = nextRight;
				scrollRight.setOnClickListener(rightArrowClickListener);
				layoutRight.setVisibility(View.VISIBLE);
				layoutRight.setClickable(true);
				layoutRight.setOnClickListener(rightArrowClickListener);
				// A hint image of 0 hides only the hint; the arrow and its tap area stay active.
				if (nextRightHintRes != 0) {
					scrollRightHint.setVisibility(View.VISIBLE);
					scrollRightHint.setClickable(true);
					scrollRightHint.setOnClickListener(rightArrowClickListener);
					scrollRightHint.setImageResource(nextRightHintRes);
				} else {
					scrollRightHint.setVisibility(View.INVISIBLE);
					scrollRightHint.setClickable(false);
				}

			} else {
				scrollRight.setVisibility(View.INVISIBLE);
				scrollRight.setClickable(false);
				scrollRightHint.setVisibility(View.INVISIBLE);
				scrollRightHint.setClickable(false);
				layoutRight.setVisibility(View.INVISIBLE);
				layoutRight.setClickable(false);
			}

			if (nextDown != currentPos) {
				scrollDown.setVisibility(View.VISIBLE);
				scrollDown.setClickable(true);
				downArrowClickListener.target = nextDown;
				scrollDown.setOnClickListener(downArrowClickListener);
				layoutDown.setVisibility(View.VISIBLE);
				layoutDown.setClickable(true);
				layoutDown.setOnClickListener(downArrowClickListener);
				if (nextDownHintRes != 0) {
					scrollDownHint.setVisibility(View.VISIBLE);
					scrollDownHint.setClickable(true);
					scrollDownHint.setOnClickListener(downArrowClickListener);
					scrollDownHint.setImageResource(nextDownHintRes);
				} else {
					scrollDownHint.setVisibility(View.INVISIBLE);
					scrollDownHint.setClickable(false);

				}

			} else {
				scrollDown.setVisibility(View.INVISIBLE);
				scrollDown.setClickable(false);
				scrollDownHint.setVisibility(View.INVISIBLE);
				scrollDownHint.setClickable(false);
				layoutDown.setVisibility(View.INVISIBLE);
				layoutDown.setClickable(false);
			}

			if (nextUp != currentPos) {
				scrollUp.setVisibility(View.VISIBLE);
				scrollUp.setClickable(true);
				upArrowClickListener.target = nextUp;
				scrollUp.setOnClickListener(upArrowClickListener);
				layoutUp.setVisibility(View.VISIBLE);
				layoutUp.setClickable(true);
				layoutUp.setOnClickListener(upArrowClickListener);
				if (nextUpHintRes != 0) {
					scrollUpHint.setVisibility(View.VISIBLE);
					scrollUpHint.setClickable(true);
					scrollUpHint.setOnClickListener(upArrowClickListener);
					scrollUpHint.setImageResource(nextUpHintRes);
				} else {
					scrollUpHint.setVisibility(View.INVISIBLE);
					scrollUpHint.setClickable(false);
				}
			} else {
				scrollUp.setVisibility(View.INVISIBLE);
				scrollUp.setClickable(false);
				scrollUpHint.setVisibility(View.INVISIBLE);
				scrollUpHint.setClickable(false);
				layoutUp.setVisibility(View.INVISIBLE);
				layoutUp.setClickable(false);
			}

			if (nextLeft != currentPos) {
				scrollLeft.setVisibility(View.VISIBLE);
				scrollLeft.setClickable(true);
				leftArrowClickListener.target = nextLeft;
				scrollLeft.setOnClickListener(leftArrowClickListener);
				layoutLeft.setVisibility(View.VISIBLE);
				layoutLeft.setClickable(true);
				layoutLeft.setOnClickListener(leftArrowClickListener);
				if (nextLeftHintRes != 0) {
					scrollLeftHint.setVisibility(View.VISIBLE);
					scrollLeftHint.setClickable(true);
					scrollLeftHint.setOnClickListener(leftArrowClickListener);
					scrollLeftHint.setImageResource(nextLeftHintRes);
				} else {
					scrollLeftHint.setVisibility(View.INVISIBLE);
					scrollLeftHint.setClickable(false);
				}
			} else {
				scrollLeft.setClickable(false);
				scrollLeft.setVisibility(View.INVISIBLE);
				scrollLeftHint.setVisibility(View.INVISIBLE);
				scrollLeftHint.setClickable(false);
				layoutLeft.setVisibility(View.INVISIBLE);
				layoutLeft.setClickable(false);
			}
		}

		/**
		 * Clearing the flag lets the next touch start a fresh task; all arrows, hints and tap
		 * areas are then hidden.
		 */
		@Override
		protected void onPostExecute(Void result) {
			isTaskDismissArrowsLaunched = false;
			scrollUp.setVisibility(View.INVISIBLE);
			scrollUp.setClickable(false);
			scrollDown.setVisibility(View.INVISIBLE);
			scrollDown.setClickable(false);
			scrollLeft.setVisibility(View.INVISIBLE);
			scrollLeft.setClickable(true);
			scrollRight.setVisibility(View.INVISIBLE);
			scrollRight.setClickable(false);

			scrollUpHint.setVisibility(View.INVISIBLE);
			scrollUpHint.setClickable(false);
			scrollDownHint.setVisibility(View.INVISIBLE);
			scrollDownHint.setClickable(false);
			scrollLeftHint.setVisibility(View.INVISIBLE);
			scrollLeftHint.setClickable(false);
			scrollRightHint.setVisibility(View.INVISIBLE);
			scrollRightHint.setClickable(false);

			layoutUp.setVisibility(View.INVISIBLE);
			layoutUp.setClickable(false);
			layoutDown.setVisibility(View.INVISIBLE);
			layoutDown.setClickable(false);
			layoutLeft.setVisibility(View.INVISIBLE);
			layoutLeft.setClickable(false);
			layoutRight.setVisibility(View.INVISIBLE);
			layoutRight.setClickable(false);
		}
	}

	/**
	 * Falls back to plain execute when the parallel-executor method is missing at run time.
	 */
	private final class PagerArrowTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (PreferenceKeys.shouldDisplayArrowHints(MainActivity.this)) {
				nextDismiss = SystemClock.uptimeMillis() + ARROW_DISMISS_DELAY;
				if (!isTaskDismissArrowsLaunched) {
					isTaskDismissArrowsLaunched = true;
					TaskDismissArrows task = new TaskDismissArrows();
					try {
						task.executeOnParallelExecutorCompat(new Void[] { null });
					} catch (NoSuchMethodError e) {
						task.execute(new Void[] { null });
					}
				}
			}

			return false;
		}
	}

	/**
	 * Toggles the window progress bar requested in onCreate.
	 */
	private void showProgress(boolean enableProgress) {
		setProgressBarVisibility(enableProgress);
	}

	/**
	 * Scales to the window progress range of 0 to 10000, so 40 of 100 becomes 4000; the bar hides
	 * once progress reaches end, and an end of 0 resets it.
	 */
	private void updateProgress(int progress, int end) {
		if (end != 0) {			
			setProgress(progress*10000/end);
			setProgressBarVisibility(progress < end);
		} else {
			finishProgress();
		}
	}

	private void finishProgress() {
		setProgress(0);
		setProgressBarVisibility(false);
	}

	/**
	 * A single Toast is reused, so a new message replaces the shown one instead of queuing behind
	 * it.
	 */
	private void showToast(String text, int duration) {
		if (toast == null) {
			toast = Toast.makeText(getApplicationContext(), text, duration);
		} else {
			toast.setText(text);
			toast.setDuration(duration);
		}
		toast.show();
	}

	/**
	 * Re-reads blog and posts and trims caches in the background. It then rebinds the adapter,
	 * refreshes each live fragment by type and moves back to the same gallery position number.
	 */
	private final class UpdateViewAsyncTask extends
			AsyncTaskCompat<Void, Void, Object> {

		private boolean playAnimation = true;

		public UpdateViewAsyncTask(boolean playAnimation) {
			super();
			this.playAnimation = playAnimation;
		}

		@Override
		protected Object doInBackground(Void... params) {
			Log.d(TAG, "DownloadJobComplete");
			String configBlogShortName = ImageReaderConfig.getInstance()
					.getConfigurator().getConfigBlogShortName();
			TumblrBlog localBlog = TumblrHelper.queryForBlog(MainActivity.this,
					configBlogShortName);
			List<TumblrPost> posts = TumblrFastHelper
					.queryForPostListWithLimitOffset(MainActivity.this, localBlog,
							queryOffset + querySize, 0);

			// Cache clean-up runs here so its directory sizing and StatFs calls stay off the UI
			// thread.
			cleanCaches();

			if (DEBUG) {
				Log.d(TAG, "Posts loaded, will update adapter");
			}
			// The result is never null, so the check in onPostExecute always passes.
			return new Object[] { localBlog, posts };
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result != null) {
				TumblrBlog localBlog = (TumblrBlog) ((Object[]) result)[0];
				@SuppressWarnings("unchecked")
				List<TumblrPost> posts = (List<TumblrPost>) ((Object[]) result)[1];

				int currentItem = pager.getCurrentItem();
				// The gallery position is saved before setPosts, because the pager index of that
				// page may change with the new post list.
				int indexInGallery = -1;
				if (adapter.isInGallery(currentItem)) {
					indexInGallery = adapter
							.getGalleryPositionForIndex(currentItem);
				}

				adapter.onResize(pager.getWidth(), pager.getHeight());

				adapter.setBlog(localBlog);

				updateBlogInfoFragment(localBlog, posts);

				if (DEBUG) {
					Log.d(TAG, "setting Posts");
				}
				
				adapter.setPosts(posts, pager);

				if (DEBUG) {
					Log.d(TAG, "setting Calculator");
				}

				pager.setChildsPerLineCalculator(adapter);

				// Carousel and photo pages receive the animation flag; the other gallery fragment
				// types are refreshed without it.
				for (int i = 0; i < adapter.getCount(); i++) {
					Fragment f = adapter.getFragmentAt(i);
					if (f != null && f instanceof CarouselPostsFragment) {
						if (DEBUG) {
							Log.d(TAG, "refreshing fragment " + i);
						}
						((CarouselPostsFragment) f).refreshView(
								"onJobComplete", playAnimation);
					} else if (f != null && f instanceof GalleryPhotoFragment) {
						if (DEBUG) {
							Log.d(TAG, "refreshing fragment " + i);
						}
						((GalleryPhotoFragment) f).refreshView(playAnimation);
					} else if (f != null && f instanceof GalleryAnswerFragment) {
						if (DEBUG) {
							Log.d(TAG, "refreshing fragment " + i);
						}
						((GalleryAnswerFragment) f).refreshView();
					} else if (f != null && f instanceof GalleryAudioFragment) {
						if (DEBUG) {
							Log.d(TAG, "refreshing fragment " + i);
						}
						((GalleryAudioFragment) f).refreshView();
					} else if (f != null && f instanceof GalleryChatFragment) {
						if (DEBUG) {
							Log.d(TAG, "refreshing fragment " + i);
						}
						((GalleryChatFragment) f).refreshView();
					} else if (f != null && f instanceof GalleryLinkFragment) {
						if (DEBUG) {
							Log.d(TAG, "refreshing fragment " + i);
						}
						((GalleryLinkFragment) f).refreshView();
					} else if (f != null && f instanceof GalleryQuoteFragment) {
						if (DEBUG) {
							Log.d(TAG, "refreshing fragment " + i);
						}
						((GalleryQuoteFragment) f).refreshView();
					} else if (f != null && f instanceof GalleryTextFragment) {
						if (DEBUG) {
							Log.d(TAG, "refreshing fragment " + i);
						}
						((GalleryTextFragment) f).refreshView();
					} else if (f != null && f instanceof GalleryVideoFragment) {
						if (DEBUG) {
							Log.d(TAG, "refreshing fragment " + i);
						}
						((GalleryVideoFragment) f).refreshView();
					}
				}

				if (DEBUG) {
					Log.d(TAG, "relocating");
				}

				// If the saved gallery position is out of range after the refresh, the old pager
				// index is used as it stands.
				if (indexInGallery > -1
						&& indexInGallery < adapter.getSizeGallery()) {
					currentItem = adapter
							.getIndexForGalleryPosition(indexInGallery);
				}
				pager.relocateToItemNoScrollRecompute(currentItem, "refresh");
				if (DEBUG) {
					Log.d(TAG, "onjobcomplete complete!");
				}
				updateProgress(0, 0);
				showProgress(false);

				// With hints enabled, the arrows are shown after each refresh so they match the
				// new neighbours.
				if (PreferenceKeys.shouldDisplayArrowHints(MainActivity.this)) {
					nextDismiss = SystemClock.uptimeMillis()
							+ ARROW_DISMISS_DELAY;
					if (!isTaskDismissArrowsLaunched) {
						isTaskDismissArrowsLaunched = true;
						TaskDismissArrows task = new TaskDismissArrows();
						try {
							task.executeOnParallelExecutorCompat(new Void[] { null });
						} catch (NoSuchMethodError e) {
							task.execute(new Void[] { null });
						}
					}
				}
			}
		}
	};
	
	/**
	 * Does nothing without analytics. Otherwise it tracks "<app name>/<version>/<page>" off the UI
	 * thread and dispatches at once when commitAfter is true.
	 */
	public final void trackPageView(final Context context, final String page, final boolean commitAfter) {
		if (analytics != null) {
			new AsyncTaskCompat<Void, Void, Void>(){
				
				
				
				@Override
				protected Void doInBackground(Void... arg0) {
					analytics.trackPageView(ImageReaderConfig.getInstance()
							.getConfigurator().getAppName(context)
							+ "/" + getThisVersion() + "/" + page);
					if(commitAfter){
						analytics.dispatch();
					}
					return null;
				}}.executeOnParallelExecutorCompat(new Void[] { null });
		}
	}

	/**
	 * Runs only when automatic clean-up is enabled; the external cache is checked only if external
	 * storage and its cache directory exist.
	 */
	private void cleanCaches() {
		// clean the cache directories once they grow past both a size limit
		// and a share of the free space

		if(PreferenceKeys.isAutomaticCleanup(this)){
			if (CachedFilesContentProvider.isExternalAvailable(this)) {
				File sdcard = getExternalCacheDir();
				if (sdcard != null) {
					long externalCacheSize = CachedFilesContentProvider
							.getExternalCacheDirSize(this);
					StatFs stat = new StatFs(sdcard.getAbsolutePath());
					// The long casts keep the byte count from overflowing int; for example,
					// 2,000,000 blocks of 4096 bytes is about 8.2 billion.
					long available = ((long) stat.getAvailableBlocks() * (long) stat
							.getBlockSize());
		
					Log.d(TAG, "External cache size : " + externalCacheSize
							+ " Available external cache size: " + available);
					long applimit = PreferenceKeys.MIN_EXTERNAL_CAP_MEGABYTES * 1024 * 1024;
		
					// Ratio of cache size to free space. Example: a 60 MB cache with 100 MB free
					// gives 0.6, and the cache is cleared only if that passes the ratio limit and
					// 60 MB passes the megabyte cap.
					float ratio = externalCacheSize / 1024.0f / (available / 1024.0f);
					if (ratio > PreferenceKeys.MAX_EXTERNAL_CACHE_RATIO && externalCacheSize > applimit) {
						Log.d(TAG,
								"We're in ur phone, bein good citizens, cleaning external cache");
						// cache exceeds the app limit
						CachedFilesContentProvider.clearExternalCache(this);
					}
		
				}
			}
	
			// The internal cache is checked by the same two rules on every run, with no
			// availability check.
			long internalCacheSize = CachedFilesContentProvider.getInternalCacheDirSize(this);
	
			File internalCacheDir = getCacheDir();
			StatFs stat = new StatFs(internalCacheDir.getAbsolutePath());
			long available = ((long) stat.getAvailableBlocks() * (long) stat
					.getBlockSize());
	
			Log.d(TAG, "Internal cache size : " + internalCacheSize
					+ " Available Internal cache size: " + available);
	
			long applimit = PreferenceKeys.MIN_INTERNAL_CAP_MEGABYTES * 1024 * 1024;
	
			float ratio = internalCacheSize / 1024.0f / (available / 1024.0f);
			if (ratio > PreferenceKeys.MAX_INTERNAL_CACHE_RATIO && internalCacheSize > applimit) {
				Log.d(TAG,
						"We're in ur phone, bein good citizens, cleaning internal cache");
				CachedFilesContentProvider.clearInternalCache(this);
			}
		}
	}

}
