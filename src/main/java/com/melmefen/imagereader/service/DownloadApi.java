/*
 * Builds Tumblr v2 API request URIs, downloads and parses their JSON responses, and syncs the
 * parsed blog and posts into the app's content provider. initDatabase stores a blog the first time
 * it is seen. updateDatabase fetches one page of posts, refreshes the stored blog fields, and
 * inserts each unknown post. For a known post whose caption or title changed, it replaces the
 * post's video players and dialogues and diffs its tags, photos and photo sizes against the stored
 * rows. Progress and outcome go back through a ResultBundleVisitor wrapping the intent's
 * ResultReceiver, each message tagged with a DownloadStatus code. All work, network included, runs
 * synchronously on the calling thread.
 */
package com.melmefen.imagereader.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.melmefen.imagereader.ImageReaderConfig;
import com.melmefen.imagereader.R;
import com.melmefen.imagereader.content.impl.DownloadStatus;
import com.melmefen.imagereader.content.impl.TumblrApiResponse;
import com.melmefen.imagereader.content.impl.TumblrBlog;
import com.melmefen.imagereader.content.impl.TumblrDialogue;
import com.melmefen.imagereader.content.impl.TumblrFastHelper;
import com.melmefen.imagereader.content.impl.TumblrHelper;
import com.melmefen.imagereader.content.impl.TumblrPhoto;
import com.melmefen.imagereader.content.impl.TumblrPhotoAltSize;
import com.melmefen.imagereader.content.impl.TumblrPost;
import com.melmefen.imagereader.content.impl.TumblrResponseJsonReader;
import com.melmefen.imagereader.content.impl.TumblrTag;
import com.melmefen.imagereader.content.impl.TumblrVideoPlayer;
import com.melmefen.imagereader.utils.ConnectivityUtils;
import com.melmefen.imagereader.utils.StreamUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class DownloadApi {

    /**
     * Log tag shared by every debug message in this class.
     */
    private static String TAG = "DownloadApi";
    /**
     * Gates every Log call here, so with the default false the download and sync paths log
     * nothing.
     */
    static boolean DEBUG = false;
    /**
     * Counts API_UPDATE_COMPLETE messages, but it is incremented only inside a DEBUG-guarded log
     * call, so it stays 0 while DEBUG is false.
     */
    static int countUpdateCompleteSent = 0;

    /**
     * Returns a fresh builder already holding the scheme, the authority and the "v2" segment, so
     * each caller can append its own path and query without affecting others. The scheme and
     * authority fall back to the literal defaults when the system properties are unset.
     */
    public static Uri.Builder buildBaseUriBuilder() {
        Uri.Builder b = new Uri.Builder();
        // a setting points the app at another host serving the same API (a stand-in on this machine)
        b.scheme(System.getProperty("imagereader.tumblr.scheme", "https"));
        b.encodedAuthority(System.getProperty("imagereader.tumblr.authority", "api.tumblr.com"));
        b.appendPath("v2");
        return b;
    }

    /**
     * Produces the path v2/blog/<blogName>/info with one api_key query parameter. appendPath
     * encodes the blog name as a single segment, so characters such as '/' in it cannot add extra
     * path levels.
     */
    public static Uri buildBlogInfoUri(String blogName, String apikey) {
        Uri.Builder b = buildBaseUriBuilder();
        b.appendPath("blog");
        b.appendPath(blogName);
        b.appendPath("info");
        b.appendQueryParameter("api_key", apikey);
        return b.build();
    }

    /**
     * Builds v2/blog/<blogName>/posts, adding posttype as one more path segment when given. The
     * optional arguments become query parameters in a fixed order and any null is left out. For
     * example, updateDatabase passes null type, id, tag and format with limit "20" and offset "0",
     * giving a query of api_key, limit=20, offset=0. Numbers arrive as strings because
     * appendQueryParameter only takes strings.
     */
    public static Uri buildBlogPostsUri(String blogName, String apikey, String posttype,
            String id, String tag, String limit, String offset, String format) {
        Uri.Builder b = buildBaseUriBuilder();
        b.appendPath("blog");
        b.appendPath(blogName);
        b.appendPath("posts");
        if (posttype != null) {
            b.appendPath(posttype);
        }
        b.appendQueryParameter("api_key", apikey);
        if (id != null) {
            b.appendQueryParameter("id", id);
        }
        if (tag != null) {
            b.appendQueryParameter("tag", tag);
        }
        if (limit != null) {
            b.appendQueryParameter("limit", limit);
        }
        if (offset != null) {
            b.appendQueryParameter("offset", offset);
        }
        if (format != null) {
            b.appendQueryParameter("format", format);
        }
        return b.build();
    }

    /**
     * Fetches the URI and returns the whole body as one string, mainly for inspecting the raw
     * response. readLine strips line terminators, so the lines are joined with no separator. Any
     * IOException, including a malformed URL, is printed and null is returned. The context
     * argument is not used.
     */
    public static String quickTestEncoding(Context context, Uri uri) {
        InputStream in = null;
        String result = null;
        try {
            URL url = new URL(uri.toString());
            URLConnection connection = url.openConnection();
            if (DEBUG) {
                Log.d(TAG, "encoding : '" + connection.getContentEncoding() + "'");
            }
            in = connection.getInputStream();
            // The cast succeeds only if the connection itself returned a GZIPInputStream. Any
            // other stream type throws ClassCastException, which is caught, and the raw stream is
            // read as it is.
            InputStream zin;
            try {
                zin = (GZIPInputStream)in;
            } catch (Exception e) {
                zin = in;
            }

            StringBuilder sw = new StringBuilder();
            // InputStreamReader without a charset decodes with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(zin));
            String line = br.readLine();
            while (line != null) {
                sw.append(line);
                line = br.readLine();
            }
            result = sw.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in also closes zin, since both refer to the same stream object.
            StreamUtils.closeInputStream(in);
        }
        return result;
    }

    /**
     * Same connection and stream handling as quickTestEncoding, except that the body goes straight
     * to TumblrResponseJsonReader instead of being read into a string. It returns null when the
     * URL is malformed or the connection or read throws IOException, and callers treat that null
     * as "data not found".
     */
    public static TumblrApiResponse downloadPosts(Context context, Uri uri) {
        TumblrResponseJsonReader reader = new TumblrResponseJsonReader();
        InputStream in = null;
        TumblrApiResponse response = null;
        try {
            URL url = new URL(uri.toString());
            URLConnection connection = url.openConnection();
            in = connection.getInputStream();
            InputStream zin;
            try {
                zin = (GZIPInputStream)in;
            } catch (Exception e) {
                zin = in;
            }
            response = reader.readTumblrApiResponse(zin);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeInputStream(in);
        }
        return response;
    }

    public static void downloadPosts(Context context, Intent intent) {
    }

    /**
     * First-time setup for one blog. It reads the blog short name, blog identifier and
     * ResultReceiver from the intent and the API key from the app configuration. The local lookup
     * uses the short name, while the server request uses the identifier. When no local row exists,
     * it downloads the default posts page and stores only the blog record it contains; the posts
     * in that response are not saved here. Each outcome ends with exactly one cancel or final ok
     * message: no network, not found, complete, or not needed.
     */
    public static void initDatabase(Context context, Intent intent) {
        ResultBundleVisitor visitor = new ResultBundleVisitor();
        String blogShortName = intent.getStringExtra(DownloadStatus.BUNDLE_ITEM_BLOG_SHORT_NAME);
        String blogIdentifier = intent.getStringExtra(DownloadStatus.BUNDLE_ITEM_BLOG_IDENTIFIER);
        String apikey = ImageReaderConfig.getInstance().getConfigurator().getConfigApiKey();
        ResultReceiver resultReceiver = intent.getParcelableExtra(DownloadStatus.BUNDLE_ITEM_RESULT_RECEIVER);
        TumblrBlog blog = TumblrHelper.queryForBlog(context, blogShortName);
        // The visitor sends its messages against a copy of the intent extras, so the incoming
        // request parameters travel with every result.
        Bundle params = new Bundle(intent.getExtras());
        visitor.setTarget(params);
        visitor.setDefaultReceiver(resultReceiver);
        // The connectivity check comes before the lookup result is used, so an offline device
        // reports API_INIT_NO_NETWORK even if the blog already exists locally.
        if (!ConnectivityUtils.isOnline(context)) {
            visitor.sendCancel(DownloadStatus.API_INIT_NO_NETWORK);
            return;
        }
        if (blog == null) {
            // first time calling this method, the blog is initializing.
            Uri blogDownloadUri = buildBlogPostsUri(blogIdentifier, apikey, null, null, null, null,
                    null, null);
            if (DEBUG) {
                Log.d(TAG, blogDownloadUri.getPath());
            }
            // Progress 0 of 1 marks the start. A completion message follows only if the download
            // succeeds.
            visitor.sendOk("starting download", 0, 1, DownloadStatus.API_INIT_BLOG_START);

            TumblrApiResponse response = downloadPosts(context, blogDownloadUri);
            // This check covers both a failed download, where downloadPosts returns null, and a
            // response that parsed but has no blog object.
            if (response == null || response.getBlog() == null) {
                visitor.sendCancel("Data not found on server :(", DownloadStatus.API_INIT_NOT_FOUND);
                return;
            }
            blog = response.getBlog();
            TumblrHelper.addBlog(context, blog);
            visitor.sendOk("initialization complete.", DownloadStatus.API_INIT_COMPLETE);
        } else {
            // Reported as a cancel with progress 1 of 1, so receivers see the step as finished
            // without new data.
            visitor.sendCancel("initialization not needed.", 1, 1, DownloadStatus.API_INIT_NOT_NEEDED);
        }
    }

    /**
     * Copies changed title, description, posts, likes and updated values from the remote blog into
     * the local object, and collects only those columns into ContentValues. It then issues one
     * provider update for the blog row. For example, if only the likes count went from 10 to 12,
     * values holds just "likes"=12. Null blogs or a local blog without an entry Uri end the call
     * silently; the log lines appear only with DEBUG.
     */
    public static void updateBlog(Context context, TumblrBlog localBlog, TumblrBlog remoteBlog) {

        if (localBlog == null || remoteBlog == null) {
            if (DEBUG) {
                Log.e(TAG,
                        "Trying to update when not local initialized or remote is null. Ignoring and returning.");
            }
            return;
        }

        Uri localBlogUri = localBlog.getEntryUri();
        if (localBlogUri == null) {
            if (DEBUG) {
                Log.e(TAG, "Something is seriously messed up here, local uri is null.");
            }
            return;
        }

        // ContentValues is created lazily on the first difference. values != null therefore always
        // agrees with shouldUpdate.
        boolean shouldUpdate = false;
        ContentValues values = null;

        if (areDifferent(localBlog.getTitle(), remoteBlog.getTitle())) {
            shouldUpdate = true;
            localBlog.setTitle(remoteBlog.getTitle());
            if (values == null) {
                values = new ContentValues();
            }
            values.put("title", remoteBlog.getTitle());
        }
        if (areDifferent(localBlog.getDescription(), remoteBlog.getDescription())) {
            shouldUpdate = true;
            localBlog.setDescription(remoteBlog.getDescription());
            if (values == null) {
                values = new ContentValues();
            }
            values.put("description", remoteBlog.getDescription());
        }
        if (areDifferent(localBlog.getPosts(), remoteBlog.getPosts())) {
            shouldUpdate = true;
            localBlog.setPosts(remoteBlog.getPosts());
            if (values == null) {
                values = new ContentValues();
            }
            values.put("posts", remoteBlog.getPosts());
        }
        if (areDifferent(localBlog.getLikes(), remoteBlog.getLikes())) {
            shouldUpdate = true;
            localBlog.setLikes(remoteBlog.getLikes());
            if (values == null) {
                values = new ContentValues();
            }
            values.put("likes", remoteBlog.getLikes());
        }
        if (areDifferent(localBlog.getUpdated(), remoteBlog.getUpdated())) {
            shouldUpdate = true;
            localBlog.setUpdated(remoteBlog.getUpdated());
            if (values == null) {
                values = new ContentValues();
            }
            values.put("updated", remoteBlog.getUpdated());
        }

        // The row is written only when the local _id is above -1. The in-memory localBlog is still
        // changed either way.
        if (shouldUpdate && localBlog.get_id() > -1 && values != null) {
            context.getContentResolver().update(localBlogUri, values, "_id=?",
                    new String[] {
                        localBlog.get_id() + ""
                    });
        }

    }

    /**
     * Overloads picked by argument type so updateBlog can compare numeric and string fields with
     * one name.
     */
    public static boolean areDifferent(long local, long remote) {
        if (local != remote) {
            return true;
        }
        return false;
    }

    public static boolean areDifferent(int local, int remote) {
        if (local != remote) {
            return true;
        }
        return false;
    }

    /**
     * Null-safe string comparison. null vs "a" gives true, null vs null gives false, "a" vs "a"
     * gives false and "a" vs "b" gives true. The third branch is reached only when both are
     * non-null, so the equals call cannot see a null receiver.
     */
    public static boolean areDifferent(String local, String remote) {
        boolean shouldUpdate = false;

        if ((local == null && remote != null) || (local != null && remote == null)) {
            shouldUpdate = true;
        } else if (local == null && remote == null) {
            shouldUpdate = false;
        } else if (!local.equals(remote)) {
            shouldUpdate = true;
        }
        return shouldUpdate;
    }

    /**
     * A stored post counts as changed only when its caption or title differs. Changes in tags,
     * photos, dialogues or video players alone therefore leave the post untouched during
     * updateDatabase.
     */
    public static boolean shouldUpdate(TumblrPost localPost, TumblrPost remotePost) {
        if (areDifferent(localPost.getCaption(), remotePost.getCaption())
                || areDifferent(localPost.getTitle(), remotePost.getTitle())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same as updateDatabase, but also posts a system notification when new posts were added.
     */
    public static void updateDatabaseAndPostNotification(Context context, Intent intent) {
        updateDatabase(context, intent, true);
    }

    public static void updateDatabase(Context context, Intent intent) {
        updateDatabase(context, intent, false);
    }

    /**
     * Fetches one page of posts and merges it into the stored blog. Limit and offset come from the
     * intent with defaults 20 and 0. After updating the blog row, each remote post is matched by
     * its Tumblr id against local posts. An unmatched post is inserted. A matched post with a
     * changed caption or title gets its children replaced or diffed and its own row rewritten.
     * Per-post messages carry progress as position in the remote list. A summary message and then
     * API_UPDATE_COMPLETE follow on every path that got a response.
     */
    private static void updateDatabase(Context context, Intent intent, boolean postNotification) {
        ResultBundleVisitor visitor = new ResultBundleVisitor();
        String blogShortName = intent.getStringExtra(DownloadStatus.BUNDLE_ITEM_BLOG_SHORT_NAME);
        String blogIdentifier = intent.getStringExtra(DownloadStatus.BUNDLE_ITEM_BLOG_IDENTIFIER);
        String apikey = ImageReaderConfig.getInstance().getConfigurator().getConfigApiKey();
        int limit;
        int offset;
        ResultReceiver resultReceiver = intent.getParcelableExtra(DownloadStatus.BUNDLE_ITEM_RESULT_RECEIVER);
        TumblrBlog localBlog = TumblrHelper.queryForBlog(context, blogShortName);
        Bundle params = new Bundle(intent.getExtras());
        // getInt falls back to 20 and 0 when the extras lack these keys, or hold a non-int value
        // under them.
        limit = params.getInt(DownloadStatus.BUNDLE_ITEM_POSTS_LIMIT, 20);
        offset = params.getInt(DownloadStatus.BUNDLE_ITEM_POSTS_OFFSET, 0);

        visitor.setTarget(params);
        visitor.setDefaultReceiver(resultReceiver);

        // An offline device is reported with the init status code API_INIT_NO_NETWORK, not an
        // update-specific one.
        if (!ConnectivityUtils.isOnline(context)) {
            visitor.sendCancel(DownloadStatus.API_INIT_NO_NETWORK);
            return;
        }

        // An update on a blog that was never initialized is reported as not needed. Nothing is
        // downloaded and API_UPDATE_COMPLETE is not sent.
        if (localBlog == null) {
            visitor.sendCancel("update not needed!", 1, 1, DownloadStatus.API_UPDATE_NOT_NEEDED);
        } else {
            // Limit and offset are turned into strings because the URI builder takes strings; for
            // example, the defaults give limit "20" and offset "0".
            Uri blogDownloadUri = buildBlogPostsUri(blogIdentifier, apikey, null, null, null,
                    limit + "", offset + "", null);

            if (DEBUG) {
                Log.d(TAG, "downloading " + blogDownloadUri.getPath());
            }
            visitor.sendOk("updating...", 0, 1, DownloadStatus.API_UPDATE_BLOG_START);

            if (DEBUG) {
                Log.d(TAG, "downloading and parsing result");
            }
            TumblrApiResponse response = downloadPosts(context, blogDownloadUri);
            if (DEBUG) {
                Log.d(TAG, "result parsed");
            }
            if (response == null || response.getBlog() == null) {
                visitor.sendCancel("cancelling, data not found.", DownloadStatus.API_UPDATE_NOT_FOUND);
                return;
            }

            // tumblr blog information update
            final TumblrBlog remoteBlog = response.getBlog();
            // Blog-level fields are synced before any post work, so they are stored even if the
            // post processing below fails.
            updateBlog(context, localBlog, remoteBlog);

            // starting parsing posts
            List<TumblrPost> remotePosts = response.getPosts();
            if (DEBUG) {
                Log.d(TAG, "BENCH starting queryFast");
            }
            // Only local posts that correspond to the downloaded remote posts are fetched, which
            // keeps the nested id scan below limited to the current page.
            List<TumblrPost> localPosts = TumblrFastHelper.queryForPostListRestrictToRemote(
                    context, localBlog, remotePosts);
            if (DEBUG) {
                Log.d(TAG,
                        "BENCH queryFinished, comparing db and parsed : local : "
                                + (localPosts != null ? localPosts.size() : "") + " / " + "remote : "
                                + (remotePosts != null ? remotePosts.size() : ""));
            }
            if (remotePosts != null && remotePosts.size() > 0) {
                int newposts = 0;
                int postsFound = remotePosts.size();
                boolean newEntries = false;
                boolean updatedEntries = false;
                // Progress runs from newstart 0 to newend = postsFound; for example, with 20
                // remote posts the messages report 1/20 up to 20/20.
                int newstart = 0;
                int newend = newstart + postsFound;

                int progress = newstart;

                List<TumblrPost> newpostlist = new ArrayList<TumblrPost>();

                for (TumblrPost remotePost : remotePosts) {
                    // Incremented before use, so the first remote post reports progress 1 rather
                    // than 0.
                    progress++;
                    long tumblrId = remotePost.getId();

                    boolean isNew = true;
                    // With no local posts for this page, every remote post takes the else branch
                    // and is inserted.
                    if (localPosts != null && localPosts.size() > 0) {
                        for (TumblrPost localPost : localPosts) {
                            // Matching uses the Tumblr post id, not the local _id, because the
                            // remote objects come from parsing and carry no database identity
                            // until inserted.
                            if (localPost.getId() == tumblrId) {
                                isNew = false;
                                if (DEBUG) {
                                    Log.d(TAG, "BENCH starting shouldUpdate " + remotePost.getId());
                                }
                                boolean isUpdate = shouldUpdate(localPost, remotePost);
                                if (DEBUG) {
                                    Log.d(TAG, "BENCH finished shouldUpdate " + remotePost.getId());
                                }
                                if (isUpdate) {

                                    // replace video player stuff
                                    List<TumblrVideoPlayer> localVideoPlayers = localPost
                                            .getVideoPlayers();
                                    if (localVideoPlayers != null && localVideoPlayers.size() > 0) {
                                        for (TumblrVideoPlayer player : localVideoPlayers) {
                                            Uri localVideoPlayerUri = player.getEntryUri();
                                            TumblrHelper.deleteContent(context, localVideoPlayerUri);
                                        }
                                    }
                                    List<TumblrVideoPlayer> remoteVideoPlayers = remotePost
                                            .getVideoPlayers();
                                    if (remoteVideoPlayers != null && remoteVideoPlayers.size() > 0) {
                                        for (TumblrVideoPlayer remoteVideoPlayer : remoteVideoPlayers) {
                                            TumblrHelper.addVideoPlayerToPost(context,
                                                    remoteVideoPlayer, localPost);
                                        }
                                    }

                                    // replace dialogue stuff
                                    List<TumblrDialogue> localDialogues = localPost.getDialogues();
                                    if (localDialogues != null && localDialogues.size() > 0) {
                                        for (TumblrDialogue dialogue : localDialogues) {
                                            Uri localDialogueUri = dialogue.getEntryUri();
                                            TumblrHelper.deleteContent(context, localDialogueUri);
                                        }
                                    }
                                    List<TumblrDialogue> remoteDialogues = remotePost.getDialogues();
                                    if (remoteDialogues != null && remoteDialogues.size() > 0) {
                                        for (TumblrDialogue remoteDialogue : remoteDialogues) {
                                            TumblrHelper.addDialogueToPost(context, remoteDialogue,
                                                    localPost);
                                        }
                                    }
                                    if (DEBUG) {
                                        Log.d(TAG, "BENCH starting handleTags " + remotePost.getId());
                                    }
                                    // Tags and photos are diffed instead of replaced, so unchanged
                                    // child rows keep their ids and, for photo sizes, their cached
                                    // file links.
                                    handleTags(context, localPost, remotePost);
                                    if (DEBUG) {
                                        Log.d(TAG, "BENCH finished handleTags " + remotePost.getId());
                                    }

                                    if (DEBUG) {
                                        Log.d(TAG, "BENCH starting handlePhotos "
                                                + remotePost.getId());
                                    }
                                    handlePhotos(context, localPost, remotePost);
                                    if (DEBUG) {
                                        Log.d(TAG, "BENCH finished handlePhotos "
                                                + remotePost.getId());
                                    }

                                    // updating tumblr post basic
                                    Uri postUri = localPost.getEntryUri();
                                    String id_post = "" + localPost.get_id();
                                    ContentValues newPostValues = new ContentValues();
                                    if (DEBUG) {
                                        Log.d(TAG, "BENCH starting updateTumblrPostContentValuesFromRemotePost "
                                                        + remotePost.getId());
                                    }
                                    TumblrHelper.updateTumblrPostContentValuesFromRemotePost(remotePost,
                                            newPostValues);
                                    if (DEBUG) {
                                        Log.d(TAG, "BENCH finish updateTumblrPostContentValuesFromRemotePost "
                                                        + remotePost.getId());
                                    }
                                    context.getContentResolver().update(postUri, newPostValues,
                                            "_id=?", new String[] {
                                                id_post
                                            });
                                    visitor.sendOk("updated post :" + remotePost.getId(), progress,
                                            newend, DownloadStatus.API_UPDATE_UPDATED_POST, postUri);
                                    updatedEntries = true;
                                }
                                // The first local post with the same id ends the scan, so a
                                // duplicate local id further down the list is never compared.
                                break;
                            }
                        }
                        // Runs once per remote post, after the inner scan, so an id absent from
                        // the local list is counted as one new post.
                        if (isNew) {
                            if (DEBUG) {
                                Log.d(TAG, "BENCH starting isNew " + remotePost.getId());
                            }
                            TumblrHelper.addPostToBlog(context, remotePost, localBlog);
                            if (DEBUG) {
                                Log.d(TAG, "BENCH finish isNew " + remotePost.getId());
                            }

                            // The new-post message is sent only when the insert left the remote
                            // post with an _id above -1 and an entry Uri. The post is counted as
                            // new either way.
                            if (remotePost.get_id() > -1 && remotePost.getEntryUri() != null) {
                                visitor.sendOk("new post found !", progress, newend, DownloadStatus.API_UPDATE_NEW_POST,
                                        remotePost.getEntryUri());
                            }
                            newposts++;
                            newEntries = true;
                        }
                    } else {
                        if (DEBUG) {
                            Log.d(TAG, "BENCH adding new post " + remotePost.getId());
                        }
                        TumblrHelper.addPostToBlog(context, remotePost, localBlog);
                        if (DEBUG) {
                            Log.d(TAG, "BENCH finish adding new post " + remotePost.getId());
                        }
                        if (remotePost.get_id() > -1 && remotePost.getEntryUri() != null) {
                            visitor.sendOk("new post found !", progress, newend, DownloadStatus.API_UPDATE_NEW_POST,
                                    remotePost.getEntryUri());
                        }
                        // In this branch the count is set to the page size rather than
                        // incremented. For example, 20 remote posts and no local ones give "20 new
                        // posts found!".
                        newposts = postsFound;
                        newEntries = true;
                    }
                }
                // The summary picks one message: new posts win over updated posts, which win over
                // "no changes". Only the new-posts case can raise the notification.
                if (newEntries) {
                    visitor.sendOk(newposts + " new posts found!", 1, 1, DownloadStatus.API_UPDATE_NEW_POSTS_AVAILABLE,
                            localBlog.getEntryUri());
                    if (postNotification) {
                        postNotification(context, intent, newposts);
                    }
                } else if (updatedEntries) {
                    visitor.sendOk("no new posts, but some were updated", 1, 1, DownloadStatus.API_UPDATE_UPDATED_POSTS_AVAILABLE,
                            localBlog.getEntryUri());
                } else {
                    visitor.sendOk("no changes!", 1, 1, DownloadStatus.API_UPDATE_NO_NEW_POSTS);
                }
            } else {
                // An empty or missing post list still counts as a normal update, so
                // API_UPDATE_COMPLETE below is sent after it.
                visitor.sendOk("no new post!", 1, 1, DownloadStatus.API_UPDATE_NO_NEW_POSTS);
            }
            if (DEBUG) {
                Log.d(TAG, "sending update complete " + (countUpdateCompleteSent++));
            }
            visitor.sendOk("update complete!", DownloadStatus.API_UPDATE_COMPLETE);
        }
        if (DEBUG) {
            Log.d(TAG, "done!");
        }
    }

    /**
     * Shows a notification that names the app and the number of new posts, and opens the app's
     * launch activity when tapped. FLAG_AUTO_CANCEL removes it on tap. Every call uses the same
     * notification id, so a later notification replaces an earlier one instead of stacking.
     */
    private static void postNotification(Context context, Intent intent, int postsFound) {
        NotificationManager mNotificationManager = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        final int icon = ImageReaderConfig.getInstance().getConfigurator()
                .getDownloadNotificationIconResId();
        String appName = ImageReaderConfig.getInstance().getConfigurator().getAppName(context);

        CharSequence tickerText = context.getString(R.string.notificationNewPostsTicker, appName);
        long when = System.currentTimeMillis();
        CharSequence contentTitle = context.getString(R.string.notificationNewPostsTitle, appName);
        CharSequence contentText = context.getString(R.string.notificationNewPostsDescription,
                appName, "" + postsFound);

        Notification notification = new Notification(icon, tickerText, when);

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(
                context.getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        mNotificationManager.notify(TumblrDownloadIntentService.NEW_POST_NOTIFICATION_ID, notification);
    }

    /**
     * Returns true only when the size has a local file Uri and the content resolver can still open
     * it. A null Uri, meaning the file was never cached, or a FileNotFoundException, meaning it
     * was removed, gives false. The probe stream is closed at once, since only the ability to open
     * the file matters.
     */
    private static boolean shouldKeepCachedFile(Context ctx, TumblrPhotoAltSize localAltSize) {
        boolean shouldKeepCache = true;

        Uri fileUri = localAltSize.getLocal_file_uri();
        boolean newFile = false;
        boolean fileDeleted = false;

        if (fileUri != null) {
            InputStream is = null;
            try {
                is = ctx.getContentResolver().openInputStream(fileUri);
            } catch (FileNotFoundException e) {
                fileDeleted = true;
            } finally {
                if (is != null)
                    try {
                        is.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
            }
        } else {
            newFile = true;
        }

        if (newFile || fileDeleted) {
            shouldKeepCache = false;
        }

        return shouldKeepCache;
    }

    private static String getPhotoDisplayName(TumblrPost post, TumblrPhoto photo,
            TumblrPhotoAltSize altSize) {
        StringBuilder sb = new StringBuilder();

        if (photo.getCaption() != null) {
            sb.append(photo.getCaption());
            sb.append(altSize.getWidth());
        } else if (post.getCaption() != null) {
            sb.append(post.getCaption());
            sb.append(altSize.getWidth());
        }

        return "testing" + altSize.getWidth();
    }

    /**
     * Syncs a changed post's tags, matching them by exact tag text. If there are no local tags,
     * every remote tag is added. If there are no remote tags, every local tag row is deleted.
     * Otherwise, for example, local [a, b] and remote [b, c] add c, delete a and pass b to
     * handleUpdateOfTag. Tags with null text are skipped in both directions, so they are never
     * added or deleted in the mixed case.
     */
    static void handleTags(Context context, TumblrPost localPost, TumblrPost remotePost) {
        List<TumblrTag> remoteTagsToInsert = new ArrayList<TumblrTag>();
        List<TumblrTag> localTagsToDelete = new ArrayList<TumblrTag>();

        if (localPost.getTags() == null || localPost.getTags().size() == 0) {
            if (remotePost.getTags() != null && remotePost.getTags().size() != 0) {
                remoteTagsToInsert.addAll(remotePost.getTags());
                if (remoteTagsToInsert.size() > 0) {
                    for (TumblrTag remoteTag : remoteTagsToInsert) {
                        TumblrHelper.addTagToPost(context, remoteTag, localPost);
                    }
                }
            }
            return;
        } else {
            if (remotePost.getTags() == null || remotePost.getTags().size() == 0) {
                for (TumblrTag tag : localPost.getTags()) {
                    localTagsToDelete.add(tag);
                }
                if (localTagsToDelete.size() > 0) {
                    for (TumblrTag localTag : localTagsToDelete) {
                        Uri localTagUri = localTag.getEntryUri();
                        TumblrHelper.deleteContent(context, localTagUri);
                    }
                }
                return;
            } else {
                // First pass collects remote tags missing locally. Those tags are inserted before
                // the second pass, which works through the local list.
                for (TumblrTag remoteTag : remotePost.getTags()) {

                    boolean shouldInsert = true;
                    String originalTag = remoteTag.getTag();
                    if (originalTag == null) {
                        continue;
                    }
                    for (TumblrTag localTag : localPost.getTags()) {
                        if (localTag.getTag() == null) {
                            continue;
                        }
                        if (originalTag.equals(localTag.getTag())) {
                            shouldInsert = false;
                            break;
                        }
                    }
                    if (shouldInsert == true) {
                        remoteTagsToInsert.add(remoteTag);
                    }
                }
                for (TumblrTag remoteTag : remoteTagsToInsert) {
                    TumblrHelper.addTagToPost(context, remoteTag, localPost);
                }

                // Second pass: a local tag with no remote tag of the same text is queued for
                // deletion. A matched one is handed on with its remote counterpart.
                for (TumblrTag localTag : localPost.getTags()) {
                    boolean shouldDelete = true;
                    boolean shouldUpdate = false;
                    TumblrTag remoteTagForUpdate = null;
                    String originalTag = localTag.getTag();

                    if (originalTag == null) {
                        continue;
                    }
                    for (TumblrTag remoteTag : remotePost.getTags()) {
                        if (remoteTag.getTag() == null) {
                            continue;
                        }
                        if (originalTag.equals(remoteTag.getTag())) {
                            shouldDelete = false;
                            shouldUpdate = true;
                            remoteTagForUpdate = remoteTag;
                            break;
                        }
                    }
                    if (shouldDelete == true) {
                        localTagsToDelete.add(localTag);
                    }
                    if (shouldUpdate) {
                        handleUpdateOfTag(context, remoteTagForUpdate, localTag);
                    }
                }
                // Deletions are done after the loop, so the local tag list is not changed while it
                // is being iterated.
                if (localTagsToDelete.size() > 0) {
                    for (TumblrTag localTag : localTagsToDelete) {
                        Uri localTagUri = localTag.getEntryUri();
                        TumblrHelper.deleteContent(context, localTagUri);
                    }
                }
                return;
            }
        }
    }

    static void handleUpdateOfTag(Context context, TumblrTag remoteTag, TumblrTag localTag) {
        // Returns without any change when either tag or its text is null.
        if (remoteTag == null || remoteTag.getTag() == null) {
            return;
        }
        if (localTag == null || localTag.getTag() == null) {
            return;
        }
        if (!remoteTag.getTag().equals(localTag.getTag())) {
            // safe guard
            return;
        }

        boolean performUpdate = false;
        ContentValues cv = null;

        // String tag
        if (!localTag.getTag().equals(remoteTag.getTag())) {
            performUpdate = true;
            localTag.setTag(remoteTag.getTag());
            if (cv == null) {
                cv = new ContentValues();
            }
            cv.put("tag", localTag.getTag());
        }

        if (performUpdate && cv != null && localTag.getEntryUri() != null
                && localTag.get_id() != -1) {
            context.getContentResolver().update(localTag.getEntryUri(), cv, "_id=?",
                    new String[] {
                        localTag.get_id() + ""
                    });
        }
    }

    /**
     * Syncs a changed photo post's photos, identifying each photo by its original-size URL. Posts
     * where either side is not of type "photo" are left alone. If there are no local photos, all
     * remote photos are added. If there are no remote photos, every local photo is deleted with
     * all its size rows. Otherwise unmatched remote photos are added, unmatched local photos are
     * deleted, and matched pairs go to handleUpdateOfPhotos.
     */
    static void handlePhotos(Context context, TumblrPost localPost, TumblrPost remotePost) {
        if (!(localPost.getType().equals("photo") && remotePost.getType().equals("photo"))) {
            return;
        }

        List<TumblrPhoto> remotePhotosToInsert = new ArrayList<TumblrPhoto>();
        List<TumblrPhoto> localPhotosToDelete = new ArrayList<TumblrPhoto>();
        List<TumblrPhotoAltSize> localPhotosAltSizesToDelete = new ArrayList<TumblrPhotoAltSize>();

        if (localPost.getPhotos() == null || localPost.getPhotos().size() == 0) {
            if (remotePost.getPhotos() != null && remotePost.getPhotos().size() != 0) {
                remotePhotosToInsert.addAll(remotePost.getPhotos());
                if (remotePhotosToInsert.size() > 0) {
                    for (TumblrPhoto remotePhoto : remotePhotosToInsert) {
                        TumblrHelper.addPhotoToPost(context, remotePhoto, localPost);
                    }
                }
            }
            return;
        } else {
            // For each photo, the alt sizes and the original size are queued and deleted before
            // the photo rows themselves.
            if (remotePost.getPhotos() == null || remotePost.getPhotos().size() == 0) {
                for (TumblrPhoto photo : localPost.getPhotos()) {
                    localPhotosAltSizesToDelete.addAll(photo.getAlt_sizes());
                    localPhotosAltSizesToDelete.add(photo.getOriginal_size());
                    localPhotosToDelete.add(photo);
                }
                if (localPhotosAltSizesToDelete.size() > 0) {
                    for (TumblrPhotoAltSize altSizeToDelete : localPhotosAltSizesToDelete) {
                        Uri localPhotoAltSizeUri = altSizeToDelete.getEntryUri();
                        TumblrHelper.deleteContent(context, localPhotoAltSizeUri);
                    }
                }
                if (localPhotosToDelete.size() > 0) {
                    for (TumblrPhoto localPhoto : localPhotosToDelete) {
                        Uri localPhotoUri = localPhoto.getEntryUri();
                        TumblrHelper.deleteContent(context, localPhotoUri);
                    }
                }
                return;
            } else {
                // A photo without an original size or its URL cannot be matched, so it is skipped.
                // For example, local photos with URLs X and Y and remote photos with Y and Z
                // insert Z, delete X and update Y.
                for (TumblrPhoto remotePhoto : remotePost.getPhotos()) {
                    boolean shouldInsert = true;

                    String originalSizeUrl = null;
                    if (remotePhoto.getOriginal_size() != null) {
                        originalSizeUrl = remotePhoto.getOriginal_size().getUrl();
                    }
                    if (originalSizeUrl == null) {
                        continue;
                    }
                    for (TumblrPhoto localPhoto : localPost.getPhotos()) {
                        if (localPhoto.getOriginal_size() == null
                                || localPhoto.getOriginal_size().getUrl() == null) {
                            continue;
                        }
                        // testing only the original size this should do
                        if (originalSizeUrl.equals(localPhoto.getOriginal_size().getUrl())) {
                            shouldInsert = false;
                            break;
                        }
                    }
                    if (shouldInsert == true) {
                        remotePhotosToInsert.add(remotePhoto);
                    }
                }
                for (TumblrPhoto remotePhoto : remotePhotosToInsert) {
                    TumblrHelper.addPhotoToPost(context, remotePhoto, localPost);
                }

                // Local photos without an original-size URL are skipped, so they are neither
                // deleted nor updated.
                for (TumblrPhoto localPhoto : localPost.getPhotos()) {
                    boolean shouldDelete = true;
                    boolean shouldUpdate = false;

                    TumblrPhoto remotePhotoForUpdate = null;

                    String originalSizeUrl = null;
                    if (localPhoto.getOriginal_size() != null) {
                        originalSizeUrl = localPhoto.getOriginal_size().getUrl();
                    }
                    if (originalSizeUrl == null) {
                        continue;
                    }
                    for (TumblrPhoto remotePhoto : remotePost.getPhotos()) {
                        if (remotePhoto.getOriginal_size() == null
                                || remotePhoto.getOriginal_size().getUrl() == null) {
                            continue;
                        }
                        // testing only the original size this should do
                        if (originalSizeUrl.equals(remotePhoto.getOriginal_size().getUrl())) {
                            shouldDelete = false;
                            shouldUpdate = true;
                            remotePhotoForUpdate = remotePhoto;
                            break;
                        }
                    }
                    if (shouldDelete == true) {
                        localPhotosAltSizesToDelete.addAll(localPhoto.getAlt_sizes());
                        localPhotosAltSizesToDelete.add(localPhoto.getOriginal_size());
                        localPhotosToDelete.add(localPhoto);
                    }
                    if (shouldUpdate) {
                        handleUpdateOfPhotos(context, remotePhotoForUpdate, localPhoto);
                    }
                }
                // As in the all-deleted case, size rows go first and photo rows second, both after
                // the loop.
                if (localPhotosAltSizesToDelete.size() > 0) {
                    for (TumblrPhotoAltSize altSizeToDelete : localPhotosAltSizesToDelete) {
                        Uri localPhotoAltSizeUri = altSizeToDelete.getEntryUri();
                        TumblrHelper.deleteContent(context, localPhotoAltSizeUri);
                    }
                }
                if (localPhotosToDelete.size() > 0) {
                    for (TumblrPhoto localPhoto : localPhotosToDelete) {
                        Uri localPhotoUri = localPhoto.getEntryUri();
                        TumblrHelper.deleteContent(context, localPhotoUri);
                    }
                }
                return;
            }
        }
    }

    /**
     * Copies a changed height, width or URL from the remote size onto the local one and writes
     * only those columns to its row. For example, a width change from 500 to 400 with the same URL
     * writes just "width"=400. The write happens only when the local size has an entry Uri and an
     * _id other than -1.
     */
    static void updateAltSizes(Context context, TumblrPhotoAltSize localAltSize,
            TumblrPhotoAltSize remoteAltSize) {
        boolean performUpdate = false;
        ContentValues cv = null;

        if (localAltSize.getHeight() != remoteAltSize.getHeight()) {
            performUpdate = true;
            localAltSize.setHeight(remoteAltSize.getHeight());
            if (cv == null) {
                cv = new ContentValues();
            }
            cv.put("height", localAltSize.getHeight());
        }
        if (localAltSize.getWidth() != remoteAltSize.getWidth()) {
            performUpdate = true;
            localAltSize.setWidth(remoteAltSize.getWidth());
            if (cv == null) {
                cv = new ContentValues();
            }
            cv.put("width", localAltSize.getWidth());
        }
        // A new URL means the cached file belongs to the old image. The local file link is cleared
        // in memory and in the row, so that file is no longer used for this size.
        if (!localAltSize.getUrl().equals(remoteAltSize.getUrl())) {
            performUpdate = true;
            localAltSize.setUrl(remoteAltSize.getUrl());
            localAltSize.setLocal_file_uri(null);
            if (cv == null) {
                cv = new ContentValues();
            }
            cv.put("url", localAltSize.getUrl());
            cv.put(TumblrPhotoAltSize.LOCAL_FILE_URI, (String) null);
        }
        if (performUpdate && cv != null && localAltSize.getEntryUri() != null
                && localAltSize.get_id() != -1) {
            context.getContentResolver().update(localAltSize.getEntryUri(), cv,
                    "_id=?", new String[] {
                        localAltSize.get_id() + ""
                    });
        }
    }

    /**
     * Points a parsed size at an existing stored photo by copying that photo's _id and its blog
     * and post ids. It is marked as an alternate size, not the original, and then inserted.
     */
    static void insertAltSize(Context context, TumblrPhotoAltSize remoteAltSize,
            TumblrPhoto localPhoto) {
        remoteAltSize.setId_photo(localPhoto.get_id());
        remoteAltSize.setId_blog(localPhoto.getId_blog());
        remoteAltSize.setId_post(localPhoto.getId_post());
        remoteAltSize.setIs_original_size(false);
        TumblrHelper.addPhotoAltSize(context, remoteAltSize);
    }

    /**
     * Updates one photo matched by original-size URL. The original size is refreshed first, then
     * the alternate sizes are diffed by URL the same way photos are diffed: remote-only sizes are
     * inserted, local-only sizes deleted and matching ones updated. When neither side has
     * alternate sizes, only the original size is touched.
     */
    static void handleUpdateOfPhotos(Context context, TumblrPhoto remotePhoto,
            TumblrPhoto localPhoto) {
        // update local info from remote as needed
        if (remotePhoto == null || remotePhoto.getOriginal_size() == null || localPhoto == null
                || localPhoto.getOriginal_size() == null) {
            return;
        }

        // Both original sizes are non-null here, so only their URLs need to agree before the two
        // are treated as the same photo.
        if (!remotePhoto.getOriginal_size().getUrl().equals(localPhoto.getOriginal_size().getUrl())) {
            // safe guard
            return;
        }

        {
            TumblrPhotoAltSize localOriginal = localPhoto.getOriginal_size();
            TumblrPhotoAltSize remoteOriginal = remotePhoto.getOriginal_size();
            updateAltSizes(context, localOriginal, remoteOriginal);
        }

        if (localPhoto.getAlt_sizes() == null || localPhoto.getAlt_sizes().size() == 0) {
            if (remotePhoto.getAlt_sizes() != null && remotePhoto.getAlt_sizes().size() > 0) {
                for (TumblrPhotoAltSize remoteAltSize : remotePhoto.getAlt_sizes()) {
                    insertAltSize(context, remoteAltSize, localPhoto);
                }
                return;
            }
        } else {
            // With no remote alternate sizes, every stored alternate-size row of this photo is
            // deleted.
            if (remotePhoto.getAlt_sizes() == null || remotePhoto.getAlt_sizes().size() == 0) {
                if (localPhoto.getAlt_sizes() != null && localPhoto.getAlt_sizes().size() > 0) {
                    for (TumblrPhotoAltSize localAltSize : localPhoto.getAlt_sizes()) {
                        Uri localPhotoAltSizeUri = localAltSize.getEntryUri();
                        TumblrHelper.deleteContent(context, localPhotoAltSizeUri);
                    }
                }
            } else {
                List<TumblrPhotoAltSize> remoteAltSizeToInsert = new ArrayList<TumblrPhotoAltSize>();
                // Null entries and entries without a URL are skipped on both sides, so they are
                // never inserted, deleted or updated.
                for (TumblrPhotoAltSize remoteAltSize : remotePhoto.getAlt_sizes()) {
                    boolean shouldInsert = true;
                    String url = null;
                    if (remoteAltSize != null) {
                        url = remoteAltSize.getUrl();
                    }
                    if (url == null) {
                        continue;
                    }
                    for (TumblrPhotoAltSize localAltSize : localPhoto.getAlt_sizes()) {
                        if (localAltSize == null || localAltSize.getUrl() == null) {
                            continue;
                        }
                        if (url.equals(localAltSize.getUrl())) {
                            shouldInsert = false;
                            break;
                        }
                    }
                    if (shouldInsert == true) {
                        remoteAltSizeToInsert.add(remoteAltSize);
                    }
                }
                for (TumblrPhotoAltSize remoteAltSize : remoteAltSizeToInsert) {
                    insertAltSize(context, remoteAltSize, localPhoto);
                }
                // Unlike handlePhotos, each unmatched local size is deleted right away inside the
                // loop, not queued for later.
                for (TumblrPhotoAltSize localAltSize : localPhoto.getAlt_sizes()) {

                    boolean shouldDelete = true;
                    boolean shouldUpdate = false;
                    TumblrPhotoAltSize remotePhotoAltSizeForUpdate = null;

                    String url = null;
                    if (localAltSize != null) {
                        url = localAltSize.getUrl();
                    }
                    if (url == null) {
                        continue;
                    }
                    for (TumblrPhotoAltSize remoteAltSize : remotePhoto.getAlt_sizes()) {
                        if (remoteAltSize == null || remoteAltSize.getUrl() == null) {
                            continue;
                        }
                        if (url.equals(remoteAltSize.getUrl())) {
                            shouldDelete = false;
                            shouldUpdate = true;
                            remotePhotoAltSizeForUpdate = remoteAltSize;
                            break;
                        }
                    }
                    if (shouldDelete == true) {
                        Uri uriToDelete = localAltSize.getEntryUri();
                        TumblrHelper.deleteContent(context, uriToDelete);
                    }
                    if (shouldUpdate) {
                        updateAltSizes(context, localAltSize, remotePhotoAltSizeForUpdate);
                    }
                }
                return;
            }
        }
    }

    /**
     * Replaces all of a post's photos by deleting every stored photo and size row and then adding
     * every remote photo. Before a stored size is deleted, a cache file that can still be opened
     * is carried over. Its local file Uri is copied onto each remote size with the same URL that
     * has none, so the inserted rows can reuse the cached image.
     */
    static void handlePhotosNaive(Context context, TumblrPost localPost, TumblrPost remotePost) {
        List<TumblrPhoto> localPhotos = localPost.getPhotos();
        if (localPhotos != null && localPhotos.size() > 0) {
            for (TumblrPhoto localPhoto : localPhotos) {

                List<TumblrPhotoAltSize> localPhotoAltSizes = localPhoto.getAlt_sizes();
                if (localPhotoAltSizes != null && localPhotoAltSizes.size() > 0) {
                    for (TumblrPhotoAltSize localAltSize : localPhotoAltSizes) {
                        Uri localPhotoAltSizeUri = localAltSize.getEntryUri();
                        // A cached link is carried over only if the file can still be opened, so
                        // deleted or never-downloaded files are not passed on.
                        if (shouldKeepCachedFile(context, localAltSize)) {
                            List<TumblrPhoto> remotePhotos = remotePost.getPhotos();
                            if (remotePhotos != null && remotePhotos.size() > 0) {
                                for (TumblrPhoto remotePhoto : remotePhotos) {
                                    if (remotePhoto != null && remotePhoto.getAlt_sizes() != null
                                            && remotePhoto.getAlt_sizes().size() > 0) {
                                        for (TumblrPhotoAltSize remoteAltSize : remotePhoto
                                                .getAlt_sizes()) {
                                            if (remoteAltSize.getUrl().equals(
                                                    localAltSize.getUrl())) {
                                                if (remoteAltSize.getLocal_file_uri() == null) {
                                                    remoteAltSize
                                                            .setLocal_file_uri(localAltSize
                                                                    .getLocal_file_uri());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The stored size row is deleted whether or not its cache was carried
                        // over.
                        TumblrHelper.deleteContent(context, localPhotoAltSizeUri);
                    }
                }
                TumblrPhotoAltSize localOriginalSize = localPhoto.getOriginal_size();

                if (localOriginalSize != null) {
                    // For the original size, the carry-over is attempted only when a local file
                    // Uri is set. The row is deleted in either case.
                    if (localOriginalSize.getLocal_file_uri() != null) {
                        if (shouldKeepCachedFile(context, localOriginalSize)) {
                            List<TumblrPhoto> remotePhotos = remotePost.getPhotos();
                            if (remotePhotos != null && remotePhotos.size() > 0) {
                                for (TumblrPhoto remotePhoto : remotePhotos) {
                                    if (remotePhoto != null && remotePhoto.getOriginal_size() != null) {
                                        TumblrPhotoAltSize remoteOriginalSize = remotePhoto
                                                .getOriginal_size();
                                        if (remoteOriginalSize != null) {
                                            if (remoteOriginalSize.getUrl().equals(
                                                    localOriginalSize.getUrl())) {
                                                if (remoteOriginalSize.getLocal_file_uri() == null) {
                                                    remoteOriginalSize
                                                            .setLocal_file_uri(localOriginalSize
                                                                    .getLocal_file_uri());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    TumblrHelper.deleteContent(context, localOriginalSize.getEntryUri());

                }
                Uri localPhotoUri = localPhoto.getEntryUri();
                TumblrHelper.deleteContent(context, localPhotoUri);
            }
        }

        // Remote photos are added last, after all local rows are gone, so they carry any cache
        // links copied above.
        List<TumblrPhoto> remotePhotos = remotePost.getPhotos();
        if (remotePhotos != null && remotePhotos.size() > 0) {
            for (TumblrPhoto remotePhoto : remotePhotos) {
                TumblrHelper.addPhotoToPost(context, remotePhoto, localPost);
            }
        }
    }

}
