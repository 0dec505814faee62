/*
 * Stand-in for AdMob's old banner API (com.google.ads); the ad service is not here.
 * A request for an ad, with the test devices it names.
 */
package com.google.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest {

    final Set<String> testDevices = new LinkedHashSet<String>();

    public AdRequest addTestDevice(String testDevice) {
        testDevices.add(testDevice);
        return this;
    }
}
