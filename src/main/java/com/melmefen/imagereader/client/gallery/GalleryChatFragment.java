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
import com.melmefen.imagereader.content.impl.TumblrDialogue;
import com.melmefen.imagereader.content.impl.TumblrHelper;
import com.melmefen.imagereader.content.impl.TumblrPost;

import java.util.List;

/**
 * Shows a chat post: a plain-text title, and the dialogue lines as one HTML body.
 */
public class GalleryChatFragment extends SherlockFragment {

	private TumblrPost post;

	private TextView bodyView;
	private TextView titleView;

	/**
	 * The post's uri goes into the arguments so the post can be read back after the system
	 * recreates the fragment. post must not be null here.
	 */
	public static GalleryChatFragment newInstance(TumblrPost post) {
		GalleryChatFragment frag = new GalleryChatFragment();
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
		if (post == null && getArguments() != null) {
			// recreated by the system: the post is read again from its uri
			post = new TumblrPost();
			TumblrHelper.queryForContent(getActivity(), (Uri) getArguments().getParcelable("postUri"), post);
		}
		View v = inflater.inflate(R.layout.gallerychatfragment, container, false);
		titleView = (TextView) v.findViewById(R.id.galleryChatTitle);
		bodyView = (TextView) v.findViewById(R.id.galleryChatBody);
		return v;
	}

	@Override
	public void onResume() {
		refreshView();
		super.onResume();
	}
	
	public void refreshView() {
		if (post != null)
			updateChatPostInTextViews(post, titleView,bodyView);
	}
	
	private void updateChatPostInTextViews(TumblrPost post, TextView titleView,TextView bodyView) {
		String title = post.getChatTitle();
		// Each dialogue line becomes one paragraph with a bold label. For example, label "A:" and
		// phrase "hi" give "<p><b>A: </b>hi</p>". Label and phrase are appended as they are, so
		// any markup in them is interpreted by Html.fromHtml.
		StringBuilder sb = new StringBuilder();
		List<TumblrDialogue> dialogues = post.getDialogues();
		// With null or empty dialogues the body is an empty string and the body view shows
		// nothing.
		if (dialogues != null)
		{
			for (int i = 0; i < dialogues.size(); i++)
			{
				TumblrDialogue dial = dialogues.get(i);
				sb.append("<p><b>");
				sb.append(dial.getLabel());
				sb.append(" </b>");
				sb.append(dial.getPhrase());
				sb.append("</p>");
			}
		}
		String body = sb.toString();
		if (title != null) {
			// The title is set as plain text, not through Html.fromHtml.
			titleView.setText(title);
		} else {
			titleView.setText(null);
		}
		titleView.setAutoLinkMask(Linkify.ALL);
		titleView.setMovementMethod(LinkMovementMethod.getInstance());
		if (body != null) {
			bodyView.setText(Html.fromHtml(body));
		} else {
			bodyView.setText(null);
		}
		bodyView.setAutoLinkMask(Linkify.ALL);
		bodyView.setMovementMethod(LinkMovementMethod.getInstance());
	}

}
