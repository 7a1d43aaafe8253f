/*
 * Asks Credential Manager for a Google ID token on the UI thread and reports back by name to a
 * Unity object through UnityPlayer.UnitySendMessage. A token is delivered through
 * OnNativeGoogleIdToken. Each failure caught here goes to OnNativeGoogleFailure with a short text
 * that names at most the exception class. Only the ID token string is passed on from the returned
 * credential.
 */
package com.valdano.nativeauth;

import android.app.Activity;
import android.content.MutableContextWrapper;
import android.os.CancellationSignal;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Executor;

/**
 * Presents Android Credential Manager and returns only the Google ID token.
 */
public final class PLGGoogleCredentialBridge
{
	private PLGGoogleCredentialBridge() {}

	public static void begin(final String unityObjectName,
		final String serverClientId)
	{
		// Uses Unity's current activity; a null activity or a blank client id fails at once
		// without touching the UI thread.
		final Activity activity = UnityPlayer.currentActivity;
		if (activity == null || serverClientId == null ||
			serverClientId.trim().isEmpty())
		{
			error(unityObjectName, "Android activity or Google Web Client ID unavailable");
			return;
		}

		activity.runOnUiThread(() -> {
			try
			{
				// Offers every Google account on the device and requires an explicit choice rather
				// than signing in automatically.
				final GetGoogleIdOption option = new GetGoogleIdOption.Builder()
					.setFilterByAuthorizedAccounts(false)
					.setAutoSelectEnabled(false)
					.setServerClientId(serverClientId)
					.build();
				final GetCredentialRequest request =
					new GetCredentialRequest.Builder()
						.addCredentialOption(option)
						.build();
				final CredentialManager manager =
					CredentialManager.create(activity);
				// Runs the result callbacks on the UI thread.
				final Executor executor = activity::runOnUiThread;
				manager.getCredentialAsync(
					new MutableContextWrapper(activity),
					request,
					new CancellationSignal(),
					executor,
					new CredentialManagerCallback<GetCredentialResponse,
						GetCredentialException>()
					{
						@Override public void onResult(final GetCredentialResponse response)
						{
							try
							{
								final Credential credential =
									response.getCredential();
								// Only a custom credential of the Google ID token type is
								// accepted; any other credential is reported as unsupported.
								if (!(credential instanceof CustomCredential) ||
									!GoogleIdTokenCredential
										.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
										.equals(credential.getType()))
								{
									error(unityObjectName,
										"Google credential type not supported");
									return;
								}
								final GoogleIdTokenCredential googleCredential =
									GoogleIdTokenCredential.createFrom(
										((CustomCredential)credential).getData());
								final String idToken = googleCredential.getIdToken();
								if (idToken == null || idToken.isEmpty())
								{
									error(unityObjectName,
										"Google ID token missing");
									return;
								}
								// On success the raw ID token is the only payload sent to Unity.
								UnityPlayer.UnitySendMessage(unityObjectName,
									"OnNativeGoogleIdToken", idToken);
							}
							catch (final Exception exception)
							{
								// Parsing failures report only the exception class name, never its
								// message text.
								error(unityObjectName,
									"Google account result invalid: " +
										exception.getClass().getSimpleName());
							}
						}

						@Override public void onError(final GetCredentialException exception)
						{
							// Cancellation and other selection errors are reported by exception
							// class.
							error(unityObjectName,
								"Google account selection: " +
									exception.getClass().getSimpleName());
						}
					});
			}
			catch (final Exception exception)
			{
				error(unityObjectName, "Credential Manager unavailable: " +
					exception.getClass().getSimpleName());
			}
		});
	}

	/**
	 * Every failure goes through this method, so Unity receives it on a single callback name.
	 */
	private static void error(final String unityObjectName, final String message)
	{
		UnityPlayer.UnitySendMessage(unityObjectName,
			"OnNativeGoogleFailure", message);
	}
}
