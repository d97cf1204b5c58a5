/*
 * Runs the recommendation service the way a game would, against a loopback HTTP server that serves
 * the push list, APKs and images from the files map. Each test starts the service on the app's
 * launcher activity, fetches a push list, then asserts on dialogs, started activities, broadcasts,
 * downloaded files and the counters in the "brisato_push" preferences. Fetches and downloads run
 * off the main thread, so await polls while idling the main looper. The command service is served
 * before each test; the server and the static InfoActivity.isStart are reset after it.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.brisato.lib.controller.Gamepad;
import com.brisato.lib.controller.InfoActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The recommendation service as a game uses it: the push list served by a local HTTP server, the
 * update dialogs, the recommendation image and the push notifications that the service acts on.
 */
@RunWith(RobolectricTestRunner.class)
public class RecomdServiceTest {
    static final String GAME = "com.example.game";
    /**
     * The broadcast action the service sends for a handled push and acts on when it receives one.
     */
    static final String NOTIFICATION = "com.brisato.push.notification";
    /**
     * Bodies the server returns, keyed by request path; tests add or replace entries at any time,
     * and a path missing here gets 404.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Every download state the listener reports, in order and with repeats.
     */
    private final List<Integer> states = new ArrayList<>();
    private HttpServer server;
    private Application app;
    private String own;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        own = app.getPackageName();
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Paths starting with /slow wait 500 ms, long enough to act on a download still in
                // progress.
                if (exchange.getRequestURI().getPath().startsWith("/slow")) Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A response length of -1 sends no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Gamepad.serveCommandService();
        files.put("/game.apk", apk(40000));
        files.put("/own.apk", apk(10));
        files.put("/img.png", new byte[] {1, 2, 3});
    }

    @After
    public void tearDown() {
        server.stop(0);
        InfoActivity.isStart = false;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static byte[] apk(int size) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Each APK is a zip with one AndroidManifest.xml entry of random bytes; seeding with the
        // size gives the same body on every run.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            byte[] random = new byte[size];
            new Random(size).nextBytes(random);
            zip.write(random);
        }
        return bytes.toByteArray();
    }

    static JSONObject push(long id, int type, String pkg, int version) throws Exception {
        // Title and text are derived from the id: id 2 gives "Push 2" and "Text 2", which the
        // dialog assertions rely on.
        return new JSONObject().put("id", id).put("type", type).put("package", pkg).put("version_code", version)
            .put("title", "Push " + id).put("text", "Text " + id);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds, idling the main looper each round so posted
        // callbacks run; the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The app's launcher activity, as a game's first screen. */
    @SuppressWarnings("unchecked")
    Activity launcher() throws Exception {
        // The launcher class is found through the package manager, and get() builds it without
        // running its lifecycle.
        String name = app.getPackageManager().getLaunchIntentForPackage(own).getComponent().getClassName();
        return Robolectric.buildActivity((Class<Activity>) Class.forName(name)).get();
    }

    /** A started service, with the states of its downloads recorded. */
    BrisatoRecomdService start(Activity host) {
        BrisatoRecomdService rs = BrisatoRecomd.getBrisatoRecomdService(host);
        // Only the state of each status is kept; kind, progress and path are ignored.
        rs.setDownalodProcessListener((kind, progress, path, status) -> states.add(status.state));
        rs.initialize();
        idle();
        return rs;
    }

    void fetch(BrisatoRecomdService rs, JSONObject... pushes) throws Exception {
        files.put("/push.json", new JSONArray(Arrays.asList(pushes)).toString().getBytes());
        boolean[] told = {false};
        // The controller info listener serves as the signal that the fetch finished; the gid is
        // always "g7".
        rs.setControllerInfoListener(() -> told[0] = true);
        rs.startCheckPushData("g7", url("/push.json"));
        // A fetch that never calls the listener fails the test after about 5 seconds.
        await(() -> told[0]);
    }

    int stat(long id, int event) {
        // One counter per push id and event number, read as 0 when never written.
        return app.getSharedPreferences("brisato_push", 0).getInt("stat_" + id + "_" + event, 0);
    }

    Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    File unitFile(String pkg, String name) {
        // Downloads are stored under files/brisato/<package>/<name>, for example
        // files/brisato/com.example.game/2.png.
        return new File(app.getFilesDir(), "brisato/" + pkg + "/" + name);
    }

    @Test
    public void initializeConnectsThenOffersTheUpdateBeforeTheImage() throws Exception {
        boolean[] ready = {false};
        BrisatoRecomdService rs = BrisatoRecomd.getBrisatoRecomdService(launcher());
        rs.setServiceReadyListener((manager, success) -> ready[0] = success);
        rs.initialize();
        // initialize first starts BrisatoControllerService; the ready listener is called only
        // after the main looper runs.
        assertEquals(BrisatoControllerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        idle();
        assertTrue(ready[0] && rs.isServiceEnable());
        fetch(rs, push(1, 3, own, 205002).put("apk", url("/own.apk")), push(2, 2, GAME, 1).put("image", url("/img.png")));

        start(launcher());
        // A new start on the launcher offers push 1, the one for this package, as a dialog and
        // opens no image screen while it is pending.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals("Push 1", shadowOf(confirm).getTitle());
        assertNull(nextActivity());

        rs.handlePushData(1, false);
        start(launcher());
        // Once push 1 is handled, the next start opens the image screen, InfoActivity with view 3.
        assertEquals(3, nextActivity().getIntExtra("view", -1));
    }

    @Test
    public void aFailedConnectionIsReportedAndNothingShows() throws Exception {
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, BrisatoControllerService.class),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        boolean[] told = {false, true};
        BrisatoRecomdService rs = BrisatoRecomd.getBrisatoRecomdService(launcher());
        rs.setServiceReadyListener((manager, success) -> { told[0] = true; told[1] = success; });
        rs.initialize();
        idle();
        // The ready listener is still called, with false, when the service component is disabled.
        assertTrue(told[0] && !told[1]);
        assertFalse(rs.isServiceEnable());
        assertNull(rs.getControllerInfo(GAME));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theKeptPushListAnswersTheQueries() throws Exception {
        BrisatoRecomdService rs = start(launcher());
        // Before any fetch there is no push list, so nothing is available.
        assertNull(rs.getAvailablePushData(own));
        fetch(rs, push(1, 1, GAME, 0).put("url", "http://127.0.0.1/game").put("controller", "2 gamepads"),
            push(2, 2, GAME, 1), push(3, 5, own, 205002), push(4, 3, own, 205001));
        assertEquals("g7", rs.getGid());
        assertEquals(1, rs.getAvailablePushData(own).id);
        assertEquals(4, rs.getPushData(4, null).id);
        assertEquals(3, rs.getUpdateInfo(null).id);
        assertTrue(rs.isExistUpdate() && rs.isExistUpdateForce());
        assertEquals(2, rs.getGameInstallMsg().id);
        assertEquals("2 gamepads", rs.getControllerInfo(GAME).description);
        assertNull(rs.getControllerInfo(own));
        RecomdServiceImpl impl = (RecomdServiceImpl) rs;
        int[] updateStates = new int[4];
        for (int id = 1; id <= 4; id++) updateStates[id - 1] = impl.getUpdateState(rs.getPushData(id, null), null);
        // The asserted update states for ids 1 to 4 are 0, 2, 1 and -1.
        assertEquals("[0, 2, 1, -1]", Arrays.toString(updateStates));

        rs.handlePushData(1, true);
        // Handling push 1 broadcasts it with this app as the package and the push as a bundle, and
        // counts event 1 for it.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(NOTIFICATION, sent.getAction());
        assertEquals(own, sent.getStringExtra("package"));
        PushData copy = new PushData(sent.getBundleExtra("data"));
        assertEquals("Push 1 http://127.0.0.1/game " + GAME, copy.title + " " + copy.launchUrl + " " + copy.packageName);
        assertEquals(1, stat(1, 1));
        assertEquals(0, impl.checkPushStatus(copy, null));

        rs.handlePushData(2, false);
        assertEquals(-1, impl.checkPushStatus(rs.getPushData(2, null), null));
        // After handling, push 2 reads -1 for no host but 0 for another host.
        assertEquals(0, impl.checkPushStatus(rs.getPushData(2, null), "com.other.host"));
        assertNull(rs.getGameInstallMsg());
        assertEquals(1, stat(2, 2));
        impl.notifyPushChanged(1, false);
        // After pushes 2 and 1 are done, the first available push for this package is 3.
        assertEquals(3, rs.getAvailablePushData(own).id);

        // A failed or broken fetch keeps the list.
        rs.startCheckPushData("g8", url("/missing.json"));
        files.put("/broken.json", "[{".getBytes());
        rs.startCheckPushData("g9", url("/broken.json"));
        // No listener fires for these fetches, so the test waits a fixed 300 ms; the gid and list
        // are unchanged after a 404 and after invalid JSON.
        Thread.sleep(300);
        assertEquals("g7", rs.getGid());
        assertEquals(3, rs.getAvailablePushData(own).id);
        rs.handlePushData(99, true);
        // An id that is not in the list sends no broadcast.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void theRecommendationImageOpensOnceAndOnlyFromTheLauncher() throws Exception {
        BrisatoRecomdService rs = start(launcher());
        fetch(rs, push(2, 2, GAME, 1).put("image", url("/img.png")));
        assertTrue(rs.isExistRecomdImg());
        start(Robolectric.buildActivity(Activity.class).get()).showRecomdImg();
        // A host other than the launcher does not open the image.
        assertNull(nextActivity());

        rs.showRecomdImg();
        Intent shown = nextActivity();
        assertEquals(InfoActivity.class.getName(), shown.getComponent().getClassName());
        // The image was downloaded as <push id>.png under the push's package.
        assertEquals(unitFile(GAME, "2.png").getAbsolutePath(), shown.getStringExtra("push_path"));
        assertEquals(2, shown.getIntExtra("push_id", -1));
        rs.showRecomdImg();
        start(launcher());
        // The image opens only once: neither a second call nor a new launcher opens it again.
        assertNull(nextActivity());

        // The push's image is missing: it counts as displayed all the same.
        fetch(rs, push(5, 2, GAME, 1).put("image", url("/gone.png")));
        rs.showRecomdImg();
        assertNull(nextActivity());
        // A push whose image fetch got 404 is marked displayed without a screen opening.
        assertTrue(rs.getPushData(5, null).displayed);

        rs.showRecomdUI();
        assertEquals(3, nextActivity().getIntExtra("view", -1));
    }

    @Test
    public void theImageScreenOpensThePushOrClosesIt() throws Exception {
        BrisatoRecomdService rs = start(launcher());
        fetch(rs, push(2, 2, GAME, 1).put("image", url("/img.png")), push(3, 2, GAME, 1).put("image", url("/img.png")));
        rs.showRecomdImg();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, nextActivity()).setup().get();
        info.dispatchKeyEvent(Gamepad.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertTrue(info.isFinishing());
        // Pressing A on the image screen closes it and broadcasts the shown push, id 2.
        assertEquals(2, new PushData(shadowOf(app).getBroadcastIntents().get(0).getBundleExtra("data")).id);

        // showRecomdUI: the first available push, closed with back.
        rs.showRecomdUI();
        info = Robolectric.buildActivity(InfoActivity.class, nextActivity()).setup().get();
        assertFalse(info.isFinishing());
        info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(info.isFinishing());
        assertEquals(1, stat(2, 2));
        // Closing with back counts event 2 for push 2 and moves on to push 3.
        assertEquals(3, rs.getAvailablePushData(own).id);
        rs.handlePushData(3, false);
        rs.showRecomdUI();
        // With no push left to show, the screen finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(InfoActivity.class, nextActivity()).setup().get().isFinishing());
    }

    @Test
    public void confirmingTheUpdateDownloadsAndInstallsIt() throws Exception {
        BrisatoRecomdService rs = start(launcher());
        fetch(rs, push(1, 3, own, 205002).put("apk", url("/game.apk")).put("message", "Version 2: faster; smaller"));
        Activity host = launcher();
        start(host);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The colon and each semicolon become line breaks and the following space is kept:
        // "Version 2: faster; smaller" becomes "Version 2\n faster\n smaller".
        assertEquals("Version 2\n faster\n smaller", shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The download runs off the main thread, so the test waits for state 103.
        await(() -> states.contains(103));
        // Duplicates are removed with the order kept, so repeated states count once.
        assertEquals(List.of(101, 102, 103), new ArrayList<>(new LinkedHashSet<>(states)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent install = nextActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets the APK as unitFile(own, "1.apk"), named by the push id, and event 9
        // is counted once.
        assertEquals(unitFile(own, "1.apk").getAbsolutePath(), install.getData().getPath());
        assertEquals(1, stat(1, 9));

        // Once the APK is there, installing and the offer's OK install it at once.
        rs.installUpdate();
        // With the APK already on disk, installUpdate and the offer's positive button below start
        // the installer for that file without downloading it again.
        assertEquals(install.getData(), nextActivity().getData());
        BrisatoRecomdService again = start(launcher());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(install.getData(), nextActivity().getData());
        // A newer update after that install is downloaded itself.
        fetch(again, push(2, 3, own, 205003).put("apk", url("/own.apk")));
        again.installUpdate();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Push 2 has version code 205003, above the 205002 of the file on disk, so its APK is
        // downloaded as 2.apk before the installer starts.
        assertEquals(unitFile(own, "2.apk").getAbsolutePath(), nextActivity().getData().getPath());
        // Back in the app, the installed file is deleted.
        rs.resume();
        // resume deletes the APK that was sent to the installer.
        assertFalse(unitFile(own, "1.apk").exists());
        rs.exit();
        // resume after exit must not fail.
        rs.resume();
    }

    @Test
    public void aFailedDownloadIsToldAndBackAsksToStopIt() throws Exception {
        BrisatoRecomdService rs = start(launcher());
        fetch(rs, push(1, 3, own, 205002).put("apk", url("/missing.apk")));
        rs.installUpdate();
        // A 404 on the APK reports state -2 and shows the failure toast.
        await(() -> states.contains(-2));
        assertEquals("The download failed.", ShadowToast.getTextOfLatestToast());

        files.put("/bad.apk", new byte[] {1, 2});
        fetch(rs, push(1, 3, own, 205002).put("apk", url("/bad.apk")));
        rs.installUpdate();
        // A 2-byte body is not a valid zip: state -3 is reported and the file is removed.
        await(() -> states.contains(-3));
        assertFalse(unitFile(own, "1.apk").exists());

        fetch(rs, push(1, 3, own, 205002).put("apk", url("/slow.apk")));
        Activity host = launcher();
        start(host);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The slow APK keeps the download running while back is pressed on its dialog.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Stop the download?", shadowOf(stop).getMessage());
        stop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, stat(1, 8));
        assertTrue(host.isFinishing());
        // Stopping the download counts event 8 and finishes the host but leaves the process
        // running.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void aForcedUpdateIsOfferedOnceAndCancellingItEndsTheProcess() throws Exception {
        BrisatoRecomdService rs = start(launcher());
        fetch(rs, push(1, 5, own, 205002).put("message", "abc"));
        Robolectric.buildService(BrisatoControllerService.class).create().startCommand(0, 1);
        Activity game = Robolectric.buildActivity(Activity.class).get();
        start(game);
        // This type-5 push is offered on a plain host, not only the launcher, and in exactly one
        // dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Text 1", shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(game.isFinishing());
        // Cancelling this offer finishes the host and kills the process; the killed list is
        // cleared so later tests start without it.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseUpdateTextsDropTheSpaces() throws Exception {
        BrisatoRecomdService rs = start(launcher());
        fetch(rs, push(1, 4, own, 205002).put("message", "版本 2: 更快; 更小"));
        start(launcher());
        // In the zh-rCN locale the spaces around the breaks are removed too: "版本 2: 更快; 更小"
        // becomes "版本2\n更快\n更小".
        assertEquals("版本2\n更快\n更小", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void theServiceActsOnPushNotifications() throws Exception {
        BrisatoRecomdService rs = start(launcher());
        fetch(rs, push(1, 1, GAME, 0).put("url", "http://127.0.0.1/game"), push(2, 2, GAME, 1).put("apk", url("/game.apk")),
            push(3, 2, GAME, 1), push(4, 3, "com.example.racer", 1).put("apk", url("/own.apk")), push(5, 1, GAME, 0).put("url", "http://127.0.0.1/other"));
        Robolectric.buildService(BrisatoControllerService.class).create().startCommand(0, 1);
        idle();
        rs.handlePushData(1, true);
        idle();
        Intent launch = nextActivity();
        assertEquals(Intent.ACTION_VIEW, launch.getAction());
        // A type-1 push with a url is opened by ACTION_VIEW on that url, and event 3 is counted.
        assertEquals(Uri.parse("http://127.0.0.1/game"), launch.getData());
        assertEquals(1, stat(1, 3));
        assertEquals(-1, ((RecomdServiceImpl) rs).checkPushStatus(rs.getPushData(1, null), null));

        // Two APK pushes, one after the other: each installs its own file.
        for (int id = 2; id <= 4; id += 2) {
            rs.handlePushData(id, true);
            idle();
            // Each download runs off the main thread, so the test waits until the installer has
            // been started.
            await(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent install = nextActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            // Each APK push installs its own file, <package>/<id>.apk, so push 4 does not reuse
            // push 2's file.
            assertEquals(unitFile(id == 2 ? GAME : "com.example.racer", id + ".apk").getAbsolutePath(), install.getData().getPath());
            assertEquals(1, stat(id, 9));
        }

        // Not this app's notification; a push no longer in the list; a sender without the app's permission.
        String permission = own + ".permission.BRISATO_PUSH";
        // Three notifications the service must ignore: one for another package, one for push 9,
        // which is not in the list, and one sent without a permission after the app's requested
        // permissions were emptied.
        Intent other = new Intent(NOTIFICATION).putExtra("data", rs.getPushData(2, null).getBundle());
        app.sendBroadcast(new Intent(other).putExtra("package", "com.other.app"), permission);
        app.sendBroadcast(new Intent(other).putExtra("package", own).putExtra("data", new PushData(push(9, 2, GAME, 1)).getBundle()), permission);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(own).requestedPermissions = new String[0];
        app.sendBroadcast(new Intent(other).putExtra("package", own).putExtra("data", rs.getPushData(5, null).getBundle()));
        idle();
        // None of them starts an activity.
        assertNull(nextActivity());

        // The game is installed: its downloads are deleted.
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.versionCode = 1;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A package-added broadcast for the game deletes its downloaded APK, and the first
        // available push is then 5.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
        idle();
        assertFalse(unitFile(GAME, "2.apk").exists());
        assertEquals(5, rs.getAvailablePushData(own).id);
    }
}
