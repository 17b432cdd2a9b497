/*
 * Shows one photo of a post with its caption and posting date. The image is loaded asynchronously
 * through TumblrPictureHolder's drawable manager while a ViewAnimator shows a progress bar, then
 * fades in when the image reports it has loaded. Animated GIFs are started through a listener once
 * ready. newInstance saves the post and photo uris so a recreated fragment can reload both in
 * onCreateView. refreshView skips work when the same photo id is already displayed, and onPause
 * cancels a pending load for the original size.
 */
package com.melmefen.imagereader.client.gallery;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.melmefen.imagereader.MainActivity;
import com.melmefen.imagereader.R;
import com.melmefen.imagereader.client.components.FairyGifImageView;
import com.melmefen.imagereader.client.components.FairyImageView;
import com.melmefen.imagereader.content.impl.TumblrPhoto;
import com.melmefen.imagereader.content.impl.TumblrHelper;
import com.melmefen.imagereader.content.impl.TumblrPhotoAltSize;
import com.melmefen.imagereader.content.impl.TumblrPictureHolder;
import com.melmefen.imagereader.content.impl.TumblrPost;

import java.text.DateFormat;
import java.util.Calendar;

public class GalleryPhotoFragment extends SherlockFragment {
		
	private TumblrPost post;
	private TumblrPhoto photo;
	/**
	 * The photo last handed to the loader. refreshView compares its id with photo's to avoid
	 * loading the same picture twice.
	 */
	private TumblrPhoto displayedPhoto;
	private TumblrPictureHolder pictureHolder;

	/**
	 * Static, so it is shared by every instance. It is created once, on the first onAttach, from
	 * the device's date format settings.
	 */
	static DateFormat dateFormat;

	/**
	 * Created on the UI thread in onCreateView and passed to displayAsyncInGallery.
	 */
	private Handler myGuiHandler;

	// UI widgets
	private ViewAnimator animator;
	private TextView captionTextView;
	private TextView captionDateView;
	private FairyGifImageView imageView;
	private ProgressBar progressBar;

	// Log messages (debugging)
	private static final boolean DEBUG = false;

	/**
	 * Runs when the image has loaded. It fades the image from transparent to opaque over 500 ms,
	 * once and at constant speed, then switches the animator from the progress bar to the image.
	 */
	private FairyImageView.OnImageLoadedListener onImageLoadedListener = new FairyImageView.OnImageLoadedListener() {

		@Override
		public void onImageLoaded(FairyImageView view) {
			Animation animation = new AlphaAnimation(0, 1);
			animation.setDuration(500);
			animation.setInterpolator(new LinearInterpolator());
			animation.setRepeatCount(0);
			imageView.startAnimation(animation);
			animator.setDisplayedChild(animator.indexOfChild(imageView));
		}
	};
	
	private MyAnimatedGifReadyListener animatedGifReadyListener =
		new MyAnimatedGifReadyListener();

	/**
	 * When post is null, no arguments are stored, so a recreated instance has nothing to reload
	 * and onResume draws nothing. A non-null post also requires a non-null photo, since both uris
	 * are read.
	 */
	public static GalleryPhotoFragment newInstance(TumblrPost post,
			TumblrPhoto photo, int displayWidth, int displayHeight) {
		GalleryPhotoFragment frag = new GalleryPhotoFragment();
		frag.init(post, photo, displayWidth, displayHeight);
		if (post != null) {
			Bundle args = new Bundle();
			args.putParcelable("postUri", post.getEntryUri());
			args.putParcelable("photoUri", photo.getEntryUri());
			frag.setArguments(args);
		}
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Both records are filled in place from their saved uris, then init builds a new picture
		// holder for the restored pair.
		if (post == null && getArguments() != null) {
			// recreated by the system: the post and photo are read again from their uris
			TumblrPost storedPost = new TumblrPost();
			TumblrHelper.queryForContent(getActivity(), (Uri) getArguments().getParcelable("postUri"), storedPost);
			TumblrPhoto storedPhoto = new TumblrPhoto();
			TumblrHelper.queryForContent(getActivity(), (Uri) getArguments().getParcelable("photoUri"), storedPhoto);
			init(storedPost, storedPhoto, 0, 0);
		}
		View v = inflater.inflate(R.layout.galleryphotofragment, container, false);
		imageView = (FairyGifImageView) v.findViewById(R.id.galleryPhoto);
		// The listener is wired only if the layout actually contains the image view.
		// setLoadAutomatically(true) is set on the same view.
		if (imageView != null) {
			imageView.setLoadAutomatically(true);
			imageView.setOnAnimatedGifReadyListener(animatedGifReadyListener);
		}
		animator = (ViewAnimator) v.findViewById(R.id.galleryPhotoAnimator);
		progressBar = (ProgressBar) v.findViewById(R.id.galleryPhotoProgressBar);
		captionTextView = (TextView) v.findViewById(R.id.galleryCaption);
		captionDateView = (TextView) v.findViewById(R.id.galleryCaptionDate);
		myGuiHandler = new Handler();
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		// Only the first attach across all instances builds the shared format.
		if (dateFormat == null)
			dateFormat = android.text.format.DateFormat
					.getDateFormat(getActivity().getApplicationContext());
		super.onAttach(activity);
	}

	/**
	 * Public, so calling it again replaces the post, photo and picture holder. refreshView only
	 * reloads if the new photo's id differs from displayedPhoto.
	 */
	public void init(TumblrPost post, TumblrPhoto photo, int displayWidth,
			int displayHeight) {
		this.post = post;
		this.photo = photo;
		pictureHolder = TumblrPictureHolder.newOriginal(post, photo,
				"GalleryPhoto init");
	}

	@Override
	public void onResume() {
		super.onResume();
		// All three must be set, or there is nothing to load. A fragment created with a null post
		// stops here.
		if ((post != null) && (photo != null) && (pictureHolder != null))
			refreshView(true);
	}

	@Override
	public void onPause() {
		// Cancel the pending gallery display when pausing.
		if ((photo != null)
				&& (TumblrPictureHolder.getDrawableManager() != null))
			TumblrPictureHolder.getDrawableManager().cancelDisplayGallery(
					photo.getOriginal_size());

		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.itemOpenInBrowser) {
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Picks the first non-null, non-empty value among the photo caption, post caption, video
	 * caption and audio caption, and uses the title as a last resort, which may itself be null or
	 * empty. For example, photo caption "", post caption null and video caption "Clip" shows
	 * "Clip".
	 */
	private void updatePhotoCaptionInTextView(TumblrPost post,
			TumblrPhoto photo, TextView textView) {
		String caption = photo.getCaption();
		if ((caption == null) || (caption.equals(""))) {
			caption = post.getCaption();
			if ((caption == null) || (caption.equals(""))) {
				caption = post.getVideoCaption();
				if ((caption == null) || (caption.equals(""))) {
					caption = post.getAudioCaption();
					if ((caption == null) || (caption.equals("")))
						caption = post.getTitle();
				}
			}
		}
		if (caption != null) {
			textView.setText(Html.fromHtml(caption));
		} else {
			textView.setText(null);
		}
		textView
				.setAutoLinkMask(Linkify.ALL);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Needs dateFormat from onAttach. The timestamp is in seconds, and the 1000L suffix keeps the
	 * product in long, so 1,400,000,000 s becomes 1,400,000,000,000 ms without int overflow.
	 */
	private void updateDatePostInCaptionView(TumblrPost post, TextView dateView) {
		if (post != null)
		{
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(post.getTimestamp() * 1000L);
			dateView.setText(dateFormat.format(c.getTime()));
		}
	}

	/**
	 * Loads only when the photo differs by id from the one already displayed, the post, photo and
	 * holder exist, and the pager width is known (greater than 0). playAnimation is passed
	 * straight to the loader.
	 */
	public void refreshView(boolean playAnimation) {

		//
		// Check if already displayed
		//
		if (((photo == null)
				|| (displayedPhoto == null)
				|| (photo.get_id() != displayedPhoto.get_id()))
				&& (post != null)
				&& (photo != null)
				&& (pictureHolder != null)
				&& (MainActivity.WIDTH_OF_PAGER > 0)) {

			// The target box is half the pager width on both sides; a 1080-pixel pager asks for
			// 540 by 540. recompute runs before getBestFit is read, so the best fit reflects this
			// size.
			pictureHolder.resize(MainActivity.WIDTH_OF_PAGER / 2,
					MainActivity.WIDTH_OF_PAGER / 2);
			pictureHolder.recompute("GalleryPhoto refreshView");
						
			TumblrPhotoAltSize originalSize = photo.getOriginal_size();
			TumblrPhotoAltSize bestFitSize = pictureHolder.getBestFit();

			// The progress bar is shown and the load listener set before the load starts, so the
			// fade and switch in onImageLoadedListener follow this load.
			animator.setDisplayedChild(animator.indexOfChild(progressBar));
			imageView.setImageListener(onImageLoadedListener);
			TumblrPictureHolder.getDrawableManager().displayAsyncInGallery(
					getActivity(), myGuiHandler, photo, originalSize,
					bestFitSize, imageView, progressBar, animator, imageView,
					progressBar, playAnimation);

			//
			// Update views
			//
			updatePhotoCaptionInTextView(post, photo, captionTextView);
			updateDatePostInCaptionView(post, captionDateView);
			// Recorded after the load is started, so later refreshes for the same photo are
			// skipped.
			displayedPhoto = photo;
		}
	}

	public void galleryItemIsNowDisplayed() {
		// Requires onCreateView to have bound imageView.
		imageView.requestFocus();
	}

	/**
	 * Posting play to the fragment's root view defers it to that view's message queue, which runs
	 * on the UI thread. getView() must still be non-null when the GIF becomes ready.
	 */
	private final class MyAnimatedGifReadyListener implements
		FairyGifImageView.OnAnimatedGifReadyListener {

		@Override
		public void onAnimatedGifReady(
				final FairyGifImageView v) {
			GalleryPhotoFragment.this.getView().post(new Runnable() {			
				@Override
				public void run() {
					v.play();
				}
			});
		}
	}
	
}
