/*
 * Robolectric tests of ResourceManager. They cover encoding and decoding with a resource key,
 * downloads from a local HTTP server with progress and finish callbacks, failure and abort, the
 * masked key text, and deletion of downloaded files. Tests serve bytes through serve, which keeps
 * the server in a field so that stopServer stops it after every test. The take helper waits for
 * the manager's first callback and then feeds the resource list answer through Lib.respond, which
 * sets the key and one item. File names repeat across tests, so the tests that check files collect
 * older managers first.
 */
package net.ixvatro.sqmk.android.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.api.ResItem;
import net.ixvatro.sqmk.android.lib.manager.ResourceManager;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest
{
    /**
     * These are 100000 bytes of i*7 cut to a byte; for example, index 37 holds 259 & 0xff = 3. The
     * data is long enough to need several blocks, and a wrong decode would show.
     */
    private static final byte[] DATA = new byte[100000];
    static
    {
        for (int i = 0; i < DATA.length; i++)
        {
            DATA[i] = (byte) (i * 7);
        }
    }

    /**
     * Set by serve or by a test, and stopped after each test.
     */
    private HttpServer server;

    @After
    public void stopServer()
    {
        if (server != null)
        {
            server.stop(0);
        }
    }

    /** Lib.init for a test that checks downloaded files: a collected ResourceManager deletes the files it downloaded (finalize), and earlier tests' managers downloaded the same names, so they go first. */
    private static void initCollectingManagers() throws Exception
    {
        // Runs pending finalizers now, before this test writes its files.
        System.gc();
        System.runFinalization();
        Lib.init();
    }

    /** Serves body at any path; a null body answers 404. */
    private String serve(byte[] body) throws Exception
    {
        server = Lib.serve(exchange -> {
            // With the 404 answer, a length of -1 sends no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
            {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        return Lib.url(server, "/res/data.bin");
    }

    /** A manager that takes its list (the hidden server fails it), then gets the list's answer: key and one item at url. */
    private static ResourceManager take(Lib.Events events, String key, String url) throws Exception
    {
        ResourceManager manager = new ResourceManager(null);
        // events.received counts callbacks; the handle recorded with the first one addresses the
        // list answered next.
        manager.take("group", events);
        Lib.await(() -> events.received == 1);
        // The reskey text sets the key the manager decodes with. The first test checks that it
        // equals the encoder's key.
        Lib.respond(manager.getResList(events.handle), "{result:0,reskey:'" + key + "',reslist:[{filename:'data.bin',resurl:'" + url + "'}]}", null);
        return manager;
    }

    @Test
    public void downloadDecodesIntoInternalStorageReportingProgressOncePerInterval() throws Exception
    {
        initCollectingManagers();
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        // The reskey passed to take below is these same 16 bytes written as hex, so the manager
        // can decode what the encoder wrote.
        byte[] key = { 0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff };
        ResourceManager encoder = new ResourceManager(key);
        // saveEncode writes the encoded form of DATA, given its length, into encoded; the server
        // then sends these bytes as they are.
        assertTrue(encoder.saveEncode(new ByteArrayInputStream(DATA), DATA.length, encoded));
        String url = serve(encoded.toByteArray());
        Lib.Events events = new Lib.Events();
        ResourceManager manager = take(events, "00112233445566778899aabbccddeeff", url);
        // The interval is set far longer than the download takes, so no block between the first
        // and the last reports progress.
        manager.setProgressInterval(60000);
        // Downloading an item writes into internal storage under the item's filename, data.bin.
        manager.download((ResItem) manager.getItems(events.handle).get(0), events);
        Lib.await(() -> events.loaded != null);
        File file = ApiBase.getContext().getFileStreamPath("data.bin");
        // events.loaded records the success flag, the source URL and the destination path.
        assertEquals("true " + url + " " + file.getPath(), events.loaded);
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        assertArrayEquals(encoder.getResKey(), manager.getResKey());
        // The first block, then nothing within the interval, and the end.
        assertEquals(2, events.progress.size());
        // The last report gives bytes done over total, then the percentage.
        assertEquals(url + " 100000/100000 100%", events.progress.get(1));
    }

    @Test
    public void zeroKeyDownloadCopiesAsItIsReportingEachBlock() throws Exception
    {
        Lib.init();
        String url = serve(DATA);
        Lib.Events events = new Lib.Events();
        ResourceManager manager = take(events, "00000000000000000000000000000000", url);
        // downloadEx takes any destination path; here the file goes in the cache dir rather than
        // internal storage.
        File file = new File(ApiBase.getContext().getCacheDir(), "copy.bin");
        manager.downloadEx(url, file.getPath(), events);
        Lib.await(() -> events.loaded != null);
        assertEquals("true " + url + " " + file.getPath(), events.loaded);
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        // With the default interval, blocks between the first and the last also report.
        assertTrue(events.progress.size() > 2);
        assertEquals(url + " 100000/100000 100%", events.progress.get(events.progress.size() - 1));
    }

    @Test
    public void failedDownloadsReportFailure() throws Exception
    {
        Lib.init();
        ResourceManager manager = new ResourceManager(new byte[16]);
        Lib.Events missing = new Lib.Events();
        // A 404 answer fails the download without passing an exception.
        manager.download(serve(null), "missing.bin", missing);
        Lib.Events unreachable = new Lib.Events();
        // An unreachable port fails the download and passes NetUtils.GetAsyncHttpException as the
        // error.
        manager.download("http://127.0.0.1:1/data.bin", "unreachable.bin", unreachable);
        // Both downloads run at the same time, and the wait needs both to finish.
        Lib.await(() -> missing.loaded != null && unreachable.loaded != null);
        assertTrue(missing.loaded.startsWith("false"));
        assertNull(missing.error);
        assertTrue(unreachable.loaded.startsWith("false"));
        assertTrue(unreachable.error instanceof NetUtils.GetAsyncHttpException);
    }

    @Test
    public void abortStopsTheRunningDownload() throws Exception
    {
        Lib.init();
        CountDownLatch release = new CountDownLatch(1);
        // The handler sends 10000 of the 100000 announced bytes and holds the connection until
        // release, so the download is still running when abort is called.
        server = Lib.serve(exchange -> {
            exchange.sendResponseHeaders(200, DATA.length);
            OutputStream out = exchange.getResponseBody();
            out.write(DATA, 0, 10000);
            out.flush();
            try
            {
                release.await();
            }
            catch (InterruptedException e)
            {
            }
            exchange.close();
        });
        Lib.Events events = new Lib.Events();
        try
        {
            ResourceManager manager = take(events, "00000000000000000000000000000000", Lib.url(server, "/slow.bin"));
            manager.download(Lib.url(server, "/slow.bin"), "slow.bin", events);
            // A first progress report shows the download has started reading.
            Lib.await(() -> !events.progress.isEmpty());
            manager.abort();
            Lib.await(() -> events.loaded != null);
            assertTrue(events.loaded.startsWith("false"));
        }
        finally
        {
            // Released in finally so that the handler returns and the server can stop.
            release.countDown();
        }
    }

    @Test
    public void savedEncodingDecodesToTheOriginal() throws Exception
    {
        Lib.init();
        ResourceManager manager = new ResourceManager(null);
        // saveEncodeToIntenal writes the encoded data to saved.bin in internal storage, and
        // loadDecodeToInternal reads it back into loaded.bin.
        assertTrue(manager.saveEncodeToIntenal(new ByteArrayInputStream(DATA), DATA.length, "saved.bin"));
        assertTrue(manager.loadDecodeToInternal("saved.bin", "loaded.bin"));
        assertArrayEquals(DATA, Files.readAllBytes(ApiBase.getContext().getFileStreamPath("loaded.bin").toPath()));
        // Without its length header the data cannot be decoded.
        assertFalse(manager.loadDecode(new ByteArrayInputStream(new byte[3]), new ByteArrayOutputStream()));
    }

    @Test
    public void keyStringIsMaskedAndReadBack() throws Exception
    {
        Lib.init();
        // These bytes cover zero, a high-bit value and 0x7f. The text has two lowercase hex digits
        // per byte, differs from the plain hex, and stringToKey undoes the mask.
        byte[] key = { 0, 1, (byte) 0xfe, 0x7f };
        String text = ResourceManager.keyToString(key);
        assertTrue(text.matches("[0-9a-f]{8}"));
        assertNotEquals("0001fe7f", text);
        assertArrayEquals(key, ResourceManager.stringToKey(text));
        // Null in either direction gives null.
        assertNull(ResourceManager.keyToString(null));
        assertNull(ResourceManager.stringToKey(null));
    }

    @Test
    public void terminationDeletesDownloadedResources() throws Exception
    {
        initCollectingManagers();
        ResourceManager manager = new ResourceManager(new byte[16]);
        Lib.Events events = new Lib.Events();
        // kept.bin goes to internal storage, where the deletion is checked.
        manager.download(serve(DATA), "kept.bin", events);
        Lib.await(() -> events.loaded != null);
        File file = ApiBase.getContext().getFileStreamPath("kept.bin");
        assertTrue(file.exists());
        // Another manager that is collected leaves this one's files.
        new ResourceManager(new byte[16]).finalize();
        assertTrue(file.exists());
        // Terminating the application deletes the files this manager downloaded.
        RuntimeEnvironment.getApplication().onTerminate();
        assertFalse(file.exists());
    }
}
