/*
 * Serves the post-list content path. A "mode" query parameter on the uri can switch a query to one
 * of two hand-built join queries. Other operations go to the base class, which gets the insert and
 * query flags. Both joins run through SQLiteQueryBuilder with a projection map built once in a
 * static block. Each map entry aliases a qualified column as table__column, so same-named columns
 * such as _id or id_post from different tables stay distinct in the cursor.
 */
package com.melmefen.imagereader.content.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.melmefen.imagereader.content.libs.AbstractProvider;
import com.melmefen.imagereader.content.libs.DefaultProvider;

import java.util.HashMap;
import java.util.Map;

public class TumblrPostListProvider extends AbstractProvider{

    private static final boolean DEBUG = false;
                                
    static int queryCount = 0; 

    public static final String MODE_FAST = "fast";

    public static final String MODE_ALTSIZES_FOR_CLEANUP = "altsizesforcleanup";
    

    /**
     * Registers the list path with the insert and query flags only.
     */
    public TumblrPostListProvider( String pathForMatcher, String pathForContentUri, String mimeType) {    
        super(pathForMatcher, pathForContentUri, mimeType, FLAG_INSERT | FLAG_QUERY);
    }
    
    @Override
    public Map<String, String> getProjectionMap() {
        return TumblrPost.DEFAULT_PROJECTION;
    }

    @Override
    public String getTableName() {
        return TumblrPost.TABLE_NAME;
    }
    
    
    
    @Override
    public String getInsertColumnNameForNullHack() {
        return "title";
    }    
  
    
    /**
     * Chooses the query from the "mode" parameter of the uri, falling back to the default query.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, DefaultProvider contentProvider) {
        // The mode is null when the uri has no "mode" parameter. It is compared case-sensitively,
        // and any unknown value falls through to the default query.
        String mode = uri.getQueryParameter("mode");
        if (mode!=null&&mode.equals(MODE_FAST)) {
            return queryFast(uri, projection, selection, selectionArgs, sortOrder, contentProvider); 
        }
        else 
            if (mode!=null&&mode.equals(MODE_ALTSIZES_FOR_CLEANUP)) {
                return queryFastAltSizes(uri, projection, selection, selectionArgs, sortOrder, contentProvider); 
            }
            else {
                return super.query(uri, projection, selection, selectionArgs, sortOrder, contentProvider);
            }                
    }
/**
 * Qualified columns that the fast mode returns. The prefixes must match the table aliases used in
 * queryFast, and each entry needs exactly one dot to enter the projection map.
 */
public static final String[] columnsPostList = new String[] {
        
            "post._id",
            "post.blog_name",
            "post.id",
            "post.post_url",
            "post.type",
            "post.timestamp",
            "post.date",
            "post.format",
            "post.reblog_key",
            "post.bookmarklet",
            "post.mobile",
            "post.source_url",
            "post.source_title",
            "post.title",
            "post.body",
            "post.caption",
            "post.width",
            "post.height",
            "post.quote_text",
            "post.quote_source",
            "post.link_title",
            "post.link_url",
            "post.link_description",
            "post.chat_title",
            "post.chat_body",
            "post.audio_caption",
            "post.audio_player",
            "post.audio_plays",
            "post.audio_album_art",
            "post.audio_artist",
            "post.audio_album",
            "post.audio_track_name",
            "post.audio_track_number",
            "post.audio_year",
            "post.video_caption",
            "post.asking_name",
            "post.asking_url",
            "post.question",
            "post.answer",
            "post.id_blog",
            "post.blog_uri",
            
            "dialogue._id",
            "dialogue.name",
            "dialogue.label",
            "dialogue.phrase",
            "dialogue.id_post",
            "dialogue.id_blog",
            "dialogue.post_uri",
            
            "photo._id",
            "photo.caption",
            "photo.id_post",
            "photo.id_blog",
            "photo.post_uri",
            
            "photo_alt_size._id",
            "photo_alt_size.width",
            "photo_alt_size.height",
            "photo_alt_size.url",
            "photo_alt_size.id_photo",
            "photo_alt_size.id_post",
            "photo_alt_size.id_blog",
            "photo_alt_size.photo_uri",
            "photo_alt_size.local_file_uri",
            "photo_alt_size.is_original_size",
            
            "photo_original_size._id",
            "photo_original_size.width",
            "photo_original_size.height",
            "photo_original_size.url",
            "photo_original_size.id_photo",
            "photo_original_size.id_post",
            "photo_original_size.id_blog",
            "photo_original_size.photo_uri",
            "photo_original_size.local_file_uri",
            "photo_original_size.is_original_size",

            "video_player._id",
            "video_player.width",
            "video_player.embed_code",
            "video_player.id_post",
            "video_player.id_blog",
            "video_player.post_uri",
            
            "tag._id",
            "tag.id_post",
            "tag.id_blog",
            "tag.tag"
  };
  
  static Map<String, String> projectionPostListMap;
  
  static {
    // Built once when the class loads, so both fast queries share the same map instance.
    projectionPostListMap = new HashMap<String, String>();
    for(int i=0; i<columnsPostList.length; i++) {
        // split takes a regex, so the dot is escaped. For example, "photo_alt_size.url" splits
        // into "photo_alt_size" and "url".
        String[] splits = columnsPostList[i].split("\\.");
        if (splits!=null&&splits.length==2) {
            String tableName = splits[0];
            String columnName = splits[1];
            // Key and value are the same string, e.g. "photo.caption as photo__caption". The fast
            // queries pass a null projection, so SQLiteQueryBuilder selects every value in this
            // map, and the map alone sets the cursor's columns.
            projectionPostListMap.put(columnsPostList[i]+" as "+tableName+"__"+columnName, columnsPostList[i]+" as "+tableName+"__"+columnName);
        }
    }
  }
  
    private Cursor queryFast(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, DefaultProvider contentProvider) {
        StringBuilder qBuilder = new StringBuilder();
        
        qBuilder.append("t_post post ");
        // Left joins keep posts that have no child rows, with those columns null. Each extra
        // matching child multiplies the rows. For example, a post with 2 photos, each having one
        // scaled and one original size, and 3 tags gives 2×1×1×3 = 6 rows.
        qBuilder.append("left join t_dialogue dialogue on (dialogue.id_post = post._id) ");
        qBuilder.append("left join t_photo photo on (photo.id_post = post._id) ");
        // The alt-size table is joined twice, split on is_original_size, so a row holds one scaled
        // size and the original side by side. Several scaled sizes per photo repeat the original
        // on each row.
        qBuilder.append("left join t_photo_alt_size photo_alt_size on (photo_alt_size.id_photo = photo._id and photo_alt_size.is_original_size = 0) ");
        qBuilder.append("left join t_photo_alt_size photo_original_size on (photo_original_size.id_photo = photo._id and photo_original_size.is_original_size = 1) ");
        qBuilder.append("left join t_video_player video_player on (video_player.id_post = post._id) ");
        qBuilder.append("left join t_tag tag on (tag.id_post = post._id) ");
        
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(qBuilder.toString());
        qb.setProjectionMap(projectionPostListMap);
        
        SQLiteDatabase db = contentProvider.getDatabaseOpenHelper().getReadableDatabase();
        // Selection and sortOrder must use the join aliases (e.g. "post.blog_name = ?"), not table
        // names. There is no grouping, so the rows keep the join's multiplicity.
        Cursor c = qb.query(db, null, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor on the requesting uri, so a change notified on that uri reaches
        // observers of this cursor.
        c.setNotificationUri(contentProvider.getContext().getContentResolver(), uri);

        return c;

    }
    
/**
 * Columns for the cleanup mode: only the ids and uris needed to locate stored alt-size files and
 * their owners.
 */
public static final String[] columnsAltSizeList = new String[] {

                "photo_alt_size._id",
                "photo_alt_size.id_photo",
                "photo_alt_size.id_post",
                "photo_alt_size.id_blog",
                "photo_alt_size.photo_uri",
                "photo_alt_size.local_file_uri"
  };
  
  /**
   * Filled by the static block below in the same way as projectionPostListMap, e.g.
   * "photo_alt_size.local_file_uri as photo_alt_size__local_file_uri".
   */
  static Map<String, String> projectionAltSizeListMap;
  
  static {
    projectionAltSizeListMap = new HashMap<String, String>();
    for(int i=0; i<columnsAltSizeList.length; i++) {
        String[] splits = columnsAltSizeList[i].split("\\.");
        if (splits!=null&&splits.length==2) {
            String tableName = splits[0];
            String columnName = splits[1];
            projectionAltSizeListMap.put(columnsAltSizeList[i]+" as "+tableName+"__"+columnName, columnsAltSizeList[i]+" as "+tableName+"__"+columnName);
        }
    }
  }  

  private Cursor queryFastAltSizes(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, DefaultProvider contentProvider) {
    StringBuilder qBuilder = new StringBuilder();
    
    qBuilder.append("t_post post ");
    // Inner joins drop posts without photos and photos without matching alt sizes, so each row is
    // one alt size that has a local file.
    qBuilder.append("inner join t_photo photo on (photo.id_post = post._id) ");
    // is_original_size is not tested here, so both scaled and original sizes with a local_file_uri
    // are returned.
    qBuilder.append("inner join t_photo_alt_size photo_alt_size on (photo_alt_size.id_photo = photo._id and photo_alt_size.local_file_uri is not null) ");

    
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    qb.setTables(qBuilder.toString());
    qb.setProjectionMap(projectionAltSizeListMap);
    
    SQLiteDatabase db = contentProvider.getDatabaseOpenHelper().getReadableDatabase();
    // The null projection selects all six aliased columns from projectionAltSizeListMap. Caller
    // selection and sort must refer to the post, photo or photo_alt_size aliases.
    Cursor c = qb.query(db, null, selection, selectionArgs, null, null, sortOrder);
    c.setNotificationUri(contentProvider.getContext().getContentResolver(), uri);

    return c;

}  

}
