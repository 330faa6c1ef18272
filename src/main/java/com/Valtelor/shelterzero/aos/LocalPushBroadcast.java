/*
 * Receives the alarm broadcasts that MainActivity.AddLocalPush schedules and turns each one into a
 * status-bar notification. It reads the title and message extras and asks
 * MainActivity.GetPushState whether the current hour allows pushes, stopping there if not.
 * Otherwise it scales the notification icon to the system large-icon size and builds a
 * notification that opens MainActivity when tapped. It posts that notification through a channel
 * on Android O and later, and through the plain builder before that.
 */
package com.Valtelor.shelterzero.aos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class LocalPushBroadcast extends BroadcastReceiver
{
    private static final String LOG_TAG = "ShelterZeroAndroidLib";
    private final String PreferencesName = "C4";

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(LOG_TAG, "onReceivePush Enter");
        String title = intent.getStringExtra("Title");
        String msg = intent.getStringExtra("Message");
        // 5 is used when the extra is missing. The id only feeds the log below, because both
        // branches post with notification id 0, so each new notification replaces the one shown
        // before.
        int id = intent.getIntExtra("LocalPushID", 5);

        Log.d(LOG_TAG, "onReceivePush id" + id);

        // The check happens at delivery time, so an alarm scheduled during allowed hours is still
        // dropped if it fires in a blocked hour.
        if (MainActivity.GetPushState() == false)
            return;

        Resources resources = context.getResources();
        BitmapDrawable drawable = (BitmapDrawable)resources.getDrawable(R.drawable.ic_notification);
        Bitmap bmLarge = drawable.getBitmap();
        int largeIconHeight = (int)resources.getDimension(android.R.dimen.notification_large_icon_height);
        int largeIconWidth = (int)resources.getDimension(android.R.dimen.notification_large_icon_width);
        // Scales the icon to the system's large-icon dimensions, truncated from float pixels to
        // int, without filtering.
        bmLarge = Bitmap.createScaledBitmap(bmLarge, largeIconWidth, largeIconHeight, false);

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel;
            // The channel is created only once and later runs reuse it, so changing the settings
            // below does not alter a channel that already exists.
            if (nm.getNotificationChannel("default_channel_id") == null)
            {
                channel = new NotificationChannel("default_channel_id", "Default Channel", NotificationManager.IMPORTANCE_HIGH);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(true);
                nm.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default_channel_id");

            builder.setContentTitle(title).setSmallIcon(R.drawable.ic_notification).setLargeIcon(bmLarge).setContentText(msg).setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true)
                .setContentIntent(pendingIntent).setTicker("ShelterZero").setWhen(System.currentTimeMillis()).setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            Notification noti = builder.build();
            nm.notify(0, noti);
        }
        else
        {
            Notification.Builder builder = new Notification.Builder(context);

            builder.setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_notification).setLargeIcon(bmLarge).setWhen(System.currentTimeMillis()).setContentTitle(title).setContentText(msg).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE).setTicker("ShelterZero");
            Notification noti = builder.build();
            nm.notify(0, noti);
        }
    }
}
