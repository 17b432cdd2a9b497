/*
 * Single-method callback for displaying a post, identified by its Uri, in a gallery.
 */
package com.melmefen.imagereader.client.carousel;

import android.net.Uri;

public interface CarouselItemClickActionListener {

	public void showPostInGallery( Uri postUri );

}
