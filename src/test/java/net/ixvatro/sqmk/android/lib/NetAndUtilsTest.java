/*
 * Robolectric tests of the library's helpers. They cover NetUtils' asynchronous GET and POST
 * against a local HTTP server, IXVATROStrings' locale switch, IXVATROUrls' joining of URL parts,
 * and Misc's hashing, stream, date and browser helpers. They also check LogAdapter's delivery to
 * listeners. The HTTP test records each request on the server side and each listener callback on
 * the client side in synchronized lists, because other threads fill them, and compares both lists
 * once all calls are done. Several tests change static state (user agent, locale, log mode,
 * listeners), and the log test restores its mode in a finally block.
 */
package net.ixvatro.sqmk.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixvatro.sqmk.android.lib.res.strings.IXVATROStrings;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;
import net.ixvatro.sqmk.android.lib.utils.LogAdapter;
import net.ixvatro.sqmk.android.lib.utils.Misc;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NetAndUtilsTest
{
    @Test
    public void getAndPostSendHeadersAndParamsAndKeepCookies() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The server's handler thread fills this list, so it is synchronized. Each entry holds the
        // method, the URI, the User-Agent, every X-Test value as a list, and the body decoded as
        // UTF-8.
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = Lib.serve(exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent") + " "
                + exchange.getRequestHeaders().get("X-Test") + " " + Misc.inputStreamToString(exchange.getRequestBody(), "UTF-8"));
            // Every answer sets cookie s=42, the 204 one included, so the cookie check at the end
            // finds it in CookieManager.
            exchange.getResponseHeaders().add("Set-Cookie", "s=42; path=/");
            if (exchange.getRequestURI().getPath().equals("/empty"))
            {
                // A length of -1 sends no body, so the client sees status 204 with empty content
                // and records "204 " with a trailing space.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            // The body names the method, so the client's record shows which call it answers, e.g.
            // "hello GET".
            byte[] body = ("hello " + exchange.getRequestMethod()).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        // Each callback adds one entry: "failed" when an error is passed, otherwise the status
        // code, a space and the body. The awaits below count these entries.
        NetUtils.OnGetAsyncHttpListener listener = (url, response, content, error) ->
            got.add(error != null ? "failed" : response.getStatusLine().getStatusCode() + " " + Misc.inputStreamToString(content, "UTF-8"));
        try
        {
            // This is set before the first request, so all three server records carry agent/1.
            NetUtils.setUserAgent("agent/1");
            Map<String, List<String>> headers = new HashMap<>();
            // Two values go under one header name and the server sees both as [1, 2]. The POST and
            // the empty GET pass no headers, so their records show null.
            headers.put("X-Test", Arrays.asList("1", "2"));
            NetUtils.getAsyncHttpWithCookie(Lib.url(server, "/get?q=1"), headers, null, listener, app);
            // Each request is awaited before the next is sent, so got and seen list the calls in
            // this order.
            Lib.await(() -> got.size() == 1);
            Map<String, String> params = new HashMap<>();
            // The space and ampersand must be form-encoded in the POST body, which gives
            // name=a+b%26c in the expected record.
            params.put("name", "a b&c");
            NetUtils.postAsyncHttp(Lib.url(server, "/post"), null, params, listener);
            Lib.await(() -> got.size() == 2);
            NetUtils.getAsyncHttp(Lib.url(server, "/empty"), null, null, listener);
            Lib.await(() -> got.size() == 3);
        }
        finally
        {
            // The server is stopped in finally so that a failing await does not leave it running.
            server.stop(0);
        }
        // Nothing answers on port 1 of the loopback address, so the listener gets an error and
        // records "failed".
        NetUtils.getAsyncHttp("http://127.0.0.1:1/", null, null, listener);
        Lib.await(() -> got.size() == 4);
        // substring(4) drops the "200 " prefix of the first two entries and leaves only the body.
        assertEquals(Arrays.asList("hello GET", "hello POST", "204 ", "failed"), Arrays.asList(got.get(0).substring(4), got.get(1).substring(4), got.get(2), got.get(3)));
        assertEquals(Arrays.asList("GET /get?q=1 agent/1 [1, 2] ", "POST /post agent/1 null name=a+b%26c", "GET /empty agent/1 null "), seen);
        // The cookie is read back by URL after the server has stopped, so it comes from
        // CookieManager's store.
        assertTrue(CookieManager.getInstance().getCookie(Lib.url(server, "/")).contains("s=42"));
    }

    @Test
    public void stringsFollowTheChosenLocale()
    {
        // Each accessor reads the locale set last, so the same calls give Japanese text here and
        // English text below.
        IXVATROStrings.setLocale(IXVATROStrings.LOCALE_JA_JP);
        assertEquals("閉じる 通信に失敗しました", IXVATROStrings.DIALOG_BUTTON_CLOSE() + " " + IXVATROStrings.ERROR_CONNECTION());
        // A locale given as the plain text "ja_JP" also selects Japanese.
        IXVATROStrings.setLocale("ja_JP");
        assertEquals("はい", IXVATROStrings.DIALOG_BUTTON_YES());
        IXVATROStrings.setLocale(IXVATROStrings.LOCALE_EN_US);
        assertEquals("Close Connection failed", IXVATROStrings.DIALOG_BUTTON_CLOSE() + " " + IXVATROStrings.ERROR_CONNECTION());
    }

    @Test
    public void urlsJoinTheirPartsWithTheSeparators() throws Exception
    {
        Lib.init();
        // The stand-in leaves the separators as their hex text.
        String uri = IXVATROUrls.URI_SEPARATER;
        String param = IXVATROUrls.PARAM_SEPARATER;
        HashMap<String, String> query = new HashMap<>();
        query.put("k", "v w");
        // The parts are joined by the separator, so the trailing empty part leaves one separator
        // just before "?". The query's space is percent-encoded as %20, unlike the + of the POST
        // form body.
        assertEquals("http://127.0.0.1/g" + uri + "a" + uri + "?k=v%20w", IXVATROUrls.buildUri("http", Arrays.asList("g", "a", ""), query));
        // With no path and no query, only the scheme and host remain, with no separator and no
        // "?".
        assertEquals("https://127.0.0.1", IXVATROUrls.buildUri("https", null, null));
        // The parameters are joined by PARAM_SEPARATER, and the result starts with that separator
        // minus its first character.
        assertEquals(param.substring(1) + "a" + param + "b", IXVATROUrls.appendParams("a", "b"));
        assertEquals("", IXVATROUrls.appendParams());
    }

    @Test
    public void miscHashesReadsAndSchedulesTheBrowser() throws Exception
    {
        // Digests are lowercase hex, and the String and InputStream overloads give the same MD5
        // for the same bytes.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Misc.getMD5("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Misc.getMD5(new ByteArrayInputStream("abc".getBytes())));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Misc.getSHA256("abc"));
        // Older systems hashed each character outside ASCII as one '?'.
        assertEquals(Misc.getSHA256("caf? ??"), Misc.getSHA256ForLegacyOSVer("café 日本"));

        ByteArrayInputStream in = new ByteArrayInputStream("head--MARK--body".getBytes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // skipTo copies bytes up to and including the mark into out and leaves the stream just
        // after the mark, so the rest reads as "body".
        Misc.skipTo(out, in, "--MARK--", "ISO-8859-1");
        assertEquals("head--MARK-- body", out + " " + Misc.inputStreamToString(in, "ISO-8859-1"));
        // A stream that gives at most 3 bytes a read.
        in = new ByteArrayInputStream("ab--MARK--c".getBytes())
        {
            @Override
            public synchronized int read(byte[] b, int off, int len)
            {
                // Capping each read at 3 bytes gives "ab-", "-MA", "RK-", "-c", so skipTo must
                // match a mark that spans several reads.
                return super.read(b, off, Math.min(len, 3));
            }
        };
        out.reset();
        Misc.skipTo(out, in, "--MARK--", "ISO-8859-1");
        assertEquals("ab--MARK-- c", out + " " + Misc.inputStreamToString(in, "ISO-8859-1"));

        // toDate parses with the given pattern; text that does not fit the pattern gives null
        // rather than an exception.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2015-04-01"), Misc.toDate("2015-04-01", "yyyy-MM-dd"));
        assertNull(Misc.toDate("April", "yyyy-MM-dd"));

        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // An empty URL schedules no alarm.
        Misc.callBrowser(app, "");
        assertNull(alarms.getNextScheduledAlarm());
        // A real URL makes callBrowser schedule an alarm whose PendingIntent holds an ACTION_VIEW
        // Intent for that URL.
        Misc.callBrowser(app, "http://example.com/");
        Intent view = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW + " http://example.com/", view.getAction() + " " + view.getData());
    }

    @Test
    public void logListenersHearOnlyInDebugMode()
    {
        List<String> heard = new ArrayList<>();
        LogAdapter.LogListener listener = (type, message) -> heard.add(type + " " + message);
        // The same listener is added twice, yet the expected list has one entry per message, so a
        // duplicate add does not double delivery.
        LogAdapter.addListener(listener);
        LogAdapter.addListener(listener);
        try
        {
            // With debug off, "quiet" reaches no listener.
            LogAdapter.init("test", false);
            LogAdapter.d("quiet");
            LogAdapter.init("test", true);
            // As the heard entries show, an error arrives as type 1 and a warning as type 2; the
            // null argument prints as (null) and the 3 is appended.
            LogAdapter.e("lost", null, 3);
            LogAdapter.w("careful");
            // After one removal "gone" is not heard, even though the listener was added twice.
            LogAdapter.removeListener(listener);
            LogAdapter.d("gone");
        }
        finally
        {
            LogAdapter.removeListener(listener);
            // Restores the tag and debug mode that the other tests run with.
            LogAdapter.init(IXVATROApplication.LIB_PACK_NAME, SQEXBuildConst.DEBUG);
        }
        assertEquals(Arrays.asList("1 lost (null) 3", "2 careful"), heard);
    }
}
