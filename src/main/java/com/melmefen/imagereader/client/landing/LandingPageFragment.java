/*
 * Shows the blog's landing page. The layout comes from the configurator, and each time the
 * fragment resumes a background task looks through the supplied posts for a photo already saved
 * locally, decodes it and sets it as the page background. The blog and posts are handed in through
 * newInstance or setBlog before display. On the first attach in the process it also asks the
 * hosting MainActivity to download posts.
 */
package com.melmefen.imagereader.client.landing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.melmefen.imagereader.ImageReaderConfig;
import com.melmefen.imagereader.MainActivity;
import com.melmefen.imagereader.content.impl.TumblrBlog;
import com.melmefen.imagereader.content.impl.TumblrPhoto;
import com.melmefen.imagereader.content.impl.TumblrPost;
import com.melmefen.imagereader.utils.AsyncTaskCompat;
import com.melmefen.imagereader.utils.BitmapUtils;

import java.text.DateFormat;
import java.util.List;

public class LandingPageFragment
    extends SherlockFragment {

    private TumblrBlog blog;
    private List<TumblrPost> posts;

    private int displayHeight;
    private int displayWidth;

    private ImageView splashBackgroundImageView;

    private TextView blogTitleView;
    private TextView blogDescriptionView;
    private TextView blogLinkView;
    private TextView blogUpdatedView;

    /**
     * Static, so it is shared by every instance and survives fragment recreation; it is reset only
     * when the class is loaded again, so the download in onAttach runs once per process.
     */
    private static boolean firstVisit = true;

    /**
     * Cached the first time any instance attaches, using the application context's locale-aware
     * date format.
     */
    private static DateFormat dateFormat;

    public static LandingPageFragment newInstance(TumblrBlog blog, List<TumblrPost> posts, int displayWidth,
            int displayHeight) {
        LandingPageFragment frag = new LandingPageFragment();
        frag.init(blog, posts, displayWidth, displayHeight);
        return frag;
    }

    public void init(TumblrBlog blog, List<TumblrPost> posts, int displayWidth, int displayHeight) {
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        setBlog(blog, posts);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (dateFormat == null) {
            dateFormat = android.text.format.DateFormat.getDateFormat(getActivity().getApplicationContext());
        }
        // The host activity must be a MainActivity, otherwise the cast below throws
        // ClassCastException; the flag is cleared after the call so later attaches skip it.
        if (firstVisit) {
            // only the first attach triggers the download of the latest 20 posts
            ((MainActivity) activity).downloadAPI(activity, 20, 0);
            firstVisit = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout id comes from the configurator; the background view id looked up in
        // refreshView must exist inside this layout for the image to appear.
        int layoutId = ImageReaderConfig.getInstance().getConfigurator().getLandingPageFragmentLayoutId();
        View v = inflater.inflate(layoutId, container, false);

        return v;
    }

    /**
     * Only stores the references; the posts are read on the next onResume, so calling this after
     * resume does not change the background until the fragment resumes again.
     */
    public void setBlog(TumblrBlog blog, List<TumblrPost> lastFewPosts) {
        this.blog = blog;
        this.posts = lastFewPosts;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The application context is captured here, before the task starts, so the background
        // decode does not need to call getActivity.
        final Context context = getActivity().getApplicationContext();
        new AsyncTaskCompat<Void, Void, Object[]>() {

            @Override
            protected Object[] doInBackground(Void... params) {

                // For the landing page experience, pick the first photo of the first post that has a local file.
                // Check for file and if found, decode it.
                Object[] result = null;
                Uri uri = null;
                long time = -1;
                // Scans in list order and stops at the first post of type "photo" whose first
                // photo has an original-size local file; for example, with posts [text, photo
                // without file, photo with file] the third is chosen. Only the first photo of each
                // post is checked.
                if (posts != null && posts.size() > 0) {
                    for (int i = 0; i < posts.size(); i++) {
                        TumblrPost lastPost = posts.get(i);
                        if (lastPost.getType().equals("photo")) {
                            if (lastPost.getPhotos() != null && lastPost.getPhotos().size() > 0) {
                                TumblrPhoto photo = lastPost.getPhotos().get(0);
                                if (photo != null && photo.getOriginal_size() != null
                                        && photo.getOriginal_size().getLocal_file_uri() != null) {
                                    uri = photo.getOriginal_size().getLocal_file_uri();
                                    time = lastPost.getTimestamp();
                                }
                            }
                        }
                        if (uri != null) {
                            break;
                        }
                    }
                }

                // When no post qualifies, result stays null and onPostExecute falls back to the
                // no-argument refreshView.
                if (uri != null) {
                    Bitmap bmp = BitmapUtils.decodeFullSizeUri(uri, context, null);
                    // The timestamp is boxed to Long in the array and unboxed again in
                    // onPostExecute.
                    result = new Object[] { bmp, time };
                }

                return result;
            }

            @Override
            protected void onPostExecute(Object[] result) {
                // check to make sure it's valid
                if (result != null) {
                    Bitmap bmp = (Bitmap) result[0];
                    // Runs on the UI thread; the casts match the order in which doInBackground
                    // built the array.
                    long time = (Long) result[1];
                    refreshView(bmp, time);
                }
                else {
                    refreshView();
                }
            }
        }.executeOnParallelExecutorCompat(new Void[] { null });
    }

    /**
     * The decode can finish after the view is gone, so a null getView or a missing image view
     * makes this do nothing, as does a null bitmap.
     */
    private void refreshView(Bitmap bmp, long time) {
        // set the decoded photo as the landing page background

        if (bmp != null) {
            int imageViewId = ImageReaderConfig.getInstance().getConfigurator().getLandingPageBackgroundImageViewId();
            View view = getView();
            if (view != null) {
                ImageView img = (ImageView) view.findViewById(imageViewId);
                if (img != null) {
                    img.setImageBitmap(bmp);
                }
            }
        }
    }

    private void refreshView() {
    }
}
