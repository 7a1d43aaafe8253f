/*
 * Keeps one refresh token encrypted in app-private shared preferences under an AES-256 GCM key in
 * the Android KeyStore. save creates the key on first use and writes a Base64 record: a version
 * byte, an IV length byte, the IV, then the ciphertext. load reverses that and never creates a
 * key. For any missing, malformed or undecryptable record, load returns an empty string rather
 * than throwing. clear deletes the stored record but leaves the key in place.
 */
package com.valdano.nativeauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Stores the Google refresh token as a compact versioned AES-GCM ciphertext.
 * The Android KeyStore owns the non-exportable key; no plaintext token or key
 * material is stored by this class.
 */
public final class PLGAndroidSecureRefreshStoreV3
{
	private static final String PREFS = "plg_native_google_v3";
	private static final String ITEM = "refresh_enc";
	private static final String ALIAS = "plg_native_google_refresh_v3_aes";

	private PLGAndroidSecureRefreshStoreV3() {}

	/**
	 * With create false a missing key yields null, so load reports an empty token instead of
	 * generating a key that could not decrypt old data.
	 */
	private static SecretKey getKey(final boolean create) throws Exception
	{
		final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		// The AndroidKeyStore provider is loaded with no parameters, as it takes no password.
		keyStore.load(null);
		final KeyStore.Entry entry = keyStore.getEntry(ALIAS, null);
		if (entry instanceof KeyStore.SecretKeyEntry)
			return ((KeyStore.SecretKeyEntry)entry).getSecretKey();
		if (!create)
			return null;

		final KeyGenerator generator = KeyGenerator.getInstance(
			KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		generator.init(new KeyGenParameterSpec.Builder(ALIAS,
			KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
			.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
			.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
			.setKeySize(256)
			.setUserAuthenticationRequired(false)
			.build());
		return generator.generateKey();
	}

	private static SharedPreferences prefs(final Activity activity)
	{
		return activity.getApplicationContext()
			.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static boolean save(final Activity activity, final String token)
	{
		// Tokens must be 40 to 256 characters of A-Z, a-z, 0-9, '_', '/' and '-'. load enforces the
		// same rule.
		if (activity == null || token == null || token.length() < 40 ||
			token.length() > 256 || !token.matches("[A-Za-z0-9_/-]+"))
			return false;
		try
		{
			final SecretKey key = getKey(true);
			final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// No IV is passed, so the provider chooses one, and getIV returns it for storage.
			cipher.init(Cipher.ENCRYPT_MODE, key);
			final byte[] iv = cipher.getIV();
			final byte[] ciphertext = cipher.doFinal(token.getBytes("UTF-8"));
			final ByteBuffer buffer = ByteBuffer.allocate(
				2 + iv.length + ciphertext.length);
			buffer.put((byte)1);
			buffer.put((byte)iv.length);
			buffer.put(iv);
			buffer.put(ciphertext);
			// commit writes synchronously, and its success becomes the return value.
			return prefs(activity).edit().putString(ITEM,
				Base64.encodeToString(buffer.array(), Base64.NO_WRAP)).commit();
		}
		catch (final Exception ignored)
		{
			return false;
		}
	}

	public static String load(final Activity activity)
	{
		try
		{
			if (activity == null)
				return "";
			final String encoded = prefs(activity).getString(ITEM, "");
			if (encoded == null || encoded.isEmpty())
				return "";
			final SecretKey key = getKey(false);
			if (key == null)
				return "";
			final ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(
				encoded, Base64.NO_WRAP));
			// Accepts only version 1 records.
			if (buffer.remaining() < 20 || buffer.get() != 1)
				return "";
			final int ivLength = buffer.get() & 0xff;
			// Requires a 12-byte IV plus at least a 16-byte GCM tag, so a valid record is at least
			// 2 + 12 + 16 = 30 bytes.
			if (ivLength != 12 || buffer.remaining() < ivLength + 16)
				return "";
			final byte[] iv = new byte[ivLength];
			buffer.get(iv);
			final byte[] ciphertext = new byte[buffer.remaining()];
			buffer.get(ciphertext);
			final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The 128-bit tag length must match what encryption produced, or doFinal throws and
			// the token reads as empty.
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
			final String token = new String(cipher.doFinal(ciphertext), "UTF-8");
			// The decrypted text must pass the same shape check as save, otherwise it is treated
			// as absent.
			return (token.length() < 40 || token.length() > 256 ||
				!token.matches("[A-Za-z0-9_/-]+")) ? "" : token;
		}
		catch (final Exception ignored)
		{
			return "";
		}
	}

	public static void clear(final Activity activity)
	{
		if (activity != null)
			prefs(activity).edit().remove(ITEM).commit();
	}
}
