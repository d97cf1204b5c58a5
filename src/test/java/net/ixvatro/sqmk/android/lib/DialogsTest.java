/*
 * Drives the library's dialogs under Robolectric with English strings: NoticeDialog,
 * ConfirmDialog, the Waiter and BrowserDialog with its WebView client and script bridge. Each test
 * shows a dialog, then presses a button, cancels it or sends it an event. It then idles the main
 * looper so posted callbacks run, and compares the ordered callback results collected in closed.
 * The last test checks the static cookie splitter on its own.
 */
package net.ixvatro.sqmk.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ixvatro.sqmk.android.lib.res.strings.IXVATROStrings;
import net.ixvatro.sqmk.android.lib.utils.BrowserDialog;
import net.ixvatro.sqmk.android.lib.utils.ConfirmDialog;
import net.ixvatro.sqmk.android.lib.utils.NoticeDialog;
import net.ixvatro.sqmk.android.lib.utils.Waiter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest
{
    /**
     * A plain activity per test is enough to host the dialogs.
     */
    private Activity activity;
    /**
     * Every callback appends here; JUnit makes a new instance per test, so each list starts empty.
     */
    private final List<Object> closed = new ArrayList<>();

    @Before
    public void start()
    {
        // Set before anything is shown, so titles and buttons come out in the English the expected
        // strings use.
        IXVATROStrings.setLocale(IXVATROStrings.LOCALE_EN_US);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Robolectric records the most recent AlertDialog, so this is the one the last show call
     * created.
     */
    private static AlertDialog latest()
    {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void idle()
    {
        // Runs what is queued on the main looper, including callbacks that dialogs post when they
        // close.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noticeShowsOneAtATimeAndReportsItsClose()
    {
        NoticeDialog.showError(activity, "Broken", () -> closed.add("error"));
        AlertDialog error = latest();
        assertEquals("Error Broken Close", shadowOf(error).getTitle() + " " + shadowOf(error).getMessage() + " "
            + error.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        NoticeDialog.showInfo(activity, "Note", () -> closed.add("info"));
        AlertDialog info = latest();
        assertEquals("Information", shadowOf(info).getTitle());
        // Showing a second notice closes the first, so only one is on screen at a time.
        assertFalse(error.isShowing());
        info.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        NoticeDialog.show(activity, "Title", "Cancelled", () -> closed.add("cancel"));
        // Cancelling reports a close just as the button does.
        latest().cancel();
        idle();
        assertFalse(info.isShowing());
        assertFalse(latest().isShowing());
        // The error notice is absent: closing it by showing the next notice did not run its
        // callback.
        assertEquals(Arrays.asList("info", "cancel"), closed);
    }

    @Test
    public void confirmGivesYesAsTrueAndNoOrCancelAsFalse()
    {
        ConfirmDialog.show(activity, "Sure?", closed::add);
        AlertDialog dialog = latest();
        // DIALOG_TITLE is the title used when only a message is given.
        assertEquals(IXVATROStrings.DIALOG_TITLE() + " Sure? Yes No", shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage() + " "
            + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + " " + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The overload with an explicit title behaves the same way; No gives false.
        ConfirmDialog.show(activity, "Title", "Sure?", closed::add);
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // showEx takes a custom view in place of a message; cancelling it counts as No.
        ConfirmDialog.showEx(activity, "Sure?", new TextView(activity), closed::add);
        assertTrue(latest().isShowing());
        latest().cancel();
        idle();
        assertEquals(Arrays.asList(true, false, false), closed);
    }

    @Test
    public void waiterForwardsCancelButIgnoresTouchOutside()
    {
        Waiter waiter = new Waiter(activity, "Loading", () -> closed.add("cancel"));
        waiter.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ACTION_OUTSIDE is a touch outside the dialog, and it must leave the waiter open.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        idle();
        assertTrue(waiter.isShowing());
        // Cancelling directly closes it and runs the callback once.
        dialog.cancel();
        idle();
        assertFalse(waiter.isShowing());
        assertEquals(Arrays.asList("cancel"), closed);
    }

    @Test
    public void browserTellsWhiteFromBlackUrlsAndClosesOnBack() throws Exception
    {
        BrowserDialog.addWhiteDomain("example.com");
        BrowserDialog browser = new BrowserDialog(activity, "agent/1");
        // One proxy implements every listener method. It records the method name, plus the second
        // argument when there is more than one, and answers true for boolean methods.
        BrowserDialog.OnBrowserEventListener listener = (BrowserDialog.OnBrowserEventListener) Proxy.newProxyInstance(
            BrowserDialog.class.getClassLoader(), new Class<?>[] { BrowserDialog.OnBrowserEventListener.class }, (proxy, method, args) -> {
                closed.add(method.getName() + (args.length > 1 ? " " + args[1] : ""));
                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
            });
        browser.show("http://www.example.com/", listener);
        WebView web = browser.getWebView();
        // The agent given to the constructor becomes the WebView's user agent.
        assertEquals("agent/1", web.getSettings().getUserAgentString());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The bridge is registered as jsIntf, and setCookie is called by reflection as a page
        // script would call it.
        Object bridge = shadowOf(web).getJavascriptInterface("jsIntf");
        Method setCookie = bridge.getClass().getMethod("setCookie", String.class, String.class);
        setCookie.setAccessible(true);
        client.onPageStarted(web, "http://www.example.com/a", null);
        // From a whitelisted page, the cookie reaches the listener as onGetCookie.
        setCookie.invoke(bridge, "http://www.example.com/a", "s=1");
        client.onPageStarted(web, "http://example.org/", null);
        // A whitelisted domain in the query string does not make the URL white; only the host
        // counts.
        client.onPageStarted(web, "https://example.org/?next=http://www.example.com/", null);
        // A page off the whitelist gets nothing through the bridge.
        setCookie.invoke(bridge, "https://example.org/", "s=2");
        // false lets the WebView load a white URL itself, after onLoading is reported.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://shop.example.com/b"));
        client.onReceivedError(web, -2, "failed", "http://shop.example.com/b");
        // true stops a black URL from loading.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://badexample.com/"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The back key closes the dialog and reports onBack.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("onStarted http://www.example.com/a", "onGetCookie http://www.example.com/a", "onBlackUrl http://example.org/",
            "onBlackUrl https://example.org/?next=http://www.example.com/", "onLoading http://shop.example.com/b", "onReadError",
            "onBlackUrl http://badexample.com/", "onBack"), closed);
    }

    @Test
    public void cookieHeaderSplitsIntoCookiesWithTheirAttributes()
    {
        // The expected pieces each end in '; '. Semicolons inside double or single quotes stay in
        // their value, attributes such as expires, path, secure and domain stay with their cookie,
        // and a trailing '=' in a value is kept.
        assertEquals(Arrays.asList("a=1; expires=Wed, 01 Jan 2031 00:00:00 GMT; path=/; ", "b=\"x;y\"; secure; ", "c='p;q'; domain=example.com; ", "d=YWI=; "),
            BrowserDialog.parseCookie("a=1; expires=Wed, 01 Jan 2031 00:00:00 GMT; path=/; b=\"x;y\"; secure; c='p;q'; domain=example.com; d=YWI="));
    }
}
