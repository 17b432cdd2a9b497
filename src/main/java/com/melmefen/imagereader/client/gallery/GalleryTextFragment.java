/*
 * Shows a text post as an HTML title over an HTML body, both with automatic links. newInstance
 * keeps the post and puts its entry uri in the arguments. When the framework recreates the
 * fragment, onCreateView reloads the post from that uri. onResume calls refreshView, which fills
 * the views bound in onCreateView.
 */
package com.melmefen.imagereader.client.gallery;

import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.melmefen.imagereader.R;
import com.melmefen.imagereader.content.impl.TumblrHelper;
import com.melmefen.imagereader.content.impl.TumblrPost;

public class GalleryTextFragment extends SherlockFragment {

	private TumblrPost post;

	private TextView bodyView;
	private TextView titleView;

	/**
	 * The post must not be null; its entry uri is stored under "postUri" for the reload path.
	 */
	public static GalleryTextFragment newInstance(TumblrPost post) {
		GalleryTextFragment frag = new GalleryTextFragment();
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
		// queryForContent fills the new TumblrPost in place. The argument check skips reloading
		// when no bundle was set.
		if (post == null && getArguments() != null) {
			// recreated by the system: the post is read again from its uri
			post = new TumblrPost();
			TumblrHelper.queryForContent(getActivity(), (Uri) getArguments().getParcelable("postUri"), post);
		}
		View v = inflater.inflate(R.layout.gallerytextfragment, container, false);
		titleView = (TextView) v.findViewById(R.id.galleryTextTitle);
		bodyView = (TextView) v.findViewById(R.id.galleryTextBody);
		return v;
	}

	@Override
	public void onResume() {
		refreshView();
		super.onResume();
	}
	
	/**
	 * Needs the views from onCreateView. Nothing is drawn while post is null.
	 */
	public void refreshView() {
		if (post != null)
			updateTextPostInTextViews(post, titleView,bodyView);
	}
	
	/**
	 * A present title or body is rendered through Html.fromHtml. A null one clears its view so no
	 * stale text remains.
	 */
	private void updateTextPostInTextViews(TumblrPost post, TextView titleView,TextView bodyView) {
		String title = post.getTitle();
		String body = post.getBody();
		if (title != null) {
			titleView.setText(Html.fromHtml(title));
		} else {
			titleView.setText(null);
		}
		titleView.setAutoLinkMask(Linkify.ALL);
		if (body != null) {
			bodyView.setText(Html.fromHtml(body));
		} else {
			bodyView.setText(null);
		}
		bodyView.setAutoLinkMask(Linkify.ALL);
		// LinkMovementMethod makes the spans from fromHtml and auto-linking tappable.
		titleView.setMovementMethod(LinkMovementMethod.getInstance());
		bodyView.setMovementMethod(LinkMovementMethod.getInstance());
	}


}
