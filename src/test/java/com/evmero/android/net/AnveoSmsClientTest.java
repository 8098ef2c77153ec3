/*
 * Checks that setApiKey turns both static debug flags of AnveoSmsClient on for the short key
 * testdid1, and leaves both off for a longer key with that start, a different short key, and
 * API_KEY.
 */
package com.evmero.android.net;

import com.evmero.android.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AnveoSmsClientTest extends AppTest {

    @Test
    public void onlyShortTestKeysRouteToTheTestUrls() {
        AnveoSmsClient client = new AnveoSmsClient(context);
        client.setApiKey("testdid1");
        assertTrue(AnveoSmsClient.debugV1Api && AnveoSmsClient.debugV2Api);
        // Coming right after testdid1, this also shows that setApiKey clears the static flags and
        // does not only set them.
        client.setApiKey("testdid-but-too-long");
        assertFalse(AnveoSmsClient.debugV1Api || AnveoSmsClient.debugV2Api);
        client.setApiKey("testkey1");
        assertFalse(AnveoSmsClient.debugV1Api || AnveoSmsClient.debugV2Api);
        client.setApiKey(API_KEY);
        assertFalse(AnveoSmsClient.debugV1Api || AnveoSmsClient.debugV2Api);
    }
}
