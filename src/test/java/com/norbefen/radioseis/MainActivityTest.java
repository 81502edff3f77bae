/*
 * Robolectric tests that drive MainActivity and its NorbefenJS interface the way the web page
 * would. They check the URLs loaded into the WebView, the activities and services started, the
 * notification, and what reaches a local HTTP server. That server is StandInServer, run in a
 * separate JVM on port 8089 and serving target/www, where startServer first writes a short MP3 and
 * a cover image; uploads land there too. Player and upload events arrive asynchronously, so page()
 * polls the main looper until the expected javascript: call shows up. play() is the shared setup
 * for tests that need a running stream and a RadioService.
 */
package com.norbefen.radioseis;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.norbefen.NorbefenJS;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.*;
import java.time.Duration;

import net.gotev.uploadservice.UploadService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The folder the server serves and stores uploads into; like the stub and res paths below, it
     * is relative to the working directory.
     */
    private static final Path WWW = Paths.get("target/www");
    private static final String STREAM = "http://localhost:8089/radio.mp3";
    /**
     * Shared by every test: started once in startServer and destroyed in stopServer.
     */
    private static Process server;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private WebView webView;
    private NorbefenJS js;
    private RadioService radio;

    @BeforeClass
    public static void startServer() throws Exception {
        Files.createDirectories(WWW);
        // 144 × 128000 / 44100 ≈ 417.96, so an unpadded frame is 417 bytes; 2000 frames of 1152
        // samples make about 52 s of audio, enough to keep the stream going through a test.
        byte[] mp3 = new byte[417 * 2000]; // MPEG-1 Layer III frames, 128 kbps, 44.1 kHz
        // Only the 4-byte header at the start of each frame is set and the rest stays zero; the
        // last frame starts at 417 × 1999, so i + 3 stays inside the array.
        for (int i = 0; i < mp3.length; i += 417) {
            mp3[i] = (byte) 0xFF; mp3[i + 1] = (byte) 0xFB; mp3[i + 2] = (byte) 0x90; mp3[i + 3] = 0x64;
        }
        Files.write(WWW.resolve("radio.mp3"), mp3);
        Files.copy(Paths.get("res/drawable/alerticon.png"), WWW.resolve("cover.png"), StandardCopyOption.REPLACE_EXISTING);
        // Runs the stub with the current JDK's java launcher in single-file source mode, so it
        // needs no compile step; its stderr is passed through to the test's.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandInServer.java", WWW.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The server prints its first line only after server.start(), so blocking here keeps the
        // tests from sending requests before the port is bound.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine(); // it is listening
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * setup() runs create, start and resume, so onCreate has already added the interface.
     * Launching again replaces controller, webView and js without destroying the earlier activity.
     */
    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        webView = controller.get().findViewById(100);
        js = (NorbefenJS) shadowOf(webView).getJavascriptInterface("NorbefenJS");
    }

    // advances the main looper until the page's last call is the given one, or a bound runs out
    private void page(String call) throws Exception {
        // 600 rounds of 20 ms of looper time plus a 10 ms real sleep bound the wait at roughly 6 s
        // of wall time; the sleep lets work on other threads post its results.
        for (int i = 0; i < 600 && !("javascript:" + call).equals(shadowOf(webView).getLastLoadedUrl()); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // Only the latest URL is compared, so a call that another call has already followed is
        // missed, and the assertion shows the last URL when the bound runs out.
        assertEquals("javascript:" + call, shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * The id RadioService posts under; null when nothing is showing.
     */
    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    // plays the stand-in's stream and runs RadioService as Android would
    private Intent play() throws Exception {
        launch(null);
        radio = Robolectric.buildService(RadioService.class).create().get();
        // Robolectric does not perform a real bind, so this maps RadioService's component to this
        // instance's binder, and a bindService for it reaches the same object the test drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class), radio.onBind(null));
        js.playStream(STREAM);
        // The page must see streamEvent(3) and then streamEvent(1); each wait needs its call to be
        // the latest one.
        page("streamEvent(3)");
        page("streamEvent(1)");
        // Robolectric only records started services, so the start intent NorbefenJS sent is taken
        // and delivered by hand, which posts the notification the tests inspect.
        Intent started = shadowOf(app).getNextStartedService();
        radio.onStartCommand(started, 0, 1);
        return started;
    }

    @Test
    public void startLoadsThePageWithTheInterfaceAndShowsTheSplash() {
        launch(null);
        assertEquals("http://localhost:8089/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(js);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        controller.destroy();
        // Destroying must unregister every receiver that the activity or NorbefenJS registered.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void getIntentGivesTheJsonExtra() {
        launch(new Intent().putExtra("json", "{\"id\":7}"));
        assertEquals("{\"id\":7}", js.getIntent());
        launch(null);
        // A launch without extras gives an empty string, not null.
        assertEquals("", js.getIntent());
    }

    @Test
    public void callNumberDials() {
        launch(null);
        js.callNumber("5551234");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
    }

    @Test
    public void sendEmailOpensAChooserForMailto() {
        launch(null);
        js.sendEmail("radio@seis.test", "Hola");
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("radio@seis.test", mail.getData().getSchemeSpecificPart());
        assertEquals("Hola", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void getNumberGivesLineOne() {
        launch(null);
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("5559876");
        assertEquals("5559876", js.getNumber());
    }

    @Test
    public void splashHidesAfterTheDelayOrWhenThePageAsks() {
        launch(null);
        Dialog splash = ShadowDialog.getLatestDialog();
        // Three seconds of looper time is enough for the splash to hide by itself.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(splash.isShowing());
        launch(null);
        splash = ShadowDialog.getLatestDialog();
        js.removeSplashScreen();
        assertFalse(splash.isShowing());
    }

    @Test
    public void playStreamPlaysAndStartsTheRadioService() throws Exception {
        Intent started = play();
        assertEquals("action_play", started.getAction());
        assertTrue(started.getBooleanExtra("fromUI", false));
        assertEquals("playing", started.getStringExtra("streamStatus"));
        // The pause icon shows that the start intent's action_play set playing.
        assertEquals(android.R.drawable.ic_media_pause, notification().actions[0].icon);
        js.playStream(STREAM);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("javascript:streamEvent(1)", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void playStreamWhereNothingListensReportsAnError() throws Exception {
        launch(null);
        // Nothing listens on port 1 locally, so the connection fails.
        js.playStream("http://localhost:1/radio.mp3");
        page("streamEvent(4)");
    }

    @Test
    public void pauseStreamStopsThePlayer() throws Exception {
        play();
        js.pauseStream();
        page("streamEvent(0)");
    }

    @Test
    public void notificationControlsPauseAndPlayAgain() throws Exception {
        play();
        // Delivers the intent saved in the notification's button as a tap would; it carries no
        // fromUI, so RadioService broadcasts it back to NorbefenJS. Start ids increase as the
        // system's would.
        radio.onStartCommand(shadowOf(notification().actions[0].actionIntent).getSavedIntent(), 0, 2);
        page("streamEvent(0)");
        assertEquals(android.R.drawable.ic_media_play, notification().actions[0].icon);
        radio.onStartCommand(shadowOf(notification().actions[0].actionIntent).getSavedIntent(), 0, 3);
        page("streamEvent(1)");
    }

    @Test
    public void updateNotificationShowsTitleTextAndImage() throws Exception {
        play();
        js.updateNotification("Seis", "En vivo", "http://localhost:8089/cover.png");
        // The image loads on RadioService's own thread, so this polls for up to 100 × 50 ms = 5 s
        // for the large icon.
        for (int i = 0; i < 100 && notification().getLargeIcon() == null; i++) Thread.sleep(50);
        assertEquals("Seis", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("En vivo", notification().extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification().getLargeIcon());
    }

    @Test
    public void uploadFileSendsTheFileToTheEndpoint() throws Exception {
        launch(null);
        // The upload's X-device-uuid header is expected to carry this ANDROID_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // A name with spaces checks that the file-name header survives the trip; the server
        // Base64-decodes it back to this name.
        File file = new File(app.getCacheDir(), "nota de voz.txt");
        Files.write(file.toPath(), "hola radio".getBytes());
        // uploadFile returns the upload id, and the completion call the page receives carries it.
        String done = "uploadEvent('" + js.uploadFile(file.getPath(), "tok-1", "text/plain") + "', 'complete', false)";
        // Builds and starts UploadService by hand with the intent that uploadFile started.
        Robolectric.buildService(UploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        page(done);
        assertEquals("hola radio", new String(Files.readAllBytes(WWW.resolve("nota de voz.txt"))));
        String headers = new String(Files.readAllBytes(WWW.resolve("nota de voz.txt.headers")));
        // The server writes the headers as its map's toString, hence the Name=[value] form; the
        // message argument prints them all on failure.
        assertTrue(headers, headers.contains("File-type=[text/plain]") && headers.contains("X-nuntium-token=[tok-1]")
                && headers.contains("X-device-uuid=[device-1]"));

        // A missing file gives an empty id and starts no service.
        assertEquals("", js.uploadFile(new File(app.getCacheDir(), "none.txt").getPath(), "tok-1", "text/plain"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void destroyReleasesTheRadio() throws Exception {
        Intent started = play();
        // Destroying the activity must stop RadioService, clear notification 0 and leave no
        // receivers or bound connections behind.
        controller.destroy();
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        assertNull(notification());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
