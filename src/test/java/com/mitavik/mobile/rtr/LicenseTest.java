/*
 * Checks under Robolectric that the engine refuses to load without a valid license, and that token
 * XML parsing accepts only a boolean IsAppIDBlocked. The first test depends on call order: the
 * initial refused load creates rtr.data in the files directory, which is then read, given a token
 * and signature, rewritten and loaded again.
 */
package com.mitavik.mobile.rtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    /**
     * Builds a full token with a fixed key and validity window; only the IsAppIDBlocked text
     * varies, so each parse result depends on that one element.
     */
    private static String token(String isBlocked) {
        return "<Token><BindingKey>key</BindingKey><ValidFrom>2026-01-01</ValidFrom><ValidTill>2027-01-01</ValidTill>"
                + "<IsAppIDBlocked>" + isBlocked + "</IsAppIDBlocked></Token>";
    }

    /**
     * Passes only if Engine.load throws LicenseException; a normal return fails the test, and any
     * other exception propagates.
     */
    private static void assertRefused(Context context) {
        try {
            Engine.load(context);
            fail("the engine loaded without a license");
        } catch (Engine.LicenseException expected) {
        }
    }

    @Test
    public void loadRefusesAFreshInstallationAndATokenWhoseSignatureDoesNotVerify() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File container = new File(context.getFilesDir(), "rtr.data");
        assertRefused(context);

        RtrContainerData data = new RtrContainerData();
        try (FileInputStream input = new FileInputStream(container)) {
            data.ReadContainerData(input);
        }
        // The first refused load must already have written a container with a 32-digit lowercase
        // hex id and no token.
        assertTrue(data.ContainerId.matches("[0-9a-f]{32}"));
        assertNull(data.XmlToken);

        // A well-formed token paired with a signature that does not verify must still be refused.
        data.XmlToken = token("false");
        data.Signature = "c2lnbmF0dXJl";
        try (FileOutputStream output = new FileOutputStream(container)) {
            data.WriteContainerData(output);
        }
        assertRefused(context);
    }

    @Test
    public void tokenParsesOnlyABooleanIsAppIDBlocked() {
        RtrToken token = new RtrToken();
        assertTrue(token.ParseXmlToken(token("true")));
        assertTrue(token.IsBlocked);
        assertEquals("key", token.BindingKey);
        // A non-boolean value such as maybe, and an unclosed document, both make ParseXmlToken
        // return false.
        assertFalse(new RtrToken().ParseXmlToken(token("maybe")));
        assertFalse(new RtrToken().ParseXmlToken("<Token>"));
    }
}
