package com.Solmenia.technicalpublications;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
