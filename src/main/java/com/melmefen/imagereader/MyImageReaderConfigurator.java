/*
 * Supplies the app's values to the shared image reader code. Names, authorities, database name,
 * keys and texts come from string and boolean resources, while layout, view and drawable ids are
 * returned directly. The context given to the constructor serves the getters that take no context,
 * and methods with a context parameter use the one they receive. Share texts are built by
 * formatting a resource with other getters, such as getAppName or getConfigBlogName.
 */
package com.melmefen.imagereader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melmefen.imagereader.client.notice.NoticeActivity;
import com.melmefen.imagereader.service.TumblrDownloadIntentService;

/**
 * The app's configurator: its values come from res/values/config.xml.
 */
public class MyImageReaderConfigurator extends ImageReaderConfigurator {

    /**
     * Read by every getter without a context parameter; the application passes its base context
     * here before its content providers ask for their authorities.
     */
    private final Context context;

    public MyImageReaderConfigurator(Context context) {
        this.context = context;
    }

    @Override
    public String getAppName(Context context) {
        return context.getString(R.string.app_name);
    }

    @Override
    public boolean isOnMarket() {
        // Read from a boolean resource, so the value can differ between resource configurations
        // without code changes.
        return context.getResources().getBoolean(R.bool.on_market);
    }

    @Override
    public int getLandingPageFragmentLayoutId() {
        return R.layout.landingpagefragment;
    }

    @Override
    public int getLandingPageBackgroundImageViewId() {
        return R.id.landingPageBackground;
    }

    @Override
    public Intent getStartNoticeIntent(Context context) {
        return new Intent(context, NoticeActivity.class);
    }

    @Override
    public Intent getStartPreferencesIntent(Context context) {
        return new Intent(context, MyPreferencesActivity.class);
    }

    @Override
    public String getConfigDefaultPictureFolder() {
        return context.getString(R.string.config_default_picture_folder);
    }

    @Override
    public String getCachedFilesContentProviderAuthority() {
        // The authority of the cached files provider; MyCachedFilesContentProvider reads it in its
        // constructor, so it must be available as soon as the configurator exists.
        return context.getString(R.string.config_cached_files_authority);
    }

    @Override
    public Class<?> getDownloadIntentServiceClass() {
        // The same service class is returned here and for the notification service, so both roles
        // are handled by TumblrDownloadIntentService.
        return TumblrDownloadIntentService.class;
    }

    @Override
    public Class<?> getDownloadNotificationIntentServiceClass() {
        return TumblrDownloadIntentService.class;
    }

    @Override
    public String getPageShareText(Context context, Uri imagePath) {
        // The image Uri is a format argument, so the resource text receives its string form.
        return context.getString(R.string.pageShareText, imagePath);
    }

    @Override
    public String getBlogShareText(Context context) {
        // Uses the configured blog name, read through the stored context rather than the one
        // passed in.
        return context.getString(R.string.blogShareText, getConfigBlogName());
    }

    @Override
    public String getPageShareTitle(Context context, Uri pageUri) {
        return context.getString(R.string.pageShareTitle, getAppName(context));
    }

    @Override
    public String getBlogShareTitle(Context context) {
        return context.getString(R.string.blogShareTitle, getAppName(context));
    }

    @Override
    public int getDownloadNotificationIconResId() {
        return R.drawable.ic_launcher;
    }

    @Override
    public String getConfigBlogName() {
        return context.getString(R.string.config_blog_name);
    }

    @Override
    public String getConfigBlogShortName() {
        return context.getString(R.string.config_blog_short_name);
    }

    @Override
    public String getContentProviderAuthority() {
        return context.getString(R.string.config_content_authority);
    }

    @Override
    public String getConfigDatabaseName() {
        return context.getString(R.string.config_database_name);
    }

    @Override
    public String getConfigApiKey() {
        return context.getString(R.string.config_api_key);
    }

    @Override
    public String getAppUnitId() {
        return context.getString(R.string.config_ad_unit_id);
    }

    @Override
    public String getAppShareTitle(Context context) {
        return context.getString(R.string.appShareTitle, getAppName(context));
    }

    @Override
    public String getAppShareText(Context context) {
        // The package name is passed as the second format argument, after the app name.
        return context.getString(R.string.appShareText, getAppName(context), context.getPackageName());
    }
}
