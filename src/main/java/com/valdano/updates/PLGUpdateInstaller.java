/*
 * Checks a downloaded APK and hands it to the system package installer from the current Unity
 * activity. install accepts the APK only if its canonical path lies under a PLGUpdates folder in
 * the app's external or internal files directory. The archive must also carry this app's package
 * name and the same sorted set of SHA-256 signer digests, and its version code must be higher. If
 * the app may not yet request installs, it opens the unknown-sources settings page and returns 0.
 * Otherwise it starts the install view through a FileProvider URI and returns 1.
 */
package com.valdano.updates;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;

public final class PLGUpdateInstaller {

    /**
     * Returns lowercase hex SHA-256 digests of every signer certificate, sorted so that
     * Arrays.equals matches two packages regardless of signer order; throws SecurityException when
     * no signer is reported.
     */
    private static String[] certificates(PackageInfo info) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signatures = info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }

        if (signatures == null || signatures.length == 0) {
            throw new SecurityException("Missing APK signing certificate");
        }

        String[] digests = new String[signatures.length];
        for (int index = 0; index < signatures.length; index++) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[index].toByteArray());
            StringBuilder builder = new StringBuilder();
            for (byte value : digest) {
                // Masking widens the byte to 0..255, so a byte of -1 prints as ff.
                builder.append(String.format("%02x", value & 0xff));
            }
            digests[index] = builder.toString();
        }

        Arrays.sort(digests);
        return digests;
    }

    public static int install(String apkPath) throws Exception {
        Activity activity = UnityPlayer.currentActivity;
        // Canonicalising resolves .. segments and symbolic links before the prefix check, so a
        // path such as PLGUpdates/../other.apk cannot pass as inside the folder.
        File apk = new File(apkPath).getCanonicalFile();
        File externalDir = activity.getExternalFilesDir(null);
        File internalDir = activity.getFilesDir();
        // The trailing separator keeps a sibling such as PLGUpdatesOld from matching the prefix;
        // the empty string used when external storage is unavailable is excluded by the isEmpty
        // test below.
        String externalRoot = externalDir == null
                ? ""
                : new File(externalDir, "PLGUpdates").getCanonicalPath() + File.separator;
        String internalRoot = new File(internalDir, "PLGUpdates").getCanonicalPath() + File.separator;
        if (!(!externalRoot.isEmpty() && apk.getPath().startsWith(externalRoot)) &&
                !apk.getPath().startsWith(internalRoot)) {
            throw new SecurityException("Untrusted update location");
        }

        int signatureFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageManager packageManager = activity.getPackageManager();
        PackageInfo current = packageManager.getPackageInfo(activity.getPackageName(), signatureFlag);
        PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getPath(), signatureFlag);
        if (archive == null || !activity.getPackageName().equals(archive.packageName) ||
                !Arrays.equals(certificates(current), certificates(archive))) {
            throw new SecurityException("APK identity/signature mismatch");
        }

        long currentVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? current.getLongVersionCode()
                : current.versionCode;
        long archiveVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archive.getLongVersionCode()
                : archive.versionCode;
        // Equal version codes are rejected as well, so the same build cannot be reinstalled this
        // way.
        if (archiveVersion <= currentVersion) {
            throw new SecurityException("APK version must increase");
        }

        // Nothing is installed in this branch, so after the user grants the permission the caller
        // has to call install again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())));
            return 0;
        }

        // The authority is the package name plus .updates, which must match a FileProvider
        // declared by the app whose paths cover the PLGUpdates folders.
        Uri uri = FileProvider.getUriForFile(
                activity,
                activity.getPackageName() + ".updates",
                apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Putting the URI in ClipData as well helps the read-permission grant reach the installer
        // activity.
        intent.setClipData(ClipData.newRawUri("Verified game update", uri));
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
        return 1;
    }
}
