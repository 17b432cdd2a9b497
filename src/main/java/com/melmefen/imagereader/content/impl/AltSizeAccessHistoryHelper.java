/*
 * Declares a public class with no fields or methods, so it holds no state.
 */
package com.melmefen.imagereader.content.impl;

public class AltSizeAccessHistoryHelper {
}
