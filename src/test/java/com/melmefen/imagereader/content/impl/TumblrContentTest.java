/*
 * Tests how Tumblr blogs and posts are stored and read back through the content resolver, using
 * TumblrHelper, TumblrFastHelper and TumblrResponseJsonReader. Every test starts with one blog row
 * added by addBlog. The static builders post, tag and size, together with posts, make a fixed set
 * of four posts with child rows. These are written one at a time or in bulk and then checked with
 * assertReadBack. Other tests use entry and table URIs directly to check update, delete, insert
 * and query rules, check that the model objects go into a Bundle, and check that the JSON reader
 * cleans each field on its own.
 */
package com.melmefen.imagereader.content.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TumblrContentTest {

    private Context context;
    private TumblrBlog blog;

    @Before
    public void addBlog() {
        // Runs before each test, so every test has this blog. TumblrHelper.addBlog is expected to
        // set the blog's _id, because later tests build entry URIs from blog.get_id().
        context = RuntimeEnvironment.getApplication();
        blog = new TumblrBlog();
        blog.name = "imagereaderdemo";
        blog.title = "Demo";
        // This matches the four posts that posts() builds.
        blog.posts = 4;
        TumblrHelper.addBlog(context, blog);
    }

    /**
     * The caption comes from the id, so id 4 gives "caption 4", which assertReadBack checks.
     */
    static TumblrPost post(long id, String type, long timestamp) {
        TumblrPost post = new TumblrPost();
        post.id = id;
        post.type = type;
        post.timestamp = timestamp;
        post.caption = "caption " + id;
        return post;
    }

    static TumblrTag tag(String name) {
        TumblrTag tag = new TumblrTag();
        tag.tag = name;
        return tag;
    }

    /**
     * The height is half the width by integer division, so 75 gives 37.
     */
    static TumblrPhotoAltSize size(int width, String url) {
        TumblrPhotoAltSize size = new TumblrPhotoAltSize();
        size.width = width;
        size.height = width / 2;
        size.url = url;
        return size;
    }

    /** A photo post (two photos, alt sizes, tags), a text post, a chat and a video, newest first: 4, 3, 2, 1. */
    static List<TumblrPost> posts() {
        // Each timestamp is the id times 100, so newest first by timestamp is the same as ids 4,
        // 3, 2, 1.
        TumblrPost photoPost = post(4, "photo", 400);
        photoPost.tags = new ArrayList<TumblrTag>(Arrays.asList(tag("cats"), tag("fun")));
        photoPost.photos = new ArrayList<TumblrPhoto>();
        for (int i = 0; i < 2; i++) {
            TumblrPhoto photo = new TumblrPhoto();
            photo.alt_sizes = new ArrayList<TumblrPhotoAltSize>(
                    Arrays.asList(size(500, "http://x/" + i + "_500.png"), size(75, "http://x/" + i + "_75.png")));
            photo.original_size = size(1280, "http://x/" + i + "_1280.png");
            photoPost.photos.add(photo);
        }
        TumblrPost textPost = post(3, "text", 300);
        textPost.title = "Hello";
        textPost.body = "<p>Some text</p>";
        TumblrPost chatPost = post(2, "chat", 200);
        TumblrDialogue line = new TumblrDialogue();
        line.name = "A";
        line.phrase = "hi";
        chatPost.dialogues = new ArrayList<TumblrDialogue>(Arrays.asList(line));
        TumblrPost videoPost = post(1, "video", 100);
        TumblrVideoPlayer player = new TumblrVideoPlayer();
        player.width = 400;
        player.embed_code = "<iframe></iframe>";
        videoPost.videoPlayers = new ArrayList<TumblrVideoPlayer>(Arrays.asList(player));
        // The list order 1, 2, 4, 3 is neither insertion-sorted nor newest first, so reading back
        // 4, 3, 2, 1 shows the queries sort for themselves. Tests use the indices here: 0 is the
        // video post, 1 the chat, 2 the photo and 3 the text post.
        return Arrays.asList(videoPost, chatPost, photoPost, textPost);
    }

    /**
     * Expects newest-first order, and expects a child list that a post has no rows for to come
     * back null rather than empty.
     */
    private void assertReadBack(List<TumblrPost> read) {
        assertEquals(4, read.size());
        TumblrPost photoPost = read.get(0);
        assertEquals(4, photoPost.getId());
        assertEquals("caption 4", photoPost.getCaption());
        assertEquals(2, photoPost.getPhotos().size());
        assertEquals(2, photoPost.getPhotos().get(1).getAlt_sizes().size());
        assertEquals("http://x/1_1280.png", photoPost.getPhotos().get(1).getOriginal_size().getUrl());
        assertEquals(2, photoPost.getTags().size());
        TumblrPost textPost = read.get(1);
        assertEquals("<p>Some text</p>", textPost.getBody());
        assertNull(textPost.getPhotos());
        assertNull(textPost.getTags());
        assertEquals("hi", read.get(2).getDialogues().get(0).getPhrase());
        assertNull(read.get(2).getVideoPlayers());
        assertEquals("<iframe></iframe>", read.get(3).getVideoPlayers().get(0).getEmbed_code());
        assertNull(read.get(3).getDialogues());
    }

    @Test
    public void postsAddedOneByOneReadBackThroughBothHelpers() {
        for (TumblrPost post : posts()) {
            TumblrHelper.addPostToBlog(context, post, blog);
        }
        TumblrBlog stored = TumblrHelper.queryForBlog(context, "imagereaderdemo");
        assertEquals("Demo", stored.getTitle());
        // The stored blog's entry URI must be built from the same local _id that addBlog gave the
        // blog.
        assertEquals(TumblrBlog.buildEntryUri(blog.get_id()), stored.getEntryUri());

        // Both helpers must read the same posts in the same order.
        assertReadBack(TumblrFastHelper.queryForPostListWithLimitOffset(context, stored, 20, 0));
        assertReadBack(TumblrHelper.queryForPostListWithLimitOffset(context, stored, 20, 0));

        // Limit 2 with offset 1 skips the newest post (4) and returns 3 and 2. Limit 1 with offset
        // 3 below returns only the oldest post, 1.
        List<TumblrPost> page = TumblrFastHelper.queryForPostListWithLimitOffset(context, stored, 2, 1);
        assertEquals(Arrays.asList(3L, 2L), Arrays.asList(page.get(0).getId(), page.get(1).getId()));
        page = TumblrHelper.queryForPostListWithLimitOffset(context, stored, 1, 3);
        assertEquals(1, page.size());
        assertEquals(1, page.get(0).getId());
    }

    @Test
    public void batchOfInsertsStoresPostsWithTheirChildren() {
        // The bulk path must store the child rows (photos, sizes, tags, dialogues, players) as
        // well as the posts.
        TumblrFastHelper.bulkInsert(context, posts(), blog);
        assertReadBack(TumblrFastHelper.queryForPostListWithLimitOffset(context, blog, 20, 0));
    }

    @Test
    public void rowsAreUpdatedAndDeletedThroughTheirItemUri() {
        TumblrPost text = posts().get(3);
        TumblrHelper.addPostToBlog(context, text, blog);
        ContentValues values = new ContentValues();
        values.put("title", "Changed");
        // The selection names the row's own _id, and exactly one row must change.
        assertEquals(1, context.getContentResolver().update(text.getEntryUri(), values, "_id=?",
                new String[] { "" + text.get_id() }));
        TumblrPost read = new TumblrPost();
        // queryForContent fills the given object from the row at the URI.
        TumblrHelper.queryForContent(context, text.getEntryUri(), read);
        assertEquals("Changed", read.getTitle());

        TumblrHelper.deleteContent(context, text.getEntryUri());
        // With its only post deleted, the list query returns null, not an empty list.
        assertNull(TumblrHelper.queryForPostListWithLimitOffset(context, blog, 20, 0));
    }

    @Test
    public void itemUriRefusesAnInsert() {
        ContentValues values = new ContentValues();
        values.put("title", "x");
        // An item URI takes no insert and returns null. The table URI returns the new row's URI.
        assertNull(context.getContentResolver().insert(TumblrBlog.buildEntryUri(blog.get_id()), values));
        assertNotNull(context.getContentResolver().insert(TumblrBlog.buildTableUri(), values));
    }

    @Test
    public void aPagedQueryKeepsToTheGivenPosts() {
        TumblrFastHelper.bulkInsert(context, posts(), blog);
        // Only posts 4 and 2 are allowed, so a limit of 3 still yields just those two, newest
        // first.
        List<TumblrPost> page = TumblrFastHelper.queryForPostListWithLimitOffsetRestrictToRemote(context, blog, 3, 0,
                Arrays.asList(post(4, "photo", 0), post(2, "chat", 0)));
        assertEquals(Arrays.asList(4L, 2L), Arrays.asList(page.get(0).getId(), page.get(1).getId()));
        assertEquals(2, page.size());
    }

    @Test
    public void anEntryUriWithoutSelectionAddressesItsRowOnly() {
        TumblrPost video = posts().get(0);
        TumblrVideoPlayer second = new TumblrVideoPlayer();
        second.width = 250;
        // A second player 250 wide is added so that deleting the first player leaves one row to
        // check.
        video.videoPlayers = new ArrayList<TumblrVideoPlayer>(Arrays.asList(video.videoPlayers.get(0), second));
        TumblrHelper.addPostToBlog(context, video, blog);
        Uri entry = video.getVideoPlayers().get(0).getEntryUri();
        // With no selection, an entry URI must match only its own row, not the whole table.
        Cursor cursor = context.getContentResolver().query(entry, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
        // The delete likewise removes one row, and the remaining player is the 250-wide one.
        assertEquals(1, context.getContentResolver().delete(entry, null, null));
        TumblrPost read = new TumblrPost();
        TumblrHelper.queryForContent(context, video.getEntryUri(), read);
        assertEquals(1, read.getVideoPlayers().size());
        assertEquals(250, read.getVideoPlayers().get(0).getWidth());
    }

    @Test
    public void storedObjectsTravelInABundleWithoutFileDescriptors() {
        TumblrPost photoPost = posts().get(2);
        TumblrPost chatPost = posts().get(1);
        TumblrPost videoPost = posts().get(0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("photo", photoPost.photos.get(0));
        bundle.putParcelable("size", photoPost.photos.get(0).original_size);
        bundle.putParcelable("tag", photoPost.tags.get(0));
        bundle.putParcelable("dialogue", chatPost.dialogues.get(0));
        bundle.putParcelable("player", videoPost.videoPlayers.get(0));
        bundle.putParcelable("history", new AltSizeAccessHistory());
        // Each stored type, including a new AltSizeAccessHistory, must go into the Bundle as a
        // Parcelable without any file descriptor.
        assertFalse(bundle.hasFileDescriptors());
    }

    @Test
    public void anUnclosedCommentInOneFieldLeavesTheOthersCleaned() throws Exception {
        // The first post's title holds an unclosed "<!--". The second post's fields hold no
        // comment and must come through unchanged.
        String json = "{\"response\":{\"posts\":["
                + "{\"id\":1,\"type\":\"text\",\"title\":\"Broken <!-- title\",\"body\":\"<p>Body</p>\"},"
                + "{\"id\":2,\"type\":\"quote\",\"text\":\"A <b>quote</b>\",\"source\":\"Someone\"}]}}";
        List<TumblrPost> read = new TumblrResponseJsonReader().readTumblrApiResponse(
                new ByteArrayInputStream(json.getBytes("UTF-8"))).getPosts();
        // Text after the unclosed comment is dropped, and trim removes the space left before it.
        assertEquals("Broken", read.get(0).getTitle().trim());
        assertEquals("A <b>quote</b>", read.get(1).getText());
        assertEquals("Someone", read.get(1).getSource());
    }
}
