package com.melmefen.imagereader.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.melmefen.imagereader.content.impl.TumblrPhoto;
import com.melmefen.imagereader.content.impl.TumblrPhotoAltSize;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class TumblrImageManager
 * Keeps various maps describing the state of registered photos.
 * Used for fast accessing and lookup. Computes downsized picture sizes.
 */
@SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
public class TumblrImageManager {

    //TODO : get rid of null maps
    private final static String TAG = "TumblrImageManager";
    private static final boolean DEBUG = false;

    @SuppressWarnings("WeakerAccess,PointlessBooleanExpression")
	  //flags used to pick which alt size best matches a certain pixel size
    public static final int FLAG_BEST_FIT = 2;
    public static final int FLAG_LOWRES = 3;
    public static final int FLAG_ORIGINAL = 0;
    public static final int FLAG_SQUARE = 1;

    // contains() and the maps below go by TumblrPhoto's equals and hashCode, so equal photos share
    // one entry.
    List<TumblrPhoto> photos = new ArrayList<TumblrPhoto>();
    Map<TumblrPhoto, Boolean> shouldDisplayProgressBar = new HashMap<TumblrPhoto, Boolean>();
    Map<TumblrPhoto, Uri> uriToDisplayInCarousel = new HashMap<TumblrPhoto, Uri>();
    Map<TumblrPhoto, Uri> uriToDisplayInGallery = new HashMap<TumblrPhoto, Uri>();
    Map<TumblrPhoto, TumblrPhotoAltSize> computedBestFitInCarousel = new HashMap<TumblrPhoto, TumblrPhotoAltSize>();
    Map<TumblrPhoto, TumblrPhotoAltSize> computedBestFitInGallery = new HashMap<TumblrPhoto, TumblrPhotoAltSize>();
    Map<TumblrPhoto, Boolean> carouselImageReady = new HashMap<TumblrPhoto, Boolean>();
    Map<TumblrPhoto, Boolean> galleryImageReady = new HashMap<TumblrPhoto, Boolean>();
    Map<TumblrPhoto, Boolean> originalImageReady = new HashMap<TumblrPhoto, Boolean>();
    Map<TumblrPhoto, Boolean> carouselImageDownloadNeeded = new HashMap<TumblrPhoto, Boolean>();
    Map<TumblrPhoto, Boolean> galleryImageDownloadNeeded = new HashMap<TumblrPhoto, Boolean>();
    Map<TumblrPhoto, Boolean> originalImageDownloadNeeded = new HashMap<TumblrPhoto, Boolean>();
    Map<Uri, SoftReference<Bitmap>> bitmapCache = new HashMap<Uri, SoftReference<Bitmap>>();

    // Only the first registration of a photo computes its sizes. Later calls with other dimensions
    // change nothing; recompute does that. The carousel takes the best fit, which may be null. The
    // gallery takes FLAG_ORIGINAL, which always yields the photo's original size.
    public void registerTumblrPhoto(TumblrPhoto photo, int galleryWidth, int galleryHeight, int carouselWidth, int carouselHeight) {
        if (!photos.contains(photo)) {
            photos.add(photo);
            computedBestFitInCarousel.put(photo, getAltSize(photo, carouselWidth, carouselHeight, FLAG_BEST_FIT));
            computedBestFitInGallery.put(photo, getAltSize(photo, galleryWidth, galleryHeight, FLAG_ORIGINAL));
        }
    }

    // This refreshes computed sizes only. Ready flags and display URIs keep their old values until
    // handlePhoto runs again for each photo.
    public void recompute(int galleryWidth, int galleryHeight, int carouselWidth, int carouselHeight) {
        for (TumblrPhoto photo : photos) {
            computedBestFitInCarousel.put(photo, getAltSize(photo, carouselWidth, carouselHeight, FLAG_BEST_FIT));
            computedBestFitInGallery.put(photo, getAltSize(photo, galleryWidth, galleryHeight, FLAG_ORIGINAL));
        }
    }

    /**
     * Registers the photo and checks, for the carousel, gallery and original sizes,
     * whether the image is available in cache or on storage.
     * At each call of handlePhoto(), updates ready and download needed Maps, to reflect state of picture.
     *
     * @param context the app context (with or without activity).
     * @param photo   photo to load
     */
    public void handlePhoto(Context context, TumblrPhoto photo, int galleryWidth, int galleryHeight, int carouselWidth, int carouselHeight) {
        registerTumblrPhoto(photo, galleryWidth, galleryHeight, carouselWidth, carouselHeight);
        //available means either retrievable from cache (bitmapCache.get(Uri) != null)
        //       or (re-)installable from local file previously downloaded.
        TumblrPhotoAltSize computedAltSize;
        Uri altSizeUri;

        boolean carouselIsReady = false;
        boolean galleryImageIsReady = false;
        boolean originalImageIsReady = false;

        boolean needDownloadInCarousel = false;
        boolean needDownloadInGallery = false;
        boolean needDownloadOriginal = false;

        computedAltSize = computedBestFitInCarousel.get(photo);

        // no alt size fits the carousel: it is downloaded like a size without a file
        altSizeUri = computedAltSize != null ? computedAltSize.getLocal_file_uri() : null;
        if (altSizeUri != null) {
            SoftReference<Bitmap> softReference = bitmapCache.get(altSizeUri);

            //is file in cache ? In that case no need for additional check on storage
            if (softReference != null && softReference.get() != null && !softReference.get().isRecycled()) {
                uriToDisplayInCarousel.put(photo, altSizeUri);
                carouselIsReady = true;
            }
            else { //cache search failed => search in file storage
                boolean isOnSD = isFileOnSdCard(context, altSizeUri);
                if (isOnSD) {
                    uriToDisplayInCarousel.put(photo, altSizeUri);
                    carouselIsReady = true;
                }
                else { //file is neither in cache nor on storage. download is required (either original or alt_size)
                    needDownloadInCarousel = true;
                }
            }
        }
        else //no need to checkif file is in cache or on storage => we need to download it
            needDownloadInCarousel = true;

        computedAltSize = computedBestFitInGallery.get(photo);
        altSizeUri = computedAltSize.getLocal_file_uri();
        // Kept apart because altSizeUri is reused for the original below, and the fallbacks need
        // the gallery URI.
        Uri galleryAltSizeUri = altSizeUri;
        if (altSizeUri != null) {
            SoftReference<Bitmap> softReference = bitmapCache.get(altSizeUri);

            //is file in cache ? in which case, no need for additional check on storage
            if (softReference != null && softReference.get() != null && !softReference.get().isRecycled()) {
                uriToDisplayInGallery.put(photo, altSizeUri);
                galleryImageIsReady = true;
            }
            else { //cache search failed : check if file is on storage.
                boolean isFileOnSdCard = isFileOnSdCard(context, altSizeUri);
                if (isFileOnSdCard) {
                    uriToDisplayInGallery.put(photo, altSizeUri);
                    galleryImageIsReady = true;
                }
                else { //file is neither in cache nor on storage. download is required (either original or alt_size)
                    needDownloadInGallery = true;

                }
            }
        }
        else { //no need to check if file is in cache or on storage => we need to download it
            needDownloadInGallery = true;
        }

        //check in cache
        computedAltSize = photo.getOriginal_size();
        altSizeUri = computedAltSize.getLocal_file_uri();
        if (altSizeUri != null) {
            SoftReference<Bitmap> softReference = bitmapCache.get(altSizeUri);
            //ok file is in cache
            if (softReference != null && softReference.get() != null && !softReference.get().isRecycled()) {
                // The original shares the gallery display slot with the gallery size. When both
                // are ready, this later put is the one that stays.
                uriToDisplayInGallery.put(photo, altSizeUri);
                originalImageIsReady = true;
            }
            else { //cache search failed : check if file is on storage.
                boolean isFileOnSdCard = isFileOnSdCard(context, altSizeUri);
                if (isFileOnSdCard) { //uri is pointing to a valid file on sd.
                    uriToDisplayInGallery.put(photo, altSizeUri);
                    originalImageIsReady = true;
                }
                else { //file is neither in cache nor on storage. download is required (either original or alt_size)
                    needDownloadOriginal = true;

                }
            }
        }
        else { //no need to check if file is in cache or on storage => we need to download it
            needDownloadOriginal = true;
        }

        //EXCEPTIONS
        //   EXCEPTION 1 : in case carousel download is needed but image may be still in memory / on storage
        if (!carouselIsReady && needDownloadInCarousel) {
            if (originalImageIsReady || galleryImageIsReady) {
                // if carousel has not been ready for display but others have
                // in that case use ready image and make so that carousel will diplay it.
                if (galleryImageIsReady) {
                    uriToDisplayInCarousel.put(photo, galleryAltSizeUri);
                }
                else if (originalImageIsReady) {
                    uriToDisplayInCarousel.put(photo, photo.getOriginal_size().getLocal_file_uri());
                }
            }
        }
        //EXCEPTION 2 : in case the original image is not available but a smaller one is :
        if (!originalImageIsReady && needDownloadOriginal) {
            if (galleryImageIsReady) {
                uriToDisplayInGallery.put(photo, galleryAltSizeUri);
            }
            else if (carouselIsReady) {
                uriToDisplayInGallery.put(photo, computedBestFitInCarousel.get(photo).getLocal_file_uri());
            }
        }

        //update all the map with the result of our analysis
        carouselImageReady.put(photo, carouselIsReady);
        galleryImageReady.put(photo, galleryImageIsReady);
        originalImageReady.put(photo, originalImageIsReady);

        carouselImageDownloadNeeded.put(photo, needDownloadInCarousel);
        galleryImageDownloadNeeded.put(photo, needDownloadInGallery);
        originalImageDownloadNeeded.put(photo, needDownloadOriginal);
    }

    // True only when the URI opens through the content resolver and its stream closes without
    // error. Any URI the resolver accepts can pass, not only files on an SD card.
    private boolean isFileOnSdCard(Context c, Uri altSizeUri) {
        boolean couldNotFoundFile = true;
        try {
            InputStream fis = c.getContentResolver().openInputStream(altSizeUri);
            try {
                fis.close();
                couldNotFoundFile = false; //no error during opening : file is valid.
            }
            catch (IOException e) {
                //file can't be closed : invalid.
            }
        }
        catch (FileNotFoundException e1) {
            //file can't be found : invalid.
        }
        return !couldNotFoundFile;
    }

    /**
     * Return the AltSize matching the requested size and type for a photo
     *
     * @param photo      the photo to inspect
     * @param maxwidth   the maximum width request
     * @param maxheight  the maximum height request
     * @param returntype the kind of picture required : can be FLAG_ORIGINAL, FLAG_SQUARE, FLAG_BEST_FIT and FLAG_LOWRES
     * @return the best matching alt size
     * @see #FLAG_BEST_FIT
     * @see #FLAG_ORIGINAL
     * @see #FLAG_LOWRES
     * @see #FLAG_SQUARE
     */
    private TumblrPhotoAltSize getAltSize(TumblrPhoto photo, int maxwidth, int maxheight, int returntype) {
        // Defaults to the original size. It is returned unchanged when either limit is -1,
        // whatever the flag.
        TumblrPhotoAltSize result = photo.getOriginal_size(), temp;
        TumblrPhotoAltSize resultsquare = null, resultfit = null, resultlowres = null;

        if (maxwidth != -1 && maxheight != -1) {
            int currentmaxwidth = 0;
            // One minimum is shared by the square and low-res picks. A size replaces either pick
            // only when it is narrower than every earlier candidate of both kinds. Widths of 500
            // or more are never picked.
            int currentminwidth = 500;
            //pictures up to 1.5 times the requested area are accepted
            // in order to get still high resolution pictures for zoom...
            int minArea = maxwidth * maxheight;
            float prefArea = (float) minArea * 1.5f;
            int exactsize = -1;
            List<TumblrPhotoAltSize> altsizes = photo.getAlt_sizes();
            int altsizescount = altsizes != null ? altsizes.size() : 0;
            int altsizeheight, altsizewidth;

            if (altsizes != null && altsizescount > 0) {
                for (int i = 0; i < altsizescount; i++) {
                    temp = altsizes.get(i);
                    altsizewidth = temp.getWidth();
                    altsizeheight = temp.getHeight();

                    //first stage : square AND low res
                    if (altsizewidth == altsizeheight) {
                        //lowest square
                        if (altsizewidth < currentminwidth) {
                            currentminwidth = altsizewidth;
                            resultsquare = temp;
                        }
                    }
                    else {
                        //lowest resolution
                        if (altsizewidth < currentminwidth) {
                            currentminwidth = altsizewidth;
                            resultlowres = temp;
                        }
                    }

                    //second stage : finding FIT the closest possible to maxwidth/maxheight parameter
                    //if we haven't got any exact size match
                    // -- and this one is wider than the current fit
                    // -- and its area stays below the preferred area
                    if (exactsize < 0 && (altsizewidth > currentmaxwidth && altsizewidth * altsizeheight < prefArea)) {
                        currentmaxwidth = altsizewidth;
                        resultfit = temp;
                    }

                    //an exact size match always wins
                    if (altsizewidth == maxwidth && altsizeheight == maxheight) {
                        resultfit = temp;
                        exactsize = i;
                    }

                }
            }

            // Square, best-fit and low-res results are null when no alt size qualified or when the
            // photo has no alt sizes.
            switch (returntype) {
                case FLAG_ORIGINAL:
                    break;
                case FLAG_SQUARE:
                    result = resultsquare;
                    break;
                case FLAG_BEST_FIT:
                    result = resultfit;
                    break;
                case FLAG_LOWRES:
                    result = resultlowres;
                    break;
                default:
                    result = resultfit;
                    break;
            }
        }

        return result;
    }

}
