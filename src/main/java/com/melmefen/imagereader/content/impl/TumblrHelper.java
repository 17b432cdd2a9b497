/*
 * Stores and reads back a tree of blog, post and per-post child records (tags, photos, photo
 * sizes, dialogues and video players) through the Android ContentResolver, plus a table of access
 * times for photo sizes. Inserts run top-down: a parent is inserted first, its new row id is
 * parsed from the last segment of the returned Uri, and that id is stamped into each child as a
 * foreign key before the child is inserted, so parents must be stored before their children. Reads
 * run through queryForContent, which picks a reader from the MIME type the resolver reports for a
 * Uri and the runtime type of the object to fill. Post and photo readers then load their children
 * by appending a child path to the parent's entry Uri. The access-history methods keep one
 * timestamp per photo size, and cleanUpHistory deletes local files whose last access is older than
 * a cutoff.
 */
package com.melmefen.imagereader.content.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.melmefen.imagereader.content.libs.DefaultProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TumblrHelper
{
    /**
     * Log tag for every message written by debug().
     */
    final static String TAG = "TumblrEntryClientHelper";
    /**
     * Compile-time constant, so the body of debug() never runs while it is false. The argument
     * expressions at each call site, such as uri.toString(), are still evaluated before the call.
     */
    final static boolean DEBUG = false;

    /**
     * Builds one log line from the current thread id, two spaces, then each argument's string form
     * with no separator, and logs it at error level. For example, debug("found ", x) on thread 12
     * gives "12  found " followed by x.toString().
     */
    static final void debug(Object... message)
    {
        if (DEBUG) {
            StringBuilder builder = new StringBuilder();
            builder.append(Thread.currentThread().getId());
            builder.append("  ");
            for (Object mess : message) {
                builder.append(mess);
            }
            Log.e(TAG, builder.toString());
        }
    }

    /**
     * Attaches the TumblrTag to the given post and inserts it.
     * 
     * @param context
     * @param objToadd
     * @param whereToAdd
     *            the post that's going to receive the TumblrTag
     */
    public static void addTagToPost(Context context, TumblrTag objToadd, TumblrPost whereToAdd)
    {
        // Only a post with a row id of zero or more can receive a child. Otherwise nothing is
        // inserted and the tag keeps whatever foreign keys it already had.
        if (whereToAdd._id > -1) {
            // The tag needs both the blog id and the post id because TumblrTag.buildTableUri takes
            // both. Note that the blog id comes from the post's id_blog field, not from a blog
            // object.
            objToadd.id_blog = whereToAdd.id_blog;
            objToadd.id_post = whereToAdd._id;
            addTag(context, objToadd);
        }
    }

    /**
     * Attaches the TumblrVideoPlayer to the given post and inserts it.
     * 
     * @param context
     * @param objToadd
     * @param whereToAdd
     *            the post that's going to receive the TumblrVideoPlayer
     */
    public static void addVideoPlayerToPost(Context context, TumblrVideoPlayer objToadd,
            TumblrPost whereToAdd)
    {
        // Same guard as the tag case. A post whose _id is below zero makes this call do nothing.
        if (whereToAdd._id > -1) {
            // Both keys are copied because the video player's table Uri is built from the blog id
            // and the post id together.
            objToadd.id_blog = whereToAdd.id_blog;
            objToadd.id_post = whereToAdd._id;
            addVideoPlayer(context, objToadd);
        }
    }

    /**
     * Attaches the TumblrDialogue to the given post and inserts it.
     * 
     * @param context
     * @param objToadd
     * @param whereToAdd
     *            the post that's going to receive the TumblrDialogue
     */
    public static void addDialogueToPost(Context context, TumblrDialogue objToadd,
            TumblrPost whereToAdd)
    {
        // The dialogue is inserted only when the post already has a row id of zero or more.
        if (whereToAdd._id > -1) {
            // The dialogue inherits the post's blog id and takes the post's row id, not its remote
            // id field, as id_post.
            objToadd.id_blog = whereToAdd.id_blog;
            objToadd.id_post = whereToAdd._id;
            addDialogue(context, objToadd);
        }
    }

    /**
     * Attaches the TumblrPhoto to the given post and inserts it.
     * 
     * @param context
     * @param objToadd
     * @param whereToAdd
     *            the post that's going to receive the TumblrPhoto
     */
    public static void addPhotoToPost(Context context, TumblrPhoto objToadd,
            TumblrPost whereToAdd)
    {
        // The photo is only attached to a post that has been stored; an unstored post leaves the
        // photo untouched.
        if (whereToAdd._id > -1) {
            objToadd.id_blog = whereToAdd.id_blog;
            objToadd.id_post = whereToAdd._id;
            // addPhoto also inserts the photo's alternate and original sizes, using the photo's
            // new row id.
            addPhoto(context, objToadd);
        }
    }

    /**
     * Attaches the TumblrPost to the given blog and inserts it.
     * 
     * @param context
     * @param objToadd
     * @param whereToAdd
     *            the blog that's going to receive the TumblrPost
     */
    public static void addPostToBlog(Context context, TumblrPost objToadd, TumblrBlog whereToAdd)
    {
        // The blog's row id becomes the post's id_blog. addPost then inserts the post and cascades
        // the same blog id into all of its children.
        if (whereToAdd._id > -1) {
            objToadd.id_blog = whereToAdd._id;
            addPost(context, objToadd);
        }
    }

    /**
     * 
     * @param context
     * @param tableUri
     *            the table that's going to receive the ContentValues
     * @param values
     *            the values that are going to be inserted
     * @return the Uri resulting from the insertion
     */
    private static Uri performInsert(Context context, Uri tableUri, ContentValues values)
    {
        // Every insert in this class goes through this resolver call and reads the new row id from
        // the Uri it returns.
        ContentResolver cr = context.getContentResolver();
        // ContentResolver.insert may return null. Callers treat null as failure: they leave _id
        // unchanged and skip inserting children.
        return cr.insert(tableUri, values);
    }


    /**
     * inserts the post and, once it has an id, its tags, photos, dialogues and video players
     * @param context
     * @param objToadd
     */
    public static void addPost(Context context, TumblrPost objToadd)
    {
        // Column names here are literals rather than constants. The same content columns are
        // written by updateTumblrPostContentValuesFromRemotePost, which leaves out "id" and
        // "id_blog", so a new column must be added in both places.
        ContentValues values = new ContentValues();
        values.put("blog_name", objToadd.blog_name);
        // "id" holds the post's own id field. The local row id is assigned by the provider and
        // read back into _id after the insert.
        values.put("id", objToadd.id);
        values.put("post_url", objToadd.post_url);
        values.put("type", objToadd.type);
        values.put("timestamp", objToadd.timestamp);
        values.put("date", objToadd.date);
        values.put("format", objToadd.format);
        values.put("reblog_key", objToadd.reblog_key);
        // Booleans are stored as 1 or 0 integers.
        values.put("bookmarklet", (objToadd.bookmarklet ? 1 : 0));
        values.put("mobile", (objToadd.mobile ? 1 : 0));
        values.put("source_url", objToadd.source_url);
        values.put("source_title", objToadd.source_title);

        values.put("title", objToadd.title);
        values.put("body", objToadd.body);
        values.put("caption", objToadd.caption);
        values.put("width", objToadd.width);
        values.put("height", objToadd.height);

        // The post fields text and source map to the columns quote_text and quote_source, so field
        // and column names differ here.
        values.put("quote_text", objToadd.text);
        values.put("quote_source", objToadd.source);

        // Link, chat, audio, video and answer fields are all written for every post, whatever its
        // type. Fields a post type does not use are written from whatever the object holds.
        values.put("link_title", objToadd.linkTitle);
        values.put("link_url", objToadd.linkUrl);
        values.put("link_description", objToadd.linkDescription);

        values.put("chat_title", objToadd.chatTitle);
        values.put("chat_body", objToadd.chatBody);

        values.put("audio_caption", objToadd.audioCaption);
        values.put("audio_player", objToadd.audioPlayer);
        values.put("audio_plays", objToadd.audioPlays);
        values.put("audio_album_art", objToadd.audioAlbum_art);
        values.put("audio_artist", objToadd.audioArtist);
        values.put("audio_album", objToadd.audioAlbum);
        values.put("audio_track_name", objToadd.audiotrack_name);
        values.put("audio_track_number", objToadd.audioTrack_number);
        values.put("audio_year", objToadd.audioYear);

        values.put("video_caption", objToadd.videoCaption);

        values.put("asking_name", objToadd.asking_name);
        values.put("asking_url", objToadd.asking_url);
        values.put("question", objToadd.question);
        values.put("answer", objToadd.answer);

        // The parent key is written into the row and also used to build the table Uri on the next
        // line.
        values.put("id_blog", objToadd.id_blog);

        // The target table Uri is derived from the blog id, so id_blog must be set before this
        // call, either by addPostToBlog or by the caller.
        Uri uri = performInsert(context, TumblrPost.buildTableUri(objToadd.id_blog), values);
        if (uri != null) {
            // This assumes the returned Uri ends in the numeric row id. For example, a Uri ending
            // in "/42" gives _id 42. A non-numeric last segment makes Long.parseLong throw
            // NumberFormatException.
            objToadd._id = Long.parseLong(uri.getLastPathSegment());
        }

        // Children are written only after a successful insert, because each one needs this post's
        // new _id as its id_post. If the insert returned null, no child rows are written.
        if (uri != null) {
            debug("uri inserted : ", uri.toString());
            if (objToadd.tags != null && objToadd.tags.size() > 0) {
                // Each tag's keys are overwritten, so tag objects taken from another post are
                // re-parented to this one.
                for (TumblrTag tag : objToadd.tags) {
                    tag.id_blog = objToadd.id_blog;
                    tag.id_post = objToadd._id;
                    addTag(context, tag);
                }
            }
            // Each photo insert cascades further into its sizes inside addPhoto.
            if (objToadd.photos != null && objToadd.photos.size() > 0) {
                for (TumblrPhoto photo : objToadd.photos) {
                    photo.id_blog = objToadd.id_blog;
                    photo.id_post = objToadd._id;
                    addPhoto(context, photo);
                }
            }
            if (objToadd.dialogues != null && objToadd.dialogues.size() > 0) {
                for (TumblrDialogue dialogue : objToadd.dialogues) {
                    dialogue.id_blog = objToadd.id_blog;
                    dialogue.id_post = objToadd._id;
                    addDialogue(context, dialogue);
                }
            }
            // Video players are inserted last. The order of the four child groups matters only in
            // that all of them come after the post row exists.
            if (objToadd.videoPlayers != null && objToadd.videoPlayers.size() > 0) {
                for (TumblrVideoPlayer videoPlayer : objToadd.videoPlayers) {
                    videoPlayer.id_blog = objToadd.id_blog;
                    videoPlayer.id_post = objToadd._id;
                    addVideoPlayer(context, videoPlayer);
                }
            }
        }
    }

    /**
     * Only the caption and the two foreign keys are written. No _id is included, so the provider
     * chooses the row id on insert.
     */
    public static ContentValues buildPhotoValues(TumblrPhoto objToadd)
    {
        ContentValues values = new ContentValues();
        values.put(TumblrPhoto.CAPTION, objToadd.caption);

        values.put(TumblrPhoto.ID_POST, objToadd.id_post);
        values.put(TumblrPhoto.ID_BLOG, objToadd.id_blog);
        return values;
    }

    /**
     * Expects id_blog and id_post to be set already, because both feed the table Uri and the
     * stored values.
     */
    public static void addPhoto(Context context, TumblrPhoto objToadd)
    {
        ContentValues values = buildPhotoValues(objToadd);

        // The photo table Uri is scoped by blog id and post id.
        Uri uri =
                performInsert(context, TumblrPhoto.buildTableUri(objToadd.id_blog, objToadd.id_post),
                        values);
        if (uri != null) {
            // The new photo row id becomes id_photo for every size inserted below.
            objToadd._id = Long.parseLong(uri.getLastPathSegment());
        }
        debug("uri inserted : ", (uri != null) ? uri.toString() : null);
        if (uri != null) {
            // Sizes are written only if the photo row was inserted. An empty or null alt_sizes
            // list inserts no rows.
            if (objToadd.alt_sizes != null && objToadd.alt_sizes.size() > 0) {
                for (TumblrPhotoAltSize altsize : objToadd.alt_sizes) {
	                altsize.id_blog = objToadd.id_blog;
	                // A size's id_post is the photo's id_post, not the photo's own id. The photo's
	                // row id goes into id_photo on the next line.
	                altsize.id_post = objToadd.id_post;
	                altsize.id_photo = objToadd._id;
	                // The flag is forced to false, so any size in the list is stored as an
	                // alternate even if it was flagged otherwise. queryForPhotoAltSizeList later
	                // filters on is_original_size=0.
	                altsize.is_original_size = false;
	                addPhotoAltSize(context, altsize);
                }
            }
        }

        // The original size is stored in the same table as the alternates, told apart only by the
        // flag set to true. queryForPhotoOriginalSize reads it back with is_original_size=1.
        if (uri != null && objToadd.original_size != null) {
            objToadd.original_size.id_blog = objToadd.id_blog;
            objToadd.original_size.id_post = objToadd.id_post;
            objToadd.original_size.id_photo = objToadd._id;
            objToadd.original_size.is_original_size = true;
            addPhotoAltSize(context, objToadd.original_size);
        }
    }

    /**
     * Packs one photo size into values, including all three parent keys and the original-size
     * flag.
     */
    public static ContentValues buildPhotoAltSizeValues(TumblrPhotoAltSize objToadd)
    {
        ContentValues values = new ContentValues();
        values.put(TumblrPhotoAltSize.WIDTH, objToadd.width);
        values.put(TumblrPhotoAltSize.HEIGHT, objToadd.height);
        values.put(TumblrPhotoAltSize.URL, objToadd.url);
        values.put(TumblrPhotoAltSize.ID_PHOTO, objToadd.id_photo);
        values.put(TumblrPhotoAltSize.ID_POST, objToadd.id_post);
        values.put(TumblrPhotoAltSize.ID_BLOG, objToadd.id_blog);
        // Written as 1 or 0 so that the readers' selections "is_original_size=0" and
        // "is_original_size=1" match.
        values.put(TumblrPhotoAltSize.IS_ORIGINAL_SIZE, (objToadd.is_original_size ?1:0));
        // A null local file Uri is left out of the values entirely rather than written as null.
        // cleanUpHistory clears the column with an explicit null instead.
        if (objToadd.local_file_uri != null) {
            values.put(TumblrPhotoAltSize.LOCAL_FILE_URI, objToadd.local_file_uri.toString());
        }
        return values;
    }

    /**
     * Inserts one size row under a Uri built from the blog, post and photo ids. All three must be
     * set first, which addPhoto does.
     */
    public static void addPhotoAltSize(Context context, TumblrPhotoAltSize objToadd)
    {
        ContentValues values = buildPhotoAltSizeValues(objToadd);

        Uri uri =
                performInsert(context, TumblrPhotoAltSize.buildTableUri(objToadd.id_blog,
                        objToadd.id_post, objToadd.id_photo), values);
        if (uri != null) {
            // The new row id is kept on the object, so callers can later pass it to
            // updateAccessHistory.
            objToadd._id = Long.parseLong(uri.getLastPathSegment());
        }
        debug("uri inserted : ", (uri != null) ? uri.toString() : null);

    }

    /**
     * Packs a video player's width and embed code with its post and blog keys.
     */
    public static ContentValues buildVideoPlayerValues(TumblrVideoPlayer objToadd)
    {
        ContentValues values = new ContentValues();
        values.put(TumblrVideoPlayer.WIDTH, objToadd.width);
        values.put(TumblrVideoPlayer.EMBED_CODE, objToadd.embed_code);

        values.put(TumblrVideoPlayer.ID_POST, objToadd.id_post);
        values.put(TumblrVideoPlayer.ID_BLOG, objToadd.id_blog);
        return values;
    }

    /**
     * Inserts one video player row under a Uri built from its blog id and post id, then stores the
     * new row id in _id.
     */
    public static void addVideoPlayer(Context context, TumblrVideoPlayer objToadd)
    {
        ContentValues values = buildVideoPlayerValues(objToadd);

        Uri uri =
                performInsert(context,
                        TumblrVideoPlayer.buildTableUri(objToadd.id_blog, objToadd.id_post), values);
        if (uri != null) {
            objToadd._id = Long.parseLong(uri.getLastPathSegment());
        }
        debug("uri inserted : ", (uri != null) ? uri.toString() : null);

    }

    /**
     * Packs one tag string with its post and blog keys.
     */
    public static ContentValues buildTagValues(TumblrTag objToadd)
    {
        ContentValues values = new ContentValues();
        values.put(TumblrTag.TAG, objToadd.tag);

        values.put(TumblrTag.ID_POST, objToadd.id_post);
        values.put(TumblrTag.ID_BLOG, objToadd.id_blog);
        return values;
    }

    /**
     * Inserts one tag row. id_blog and id_post must already be set, directly or through
     * addTagToPost or addPost.
     */
    public static void addTag(Context context, TumblrTag objToadd)
    {
        ContentValues values = buildTagValues(objToadd);

        Uri uri =
                performInsert(context, TumblrTag.buildTableUri(objToadd.id_blog, objToadd.id_post),
                        values);
        if (uri != null) {
            objToadd._id = Long.parseLong(uri.getLastPathSegment());
        }
        debug("uri inserted : ", (uri != null) ? uri.toString() : null);

    }

    /**
     * Packs a dialogue line's name, label and phrase with its post and blog keys.
     */
    public static ContentValues buildDialogueValues(TumblrDialogue objToadd)
    {
        ContentValues values = new ContentValues();
        values.put(TumblrDialogue.NAME, objToadd.name);
        values.put(TumblrDialogue.LABEL, objToadd.label);
        values.put(TumblrDialogue.PHRASE, objToadd.phrase);

        values.put(TumblrDialogue.ID_POST, objToadd.id_post);
        values.put(TumblrDialogue.ID_BLOG, objToadd.id_blog);
        return values;
    }

    /**
     * Inserts one dialogue row under a Uri built from its blog id and post id.
     */
    public static void addDialogue(Context context, TumblrDialogue objToadd)
    {
        ContentValues values = buildDialogueValues(objToadd);

        Uri uri =
                performInsert(context,
                        TumblrDialogue.buildTableUri(objToadd.id_blog, objToadd.id_post), values);
        if (uri != null) {
            objToadd._id = Long.parseLong(uri.getLastPathSegment());
        }
        // The Uri itself is passed rather than its string form. StringBuilder.append(Object)
        // prints "null" when the insert failed.
        debug("uri inserted : ", uri);

    }

    /**
     * Blogs have no parent, so the table Uri takes no ids. Unlike the other inserts, this method
     * also records the returned Uri on the object.
     */
    public static void addBlog(Context context, TumblrBlog objToadd)
    {
        ContentValues values = new ContentValues();
        values.put("title", objToadd.title);
        values.put("name", objToadd.name);
        values.put("updated", objToadd.updated);
        values.put("description", objToadd.description);
        // The ask and ask_anon flags are stored as 1 or 0, like the other booleans in this class.
        values.put("ask", (objToadd.ask ? 1 : 0));
        values.put("ask_anon", (objToadd.ask_anon ? 1 : 0));
        values.put("likes", objToadd.likes);
        values.put("posts", objToadd.posts);
        values.put("local_directory", objToadd.localDirectory);

        Uri uri = performInsert(context, TumblrBlog.buildTableUri(), values);
        if (uri != null) {
            objToadd._id = Long.parseLong(uri.getLastPathSegment());
        }
        // entryUri is assigned even when the insert returned null, so a failed insert clears any
        // earlier entryUri. queryForPostList then returns null for that blog.
        objToadd.entryUri = uri;
        debug("uri inserted : ", uri);

    }

    /**
     * adds an entry to the access history list for this PhotoAltSize. this entry will be used to delete or keep an associated local file to the PhotoAltSize
     * 
     * @param context
     * @param altSize
     */
    public static void updateAccessHistory(Context context, TumblrPhotoAltSize altSize)
    {
        // Only a non-null size whose _id is not exactly -1 gets a history entry. Any other id,
        // including other negative values, passes this check.
        if (altSize != null && altSize._id != -1L) {
            List<AltSizeAccessHistory> historyList = new ArrayList<AltSizeAccessHistory>();
            Uri altSizeListQueryUri = AltSizeAccessHistory.buildTableUri();
            debug("queryForAltSizeAccessHistoryList ", altSizeListQueryUri.toString());
            // Finds every existing history row for this size. The id is sent as a string because
            // selection arguments are strings.
            Cursor c =
                    context.getContentResolver()
                            .query(altSizeListQueryUri, AltSizeAccessHistory.TABLE_COLUMNS,
                                    "id_altsize=?",
                                    new String[] { altSize._id + "" }, null);
            if (c != null) {
                // moveToNext returns false once the last row has been passed, which ends the loop.
                // Every row read is collected before any delete, so the cursor is closed before
                // the table is changed.
                while (!c.isAfterLast() && c.moveToNext()) {
                    AltSizeAccessHistory found = new AltSizeAccessHistory();
                    AltSizeAccessHistory.readCursor(c, found);
                    debug("found ", found.toString());
                    historyList.add(found);
                }
                c.close();
            }
            // we delete every entry that has this altsize id
            if (historyList != null && historyList.size() > 0) {
                for (AltSizeAccessHistory history : historyList) {
                    if (history != null && history.entryUri != null) {
                        deleteContent(context, history.entryUri);
                    }
                }
            }
            // we then add a new entry to mark the last use of this alt size
            AltSizeAccessHistory history = new AltSizeAccessHistory();
            // The size's entry Uri is saved so that cleanUpHistory can load the size back later
            // and find its current local file.
            history.altsize_uri = altSize.getEntryUri();
            history.id_altsize = altSize._id;
            history.local_file_uri = altSize.local_file_uri;
            // Wall-clock milliseconds. cleanUpHistory compares this against currentTime minus
            // howManyMillis, so callers must pass currentTime in the same unit.
            history.timestamp = Calendar.getInstance().getTimeInMillis();
            addAltSizeAccessHistory(context, history);
        }

    }

    /**
     * Deletes the local files of sizes last accessed before currentTime - howManyMillis, clears
     * their stored file Uri and drops their history rows.
     */
    public static void cleanUpHistory(Context context, long currentTime, long howManyMillis)
    {
        List<AltSizeAccessHistory> historyList = new ArrayList<AltSizeAccessHistory>();
        Uri altSizeListQueryUri = AltSizeAccessHistory.buildTableUri();
        debug("queryForAltSizeAccessHistoryList ", altSizeListQueryUri.toString());
        // Example: currentTime 1000000 and howManyMillis 600000 give timelimit 400000. A row
        // stamped 399999 is selected, while one stamped exactly 400000 is kept because the
        // comparison is strict.
        long timelimit = currentTime - howManyMillis;
        Cursor c =
                context.getContentResolver().query(altSizeListQueryUri,
                        AltSizeAccessHistory.TABLE_COLUMNS,
                        "timestamp<?",
                        new String[] { timelimit + "" }, null);
        if (c != null) {
            // All expired rows are read into a list and the cursor is closed before any delete or
            // update is issued.
            while (!c.isAfterLast() && c.moveToNext()) {
                AltSizeAccessHistory found = new AltSizeAccessHistory();
                AltSizeAccessHistory.readCursor(c, found);
                debug("found ", found.toString());
                historyList.add(found);
            }
            c.close();
        }
        if (historyList != null && historyList.size() > 0) {
            for (AltSizeAccessHistory history : historyList) {
                // Only rows carrying both their own entry Uri and the size's Uri are handled. Any
                // other expired row stays in the table.
                if (history != null && history.entryUri != null && history.altsize_uri != null) {
                    // grab the associated altsize and delete the file
                    TumblrPhotoAltSize altSize = new TumblrPhotoAltSize();
                    queryForPhotoAltSize(context, history.altsize_uri, altSize);
                    // The file is removed only if the reloaded size has an id other than -1 and a
                    // local file Uri. Otherwise only the history row is dropped.
                    if (altSize != null && altSize._id != -1L
                            && altSize.getLocal_file_uri() != null) {
                        // The local file is deleted through the resolver using its content Uri.
                        context.getContentResolver().delete(altSize.getLocal_file_uri(), null, null);
                        altSize.local_file_uri = null;
                        ContentValues altSizeValues = new ContentValues();
                        // The cast to String selects ContentValues.put(String, String), so the
                        // column is written as null. Without the cast, the call with a bare null
                        // would be ambiguous between the put overloads.
                        altSizeValues.put(TumblrPhotoAltSize.LOCAL_FILE_URI, (String) null);
                        // The selection repeats the size's row id alongside its entry Uri.
                        context.getContentResolver().update(altSize.getEntryUri(), altSizeValues,
                                "_ID=?", new String[] { altSize._id + "" });
                    }
                    // The history row is deleted whether or not a file was removed, so each
                    // expired entry is handled only once.
                    deleteContent(context, history.entryUri);
                }
            }
        }

    }

    /**
     * Rewrites an existing history row addressed by its entryUri and _id. Null Uris are left out
     * of the values, so they do not clear stored values.
     */
    private static void updateAltSizeAccessHistory(Context context, AltSizeAccessHistory history)
    {
        ContentValues values = new ContentValues();
        // Writes the timestamp and size id back unconditionally.
        values.put(AltSizeAccessHistory.TIMESTAMP, history.timestamp);
        values.put(AltSizeAccessHistory.ID_ALTSIZE, history.id_altsize);
        if (history.altsize_uri != null) {
            values.put(AltSizeAccessHistory.ALTSIZE_URI, history.altsize_uri.toString());
        }
        if (history.local_file_uri != null) {
            values.put(AltSizeAccessHistory.LOCAL_FILE_URI, history.local_file_uri.toString());
        }

        // The selection pins the update to this entry's _id, even though entryUri also addresses
        // the row.
        context.getContentResolver().update(history.entryUri, values, "_ID=?",
                new String[] { history._id + "" });

    }

    /**
     * Inserts one history row and records its new _id and entryUri on the object. Both are left
     * unset or null if the insert fails.
     */
    private static void addAltSizeAccessHistory(Context context, AltSizeAccessHistory objToadd)
    {
        ContentValues values = new ContentValues();
        values.put(AltSizeAccessHistory.TIMESTAMP, objToadd.timestamp);
        values.put(AltSizeAccessHistory.ID_ALTSIZE, objToadd.id_altsize);
        // As with the sizes, null Uris are omitted rather than written as null.
        if (objToadd.altsize_uri != null) {
            values.put(AltSizeAccessHistory.ALTSIZE_URI, objToadd.altsize_uri.toString());
        }
        if (objToadd.local_file_uri != null) {
            values.put(AltSizeAccessHistory.LOCAL_FILE_URI, objToadd.local_file_uri.toString());
        }

        Uri uri = performInsert(context, AltSizeAccessHistory.buildTableUri(), values);
        if (uri != null) {
            objToadd._id = Long.parseLong(uri.getLastPathSegment());
        }
        objToadd.entryUri = uri;
        debug("uri inserted : ", (uri != null) ? uri.toString() : null);

    }

    /**
     * The row id is taken from the Uri's last segment and also repeated in the selection. For
     * example, a Uri ending in "/7" deletes with "_ID=?" and argument "7".
     */
    public static void deleteContent(Context context, Uri uri)
    {
        context.getContentResolver().delete(uri, "_ID=?",
                new String[] { uri.getLastPathSegment() });
    }

    /**
     * Fills res from uri. Example: a blog's posts Uri whose MIME type is MIME_DIR +
     * TumblrPost.MIME_ITEM_TYPE, passed with an ArrayList, runs queryForPostList. An item MIME
     * type with a matching entity object runs the single-row reader. If nothing matches, res is
     * left untouched and no error is raised.
     */
    public static void queryForContent(Context context, Uri uri, Object res)
    {

        debug("resolving ", uri.toString());
        // The resolver's MIME type for the Uri, not the Uri's shape, decides which reader runs.
        String mimeType = context.getContentResolver().getType(uri);
        // A null MIME type, meaning the resolver has no type for this Uri, leaves res unchanged.
        if (mimeType != null) {

            // List targets must be ArrayList instances; any other List implementation falls
            // through every branch. The generic cast is unchecked, so the list receives elements
            // of the type named by the MIME type, whatever its declared element type.
            if (res instanceof ArrayList
                    && mimeType.equals(DefaultProvider.MIME_DIR + TumblrBlog.MIME_ITEM_TYPE)) {
                @SuppressWarnings("unchecked")
                List<TumblrBlog> result = (List<TumblrBlog>) res;

                queryForBlogList(context, uri, result);
            }
            else
                if (res instanceof TumblrBlog
                        && mimeType.equals(DefaultProvider.MIME_ITEM + TumblrBlog.MIME_ITEM_TYPE)) {
                    TumblrBlog result = (TumblrBlog) res;
                    queryForBlog(context, uri, result);
                }
                else
                    if (res instanceof ArrayList
                            && mimeType.equals(DefaultProvider.MIME_DIR + TumblrPost.MIME_ITEM_TYPE)) {
                        @SuppressWarnings("unchecked")
                        List<TumblrPost> result = (List<TumblrPost>) res;

                        queryForPostList(context, uri, result);
                    }
                    else
                        if (res instanceof TumblrPost
                                && mimeType.equals(DefaultProvider.MIME_ITEM
                                        + TumblrPost.MIME_ITEM_TYPE)) {
                            TumblrPost result = (TumblrPost) res;
                            queryForPost(context, uri, result);
                        }
                        else
                            if (res instanceof ArrayList
                                    && mimeType.equals(DefaultProvider.MIME_DIR
                                            + TumblrPhoto.MIME_ITEM_TYPE)) {
                                @SuppressWarnings("unchecked")
                                List<TumblrPhoto> result = (List<TumblrPhoto>) res;

                                queryForPhotoList(context, uri, result);
                            }
                            else
                                if (res instanceof TumblrPhoto
                                        && mimeType.equals(DefaultProvider.MIME_ITEM
                                                + TumblrPhoto.MIME_ITEM_TYPE)) {
                                    TumblrPhoto result = (TumblrPhoto) res;
                                    queryForPhoto(context, uri, result);
                                }
                                else
                                    if (res instanceof ArrayList
                                            && mimeType.equals(DefaultProvider.MIME_DIR
                                                    + TumblrPhotoAltSize.MIME_ITEM_TYPE)) {
                                        @SuppressWarnings("unchecked")
                                        List<TumblrPhotoAltSize> result =
                                                (List<TumblrPhotoAltSize>) res;

                                        queryForPhotoAltSizeList(context, uri, result);
                                    }
                                    else
                                        if (res instanceof TumblrPhotoAltSize
                                                && mimeType.equals(DefaultProvider.MIME_ITEM
                                                        + TumblrPhotoAltSize.MIME_ITEM_TYPE)) {
                                            TumblrPhotoAltSize result = (TumblrPhotoAltSize) res;
                                            queryForPhotoAltSize(context, uri, result);
                                        }
                                        else
                                            if (res instanceof ArrayList
                                                    && mimeType.equals(DefaultProvider.MIME_DIR
                                                            + TumblrTag.MIME_ITEM_TYPE)) {
                                                @SuppressWarnings("unchecked")
                                                List<TumblrTag> result = (List<TumblrTag>) res;

                                                queryForTagList(context, uri, result);
                                            }
                                            else
                                                if (res instanceof TumblrTag
                                                        && mimeType.equals(DefaultProvider.MIME_ITEM
                                                                + TumblrTag.MIME_ITEM_TYPE)) {
                                                    TumblrTag result = (TumblrTag) res;
                                                    queryForTag(context, uri, result);
                                                }
                                                else
                                                    if (res instanceof ArrayList
                                                            && mimeType.equals(DefaultProvider.MIME_DIR
                                                                    + TumblrDialogue.MIME_ITEM_TYPE)) {
                                                        @SuppressWarnings("unchecked")
                                                        List<TumblrDialogue> result =
                                                                (List<TumblrDialogue>) res;

                                                        queryForDialogueList(context, uri, result);
                                                    }
                                                    else
                                                        if (res instanceof TumblrDialogue
                                                                && mimeType.equals(DefaultProvider.MIME_ITEM
                                                                        + TumblrDialogue.MIME_ITEM_TYPE)) {
                                                            TumblrDialogue result =
                                                                    (TumblrDialogue) res;
                                                            queryForDialogue(context, uri, result);
                                                        }
                                                        else
                                                            if (res instanceof ArrayList
                                                                    && mimeType.equals(DefaultProvider.MIME_DIR
                                                                            + TumblrVideoPlayer.MIME_ITEM_TYPE)) {
                                                                @SuppressWarnings("unchecked")
                                                                List<TumblrVideoPlayer> result =
                                                                        (List<TumblrVideoPlayer>) res;

                                                                queryForVideoPlayerList(context,
                                                                        uri, result);
                                                            }
                                                            else
                                                                if (res instanceof TumblrVideoPlayer
                                                                        && mimeType.equals(DefaultProvider.MIME_ITEM
                                                                                + TumblrVideoPlayer.MIME_ITEM_TYPE)) {
                                                                    TumblrVideoPlayer result =
                                                                            (TumblrVideoPlayer) res;
                                                                    queryForVideoPlayer(context,
                                                                            uri, result);
                                                                }
                                                                else
                                                                    if (res instanceof ArrayList
                                                                            && mimeType.equals(DefaultProvider.MIME_DIR
                                                                                    + AltSizeAccessHistory.MIME_ITEM_TYPE)) {
                                                                        @SuppressWarnings("unchecked")
                                                                        List<AltSizeAccessHistory> result =
                                                                                (List<AltSizeAccessHistory>) res;

                                                                        queryForAltSizeAccessHistoryList(
                                                                                context, uri,
                                                                                result);
                                                                    }
                                                                    else
                                                                        if (res instanceof AltSizeAccessHistory
                                                                                && mimeType.equals(DefaultProvider.MIME_ITEM
                                                                                        + AltSizeAccessHistory.MIME_ITEM_TYPE)) {
                                                                            AltSizeAccessHistory result =
                                                                                    (AltSizeAccessHistory) res;
                                                                            queryForAltSizeAccessHistory(
                                                                                    context, uri,
                                                                                    result);
                                                                        }
        }

    }

    /**
     * Each single-row reader selects _id equal to the Uri's last segment and reads every returned
     * row into the same object. With several rows the last one wins; with none, result keeps its
     * previous values.
     */
    private static void queryForAltSizeAccessHistory(Context context, Uri uri,
            AltSizeAccessHistory result)
    {

        debug("queryForAltSizeAccessHistory ", uri.toString());
        Cursor c =
                context.getContentResolver().query(uri, AltSizeAccessHistory.TABLE_COLUMNS,
                        "_id=?", new String[] { uri.getLastPathSegment() }, null);
        if (c != null) {
            while (!c.isAfterLast() && c.moveToNext()) {

                AltSizeAccessHistory.readCursor(c, result);
                debug("found ", result.toString());
            }
            c.close();
        }
    }

    /**
     * Single video player lookup by the row id in the Uri's last segment, with no related rows
     * loaded.
     */
    private static void queryForVideoPlayer(Context context, Uri uri, TumblrVideoPlayer result)
    {

        debug("queryForVideoPlayer ", uri.toString());
        Cursor c =
                context.getContentResolver().query(uri, TumblrVideoPlayer.TABLE_COLUMNS,
                        "_id=?", new String[] { uri.getLastPathSegment() }, null);
        if (c != null) {
            while (!c.isAfterLast() && c.moveToNext()) {

                TumblrVideoPlayer.readCursor(c, result);
                debug("found ", result.toString());
            }
            c.close();
        }
    }

    /**
     * Single tag lookup by row id. The tag's post is not loaded.
     */
    private static void queryForTag(Context context, Uri uri, TumblrTag result)
    {

        debug("queryForTag ", uri.toString());
        Cursor c =
                context.getContentResolver().query(uri, TumblrTag.TABLE_COLUMNS,
                        "_id=?", new String[] { uri.getLastPathSegment() }, null);
        if (c != null) {
            while (!c.isAfterLast() && c.moveToNext()) {

                TumblrTag.readCursor(c, result);
                debug("found ", result.toString());
            }
            c.close();
        }
    }

    /**
     * Single dialogue lookup by row id taken from the Uri's last segment.
     */
    private static void queryForDialogue(Context context, Uri uri, TumblrDialogue result)
    {

        debug("queryForDialogue ", uri.toString());
        Cursor c =
                context.getContentResolver().query(uri, TumblrDialogue.TABLE_COLUMNS,
                        "_id=?", new String[] { uri.getLastPathSegment() }, null);
        if (c != null) {
            while (!c.isAfterLast() && c.moveToNext()) {

                TumblrDialogue.readCursor(c, result);
                debug("found ", result.toString());
            }
            c.close();
        }
    }

    /**
     * Also used by cleanUpHistory to reload a size from the Uri stored in its history row.
     */
    private static void queryForPhotoAltSize(Context context, Uri uri, TumblrPhotoAltSize result)
    {

        debug("queryForPhotoAltSize ", uri.toString());
        Cursor c =
                context.getContentResolver().query(uri, TumblrPhotoAltSize.TABLE_COLUMNS,
                        "_id=?", new String[] { uri.getLastPathSegment() }, null);
        if (c != null) {
            while (!c.isAfterLast() && c.moveToNext()) {

                TumblrPhotoAltSize.readCursor(c, result);
                debug("found ", result.toString());
            }
            c.close();
        }
    }
    
    /**
     * Unlike the list readers, the photo id comes from photo._id, not from the Uri path. The Uri
     * only selects the table to query.
     */
    private static void queryForPhotoOriginalSize(Context context, Uri uri, TumblrPhoto photo, TumblrPhotoAltSize result)
    {

        debug("queryForPhotoOriginalSize ", uri.toString());
        Cursor c =
                context.getContentResolver().query(uri, TumblrPhotoAltSize.TABLE_COLUMNS,
                        "id_photo=? AND is_original_size=1", new String[] { ""+photo._id }, null);
        if (c != null) {
            while (!c.isAfterLast() && c.moveToNext()) {

                TumblrPhotoAltSize.readCursor(c, result);
                debug("found ", result.toString());
            }
            c.close();
        }
    }

    /**
     * Loads one photo, then its alternate sizes and its original size through Uris built from the
     * photo's entry Uri.
     */
    private static void queryForPhoto(Context context, Uri uri, TumblrPhoto result)
    {

        debug("queryForPhoto ", uri.toString());
        Cursor c =
                context.getContentResolver().query(uri, TumblrPhoto.TABLE_COLUMNS,
                        "_id=?", new String[] { uri.getLastPathSegment() }, null);
        if (c != null) {
            while (!c.isAfterLast() && c.moveToNext()) {

                TumblrPhoto.readCursor(c, result);
                debug("found ", result.toString());

                // alt sizes
                Uri uriForAltSizes =
                        Uri.withAppendedPath(result.getEntryUri(), TumblrPhotoAltSize.CONTENT_URI_PATH);
                List<TumblrPhotoAltSize> altsizes = new ArrayList<TumblrPhotoAltSize>();
                queryForPhotoAltSizeList(context, uriForAltSizes, altsizes);
                // alt_sizes is replaced only when sizes were found, so an empty result leaves any
                // earlier list on the object.
                if (altsizes != null && altsizes.size() > 0) {
                    result.alt_sizes = altsizes;
                }
                TumblrPhotoAltSize originalSize =  new TumblrPhotoAltSize();
                queryForPhotoOriginalSize(context, uriForAltSizes, result, originalSize);
                // A null url on the loaded size is taken to mean no original-size row was found,
                // so original_size is set only when a url came back.
                if (originalSize.url != null) {
                    result.original_size = originalSize;
                }
            }
            c.close();
        }

    }

    /**
     * Loads one post, then runs one query each for its photos, tags, dialogues and video players.
     * Each photo adds further queries for its sizes.
     */
    private static void queryForPost(Context context, Uri uri, TumblrPost result)
    {

        debug("queryForPost ", uri.toString());
        Cursor c =
                context.getContentResolver().query(uri, TumblrPost.TABLE_COLUMNS,
                        "_id=?", new String[] { uri.getLastPathSegment() }, null);
        if (c != null) {
            while (!c.isAfterLast() && c.moveToNext()) {

                TumblrPost.readCursor(c, result);
                debug("found ", result.toString());

                // photos
                Uri uriForPhotos =
                        Uri.withAppendedPath(result.getEntryUri(), TumblrPhoto.CONTENT_URI_PATH);
                List<TumblrPhoto> photos = new ArrayList<TumblrPhoto>();
                queryForPhotoList(context, uriForPhotos, photos);
                // Each child list is assigned only when non-empty, so posts without children keep
                // whatever those fields held before.
                if (photos != null && photos.size() > 0) {
                    result.photos = photos;
                }

                Uri uriForTags = Uri.withAppendedPath(result.getEntryUri(), TumblrTag.CONTENT_URI_PATH);
                List<TumblrTag> tags = new ArrayList<TumblrTag>();
                queryForTagList(context, uriForTags, tags);
                if (tags != null && tags.size() > 0) {
                    result.tags = tags;
                }

                Uri uriForDialogues =
                        Uri.withAppendedPath(result.getEntryUri(), TumblrDialogue.CONTENT_URI_PATH);
                List<TumblrDialogue> dialogues = new ArrayList<TumblrDialogue>();
                queryForDialogueList(context, uriForDialogues, dialogues);
                if (dialogues != null && dialogues.size() > 0) {
                    result.dialogues = dialogues;
                }

                Uri uriForVideoPlayers =
                        Uri.withAppendedPath(result.getEntryUri(), TumblrVideoPlayer.CONTENT_URI_PATH);
                List<TumblrVideoPlayer> videoPlayers = new ArrayList<TumblrVideoPlayer>();
                queryForVideoPlayerList(context, uriForVideoPlayers, videoPlayers);
                if (videoPlayers != null && videoPlayers.size() > 0) {
                    result.videoPlayers = videoPlayers;
                }
            }
            c.close();
        }
    }

    /**
     * Reads only the blog row. Posts are loaded separately through queryForPostList.
     */
    private static void queryForBlog(Context context, Uri uri, TumblrBlog result)
    {

        debug("TumblrBlog ", uri.toString());
        Cursor c =
                context.getContentResolver().query(uri, TumblrBlog.TABLE_COLUMNS,
                        "_id=?", new String[] { uri.getLastPathSegment() }, null);
        if (c != null) {
            while (!c.isAfterLast() && c.moveToNext()) {

                TumblrBlog.readCursor(c, result);
                debug("found ", result.toString());
            }
            c.close();
        }
    }

    /**
     * Sends an empty selection with no arguments, so the rows returned are whatever the provider
     * yields for this Uri.
     */
    private static void queryForAltSizeAccessHistoryList(Context context, Uri uri,
            List<AltSizeAccessHistory> result)
    {
        debug("queryForAltSizeAccessHistoryList ", uri.toString());
        Cursor c =
                context.getContentResolver().query(uri, AltSizeAccessHistory.TABLE_COLUMNS, "",
                        new String[] {}, null);
        if (c != null) {
            while (!c.isAfterLast() && c.moveToNext()) {
                AltSizeAccessHistory found = new AltSizeAccessHistory();
                AltSizeAccessHistory.readCursor(c, found);
                debug("found ", found.toString());
                result.add(found);
            }
            c.close();
        }
    }

    /**
     * Each list reader takes the parent id from the second-last path segment. For a Uri ending in
     * "/42/" followed by a child path, idPost is "42".
     */
    private static void queryForVideoPlayerList(Context context, Uri uri,
            List<TumblrVideoPlayer> result)
    {
        debug("queryForVideoPlayerList ", uri.toString());
        List<String> pathSegments = uri.getPathSegments();
        // A path with fewer than two segments has no parent id, so no query runs and result is
        // left as it was.
        if (pathSegments != null && pathSegments.size() > 1) {
            String idPost = pathSegments.get(pathSegments.size() - 2);
            Cursor c =
                    context.getContentResolver().query(uri, TumblrVideoPlayer.TABLE_COLUMNS,
                            "id_post=?", new String[] { idPost }, null);
            if (c != null) {
                while (!c.isAfterLast() && c.moveToNext()) {
                    TumblrVideoPlayer found = new TumblrVideoPlayer();
                    TumblrVideoPlayer.readCursor(c, found);
                    debug("found ", found.toString());
                    result.add(found);
                }
                c.close();
            }
        }
    }

    /**
     * Tags of one post, filtered by the id_post taken from the Uri path.
     */
    private static void queryForTagList(Context context, Uri uri, List<TumblrTag> result)
    {
        debug("queryForTagList ", uri.toString());
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments != null && pathSegments.size() > 1) {
            String idPost = pathSegments.get(pathSegments.size() - 2);
            Cursor c =
                    context.getContentResolver().query(uri, TumblrTag.TABLE_COLUMNS,
                            "id_post=?", new String[] { idPost }, null);
            if (c != null) {
                while (!c.isAfterLast() && c.moveToNext()) {
                    TumblrTag found = new TumblrTag();
                    TumblrTag.readCursor(c, found);
                    debug("found ", found.toString());
                    result.add(found);
                }
                c.close();
            }
        }
    }

    /**
     * Dialogues of one post, filtered by the id_post taken from the Uri path.
     */
    private static void queryForDialogueList(Context context, Uri uri, List<TumblrDialogue> result)
    {
        debug("queryForDialogueList ", uri.toString());
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments != null && pathSegments.size() > 1) {
            String idPost = pathSegments.get(pathSegments.size() - 2);
            Cursor c =
                    context.getContentResolver().query(uri, TumblrDialogue.TABLE_COLUMNS,
                            "id_post=?", new String[] { idPost }, null);
            if (c != null) {
                while (!c.isAfterLast() && c.moveToNext()) {
                    TumblrDialogue found = new TumblrDialogue();
                    TumblrDialogue.readCursor(c, found);
                    debug("found ", found.toString());
                    result.add(found);
                }
                c.close();
            }
        }
    }

    /**
     * Only sizes with is_original_size=0 are returned, so the original size never appears in
     * alt_sizes.
     */
    private static void queryForPhotoAltSizeList(Context context, Uri uri,
            List<TumblrPhotoAltSize> result)
    {
        debug("queryForPhotoAltSizeList ", uri.toString());
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments != null && pathSegments.size() > 1) {
            // For size Uris, the second-last segment is the photo's id, so the filter is on
            // id_photo rather than id_post.
            String idPhoto = pathSegments.get(pathSegments.size() - 2);
            Cursor c =
                    context.getContentResolver().query(uri, TumblrPhotoAltSize.TABLE_COLUMNS,
                            "id_photo=? AND is_original_size=0", new String[] { idPhoto }, null);
            if (c != null) {
                while (!c.isAfterLast() && c.moveToNext()) {
                    TumblrPhotoAltSize found = new TumblrPhotoAltSize();
                    TumblrPhotoAltSize.readCursor(c, found);
                    debug("found ", found.toString());
                    result.add(found);
                }
                c.close();
            }
        }
    }

    /**
     * Each photo triggers two more queries, one for its alternate sizes and one for its original
     * size.
     */
    private static void queryForPhotoList(Context context, Uri uri, List<TumblrPhoto> result)
    {
        debug("queryForPhotoList ", uri.toString());
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments != null && pathSegments.size() > 1) {
            String idPost = pathSegments.get(pathSegments.size() - 2);
            Cursor c =
                    context.getContentResolver().query(uri, TumblrPhoto.TABLE_COLUMNS,
                            "id_post=?", new String[] { idPost }, null);
            if (c != null) {
                while (!c.isAfterLast() && c.moveToNext()) {
                    TumblrPhoto photo = new TumblrPhoto();
                    TumblrPhoto.readCursor(c, photo);
                    debug("found ", photo.toString());

                    // alt sizes
                    Uri uriForAltSizes =
                            Uri.withAppendedPath(photo.getEntryUri(),
                                    TumblrPhotoAltSize.CONTENT_URI_PATH);
                    List<TumblrPhotoAltSize> altsizes = new ArrayList<TumblrPhotoAltSize>();
                    queryForPhotoAltSizeList(context, uriForAltSizes, altsizes);
                    if (altsizes != null && altsizes.size() > 0) {
                        photo.alt_sizes = altsizes;
                    }
                    TumblrPhotoAltSize originalSize =  new TumblrPhotoAltSize();
                    queryForPhotoOriginalSize(context, uriForAltSizes, photo, originalSize);
                    if (originalSize.url != null) {
                        photo.original_size = originalSize;
                    }


                    // The photo is added with its sizes already attached, or with its earlier size
                    // fields if none were found.
                    result.add(photo);
                }

                c.close();
            }
        }
    }

    /**
     * Returns a blog's posts newest first with all their children. Paging applies only when both
     * limit and offset are zero or more; otherwise every post is read.
     */
    private static void queryForPostListWithLimitOffset(Context context, Uri uri,
            List<TumblrPost> result, int limit, int offset)
    {
        debug("queryForPostList ", uri.toString());
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments != null && pathSegments.size() > 1) {
            // The blog id is the second-last segment of the posts Uri built from the blog's entry
            // Uri.
            String idBlog = pathSegments.get(pathSegments.size() - 2);
            Cursor c;
            if (limit > -1 && offset > -1) {
                // Limit and offset are appended to the sort-order string. For example, limit 20
                // and offset 40 give "timestamp DESC limit 20 offset 40".
                c = context.getContentResolver().query(uri, TumblrPost.TABLE_COLUMNS,
                        "id_blog=?", new String[] { idBlog }, "timestamp DESC limit "+ limit+" offset "+offset);
            } else {
            	// take everything
                c = context.getContentResolver().query(uri, TumblrPost.TABLE_COLUMNS,
                        "id_blog=?", new String[] { idBlog }, "timestamp DESC");
            }
            if (c != null) {
                // For every post on the page, four child queries run, plus two per photo for its
                // sizes.
                while (!c.isAfterLast() && c.moveToNext()) {
                    TumblrPost found = new TumblrPost();
                    TumblrPost.readCursor(c, found);
                    debug("found ", found.toString());
                    Uri uriForPhotos =
                            Uri.withAppendedPath(found.getEntryUri(), TumblrPhoto.CONTENT_URI_PATH);
                    List<TumblrPhoto> photos = new ArrayList<TumblrPhoto>();
                    queryForPhotoList(context, uriForPhotos, photos);
                    if (photos != null && photos.size() > 0) {
                        found.photos = photos;
                    }

                    Uri uriForTags =
                            Uri.withAppendedPath(found.getEntryUri(), TumblrTag.CONTENT_URI_PATH);
                    List<TumblrTag> tags = new ArrayList<TumblrTag>();
                    queryForTagList(context, uriForTags, tags);
                    if (tags != null && tags.size() > 0) {
                        found.tags = tags;
                    }

                    Uri uriForDialogues =
                            Uri.withAppendedPath(found.getEntryUri(),
                                    TumblrDialogue.CONTENT_URI_PATH);
                    List<TumblrDialogue> dialogues = new ArrayList<TumblrDialogue>();
                    queryForDialogueList(context, uriForDialogues, dialogues);
                    if (dialogues != null && dialogues.size() > 0) {
                        found.dialogues = dialogues;
                    }

                    Uri uriForVideoPlayers =
                            Uri.withAppendedPath(found.getEntryUri(),
                                    TumblrVideoPlayer.CONTENT_URI_PATH);
                    List<TumblrVideoPlayer> videoPlayers = new ArrayList<TumblrVideoPlayer>();
                    queryForVideoPlayerList(context, uriForVideoPlayers, videoPlayers);
                    if (videoPlayers != null && videoPlayers.size() > 0) {
                        found.videoPlayers = videoPlayers;
                    }

                    result.add(found);
                }
                c.close();
            }
        }
    }

    private static void queryForPostList(Context context, Uri uri, List<TumblrPost> result)
    {
    	// Limit -1 selects the unpaged branch, so the offset of 0 has no effect.
    	queryForPostListWithLimitOffset(context, uri, result, -1, 0);
    }

    /**
     * Reads every blog row, with no selection or sort order, into new objects appended to result.
     */
    private static void queryForBlogList(Context context, Uri uri, List<TumblrBlog> result)
    {
        debug("queryForBlogList ", uri.toString());
        Cursor c = context.getContentResolver().query(uri, TumblrBlog.TABLE_COLUMNS, null, null, null);
        if (c != null) {
            while (!c.isAfterLast() && c.moveToNext()) {
                TumblrBlog found = new TumblrBlog();
                TumblrBlog.readCursor(c, found);
                debug("found ", found.toString());
                result.add(found);
            }
            c.close();
        }

    }
    
	/**
	 * Looks up a stored blog by its short name.
	 * 
	 * @param context
	 * @param shortBlogName
	 * @return The stored TumblrBlog or null if it hasn't been found.
	 */
    
    public static TumblrBlog queryForBlog(Context context, String shortBlogName) {
        // Stays null when the cursor is null or no blog has this name.
        TumblrBlog result = null;

    	Uri uri =  TumblrBlog.buildTableUri();
    	
    	
        // 1. Define string which contains SQL-where clause (with placeholder
        // variables “?”)
        debug("queryForBlog " + shortBlogName);

        // 2. Query for blog in the content provider
        Cursor c = context.getContentResolver().query(uri, TumblrBlog.TABLE_COLUMNS, "name=?", new String[] { shortBlogName }, "_ID asc");
        // When several blogs share the name, ordering by ascending _ID makes the first row the one
        // with the lowest id.
        if (c != null) {
            int count = c.getCount();
            // The blog object is created only after a row is known to exist, which lets the method
            // return null for a missing name.
            if (count > 0) {
                result = new TumblrBlog();
                if (!c.isAfterLast() && c.moveToNext()) {
                    TumblrBlog.readCursor(c, result);
                }
                c.close();
            } else {

                c.close();
            }
        }

        return result;
    }

    /**
     * 
     * @param context
     * @param blog
     * @return the List of TumblrPost that are associated to this TumblrBlog (specified by its ID)
     */
    public static List<TumblrPost> queryForPostList(Context context, TumblrBlog blog)
    {
        // Returns null both for a missing blog or entry Uri and for a blog with no posts, so
        // callers cannot tell these cases apart.
        if (blog == null || blog.getEntryUri() == null)
            return null;

        List<TumblrPost> list = new ArrayList<TumblrPost>();
        // Goes through queryForContent, so posts are read only if the resolver reports the post
        // directory MIME type for this Uri. Otherwise the list stays empty and null is returned.
        queryForContent(context,
                Uri.withAppendedPath(blog.getEntryUri(), TumblrPost.CONTENT_URI_PATH), list);
        if (list != null && list.size() > 0)
            return list;
        return null;
    }

    /**
     * 
     * @param context
     * @param blog
     * @param limit
     * @param offset
     * @return the List of TumblrPost that are associated to this TumblrBlog (specified by its ID)
     */
    public static List<TumblrPost> queryForPostListWithLimitOffset(Context context, TumblrBlog blog, int limit, int offset)
    {
        // Same null cases as the unpaged method, but it calls the reader directly, with no
        // MIME-type check. Passing -1 for limit or offset reads every post.
        if (blog == null || blog.getEntryUri() == null)
            return null;
        
        List<TumblrPost> list = new ArrayList<TumblrPost>();
        // The posts Uri is built the same way as in queryForPostList, so its second-last segment
        // is the blog id.
        queryForPostListWithLimitOffset(context,
                Uri.withAppendedPath(blog.getEntryUri(), TumblrPost.CONTENT_URI_PATH), list, limit, offset);
        if (list != null && list.size() > 0)
            return list;
        return null;
    }

	/**
	 * Writes the content columns of remotePost into the caller's ContentValues, replacing any
	 * values already held under the same keys. It leaves out "id", "id_blog" and _id, so applying
	 * these values to an existing row leaves its identity and parent unchanged.
	 */
	public static void updateTumblrPostContentValuesFromRemotePost(
			TumblrPost remotePost, ContentValues newPostValues) {
        newPostValues.put("blog_name", remotePost.blog_name);
        newPostValues.put("post_url", remotePost.post_url);
        newPostValues.put("type", remotePost.type);
        newPostValues.put("timestamp", remotePost.timestamp);
        newPostValues.put("date", remotePost.date);
        newPostValues.put("format", remotePost.format);
        newPostValues.put("reblog_key", remotePost.reblog_key);
        // Booleans become 1 or 0, matching what addPost writes.
        newPostValues.put("bookmarklet", (remotePost.bookmarklet ? 1 : 0));
        newPostValues.put("mobile", (remotePost.mobile ? 1 : 0));
        newPostValues.put("source_url", remotePost.source_url);
        newPostValues.put("source_title", remotePost.source_title);

        newPostValues.put("title", remotePost.title);
        newPostValues.put("body", remotePost.body);
        newPostValues.put("caption", remotePost.caption);
        newPostValues.put("width", remotePost.width);
        newPostValues.put("height", remotePost.height);

        // Same field-to-column mapping as addPost: text goes to quote_text and source goes to
        // quote_source.
        newPostValues.put("quote_text", remotePost.text);
        newPostValues.put("quote_source", remotePost.source);

        newPostValues.put("link_title", remotePost.linkTitle);
        newPostValues.put("link_url", remotePost.linkUrl);
        newPostValues.put("link_description", remotePost.linkDescription);

        newPostValues.put("chat_title", remotePost.chatTitle);
        newPostValues.put("chat_body", remotePost.chatBody);

        newPostValues.put("audio_caption", remotePost.audioCaption);
        newPostValues.put("audio_player", remotePost.audioPlayer);
        newPostValues.put("audio_plays", remotePost.audioPlays);
        newPostValues.put("audio_album_art", remotePost.audioAlbum_art);
        newPostValues.put("audio_artist", remotePost.audioArtist);
        newPostValues.put("audio_album", remotePost.audioAlbum);
        newPostValues.put("audio_track_name", remotePost.audiotrack_name);
        newPostValues.put("audio_track_number", remotePost.audioTrack_number);
        newPostValues.put("audio_year", remotePost.audioYear);

        newPostValues.put("video_caption", remotePost.videoCaption);

        newPostValues.put("asking_name", remotePost.asking_name);
        newPostValues.put("asking_url", remotePost.asking_url);
        newPostValues.put("question", remotePost.question);
        newPostValues.put("answer", remotePost.answer);
		
	}
}
