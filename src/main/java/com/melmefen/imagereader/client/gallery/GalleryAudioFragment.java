/*
 * Shows an audio post as an HTML caption plus a placeholder image that opens the post's page when
 * tapped. newInstance keeps the post and records its entry uri in the arguments. When the
 * framework recreates the fragment, onCreateView reloads the post from that uri. onResume calls
 * refreshView, which fills the caption and wires the placeholder's click listener from the post's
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

public class GalleryAudioFragment extends SherlockFragment {

	private TumblrPost post;

	private TextView audioCaptionView;
	private FairyGifImageView audioPlaceHolderView;

	/**
	 * The post must be non-null, since its entry uri is read immediately and saved under "postUri"
	 * for reloading.
	 */
	public static GalleryAudioFragment newInstance(TumblrPost post) {
		GalleryAudioFragment frag = new GalleryAudioFragment();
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
		// The post is filled in place by queryForContent. The argument check keeps a fragment
		// built without arguments from failing here.
		if (post == null && getArguments() != null) {
			// recreated by the system: the post is read again from its uri
			post = new TumblrPost();
			TumblrHelper.queryForContent(getActivity(), (Uri) getArguments().getParcelable("postUri"), post);
		}
		View v = inflater.inflate(R.layout.galleryaudiofragment, container, false);
		audioCaptionView = (TextView) v.findViewById(R.id.galleryAudioCaption);
		// The placeholder is cast to FairyGifImageView, so the layout must declare that type for
		// this id.
		audioPlaceHolderView = (FairyGifImageView) v.findViewById(R.id.galleryAudioPlaceHolder);
		return v;
	}

	@Override
	public void onResume() {
		refreshView();
		super.onResume();
	}
	
	/**
	 * Needs the views bound by onCreateView. Nothing is drawn while post is null.
	 */
	public void refreshView() {
		if (post != null)
			updateAudioPostInTextViews(post, audioCaptionView,audioPlaceHolderView);
	}
	
	/**
	 * The caption goes through Html.fromHtml when present, and a null caption clears the view.
	 */
	private void updateAudioPostInTextViews(TumblrPost post, 
			TextView audioCaptionView,ImageView audioPlaceHolderView) {
		String caption = post.getAudioCaption();
		final String postUrl = post.getPost_url();
		if (caption != null) {
			audioCaptionView.setText(Html.fromHtml(caption));
		} else {
			audioCaptionView.setText(null);
		}
		// Linkify.ALL asks the view to turn web addresses, email addresses, phone numbers and map
		// addresses into links in the text it is given.
		audioCaptionView.setAutoLinkMask(Linkify.ALL);
		audioCaptionView.setMovementMethod(LinkMovementMethod.getInstance());
		// A listener is attached only when the post has a url. postUrl is final so the anonymous
		// listener can capture it.
		if (postUrl != null)
		{
			audioPlaceHolderView.setClickable(true);
			audioPlaceHolderView.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v) 
				{
					// The url string is parsed into a Uri and handed to ACTION_VIEW, so whichever
					// installed app handles that uri opens it.
					Uri uri = Uri.parse(postUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
				
			});
		}
		
	}

}
