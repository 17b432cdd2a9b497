/*
 * Picks which stored sizes of a photo to show for a requested width and height. The factories set
 * the request and call recompute, which scans the photo's alt_sizes once to choose a best fit, a
 * smallest square thumbnail and a smallest non-square size. One static StreamingDrawableManager is
 * shared by every holder.
 */
package com.melmefen.imagereader.content.impl;

import com.melmefen.imagereader.utils.StreamingDrawableManager;

import java.util.List;

public class TumblrPictureHolder {
	private static final boolean DEBUG=false;
	static final String TAG=TumblrPictureHolder.class.getSimpleName();
	
	static StreamingDrawableManager manager=new StreamingDrawableManager();
    TumblrPost post;
	TumblrPhoto photo;
	TumblrPhotoAltSize original;
	TumblrPhotoAltSize squareThumb;
	TumblrPhotoAltSize bestFit;
	int prefwidth;
	int prefheight;
	TumblrPhotoAltSize lowRes;
	
	public static TumblrPictureHolder newThumbnail(TumblrPost post,TumblrPhoto photo,String source) {
		// Thumbnails request 75x75, so a 75x75 size, if present, is chosen as an exact match.
		TumblrPictureHolder tph=new TumblrPictureHolder(post,photo,75,75);
		tph.recompute(source);
		return tph;
	}
	
	public static TumblrPictureHolder newOriginal(TumblrPost post,TumblrPhoto photo,String source) {
		// -1 makes recompute return early, so only original is set and getBestFit returns null.
		TumblrPictureHolder tph=new TumblrPictureHolder(post,photo,-1,-1);
		tph.recompute(source);
		return tph;
	}

	public static TumblrPictureHolder newFit(TumblrPost post,TumblrPhoto photo,int preferredWidth, int preferredHeight,String source) {
		TumblrPictureHolder tph=new TumblrPictureHolder(post,photo,preferredWidth,preferredHeight);
		tph.recompute(source);
		return tph;
	}
	
	/**
	 * Create a holder object which picks among the available sizes of a photo
	 * @param post
	 * @param photo
	 * @param prefwidth
	 * @param prefheight
	 */
	private TumblrPictureHolder(TumblrPost post,TumblrPhoto photo,int prefwidth, int prefheight) {
		this.photo=photo;
		this.prefwidth=prefwidth;
		this.prefheight=prefheight;
		this.post=post;
	}

	/**
	 * This does not rerun the selection; call recompute afterwards, or bestFit still reflects the
	 * old size.
	 */
	public void resize(int prefwidth, int prefheight) {
		this.prefwidth=prefwidth;
		this.prefheight=prefheight;
	}
	
	public void recompute(String source) {		
		original=photo.original_size;
		squareThumb=null;
		bestFit=null;
		lowRes=null;
		
		//find the largest available size fitting the preferred area
		if (prefwidth==-1 || prefheight==-1) {
			//original size means no sizes...
			return;
		}
		int currentmaxwidth=0; 
		// Square and non-square sizes share this minimum, so a size only wins if it is below 500
		// and narrower than every earlier size of either kind.
		int currentminwidth=500;
		// For a 100x100 request the limit is 15000 pixels: a 120x120 size (14400) can become the
		// fit, but a 125x125 size (15625) cannot.
		float prefarea=prefwidth*prefheight*1.5f;

		int count=photo.alt_sizes!=null ? photo.alt_sizes.size() : 0;
		int exactsize=-1;
		List<TumblrPhotoAltSize> altsizes=photo.alt_sizes;

		if (altsizes!= null && count > 0) {
			for (int i = 0; i < count; ++i) {
				TumblrPhotoAltSize altsize = altsizes.get(i);
				int altsizewidth=altsize.width;
				int altsizeheight=altsize.height;
				if (altsizewidth==altsizeheight) {
					if (altsizewidth<currentminwidth) {
						currentminwidth=altsizewidth;
						squareThumb=altsize;
					}
				} else {
					if (altsizewidth<currentminwidth) {
						currentminwidth=altsizewidth;
						lowRes=altsize;
					}
				}
				// After an exact match, the area rule cannot replace bestFit with a wider size
				// that comes later.
				if (exactsize<0 && altsizewidth > currentmaxwidth && altsizewidth*altsizeheight< prefarea) {
					currentmaxwidth = altsizewidth;
					bestFit=altsize;
				}
				if (altsizewidth==prefwidth && altsizeheight==prefheight) {
					bestFit=altsize;
					exactsize=i;
				}
			}
		}
	
	}

	public static StreamingDrawableManager getDrawableManager() {
		return manager;
	}

	public TumblrPhotoAltSize getBestFit() {
		return bestFit;
	}
	
}
