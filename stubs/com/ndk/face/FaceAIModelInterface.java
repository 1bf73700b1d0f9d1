// Stand-in for the native model/licence library: refuses every licence key; loadAIModel gives the MD5 of the package name.
package com.ndk.face;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FaceAIModelInterface {
    private FaceAIModelInterface() {
    }

    public static boolean checkLicense(String key) {
        return false;
    }

    /** Lowercase hex MD5 of the package name. */
    public static String loadAIModel(String packageName) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(packageName.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
