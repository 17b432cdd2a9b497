/*
 * Streams a Tumblr API JSON reply into TumblrApiResponse, TumblrBlog, TumblrPost and related
 * objects using Gson's JsonReader, then removes unwanted markup from their free-text fields with
 * Jsoup. Parsing and cleaning happen in separate phases. While the recursive read methods walk the
 * token stream, each text field is appended to one of two shared builders, together with a
 * StringSetter that will later write the cleaned value back. Once the whole document is read, each
 * builder is cleaned in a single Jsoup pass, split on SEPARATOR, and its pieces are handed to the
 * setters in queue order. Text bodies keep the basic whitelist, with newlines turned into line
 * breaks; all other queued fields keep only the simpleText whitelist.
 */
package com.melmefen.imagereader.content.impl;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

/**
 * Each call to the public read method replaces the builders and lists below, so queued values from
 * an earlier parse never reach a later one.
 */
public class TumblrResponseJsonReader {

    private static final String TAG = TumblrResponseJsonReader.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Non-body values, each followed by SEPARATOR, waiting for one simpleText cleaning pass; entry
     * i lines up with setter i in cleanedHtmlSetters.
     */
    private StringBuilder htmlCleaningBuilder = new StringBuilder();
    /**
     * Pieces of the cleaned htmlCleaningBuilder text: one per setter, plus the empty piece after
     * the last separator.
     */
    private List<String> cleanedHtmlStrings;
    private List<StringSetter> cleanedHtmlSetters;

    /**
     * Blog title, blog description and post body values joined the same way, for one pass with the
     * basic whitelist; positions match cleanedTextBodySetters.
     */
    private StringBuilder textBodyCleaningBuilder;
    private List<String> cleanedTextBodyStrings;
    private List<StringSetter> cleanedTextBodySetters;

    /**
     * Marker placed after every queued value. The split steps depend on it appearing nowhere
     * inside the field text, so that N queued values always give N+1 pieces.
     */
    private static final String SEPARATOR = "_cC.fF.sS_";

    public TumblrApiResponse readTumblrApiResponse(InputStream is) throws IOException {
        TumblrApiResponse response = null;
        try {
            // If the UTF-8 decoder is unavailable, the exception is caught below and the method
            // returns null without parsing anything.
            final JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
            // Builders and lists are recreated here so that builder positions and setter indexes
            // both start at zero for this parse.
            htmlCleaningBuilder = new StringBuilder();

            textBodyCleaningBuilder = new StringBuilder();

            cleanedHtmlStrings = new ArrayList<String>();
            cleanedTextBodyStrings = new ArrayList<String>();

            cleanedHtmlSetters = new ArrayList<StringSetter>();
            cleanedTextBodySetters = new ArrayList<StringSetter>();
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // Only the response member is parsed; every other top-level member is skipped
                    // whole.
                    if (name.equals("response")) {
                        response = readTumblrApiResponse(reader);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                // Must run after the whole object is read. The read methods return objects whose
                // cleaned fields are still unset, and only the setter calls below fill them in.
                cleanHtmlStrings(htmlCleaningBuilder.toString(), cleanedHtmlStrings);
                cleanTextBodyStrings(textBodyCleaningBuilder.toString(), cleanedTextBodyStrings);

                // Each setter list pairs only with the pieces from its own builder, and the two
                // lists write different fields, so the order of these two calls does not change
                // the result.
                reassignStrings(cleanedTextBodySetters, cleanedTextBodyStrings);
                reassignStrings(cleanedHtmlSetters, cleanedHtmlStrings);
            } finally {
                // Closing the JsonReader also closes the InputStreamReader and, through it, the
                // caller's stream.
                reader.close();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Null when the encoding is unavailable or the input has no response member.
        return response;
    }

    /**
     * Missing members stay null, and total_posts stays -1 when the member is absent.
     */
    private TumblrApiResponse readTumblrApiResponse(JsonReader reader) throws IOException {
        List<TumblrApiMeta> meta = null;
        TumblrBlog blog = null;
        List<TumblrPost> posts = null;
        int total_posts = -1;

        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("meta")) {
                meta = readTumblrApiMetaArray(reader);
            } else if (key.equals("blog")) {
                blog = readTumblrBlogResponse(reader);
            } else if (key.equals("posts")) {
                posts = readPostsArray(reader);
            } else if (key.equals("total_posts")) {
                total_posts = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        TumblrApiResponse resp = new TumblrApiResponse();
        resp.meta = meta;
        resp.blog = blog;
        resp.posts = posts;
        resp.total_posts = total_posts;

        return resp;
    }

    /**
     * The list is created on the first element, so an empty JSON array yields null rather than an
     * empty list; the other array readers below follow the same rule.
     */
    private List<TumblrApiMeta> readTumblrApiMetaArray(JsonReader reader) throws IOException {
        List<TumblrApiMeta> metas = null;
        reader.beginArray();
        while (reader.hasNext()) {
            if (metas == null) {
                metas = new ArrayList<TumblrApiMeta>();
            }
            metas.add(readTumblrApiMeta(reader));
        }
        reader.endArray();
        return metas;
    }

    private TumblrApiMeta readTumblrApiMeta(JsonReader reader) throws IOException {
        // A status of -1 or a null msg means the member was absent.
        int status = -1;
        String msg = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("status")) {
                status = reader.nextInt();
            } else if (key.equals("msg")) {
                msg = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        TumblrApiMeta meta = new TumblrApiMeta();
        meta.status = status;
        meta.msg = msg;
        return meta;

    }

    /**
     * Only title and description are queued for body cleaning; name and the numeric and boolean
     * members are stored exactly as read. Numeric members default to -1 when absent.
     */
    private TumblrBlog readTumblrBlogResponse(JsonReader reader) throws IOException {
        String title = null;
        String name = null;
        long updated = -1;
        String description = null;
        boolean ask = false;
        boolean ask_anon = false;
        int likes = -1;
        int posts = -1;


        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("title")) {
                title = reader.nextString();
            } else if (key.equals("name")) {
                name = reader.nextString();
            } else if (key.equals("updated")) {
                updated = reader.nextLong();
            } else if (key.equals("description")) {
                description = reader.nextString();
            } else if (key.equals("ask")) {
                ask = reader.nextBoolean();
            } else if (key.equals("ask_anon")) {
                ask_anon = reader.nextBoolean();
            } else if (key.equals("likes")) {
                likes = reader.nextInt();
            } else if (key.equals("posts")) {

                // posts is read only when it is a JSON number. A null, a quoted number or any
                // other value is skipped and leaves posts at -1.
                if (reader.peek() == JsonToken.NUMBER && reader.peek() != JsonToken.NULL) {
                    posts = reader.nextInt();
                } else {
                    reader.skipValue();
                }

            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
        final TumblrBlog blog = new TumblrBlog();

        // The title is queued rather than cleaned here, and blog.title is set at the end of the
        // public read method. A null title is queued as an empty piece, so it comes back as an
        // empty string.
        cleanTextBody(title, new StringSetter() {
            public void set(String value) {
                blog.title = value;
            }
        });
        blog.name = name;
        blog.updated = updated;
        blog.ask = ask;
        blog.ask_anon = ask_anon;
        cleanTextBody(description, new StringSetter() {
            public void set(String value) {
                blog.description = value;
            }
        });
        blog.likes = likes;
        blog.posts = posts;


        return blog;
    }

    private List<TumblrPost> readPostsArray(JsonReader reader) throws IOException {
        List<TumblrPost> posts = null;
        reader.beginArray();
        while (reader.hasNext()) {
            if (posts == null) {
                posts = new ArrayList<TumblrPost>();
            }
            posts.add(readTumblrPost(reader));
        }
        reader.endArray();
        return posts;
    }

    /**
     * One object serves every post type. Members are read by key whatever the type is, and the
     * title, body and caption keys each fill more than one target.
     */
    private TumblrPost readTumblrPost(JsonReader reader) throws IOException {
        String blog_name = null;
        long id = -1;
        String post_url = null;
        String type = null;
        long timestamp = -1;
        String date = null;
        String format = null;
        String reblog_key = null;
        List<TumblrTag> tags = null;
        boolean bookmarklet = false;
        boolean mobile = false;
        String source_url = null;
        String source_title = null;
        String title = null;
        String body = null;
        List<TumblrPhoto> photos = null;
        String caption = null;
        int width = -1;
        int height = -1;
        String text = null;
        String source = null;
        String linkTitle = null;
        String linkUrl = null;
        String linkDescription = null;
        String chatTitle = null;
        String chatBody = null;
        List<TumblrDialogue> dialogues = null;
        String audioCaption = null;
        String audioPlayer = null;
        int audioPlays = -1;
        String audioAlbum_art = null;
        String audioArtist = null;
        String audioAlbum = null;
        String audiotrack_name = null;
        int audioTrack_number = -1;
        int audioYear = -1;
        String videoCaption = null;
        List<TumblrVideoPlayer> videoPlayers = null;
        String asking_name = null;
        String asking_url = null;
        String question = null;
        String answer = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("blog_name")) {
                blog_name = reader.nextString();
            } else if (key.equals("id")) {
                id = reader.nextLong();
            } else if (key.equals("post_url")) {
                post_url = reader.nextString();
            } else if (key.equals("type")) {
                type = reader.nextString();
            } else if (key.equals("timestamp")) {
                timestamp = reader.nextLong();
            } else if (key.equals("date")) {
                date = reader.nextString();
            } else if (key.equals("format")) {
                format = reader.nextString();
            } else if (key.equals("reblog_key")) {
                reblog_key = reader.nextString();
            } else if (key.equals("tags")) {
                // Each tag must be a string; an empty tags array leaves tags null.
                tags = readTagArray(reader);
            } else if (key.equals("bookmarklet")) {
                bookmarklet = reader.nextBoolean();
            } else if (key.equals("mobile")) {
                mobile = reader.nextBoolean();
            } else if (key.equals("source_url")) {
                source_url = reader.nextString();
            } else if (key.equals("source_title")) {
                // source_title and title accept a JSON null explicitly. Most other string members
                // are read with nextString, which needs a string or number token.
                if (reader.peek() != JsonToken.NULL) {
                    source_title = reader.nextString();
                } else {
                    reader.nextNull();
                    source_title = null;
                }
            } else if (key.equals("title")) {
                if (reader.peek() != JsonToken.NULL) {
                    title = reader.nextString();
                    // The same title also becomes the link title and the chat title; each copy is
                    // queued for cleaning separately below.
                    linkTitle = title;
                    chatTitle = title;
                } else {
                    reader.nextNull();
                    title = null;
                    linkTitle = title;
                    chatTitle = title;
                }
            } else if (key.equals("body")) {
                body = reader.nextString();
                // The body text is cleaned twice: as body, with newlines converted and the basic
                // whitelist, and as chatBody, with the simpleText whitelist.
                chatBody = body;
            } else if (key.equals("photos")) {

                // photos, dialogue and players are parsed only when they are arrays. A null or any
                // other value is skipped and leaves the list null.
                if (reader.peek() != JsonToken.NULL && reader.peek() == JsonToken.BEGIN_ARRAY) {
                    photos = readPhotoArray(reader);
                } else {
                    reader.skipValue();
                }

            } else if (key.equals("caption")) {
                caption = reader.nextString();
                // The caption feeds caption, audioCaption and videoCaption, and each is cleaned on
                // its own.
                audioCaption = caption;
                videoCaption = caption;
            } else if (key.equals("width")) {
                width = reader.nextInt();
            } else if (key.equals("height")) {
                height = reader.nextInt();
            } else if (key.equals("text")) {
                text = reader.nextString();
            } else if (key.equals("source")) {
                source = reader.nextString();
            } else if (key.equals("url")) {
                linkUrl = reader.nextString();
            } else if (key.equals("description")) {
                linkDescription = reader.nextString();
            } else if (key.equals("dialogue")) {
                if (reader.peek() != JsonToken.NULL && reader.peek() == JsonToken.BEGIN_ARRAY) {
                    dialogues = readDialogueArray(reader);
                } else {
                    reader.skipValue();
                }

            } else if (key.equals("player")) {
                // player is kept only when it is a string. An array or object under this key is
                // skipped, and audioPlayer stays null.
                if (reader.peek() != JsonToken.NULL && reader.peek() == JsonToken.STRING) {
                    audioPlayer = reader.nextString();
                } else {
                    reader.skipValue();
                }

            } else if (key.equals("plays")) {
                audioPlays = reader.nextInt();
            } else if (key.equals("album_art")) {
                audioAlbum_art = reader.nextString();
            } else if (key.equals("artist")) {
                audioArtist = reader.nextString();
            } else if (key.equals("album")) {
                audioAlbum = reader.nextString();
            } else if (key.equals("track_name")) {
                audiotrack_name = reader.nextString();
            } else if (key.equals("track_number")) {
                audioTrack_number = reader.nextInt();
            } else if (key.equals("year")) {
                audioYear = reader.nextInt();
            } else if (key.equals("players")) {
                if (reader.peek() != JsonToken.NULL && reader.peek() == JsonToken.BEGIN_ARRAY) {
                    videoPlayers = readVideoPlayerArray(reader);
                } else {
                    reader.skipValue();
                }

            } else if (key.equals("asking_name")) {
                asking_name = reader.nextString();
            } else if (key.equals("asking_url")) {
                asking_url = reader.nextString();
            } else if (key.equals("question")) {
                question = reader.nextString();
            } else if (key.equals("answer")) {
                answer = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // post is final because the anonymous setters below write to it after this method has
        // returned.
        final TumblrPost post = new TumblrPost();
        post.blog_name = blog_name;

        post.id = id;
        post.post_url = post_url;
        post.type = type;
        post.timestamp = timestamp;
        post.date = date;
        post.format = format;
        post.reblog_key = reblog_key;
        post.tags = tags;
        post.bookmarklet = bookmarklet;
        post.mobile = mobile;
        post.source_url = source_url;

        // Each cleanHtml call appends one piece and its setter together, so positions always
        // match; the call order here is the order in which the pieces come back. A null value is
        // queued as the text null and returned as Java null by setEscapeNull.
        cleanHtml(source_title, new StringSetter() {
            public void set(String value) {
                post.source_title = value;
            }
        });
        cleanHtml(title, new StringSetter() {
            public void set(String value) {
                post.title = value;
            }
        });
        // A null body goes to the text-body queue and comes back as an empty string, unlike the
        // null fields queued through cleanHtml, which come back as null.
        cleanTextBody(body, new StringSetter() {
            public void set(String value) {
                post.body = value;
            }
        });
        // Photo captions were already queued inside readPhoto, before this post's own fields, so
        // their pieces sit earlier in the same builder.
        post.photos = photos;
        cleanHtml(caption, new StringSetter() {
            public void set(String value) {
                post.caption = value;
            }
        });
        post.width = width;
        post.height = height;
        cleanHtml(text, new StringSetter() {
            public void set(String value) {
                post.text = value;
            }
        });
        post.source = source;
        cleanHtml(linkTitle, new StringSetter() {
            public void set(String value) {
                post.linkTitle = value;
            }
        });
        post.linkUrl = linkUrl;
        cleanHtml(linkDescription, new StringSetter() {
            public void set(String value) {
                post.linkDescription = value;
            }
        });
        cleanHtml(chatTitle, new StringSetter() {
            public void set(String value) {
                post.chatTitle = value;
            }
        });
        cleanHtml(chatBody, new StringSetter() {
            public void set(String value) {
                post.chatBody = value;
            }
        });
        post.dialogues = dialogues;
        cleanHtml(audioCaption, new StringSetter() {
            public void set(String value) {
                post.audioCaption = value;
            }
        });


        post.audioPlayer = audioPlayer;
        post.audioPlays = audioPlays;
        post.audioAlbum_art = audioAlbum_art;
        post.audioArtist = audioArtist;
        post.audioAlbum = audioAlbum;
        cleanHtml(audiotrack_name, new StringSetter() {
            public void set(String value) {
                post.audiotrack_name = value;
            }
        });
        post.audioTrack_number = audioTrack_number;
        post.audioYear = audioYear;

        cleanHtml(videoCaption, new StringSetter() {
            public void set(String value) {
                post.videoCaption = value;
            }
        });
        post.videoPlayers = videoPlayers;
        cleanHtml(asking_name, new StringSetter() {
            public void set(String value) {
                post.asking_name = value;
            }
        });
        post.asking_url = asking_url;
        cleanHtml(question, new StringSetter() {
            public void set(String value) {
                post.question = value;
            }
        });
        cleanHtml(answer, new StringSetter() {
            public void set(String value) {
                post.answer = value;
            }
        });


        return post;
    }

    private List<TumblrTag> readTagArray(JsonReader reader) throws IOException {
        List<TumblrTag> tags = null;
        reader.beginArray();
        while (reader.hasNext()) {
            if (tags == null) {
                tags = new ArrayList<TumblrTag>();
            }
            TumblrTag tag = new TumblrTag();
            tag.tag = reader.nextString();
            tags.add(tag);
        }
        reader.endArray();
        return tags;
    }


    private List<TumblrPhoto> readPhotoArray(JsonReader reader) throws IOException {
        List<TumblrPhoto> photos = null;
        reader.beginArray();
        while (reader.hasNext()) {
            if (photos == null) {
                photos = new ArrayList<TumblrPhoto>();
            }
            photos.add(readPhoto(reader));
        }
        reader.endArray();
        return photos;
    }

    /**
     * The photo caption is queued for simpleText cleaning; the size entries are stored as parsed.
     */
    private TumblrPhoto readPhoto(JsonReader reader) throws IOException {
        String caption = null;
        List<TumblrPhotoAltSize> alt_sizes = null;
        TumblrPhotoAltSize original_size = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("caption")) {
                caption = reader.nextString();
            } else if (key.equals("alt_sizes")) {
                alt_sizes = readPhotoAltSizeArray(reader);
            } else if (key.equals("original_size")) {
                original_size = readPhotoAltSize(reader);
                // Marks the object read from original_size so it can be told apart from the
                // alt_sizes entries, which share its type.
                original_size.is_original_size = true;
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
        final TumblrPhoto photo = new TumblrPhoto();
        cleanHtml(caption, new StringSetter() {
            public void set(String value) {
                photo.caption = value;
            }
        });
        photo.alt_sizes = alt_sizes;
        photo.original_size = original_size;
        return photo;
    }

    private List<TumblrPhotoAltSize> readPhotoAltSizeArray(JsonReader reader) throws IOException {
        List<TumblrPhotoAltSize> photoAltSizes = null;
        reader.beginArray();
        while (reader.hasNext()) {
            if (photoAltSizes == null) {
                photoAltSizes = new ArrayList<TumblrPhotoAltSize>();
            }
            photoAltSizes.add(readPhotoAltSize(reader));
        }
        reader.endArray();
        return photoAltSizes;
    }

    /**
     * Width and height stay -1, and url stays null, when the member is absent.
     */
    private TumblrPhotoAltSize readPhotoAltSize(JsonReader reader) throws IOException {

        int width = -1;
        int height = -1;
        String url = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("width")) {
                width = reader.nextInt();
            } else if (key.equals("height")) {
                height = reader.nextInt();
            } else if (key.equals("url")) {
                url = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        TumblrPhotoAltSize altSize = new TumblrPhotoAltSize();
        altSize.width = width;
        altSize.height = height;
        altSize.url = url;
        return altSize;
    }

    private List<TumblrVideoPlayer> readVideoPlayerArray(JsonReader reader) throws IOException {
        List<TumblrVideoPlayer> videoPlayers = null;
        reader.beginArray();
        while (reader.hasNext()) {
            if (videoPlayers == null) {
                videoPlayers = new ArrayList<TumblrVideoPlayer>();
            }
            videoPlayers.add(readVideoPlayer(reader));
        }
        reader.endArray();
        return videoPlayers;
    }

    /**
     * Only width and embed_code are kept, and embed_code is stored uncleaned.
     */
    private TumblrVideoPlayer readVideoPlayer(JsonReader reader) throws IOException {
        int width = -1;
        String embed_code = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("width")) {
                width = reader.nextInt();
            } else if (key.equals("embed_code")) {
                embed_code = reader.nextString();
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
        TumblrVideoPlayer videoplayer = new TumblrVideoPlayer();
        videoplayer.width = width;
        videoplayer.embed_code = embed_code;
        return videoplayer;
    }

    private List<TumblrDialogue> readDialogueArray(JsonReader reader) throws IOException {
        List<TumblrDialogue> dialogues = null;
        reader.beginArray();
        while (reader.hasNext()) {
            if (dialogues == null) {
                dialogues = new ArrayList<TumblrDialogue>();
            }
            dialogues.add(readDialogue(reader));
        }
        reader.endArray();
        return dialogues;
    }

    /**
     * All three dialogue strings go through the simpleText queue, so a missing member comes back
     * as null.
     */
    private TumblrDialogue readDialogue(JsonReader reader) throws IOException {
        String name = null;
        String label = null;
        String phrase = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("name")) {
                name = reader.nextString();
            } else if (key.equals("label")) {
                label = reader.nextString();
            } else if (key.equals("phrase")) {
                phrase = reader.nextString();
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
        final TumblrDialogue dialogue = new TumblrDialogue();
        cleanHtml(name, new StringSetter() {
            public void set(String value) {
                dialogue.name = value;
            }
        });
        cleanHtml(label, new StringSetter() {
            public void set(String value) {
                dialogue.label = value;
            }
        });
        cleanHtml(phrase, new StringSetter() {
            public void set(String value) {
                dialogue.phrase = value;
            }
        });
        return dialogue;
    }

    /**
     * Cleans one string immediately with the simpleText whitelist instead of queuing it; a null
     * input gives null.
     */
    final static String cleanhtml(String text) {
        if (text != null) {
            return Jsoup.clean(text, Whitelist.simpleText());
        }
        return null;
    }

    /**
     * Single-string form of the text-body cleaning: newlines become <br /> tags, which the basic
     * whitelist keeps, and disallowed markup is then removed. A null input gives null.
     */
    final static String cleanTextBody(String text) {
        String cleaned = null;
        if (text != null) {
            final String result = text.replaceAll("\n", "<br />");
            cleaned = Jsoup.clean(result, Whitelist.basic());

        }
        return cleaned;
    }


    /***
     * Appends non-body text with a delimiter, so that all strings can be cleaned by
     * Jsoup in one pass and split back apart afterwards
     *
     */
    void cleanHtml(String value, StringSetter setter) {


        // StringBuilder appends a null value as the four letters null. For example, the values Hi
        // and null build Hi, SEPARATOR, null, SEPARATOR, which later splits into Hi, null and an
        // empty piece.
        htmlCleaningBuilder.append(value);
        htmlCleaningBuilder.append(SEPARATOR);


        cleanedHtmlSetters.add(setter);
    }

    /***
     * Appends body text with a delimiter, so that all strings can be cleaned by
     * Jsoup in one pass and split back apart afterwards
     *
     */
    void cleanTextBody(String value, StringSetter setter) {
        // A null body adds an empty piece rather than the text null, so its setter later receives
        // an empty string.
        if (value == null) {
            textBodyCleaningBuilder.append(SEPARATOR);
        } else {
            textBodyCleaningBuilder.append(value);
            textBodyCleaningBuilder.append(SEPARATOR);
        }

        cleanedTextBodySetters.add(setter);
    }

    /***
     * Strips non-body html strings in one pass
     * @see #cleanHtml(String, StringSetter)
     *
     */
    void cleanHtmlStrings(String dirtyString, List<String> target) {
        // The builder text is never null here. An empty builder cleans to an empty string, which
        // splits into one empty piece.
        if (dirtyString != null) {
            String[] split = splitCleaned(dirtyString, Whitelist.simpleText());
            target.addAll(Arrays.asList(split));
        }
    }

    /***
     * Turns newlines into line breaks and strips body html strings in one pass
     * @see #cleanTextBody(String, StringSetter)
     */
    void cleanTextBodyStrings(String dirtyString, List<String> target) {
        if (dirtyString != null) {
            // Newlines are converted before cleaning because the basic whitelist keeps <br />
            // tags. The separator contains no newline, so piece boundaries do not move.
            final String replaced = dirtyString.replaceAll("\n", "<br />");
            String[] split = splitCleaned(replaced, Whitelist.basic());
            target.addAll(Arrays.asList(split));
        }
    }


    /***
     * Cleans the delimited strings in one pass and splits them apart; where one string's html
     * swallowed a delimiter, cleans each string on its own
     */
    private static String[] splitCleaned(String dirtyString, Whitelist whitelist) {
        // A limit of -1 keeps the trailing empty piece after the last separator, so N queued
        // values give N+1 pieces. For example, if the cleaned text yields 3 pieces while the input
        // yields 4, each of the 4 input pieces is cleaned on its own.
        String[] split = Jsoup.clean(dirtyString, whitelist).split(SEPARATOR, -1);
        String[] dirty = dirtyString.split(SEPARATOR, -1);
        // The fallback costs one Jsoup pass per piece, but it always returns exactly as many
        // pieces as the input had.
        if (split.length != dirty.length) {
            for (int i = 0; i < dirty.length; i++) {
                dirty[i] = Jsoup.clean(dirty[i], whitelist);
            }
            split = dirty;
        }
        return split;
    }

    /***
     * Reassigns cleaned strings to each respective setter
     * @see #cleanTextBodyStrings(String, List)
     * @see #cleanHtmlStrings(String, List)
     */
    void reassignStrings(List<StringSetter> setters, List<String> arguments) {
        final int settersSize = setters.size();
        final int argumentsSize = arguments.size();

        // Setters receive values only when there is exactly one more piece than setters, and the
        // trailing empty piece is ignored. Otherwise no setter runs, and every queued field keeps
        // its default null. For example, 2 setters with pieces a, b and an empty piece assign a
        // and b; 2 setters with 4 pieces, as when a value held the separator text, assign nothing.
        if (settersSize > 0 && argumentsSize == settersSize + 1) {
            for (int i = 0; i < settersSize; i++) {
                StringSetter setter = setters.get(i);
                setter.setEscapeNull(arguments.get(i));

            }
        }


    }

    /**
     * Callback that writes one cleaned piece into a field of an object built earlier; one instance
     * is created for each queued value.
     */
    abstract static class StringSetter {
        public abstract void set(String value);

        /**
         * Maps the piece null back to Java null, undoing the text that StringBuilder appends for a
         * null value in cleanHtml. A field whose own text is exactly null also comes back as null.
         */
        void setEscapeNull(String value) {
            set("null".equals(value) ? null : value);
        }
    }


}
