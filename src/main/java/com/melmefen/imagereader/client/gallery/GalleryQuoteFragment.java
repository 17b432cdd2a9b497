/*
 * Shows a quote post as an HTML quote text and an HTML source line, both with automatic links.
 * newInstance keeps the post and stores its entry uri in the arguments. When the fragment is
 * recreated by the framework, onCreateView reloads the post from that uri. onResume calls
 * refreshView, which fills both views once they are bound.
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

public class GalleryQuoteFragment extends SherlockFragment {

	private TumblrPost post;

	private TextView quoteView;
	private TextView sourceView;

	/**
	 * The post must be non-null, since its entry uri is read and saved under "postUri".
	 */
	public static GalleryQuoteFragment newInstance(TumblrPost post) {
		GalleryQuoteFragment frag = new GalleryQuoteFragment();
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
		// The new TumblrPost is filled in place by queryForContent. Without arguments the post
		// stays null.
		if (post == null && getArguments() != null) {
			// recreated by the system: the post is read again from its uri
			post = new TumblrPost();
			TumblrHelper.queryForContent(getActivity(), (Uri) getArguments().getParcelable("postUri"), post);
		}
		View v = inflater.inflate(R.layout.galleryquotefragment, container, false);
		quoteView = (TextView) v.findViewById(R.id.galleryQuoteQuote);
		sourceView = (TextView) v.findViewById(R.id.galleryQuoteSource);
		return v;
	}

	@Override
	public void onResume() {
		refreshView();
		super.onResume();
	}
	
	/**
	 * Requires the views from onCreateView and draws nothing while post is null.
	 */
	public void refreshView() {
		if (post != null)
			updateQuotePostInTextViews(post, quoteView,sourceView);
	}
	
	/**
	 * The quote comes from the post's text field. Each present field is rendered with
	 * Html.fromHtml, and a null field clears its view.
	 */
	private void updateQuotePostInTextViews(TumblrPost post, TextView quoteView,TextView sourceView) {
		String quote = post.getText();
		String source = post.getSource();
		if (quote != null) {
			quoteView.setText(Html.fromHtml(quote));
		} else {
			quoteView.setText(null);
		}
		quoteView.setAutoLinkMask(Linkify.ALL);
		if (source != null) {
			sourceView.setText(Html.fromHtml(source));
		} else {
			sourceView.setText(null);
		}
		sourceView.setAutoLinkMask(Linkify.ALL);
		// Both views get LinkMovementMethod so their link spans respond to taps.
		sourceView.setMovementMethod(LinkMovementMethod.getInstance());
		quoteView.setMovementMethod(LinkMovementMethod.getInstance());
	}


}
