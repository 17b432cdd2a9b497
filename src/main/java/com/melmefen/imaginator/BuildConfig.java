package com.melmefen.imaginator;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
