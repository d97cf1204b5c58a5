/*
 * main runs the Example class through JUnitCore, prints each failure's trace, and exits with 0 on
 * success or 1 otherwise. The test first sets up ExampleActivity, whose onCreate calls
 * ApiBase.init before any other library call. It then encodes a text with a ResourceManager,
 * serves the encoded bytes from a local server, downloads them into hello.bin and prints the
 * result. Last, it sends a GetDate request. Each asynchronous step sets an AtomicBoolean from its
 * callback, and the test waits on that flag before going on.
 */
package net.ixvatro.sqmk.android.lib;

import android.app.Activity;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.api.GetDate;
import net.ixvatro.sqmk.android.lib.manager.ApiBaseManager;
import net.ixvatro.sqmk.android.lib.manager.ResourceManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The ixvatro library's example, headless under Robolectric: an activity initialises the library,
 * downloads an encoded resource from a local server into internal storage, and asks the server for
 * its date (GetDate), printing what comes back.
 */
public class RunLibrary
{
    public static void main(String[] args)
    {
        Result result = JUnitCore.runClasses(Example.class);
        for (Failure failure : result.getFailures())
        {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** An app's activity: it starts the library when it is created. */
    public static class ExampleActivity extends Activity
    {
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // The activity is passed as the library's context, which later calls such as
            // ApiBase.getContext and getInfoManager rely on.
            ApiBase.init(this, "127.0.0.1", "group1", "example", "bin1", "0123456789abcdef0123456789abcdef");
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Example
    {
        @Test
        public void run() throws Exception
        {
            // setup drives the activity through onCreate, so the library is initialised before the
            // lines below run.
            Robolectric.buildActivity(ExampleActivity.class).setup();
            System.out.println("library " + ApiBase.getLibVersion() + ", user agent: " + ApiBase.getInfoManager().getUserAgent());

            ResourceManager resources = new ResourceManager(null);
            byte[] content = "Hello from the resource server.".getBytes("UTF-8");
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            // The encoded bytes are served rather than the text, because download decodes what it
            // receives into hello.bin.
            resources.saveEncode(new ByteArrayInputStream(content), content.length, encoded);
            HttpServer server = Lib.serve(exchange -> {
                exchange.sendResponseHeaders(200, encoded.size());
                exchange.getResponseBody().write(encoded.toByteArray());
                exchange.close();
            });
            String url = Lib.url(server, "/res/hello.bin");
            AtomicBoolean loaded = new AtomicBoolean();
            // Only onLoaded is used here. It sets the flag that the await below waits on.
            resources.download(url, "hello.bin", new ResourceManager.OnResourceManagerEventListener()
            {
                public void onReceived(ResourceManager manager, ApiBaseManager.ApiHandle handle, byte[] key, Exception error)
                {
                }

                public void onLoaded(String from, String path, boolean success, Exception error)
                {
                    System.out.println("download " + from + " -> " + path + ": " + (success ? "done" : "failed " + error));
                    loaded.set(true);
                }

                public void onProgress(String prefix, long current, long max, int progress)
                {
                }
            });
            Lib.await(loaded::get);
            // The server stops once the download has finished; reading hello.bin needs no server.
            server.stop(0);
            File file = ApiBase.getContext().getFileStreamPath("hello.bin");
            System.out.println("resource: " + new String(Files.readAllBytes(file.toPath()), "UTF-8"));

            AtomicBoolean answered = new AtomicBoolean();
            // The callback also prints the result code, message and last exception, so a failed
            // date request shows in the output.
            new GetDate((api, success, dateText, date) -> {
                System.out.println("GetDate: success=" + success + " date=" + date + " result=" + api.getResCode() + " "
                    + api.getResultMessage() + " (" + api.getLastException() + ")");
                answered.set(true);
            }, true);
            Lib.await(answered::get);
        }
    }
}
