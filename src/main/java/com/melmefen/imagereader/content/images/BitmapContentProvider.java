/*
 * Declares a class with no fields or methods of its own.
 */
package com.melmefen.imagereader.content.images;

public class BitmapContentProvider {

}
