/*
 * Bridges a Cordova WebView page to native Android features: dialing, email, phone number lookup,
 * a splash dialog, MP3 radio streaming through ExoPlayer with a bound RadioService, and background
 * file uploads. Page JavaScript calls the @JavascriptInterface methods, and native events are sent
 * back by running JavaScript functions such as streamEvent(n) and uploadEvent(id, status, flag) in
 * the WebView via sendBGjs. Streaming state is shared by the flags streamPlaying and
 * streamInitialized, the player instance and the RadioService broadcasts. The owner must call
 * destroy() to unregister the receiver and release the player and service.
 */
package com.norbefen;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import com.norbefen.radioseis.R;
import com.norbefen.radioseis.RadioService;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.io.File;
import java.io.FileNotFoundException;

import net.gotev.uploadservice.BinaryUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadStatusDelegate;
import net.gotev.uploadservice.okhttp.OkHttpStack;

import okhttp3.OkHttpClient;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class NorbefenJS {
    private static String TAG = "NorbefenJS"; // class name for the Log
    private Context _context;
    private CordovaInterface _cordovaInterface;
    private CordovaWebView _appView;
    private Bundle _extras;

    /**
     * Set only by the first playStream call and reused by the broadcast receiver when the service
     * asks to resume playback.
     */
    private String streamURL = "";
    /**
     * Becomes true only in onServiceConnected, so destroy() and updateNotification() skip all
     * service work until the RadioService bind has completed.
     */
    private Boolean streamInitialized = false;
    private ExoPlayer exoPlayer = null;
    /**
     * True only while the player reports READY with playWhenReady set; every other state change,
     * and stopStream, clears it.
     */
    private Boolean streamPlaying = false;
    private RadioService radioService;
    private Intent serviceIntent;
    private BroadcastReceiver mReceiver;

    private UploadNotificationConfig notificationConfig;
    private OkHttpClient client;
    private String token;

    private Dialog splashDialog;
    public NorbefenJS(Context context, CordovaInterface cordova, CordovaWebView webView, Bundle extras) {
        _context = context;
        _cordovaInterface = cordova;
        _appView = webView;
        _extras = extras;
        // Empty string when no token has been saved; the log records only whether one exists,
        // never its value.
        token = PreferenceManager.getDefaultSharedPreferences(context).getString("token", "");
        Log.v(TAG, "Token set:" + (token != null && !token.isEmpty()));
        showSplashScreen(true);

        // Lets RadioService, for example its notification buttons, drive playback: "action_play"
        // restarts the stored streamURL only if nothing is playing, and "action_pause" stops only
        // if something is playing.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String msg =  intent.getStringExtra("RadioService");
                Log.i("NORBEFEN-SERVICE", msg);
                if(msg.equals("action_play") && !streamPlaying){
                    playStream(streamURL);
                }
                if(msg.equals("action_pause") && streamPlaying){
                    stopStream();
                }
            }
        };
        // Only broadcasts with the ACTION_MAIN action reach the receiver; the "RadioService"
        // string extra then selects play or pause.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
        _context.registerReceiver(mReceiver, intentFilter);

        client = new OkHttpClient();
        // HTTP_STACK is a static field of the upload library, so each new instance replaces the
        // stack used by every later upload in the process.
        UploadService.HTTP_STACK = new OkHttpStack(client);

        // One shared notification config is reused by every uploadFile request; the [[PROGRESS]]
        // and [[UPLOAD_RATE]] placeholders are left for the upload library to fill in.
        notificationConfig = new UploadNotificationConfig()
                .setTitleForAllStatuses("SeisAPP - Enviar archivo");
        notificationConfig.getCompleted().iconResourceID = R.drawable.alerticon;
        notificationConfig.getProgress().message = "Enviando archivo. [[PROGRESS]] ([[UPLOAD_RATE]])";
        notificationConfig.getError().message = "Hubo un error al subir el archivo. Por favor, intente nuevamente";
        notificationConfig.getCompleted().message = "El archivo se ha enviado con \u00e9xito";
    }

    public void destroy() {

        _context.unregisterReceiver(mReceiver);
        // Player and service teardown happens only once the service was bound; before that, only
        // the receiver is unregistered.
        if(streamInitialized) {
            if (exoPlayer != null) {
                if (streamPlaying)
                    exoPlayer.stop();
                exoPlayer.release();
            }
            _context.unbindService(mConnection);
            _context.stopService(serviceIntent);
            NotificationManager mNotificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes the notification with id 0 after the service is stopped.
            mNotificationManager.cancel(0);
        }
    }
    // function to get extras from intent
    @JavascriptInterface
    public String getIntent() {
        // Returns "" when the launch intent carried no extras; if extras exist without a "json"
        // key, getString gives null instead.
        return (_extras != null) ? _extras.getString("json"):"";
    }
    // make a call from the webView
    @JavascriptInterface
    public void callNumber(String number){
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // The number is passed unencoded into a tel: URI and opened with ACTION_DIAL, which shows
        // the dialer without placing the call.
        intent.setData(Uri.parse("tel:" + number));
        _context.startActivity(intent);
    }

    // send an email from the webView
    @JavascriptInterface
    public void sendEmail(String email, String message){
        // The email address becomes a mailto URI, and the message argument is sent as the subject,
        // not the body.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",email, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, message);
        _context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }


    @JavascriptInterface
    public String getNumber(){
        // Returns whatever line number the SIM or carrier reports, which may be null or empty.
        TelephonyManager tMgr =(TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
        return  tMgr.getLine1Number();
    }
    @JavascriptInterface
    public void removeSplashScreen() {
        // hide the splash screen to avoid leaking a window
        _cordovaInterface.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Clearing the field after dismissing makes a second call, such as the timed one
                // from showSplashScreen, do nothing.
                if (splashDialog != null && splashDialog.isShowing()) {
                    splashDialog.dismiss();
                    splashDialog = null;
                }
            }
        });
    }

    /**
     * Builds the dialog on the UI thread; creating the Handler inside run() ties the 3000 ms
     * delayed removal to the main looper.
     */
    public void showSplashScreen(final boolean hideAfterDelay) {
        _cordovaInterface.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                ImageView splash = new ImageView(_context);
                splash.setImageResource(R.drawable.splash);
                splashDialog = new Dialog(_context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                splashDialog.setContentView(splash);
                splashDialog.show();
                if (hideAfterDelay) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            removeSplashScreen();
                        }
                    }, 3000);
                }
            }
        });
    }

    @JavascriptInterface
    public void playStream(String stream) {
        // Only the first URL is remembered. After playStream("a"), stop, then playStream("b"), the
        // player plays "b", but an "action_play" broadcast would replay "a".
        if(streamURL.equals(""))
            streamURL = stream;
        if(!streamPlaying) {
            String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.11; rv:40.0) Gecko/20100101 Firefox/40.0";
            Uri mp3Uri = Uri.parse(stream);
            // Arguments are the user agent, no transfer listener, a 2000 ms connect timeout, a
            // 5000 ms read timeout and cross-protocol redirects allowed.
            DataSource.Factory dataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, null, 2000, 5000, true);
            MediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory, Mp3Extractor.FACTORY).createMediaSource(mp3Uri);
            // The player and its listener are created once; later calls only prepare a new source
            // on the existing player.
            if(exoPlayer == null) {
                // streamEvent(3) is sent to the page before loading starts on both paths, and
                // again whenever the player begins loading.
                sendBGjs("streamEvent(3)");
                TrackSelector trackSelector = new DefaultTrackSelector();
                DefaultLoadControl loadControl = new DefaultLoadControl();
                exoPlayer = new SimpleExoPlayer.Builder(_context).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
                exoPlayer.addListener(new ExoPlayer.EventListener() {
                    @Override
                    public void onLoadingChanged(boolean isLoading) {
                        if(isLoading) {
                            sendBGjs("streamEvent(3)");
                        }
                    }

                    @Override
                    public void onRepeatModeChanged(int repeatMode) {

                    }

                    @Override
                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                        // Reading playWhenReady from the player instead of the parameter gives the
                        // same value; only READY with playback requested counts as playing.
                        if(exoPlayer.getPlayWhenReady() && playbackState == ExoPlayer.STATE_READY)
                        {
                            sendBGjs("streamEvent(1)");

                            serviceIntent = new Intent(_context, RadioService.class)
                                    .putExtra("fromUI", true)
                                    .putExtra("streamStatus", "playing");
                            serviceIntent.setAction("action_play");
                            _context.startService(serviceIntent);

                            // This runs on every READY transition, so each resume after buffering
                            // or a restart sends action_play to the service again and asks to bind
                            // again.
                            _context.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
                            streamPlaying = true;
                        }else{
                            // Buffering, idle, ended or paused states all count as not playing,
                            // which lets a later playStream or "action_play" start again.
                            streamPlaying = false;
                        }

                    }

                    @Override
                    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                    }

                    @Override
                    public void onPlayerError(ExoPlaybackException error) {

                        error.printStackTrace();
                        // The error is printed and reported to the page as streamEvent(4);
                        // streamPlaying is cleared by the state change that follows, not here.
                        sendBGjs("streamEvent(4)");
                    }

                    @Override
                    public void onPositionDiscontinuity(int reason) {

                    }
                });

                // setPlayWhenReady(true) after prepare makes playback start automatically once
                // enough data is buffered.
                exoPlayer.prepare(audioSource);
                exoPlayer.setPlayWhenReady(true);
            }else{
                sendBGjs("streamEvent(3)");
                exoPlayer.prepare(audioSource);
                exoPlayer.setPlayWhenReady(true);
            }
        }else{
            Log.v("NORBEFEN","La radio ya se est\u00e1 reproduciendo");
        }
    }

    @JavascriptInterface
    public void pauseStream(){
        stopStream();
    }

    @JavascriptInterface
    public void stopStream() {
        // stop() keeps the player, so the next playStream reuses it with a fresh source;
        // streamEvent(0) is sent even when no player exists yet.
        if (exoPlayer != null)
            exoPlayer.stop();
        streamPlaying = false;
        sendBGjs("streamEvent(0)");
    }

    @JavascriptInterface
    public void updateNotification(String title, String contentTitle, String imageURL) {
        // Silently ignored until the RadioService bind has completed.
        if(streamInitialized)
            radioService.updateNotification(title, contentTitle, imageURL );
    }

    /**
     * Keeps a direct reference to the bound RadioService through its LocalBinder, which
     * updateNotification relies on.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)  {
            RadioService.LocalBinder binder = (RadioService.LocalBinder) service;
            radioService = binder.getService();
            streamInitialized = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    /**
     * JavascriptInterface methods and player callbacks may run off the WebView thread, so the
     * script is posted to the WebView's own view before loadUrl runs it.
     */
    private void sendBGjs(final String JSFunc) {
        _appView.getView().post(new Runnable() {
            @Override
            public void run() {
                // The argument is run as-is; callers build it with their own quoting, for example
                // uploadEvent('id', 'error', true).
                _appView.loadUrl("javascript:" + JSFunc);
            }
        });
    }

    @JavascriptInterface
    public String uploadFile(String path, final String token, final String type) {
        // Stays "" if the file is missing or any step throws, so the page can tell a failed start
        // from a started upload.
        String result = "";
        try {
            if (!new File(path).isFile()) // uploadservice 3.2's setFileToUpload threw this itself
                throw new FileNotFoundException(path);
            // The target URL comes from the upload_url string resource, not from the page.
            BinaryUploadRequest request = new BinaryUploadRequest(_context, _context.getString(R.string.upload_url));
            result = request.setFileToUpload(path)
                    .addHeader("file-name", Base64.encodeToString(new File(path).getName().getBytes("UTF-8"), Base64.NO_WRAP))
                    .addHeader("file-type", type)
                    .addHeader("X-Nuntium-Token", token)
                    .addHeader("X-Device-UUID", Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID))
                    .setNotificationConfig(notificationConfig)
                    .setMaxRetries(10)
                    .setDelegate(new UploadStatusDelegate() {
                        @Override
                        public void onProgress(Context context, UploadInfo uploadInfo) {
                            Log.v("NORBEFEN-UPLOADER", "Subiendo archivo... "+uploadInfo.getProgressPercent());
                            // Every callback sends the library's upload ID with a status; the last
                            // flag is true only for 'error' and 'cancelled'.
                            sendBGjs("uploadEvent('" + uploadInfo.getUploadId() + "', 'uploading', false)");
                        }

                        @Override
                        public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
                            Log.e("NORBEFEN-UPLOADER", "Error al subir", exception); // null when the server refused
                            sendBGjs("uploadEvent('" + uploadInfo.getUploadId() + "', 'error', true)");
                        }

                        @Override
                        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                            Log.v("NORBEFEN-UPLOADER", "Archivo subido! :)");
                            sendBGjs("uploadEvent('" + uploadInfo.getUploadId() + "', 'complete', false)");
                        }

                        @Override
                        public void onCancelled(Context context, UploadInfo uploadInfo) {
                            Log.v("NORBEFEN-UPLOADER", "Archivo cancelado :(");
                            sendBGjs("uploadEvent('" + uploadInfo.getUploadId() + "', 'cancelled', true)");
                        }
                    })
                    .startUpload();
        } catch (Exception exc) {
            // Any failure while building or starting the request is only logged; the page learns
            // of it through the empty return value.
            Log.v("NORBEFEN-UPLOAD", exc.getMessage(), exc);
        }

        // On success this is the ID from startUpload(), the same ID later passed to uploadEvent
        // callbacks.
        return result;
    }
}
