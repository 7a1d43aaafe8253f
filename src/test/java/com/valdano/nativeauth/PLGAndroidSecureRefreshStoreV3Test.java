/*
 * Checks the V3 refresh-token store against the in-memory keystore provider. A saved token ends up
 * in the plg_native_google_v3 preferences under refresh_enc as Base64 ciphertext, and it loads
 * back intact. The store reads as the empty string after clear, after a refused save, and when the
 * stored ciphertext has been altered.
 */
package com.valdano.nativeauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.unity3d.player.UnityPlayerActivity;
import com.valdano.stubs.DeviceKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PLGAndroidSecureRefreshStoreV3Test {
    /**
     * A 55-character token made of letters, digits, underscore and hyphen. Its first 39 characters
     * alone are refused below, so the length rule lies between 39 and 55.
     */
    private static final String TOKEN = "1AA0gRefresh_Token-abcdefghijklmnopqrstuvwxyz0123456789";

    private Activity activity;

    @Before
    public void start() {
        // The keystore provider must exist before the store reaches for AndroidKeyStore. install
        // adds it only once per process.
        DeviceKeyStoreProvider.install();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("plg_native_google_v3", Context.MODE_PRIVATE);
    }

    @Test
    public void savedTokenLoadsBackFromCiphertextUntilCleared() {
        assertTrue(PLGAndroidSecureRefreshStoreV3.save(activity, TOKEN));
        String stored = prefs().getString("refresh_enc", "");
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains(TOKEN));
        // Also checks the decoded bytes, so a token that was only Base64-encoded would fail here.
        assertFalse(new String(Base64.decode(stored, Base64.NO_WRAP)).contains(TOKEN));
        assertEquals(TOKEN, PLGAndroidSecureRefreshStoreV3.load(activity));

        PLGAndroidSecureRefreshStoreV3.clear(activity);
        assertEquals("", PLGAndroidSecureRefreshStoreV3.load(activity));
    }

    @Test
    public void providerTokenWithSlashesIsStored() {
        // Slashes are accepted, as in tokens of the 1//0g form.
        String issued = "1//0g" + TOKEN;
        assertTrue(PLGAndroidSecureRefreshStoreV3.save(activity, issued));
        assertEquals(issued, PLGAndroidSecureRefreshStoreV3.load(activity));
    }

    @Test
    public void tokensBreakingTheRuleAreRefused() {
        assertFalse(PLGAndroidSecureRefreshStoreV3.save(activity, TOKEN.substring(0, 39)));
        assertFalse(PLGAndroidSecureRefreshStoreV3.save(activity, TOKEN + "."));
        // A refused save stores nothing, so load still gives the empty string.
        assertEquals("", PLGAndroidSecureRefreshStoreV3.load(activity));
    }

    @Test
    public void tamperedCiphertextLoadsEmpty() {
        assertTrue(PLGAndroidSecureRefreshStoreV3.save(activity, TOKEN));
        byte[] blob = Base64.decode(prefs().getString("refresh_enc", ""), Base64.NO_WRAP);
        // Flipping the last bit of the stored blob must make decryption fail. load reports this as
        // the empty string instead of throwing.
        blob[blob.length - 1] ^= 1;
        prefs().edit().putString("refresh_enc", Base64.encodeToString(blob, Base64.NO_WRAP)).commit();
        assertEquals("", PLGAndroidSecureRefreshStoreV3.load(activity));
    }
}
