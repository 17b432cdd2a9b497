/*
 * Shows a link post as a clickable title above an HTML description. newInstance keeps the post and
 * saves its entry uri in the arguments. When the fragment is rebuilt by the framework,
 * onCreateView reloads the post from that uri. onResume calls refreshView, which builds the title
 * anchor and fills both views.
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

public class GalleryLinkFragment extends SherlockFragment {

	private TumblrPost post;

	private TextView bodyView;
	private TextView titleView;

	/**
	 * The post must not be null; its entry uri is stored under "postUri" for the reload path in
	 * onCreateView.
	 */
	public static GalleryLinkFragment newInstance(TumblrPost post) {
		GalleryLinkFragment frag = new GalleryLinkFragment();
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
		// queryForContent fills the new TumblrPost in place. Without arguments the post stays null
		// and refreshView draws nothing.
		if (post == null && getArguments() != null) {
			// recreated by the system: the post is read again from its uri
			post = new TumblrPost();
			TumblrHelper.queryForContent(getActivity(), (Uri) getArguments().getParcelable("postUri"), post);
		}
		View v = inflater.inflate(R.layout.gallerylinkfragment, container, false);
		titleView = (TextView) v.findViewById(R.id.galleryLinkTitle);
		bodyView = (TextView) v.findViewById(R.id.galleryLinkDescription);
		return v;
	}

	@Override
	public void onResume() {
		refreshView();
		super.onResume();
	}
	
	/**
	 * Relies on the views from onCreateView and skips drawing while post is null.
	 */
	public void refreshView() {
		if (post != null)
			updateLinkPostInTextViews(post, titleView,bodyView);
	}
	
	private void updateLinkPostInTextViews(TumblrPost post, TextView titleView,TextView bodyView) {
		String body = post.getLinkDescription();
		// The title falls back to the link url. For example, with no title and url u, the title
		// becomes u, and then the anchor wraps it as <a href='u'>u</a>.
		String title = post.getLinkTitle() != null ? post.getLinkTitle() : post.getLinkUrl();
		if (title != null && post.getLinkUrl() != null) {
			// Wrapping in an anchor makes fromHtml produce a clickable span. A title with no url
			// stays plain text.
			title = "<a href='"+post.getLinkUrl()+"'>" +title+"</a>";
		}
		if (title != null) {
			titleView.setText(Html.fromHtml(title));
		} else {
			titleView.setText(null);
		}
		// Needed so the anchor span in the title reacts to taps.
		titleView.setMovementMethod(LinkMovementMethod.getInstance());
		if (body != null) {
			bodyView.setText(Html.fromHtml(body));
		} else {
			bodyView.setText(null);
		}
		// Linkify.ALL requests automatic links for web addresses, emails, phone numbers and map
		// addresses in the description.
		bodyView.setAutoLinkMask(Linkify.ALL);
		bodyView.setMovementMethod(LinkMovementMethod.getInstance());
	}

}
