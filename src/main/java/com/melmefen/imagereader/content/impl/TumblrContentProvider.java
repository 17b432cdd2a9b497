/*
 * Content provider base that routes each content URI to a table-specific provider and supplies the
 * database settings. The constructor fills a ProviderSwitcher, bound to the given authority, with
 * list and item provider pairs: the list pattern ends in a path segment, and the item pattern adds
 * "/#" but shares the list's MIME path. Child tables nest under their parent's ids, so posts sit
 * under a blog id and alt sizes under a photo id. The database name comes from the configuration,
 * and the create and upgrade scripts are built from string resources through the query factory.
 */
package com.melmefen.imagereader.content.impl;

import android.database.sqlite.SQLiteDatabase;

import com.melmefen.imagereader.ImageReaderConfig;
import com.melmefen.imagereader.R;
import com.melmefen.imagereader.content.libs.DefaultProvider;
import com.melmefen.imagereader.content.libs.ProviderSwitcher;

public abstract class TumblrContentProvider extends DefaultProvider {

	private String authority;
	/**
	 * Built once in the constructor and returned by getProviderSwitcher, so every provider must be
	 * registered before the first request is routed.
	 */
	private ProviderSwitcher providerSwitcher;
	
	public TumblrContentProvider(String authority) {
		this.authority = authority;
        providerSwitcher = new ProviderSwitcher(authority);
        // The list form uses MIME_DIR and the bare path; the item form on the next line adds "/#"
        // for the row id and uses MIME_ITEM.
        providerSwitcher.addProvider(new AltSizeAccessListProvider(AltSizeAccessHistory.CONTENT_URI_PATH, AltSizeAccessHistory.CONTENT_URI_PATH, MIME_DIR + AltSizeAccessHistory.MIME_ITEM_TYPE));
        providerSwitcher.addProvider(new AltSizeAccessProvider(AltSizeAccessHistory.CONTENT_URI_PATH+"/#", AltSizeAccessHistory.CONTENT_URI_PATH, MIME_ITEM + AltSizeAccessHistory.MIME_ITEM_TYPE));

        // Blog paths are the root that every later pattern nests under.
        providerSwitcher.addProvider(new TumblrBlogListProvider("tumblrblog", "tumblrblog", MIME_DIR + TumblrBlog.MIME_ITEM_TYPE));
        providerSwitcher.addProvider(new TumblrBlogProvider("tumblrblog/#", "tumblrblog", MIME_ITEM + TumblrBlog.MIME_ITEM_TYPE));

        // The item provider reuses the list's MIME path, "tumblrblog/#/tumblrpost", without the
        // trailing row id; the pairs below follow the same rule.
        providerSwitcher.addProvider(new TumblrPostListProvider("tumblrblog/#/tumblrpost", "tumblrblog/#/tumblrpost", MIME_DIR + TumblrPost.MIME_ITEM_TYPE));
        providerSwitcher.addProvider(new TumblrPostProvider("tumblrblog/#/tumblrpost/#", "tumblrblog/#/tumblrpost", MIME_ITEM + TumblrPost.MIME_ITEM_TYPE));
        
        providerSwitcher.addProvider(new TumblrTagListProvider("tumblrblog/#/tumblrpost/#/tumblrtag", "tumblrblog/#/tumblrpost/#/tumblrtag", MIME_DIR + TumblrTag.MIME_ITEM_TYPE));
        providerSwitcher.addProvider(new TumblrTagProvider("tumblrblog/#/tumblrpost/#/tumblrtag/#", "tumblrblog/#/tumblrpost/#/tumblrtag", MIME_ITEM + TumblrTag.MIME_ITEM_TYPE));
        
        providerSwitcher.addProvider(new TumblrPhotoListProvider("tumblrblog/#/tumblrpost/#/tumblrphoto", "tumblrblog/#/tumblrpost/#/tumblrphoto", MIME_DIR + TumblrPhoto.MIME_ITEM_TYPE));
        providerSwitcher.addProvider(new TumblrPhotoProvider("tumblrblog/#/tumblrpost/#/tumblrphoto/#", "tumblrblog/#/tumblrpost/#/tumblrphoto", MIME_ITEM + TumblrPhoto.MIME_ITEM_TYPE));
        
        // Deepest nesting: blog id, then post id, then photo id, then alt-size id.
        providerSwitcher.addProvider(new TumblrPhotoAltSizeListProvider("tumblrblog/#/tumblrpost/#/tumblrphoto/#/tumblrphotoaltsize", "tumblrblog/#/tumblrpost/#/tumblrphoto/#/tumblrphotoaltsize", MIME_DIR + TumblrPhotoAltSize.MIME_ITEM_TYPE));
        providerSwitcher.addProvider(new TumblrPhotoAltSizeProvider("tumblrblog/#/tumblrpost/#/tumblrphoto/#/tumblrphotoaltsize/#", "tumblrblog/#/tumblrpost/#/tumblrphoto/#/tumblrphotoaltsize", MIME_ITEM + TumblrPhotoAltSize.MIME_ITEM_TYPE));

        providerSwitcher.addProvider(new TumblrDialogueListProvider("tumblrblog/#/tumblrpost/#/tumblrdialogue", "tumblrblog/#/tumblrpost/#/tumblrdialogue", MIME_DIR + TumblrDialogue.MIME_ITEM_TYPE));
        providerSwitcher.addProvider(new TumblrDialogueProvider("tumblrblog/#/tumblrpost/#/tumblrdialogue/#", "tumblrblog/#/tumblrpost/#/tumblrdialogue", MIME_ITEM + TumblrDialogue.MIME_ITEM_TYPE));
        
        providerSwitcher.addProvider(new TumblrVideoPlayerListProvider("tumblrblog/#/tumblrpost/#/tumblrvideoplayer", "tumblrblog/#/tumblrpost/#/tumblrvideoplayer", MIME_DIR + TumblrVideoPlayer.MIME_ITEM_TYPE));
        providerSwitcher.addProvider(new TumblrVideoPlayerProvider("tumblrblog/#/tumblrpost/#/tumblrvideoplayer/#", "tumblrblog/#/tumblrpost/#/tumblrvideoplayer", MIME_ITEM + TumblrVideoPlayer.MIME_ITEM_TYPE));
	}
	
	@Override
	public SQLiteDatabase.CursorFactory getCursorFactory() {
		return null;
	}

	@Override
	public String getDatabaseName() {
		return ImageReaderConfig.getInstance().getConfigurator().getConfigDatabaseName();
	}

	@Override
	public int getDatabaseVersion() {
		return 32;
	}

	@Override
	public ProviderSwitcher getProviderSwitcher() {
		return providerSwitcher;
	}

	@Override
	protected String getCreateDatabaseFullScript() {
		return getQueryFactory().buildQuery(R.string.db_create, getContext());
	}

	@Override
	protected String getUpgradeDatabaseFullScript(int fromVersion,
			int toVersion) {
		// fromVersion and toVersion are not used; every upgrade gets the same db_update script.
		return getQueryFactory().buildQuery(R.string.db_update, getContext());		
	}


}
