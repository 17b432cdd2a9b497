/*
 * Turns downloaded posts into one ordered list of ContentProviderOperation inserts for an already
 * stored blog, so the whole tree can be written by a single applyBatch. Each post insert is
 * followed by its tags, then its photos (each followed by its sizes), then its dialogues and video
 * players. Children take id_post, and sizes also take id_photo, as back references to the batch
 * index of their parent insert. For that reason the list must be applied in the order it is built.
 */
package com.melmefen.imagereader;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import com.melmefen.imagereader.content.impl.TumblrBlog;
import com.melmefen.imagereader.content.impl.TumblrDialogue;
import com.melmefen.imagereader.content.impl.TumblrHelper;
import com.melmefen.imagereader.content.impl.TumblrPhoto;
import com.melmefen.imagereader.content.impl.TumblrPhotoAltSize;
import com.melmefen.imagereader.content.impl.TumblrPost;
import com.melmefen.imagereader.content.impl.TumblrTag;
import com.melmefen.imagereader.content.impl.TumblrVideoPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the batch of inserts that stores posts and their children in one applyBatch.
 */
public class DataManager {

    /**
     * Inserts on the list Uris; the ids of the parent rows are back references to their inserts.
     *
     * @param blog the stored blog receiving the posts
     * @param posts the posts to insert with their tags, photos, alt sizes, dialogues and video players
     * @return the operations, never null
     */
    public static ArrayList<ContentProviderOperation> buildAllInserts(TumblrBlog blog, List<TumblrPost> posts) {
        // Returned as-is when posts is null, so callers get an empty batch rather than null.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        if (posts == null) {
            return operations;
        }
        // blog must already be stored: its _id goes into every table Uri and every row's id_blog.
        long idBlog = blog.get_id();
        for (TumblrPost post : posts) {
            ContentValues postValues = new ContentValues();
            postValues.put("id", post.getId());
            TumblrHelper.updateTumblrPostContentValuesFromRemotePost(post, postValues);
            // Put after the helper has filled the values, so this id_blog replaces any value the
            // helper may have set.
            postValues.put("id_blog", idBlog);
            // The index this post insert will have in the batch; applyBatch produces its new row
            // id at this index, and the back references of its children read it from there.
            int postIndex = operations.size();
            operations.add(ContentProviderOperation.newInsert(TumblrPost.buildTableUri(idBlog))
                    .withValues(postValues).build());

            if (post.getTags() != null) {
                for (TumblrTag tag : post.getTags()) {
                    addChildInsert(operations, TumblrTag.buildTableUri(idBlog, 0),
                            TumblrHelper.buildTagValues(tag), idBlog, postIndex);
                }
            }
            if (post.getPhotos() != null) {
                for (TumblrPhoto photo : post.getPhotos()) {
                    // Taken before the photo insert is added, so it is that insert's index; a post
                    // at index 0 with two tags puts its first photo at index 3.
                    int photoIndex = operations.size();
                    addChildInsert(operations, TumblrPhoto.buildTableUri(idBlog, 0),
                            TumblrHelper.buildPhotoValues(photo), idBlog, postIndex);
                    // Alt sizes and the original size are inserted alike; the original is marked
                    // with setIs_original_size on the photo's own object before its values are
                    // built.
                    List<TumblrPhotoAltSize> sizes = new ArrayList<TumblrPhotoAltSize>();
                    if (photo.getAlt_sizes() != null) {
                        sizes.addAll(photo.getAlt_sizes());
                    }
                    if (photo.getOriginal_size() != null) {
                        photo.getOriginal_size().setIs_original_size(true);
                        sizes.add(photo.getOriginal_size());
                    }
                    for (TumblrPhotoAltSize size : sizes) {
                        // Each size points to both parents; for a photo at index 3, its sizes land
                        // at 4, 5 and so on, with id_photo read from result 3.
                        operations.add(ContentProviderOperation
                                .newInsert(TumblrPhotoAltSize.buildTableUri(idBlog, 0, 0))
                                .withValues(TumblrHelper.buildPhotoAltSizeValues(size))
                                .withValue("id_blog", idBlog)
                                .withValueBackReference("id_post", postIndex)
                                .withValueBackReference("id_photo", photoIndex).build());
                    }
                }
            }
            if (post.getDialogues() != null) {
                for (TumblrDialogue dialogue : post.getDialogues()) {
                    addChildInsert(operations, TumblrDialogue.buildTableUri(idBlog, 0),
                            TumblrHelper.buildDialogueValues(dialogue), idBlog, postIndex);
                }
            }
            if (post.getVideoPlayers() != null) {
                for (TumblrVideoPlayer videoPlayer : post.getVideoPlayers()) {
                    addChildInsert(operations, TumblrVideoPlayer.buildTableUri(idBlog, 0),
                            TumblrHelper.buildVideoPlayerValues(videoPlayer), idBlog, postIndex);
                }
            }
        }
        return operations;
    }

    /**
     * Every child row carries the blog id directly and takes id_post from the result of the post
     * insert at postIndex.
     */
    private static void addChildInsert(ArrayList<ContentProviderOperation> operations, Uri tableUri,
            ContentValues values, long idBlog, int postIndex) {
        operations.add(ContentProviderOperation.newInsert(tableUri).withValues(values)
                .withValue("id_blog", idBlog).withValueBackReference("id_post", postIndex).build());
    }
}
