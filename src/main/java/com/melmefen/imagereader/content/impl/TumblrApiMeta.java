/*
 * Holds the status number and the message of a response's meta object.
 */
package com.melmefen.imagereader.content.impl;

public class TumblrApiMeta {

	int status;

	String msg;
}
