/*
 * Checks what ApiBase.init sets up through Lib.init: the activity it holds, the keys and
 * identifiers in InfoManager, and the user agent. It also checks that cookies are cleared when the
 * stored library version changes, and that init stops on a wrong or missing build number in the
 * ct.inf resource. The version test seeds SharedPreferences and CookieManager before init and
 * reads them afterwards.
 */
package net.ixvatro.sqmk.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.manager.InfoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryInitTest
{
    @Test
    public void initHoldsTheAppsIdentifiers() throws Exception
    {
        // The test environment's application must be the library's IXVATROApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof IXVATROApplication);
        Activity activity = Lib.init();
        InfoManager info = ApiBase.getInfoManager();
        assertSame(activity, ApiBase.getActivity());
        assertSame(activity, ApiBase.getContext());
        assertEquals("EX.1.0.6.1443404479", ApiBase.getLibVersion());
        // The first key is kept with its hyphen dropped, the two 16-character halves joined.
        assertEquals("0123456789abcdeffedcba9876543210", info.getFirstKey());
        assertEquals("205001", info.getVersionStr());
        assertEquals("SQSM-APP fv01 (sqmk/group1/app1; " + Build.MODEL + "; " + Build.VERSION.RELEASE + "; EX.1.0.6; "
            + Locale.getDefault() + ")", info.getUserAgent());
        // xa followed by 32 lowercase hex digits; the value itself is the failure message.
        assertTrue(info.getXA(), info.getXA().matches("xa[0-9a-f]{32}"));
        String uuid = info.getUUId();
        // XU and XC are the same UUID with different two-letter prefixes.
        assertEquals("xu" + uuid, info.getXU());
        assertEquals("xc" + uuid, info.getXC());
        // The identifier is kept for the next start.
        Lib.init();
        assertEquals(uuid, ApiBase.getInfoManager().getUUId());
    }

    @Test
    public void cookiesAreClearedOnlyWhenTheLibraryVersionChanges() throws Exception
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A stored older version makes the next init treat this as a version change.
        prefs.edit().putString(InfoManager.TAG_LIB_VERSION, "EX.1.0.5").commit();
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("http://127.0.0.1/", "s=1");
        Lib.init();
        // The change clears cookies and stores the current version.
        assertNull(cookies.getCookie("http://127.0.0.1/"));
        assertEquals("EX.1.0.6", prefs.getString(InfoManager.TAG_LIB_VERSION, null));
        cookies.setCookie("http://127.0.0.1/", "s=1");
        // The version now matches, so the cookie set after the first init survives.
        Lib.init();
        assertEquals("s=1", cookies.getCookie("http://127.0.0.1/"));
    }

    @Test
    public void wrongOrMissingBuildNumberStopsInit() throws Exception
    {
        // ct.inf is reached as a file on the test classpath, so the test can rewrite it in place.
        File ct = new File(ApiBase.class.getResource("/net/ixvatro/sqmk/android/lib/res/ct.inf").toURI());
        try
        {
            // A build number one below the library's fails with one message; the deleted file
            // fails with another.
            Files.write(ct.toPath(), "1443404478".getBytes());
            assertInitFails("Unmatch Lib Buildno");
            ct.delete();
            assertInitFails("Not specified buildno");
        }
        finally
        {
            // Restored in finally so that a failed assertion can't leave later tests with a
            // changed file.
            Files.write(ct.toPath(), "1443404479".getBytes());
        }
        // Confirms that init succeeds again with the restored number.
        Lib.init();
    }

    private static void assertInitFails(String message) throws Exception
    {
        try
        {
            Lib.init();
            fail("init ran");
        }
        catch (Exception e)
        {
            // startsWith lets the message carry more text after the fixed prefix.
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }
}
