package com.telledex.dpc.util.rootcheck;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.telledex.dpc.common.PreferencesUtil;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The root check gives a token from Google's attestation service (here its stand-in) for the request's nonce. */
@RunWith(RobolectricTestRunner.class)
public class RootCheckUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private AbstractRootCheckBase.RootCheckResult check(RootCheckApis api) {
        AtomicReference<AbstractRootCheckBase.RootCheckResult> result = new AtomicReference<>();
        if (api == null) {
            new RootCheckUtil(app).RequestRootCheck(result::set);
        } else {
            new RootCheckUtil(app).RequestRootCheck(api, result::set);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return result.get();
    }

    /** The claims of the token (a JWS: header.payload.signature). */
    private static JSONObject payload(String token) throws Exception {
        return new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), UTF_8));
    }

    @Test
    public void playIntegrityTokenCarriesTheRequestNonce() throws Exception {
        AbstractRootCheckBase.RootCheckResult result = check(RootCheckApis.PlayIntegrity);

        assertEquals(RootCheckApis.PlayIntegrity, result.usedApiType);
        assertEquals(result.nonceBase64, payload(result.tokenResultFromGoogle).getJSONObject("requestDetails").getString("nonce"));
    }

    @Test
    public void safetyNetAttestationCarriesTheRequestNonce() throws Exception {
        AbstractRootCheckBase.RootCheckResult result = check(RootCheckApis.SafetyNet);

        assertEquals(RootCheckApis.SafetyNet, result.usedApiType);
        assertEquals(result.nonceBase64, payload(result.tokenResultFromGoogle).getString("nonce"));
    }

    @Test
    public void serversUpTo22R2GetSafetyNetAndLaterOnesPlayIntegrity() {
        PreferencesUtil prefs = new PreferencesUtil(app);
        prefs.saveInt("server_version_int", 222);
        assertEquals(RootCheckApis.SafetyNet, check(null).usedApiType);

        prefs.saveInt("server_version_int", 231);
        assertEquals(RootCheckApis.PlayIntegrity, check(null).usedApiType);
    }
}
