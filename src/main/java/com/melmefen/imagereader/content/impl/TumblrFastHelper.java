/*
 * Reads a blog's posts and their child rows (photos, photo sizes, dialogues, video players, tags)
 * from a content provider whose cursor joins these tables, one row per combination, under
 * prefix__column names that cn builds and caches. The public query methods derive the post list
 * URI from the blog's entry URI and pass it to queryForPostListWithLimitOffset. That method adds a
 * mode parameter, queries the page in chunks of at most twenty posts, and folds consecutive rows
 * into TumblrPost objects by watching when each table's _id changes. The read methods fill one
 * object from one prefix's columns. bulkInsert writes posts back as one batch.
 */
package com.melmefen.imagereader.content.impl;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.SparseArray;

import com.melmefen.imagereader.DataManager;
import com.melmefen.imagereader.ImageReaderConfig;
import com.melmefen.imagereader.content.libs.CursorTools;

import java.util.ArrayList;
import java.util.List;

public class TumblrFastHelper {
    static final String TAG="TumblrFastHelper";
    static final boolean DEBUG=false;
    /**
     * Has an empty body, so every debug call discards its arguments whatever DEBUG holds.
     */
    static final void debug(Object... o){
    }
    /**
     * Loads every post of the blog in one unlimited query (page size -1, offset 0). Like the
     * public variants, it returns null rather than an empty list when the blog, its entry URI or
     * the query yields nothing.
     */
    @Deprecated
    private static List<TumblrPost> queryForPostList(Context context, TumblrBlog mBlog)
    {
        if (mBlog == null || mBlog.getEntryUri() == null) {
            return null;
        }

        List<TumblrPost> result = new ArrayList<TumblrPost>();

        Uri uri = Uri.withAppendedPath(mBlog.getEntryUri(), TumblrPost.CONTENT_URI_PATH);
        queryForPostList(context, uri, result, null);

        if (result != null && result.size() > 0) {
            return result;
        } else {
            return null;
        }
    }
    /**
     * Same unlimited load, but only posts whose remote id appears in restrictTumblrPosts are kept;
     * a null or empty restriction list means no restriction. Returns null when nothing matches.
     */
    public static List<TumblrPost> queryForPostListRestrictToRemote(Context context, TumblrBlog mBlog, List<TumblrPost> restrictTumblrPosts)
    {
        if (mBlog == null || mBlog.getEntryUri() == null) {
            return null;
        }

        List<TumblrPost> result = new ArrayList<TumblrPost>();

        Uri uri = Uri.withAppendedPath(mBlog.getEntryUri(), TumblrPost.CONTENT_URI_PATH);
        queryForPostList(context, uri, result, restrictTumblrPosts);

        if (result != null && result.size() > 0) {
            return result;
        } else {
            return null;
        }
    }
    /**
     * Loads one page: mPostsPerPage posts starting at post offset mCurPagePosition, newest first,
     * counted over all posts of the blog. Passing -1 for either argument drops both limit and
     * offset and loads the whole blog. A page size of 0 runs no query and so returns null.
     */
    public static List<TumblrPost> queryForPostListWithLimitOffset(Context mContext, TumblrBlog mBlog, int mPostsPerPage,
                                                                     int mCurPagePosition)
    {
        if (mBlog == null || mBlog.getEntryUri() == null) {
            return null;
        }

        List<TumblrPost> result = new ArrayList<TumblrPost>();

        Uri uri = Uri.withAppendedPath(mBlog.getEntryUri(), TumblrPost.CONTENT_URI_PATH);
        queryForPostListWithLimitOffset(TumblrPostListProvider.MODE_FAST, mContext, uri, result, mPostsPerPage, mCurPagePosition, null);

        if (result != null && result.size() > 0) {
            return result;
        } else {
            return null;
        }
    }
    /**
     * The limit and offset pick a window of the blog's posts before the restriction is applied. A
     * page can therefore hold fewer than mPostsPerPage posts, even none, when few posts in that
     * window are among restrictTumblrPosts.
     */
    public static List<TumblrPost> queryForPostListWithLimitOffsetRestrictToRemote(Context mContext, TumblrBlog mBlog, int mPostsPerPage,
                                                                    int mCurPagePosition,
                                                                    List<TumblrPost> restrictTumblrPosts
    )
    {
        if (mBlog == null || mBlog.getEntryUri() == null) {
            return null;
        }

        List<TumblrPost> result = new ArrayList<TumblrPost>();

        Uri uri = Uri.withAppendedPath(mBlog.getEntryUri(), TumblrPost.CONTENT_URI_PATH);
        queryForPostListWithLimitOffset(TumblrPostListProvider.MODE_FAST, mContext, uri, result, mPostsPerPage, mCurPagePosition, restrictTumblrPosts);

        if (result != null && result.size() > 0) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Page size -1 makes the worker run a single query with no limit or offset.
     */
    private static void queryForPostList(Context context, Uri uri, List<TumblrPost> result, List<TumblrPost> restrictTumblrPosts) {
        queryForPostListWithLimitOffset(TumblrPostListProvider.MODE_FAST, context, uri, result, -1, 0, restrictTumblrPosts);
    }

    /**
     * Most posts fetched by one cursor; larger pages are split into several queries of this size.
     */
    static final int LIMIT_CURSOR_FOR_FAST=20;
    // newest first, then each post's joined rows in the order they were stored, as the reading loop expects
    static final String POST_LIST_ORDER="post.timestamp DESC, post._id, dialogue._id, photo._id, photo_alt_size._id, photo_original_size._id, video_player._id, tag._id";
    /**
     * Shared by every call: maps the hash of a prefix to a map from the hash of a column name to
     * the joined name, so the per-row column lookups don't rebuild the same strings.
     */
    static final SparseArray<SparseArray<String>> cursorColNameCache=new SparseArray<SparseArray<String>>();
    // builds (and caches) the "prefix__column" name used in the joined cursor
    public static final String cn(String pref, String colName){
        // Entries are keyed by String.hashCode of each part, not by the strings themselves.
        final int hash=pref.hashCode();
        final int hashname=colName.hashCode();
        SparseArray<String> out=cursorColNameCache.get(hash);
        if(out==null){
            out=new SparseArray<String>();
            cursorColNameCache.put(hash,out);
        }
        String outStr=out.get(hashname);
        if(outStr==null){
            // The separator plus a column's own underscore gives, for example, cn("photo", "_id")
            // = "photo___id".
            outStr=pref+"__"+colName;
            out.put(hashname,outStr);
        }
        return outStr;
    }
    /**
     * Worker behind every post query: appends the blog's posts to result in chunk order. It leaves
     * result untouched when the URI has fewer than two path segments. mPostsPerPage and
     * mCurPagePosition count posts, not cursor rows, and -1 in either means everything.
     */
    private static void queryForPostListWithLimitOffset(String mode, Context context, Uri uri, List<TumblrPost> result, int mPostsPerPage, int mCurPagePosition, List<TumblrPost> restrictTumblrPosts)
    {
        debug("queryForPostListWithLimitOffset ",uri.toString());
        List<String> pathSegments = uri.getPathSegments();

        Uri.Builder builder = uri.buildUpon();
        // The provider receives the mode as a query parameter; every call in this class passes
        // MODE_FAST.
        builder.appendQueryParameter("mode", mode);
        uri = builder.build();

        int loops = 1;
        Cursor cursor = null;
        if (pathSegments != null && pathSegments.size() > 1) {
            // The next-to-last path segment is taken as the blog id and bound into every selection
            // below.
            String blogId = pathSegments.get(pathSegments.size()-2);
            // the requested page is fetched in chunks of at most LIMIT_CURSOR_FOR_FAST posts
            loops = mPostsPerPage / LIMIT_CURSOR_FOR_FAST;
            // Rounds up: a page of 45 gives 45 / 20 = 2 with remainder 5, so 3 loops.
            if ((mPostsPerPage % LIMIT_CURSOR_FOR_FAST) > 0) {
                loops++;
            }
            // Forces a single pass; otherwise page size -1 would give -1 / 20 = 0 loops and
            // nothing would be queried.
            if (mPostsPerPage == -1 || mCurPagePosition == -1) {
                loops = 1;
            }
            
            String restrictToPostsQueryMisc = null;
            // Builds e.g. " and post.id in (101, 102) " from the remote ids, written straight into
            // the selection text rather than bound as arguments; a null or empty list leaves it
            // null.
            if(restrictTumblrPosts!=null && restrictTumblrPosts.size()>0){
                StringBuilder sb=new StringBuilder();
                sb.append(" and post.id in (");
                for(int i=0;i<restrictTumblrPosts.size();i++){
                    if(i>0){
                        sb.append(", ");
                    }
                    sb.append(restrictTumblrPosts.get(i).id);
                }
                sb.append(") ");
                restrictToPostsQueryMisc = sb.toString();
            } 
            
            // Each pass queries and parses one chunk with fresh row-tracking state, then appends
            // it to result.
            for (int i = 0; i < loops; i++) {
                List<TumblrPost> chunk = new ArrayList<TumblrPost>();
                int chunkLimit;
                // For a page of 45 starting at 40: pass 0 asks for 20 at offset 40, pass 1 for 20
                // at offset 60, pass 2 for the remaining 45 - 40 = 5 at offset 80.
                if (mPostsPerPage - (i * LIMIT_CURSOR_FOR_FAST) > LIMIT_CURSOR_FOR_FAST) {
                    chunkLimit = LIMIT_CURSOR_FOR_FAST;
                } else {
                    chunkLimit = mPostsPerPage - (i * LIMIT_CURSOR_FOR_FAST);
                }
                int chunkOffset = mCurPagePosition + (i * LIMIT_CURSOR_FOR_FAST);
                // With -1 in either argument both values pass through unchanged, so at least one
                // is -1 and the unlimited branch below is taken.
                if (mPostsPerPage == -1 || mCurPagePosition == -1) {
                    chunkLimit = mPostsPerPage;
                    chunkOffset = mCurPagePosition;
                }

                // Limit and offset are used only when both are non-negative; otherwise the whole
                // blog is read.
                if (chunkLimit > -1 && chunkOffset > -1) {
                    // limit and offset apply to the posts in a subquery, not to the joined rows
                    String subQuery_WithLimitOffset = 
                            "select _id from t_post where id_blog=? order by timestamp DESC limit ? offset ?";
                    // The four arguments fill the placeholders in text order: the outer
                    // post.id_blog, the subquery's id_blog, then limit and offset.
                    cursor = context.getContentResolver().query(
                            uri,
                            TumblrPostListProvider.columnsPostList,
                            "post.id_blog=? and post._id in ("+subQuery_WithLimitOffset+")"
                                    + (restrictToPostsQueryMisc != null ? restrictToPostsQueryMisc : ""),
                            new String[]{
                                    blogId
                                    ,blogId
                                    , "" + chunkLimit,
                                    "" + chunkOffset
                            }, 
                            POST_LIST_ORDER
                    );
                } else {
                    // Same unlimited query, narrowed to the restricted ids when that clause was
                    // built.
                    if(restrictToPostsQueryMisc!=null){
                        cursor = context.getContentResolver().query(
                            uri,
                            TumblrPostListProvider.columnsPostList,
                            "post.id_blog=?"+restrictToPostsQueryMisc,
                            new String[]{blogId},
                            POST_LIST_ORDER);
                    }else{
                        cursor = context.getContentResolver().query(
                            uri,
                            TumblrPostListProvider.columnsPostList,
                            "post.id_blog=?",
                            new String[]{blogId},
                            POST_LIST_ORDER
                            );
                    }
                }
                // A null cursor adds an empty chunk.
                if (cursor != null) {
                    // The last* ids hold the previous row's id for each table. A child is added
                    // only when its id differs from the row before, which relies on
                    // POST_LIST_ORDER keeping each post's rows, and each child's rows, together.
                    TumblrPost te = null;
                    TumblrPhoto photo = null;
                    TumblrDialogue dialogue = null;
                    TumblrVideoPlayer videoPlayer = null;
                    TumblrTag tag=null;
                    int colId ;
                    long lastId=-1;
                    long lastIdPhoto=-1;
                    long lastIdPhotoAltSize = -1;
                    long lastIdDialogue = -1;
                    long lastIdVideoPlayer = -1;
                    long lastIdTag=-1;
                    long dbId=-1;
                    
                    // The cursor starts before its first row; moveToNext advances to each row in
                    // turn, and its false return ends the loop.
                    while(!cursor.isAfterLast()){
                        dbId=-1;
                        if(!cursor.moveToNext()){
                            break;
                        }

                        // A new post starts whenever post._id differs from the previous row's;
                        // further rows of the same post only feed the child readers below.
                        if ((colId = cursor.getColumnIndex(cn("post","_id"))) > -1 && (dbId=cursor.getLong(colId)) > -1 && dbId != lastId) {

                            te = new TumblrPost();

                            TumblrFastHelper.readPostCursor("post", te, cursor);

                                    chunk.add(te);

                            lastId = dbId;
                        }

                        // Children always attach to the most recently started post, which, under
                        // the ordering, is the post this row belongs to.
                        TumblrPost lastPost = chunk.get(chunk.size() - 1);
                        // Child tables are read only when they match the post's type, so photo
                        // columns are read only for photo posts, dialogues only for chat and
                        // players only for video.
                        if (lastPost != null && lastPost.getType().equals("photo")) {
                            dbId=-1;
                            // The id must be positive, so a row whose photo id reads as 0 or below
                            // adds no photo.
                            if ((colId = cursor.getColumnIndex(cn("photo","_id"))) > -1 && (dbId = cursor.getLong(colId)) > 0 && dbId!=lastIdPhoto) {
                                photo = new TumblrPhoto();

                                TumblrFastHelper.readPhotoCursor("photo", photo, cursor);
                                if(lastPost.photos==null){
                                    lastPost.photos=new ArrayList<TumblrPhoto>();
                                }
                                        lastPost.photos.add(photo);
                                lastIdPhoto = dbId;
                            }
                            //add original size and all alt sizes for photo, but dont replace photo obj if just added a new
                            TumblrPhoto curPhoto = lastPost.photos == null ? null : lastPost.photos.get(lastPost.photos.size() - 1);
                            // Runs on every row of the photo post, so the current (last) photo
                            // collects sizes found on each of its rows, not only the row that
                            // created it.
                            if (curPhoto!=null) {
                                // Read once per photo, from its first row. The object is set even
                                // when no photo_original_size columns exist, so later rows never
                                // read it again.
                                if (curPhoto.getOriginal_size() == null) {
                                    TumblrPhotoAltSize orig = new TumblrPhotoAltSize();
                                    TumblrFastHelper.readPhotoAltSizeCursor("photo_original_size", orig, cursor);
                                    curPhoto.setOriginal_size(orig);
                                }
                                dbId = -1;
                                // With tags ordered after alt sizes, alt sizes A1, A2 and tags T1,
                                // T2 give rows A1/T1, A1/T2, A2/T1, A2/T2. The alt-size id changes
                                // only between groups, so each size is added once.
                                if ((colId = cursor.getColumnIndex(cn("photo_alt_size","_id"))) > -1 && (dbId = cursor.getLong(colId)) > 0 && dbId!=lastIdPhotoAltSize) {
                                    TumblrPhotoAltSize altSize=new TumblrPhotoAltSize();
                                    TumblrFastHelper.readPhotoAltSizeCursor("photo_alt_size", altSize, cursor);
                                    if (curPhoto.alt_sizes==null){
                                        curPhoto.alt_sizes=new ArrayList<TumblrPhotoAltSize>();
                                    }
                                            curPhoto.alt_sizes.add(altSize);
                                    lastIdPhotoAltSize = dbId;
                                }
                            } 
                        }
                        if (lastPost != null && lastPost.getType().equals("chat")) {
                            dbId = -1;
                            if ((colId = cursor.getColumnIndex(cn("dialogue","_id"))) > -1 && (dbId = cursor.getLong(colId)) > 0 && dbId!=lastIdDialogue) {
                                dialogue = new TumblrDialogue();

                                TumblrFastHelper.readDialogueCursor("dialogue", dialogue, cursor);
                                if(lastPost.getDialogues()==null){
                                    lastPost.dialogues=new ArrayList<TumblrDialogue>();
                                }
                                        lastPost.dialogues.add(dialogue);

                                lastIdDialogue = dbId;
                            }
                        }
                        if (lastPost != null && lastPost.getType().equals("video")) {
                            dbId = -1;
                            if ((colId = cursor.getColumnIndex(cn("video_player","_id"))) > -1 && (dbId = cursor.getLong(colId)) > 0 && dbId!=lastIdVideoPlayer) {
                                videoPlayer = new TumblrVideoPlayer();

                                TumblrFastHelper.readVideoPlayerCursor("video_player", videoPlayer, cursor);
                                if(lastPost.getVideoPlayers()==null){
                                    lastPost.videoPlayers=new ArrayList<TumblrVideoPlayer>();
                                }
                                        lastPost.videoPlayers.add(videoPlayer);

                                lastIdVideoPlayer = dbId;
                            }
                        }
                        if (lastPost != null) {
                            // for posts of any type, add tags, skipping ones the post already has
                            dbId = -1;
                            if ((colId = cursor.getColumnIndex(cn("tag","_id"))) > -1 && (dbId = cursor.getLong(colId)) > 0 && dbId!=lastIdTag) {
                                boolean alreadyExists = false;
                                // The last-id check alone is not enough for tags: in the rows
                                // above, the tag ids run T1, T2, T1, T2, so the post's tags are
                                // searched by _id before adding.
                                if(lastPost.getTags()!=null){
                                    for(TumblrTag postTag: lastPost.tags){
                                        if(postTag._id == dbId){
                                            alreadyExists = true;
                                            break;
                                        }
                                    }
                                }

                                if(!alreadyExists){
                                    tag = new TumblrTag();
                                    TumblrFastHelper.readTagCursor("tag", tag, cursor);
                                    
                                    if(lastPost.getTags()==null){
                                        lastPost.tags=new ArrayList<TumblrTag>();
                                    }
                                    
                                    lastPost.tags.add(tag);
                                }

                                // Updated even for a skipped duplicate, so the next row compares
                                // against this tag.
                                lastIdTag = dbId;
                            }
                        }
                    }
                    cursor.close();
                }
                // Chunks are appended in pass order, so result stays newest first across the whole
                // page.
                result.addAll(chunk);
            }
        }
    }
    /**
     * Fills te only when the cursor has the prefix's _id column; otherwise te stays as
     * constructed. Each other column is looked up by its joined name on every call.
     */
    static void readPostCursor(String pref, TumblrPost te, Cursor in){
        int colId;
        if((colId = in.getColumnIndex(cn(pref,"_id")))>=0){
            te._id=in.getLong(colId);
            te.blog_name = CursorTools.readStringColumn(cn(pref,"blog_name"), in);
            te.id = CursorTools.readLongColumn(cn(pref,"id"), in);

            te.post_url = CursorTools.readStringColumn(cn(pref,"post_url"), in);
            te.type = CursorTools.readStringColumn(cn(pref,"type"), in);
            te.timestamp = CursorTools.readLongColumn(cn(pref,"timestamp"), in);
            te.date = CursorTools.readStringColumn(cn(pref,"date"), in);
            te.format = CursorTools.readStringColumn(cn(pref,"format"), in);
            te.reblog_key = CursorTools.readStringColumn(cn(pref,"reblog_key"), in);
            
            te.bookmarklet=CursorTools.readBooleanIntColumn(cn(pref,"bookmarklet"), in);
            te.mobile=CursorTools.readBooleanIntColumn(cn(pref,"mobile"), in);

            te.source_url = CursorTools.readStringColumn(cn(pref,"source_url"), in);
            te.source_title = CursorTools.readStringColumn(cn(pref,"source_title"), in);

            te.title = CursorTools.readStringColumn(cn(pref,"title"), in);
            te.body = CursorTools.readStringColumn(cn(pref,"body"), in);
            te.caption = CursorTools.readStringColumn(cn(pref,"caption"), in);

            te.width=CursorTools.readIntColumn(cn(pref,"width"), in);
            te.height=CursorTools.readIntColumn(cn(pref,"height"), in);
            // Quote posts keep their text and source in the generic text and source fields.
            te.text = CursorTools.readStringColumn(cn(pref,"quote_text"), in);
            te.source = CursorTools.readStringColumn(cn(pref,"quote_source"), in);

            te.linkTitle = CursorTools.readStringColumn(cn(pref,"link_title"), in);
            te.linkUrl = CursorTools.readStringColumn(cn(pref,"link_url"), in);
            te.linkDescription = CursorTools.readStringColumn(cn(pref,"link_description"), in);

            te.chatTitle = CursorTools.readStringColumn(cn(pref,"chat_title"), in);
            te.chatBody = CursorTools.readStringColumn(cn(pref,"chat_body"), in);


            te.audioCaption = CursorTools.readStringColumn(cn(pref,"audio_caption"), in);
            te.audioPlayer = CursorTools.readStringColumn(cn(pref,"audio_player"), in);
            te.audioPlays = CursorTools.readIntColumn(cn(pref,"audio_plays"), in);
            te.audioAlbum_art = CursorTools.readStringColumn(cn(pref,"audio_album_art"), in);
            te.audioArtist = CursorTools.readStringColumn(cn(pref,"audio_artist"), in);
            te.audioAlbum = CursorTools.readStringColumn(cn(pref,"audio_album"), in);
            te.audiotrack_name = CursorTools.readStringColumn(cn(pref,"audio_track_name"), in);
            te.audioTrack_number = CursorTools.readIntColumn(cn(pref,"audio_track_number"), in);
            te.audioYear = CursorTools.readIntColumn(cn(pref,"audio_year"), in);


            te.videoCaption = CursorTools.readStringColumn(cn(pref,"video_caption"), in);

            te.asking_name = CursorTools.readStringColumn(cn(pref,"asking_name"), in);
            te.asking_url = CursorTools.readStringColumn(cn(pref,"asking_url"), in);
            te.question = CursorTools.readStringColumn(cn(pref,"question"), in);
            te.answer = CursorTools.readStringColumn(cn(pref,"answer"), in);

            te.id_blog =CursorTools.readLongColumn(cn(pref,"id_blog"), in);
        }
    }
    /**
     * Reads only the photo's own columns; its original and alternative sizes are read separately
     * through readPhotoAltSizeCursor.
     */
    static void readPhotoCursor(String pref, TumblrPhoto te, Cursor in){
        int colId;
        if((colId = in.getColumnIndex(cn(pref,"_id")))>=0){
            te._id=in.getLong(colId);
            te.caption = CursorTools.readStringColumn(cn(pref,"caption"), in);
            te.id_post=CursorTools.readLongColumn(cn(pref,"id_post"), in);
            te.id_blog=CursorTools.readLongColumn(cn(pref,"id_blog"), in);
        }
    }
    /**
     * Called with two prefixes, photo_original_size and photo_alt_size, because both joined tables
     * share this column set.
     */
    static void readPhotoAltSizeCursor(String pref, TumblrPhotoAltSize te, Cursor in){
        int colId;
        if((colId = in.getColumnIndex(cn(pref,"_id")))>=0){
            te._id=in.getLong(colId);
            te.width = CursorTools.readIntColumn(cn(pref,"width"), in);
            te.height = CursorTools.readIntColumn(cn(pref,"height"), in);
            te.url=CursorTools.readStringColumn(cn(pref,"url"), in);
            
            te.id_photo=CursorTools
                    .readLongColumn(
                            cn(pref,"id_photo"), in);
            
            te.id_post=CursorTools
                    .readLongColumn(
                            cn(pref,"id_post"), in);
            
            te.id_blog=CursorTools
                    .readLongColumn(
                            cn(pref,"id_blog"), in);

            // The local file location is stored as a string column and parsed back into a Uri; a
            // missing value sets local_file_uri to null explicitly.
            final String luriStr = CursorTools.readStringColumn(cn(pref,"local_file_uri"), in);
            if (luriStr != null) {
                te.local_file_uri = Uri.parse(luriStr);
            }else{
                te.local_file_uri=null;
            }

            te.is_original_size = CursorTools.readBooleanIntColumn(cn(pref,"is_original_size"), in);
        }
    }
    static void readDialogueCursor(String pref, TumblrDialogue te, Cursor in){

        int colId;
        if((colId = in.getColumnIndex(cn(pref,"_id")))>=0){
            te._id=in.getLong(colId);
            te.name = CursorTools.readStringColumn(cn(pref,"name"), in);
            te.label = CursorTools.readStringColumn(cn(pref,"label"), in);
            te.phrase = CursorTools.readStringColumn(cn(pref,"phrase"), in);
            te.id_post=CursorTools.readLongColumn(cn(pref,"id_post"), in);
            te.id_blog=CursorTools.readLongColumn(cn(pref,"id_blog"), in);
        }
    }
    static void readVideoPlayerCursor(String pref, TumblrVideoPlayer te, Cursor in){

        int colId;
        if((colId = in.getColumnIndex(cn(pref,"_id")))>=0){
            te._id=in.getLong(colId);
            te.width = CursorTools.readIntColumn(cn(pref,"width"), in);
            te.embed_code = CursorTools.readStringColumn(cn(pref,"embed_code"), in);
            te.id_post=CursorTools.readLongColumn(cn(pref,"id_post"), in);
            te.id_blog=CursorTools.readLongColumn(cn(pref,"id_blog"), in);
        }
    }
    /**
     * The _id read here is what the reading loop's duplicate-tag check compares against.
     */
    static void readTagCursor(String pref, TumblrTag te, Cursor in){

        int colId;
        if((colId = in.getColumnIndex(cn(pref,"_id")))>=0){
            te._id=in.getLong(colId);
            te.tag = CursorTools.readStringColumn(cn(pref,"tag"), in);
            te.id_post=CursorTools.readLongColumn(cn(pref,"id_post"), in);
            te.id_blog=CursorTools.readLongColumn(cn(pref,"id_blog"), in);
        }
    }
    /**
     * Returns an open cursor over the blog's joined rows in MODE_ALTSIZES_FOR_CLEANUP mode, newest
     * post first, with no limit or offset. The caller must close it. Returns null when the URI has
     * fewer than two path segments.
     */
    public static Cursor queryForAltSizeListForCleanupWithLimitOffset(Context context, Uri uri) {
        debug("queryForPostListWithLimitOffset ", uri.toString());
        Cursor cursor = null;
        List<String> pathSegments = uri.getPathSegments();

        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("mode",TumblrPostListProvider.MODE_ALTSIZES_FOR_CLEANUP);
        uri = builder.build();

        if (pathSegments != null && pathSegments.size() > 1) {
            String blogId = pathSegments.get(pathSegments.size()-2);
        cursor = context.getContentResolver().query(
                uri,
                TumblrPostListProvider.columnsPostList,
                "post.id_blog=?",
                new String[]{blogId},
                "post.timestamp DESC"
                );
        }
        return cursor;
    }
    
    /**
     * Turns the posts into insert operations through DataManager and applies them as a single
     * batch to the configured authority. Remote and operation failures are only printed, so the
     * caller cannot tell whether anything was written.
     */
    public static void bulkInsert(Context appCon, List<TumblrPost> posts, TumblrBlog mBlog) {
        ArrayList<ContentProviderOperation> parseOperations = DataManager.buildAllInserts(mBlog, posts);
        String contentProviderAuthority = ImageReaderConfig.getInstance().getConfigurator().getContentProviderAuthority();
        try {
            appCon.getContentResolver().applyBatch(contentProviderAuthority, parseOperations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }
}
