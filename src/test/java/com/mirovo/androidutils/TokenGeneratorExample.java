/*
 * Stands in for the Unity game that loads this library; that game is the host and is not part of
 * this project. It installs the APK in -Dapk (and the splits in -Dsplits) on an Activity as Android
 * does, then calls TokenGenerator as the game would and prints what each call gives.
 */
package com.mirovo.androidutils;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenGeneratorExample {
    @Test
    public void run() {
        String apk = System.getProperty("apk");
        String splits = System.getProperty("splits", "");
        Activity activity = TokenGeneratorTest.installed(apk, splits.isEmpty() ? new String[0] : splits.split(","));
        activity.getAssets().addAssetPath(apk);

        System.out.println("getToken: " + TokenGenerator.getToken(activity));
        System.out.println("getLastError: " + TokenGenerator.getLastError());
        System.out.println("getToken2: " + TokenGenerator.getToken2(activity));
        System.out.println("getLastError: " + TokenGenerator.getLastError());
        byte[] payload = TokenGenerator.getTokenPayload(activity);
        System.out.println("getTokenPayload: " + (payload == null ? "null" : payload.length + " bytes"));
    }
}
