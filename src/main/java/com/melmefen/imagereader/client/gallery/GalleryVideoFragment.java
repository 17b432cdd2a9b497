/*
 * Shows a video post as an HTML caption plus a placeholder image that opens the post's page when
 * tapped. newInstance keeps the post and records its entry uri in the arguments. When the
 * framework recreates the fragment, onCreateView reloads the post from that uri. onResume calls
 * refreshView, which fills the caption and sets the placeholder's click listener from the post
 * url.
 */
package com.melmefen.imagereader.client.gallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.melmefen.imagereader.R;
import com.melmefen.imagereader.client.components.FairyGifImageView;
import com.melmefen.imagereader.content.impl.TumblrHelper;
import com.melmefen.imagereader.content.impl.TumblrPost;

public class GalleryVideoFragment extends SherlockFragment {

	private TumblrPost post;

	private TextView videoCaptionView;
	private FairyGifImageView videoPlaceHolderView;

	/**
	 * The post must be non-null, since its entry uri is read immediately and saved under
	 * "postUri".
	 */
	public static GalleryVideoFragment newInstance(TumblrPost post) {
		GalleryVideoFragment frag = new GalleryVideoFragment();
		frag.init(post);
		Bundle args = new Bundle();
		args.putParcelable("postUri", post.getEntryUri());
		frag.setArguments(args);
		return frag;
	}

	private void init(TumblrPost post) {
		this.post = post;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The post is filled in place by queryForContent. Without arguments it stays null and
		// refreshView draws nothing.
		if (post == null && getArguments() != null) {
			// recreated by the system: the post is read again from its uri
			post = new TumblrPost();
			TumblrHelper.queryForContent(getActivity(), (Uri) getArguments().getParcelable("postUri"), post);
		}
		View v = inflater.inflate(R.layout.galleryvideofragment, container, false);
		videoCaptionView = (TextView) v.findViewById(R.id.galleryVideoCaption);
		// The cast requires the layout to declare a FairyGifImageView for this id.
		videoPlaceHolderView = (FairyGifImageView) v.findViewById(R.id.galleryVideoPlaceHolder);
		return v;
	}

	@Override
	public void onResume() {
		refreshView();
		super.onResume();
	}
	
	/**
	 * Relies on the views bound in onCreateView.
	 */
	public void refreshView() {
		if (post != null)
			updateVideoPostInTextViews(post, videoCaptionView,videoPlaceHolderView);
	}
	
	/**
	 * The caption is rendered through Html.fromHtml when present, and a null caption clears the
	 * view.
	 */
	private void updateVideoPostInTextViews(TumblrPost post, 
			TextView videoCaptionView,ImageView videoPlaceHolderView) {
		String caption = post.getVideoCaption();
		final String postUrl = post.getPost_url();
		if (caption != null) {
			videoCaptionView.setText(Html.fromHtml(caption));
		} else {
			videoCaptionView.setText(null);
		}
		// Linkify.ALL asks for automatic links on web addresses, emails, phone numbers and map
		// addresses.
		videoCaptionView.setAutoLinkMask(Linkify.ALL);
		videoCaptionView.setMovementMethod(LinkMovementMethod.getInstance());
		// A listener is attached only when a post url exists. postUrl is final so the anonymous
		// listener can capture it.
		if (postUrl != null)
		{
			videoPlaceHolderView.setClickable(true);
			videoPlaceHolderView.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v) 
				{
					// The url is parsed into a Uri and sent with ACTION_VIEW, so whichever
					// installed app handles that uri opens it.
					Uri uri = Uri.parse(postUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
				
			});
		}
		
	}

}
