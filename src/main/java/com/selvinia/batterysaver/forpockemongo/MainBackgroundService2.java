/*
 * Started service that, on each start command, puts itself in the foreground with a
 * minimum-priority notification and then stops itself one second later. Stopping triggers
 * onDestroy, which removes the notification again, so the notification is shown only briefly per
 * start.
 */
package com.selvinia.batterysaver.forpockemongo;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class MainBackgroundService2 extends Service {

    private Context context;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showForegroundNotification() {
        Intent intentNotification = new Intent(this, PokeLockActivity.class);
        intentNotification.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification opens PokeLockActivity with SINGLE_TOP, so an instance already
        // on top receives the intent instead of a new one being stacked.
        intentNotification.setData(Uri.parse("url://OPEN_UI_FROM_MAIN_SERVICE"));

        PendingIntent pintent = PendingIntent.getActivity(this, 0, intentNotification, 0);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context)
                .setWhen(System.currentTimeMillis())
                .setTicker(getText(R.string.app_name))
                .setContentText(getText(R.string.main_service_running_summary))
                .setContentTitle(getText(R.string.main_service_running))
                .setSmallIcon(R.drawable.ic_pokelock)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentIntent(pintent);

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_pokelock);
        b.setLargeIcon(bm);

        // The same id on every start updates one notification rather than adding another.
        startForeground(770743, b.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForegroundNotification();

        // The Handler is created on the thread running onStartCommand, the main thread, so
        // stopSelf runs there after 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, 1000);

        return START_STICKY;
    }
}
