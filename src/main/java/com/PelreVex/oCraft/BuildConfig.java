package com.PelreVex.oCraft;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
