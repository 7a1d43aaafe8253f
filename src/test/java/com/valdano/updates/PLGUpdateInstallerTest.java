/*
 * Checks the update installer's gate using Robolectric's package manager. The app gets one signer
 * and version 7, and small fake APK files are registered as archives with a chosen package name,
 * signer and version. An update from the same package and signer with a higher version, inside a
 * PLGUpdates folder of internal or external files storage, goes to the system installer through a
 * content URI with read permission. If installing unknown apps isn't allowed, the settings screen
 * opens instead. Anything else throws SecurityException and starts nothing.
 */
package com.valdano.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PLGUpdateInstallerTest {
    /**
     * Signatures compare by their bytes, so archives made with this value count as signed by the
     * app.
     */
    private static final Signature APP_SIGNER = new Signature("3082010a0282010100c0ffee");

    private Activity activity;
    private ShadowPackageManager packages;

    private static SigningInfo signedBy(Signature signer) {
        SigningInfo info = new SigningInfo();
        // SigningInfo has no public setter, so the shadow sets its single signer.
        shadowOf(info).setSignatures(new Signature[] {signer});
        return info;
    }

    @Before
    public void startUnity() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        packages = shadowOf(activity.getPackageManager());
        // Version 7 is the bar an update must exceed: version 8 is accepted and version 7 is
        // refused.
        PackageInfo app = packages.getInternalMutablePackageInfo(activity.getPackageName());
        app.signingInfo = signedBy(APP_SIGNER);
        app.setLongVersionCode(7);
        // Allowed by default in these tests. The unknown-sources test turns it off.
        packages.setCanRequestPackageInstalls(true);
    }

    /** Writes an APK file that the package manager reads as the given package, signer and version. */
    private String apk(File file, String packageName, Signature signer, long version) throws IOException {
        file.getParentFile().mkdirs();
        // Only the ZIP magic bytes are written. The shadow answers archive queries from the
        // PackageInfo registered below, so the file's contents don't matter.
        Files.write(file.toPath(), new byte[] {'P', 'K', 3, 4});
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signingInfo = signedBy(signer);
        archive.setLongVersionCode(version);
        // Registered under the canonical path, so lookups made by canonical path find it.
        packages.setPackageArchiveInfo(file.getCanonicalPath(), archive);
        return file.getPath();
    }

    @Test
    public void verifiedHigherVersionStartsInstallerThroughFileProvider() throws Exception {
        for (File root : new File[] {activity.getFilesDir(), activity.getExternalFilesDir(null)}) {
            String path = apk(new File(root, "PLGUpdates/update.apk"), activity.getPackageName(), APP_SIGNER, 8);
            // A return of 1 means the installer activity was started.
            assertEquals(1, PLGUpdateInstaller.install(path));

            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("application/vnd.android.package-archive", intent.getType());
            assertEquals("content", intent.getData().getScheme());
            assertEquals("com.valdano.webapp.updates", intent.getData().getAuthority());
            assertTrue(intent.getData().getPath().endsWith("/update.apk"));
            // The URI is also carried as ClipData, and the read grant flag applies to ClipData
            // URIs as well as to the data URI.
            assertEquals(intent.getData(), intent.getClipData().getItemAt(0).getUri());
            assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }

    @Test
    public void unknownSourcesNotAllowedOpensTheSetting() throws Exception {
        packages.setCanRequestPackageInstalls(false);
        String path = apk(new File(activity.getFilesDir(), "PLGUpdates/update.apk"), activity.getPackageName(), APP_SIGNER, 8);
        // A return of 0 means the settings screen was opened instead of the installer.
        assertEquals(0, PLGUpdateInstaller.install(path));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    @Test
    public void untrustedUpdatesAreRefused() throws Exception {
        File updates = new File(activity.getFilesDir(), "PLGUpdates");
        // A valid update just outside PLGUpdates. With it registered, the '/../' path below
        // resolves to a real archive and can be refused only for where it lies.
        apk(new File(activity.getFilesDir(), "update.apk"), activity.getPackageName(), APP_SIGNER, 8);
        // Each entry breaks one rule: outside files storage, path traversal, another package,
        // another signer, and a version that isn't higher.
        String[] refused = {
                apk(new File(activity.getCacheDir(), "update.apk"), activity.getPackageName(), APP_SIGNER, 8),
                updates.getPath() + "/../update.apk",
                apk(new File(updates, "other.apk"), "com.example.other", APP_SIGNER, 8),
                apk(new File(updates, "resigned.apk"), activity.getPackageName(),
                        new Signature("3082010a0282010100bad0"), 8),
                apk(new File(updates, "same.apk"), activity.getPackageName(), APP_SIGNER, 7)};
        for (String path : refused) {
            assertThrows(path, SecurityException.class, () -> PLGUpdateInstaller.install(path));
        }
        // No refusal left a started intent behind.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
