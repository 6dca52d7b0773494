/*
 * Reads the JAR manifests of the installed APK and its split APKs and derives strings from their
 * per-entry digest attributes. GetManifests collects the manifests and records failures in the
 * shared g_lastError field, which getLastError exposes. getToken hashes the recorded digest of the
 * first known code file it finds, and getToken2 Base64-encodes a list of native library entries
 * that are not on the allow list. getTokenPayload instead reads the raw bytes of the first
 * candidate file that AssetManager can open.
 */
package com.mirovo.androidutils;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class TokenGenerator {
    /**
     * Holds the message from the most recent failure, or empty after a success; it is shared by
     * every static method here and is not synchronized.
     */
    static String g_lastError = "";
    static void DebugLog(String msg) {
        // Logging is disabled.
    }

    /**
     * Bare file names compared exactly against the last path segment of each lib/ manifest entry;
     * any other name is reported by getToken2.
     */
    static List<String> sValidLibs = Arrays.asList(
        "libFirebaseCppApp-11_6_0.so", 
        "libFirebaseCppMessaging.so", 
        "libil2cpp.so", 
        "libmain.so", 
        "libunity.so",
        "libmythical.so",
        "lib_burst_generated.so",
        "libsentry-android.so",
        "libsentry.so");
        

    /**
     * The returned list may be partial: an IOException on any APK stops the scan but keeps the
     * manifests already added, and it is empty if the base APK fails.
     */
    static ArrayList<Manifest> GetManifests(Activity currentActivity)
    {
        ArrayList<Manifest> manifestList = new ArrayList<>();

        DebugLog("packageName = " + currentActivity.getPackageName());
        ApplicationInfo app = currentActivity.getApplicationInfo();
        DebugLog("ApplicationInfo = " + app);
        // The base APK is read first, so its manifest, when present, is always the first element.
        String sourceDir = app.sourceDir;
        DebugLog("sourceDir = " + sourceDir);
        try {
            JarFile jarFile = new JarFile(sourceDir);
            Manifest manifest = jarFile.getManifest();
            jarFile.close();
            if (manifest != null)
            {
                manifestList.add(manifest);
                // A later split's success or failure overwrites this, so the error reflects only
                // the last APK examined.
                g_lastError = "";
            }
            else
            {
                g_lastError = "Unable to get manifest of jarfile: " + sourceDir;
                DebugLog(g_lastError);
            }
            // Null when the app is installed without split APKs, in which case only the base
            // manifest is used.
            String[] splitSources = app.splitSourceDirs;
            if (splitSources != null)
            {
                for (String splitSource : splitSources) {
                    JarFile splitJarFile = new JarFile(splitSource);
                    manifest = splitJarFile.getManifest();
                    splitJarFile.close();
                    if (manifest != null) {
                        manifestList.add(manifest);
                        g_lastError = "";
                    }
                    else
                    {
                        g_lastError = "Unable to get manifest of jarfile: " + splitSource;
                        DebugLog(g_lastError);
                    }
                }
            }
        } catch (IOException e) {
            g_lastError = "IOException";
            g_lastError += e.getMessage();
            DebugLog(g_lastError);
        }
        
        // Never null.
        return manifestList;
    }

    public static String getToken(Activity currentActivity) {
        DebugLog("getToken called with currentActivity = " + currentActivity);
        // Cleared here so a message left by an earlier call does not survive a successful run.
        g_lastError = "";

        ArrayList<Manifest> manifestList = GetManifests(currentActivity);
        if (manifestList.size() == 0)
        {
            return "";
        }
        
        // Manifests are searched in order and the first usable digest returns at once, so later
        // manifests are consulted only when earlier ones lack a candidate entry or digest.
        for (Manifest manifest : manifestList)
        {
            Map<String, Attributes> entries = manifest.getEntries();
            DebugLog("Manifest entries = " + entries.size());
            
            // Candidates are tried in this fixed priority: managed assembly, then the x86,
            // armeabi-v7a and arm64-v8a libil2cpp.so builds.
            String fileToUse = "assets/bin/Data/Managed/Assembly-CSharp.dll";
            Attributes attr = entries.get(fileToUse);
            if (attr == null) {
                fileToUse = "lib/x86/libil2cpp.so";
                attr = entries.get(fileToUse);
            }
            if (attr == null) {
                fileToUse = "lib/armeabi-v7a/libil2cpp.so";
                attr = entries.get(fileToUse);
            }
            if (attr == null) {
                fileToUse = "lib/arm64-v8a/libil2cpp.so";
                attr = entries.get(fileToUse);
            }
            
            if (attr == null) {
                g_lastError = "Unable to find a file to use";
                DebugLog(g_lastError);
            } else {
                g_lastError = "";
                // The digest value is hashed as the text stored in the manifest (Base64 in JAR
                // signing), not as decoded bytes.
                String sha256 = attr.getValue("SHA-256-Digest");
                if (sha256 != null) {
                    DebugLog("sha256 of " + fileToUse + " = " + sha256);
                    return md5(sha256);
                }

                // Used only when no SHA-256 digest exists for the chosen entry.
                String sha1 = attr.getValue("SHA1-Digest");
                if (sha1 != null) {
                    DebugLog("sha1 of " + fileToUse + " = " + sha1);
                    return md5(sha1);
                }
                g_lastError = "Unable to find sha of file: " + fileToUse;
                DebugLog(g_lastError);
            }
        }
        
        // Reached when no manifest yielded a digest; g_lastError then describes the last manifest
        // checked.
        return "";
    }

    /**
     * Unlike getToken, this does not clear g_lastError itself; only GetManifests updates it.
     */
    public static String getToken2(Activity currentActivity) {
        DebugLog("getToken2 called with currentActivity = " + currentActivity);
        ArrayList<Manifest> manifestList = GetManifests(currentActivity);
        if (manifestList.size() == 0)
        {
            return "";
        }

        ArrayList<String> unknownLibs = new ArrayList<>();
        for (Manifest manifest : manifestList)
        {
            Map<String, Attributes> entries = manifest.getEntries();
            DebugLog("Manifest entries = " + entries.size());

            for (Map.Entry<String, Attributes> entry : entries.entrySet()) {
                String key = entry.getKey();
                // For example "lib/arm64-v8a/libunity.so" becomes "libunity.so", which is in
                // sValidLibs and skipped, while "lib/x86/libfoo.so" becomes "libfoo.so" and its
                // full key is recorded.
                if (key.startsWith("lib/")) {
                    // get rid of lib/xxx/
                    key = key.substring(key.lastIndexOf("/") + 1);
                    
                    if (sValidLibs.indexOf(key) < 0)
                    {
                        DebugLog("File: " + key + " not found in valid list, key: " + entry.getKey());
                        // The full path is stored, so the same library under two ABIs appears
                        // twice.
                        unknownLibs.add(entry.getKey());
                    }
                }
            }
        }

        DebugLog("Bad files found: " + unknownLibs.size());
        if (unknownLibs.size() == 0)
        {
            // An empty string means no unlisted libraries, the same result as when no manifest
            // could be read.
            return "";
        }
        
        String files = "";
        for (String unknownLib : unknownLibs)
        {
            files += unknownLib + ";";
        }

        DebugLog("Files: " + files);
        
        // For a single entry "lib/x86/libfoo.so" the encoded text is "lib/x86/libfoo.so;" with its
        // trailing separator.
        String token = Base64.getEncoder().encodeToString(files.getBytes());
        DebugLog("Token: " + token);
        return token;
    }
    
    /**
     * Returns 32 lowercase hex characters, or empty if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking turns a negative byte such as -1 into 255, giving "ff" instead of a
                // sign-extended value.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Pads single-digit values, so byte 0x0A gives "0a" and every byte contributes
                // exactly two characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static byte[] getTokenPayload(Activity currentActivity) {
        byte[] bytes = null;
        AssetManager assetManager = currentActivity.getAssets();
        try {
            
            // Candidates mirror getToken's order, but are opened through AssetManager rather than
            // read from the manifest.
            InputStream inputStream = OpenAsset(assetManager, "bin/Data/Managed/Assembly-CSharp.dll");
            if (inputStream == null) {
                inputStream = OpenAsset(assetManager, "lib/x86/libil2cpp.so");
            }
            if (inputStream == null) {
                inputStream = OpenAsset(assetManager, "lib/armeabi-v7a/libil2cpp.so");
            }
            if (inputStream == null) {
                // Throws when this last candidate is missing too, so the payload stays null.
                inputStream = assetManager.open("lib/arm64-v8a/libil2cpp.so");
            }
            
            // The buffer is sized from available() before reading, and the loop below stops when
            // it is full or read returns zero or less.
            bytes = new byte[inputStream.available()];
            int offset = 0;
            int count;
            while (offset < bytes.length && (count = inputStream.read(bytes, offset, bytes.length - offset)) > 0) {
                offset += count;
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null only when an IOException occurred, including when no candidate could be opened.
        return bytes;
    }

    // Returns null when the asset is missing, so the next candidate is tried.
    static InputStream OpenAsset(AssetManager assetManager, String fileName) throws IOException {
        try {
            return assetManager.open(fileName);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Reflects whichever call last changed the shared field.
     */
    public static String getLastError() {
        return g_lastError;
    }   
}
