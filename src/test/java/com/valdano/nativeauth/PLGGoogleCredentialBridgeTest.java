/*
 * Exercises the Google sign-in bridge against a fake credential system service, registered under
 * the name credential. Results are read from the UnitySendMessage calls, which the Unity stub
 * writes under the log tag Unity. A granted account yields one OnNativeGoogleIdToken message whose
 * token payload names the client ID as its audience. A refusal or a blank client ID yields one
 * OnNativeGoogleFailure message.
 */
package com.valdano.nativeauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.credentials.ICredentialManager;
import android.os.Looper;
import android.util.Base64;

import com.unity3d.player.UnityPlayerActivity;
import com.valdano.stubs.GoogleCredentialService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PLGGoogleCredentialBridgeTest {
    private static final String CLIENT_ID = "1234-web.apps.googleusercontent.com";

    private final GoogleCredentialService service = new GoogleCredentialService();

    @Before
    public void startUnity() {
        // Registered before any sign-in starts, so Credential Manager calls made in the test reach
        // the fake service.
        ShadowServiceManager.addBinderService("credential", ICredentialManager.class, service);
        // Building the activity sets UnityPlayer.currentActivity. The failure message below treats
        // an available activity as a precondition for begin.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    private static List<String> begin(String clientId) {
        PLGGoogleCredentialBridge.begin("AuthBridge", clientId);
        // The answer comes back through posted work, so the main looper is idled before the log is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric clears ShadowLog between tests, so the exact message counts below see only
        // this test's sends.
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void grantedSignInSendsOneIdToken() {
        service.account = "player@example.com";
        List<String> messages = begin(CLIENT_ID);

        assertEquals(1, messages.size());
        String prefix = "AuthBridge OnNativeGoogleIdToken ";
        assertTrue(messages.get(0).startsWith(prefix));
        // Takes the token's second dot-separated part, its payload, and decodes it as URL-safe
        // Base64.
        String payload = messages.get(0).substring(prefix.length()).split("\\.")[1];
        assertTrue(new String(Base64.decode(payload, Base64.URL_SAFE)).contains("\"aud\":\"" + CLIENT_ID + "\""));
    }

    @Test
    public void refusedSignInSendsFailureNamingTheException() {
        // With service.account left unset, the fake refuses, and the bridge reports the
        // exception's simple class name.
        assertEquals(List.of("AuthBridge OnNativeGoogleFailure Google account selection: NoCredentialException"),
                begin(CLIENT_ID));
    }

    @Test
    public void blankClientIdFailsWithoutAskingTheService() {
        assertEquals(List.of("AuthBridge OnNativeGoogleFailure Android activity or Google Web Client ID unavailable"),
                begin(" "));
        // The blank ID is rejected before any request, so the fake counts none.
        assertEquals(0, service.requests);
    }
}
