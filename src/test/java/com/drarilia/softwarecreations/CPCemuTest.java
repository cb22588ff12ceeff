/*
 * Robolectric tests of the CPCemu activity, reading what it hands to the native side back from the
 * log tag SDL. Each test starts the activity through start, which keeps the controller so that
 * files can find the app's first external files directory and later intents reach the same running
 * activity. Inputs are temporary files, a stream registered with the shadow content resolver, or a
 * local HTTP server, and results are checked in the copied files, the toasts and that log. Because
 * files are handed on after a delay or from background work, waitFor and handedOn pump the main
 * looper while polling.
 */
package com.drarilia.softwarecreations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Insets;
import android.graphics.Rect;
import android.media.AudioSystem;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.HapticFeedbackConstants;
import android.view.WindowInsets;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CPCemuTest {
    /**
     * A fresh folder for each test, deleted afterwards, so the files made by file never carry over
     * between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The most recently started activity; files and every newIntent call use it, so start must run
     * before them.
     */
    private ActivityController<CPCemu> controller;

    private CPCemu start(Intent intent) {
        // setup drives the activity through create, start and resume, so onCreate's work has run
        // when this returns.
        controller = Robolectric.buildActivity(CPCemu.class, intent).setup();
        return controller.get();
    }

    private CPCemu start() { return start(new Intent(Intent.ACTION_MAIN)); }

    /**
     * The app's data lives here; for example files("DISC/game.dsk") is the DISC folder inside that
     * directory.
     */
    private File files(String name) { return new File(controller.get().getExternalFilesDirs("")[0], name); }

    private static String read(File f) throws IOException { return new String(Files.readAllBytes(f.toPath())); }

    /**
     * Each file holds "data of NAME", so a copy can be checked by its content, such as "data of
     * game.dsk".
     */
    private Uri file(String name) throws IOException {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), ("data of " + name).getBytes());
        return Uri.fromFile(f);
    }

    /** Runs the main looper until the condition holds or five seconds have passed. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 50 rounds of 100 ms, about five seconds; idling the main looper each round runs
        // work the app posted to it.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The result is the condition's last value, so a caller may ignore it and let a later
        // assertion fail instead.
        return condition.getAsBoolean();
    }

    /** The files handed to the native side, once the expected count has been handed on or waiting is over. */
    private static List<String> handedOn(int count) throws InterruptedException {
        // With count 0 the condition holds at once and nothing waits, so callers checking for no
        // hand-on must sleep first.
        waitFor(() -> ShadowLog.getLogsForTag("SDL").size() >= count);
        return ShadowLog.getLogsForTag("SDL").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void firstStartInstallsData() throws IOException {
        start();
        assertEquals("# CPCemu settings\n", read(files("cpcemu.cfg")));
        assertTrue(files("cpcemu.msg").isFile());
        assertTrue(files("DISC/readme.txt").isFile());
        assertTrue(files("SDCARD/readme.txt").isFile());
    }

    @Test
    public void laterStartInstallsAgainOnlyOverDataOlderThanTheUpgrade() throws IOException {
        start();
        Files.write(files("cpcemu.cfg").toPath(), "changed".getBytes());
        // The test expects cpcemu.msg's modification time to decide reinstalling: the edited
        // settings survive with this time and are replaced with the earlier time below, so the
        // threshold lies between the two.
        files("cpcemu.msg").setLastModified(java.sql.Date.valueOf("2025-04-14").getTime());
        start();
        assertEquals("changed", read(files("cpcemu.cfg")));
        files("cpcemu.msg").setLastModified(java.sql.Date.valueOf("2025-04-12").getTime());
        start();
        assertEquals("# CPCemu settings\n", read(files("cpcemu.cfg")));
    }

    @Test
    public void startOutsideTaskRootStartsAgainInNewTask() {
        // Built without setup so the task-root flag can be changed before create runs.
        ActivityController<CPCemu> c = Robolectric.buildActivity(CPCemu.class, new Intent(Intent.ACTION_MAIN));
        shadowOf(c.get()).setIsTaskRoot(false);
        c.create();
        Intent again = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, again.getAction());
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void openedDiscIsCopiedToDiscAndHandedOnASecondLater() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, file("game.dsk")));
        assertTrue(ShadowToast.showedToast("Loading: game.dsk"));
        assertEquals("data of game.dsk", read(files("DISC/game.dsk")));
        // Nothing is in the log right after start, which shows the hand-on is delayed rather than
        // done during create.
        assertTrue(ShadowLog.getLogsForTag("SDL").isEmpty());
        // Files opened or shared are expected with a "$$$" prefix before the path, while
        // downloaded files and files copied after a permission grant are expected bare.
        assertEquals(List.of("$$$" + files("DISC/game.dsk").getPath()), handedOn(1));
    }

    @Test
    public void fileSharedToRunningAppIsCopiedToSdcard() throws Exception {
        start();
        Uri uri = Uri.parse("content://com.example.files/docs/prog.bas");
        // No provider serves this authority, so the shadow resolver supplies the content; the name
        // prog.bas comes from the Uri's last segment and the .bas file is expected under SDCARD
        // rather than DISC.
        shadowOf(controller.get().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("10 PRINT".getBytes()));
        // Delivered to the running activity as a new intent, not a fresh start.
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
        assertEquals("10 PRINT", read(files("SDCARD/prog.bas")));
        assertEquals(List.of("$$$" + files("SDCARD/prog.bas").getPath()), handedOn(1));
    }

    @Test
    public void missingFileIsReportedAndNotHandedOn() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(tmp.getRoot(), "gone.dsk"))));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("File not found: gone.dsk"));
        // Waits past the delayed hand-on, because handedOn(0) returns at once.
        Thread.sleep(1500);
        assertEquals(0, handedOn(0).size());
    }

    @Test
    public void linkIsDownloadedAndHandedOnOrReportedAsFailed() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the link.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.dsk", exchange -> {
            byte[] body = "disc image".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/game.dsk")));
            assertTrue(ShadowToast.showedToast("Downloading: game.dsk"));
            assertEquals(List.of(files("DISC/game.dsk").getPath()), handedOn(1));
            assertEquals("disc image", read(files("DISC/game.dsk")));
        } finally {
            server.stop(0);
        }
        int port;
        // Takes a free port and closes it at once, so nothing listens there and the second
        // download fails.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        String url = "http://127.0.0.1:" + port + "/prog.bas";
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // The failure toast carries the whole link, not only its file name.
        assertTrue(waitFor(() -> ShadowToast.showedToast("Download failed: " + url)));
        // Gives any late hand-on time to arrive, so the check below proves the failed download
        // handed nothing on.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(files("DISC/game.dsk").getPath()), handedOn(1));
    }

    @Test
    public void pickedFilesAreLoaded() throws Exception {
        CPCemu app = start();
        app.pickFiles();
        Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("*/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // A cancelled pick with no data is expected to load nothing; the four hand-ons counted
        // below come only from the three successful results.
        shadowOf(app).receiveResult(pick, Activity.RESULT_CANCELED, null);
        shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file("one.dsk")));
        Intent two = new Intent();
        // Two files chosen together arrive as ClipData items instead of the intent's data.
        two.setClipData(ClipData.newRawUri("", file("two.zip")));
        two.getClipData().addItem(new ClipData.Item(file("three.bas")));
        shadowOf(app).receiveResult(pick, Activity.RESULT_OK, two);
        // a document whose provider finds no row for it
        ShadowContentResolver.registerProviderInternal("com.example.docs", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            // An empty cursor means the document's display name is not found, yet the test expects
            // the file to land as DISC/four.dsk.
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return new MatrixCursor(projection); }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        Uri four = Uri.parse("content://com.example.docs/document/four.dsk");
        shadowOf(app.getContentResolver()).registerInputStream(four, new ByteArrayInputStream("four".getBytes()));
        shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(four));
        assertEquals(4, handedOn(4).size());
        assertEquals("four", read(files("DISC/four.dsk")));
        assertTrue(files("DISC/one.dsk").isFile() && files("DISC/two.zip").isFile() && files("SDCARD/three.bas").isFile());
    }

    @Test
    public void storagePermissionIsAskedOnAndroid6To9() throws Exception {
        CPCemu app = start();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static and shared by all tests, so it is set to 28 to take the Android 6 to 9
        // path and restored in the finally block.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, file("game.dsk")));
            assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
            assertFalse(files("DISC/game.dsk").exists());
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
            // A denied result leaves the opened file uncopied.
            app.onRequestPermissionsResult(10, permissions, new int[] {PackageManager.PERMISSION_DENIED});
            assertFalse(files("DISC/game.dsk").exists());
            // The grant is recorded in the shadow application before the granted result is
            // delivered.
            shadowOf(app.getApplication()).grantPermissions(permissions);
            app.onRequestPermissionsResult(10, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(List.of(files("DISC/game.dsk").getPath()), handedOn(1));
    }

    @Test
    public void safeAreaIsTheScreenLessAnyCutout() {
        CPCemu app = start();
        // With no cutout the safe area is the whole 320 by 470 window.
        assertEquals(new Rect(0, 0, 320, 470), app.getSafeArea());
        // A cutout 80 high at the top edge, so the safe area's top moves from 0 to 80 and its
        // height drops from 470 to 390.
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(140, 0, 180, 80), null, null);
        WindowInsets insets = new WindowInsets.Builder().setDisplayCutout(cutout).build();
        // The insets are planted by reflection in the view root's mLastWindowInsets field.
        ReflectionHelpers.setField(app.getWindow().getDecorView().getViewRootImpl(), "mLastWindowInsets", insets);
        assertEquals(new Rect(0, 80, 320, 470), app.getSafeArea());
    }

    @Test
    public void keyFeedbackIsHaptic() {
        CPCemu app = start();
        app.feedbackPress();
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(SDLActivity.getContentView()).lastHapticFeedbackPerformed());
        app.feedbackRelease();
        assertEquals(HapticFeedbackConstants.KEYBOARD_RELEASE, shadowOf(SDLActivity.getContentView()).lastHapticFeedbackPerformed());
    }

    @Test
    public void audioSettingsAreTheDevicesOutput() {
        CPCemu app = start();
        // These match the sample rate and frame count the device shadow reports for the primary
        // output.
        assertEquals(48000, app.optimum_audio_frequency());
        assertEquals(256, app.optimum_audio_buffer_size());
    }

    /** A device that gives no primary output sample rate or frame count. */
    @Implements(value = AudioSystem.class, isInAndroidSdk = false)
    public static class ShadowNoPrimaryOutput extends ShadowAudioSystem {
        @Implementation protected static int getPrimaryOutputSamplingRate() { return 0; }
        @Implementation protected static int getPrimaryOutputFrameCount() { return 0; }
    }

    @Test
    @Config(shadows = ShadowNoPrimaryOutput.class)
    public void audioSettingsTheDeviceDoesNotGiveAreZero() {
        CPCemu app = start();
        assertEquals(0, app.optimum_audio_frequency());
        assertEquals(0, app.optimum_audio_buffer_size());
    }

    @Test
    public void tempMessageFromAnotherThreadIsShownOnUiThread() throws Exception {
        CPCemu app = start();
        // Called off the UI thread, the way the native side would call it.
        Thread native_thread = new Thread(() -> app.show_temp_message("Disc saved"));
        native_thread.start();
        native_thread.join();
        // After join the toast is still absent because it was posted to the main looper; idling it
        // shows the toast.
        assertFalse(ShadowToast.showedToast("Disc saved"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("Disc saved"));
    }

    @Test
    public void localeAndUpperCase() {
        CPCemu app = start();
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            // The expected form is language, underscore, country, as Locale.toString gives for
            // France.
            assertEquals("fr_FR", app.locale());
        } finally {
            Locale.setDefault(before);
        }
        // Letters are upper-cased and the quote is left as it is.
        assertEquals("RUN\"DISC", app.upperCaseOf("run\"disc"));
    }

    @Test
    public void exitFinishesAndEndsTheProcess() {
        CPCemu app = start();
        // Allowing every other permission keeps the rest of the test working, including removing
        // this manager; only exit throws, carrying the status in its message so the test JVM
        // survives.
        SecurityManager trap = new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        };
        System.setSecurityManager(trap);
        String exit = null;
        try {
            app.exitApp();
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            // Removed in finally so an exit in any later test is not trapped.
            System.setSecurityManager(null);
        }
        assertEquals("exit 0", exit);
        // Still finishing even though exit threw, which shows finish was called before the exit.
        assertTrue(app.isFinishing());
    }
}
