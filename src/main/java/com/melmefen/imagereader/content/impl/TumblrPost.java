/*
 * Describes one Tumblr post as a row of table t_post, and the content URIs that reach it. Post
 * URIs sit under the URI of their blog, so every post URI needs the post's id_blog as well as its
 * own _id. Every URI build reads the content provider authority from the ImageReaderConfig
 * configurator, which must be set before the first call. readCursor fills a post from the current
 * row of a cursor. The four lists (tags, photos, dialogues, video players) have no column here,
 * and readCursor leaves them untouched.
 */
package com.melmefen.imagereader.content.impl;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.melmefen.imagereader.ImageReaderConfig;
import com.melmefen.imagereader.content.libs.CursorTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TumblrPost implements BaseColumns {

    public static final String CONTENT_URI_PATH = "tumblrpost";

    public static final String MIME_ITEM_TYPE = "vnd.melmefen.tumblrpost";

    public static final String TABLE_NAME = "t_post";

    /**
     * Column names of t_post in table order, with _ID first. Most Java fields share these names,
     * but quote_text and quote_source fill text and source, and the link_, chat_, audio_ and
     * video_ columns fill camel-case fields.
     */
    public static final String[] TABLE_COLUMNS = new String[] {
        _ID, "blog_name", "id", "post_url", "type", "timestamp", "date", "format", "reblog_key",
        "bookmarklet", "mobile", "source_url", "source_title", "title", "body", "caption", "width",
        "height", "quote_text", "quote_source", "link_title", "link_url", "link_description",
        "chat_title", "chat_body", "audio_caption", "audio_player", "audio_plays", "audio_album_art",
        "audio_artist", "audio_album", "audio_track_name", "audio_track_number", "audio_year",
        "video_caption", "asking_name", "asking_url", "question", "answer", "id_blog", "blog_uri"
    };

    /**
     * Projection map in which each name of TABLE_COLUMNS maps to itself, filled once by the static
     * block below; a name that is not in TABLE_COLUMNS has no entry.
     */
    public static final Map<String, String> DEFAULT_PROJECTION = new HashMap<String, String>();

    static {
        for (int i = 0; i < TABLE_COLUMNS.length; i++) {
            DEFAULT_PROJECTION.put(TABLE_COLUMNS[i], TABLE_COLUMNS[i]);
        }
    }

    public static Uri buildTableUri(long id_blog) {
        Uri.Builder b = new Uri.Builder();
        b.scheme("content");
        String authority = ImageReaderConfig.getInstance().getConfigurator().getContentProviderAuthority();
        b.authority(authority);
        b.appendPath(TumblrBlog.CONTENT_URI_PATH);
        // The id goes in as its decimal string, so the default id_blog of -1 yields the segment
        // -1.
        b.appendPath("" + id_blog);
        b.appendPath(TumblrPost.CONTENT_URI_PATH);
        return b.build();
    }

    /**
     * Appends the row id as one more segment: buildEntryUri(3, 42) ends in /3/tumblrpost/42.
     */
    public static Uri buildEntryUri(long id_blog, long _id) {
        return Uri.withAppendedPath(buildTableUri(id_blog), "" + _id);
    }

    /**
     * Reads the cursor's current row into te, so the cursor must already sit on a row. Every value
     * is read by column name through CursorTools rather than by position.
     */
    public static void readCursor(Cursor in, TumblrPost te) {
        int colId = in.getColumnIndex(_ID);
        // Without an _ID column nothing is read at all, and te keeps every value it had, including
        // _id and id_blog at -1 for a new post.
        if (colId >= 0) {
            te._id = in.getLong(colId);
            te.blog_name = CursorTools.readStringColumn("blog_name", in);
            te.id = CursorTools.readLongColumn("id", in);
            te.post_url = CursorTools.readStringColumn("post_url", in);
            te.type = CursorTools.readStringColumn("type", in);
            te.timestamp = CursorTools.readLongColumn("timestamp", in);
            te.date = CursorTools.readStringColumn("date", in);
            te.format = CursorTools.readStringColumn("format", in);
            te.reblog_key = CursorTools.readStringColumn("reblog_key", in);
            te.bookmarklet = CursorTools.readBooleanIntColumn("bookmarklet", in);
            te.mobile = CursorTools.readBooleanIntColumn("mobile", in);
            te.source_url = CursorTools.readStringColumn("source_url", in);
            te.source_title = CursorTools.readStringColumn("source_title", in);
            te.title = CursorTools.readStringColumn("title", in);
            te.body = CursorTools.readStringColumn("body", in);
            te.caption = CursorTools.readStringColumn("caption", in);
            te.width = CursorTools.readIntColumn("width", in);
            te.height = CursorTools.readIntColumn("height", in);
            // The quote columns land in the generic text and source fields, which getText and
            // getSource return.
            te.text = CursorTools.readStringColumn("quote_text", in);
            te.source = CursorTools.readStringColumn("quote_source", in);
            te.linkTitle = CursorTools.readStringColumn("link_title", in);
            te.linkUrl = CursorTools.readStringColumn("link_url", in);
            te.linkDescription = CursorTools.readStringColumn("link_description", in);
            te.chatTitle = CursorTools.readStringColumn("chat_title", in);
            te.chatBody = CursorTools.readStringColumn("chat_body", in);
            te.audioCaption = CursorTools.readStringColumn("audio_caption", in);
            te.audioPlayer = CursorTools.readStringColumn("audio_player", in);
            te.audioPlays = CursorTools.readIntColumn("audio_plays", in);
            te.audioAlbum_art = CursorTools.readStringColumn("audio_album_art", in);
            te.audioArtist = CursorTools.readStringColumn("audio_artist", in);
            te.audioAlbum = CursorTools.readStringColumn("audio_album", in);
            te.audiotrack_name = CursorTools.readStringColumn("audio_track_name", in);
            te.audioTrack_number = CursorTools.readIntColumn("audio_track_number", in);
            te.audioYear = CursorTools.readIntColumn("audio_year", in);
            te.videoCaption = CursorTools.readStringColumn("video_caption", in);
            te.asking_name = CursorTools.readStringColumn("asking_name", in);
            te.asking_url = CursorTools.readStringColumn("asking_url", in);
            te.question = CursorTools.readStringColumn("question", in);
            te.answer = CursorTools.readStringColumn("answer", in);
            te.id_blog = CursorTools.readLongColumn("id_blog", in);
        }
    }

    /**
     * Stays -1 until readCursor finds an _ID column; getEntryUri then builds its URI with -1 as
     * the last segment.
     */
    long _id = -1;

    /**
     * Row id of the parent blog. With its default of -1, both getBlog_Uri and getEntryUri point at
     * blog -1.
     */
    long id_blog = -1;

    String blog_name;

    long id;

    String post_url;

    String type;

    long timestamp;

    String date;

    String format;

    String reblog_key;

    /**
     * readCursor never sets this list, so after a read it is still null unless assigned.
     */
    List<TumblrTag> tags;

    boolean bookmarklet;

    boolean mobile;

    String source_url;

    String source_title;

    String title;

    String body;

    /**
     * Like tags, this list is not filled by readCursor.
     */
    List<TumblrPhoto> photos;

    String caption;

    int width;

    int height;

    String text;

    String source;

    String linkTitle;

    String linkUrl;

    String linkDescription;

    String chatTitle;

    String chatBody;

    List<TumblrDialogue> dialogues;

    String audioCaption;

    String audioPlayer;

    int audioPlays;

    String audioAlbum_art;

    String audioArtist;

    String audioAlbum;

    String audiotrack_name;

    int audioTrack_number;

    int audioYear;

    String videoCaption;

    List<TumblrVideoPlayer> videoPlayers;

    String asking_name;

    String asking_url;

    String question;

    String answer;

    public long get_id() {
        return _id;
    }

    public long getId() {
        return id;
    }

    public String getPost_url() {
        return post_url;
    }

    public String getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<TumblrTag> getTags() {
        return tags;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public List<TumblrPhoto> getPhotos() {
        return photos;
    }

    public String getCaption() {
        return caption;
    }

    public String getText() {
        return text;
    }

    public String getSource() {
        return source;
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getLinkDescription() {
        return linkDescription;
    }

    public String getChatTitle() {
        return chatTitle;
    }

    public String getChatBody() {
        return chatBody;
    }

    public List<TumblrDialogue> getDialogues() {
        return dialogues;
    }

    public String getAudioCaption() {
        return audioCaption;
    }

    public String getVideoCaption() {
        return videoCaption;
    }

    public List<TumblrVideoPlayer> getVideoPlayers() {
        return videoPlayers;
    }

    public String getAsking_name() {
        return asking_name;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    /**
     * Needs only id_blog, through TumblrBlog, so it can be built even while _id is still -1.
     */
    public Uri getBlog_Uri() {
        return TumblrBlog.buildEntryUri(id_blog);
    }

    public Uri getEntryUri() {
        return TumblrPost.buildEntryUri(id_blog, _id);
    }
}
