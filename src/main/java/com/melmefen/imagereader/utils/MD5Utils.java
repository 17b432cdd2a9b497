package com.melmefen.imagereader.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    /**
     * Gets the local file name of an image: the MD5 of its url in hex, with the url's extension.
     *
     * @param url Url of the image.
     * @return File name.
     */
    public static String computeImageFileName(String url) {
        String extension = ".jpg";
        int dot = url.lastIndexOf('.');
        if (dot > url.lastIndexOf('/')) {
            extension = url.substring(dot);
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                // Masking stops negative bytes from printing as long hex. Each byte gives exactly
                // two digits, 32 for the digest.
                name.append(String.format("%02x", b & 0xff));
            }
            return name.append(extension).toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
