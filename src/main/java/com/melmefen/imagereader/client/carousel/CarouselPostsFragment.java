/*
 * Shows up to four Tumblr posts in a two-by-two grid. Each slot is a ViewAnimator that switches
 * between a progress bar, an empty placeholder and one container per post type: photo, text,
 * answer, quote, audio, link, video and chat. newInstance and init store the posts, the screen
 * size and a click listener, and onCreateView looks up every slot's views. onResume calls
 * refreshView, which sizes the grid from the pager size in MainActivity and hands each post to the
 * build method for its type. Photo slots load through the drawable manager of TumblrPictureHolder
 * and show the progress bar until a per-slot listener fades in the photo container. Each photo
 * slot remembers the post and size it last drew, and onPause cancels loads still in flight and
 * forgets them so the next onResume restarts them.
 */
package com.melmefen.imagereader.client.carousel;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.actionbarsherlock.app.SherlockFragment;
import com.melmefen.imagereader.MainActivity;
import com.melmefen.imagereader.R;
import com.melmefen.imagereader.client.components.FairyGifImageView;
import com.melmefen.imagereader.client.components.FairyGifImageView.OnAnimatedGifReadyListener;
import com.melmefen.imagereader.client.components.FairyImageView;
import com.melmefen.imagereader.client.components.FairyImageView.OnImageLoadedListener;
import com.melmefen.imagereader.content.impl.TumblrPhoto;
import com.melmefen.imagereader.content.impl.TumblrPhotoAltSize;
import com.melmefen.imagereader.content.impl.TumblrPictureHolder;
import com.melmefen.imagereader.content.impl.TumblrPost;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Every per-slot field and listener comes in four copies with the suffixes 0 to 3, and each slot
 * method repeats the same code once per index. A change to how one slot behaves must therefore be
 * copied into all four branches, or the slots will drift apart.
 */
public class CarouselPostsFragment extends SherlockFragment {
	private static final boolean DEBUG = false;
	private static String TAG = "CarouselPostsFragment";

	/**
	 * Image views inside the photo containers. onCreateView sets them to load automatically and to
	 * report ready animated GIFs to animatedGifReadyListener.
	 */
	private FairyGifImageView imageView0, imageView1, imageView2, imageView3;
	/**
	 * Shown while a photo slot loads. onPause compares each animator's current view with these to
	 * find the slots whose image has not arrived yet.
	 */
	private ProgressBar progressBar0, progressBar1, progressBar2, progressBar3;
	/**
	 * Placeholders selected when a slot has no post, or when a photo post has no photo to show.
	 */
	private FairyGifImageView emptyView0, emptyView1, emptyView2, emptyView3;
	private TextView photoCaptionView0, photoCaptionView1, photoCaptionView2,
			photoCaptionView3;
	private View photoContainer0, photoContainer1, photoContainer2,
			photoContainer3;
	private View textContainer0, textContainer1, textContainer2, textContainer3;
	private View answerContainer0, answerContainer1, answerContainer2,
			answerContainer3;
	private View quoteContainer0, quoteContainer1, quoteContainer2,
			quoteContainer3;
	private View audioContainer0, audioContainer1, audioContainer2,
			audioContainer3;
	private View linkContainer0, linkContainer1, linkContainer2, linkContainer3;
	private View videoContainer0, videoContainer1, videoContainer2,
			videoContainer3;
	private View chatContainer0, chatContainer1, chatContainer2, chatContainer3;
	private TextView textTitleView0, textTitleView1, textTitleView2,
			textTitleView3;
	private TextView textBodyView0, textBodyView1, textBodyView2, textBodyView3;
	private TextView answerCaptionView0, answerCaptionView1,
			answerCaptionView2, answerCaptionView3;
	private TextView answerQuestionView0, answerQuestionView1,
			answerQuestionView2, answerQuestionView3;
	private TextView quoteQuoteView0, quoteQuoteView1, quoteQuoteView2,
			quoteQuoteView3;
	private TextView quoteSourceView0, quoteSourceView1, quoteSourceView2,
			quoteSourceView3;
	private TextView audioCaptionView0, audioCaptionView1, audioCaptionView2,
			audioCaptionView3;
	private FairyGifImageView audioPlaceHolderView0, audioPlaceHolderView1,
			audioPlaceHolderView2, audioPlaceHolderView3;
	private TextView linkLinkView0, linkLinkView1, linkLinkView2, linkLinkView3;
	private TextView linkDescriptionView0, linkDescriptionView1,
			linkDescriptionView2, linkDescriptionView3;
	private TextView videoCaptionView0, videoCaptionView1, videoCaptionView2,
			videoCaptionView3;
	private FairyGifImageView videoPlaceHolderView0, videoPlaceHolderView1,
			videoPlaceHolderView2, videoPlaceHolderView3;
	private TextView chatTitleView0, chatTitleView1, chatTitleView2,
			chatTitleView3;
	private TextView chatDescriptionView0, chatDescriptionView1,
			chatDescriptionView2, chatDescriptionView3;
	/**
	 * The two rows and four cells of the grid. refreshView resizes them from the pager size on
	 * every call.
	 */
	private LinearLayout upperRow, lowerRow;
	private TableLayout upperRowFirstColumn, upperRowSecondColumn,
			lowerRowFirstColumn, lowerRowSecondColumn;
	/**
	 * One animator per slot. Every setDisplayedChild call finds its target with indexOfChild,
	 * which only looks at direct children, so each container, progress bar and empty view must sit
	 * directly inside its slot's animator in the layout.
	 */
	private ViewAnimator animator0, animator1, animator2, animator3;
	/**
	 * Posts assigned by init. A null post makes refreshView show that slot's empty view.
	 */
	private TumblrPost post0, post1, post2, post3;
	/**
	 * Receives the entry URI of a post when its slot is tapped.
	 */
	CarouselItemClickActionListener actionListener;
	/**
	 * Created in onCreateView and passed with every asynchronous photo display request.
	 */
	private Handler myGuiHandler;
	/**
	 * The post each photo slot last drew. buildPhotoPost compares it by id with the current post
	 * to skip redundant reloads, and onPause sets it back to null when it cancels a load so the
	 * slot is rebuilt on resume.
	 */
	private TumblrPost displayedpost0, displayedpost1, displayedpost2,
			displayedpost3;

	/**
	 * Size-fitted holders built by prepareHolder. refreshView reads their best fit to start a
	 * load, and onPause reads it again to cancel the same load.
	 */
	private TumblrPictureHolder picHolder0, picHolder1, picHolder2,
			picHolder3;
	/**
	 * Grid size each photo slot was last drawn at. When it differs from displayWidth and
	 * displayHeight, buildPhotoPost rebuilds the slot even if the post is unchanged.
	 */
	int previousDisplayWidth0, previousDisplayHeight0;
	int previousDisplayWidth1, previousDisplayHeight1;
	int previousDisplayWidth2, previousDisplayHeight2;
	int previousDisplayWidth3, previousDisplayHeight3;
	/**
	 * Set by init from the screen size. refreshView overwrites both with the pager size before
	 * anything reads them.
	 */
	int displayWidth, displayHeight;

	/**
	 * Created in init and shared by the four slot touch listeners. It only reports single taps as
	 * handled.
	 */
	private GestureDetector detector;
	/**
	 * Static, so every instance of the fragment shares one formatter. onAttach builds it from the
	 * device's date settings the first time any instance attaches.
	 */
	static DateFormat dateFormat;

	/**
	 * Creates the fragment and stores the posts, size and listener through init before any view
	 * exists. That order guarantees the posts are ready by the time onResume calls refreshView.
	 */
	public static CarouselPostsFragment newInstance(TumblrPost post0,
			TumblrPost post1, TumblrPost post2, TumblrPost post3,
			int screenwidth, int screenheight,
			CarouselItemClickActionListener carouselActionListener) {
		CarouselPostsFragment frag = new CarouselPostsFragment();
		frag.init(post0, post1, post2, post3, screenwidth, screenheight,
				carouselActionListener);
		return frag;
	}

	/**
	 * For each photo slot, cancels the pending carousel display of its best-fit size, using the
	 * same holder that buildPhotoPost used to start the load.
	 */
	@Override
	public void onPause() {
		if (isPhoto(post0)) {
			TumblrPhoto photo0 = getDisplayedTumblrPhoto(post0);
			// Only slots that actually started a load are cancelled: the post needs a first photo
			// and a holder with a best fit.
			if (photo0 != null 
					&& picHolder0 != null && picHolder0.getBestFit() != null) {
				TumblrPictureHolder.getDrawableManager().cancelDisplayCarousel(
						picHolder0.getBestFit());
				// A slot still on its progress bar has lost its image with the cancel. Clearing
				// displayedpost0 defeats the skip check in buildPhotoPost, so the slot loads again
				// on resume. A slot already showing its photo keeps its state and is left alone.
				if (animator0.getCurrentView() == progressBar0) {
					// the load is cancelled: onResume starts it again
					displayedpost0 = null;
				}
			}
		}
		if (isPhoto(post1)) {
			TumblrPhoto photo1 = getDisplayedTumblrPhoto(post1);
			if (photo1 != null 
					&& picHolder1 != null && picHolder1.getBestFit() != null) {
				TumblrPictureHolder.getDrawableManager().cancelDisplayCarousel(
						picHolder1.getBestFit());
				if (animator1.getCurrentView() == progressBar1) {
					// the load is cancelled: onResume starts it again
					displayedpost1 = null;
				}
			}
		}
		if (isPhoto(post2)) {
			TumblrPhoto photo2 = getDisplayedTumblrPhoto(post2);
			if (photo2 != null 
					&& picHolder2 != null && picHolder2.getBestFit() != null) {
				TumblrPictureHolder.getDrawableManager().cancelDisplayCarousel(
						picHolder2.getBestFit());
				if (animator2.getCurrentView() == progressBar2) {
					// the load is cancelled: onResume starts it again
					displayedpost2 = null;
				}
			}
		}
		if (isPhoto(post3)) {
			TumblrPhoto photo3 = getDisplayedTumblrPhoto(post3);
			if (photo3 != null 
					&& picHolder3 != null && picHolder3.getBestFit() != null) {
				TumblrPictureHolder.getDrawableManager().cancelDisplayCarousel(
						picHolder3.getBestFit());
				if (animator3.getCurrentView() == progressBar3) {
					// the load is cancelled: onResume starts it again
					displayedpost3 = null;
				}
			}
		}
		// The parent fragment is paused only after every pending load has been cancelled.
		super.onPause();
	}

	/**
	 * Inflates the grid and caches every view of every slot. The same child ids, such as
	 * carouselImageView, repeat inside each of the four containers of a type, so each child is
	 * looked up from its own container. A lookup from the root would find only one of the copies.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The handler binds to the thread running onCreateView, which for a fragment is the UI
		// thread.
		myGuiHandler = new Handler();
		// With attachToRoot set to false, the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.carouselpostfragment, container,
				false);
		upperRow = (LinearLayout) v.findViewById(R.id.carouselUpperRow);
		lowerRow = (LinearLayout) v.findViewById(R.id.carouselLowerRow);
		upperRowFirstColumn = (TableLayout) v
				.findViewById(R.id.carouselUpperRowFirstColumn);
		upperRowSecondColumn = (TableLayout) v
				.findViewById(R.id.carouselUpperRowSecondColumn);
		lowerRowFirstColumn = (TableLayout) v
				.findViewById(R.id.carouselLowerRowFirstColumn);
		lowerRowSecondColumn = (TableLayout) v
				.findViewById(R.id.carouselLowerRowSecondColumn);
		animator0 = (ViewAnimator) v.findViewById(R.id.carouselAnimator0);
		animator1 = (ViewAnimator) v.findViewById(R.id.carouselAnimator1);
		animator2 = (ViewAnimator) v.findViewById(R.id.carouselAnimator2);
		animator3 = (ViewAnimator) v.findViewById(R.id.carouselAnimator3);
		// Being clickable makes a slot consume the touch stream even when its listener returns
		// false. The slot therefore keeps receiving events after the down event, which the gesture
		// detector needs before it can see the release of a tap.
		animator0.setFocusable(true);
		animator0.setClickable(true);
		animator1.setFocusable(true);
		animator1.setClickable(true);
		animator2.setFocusable(true);
		animator2.setClickable(true);
		animator3.setFocusable(true);
		animator3.setClickable(true);

		progressBar0 = (ProgressBar) v
				.findViewById(R.id.carouselProgressView0);
		progressBar1 = (ProgressBar) v
				.findViewById(R.id.carouselProgressView1);
		progressBar2 = (ProgressBar) v
				.findViewById(R.id.carouselProgressView2);
		progressBar3 = (ProgressBar) v
				.findViewById(R.id.carouselProgressView3);
		emptyView0 = (FairyGifImageView) v
				.findViewById(R.id.carouselEmptyView0);
		emptyView1 = (FairyGifImageView) v
				.findViewById(R.id.carouselEmptyView1);
		emptyView2 = (FairyGifImageView) v
				.findViewById(R.id.carouselEmptyView2);
		emptyView3 = (FairyGifImageView) v
				.findViewById(R.id.carouselEmptyView3);
		photoContainer0 = v.findViewById(R.id.photo0);
		photoContainer1 = v.findViewById(R.id.photo1);
		photoContainer2 = v.findViewById(R.id.photo2);
		photoContainer3 = v.findViewById(R.id.photo3);
		// Each photo container has its own carouselImageView, so each of the four lookups starts
		// from a different container.
		imageView0 = (FairyGifImageView) photoContainer0
				.findViewById(R.id.carouselImageView);
		imageView1 = (FairyGifImageView) photoContainer1
				.findViewById(R.id.carouselImageView);
		imageView2 = (FairyGifImageView) photoContainer2
				.findViewById(R.id.carouselImageView);
		imageView3 = (FairyGifImageView) photoContainer3
				.findViewById(R.id.carouselImageView);
		// When present, an image view starts loading on its own once it is given a source. It
		// reports ready animated GIFs so that they get played.
		if (imageView0 != null) {
			imageView0.setLoadAutomatically(true);
			imageView0.setOnAnimatedGifReadyListener(animatedGifReadyListener);
		}
		if (imageView1 != null) {
			imageView1.setLoadAutomatically(true);
			imageView1.setOnAnimatedGifReadyListener(animatedGifReadyListener);
		}
		if (imageView2 != null) {
			imageView2.setLoadAutomatically(true);
			imageView2.setOnAnimatedGifReadyListener(animatedGifReadyListener);
		}
		if (imageView3 != null) {
			imageView3.setLoadAutomatically(true);
			imageView3.setOnAnimatedGifReadyListener(animatedGifReadyListener);
		}
		// Caption views. buildPhotoPost later fills them through updateCaptionInTextView.
		photoCaptionView0 = (TextView) photoContainer0
				.findViewById(R.id.carouselImageCaption);
		photoCaptionView1 = (TextView) photoContainer1
				.findViewById(R.id.carouselImageCaption);
		photoCaptionView2 = (TextView) photoContainer2
				.findViewById(R.id.carouselImageCaption);
		photoCaptionView3 = (TextView) photoContainer3
				.findViewById(R.id.carouselImageCaption);
		// Each text, answer, quote, audio, link, video and chat container below follows the same
		// pattern: a container looked up by slot id, then its children looked up by ids shared
		// across slots.
		textContainer0 = v.findViewById(R.id.text0);
		textContainer1 = v.findViewById(R.id.text1);
		textContainer2 = v.findViewById(R.id.text2);
		textContainer3 = v.findViewById(R.id.text3);
		textTitleView0 = (TextView) textContainer0
				.findViewById(R.id.carouselTextTitle);
		textTitleView1 = (TextView) textContainer1
				.findViewById(R.id.carouselTextTitle);
		textTitleView2 = (TextView) textContainer2
				.findViewById(R.id.carouselTextTitle);
		textTitleView3 = (TextView) textContainer3
				.findViewById(R.id.carouselTextTitle);
		textBodyView0 = (TextView) textContainer0
				.findViewById(R.id.carouselTextBody);
		textBodyView1 = (TextView) textContainer1
				.findViewById(R.id.carouselTextBody);
		textBodyView2 = (TextView) textContainer2
				.findViewById(R.id.carouselTextBody);
		textBodyView3 = (TextView) textContainer3
				.findViewById(R.id.carouselTextBody);
		answerContainer0 = v.findViewById(R.id.answer0);
		answerContainer1 = v.findViewById(R.id.answer1);
		answerContainer2 = v.findViewById(R.id.answer2);
		answerContainer3 = v.findViewById(R.id.answer3);
		answerCaptionView0 = (TextView) answerContainer0
				.findViewById(R.id.carouselAnswerCaption);
		answerCaptionView1 = (TextView) answerContainer1
				.findViewById(R.id.carouselAnswerCaption);
		answerCaptionView2 = (TextView) answerContainer2
				.findViewById(R.id.carouselAnswerCaption);
		answerCaptionView3 = (TextView) answerContainer3
				.findViewById(R.id.carouselAnswerCaption);
		answerQuestionView0 = (TextView) answerContainer0
				.findViewById(R.id.carouselAnswerQuestion);
		answerQuestionView1 = (TextView) answerContainer1
				.findViewById(R.id.carouselAnswerQuestion);
		answerQuestionView2 = (TextView) answerContainer2
				.findViewById(R.id.carouselAnswerQuestion);
		answerQuestionView3 = (TextView) answerContainer3
				.findViewById(R.id.carouselAnswerQuestion);
		quoteContainer0 = v.findViewById(R.id.quote0);
		quoteContainer1 = v.findViewById(R.id.quote1);
		quoteContainer2 = v.findViewById(R.id.quote2);
		quoteContainer3 = v.findViewById(R.id.quote3);
		quoteQuoteView0 = (TextView) quoteContainer0
				.findViewById(R.id.carouselQuoteQuote);
		quoteQuoteView1 = (TextView) quoteContainer1
				.findViewById(R.id.carouselQuoteQuote);
		quoteQuoteView2 = (TextView) quoteContainer2
				.findViewById(R.id.carouselQuoteQuote);
		quoteQuoteView3 = (TextView) quoteContainer3
				.findViewById(R.id.carouselQuoteQuote);
		quoteSourceView0 = (TextView) quoteContainer0
				.findViewById(R.id.carouselQuoteSource);
		quoteSourceView1 = (TextView) quoteContainer1
				.findViewById(R.id.carouselQuoteSource);
		quoteSourceView2 = (TextView) quoteContainer2
				.findViewById(R.id.carouselQuoteSource);
		quoteSourceView3 = (TextView) quoteContainer3
				.findViewById(R.id.carouselQuoteSource);
		audioContainer0 = v.findViewById(R.id.audio0);
		audioContainer1 = v.findViewById(R.id.audio1);
		audioContainer2 = v.findViewById(R.id.audio2);
		audioContainer3 = v.findViewById(R.id.audio3);
		audioCaptionView0 = (TextView) audioContainer0
				.findViewById(R.id.carouselAudioCaption);
		audioCaptionView1 = (TextView) audioContainer1
				.findViewById(R.id.carouselAudioCaption);
		audioCaptionView2 = (TextView) audioContainer2
				.findViewById(R.id.carouselAudioCaption);
		audioCaptionView3 = (TextView) audioContainer3
				.findViewById(R.id.carouselAudioCaption);
		audioPlaceHolderView0 = (FairyGifImageView) audioContainer0
				.findViewById(R.id.carouselAudioPlaceHolder);
		audioPlaceHolderView1 = (FairyGifImageView) audioContainer1
				.findViewById(R.id.carouselAudioPlaceHolder);
		audioPlaceHolderView2 = (FairyGifImageView) audioContainer2
				.findViewById(R.id.carouselAudioPlaceHolder);
		audioPlaceHolderView3 = (FairyGifImageView) audioContainer3
				.findViewById(R.id.carouselAudioPlaceHolder);
		linkContainer0 = v.findViewById(R.id.link0);
		linkContainer1 = v.findViewById(R.id.link1);
		linkContainer2 = v.findViewById(R.id.link2);
		linkContainer3 = v.findViewById(R.id.link3);
		linkLinkView0 = (TextView) linkContainer0
				.findViewById(R.id.carouselLinkLink);
		linkLinkView1 = (TextView) linkContainer1
				.findViewById(R.id.carouselLinkLink);
		linkLinkView2 = (TextView) linkContainer2
				.findViewById(R.id.carouselLinkLink);
		linkLinkView3 = (TextView) linkContainer3
				.findViewById(R.id.carouselLinkLink);
		linkDescriptionView0 = (TextView) linkContainer0
				.findViewById(R.id.carouselLinkDescription);
		linkDescriptionView1 = (TextView) linkContainer1
				.findViewById(R.id.carouselLinkDescription);
		linkDescriptionView2 = (TextView) linkContainer2
				.findViewById(R.id.carouselLinkDescription);
		linkDescriptionView3 = (TextView) linkContainer3
				.findViewById(R.id.carouselLinkDescription);
		videoContainer0 = v.findViewById(R.id.video0);
		videoContainer1 = v.findViewById(R.id.video1);
		videoContainer2 = v.findViewById(R.id.video2);
		videoContainer3 = v.findViewById(R.id.video3);
		videoCaptionView0 = (TextView) videoContainer0
				.findViewById(R.id.carouselVideoCaption);
		videoCaptionView1 = (TextView) videoContainer1
				.findViewById(R.id.carouselVideoCaption);
		videoCaptionView2 = (TextView) videoContainer2
				.findViewById(R.id.carouselVideoCaption);
		videoCaptionView3 = (TextView) videoContainer3
				.findViewById(R.id.carouselVideoCaption);
		videoPlaceHolderView0 = (FairyGifImageView) videoContainer0
				.findViewById(R.id.carouselVideoPlaceHolder);
		videoPlaceHolderView1 = (FairyGifImageView) videoContainer1
				.findViewById(R.id.carouselVideoPlaceHolder);
		videoPlaceHolderView2 = (FairyGifImageView) videoContainer2
				.findViewById(R.id.carouselVideoPlaceHolder);
		videoPlaceHolderView3 = (FairyGifImageView) videoContainer3
				.findViewById(R.id.carouselVideoPlaceHolder);
		chatContainer0 = v.findViewById(R.id.chat0);
		chatContainer1 = v.findViewById(R.id.chat1);
		chatContainer2 = v.findViewById(R.id.chat2);
		chatContainer3 = v.findViewById(R.id.chat3);
		chatTitleView0 = (TextView) chatContainer0
				.findViewById(R.id.carouselChatTitle);
		chatTitleView1 = (TextView) chatContainer1
				.findViewById(R.id.carouselChatTitle);
		chatTitleView2 = (TextView) chatContainer2
				.findViewById(R.id.carouselChatTitle);
		chatTitleView3 = (TextView) chatContainer3
				.findViewById(R.id.carouselChatTitle);
		chatDescriptionView0 = (TextView) chatContainer0
				.findViewById(R.id.carouselChatDescription);
		chatDescriptionView1 = (TextView) chatContainer1
				.findViewById(R.id.carouselChatDescription);
		chatDescriptionView2 = (TextView) chatContainer2
				.findViewById(R.id.carouselChatDescription);
		chatDescriptionView3 = (TextView) chatContainer3
				.findViewById(R.id.carouselChatDescription);
		// A slot reacts to touch only when its post has an entry URI. On the release of a tap,
		// detector.onTouchEvent returns the result of onSingleTapUp, which is true, and the post
		// is then opened in the gallery. All other events return false and fall through to the
		// view's own click handling.
		animator0.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (post0 != null && post0.getEntryUri() != null) {
					if (detector.onTouchEvent(event)) {
						actionListener.showPostInGallery(post0.getEntryUri());
						return true;
					}
					// Events the detector does not handle are passed on, so the clickable animator
					// still takes the rest of the gesture.
					return false;
				}
				return false;
			}
		});
		// Same as slot 0, but for post1.
		animator1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (post1 != null && post1.getEntryUri() != null) {
					if (detector.onTouchEvent(event)) {
						actionListener.showPostInGallery(post1.getEntryUri());
						return true;
					}
					return false;
				}
				return false;
			}
		});
		// Same as slot 0, but for post2.
		animator2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (post2 != null && post2.getEntryUri() != null) {
					if (detector.onTouchEvent(event)) {
						actionListener.showPostInGallery(post2.getEntryUri());
						return true;
					}
					return false;
				}
				return false;
			}
		});
		// Same as slot 0, but for post3.
		animator3.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (post3 != null && post3.getEntryUri() != null) {
					if (detector.onTouchEvent(event)) {
						actionListener.showPostInGallery(post3.getEntryUri());
						return true;
					}
					return false;
				}
				return false;
			}
		});
		return v;
	}

	/**
	 * Stores the four posts, the screen size and the click listener, and creates the shared
	 * gesture detector. This GestureDetector constructor uses the calling thread's looper, so init
	 * is expected to run on the UI thread. The detector must exist before the touch listeners set
	 * up in onCreateView receive any event.
	 */
	public void init(TumblrPost post0, TumblrPost post1, TumblrPost post2,
			TumblrPost post3, int screenwidth, int screenheight,
			CarouselItemClickActionListener carouselActionListener) {
		this.post0 = post0;
		this.post1 = post1;
		this.post2 = post2;
		this.post3 = post3;
		this.displayWidth = screenwidth;
		this.displayHeight = screenheight;
		this.actionListener = carouselActionListener;

		// A single detector serves all four slots. Only one touch stream is handled at a time, so
		// the state it keeps between events is not mixed between slots.
		this.detector = new GestureDetector(new CarouselGestureListener());
	}

	/**
	 * Rebuilds every slot with animation enabled. Photo slots whose post and size are unchanged
	 * since the last draw are skipped inside buildPhotoPost.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshView("onResume",true);
	}

	/**
	 * Builds the shared date formatter the first time any instance attaches. The formatter follows
	 * the device's date format setting.
	 */
	@Override
	public void onAttach(Activity activity) {
		if (dateFormat == null)
			dateFormat = android.text.format.DateFormat
					.getDateFormat(getActivity().getApplicationContext());
		super.onAttach(activity);
	}

	/**
	 * Treats both a tap release and a confirmed single tap as handled. Every other gesture keeps
	 * the default of false, so only taps open the gallery.
	 */
	private final class CarouselGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}
	}

	/**
	 * Each type check returns false for a null post and compares the post type with a lower-case
	 * name, case-sensitively.
	 */
	final static boolean isPhoto(TumblrPost post) {
		return post != null && post.getType().equals("photo");
	}

	final static boolean isText(TumblrPost post) {
		return post != null && post.getType().equals("text");
	}

	final static boolean isAnswer(TumblrPost post) {
		return post != null && post.getType().equals("answer");
	}

	final static boolean isQuote(TumblrPost post) {
		return post != null && post.getType().equals("quote");
	}

	final static boolean isAudio(TumblrPost post) {
		return post != null && post.getType().equals("audio");
	}

	final static boolean isLink(TumblrPost post) {
		return post != null && post.getType().equals("link");
	}

	final static boolean isVideo(TumblrPost post) {
		return post != null && post.getType().equals("video");
	}

	final static boolean isChat(TumblrPost post) {
		return post != null && post.getType().equals("chat");
	}

	/**
	 * Returns the first photo of the post, or null when the photo list is null or empty. The post
	 * itself must not be null.
	 */
	final static TumblrPhoto getDisplayedTumblrPhoto(TumblrPost post) {
		return post.getPhotos() ==null?null:post.getPhotos().size() > 0 ? post.getPhotos()
				.get(0) : null;
	}

	/**
	 * For a photo post, builds a new holder fitted to one grid cell: half the width and half the
	 * height. For example, a 800x600 area fits to 400x300. For any other post, the passed holder
	 * is returned unchanged.
	 */
	final static TumblrPictureHolder prepareHolder(TumblrPost post,
			TumblrPictureHolder pictureHolder, int displayWidth,
			int displayHeight, String source) {
		if (post != null
				&& CarouselPostsFragment.isPhoto(post)) {
			TumblrPhoto photo = CarouselPostsFragment.getDisplayedTumblrPhoto(post);
			pictureHolder = TumblrPictureHolder.newFit(post, photo, displayWidth/2,
						displayHeight/2, source);
		}
		return pictureHolder;
	}

	/**
	 * Starts the asynchronous display of the holder's best-fit size into the given slot views,
	 * handing over the UI handler and the animation flag. It does nothing when the holder is null.
	 */
	private final void refreshView(TumblrPhoto photo,
			TumblrPictureHolder pictureHolder, FairyGifImageView view,
			ViewAnimator animator, ProgressBar progressBar, View parentPhotoView,
			boolean playAnimation) {
		if (pictureHolder != null) {
				TumblrPhotoAltSize bestFitSize = pictureHolder.getBestFit();
				TumblrPictureHolder.getDrawableManager().displayAsyncInCarousel(getActivity(), myGuiHandler, photo,
						bestFitSize, view, 
						progressBar, animator, parentPhotoView, progressBar, playAnimation);
		}
	}

	/**
	 * Picks the first caption that is neither null nor empty, in this order: the photo caption,
	 * the post caption, the video caption, the audio caption, and finally the title. For example,
	 * an empty photo caption and a post caption of Hi shows Hi. The title is used even if it is
	 * empty. The photo must not be null.
	 */
	private void updateCaptionInTextView(TumblrPost post, TumblrPhoto photo,
			TextView textView) {
		String caption = photo.getCaption();
		if (caption == null || caption.equals("")) {
			caption = post.getCaption();
			if (caption == null || caption.equals("")) {
				caption = post.getVideoCaption();
				if (caption == null || caption.equals("")) {
					caption = post.getAudioCaption();
					if (caption == null || caption.equals("")) {
						caption = post.getTitle();
					}
				}
			}
		}
		// Captions are rendered as HTML. A null result clears the view, so no text is left over
		// from an earlier post in this slot.
		if (caption != null) {
			textView.setText(Html.fromHtml(caption));
		} else {
			textView.setText(null);
		}
	}

	/**
	 * Renders the title and body of a text post as HTML. A missing field clears its view.
	 */
	private void updateTextPostInTextViews(TumblrPost post, TextView titleView, TextView bodyView) {
		String title = post.getTitle();
		String body = post.getBody();
		if (title != null) {
			titleView.setText(Html.fromHtml(title));
		} else {
			titleView.setText(null);
		}
		if (body != null) {
			bodyView.setText(Html.fromHtml(body));
		} else {
			bodyView.setText(null);
		}
	}

	/**
	 * The question is shown bold in one paragraph and the answer follows in a second. The caption
	 * line is the questionBy string resource formatted with the asker's name.
	 */
	private void updateAnswerPostInTextViews(TumblrPost post, TextView answerCaptionView,
			TextView answerQuestionView) {
		String askingName = post.getAsking_name();
		String question = post.getQuestion();
		String answer = post.getAnswer();
		String text = "<p><b>"+question+"</b></p><p>"+answer+"</p>";
		String caption = getString(R.string.questionBy, askingName);
		// getString never returns null here, so the caption view is always set from the formatted
		// resource.
		if (caption != null) {
			answerCaptionView.setText(Html.fromHtml(caption));
		} else {
			answerCaptionView.setText(null);
		}
		if (text != null) {
			answerQuestionView.setText(Html.fromHtml(text));
		} else {
			answerQuestionView.setText(null);
		}
	}

	/**
	 * Renders the quote text and its source as HTML. A missing field clears its view.
	 */
	private void updateQuotePostInTextViews(TumblrPost post, TextView quoteQuoteView,
			TextView quoteSource) {
		String quote = post.getText();
		String source = post.getSource();
		if (quote != null) {
			quoteQuoteView.setText(Html.fromHtml(quote));
		} else {
			quoteQuoteView.setText(null);
		}
		if (source != null) {
			quoteSource.setText(Html.fromHtml(source));
		} else {
			quoteSource.setText(null);
		}
	}

	/**
	 * Only the audio caption is set. The placeholder image view is passed in but left as the
	 * layout defines it.
	 */
	private void updateAudioPostInTextViews(TumblrPost post, TextView audioCaptionView,
			ImageView audioPlaceHolderView) {
		String audioCaption = post.getAudioCaption();
		if (audioCaption != null) {
			audioCaptionView.setText(Html.fromHtml(audioCaption));
		} else {
			audioCaptionView.setText(null);
		}
	}
	
	/**
	 * Shows the link title in the link view and the link description below it, both as HTML. A
	 * missing field clears its view.
	 */
	private void updateLinkPostInTextViews(TumblrPost post, TextView linkLinkView,
			TextView linkDescriptionView) {
		String linkCaption = post.getLinkTitle();
		String linkDescription = post.getLinkDescription();
		if (linkCaption != null) {
			linkLinkView.setText(Html.fromHtml(linkCaption));
		} else {
			linkLinkView.setText(null);
		}
		if (linkDescription != null) {
			linkDescriptionView.setText(Html.fromHtml(linkDescription));
		} else {
			linkDescriptionView.setText(null);
		}
	}

	/**
	 * Only the video caption is set. The placeholder image view keeps whatever the layout gives
	 * it.
	 */
	private void updateVideoPostInTextViews(TumblrPost post, TextView videoCaptionView,
			ImageView videoPlaceHolderView) {
		String videoCaption = post.getVideoCaption();
		if (videoCaption != null) {
			videoCaptionView.setText(Html.fromHtml(videoCaption));
		} else {
			videoCaptionView.setText(null);
		}
	}

	/**
	 * Renders the chat title and chat body as HTML. A missing field clears its view.
	 */
	private void updateChatPostInTextViews(TumblrPost post, TextView chatTitleView,
			TextView chatDescriptionView) {
		String chatTitle = post.getChatTitle();
		String chatBody = post.getChatBody();
		if (chatTitle != null) {
			chatTitleView.setText(Html.fromHtml(chatTitle));
		} else {
			chatTitleView.setText(null);
		}
		if (chatBody != null) {
			chatDescriptionView.setText(Html.fromHtml(chatBody));
		} else {
			chatDescriptionView.setText(null);
		}
	}

	/**
	 * The post timestamp is in seconds. The cast to long before multiplying by 1000 avoids int
	 * overflow: 1,400,000,000 seconds times 1000 is far above the int maximum of 2,147,483,647. A
	 * null post leaves the date view untouched, and dateFormat must already have been set in
	 * onAttach.
	 */
	private void updateDatePostInCaptionView(TumblrPost post, TextView dateView) {
		if (post != null) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis((long)post.getTimestamp()*1000);
			dateView.setText(dateFormat.format(c.getTime()));
		}
	}
	
	/**
	 * Must run after onCreateView, since it uses the cached views. Sizes come from the pager, not
	 * from init. For a 800x600 pager, each row becomes 800x300 and each cell 400x300, and the
	 * cells match the fit prepareHolder asks for.
	 */
	public void refreshView(String source, boolean playAnimation) {
			displayWidth = MainActivity.WIDTH_OF_PAGER;
			displayHeight = MainActivity.HEIGHT_OF_PAGER;
			LinearLayout.LayoutParams layoutRow = new LinearLayout.LayoutParams(displayWidth, displayHeight/2);
			// Each row and cell gets its own copy of the layout params, built through the
			// MarginLayoutParams copy constructor. That copies the width, height and margins and
			// leaves the weight at zero.
			upperRow.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) layoutRow));
			lowerRow.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) layoutRow));
			LinearLayout.LayoutParams layoutCase = new LinearLayout.LayoutParams(displayWidth/2, displayHeight/2);
			upperRowFirstColumn.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) layoutCase));
			upperRowSecondColumn.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) layoutCase));
			lowerRowFirstColumn.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) layoutCase));
			lowerRowSecondColumn.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) layoutCase));
		// Each slot is handled independently. A post whose type matches none of the checks leaves
		// its animator on whatever child it showed before.
		if (post0 == null) {
			animator0.setDisplayedChild(animator0
					.indexOfChild(emptyView0));
		}
		else if (CarouselPostsFragment.isPhoto(post0)) {
			// Only photo slots take the animation flag, since only they load images.
			buildPhotoPost(0, playAnimation);
		} else if (CarouselPostsFragment.isText(post0)) {
			buildTextPost(0);
		} else if (CarouselPostsFragment.isAnswer(post0)) {
			buildAnswerPost(0);
		} else if (CarouselPostsFragment.isQuote(post0)) {
			buildQuotePost(0);
		} else if (CarouselPostsFragment.isAudio(post0)) {
			buildAudioPost(0);
		} else if (CarouselPostsFragment.isLink(post0)) {
			buildLinkPost(0);
		} else if (CarouselPostsFragment.isVideo(post0)) {
			buildVideoPost(0);
		} else if (CarouselPostsFragment.isChat(post0)) {
			buildChatPost(0);
		}
		// Slot 1 is dispatched the same way as slot 0.
		if (post1 == null) {
			animator1.setDisplayedChild(animator1
					.indexOfChild(emptyView1));
		}
		else if (CarouselPostsFragment.isPhoto(post1)) {
			buildPhotoPost(1, playAnimation);
		} else if (CarouselPostsFragment.isText(post1)) {
			buildTextPost(1);
		} else if (CarouselPostsFragment.isAnswer(post1)) {
			buildAnswerPost(1);
		} else if (CarouselPostsFragment.isQuote(post1)) {
			buildQuotePost(1);
		} else if (CarouselPostsFragment.isAudio(post1)) {
			buildAudioPost(1);
		} else if (CarouselPostsFragment.isLink(post1)) {
			buildLinkPost(1);
		} else if (CarouselPostsFragment.isVideo(post1)) {
			buildVideoPost(1);
		} else if (CarouselPostsFragment.isChat(post1)) {
			buildChatPost(1);
		}
		// Slot 2 is dispatched the same way as slot 0.
		if (post2 == null) {
			animator2.setDisplayedChild(animator2
					.indexOfChild(emptyView2));
		}
		else if (CarouselPostsFragment.isPhoto(post2)) {
			buildPhotoPost(2, playAnimation);
		} else if (CarouselPostsFragment.isText(post2)) {
			buildTextPost(2);
		} else if (CarouselPostsFragment.isAnswer(post2)) {
			buildAnswerPost(2);
		} else if (CarouselPostsFragment.isQuote(post2)) {
			buildQuotePost(2);
		} else if (CarouselPostsFragment.isAudio(post2)) {
			buildAudioPost(2);
		} else if (CarouselPostsFragment.isLink(post2)) {
			buildLinkPost(2);
		} else if (CarouselPostsFragment.isVideo(post2)) {
			buildVideoPost(2);
		} else if (CarouselPostsFragment.isChat(post2)) {
			buildChatPost(2);
		}
		// Slot 3 is dispatched the same way as slot 0.
		if (post3 == null) {
			animator3.setDisplayedChild(animator3
					.indexOfChild(emptyView3));
		}
		else if (CarouselPostsFragment.isPhoto(post3)) {
			buildPhotoPost(3, playAnimation);
		} else if (CarouselPostsFragment.isText(post3)) {
			buildTextPost(3);
		} else if (CarouselPostsFragment.isAnswer(post3)) {
			buildAnswerPost(3);
		} else if (CarouselPostsFragment.isQuote(post3)) {
			buildQuotePost(3);
		} else if (CarouselPostsFragment.isAudio(post3)) {
			buildAudioPost(3);
		} else if (CarouselPostsFragment.isLink(post3)) {
			buildLinkPost(3);
		} else if (CarouselPostsFragment.isVideo(post3)) {
			buildVideoPost(3);
		} else if (CarouselPostsFragment.isChat(post3)) {
			buildChatPost(3);
		}
	}

	/**
	 * Fills the chat views of the indexed slot, sets the date from that container's own
	 * carouselCaptionDate view, then switches the animator to the chat container. An index outside
	 * 0 to 3 does nothing.
	 */
	public void buildChatPost(int index) {
		switch (index) {
		case 0:
			updateChatPostInTextViews(post0, chatTitleView0,
					chatDescriptionView0);
			TextView dateView0 = (TextView) chatContainer0
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post0,dateView0);
			animator0.setDisplayedChild(animator0
					.indexOfChild(chatContainer0));
			break;
		case 1:
			updateChatPostInTextViews(post1, chatTitleView1,
					chatDescriptionView1);
			TextView dateView1 = (TextView) chatContainer1
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post1,dateView1);
			animator1.setDisplayedChild(animator1
					.indexOfChild(chatContainer1));
			break;
		case 2:
			updateChatPostInTextViews(post2, chatTitleView2,
					chatDescriptionView2);
			TextView dateView2 = (TextView) chatContainer2
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post2,dateView2);
			animator2.setDisplayedChild(animator2
					.indexOfChild(chatContainer2));
			break;
		case 3:
			updateChatPostInTextViews(post3, chatTitleView3,
					chatDescriptionView3);
			TextView dateView3 = (TextView) chatContainer3
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post3,dateView3);
			animator3.setDisplayedChild(animator3
					.indexOfChild(chatContainer3));
			break;
		default:
			break;
		}
	}

	/**
	 * Same steps as buildChatPost, using the video caption and the video container.
	 */
	public void buildVideoPost(int index) {
		switch (index) {
		case 0:
			updateVideoPostInTextViews(post0, videoCaptionView0,
					videoPlaceHolderView0);
			TextView dateView0 = (TextView) videoContainer0
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post0,dateView0);
			animator0.setDisplayedChild(animator0.indexOfChild(videoContainer0));
			break;
		case 1:
			updateVideoPostInTextViews(post1, videoCaptionView1,
					videoPlaceHolderView1);
			TextView dateView1 = (TextView) videoContainer1
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post1,dateView1);
			animator1.setDisplayedChild(animator1.indexOfChild(videoContainer1));
			break;
		case 2:
			updateVideoPostInTextViews(post2, videoCaptionView2,
					videoPlaceHolderView2);
			TextView dateView2 = (TextView) videoContainer2
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post2,dateView2);
			animator2.setDisplayedChild(animator2.indexOfChild(videoContainer2));
			break;
		case 3:
			updateVideoPostInTextViews(post3, videoCaptionView3,
					videoPlaceHolderView3);
			TextView dateView3 = (TextView) videoContainer3
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post3,dateView3);
			animator3.setDisplayedChild(animator3.indexOfChild(videoContainer3));
			break;
		default:
			break;
		}
	}

	/**
	 * Same steps as buildChatPost, using the link title, the link description and the link
	 * container.
	 */
	public void buildLinkPost(int index) {
		switch (index) {
		case 0:
			updateLinkPostInTextViews(post0, linkLinkView0,
					linkDescriptionView0);
			TextView dateView0 = (TextView) linkContainer0
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post0,dateView0);
			animator0.setDisplayedChild(animator0.indexOfChild(linkContainer0));
			break;
		case 1:
			updateLinkPostInTextViews(post1, linkLinkView1,
					linkDescriptionView1);
			TextView dateView1 = (TextView) linkContainer1
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post1,dateView1);
			animator1.setDisplayedChild(animator1.indexOfChild(linkContainer1));
			break;
		case 2:
			updateLinkPostInTextViews(post2, linkLinkView2,
					linkDescriptionView2);
			TextView dateView2 = (TextView) linkContainer2
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post2,dateView2);
			animator2.setDisplayedChild(animator2.indexOfChild(linkContainer2));
			break;
		case 3:
			updateLinkPostInTextViews(post3, linkLinkView3,
					linkDescriptionView3);
			TextView dateView3 = (TextView) linkContainer3
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post3,dateView3);
			animator3.setDisplayedChild(animator3.indexOfChild(linkContainer3));
			break;
		default:
			break;
		}
	}

	/**
	 * Same steps as buildChatPost, using the audio caption and the audio container.
	 */
	public void buildAudioPost(int index) {
		switch (index) {
		case 0:
			updateAudioPostInTextViews(post0, audioCaptionView0,
					audioPlaceHolderView0);
			TextView dateView0 = (TextView) audioContainer0
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post0,dateView0);
			animator0.setDisplayedChild(animator0
					.indexOfChild(audioContainer0));
			break;
		case 1:
			updateAudioPostInTextViews(post1, audioCaptionView1,
					audioPlaceHolderView1);
			TextView dateView1 = (TextView) audioContainer1
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post1,dateView1);
			animator1.setDisplayedChild(animator1
					.indexOfChild(audioContainer1));
			break;
		case 2:
			updateAudioPostInTextViews(post2, audioCaptionView2,
					audioPlaceHolderView2);
			TextView dateView2 = (TextView) audioContainer2
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post2,dateView2);
			animator2.setDisplayedChild(animator2
					.indexOfChild(audioContainer2));
			break;
		case 3:
			updateAudioPostInTextViews(post3, audioCaptionView3,
					audioPlaceHolderView3);
			TextView dateView3 = (TextView) audioContainer3
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post3,dateView3);
			animator3.setDisplayedChild(animator3
					.indexOfChild(audioContainer3));
			break;
		default:
			break;
		}
	}

	/**
	 * Same steps as buildChatPost, using the quote text, its source and the quote container.
	 */
	public void buildQuotePost(int index) {
		switch (index) {
		case 0:
			updateQuotePostInTextViews(post0, quoteQuoteView0,
					quoteSourceView0);
			TextView dateView0 = (TextView) quoteContainer0
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post0,dateView0);
			animator0
					.setDisplayedChild(animator0.indexOfChild(quoteContainer0));
			break;
		case 1:
			updateQuotePostInTextViews(post1, quoteQuoteView1,
					quoteSourceView1);
			TextView dateView1 = (TextView) quoteContainer1
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post1,dateView1);
			animator1
					.setDisplayedChild(animator1.indexOfChild(quoteContainer1));
			break;
		case 2:
			updateQuotePostInTextViews(post2, quoteQuoteView2,
					quoteSourceView2);
			TextView dateView2 = (TextView) quoteContainer2
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post2,dateView2);
			animator2
					.setDisplayedChild(animator2.indexOfChild(quoteContainer2));
			break;
		case 3:
			updateQuotePostInTextViews(post3, quoteQuoteView3,
					quoteSourceView3);
			TextView dateView3 = (TextView) quoteContainer3
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post3,dateView3);
			animator3
					.setDisplayedChild(animator3.indexOfChild(quoteContainer3));
			break;
		default:
			break;
		}
	}

	/**
	 * Same steps as buildChatPost, using the answer views and the answer container.
	 */
	public void buildAnswerPost(int index) {
		switch (index) {
		case 0:
			updateAnswerPostInTextViews(post0, answerCaptionView0,
					answerQuestionView0);
			TextView dateView0 = (TextView) answerContainer0
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post0,dateView0);
			animator0.setDisplayedChild(animator0
					.indexOfChild(answerContainer0));
			break;
		case 1:
			updateAnswerPostInTextViews(post1, answerCaptionView1,
					answerQuestionView1);
			TextView dateView1 = (TextView) answerContainer1
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post1,dateView1);
			animator1.setDisplayedChild(animator1
					.indexOfChild(answerContainer1));
			break;
		case 2:
			updateAnswerPostInTextViews(post2, answerCaptionView2,
					answerQuestionView2);
			TextView dateView2 = (TextView) answerContainer2
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post2,dateView2);
			animator2.setDisplayedChild(animator2
					.indexOfChild(answerContainer2));
			break;
		case 3:
			updateAnswerPostInTextViews(post3, answerCaptionView3,
					answerQuestionView3);
			TextView dateView3 = (TextView) answerContainer3
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post3,dateView3);
			animator3.setDisplayedChild(animator3
					.indexOfChild(answerContainer3));
			break;
		default:
			break;
		}
	}

	/**
	 * Same steps as buildChatPost, using the title, the body and the text container.
	 */
	public void buildTextPost(int index) {
		switch (index) {
		case 0:
			updateTextPostInTextViews(post0, textTitleView0, textBodyView0);
			TextView dateView0 = (TextView) textContainer0
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post0,dateView0);
			animator0
					.setDisplayedChild(animator0.indexOfChild(textContainer0));
			break;
		case 1:
			updateTextPostInTextViews(post1, textTitleView1, textBodyView1);
			TextView dateView1 = (TextView) textContainer1
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post1,dateView1);
			animator1
					.setDisplayedChild(animator1.indexOfChild(textContainer1));
			break;
		case 2:
			updateTextPostInTextViews(post2, textTitleView2, textBodyView2);
			TextView dateView2 = (TextView) textContainer2
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post2,dateView2);
			animator2
					.setDisplayedChild(animator2.indexOfChild(textContainer2));
			break;
		case 3:
			updateTextPostInTextViews(post3, textTitleView3, textBodyView3);
			TextView dateView3 = (TextView) textContainer3
					.findViewById(R.id.carouselCaptionDate);
			updateDatePostInCaptionView(post3,dateView3);
			animator3
					.setDisplayedChild(animator3.indexOfChild(textContainer3));
			break;
		default:
			break;
		}
	}

	/**
	 * Rebuilds a photo slot only when its size changed, nothing has been drawn yet, the post is
	 * null, or the post id differs from the one last drawn. Otherwise the slot keeps its current
	 * image or its pending load untouched.
	 */
	public void buildPhotoPost(int index, boolean playAnimation) {
		switch (index) {
		case 0:
			// For example, drawing post 42 at 800x600 and then calling again with the same post
			// and size skips the block. After onPause clears displayedpost0, the same call
			// rebuilds the slot.
			if (previousDisplayHeight0 != displayHeight || previousDisplayWidth0 != displayWidth 
			|| displayedpost0 == null || post0 == null || (displayedpost0.get_id() != post0.get_id())) {
				TumblrPhoto photo0 = getDisplayedTumblrPhoto(post0);
				if (photo0 != null) {
					// The holder has to be built first, because refreshView reads its best fit to
					// start the load.
					picHolder0 = prepareHolder(post0, picHolder0,
							displayWidth, displayHeight, "carousel refreshView");
					refreshView(photo0, picHolder0, imageView0, animator0,
							progressBar0, photoContainer0,playAnimation);
					updateCaptionInTextView(post0, photo0, photoCaptionView0);
					TextView dateView = (TextView) photoContainer0
							.findViewById(R.id.carouselCaptionDate);
					updateDatePostInCaptionView(post0,dateView);
					// The progress bar is shown once the load has been requested.
					// imageLoadedListener0 later replaces it with the photo container.
					animator0.setDisplayedChild(animator0.indexOfChild(progressBar0));
					imageView0.setImageListener(imageLoadedListener0);
				} else {
					animator0.setDisplayedChild(animator0
							.indexOfChild(emptyView0));
				}
				// The post and size are remembered even when the photo is missing, so the empty
				// view is not recomputed until one of them changes.
				displayedpost0 = post0;
				previousDisplayWidth0 = displayWidth;
				previousDisplayHeight0 = displayHeight;
			}
			break;
		case 1:
			// Same decision as slot 0, applied to slot 1.
			if (previousDisplayHeight1 != displayHeight || previousDisplayWidth1 != displayWidth 
					|| displayedpost1 == null || post1 == null || (displayedpost1.get_id() != post1.get_id())) {
				TumblrPhoto photo1 = getDisplayedTumblrPhoto(post1);
				if (photo1 != null) {
					picHolder1 = prepareHolder(post1, picHolder1,
							displayWidth, displayHeight, "carousel refreshView");
					refreshView(photo1, picHolder1, imageView1, animator1,
							progressBar1, photoContainer1,playAnimation);
					updateCaptionInTextView(post1, photo1, photoCaptionView1);
					TextView dateView = (TextView) photoContainer1
					.findViewById(R.id.carouselCaptionDate);
					updateDatePostInCaptionView(post1,dateView);
					animator1.setDisplayedChild(animator1.indexOfChild(progressBar1));
					imageView1.setImageListener(imageLoadedListener1);
				} else {
					animator1.setDisplayedChild(animator1
							.indexOfChild(emptyView1));
				}
				displayedpost1 = post1;
				previousDisplayWidth1 = displayWidth;
				previousDisplayHeight1 = displayHeight;
			}
			break;
		case 2:
			// Same decision as slot 0, applied to slot 2.
			if (previousDisplayHeight2 != displayHeight || previousDisplayWidth2 != displayWidth 
					|| displayedpost2 == null || post2 == null || (displayedpost2.get_id() != post2.get_id())) {
				TumblrPhoto photo2 = getDisplayedTumblrPhoto(post2);
				if (photo2 != null) {
					picHolder2 = prepareHolder(post2, picHolder2,
							displayWidth, displayHeight, "carousel refreshView");
					refreshView(photo2, picHolder2, imageView2, animator2,
							progressBar2, photoContainer2,playAnimation);
					updateCaptionInTextView(post2, photo2, photoCaptionView2);
					TextView dateView = (TextView) photoContainer2
					.findViewById(R.id.carouselCaptionDate);
					updateDatePostInCaptionView(post2,dateView);
					animator2.setDisplayedChild(animator2.indexOfChild(progressBar2));
					imageView2.setImageListener(imageLoadedListener2);
				} else {
					animator2.setDisplayedChild(animator2
							.indexOfChild(emptyView2));
				}
				displayedpost2 = post2;
				previousDisplayWidth2 = displayWidth;
				previousDisplayHeight2 = displayHeight;
			}
			break;
		case 3:
			// Same decision as slot 0, applied to slot 3.
			if (previousDisplayHeight3 != displayHeight || previousDisplayWidth3 != displayWidth 
					|| displayedpost3 == null || post3 == null || (displayedpost3.get_id() != post3.get_id())) {
				TumblrPhoto photo3 = getDisplayedTumblrPhoto(post3);
				if (photo3 != null) {
					picHolder3 = prepareHolder(post3, picHolder3,
							displayWidth, displayHeight, "carousel refreshView");
					refreshView(photo3, picHolder3, imageView3, animator3,
							progressBar3, photoContainer3, playAnimation);
					updateCaptionInTextView(post3, photo3, photoCaptionView3);
					TextView dateView3 = (TextView) photoContainer3
					.findViewById(R.id.carouselCaptionDate);
					updateDatePostInCaptionView(post3,dateView3);
					animator3.setDisplayedChild(animator3.indexOfChild(progressBar3));
					imageView3.setImageListener(imageLoadedListener3);
				} else {
					animator3.setDisplayedChild(animator3
							.indexOfChild(emptyView3));
				}
				displayedpost3 = post3;
				previousDisplayWidth3 = displayWidth;
				previousDisplayHeight3 = displayHeight;
			}
			break;
		default:

		}
	}
	/**
	 * Once slot 0's image has loaded, fades the image view in from transparent to opaque over 500
	 * ms at a constant rate, with no repeat, and switches the animator from the progress bar to
	 * the photo container.
	 */
	private OnImageLoadedListener imageLoadedListener0 = new OnImageLoadedListener() {
		
		@Override
		public void onImageLoaded(FairyImageView view) {
	        Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
	        fadeInAnimation.setDuration(500);
	        fadeInAnimation.setInterpolator(new LinearInterpolator());
	        fadeInAnimation.setRepeatCount(0);
	        imageView0.startAnimation( fadeInAnimation );
	        animator0.setDisplayedChild(animator0.indexOfChild(photoContainer0));
		}
	};
	/**
	 * Same fade and switch as slot 0, for slot 1.
	 */
	private OnImageLoadedListener imageLoadedListener1 = new OnImageLoadedListener() {
		
		@Override
		public void onImageLoaded(FairyImageView view) {
	        Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
	        fadeInAnimation.setDuration(500);
	        fadeInAnimation.setInterpolator(new LinearInterpolator());
	        fadeInAnimation.setRepeatCount(0);
	        imageView1.startAnimation( fadeInAnimation );
	        animator1.setDisplayedChild(animator1.indexOfChild(photoContainer1));
		}
	};
	/**
	 * Same fade and switch as slot 0, for slot 2.
	 */
	private OnImageLoadedListener imageLoadedListener2 = new OnImageLoadedListener() {
		
		@Override
		public void onImageLoaded(FairyImageView view) {
	        Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
	        fadeInAnimation.setDuration(500);
	        fadeInAnimation.setInterpolator(new LinearInterpolator());
	        fadeInAnimation.setRepeatCount(0);
	        imageView2.startAnimation( fadeInAnimation );
	        animator2.setDisplayedChild(animator2.indexOfChild(photoContainer2));
		}
	};
	/**
	 * Same fade and switch as slot 0, for slot 3.
	 */
	private OnImageLoadedListener imageLoadedListener3 = new OnImageLoadedListener() {
		
		@Override
		public void onImageLoaded(FairyImageView view) {
	        Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
	        fadeInAnimation.setDuration(500);
	        fadeInAnimation.setInterpolator(new LinearInterpolator());
	        fadeInAnimation.setRepeatCount(0);
	        imageView3.startAnimation( fadeInAnimation );
	        animator3.setDisplayedChild(animator3.indexOfChild(photoContainer3));
		}
	};

	/**
	 * Plays a GIF once it is ready, posting the call to the fragment's root view so that it runs
	 * on the UI thread after the current work. The root view must still exist when the callback
	 * arrives.
	 */
	private final class MyAnimatedGifReadyListener implements OnAnimatedGifReadyListener {
		@Override
		public void onAnimatedGifReady(final FairyGifImageView v) {
			CarouselPostsFragment.this.getView().post(new Runnable() {
				@Override
				public void run() {
					v.play();
				}
			});
		}
	}
	/**
	 * A single instance serves all four image views. It plays whichever view reported itself
	 * ready.
	 */
	private MyAnimatedGifReadyListener animatedGifReadyListener = new MyAnimatedGifReadyListener();

	/**
	 * Returns the post stored by init for slot 0, which may be null.
	 */
	public TumblrPost getPost0() {
		return post0;
	}

	public TumblrPost getPost1() {
		return post1;
	}

	public TumblrPost getPost2() {
		return post2;
	}

	public TumblrPost getPost3() {
		return post3;
	}

}
