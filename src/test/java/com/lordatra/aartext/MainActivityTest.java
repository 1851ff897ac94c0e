/*
 * Checks MainActivity's update check and lifecycle against a local HTTP server that answers every
 * request with the JSON in answer and counts requests in checks. Each test sets the reply with
 * serve and starts the activity with startMain. It then idles the main looper until the request
 * has been counted, since the reply is handled off the UI thread. The assertions look at the alert
 * dialog, DownloadManager requests, the download id kept in shared preferences, the wake lock and
 * started intents.
 */
package com.lordatra.aartext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private HttpServer server;
    private final AtomicInteger checks = new AtomicInteger();
    private String answer;
    private String apkUrl;

    @Before
    public void startVersionServer() throws IOException {
        // Port 0 lets the system choose a free port; the real port is read back once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // checks is incremented only after the body is written and the exchange closed, so once
        // startMain sees a count the reply has been sent. answer must be set by serve before the
        // activity starts.
        server.createContext("/", exchange -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            checks.incrementAndGet();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set before startMain builds the activity, so its version check reaches this server.
        Contacts.checkUrl = base + "/dataSystem/interface/httpClient/dataContent?type=getVersion";
        apkUrl = base + "/app.apk";
    }

    @After
    public void stopVersionServer() {
        server.stop(0);
    }

    /**
     * serve("1", 2, 0), for example, gives success "1", version "2" as a string, flag 0 as a
     * number, a fixed notes text and this server's /app.apk as downloadUrl.
     */
    private void serve(String success, int version, int flag) {
        answer = "{\"success\":\"" + success + "\",\"message\":\"ok\",\"info\":{\"id\":\"7\",\"version\":\""
                + version + "\",\"flag\":" + flag + ",\"content\":\"修复若干问题\",\"downloadUrl\":\"" + apkUrl + "\"}}";
    }

    /** Starts MainActivity and runs the UI thread until the version server has been asked. */
    private ActivityController<MainActivity> startMain() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("url", "http://127.0.0.1:1/")).setup();
        // Waits at most 10 s and returns as soon as one request has been counted.
        idleUntil(() -> checks.get() > 0, 10000);
        return controller;
    }

    /** The answer arrives off the UI thread: runs the UI thread until done, for at most millis. */
    private static void idleUntil(BooleanSupplier done, int millis) throws InterruptedException {
        // Each round sleeps 20 ms so other threads can work, then runs the UI tasks that are due.
        // With millis 10000 it gives up after 500 rounds without failing, leaving the caller's
        // assertions to report what is missing.
        for (int waited = 0; waited < millis && !done.getAsBoolean(); waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static DownloadManager downloads(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * The tests expect MainActivity to store the id of its enqueued download under downloadId in
     * the JZZT preferences; -1 means none yet.
     */
    private static long savedDownloadId(Context context) {
        return context.getSharedPreferences("JZZT", Context.MODE_PRIVATE).getLong("downloadId", -1);
    }

    @Test
    public void newerVersionShowsDialogWhosePositiveButtonDownloads() throws Exception {
        // Version 2 with flag 0 is expected to show the dialog and enqueue nothing until the
        // positive button is clicked.
        serve("1", 2, 0);
        MainActivity activity = startMain().get();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
        assertEquals("修复若干问题", shadowOf(dialog).getMessage().toString());
        assertEquals(0, shadowOf(downloads(activity)).getRequestCount());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The id saved in preferences must name the request the button enqueued: the server's apk,
        // on Wi-Fi only.
        DownloadManager.Request request = shadowOf(downloads(activity)).getRequest(savedDownloadId(activity));
        assertEquals(Uri.parse(apkUrl), shadowOf(request).getUri());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
    }

    @Test
    public void flagOneDownloadsAtOnceAndOnlyTheApkSignedAsInstalledIsInstalled() throws Exception {
        // Flag 1 is expected to skip the dialog and enqueue the download straight away.
        serve("1", 2, 1);
        MainActivity activity = startMain().get();
        idleUntil(() -> savedDownloadId(activity) != -1, 10000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        long id = savedDownloadId(activity);
        DownloadManager.Request request = shadowOf(downloads(activity)).getRequest(id);
        assertEquals(Uri.parse(apkUrl), shadowOf(request).getUri());

        // The download finishes as on a device: the file in place, its package info, the status.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // getExternalFilesDir creates this path as a directory, so it is deleted before the empty
        // file is made; createNewFile returns false if anything is still there.
        File apk = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "/胶州展厅.apk");
        apk.delete();
        assertTrue(apk.createNewFile());
        PackageManager pm = activity.getPackageManager();
        // The installed package gets signer "us", and the archive info is registered for the
        // file's path so the activity can compare the two.
        shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signatures = signedBy("us");
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);

        // With a different signer, the broadcast must start nothing; the same broadcast is then
        // sent again once the archive carries signer "us".
        archive.signatures = signedBy("someone else");
        activity.sendBroadcast(complete);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        archive.signatures = signedBy("us");
        activity.sendBroadcast(complete);
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The install intent must view the downloaded file with the package-archive MIME type.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /**
     * Signature equality compares the bytes, so the same signer text gives equal signatures.
     */
    private static Signature[] signedBy(String signer) {
        return new Signature[] {new Signature(signer.getBytes(StandardCharsets.UTF_8))};
    }

    @Test
    public void noUpdateUnlessSuccessIsOne() throws Exception {
        // success "0" with an otherwise updatable reply must lead to neither a dialog nor a
        // download.
        serve("0", 2, 1);
        MainActivity activity = startMain().get();
        // Never done, so this runs the UI thread for about 1 s (50 rounds) to give any wrong
        // reaction time to appear.
        idleUntil(() -> false, 1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, shadowOf(downloads(activity)).getRequestCount());
    }

    @Test
    public void wakeLockIsHeldWhileResumedAndReleasedOnDestroyAfterTheLoopRan() throws Exception {
        serve("1", 1, 0);
        ActivityController<MainActivity> controller = startMain();
        // Only the most recently created wake lock is checked. It must stay held through two
        // minutes of scheduled UI work and be released by destroy.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // idleFor advances the looper clock by two minutes and runs the delayed tasks due in that
        // time, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(lock.isHeld());
        controller.pause().stop().destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void backGoesHomeWithoutFinishing() throws Exception {
        serve("1", 1, 0);
        MainActivity activity = startMain().get();
        // Back is expected to start the home screen and leave the activity running.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void resumeReportsToUmengWhichFindsNoAppKeyAndSendsNothing() throws Exception {
        serve("1", 1, 0);
        startMain();
        // Passes once any captured log message mentions UMENG_APPKEY; ShadowLog collects
        // android.util.Log output.
        BooleanSupplier askedForKey = () -> ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.contains("UMENG_APPKEY"));
        idleUntil(askedForKey, 10000);
        assertTrue(askedForKey.getAsBoolean());
    }
}
