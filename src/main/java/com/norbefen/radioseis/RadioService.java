/*
 * A started and bound Service whose whole state is a playing flag plus title, text and image, and
 * every change redraws notification 0 from that state. onStartCommand sets the flag from the
 * intent's action, while updateNotification, reached through LocalBinder.getService(), fills the
 * other three from a worker thread.
 */
package com.norbefen.radioseis;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

// Shows the now-playing notification 0 and hands its play/pause control back to NorbefenJS.
public class RadioService extends Service {
    private final IBinder binder = new LocalBinder();
    private String title;
    private String text;
    private Bitmap image;
    private boolean playing;

    public class LocalBinder extends Binder {
        public RadioService getService() {
            return RadioService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // the notification's control: tell NorbefenJS, whose receiver plays or stops the stream
        if (!intent.getBooleanExtra("fromUI", false))
            sendBroadcast(new Intent(Intent.ACTION_MAIN).putExtra("RadioService", action));
        // Anything but action_play counts as paused: action_pause gives playing false, so the
        // redraw offers Play.
        playing = "action_play".equals(action);
        showNotification();
        // The system will not recreate this service by itself after killing it.
        return START_NOT_STICKY;
    }

    public void updateNotification(final String title, final String text, final String imageURL) {
        // The image is fetched off the caller's thread because openStream blocks on the network; a
        // bad URL or failed download only logs, leaving a null bitmap and a notification without a
        // large icon.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = new URL(imageURL).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.e("RadioService", "No se pudo cargar la imagen", e);
                }
                RadioService.this.title = title;
                RadioService.this.text = text;
                image = bitmap;
                showNotification();
            }
        }).start();
    }

    private void showNotification() {
        // The button offers the opposite of the current state, and its tap comes back into
        // onStartCommand without fromUI.
        String action = playing ? "action_pause" : "action_play";
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and swaps in the new
        // action on each redraw.
        PendingIntent control = PendingIntent.getService(this, 0,
                new Intent(this, RadioService.class).setAction(action), PendingIntent.FLAG_UPDATE_CURRENT);
        // Posted under id 0, replacing the previous one; it cannot be swiped away while playing,
        // and the title falls back to the app name until one is given.
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.alerticon)
                .setContentTitle(title != null ? title : getString(R.string.app_name))
                .setContentText(text)
                .setLargeIcon(image)
                .setOngoing(playing)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pausa" : "Play", control)
                .build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0, notification);
    }
}
