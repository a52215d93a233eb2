/*
 * Posts and cancels status-bar notifications through the system NotificationManager, using one
 * lazily created shared instance. showNotification unpacks a ChatNotificationData into the long
 * overload. That overload builds the Notification, ORs in the extra flags, and posts it under the
 * id, tagged when a tag is given. buildNotification attaches a high-priority content intent.
 * Subject to the ringer mode and a 300 ms throttle kept in lastSoundTime, it also attaches sound
 * and vibration.
 */
package com.jalletec.indoona.app.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.core.util.Logger;

public class NotificationHelper {
    private static final String TAG = NotificationHelper.class.getCanonicalName();

    /**
     * Intent action set by ChatNotificationData.prepareIntent, derived from this class's canonical
     * name.
     */
    public static final String ACTION_CHAT =  TAG + ".NOTIFICATION_ACTION_CHAT";

    /**
     * A color resource id, resolved to a color value only when lights are set.
     */
    private final int ledColor = R.color.violet_CDCAEA;
    /**
     * Light blink timing in milliseconds, passed to setLights.
     */
    private final int ledOnMs = 800, ledOffMs = 1500;

    /**
     * Time of the last build that attached sound or vibration; it is shared by every build on the
     * instance.
     */
    private long lastSoundTime = 0L;

    private static NotificationHelper instance;
    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static NotificationHelper getInstance(){
        if(instance == null){
            instance = new NotificationHelper();
        }
        return instance;
    }



    /**
     * Must receive the same tag and id that were used when posting, such as the jid and id from
     * ChatNotificationData.
     */
    public void cancelNotification(Context context, int id, String tag){
        ( (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(tag, id);
    }

    public void showNotification(Context context, ChatNotificationData chatData) {
        // No large icon bitmap is passed on this path.
        showNotification(context,
                chatData.getId(),
                chatData.getJid(),
                chatData.getIcon(),
                null,
                chatData.getTitle(),
                chatData.getText(),
                chatData.getTicker(),
                chatData.getMessageCount(),
                chatData.getSound(),
                chatData.getFlags(),
                chatData.isVibrate(),
                chatData.isLed(),
                chatData.getIntent()
        );
    }

    public void showNotification(Context context,
                                 int id, String tag,
                                 int icon, Bitmap iconBitmap,
                                 String title, String text, String ticker,
                                 int messageCount, Uri sound,
                                 int flags,
                                 boolean vibrate, boolean leds,
                                 Intent intent){


        NotificationManager manager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Passing fromGCM as false makes the content intent an activity PendingIntent.
        Notification n = buildNotification(
                context,
                id,
                icon,
                iconBitmap,
                title,
                text,
                ticker,
                messageCount,
                sound, vibrate, leds, intent, false);

        // A null result, from a null context or an icon of 0, means nothing is posted.
        if(n != null) {
            n.flags |= flags;

            // With a tag, notifications that share an id but have different jids coexist, while
            // the same id and tag replace the earlier one.
            if (tag != null) {
                manager.notify(tag, id, n);
            } else {
                manager.notify(id, n);
            }
        }
    }

    /**
     * Returns null when context is null or icon is 0. The PendingIntent uses id as its request
     * code with FLAG_UPDATE_CURRENT, so a later equal intent with the same id overwrites the
     * earlier extras. With fromGCM true, the intent is wrapped for a service rather than an
     * activity.
     */
    public Notification buildNotification(Context context, int id, int icon, Bitmap iconBitmap, String title, String text, String ticker, int messageCount, Uri sound, boolean vibrate, boolean leds, Intent intent, boolean fromGCM) {

        // HACK: check for continuous notification flooding
        Notification n = null;

        if(context != null && icon != 0){
            PendingIntent pendingIntent = null;

            if(fromGCM)
                pendingIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            else
                pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setTicker(ticker)
                    .setLargeIcon(iconBitmap)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            // 1 is NotificationCompat.PRIORITY_HIGH.
            builder.setPriority(1);
            builder.setSmallIcon(icon);
            builder.setNumber(messageCount);

            // Example: a build 100 ms after one that attached sound gets no sound or vibration,
            // while one 400 ms after does.
            if( (System.currentTimeMillis() - lastSoundTime)  > 300L ) {
                // Test builds never attach sound or vibration.
                if(!Indoona.isTestBuild()) {
                	
                    int rm = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
                    // Silent mode adds nothing and leaves lastSoundTime unchanged; vibrate mode
                    // adds only the vibration pattern; normal mode adds the sound and, when leds
                    // is set, the vibration pattern.
                    if( rm != AudioManager.RINGER_MODE_SILENT ) {
                        if (AudioManager.RINGER_MODE_VIBRATE == rm) {
                            builder.setVibrate(Indoona.vibrationPattern);
                            lastSoundTime = System.currentTimeMillis();
                        } else if (AudioManager.RINGER_MODE_NORMAL == rm) {
                        	builder.setSound(sound);
                            if (leds) {
                                builder.setVibrate(Indoona.vibrationPattern);
                            }
                            lastSoundTime = System.currentTimeMillis();
                        }
                    }
                }
            }

            // Lights use the ledColor resource with the 800/1500 ms pattern, regardless of ringer
            // mode or throttle.
            if (vibrate) {
                builder.setLights(context.getResources().getColor(ledColor), ledOnMs, ledOffMs);
            }

            n = builder.build();
        }else{
            Logger.log(TAG, String.format("Returning a null notification ticker. \nGiven context is: %s,\nGiven iconId is: %d", context, icon ));
        }

        return n;
    }

}
