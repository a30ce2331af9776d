package com.melretia.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The reminder screen that an alarm opens; logout cancels that alarm through these two.
 */
public class NotificationActivity extends Activity {

    public static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public static PendingIntent getAlarmManagerPendingIntent(Context context) {
        return PendingIntent.getActivity(context, 0, new Intent(context, NotificationActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
