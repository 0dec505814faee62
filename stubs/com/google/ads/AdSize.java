/*
 * Stand-in for AdMob's old banner API (com.google.ads); the ad service is not here.
 * A banner's size in dp.
 */
package com.google.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
