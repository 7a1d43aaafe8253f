/*
 * Stand-in for the system's credential service with a Google account provider, which Robolectric
 * does not answer. Registered as the "credential" binder service, it takes the request that the
 * framework's CredentialManager sends, reads the Google ID option's server client id, and answers
 * with a Google ID token credential (built with the real googleid library) for the signed-in
 * account, or with "no credential" when no account is signed in. The token is an unsigned JWT.
 */
package com.valdano.stubs;

import android.credentials.Credential;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.credentials.ICredentialManager;
import android.credentials.IGetCredentialCallback;
import android.os.ICancellationSignal;
import android.os.RemoteException;
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;

public final class GoogleCredentialService extends ICredentialManager.Default {
    /** The account the user picks; null when none is signed in. */
    public String account;
    public int requests;

    @Override
    public ICancellationSignal executeGetCredential(GetCredentialRequest request,
            IGetCredentialCallback callback, String callingPackage) throws RemoteException {
        requests++;
        if (account == null) {
            callback.onError(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account");
            return null;
        }
        // Only the first credential option is read, and it is always treated as a Google ID
        // option; the real credential service weighs every option in the request and shows the
        // user a picker before answering.
        GetGoogleIdOption option = GetGoogleIdOption.createFrom(
                request.getCredentialOptions().get(0).getCredentialRetrievalData());
        String payload = "{\"aud\":\"" + option.getServerClientId() + "\",\"email\":\"" + account + "\"}";
        String idToken = encode("{\"alg\":\"none\"}") + "." + encode(payload) + ".";
        GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder()
                .setId(account)
                .setIdToken(idToken)
                .build();
        callback.onResponse(new GetCredentialResponse(new Credential(google.getType(), google.getData())));
        return null;
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
