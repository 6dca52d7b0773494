/*
 * Checks TokenGenerator under Robolectric against APKs built on the fly in a temporary folder. apk
 * writes a jar whose manifest gives each entry an attribute "<digest>:<entry>" per digest name,
 * and whose entry bodies are their own path bytes, so every expected token or payload follows from
 * names alone. installed points an Activity's ApplicationInfo at those files as base and splits.
 * Each test then calls TokenGenerator and compares the result, and where checked, getLastError,
 * which is expected to be "" after a successful getToken.
 */
package com.mirovo.androidutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenGeneratorTest {
    /**
     * The managed assembly entry, which the tests expect getToken to prefer over any libil2cpp.so.
     */
    static final String DLL = "assets/bin/Data/Managed/Assembly-CSharp.dll";
    /**
     * Writing both digest names lets tests show SHA-256 is taken over SHA-1.
     */
    static final List<String> BOTH = List.of("SHA-256-Digest", "SHA1-Digest");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes an APK holding each entry, its manifest giving each entry "<digest>:<entry>" under every digest name. */
    String apk(List<String> digests, String... entries) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        for (String entry : entries) {
            Attributes attributes = new Attributes();
            for (String digest : digests) {
                // For example "SHA1-Digest:assets/bin/Data/Managed/Assembly-CSharp.dll", so the
                // expected token is simply md5 of that string.
                attributes.putValue(digest, digest + ":" + entry);
            }
            manifest.getEntries().put(entry, attributes);
        }
        File file = folder.newFile();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file), manifest)) {
            for (String entry : entries) {
                jar.putNextEntry(new JarEntry(entry));
                // getTokenPayload tests compare against these bytes.
                jar.write(entry.getBytes());
            }
        }
        return file.getPath();
    }

    /** The game's Activity, installed from the base APK and its splits as Android does. */
    static Activity installed(String base, String... splits) {
        // setup() takes the Activity through create, start and resume before its ApplicationInfo
        // is changed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getApplicationInfo().sourceDir = base;
        activity.getApplicationInfo().splitSourceDirs = splits;
        return activity;
    }

    @Test
    public void getTokenHashesTheSha256OfTheManagedAssembly() throws IOException {
        // libil2cpp.so is present, yet the token comes from the DLL.
        Activity activity = installed(apk(BOTH, "lib/x86/libil2cpp.so", DLL));
        assertEquals(TokenGenerator.md5("SHA-256-Digest:" + DLL), TokenGenerator.getToken(activity));
        assertEquals("", TokenGenerator.getLastError());
    }

    @Test
    public void getTokenFallsBackToSha1ThenLibil2cppThenSplits() throws IOException {
        String x86 = "lib/x86/libil2cpp.so";
        // With no SHA-256 attribute the SHA-1 value is hashed instead.
        assertEquals(TokenGenerator.md5("SHA1-Digest:" + DLL),
                TokenGenerator.getToken(installed(apk(List.of("SHA1-Digest"), DLL))));
        // No DLL, and the x86 library is chosen although arm64-v8a comes first in the APK.
        assertEquals(TokenGenerator.md5("SHA-256-Digest:" + x86),
                TokenGenerator.getToken(installed(apk(BOTH, "lib/arm64-v8a/libil2cpp.so", x86))));
        // The base has neither file, so the DLL is found in the split.
        assertEquals(TokenGenerator.md5("SHA-256-Digest:" + DLL),
                TokenGenerator.getToken(installed(apk(BOTH, "lib/x86/libmain.so"), apk(BOTH, DLL))));
        assertEquals("", TokenGenerator.getLastError());
    }

    @Test
    public void getLastErrorSaysWhyTheTokenIsEmpty() throws IOException {
        assertEquals("", TokenGenerator.getToken(installed(apk(BOTH, "lib/x86/libmain.so"))));
        assertEquals("Unable to find a file to use", TokenGenerator.getLastError());

        // MD5-Digest is not a recognised name, so the error names the entry.
        assertEquals("", TokenGenerator.getToken(installed(apk(List.of("MD5-Digest"), DLL))));
        assertEquals("Unable to find sha of file: " + DLL, TokenGenerator.getLastError());

        String missing = folder.getRoot() + "/missing.apk";
        assertEquals("", TokenGenerator.getToken(installed(missing)));
        // The path is appended with no separator.
        assertEquals("IOException" + missing, TokenGenerator.getLastError());

        File unsigned = folder.newFile();
        // An empty zip has no manifest entry.
        new ZipOutputStream(new FileOutputStream(unsigned)).close();
        assertEquals("", TokenGenerator.getToken(installed(unsigned.getPath())));
        assertEquals("Unable to get manifest of jarfile: " + unsigned, TokenGenerator.getLastError());
    }

    @Test
    public void getToken2ListsLibrariesOffTheAllowedList() throws IOException {
        String base = apk(BOTH, DLL, "lib/x86/libunity.so", "lib/x86/libbad.so");
        String split = apk(BOTH, "lib/arm64-v8a/libil2cpp.so", "lib/arm64-v8a/libextra.so");
        // Only libbad.so and libextra.so are off the list; names join with ";" in base-then-split
        // order, each followed by one, then Base64-encoded.
        String expected = "lib/x86/libbad.so;lib/arm64-v8a/libextra.so;";
        assertEquals(Base64.getEncoder().encodeToString(expected.getBytes()),
                TokenGenerator.getToken2(installed(base, split)));

        // All libraries allowed gives an empty string, not Base64 of one.
        assertEquals("", TokenGenerator.getToken2(installed(apk(BOTH, "lib/x86/libmain.so", "lib/armeabi-v7a/libsentry.so"))));
    }

    @Test
    public void getTokenPayloadReadsTheManagedAssemblyAsset() throws IOException {
        Activity activity = installed(apk(BOTH, DLL));
        // No asset path added yet, so nothing is readable.
        assertNull(TokenGenerator.getTokenPayload(activity));

        String il2cpp = "assets/lib/arm64-v8a/libil2cpp.so";
        activity.getAssets().addAssetPath(apk(BOTH, il2cpp));
        assertArrayEquals(il2cpp.getBytes(), TokenGenerator.getTokenPayload(activity));
        activity.getAssets().addAssetPath(activity.getApplicationInfo().sourceDir);
        // Once both are readable the DLL asset wins over libil2cpp.so.
        assertArrayEquals(DLL.getBytes(), TokenGenerator.getTokenPayload(activity));
    }

    @Test
    public void md5GivesPaddedLowercaseHex() {
        // The MD5 of empty input, as 32 lowercase hex digits.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", TokenGenerator.md5(""));
    }
}
