package com.melmefen.imagereader.content.impl;

/**
 * Status codes and bundle keys used to notify the UI about a running job.
 */
public class DownloadStatus {

	/**
	 * <p>
	 * Bundles items used for communicating status between thread and UI components
	 */
	public static final String BUNDLE_ITEM_ITEM 					= "item";
	public static final String BUNDLE_ITEM_DOWNLOAD_JOB				= "targetDownloadJob";
	
	public static final String BUNDLE_ITEM_HTTP_URL 				= "httpUrl";
	public static final String BUNDLE_ITEM_BLOG_IDENTIFIER 			= "blogIdentifier";
	public static final String BUNDLE_ITEM_BLOG_SHORT_NAME 			= "blogShortName";
	public static final String BUNDLE_ITEM_UNIQUE_MESSAGE_ID 		= "uniqueMessageId";
	public static final String BUNDLE_ITEM_RESULT_RECEIVER 			= "resultReceiver";
	public static final String BUNDLE_ITEM_COUNT					= "itemCount";
	public static final String BUNDLE_ITEM_END						= "end";
	
	public static final String BUNDLE_ITEM_POSTS_OFFSET				= "postsOffset";
	public static final String BUNDLE_ITEM_POSTS_LIMIT				= "postsLimit";
	
	public static final String BUNDLE_ITEM_EVENT 					= "event";
	public static final String BUNDLE_ITEM_ITEM_URI 				= "itemUri";
	
	public static final String BUNDLE_ITEM_PROGRESS					= "progress";
	/**
	 * Download from TUmblr service started properly
	 */
	public static final int PROCESS_STARTED = 2;
	/**
	 * A list is complete i.e. all bundles were retrieved or the final empty bundle was found
	 */
	public static final int LIST_COMPLETED = 3;
	/**
	 * an item found i.e. a tumblr post
	 */
	public static final int ITEM_FOUND = 4;
	/**
	 * the tumblr post description has been analyzed and all item have been found 
	 */
	public static final int ITEM_RSS_NODES_FOUND = 5;
	/**
	 * Download from Tumblr started
	 */
	public static final int DOWNLOAD_STARTED = 6;
	/**
	 * <p>
	 * Download from Tumblr reached completion with a valid data bundle
	 */
	public static final int DOWNLOAD_RSS_COMPLETED = 7;
	/**
	 * <p>
	 * Download from Tumblr service completed with no data bundle
	 */
	public static final int DOWNLOAD_FAILED = 8;
	/**
	 * Post analysis is complete
	 */
	public static final int ITEM_ANALYZE_COMPLETE = 9;
	/**
	 * An item is being analyzed
	 */
	public static final int ITEM_ANALYZING = 10;
	/**
	 * Utility message inform the UI about the process step ANALYZING_EXISTING_ITEM 
	 */
	public static final int ANALYZING_EXISTING_ITEM = 11;
	/**
	 * Utility message inform the UI about the process step ANALYZING_NEW_ITEM 
	 */
	public static final int ANALYZING_NEW_ITEM = 13;
	/**
	 * Utility message inform the UI about the process step ANALYZING_LIST 
	 */
	public static final int ANALYZING_LIST = 12;
	/**
	 * A list of duplicates is being built for an item
	 */
	public static final int BUILDING_DUPLICATES_LIST = 14;
	/**
	 * Changes to a post or related items have been saved
	 */
	public static final int ITEM_CHANGES_SAVED = 15;
	/**
	 * Status sent to UI before beginning a download operation on an image file
	 */
	public static final int IMAGE_IS_BEING_DOWNLOADED = 16;
	/**
	 * Image is being saved to the drive
	 */
	public static final int IMAGE_IS_BEING_SAVED_TO_DRIVE = 17;
	/**
	 * Image download failed
	 */
	public static final int IMAGE_DOWNLOAD_ERROR = 18;
	/**
	 * pictures download is complete. Here to notify UI so that the progress indicator can disappear
	 */
	public static final int IMAGE_SAVED_END = 19;
	/**
	 * Image download completed successfully
	 */
	public static final int IMAGE_SAVED_SUCCESS = 20;
	/**
	 * Image was saved unsuccessfully
	 */
	public static final int IMAGE_SAVED_ERROR = 21;
	/**
	 * Changes to a post or related items are being saved
	 */
	public static final int SAVING_ITEM_CHANGES = 22;

	/**
	 * The initialization API was started for the current blog
	 */
	public static final int API_INIT_BLOG_START = 23;
	/**
	 * Status showing completion of init api without any error
	 */
	public static final int API_INIT_COMPLETE = 24;
	/**
	 * Status showing source of data was unavailable for use because network was disconnected
	 */
	public static final int API_INIT_NO_NETWORK = 25;
	/**
	 * The specified blog cannot be retrieved from the server
	 */
	public static final int API_INIT_NOT_FOUND = 26;
	/**
	 * Status showing completion of initialization api without finding anything new 
	 */
	public static final int API_INIT_NO_NEW_POSTS = 27;
	/**
	 * New post has been found 
	 */
	public static final int API_INIT_NEW_POST = 28;
	/**
	 * Status on state completion showing that some new post have been found at location
	 */
	public static final int API_INIT_NEW_POSTS_AVAILABLE = 29;
	/**
	 * Completion state showing that initialization was not needed
	 */
	public static final int API_INIT_NOT_NEEDED = 30;

	/**
	 * Status stating completion of the initialization of the blog with the information downloaded from server
	 */
	public static final int API_INIT_BLOG_COMPLETE = 31;


	/**
	 * The update of an initialized API has started
	 */
	public static final int API_UPDATE_BLOG_START = 32;
	/**
	 * Status showing completion of update api without any error
	 */
	public static final int API_UPDATE_COMPLETE = 33;
	/**
	 * Status showing source of data was unavailable for use because network was disconnected
	 */
	public static final int API_UPDATE_NO_NETWORK = 34;
	/**
	 * The specified blog cannot be retrieved from the server
	 */
	public static final int API_UPDATE_NOT_FOUND = 35;
	/**
	 * Status showing completion of update api without finding anything new 
	 */
	public static final int API_UPDATE_NO_NEW_POSTS = 36;
	/**
	 * New post has been found 
	 */
	public static final int API_UPDATE_NEW_POST = 37;
	/**
	 * Status on state completion showing that some new post have been found at location
	 */
	public static final int API_UPDATE_NEW_POSTS_AVAILABLE = 38;
	/**
	 * A post has been updated i.e. it was already in the data base but has changed at the source and is reloaded
	 */
	public static final int API_UPDATE_UPDATED_POST = 39;
	/**
	 * The api completed and updated posts are available to save into database
	 */
	public static final int API_UPDATE_UPDATED_POSTS_AVAILABLE = 40;
	/**
	 * Completion state showing that update was not needed
	 */
	public static final int API_UPDATE_NOT_NEEDED = 41;
	
	/**
	 * Status stating completion of the update of the blog with the information downloaded from server
	 */
	public static final int API_UPDATE_BLOG_COMPLETE = 42;

	/**
	 * Status for initialization operations completed
	 */
	public static final int SOURCE_AVAILABLE = 1;
	/**
	 * Status showing thet a data source was not available for running the initialization step.
	 */
	public static final int SOURCE_UNAVAILABLE = 0;

}
