package com.melmefen.imagereader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Configures the image reader for consumption.
 *
 * Must be implemented in order for image reader the work properly.
 */
public abstract class ImageReaderConfigurator {

    /**
     * Gets the application display name for user display.
     *
     * @param context Context used to access resources.
     * @return Application display name.
     */
    public abstract String getAppName(Context context);

    /**
     * Gets a indication whether the application is on Google market.
     *
     * @return True if on the market, false otherwise.
     */
    public abstract boolean isOnMarket();

    /**
     * Gets the fragment layout resource id for the landing page.
     * Note: The landing page fragment must contain an ImageView to display the current portion of
     * the blog background. The id of the image view is declared @see {@link #getLandingPageBackgroundImageViewId()}.
     *
     * @return
     */
    public abstract int getLandingPageFragmentLayoutId();

    /**
     * Gets the image view resource id for the landing page image display.
     *
     * @return
     */
    public abstract int getLandingPageBackgroundImageViewId();

    /**
     * Gets the Intent to start the activity that displays the banner and notice to users
     * if the last version of the app was different from the current version.
     *
     * @return An intent to start banner and notice activity.
     * @param context
     */
    public abstract Intent getStartNoticeIntent(Context context);

    /**
     * Gets the Intent to start the activity that displays the preferences when the user
     * peroforms a long-click on the application name (as set in the actionbar).
     *
     * @param context
     *
     * @return Intent to start the preferences activity.
     */
    public abstract Intent getStartPreferencesIntent(Context context);

    /**
     * Gets the default picture folder.
     * This is the folder that will be used when no preference is set.
     * @return
     */
    public abstract String getConfigDefaultPictureFolder();

    /**
     * Gets the caching content provider authority.
     *
     * @return Caching content provider authority.
     */
    public abstract String getCachedFilesContentProviderAuthority();

    /**
     * Gets the download intent service class.
     *
     * @return The class of the download intent service.
     */
    public abstract Class<?> getDownloadIntentServiceClass();

    /**
     * Gets the download notification intent service class.
     *
     * @return The class of the download notification intent service.
     */
    public abstract Class<?> getDownloadNotificationIntentServiceClass();

    /**
     * Gets what is prepended to the path of the image when sharing is performed.
     *
     * @param context The context used for string resources.
     * @param imagePath The path of the image that the user is sharing.
     *
     * @return String to append to image's path in the sharing flow.
     */
    public abstract String getPageShareText(Context context, Uri imagePath);

    /**
     * Gets what is prepended to the path of the blog when sharing is performed.
     *
     * @param context The context used for string resources.
     *
     * @return String to append to image's path in the sharing flow.
     */
    public abstract String getBlogShareText(Context context);

    /**
     * Gets the chooser text for sharing image's path.
     *
     * @param context
     *
     * @return Title to show when sharing an image's path.
     */
    public abstract String getPageShareTitle(Context context, Uri pageUri);

    /**
     * Gets the chooser text for sharing the blog.
     *
     * @param context
     *
     * @return Title to show when sharing the blog.
     */
    public abstract String getBlogShareTitle(Context context);

    /**
     * Gets the resource id of the image representing the icon for the download notification.
     *
     * @return Integer id, valid resource from res/drawable
     */
    public abstract int getDownloadNotificationIconResId();

    /**
     * Gets the tumblr blog name being displayed in the app.
     *
     * @return Blog name.
     */
    public abstract String getConfigBlogName();

    /**
     * Gets the tumblr blog name.
     * @return
     */
    public abstract String getConfigBlogShortName();

    /**
     * Gets the content provider authority.
     *
     * @return Content provider authority.
     */
    public abstract String getContentProviderAuthority();

    /**
     * Gets the database name to use as the caching database.
     *
     * @return Name of the caching database.
     */
    public abstract String getConfigDatabaseName();

    /**
     * Gets the api key to be used for querying Tumblr.
     *
     * @return Api key string for Tumblr.
     */
    public abstract String getConfigApiKey();

    /**
     * Gets the ad unit id to associate to ad views.
     *
     * @return Ad unit id.
     */
    public abstract String getAppUnitId();

    /**
     * Gets the title used in application sharing.
     * @param context
     * @return
     */
    public abstract String getAppShareTitle(Context context);
    /**
     * Gets the text used in application sharing.
     *
     * @param context
     * @return
     */
    public abstract String getAppShareText(Context context);

    /**
     * Gets an indication whether ads are active in Reader.
     * By default ads are shown.
     *
     * @return True if ads active, false otherwise.
     */
    public boolean isAdsActive() {
        return true;
    }

    /**
     * Gets the Google Analytics property id for the app.
     *
     * @return Google Analytics property id.
     */
    public String getGoogleAnalyticsPropertyId() {
        return "UA-XXXXXXXX-X";
    }

    /**
     * Gets the link for the user to view the blog on Covery.
     * If Covery is installed the link opens the blog on the Covery app.
     * If Covery is not installed then the link opens to the Google Play store page for Covery.
     *
     * @return The link.
     */
    public String getViewOnCoveryLink(Context context){
        boolean isAppInstalled =  true;
        try
        {
            context.getPackageManager().getApplicationInfo("com.melmefen.covery", 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            isAppInstalled =  false;
        }

        String viewOnCoveryLink = !isAppInstalled ?
                "https://play.google.com/store/apps/details?id=com.melmefen.covery" :
                "covery://covery.example/covery/blog/" + getConfigBlogShortName() + ".tumblr.com";

        return  viewOnCoveryLink;
    }
}
