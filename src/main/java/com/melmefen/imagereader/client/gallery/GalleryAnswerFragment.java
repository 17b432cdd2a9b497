/*
 * Shows one question-and-answer post as three HTML-rendered text views: the asker's name, the
 * question and the answer. newInstance keeps the post object and also stores its entry uri in the
 * arguments. When the framework rebuilds the fragment without newInstance, onCreateView reloads
 * the post from that uri before inflating the layout. onResume then calls refreshView, which needs
 * the views bound by onCreateView and does nothing while post is null.
 */
package com.melmefen.imagereader.client.gallery;

import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.melmefen.imagereader.R;
import com.melmefen.imagereader.content.impl.TumblrHelper;
import com.melmefen.imagereader.content.impl.TumblrPost;

public class GalleryAnswerFragment extends SherlockFragment {

	private TumblrPost post;

	private TextView answerAnswerView;
	private TextView answerAskingNameView;
	private TextView answerQuestionView;

	/**
	 * The post must not be null, because its entry uri is read at once. The uri is stored under
	 * "postUri", the same key onCreateView reads back.
	 */
	public static GalleryAnswerFragment newInstance(TumblrPost post) {
		GalleryAnswerFragment frag = new GalleryAnswerFragment();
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
		// A fresh TumblrPost is filled in place by queryForContent. Checking the arguments first
		// avoids dereferencing a bundle that was never set.
		if (post == null && getArguments() != null) {
			// recreated by the system: the post is read again from its uri
			post = new TumblrPost();
			TumblrHelper.queryForContent(getActivity(), (Uri) getArguments().getParcelable("postUri"), post);
		}
		// attachToRoot is false because the fragment's container adds the returned view itself.
		View v = inflater.inflate(R.layout.galleryanswerfragment, container, false);
		answerAskingNameView = (TextView) v.findViewById(R.id.galleryAnswerAskingName);
		answerQuestionView = (TextView) v.findViewById(R.id.galleryAnswerQuestion);
		answerAnswerView = (TextView) v.findViewById(R.id.galleryAnswerAnswer);
		return v;
	}

	@Override
	public void onResume() {
		// The views are filled before super.onResume, so the fragment becomes resumed already
		// showing the post.
		refreshView();
		super.onResume();
	}
	
	/**
	 * Requires the three views from onCreateView. A null post leaves them untouched.
	 */
	public void refreshView() {
		if (post != null)
			updateAnswerPostInTextViews(post, answerAskingNameView,answerQuestionView, answerAnswerView);
	}
	
	/**
	 * Each field that is present goes through Html.fromHtml. A null field clears its view with
	 * setText(null), so text from an earlier post is not left behind.
	 */
	private void updateAnswerPostInTextViews(TumblrPost post,
			TextView answerAskingNameView, TextView answerQuestionView,
			TextView answerAnswerView) {
		String askingName = post.getAsking_name();
		String question = post.getQuestion();
		String answer = post.getAnswer();
		if (askingName != null) {
			answerAskingNameView.setText(Html.fromHtml(askingName));
		} else {
			answerAskingNameView.setText(null);
		}
		if (question != null) {
			answerQuestionView.setText(Html.fromHtml(question));
		} else {
			answerQuestionView.setText(null);
		}
		if (answer != null) {
			answerAnswerView.setText(Html.fromHtml(answer));
		} else {
			answerAnswerView.setText(null);
		}
		// LinkMovementMethod makes the link spans produced by fromHtml respond to taps.
		answerAskingNameView.setMovementMethod(LinkMovementMethod.getInstance());
		answerAnswerView.setMovementMethod(LinkMovementMethod.getInstance());
		answerQuestionView.setMovementMethod(LinkMovementMethod.getInstance());
	}


}
