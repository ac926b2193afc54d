/*
 * Posts the daily study reminder notification when its broadcast arrives and, outside test mode,
 * schedules the next one. onReceive first ensures the notification channel exists, builds a
 * notification that opens MainActivity when tapped, and posts it. scheduleNextDayReminder then
 * reads the on/off switch and the "HH:mm" time from the app settings and sets an alarm for that
 * time tomorrow that targets this same receiver. Because the alarm intent carries no test flag,
 * each firing runs in normal mode and sets the following day's alarm, forming a chain that stops
 * once the setting is turned off.
 */
package com.example.base;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

/**
 * 学习提醒广播接收器
 * 负责接收提醒广播并显示通知
 */
public class StudyReminderReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "study_reminder_channel";
    /**
     * A fixed id means each new reminder replaces the previous one still in the shade instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public void onReceive(Context context, Intent intent) {
        // 检查是否是测试模式
        boolean isTestMode = intent.getBooleanExtra("test_mode", false);

        // A broadcast with test_mode set shows different text and does not reschedule, so testing
        // leaves the daily alarm chain untouched.
        Log.d("StudyReminderReceiver", "收到学习提醒广播" + (isTestMode ? "（测试模式）" : ""));

        // 创建通知渠道（Android 8.0+）
        createNotificationChannel(context);

        // 点击通知后打开主应用
        Intent clickIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is required when starting an activity from a receiver's context; CLEAR_TASK
        // opens MainActivity on a fresh task.
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_IMMUTABLE is mandatory for PendingIntents on Android 12 and later; request code 0
        // with UPDATE_CURRENT reuses one PendingIntent across reminders.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // 根据模式显示不同的通知内容
        String title = isTestMode ? "测试提醒" : "学习提醒";
        String text = isTestMode ? "这是一个测试通知，提醒功能正常工作！" : "该开始今天的学习了！点击查看学习目标";

        // 创建通知
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL);  // 声音、震动等

        // 显示通知
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, builder.build());
            Log.d("StudyReminderReceiver", "学习提醒通知已显示" + (isTestMode ? "（测试模式）" : ""));
        }

        // 如果不是测试模式，设置明天的提醒
        if (!isTestMode) {
            // Only normal-mode broadcasts continue the chain; if this call returns early or fails,
            // no further reminder is scheduled.
            scheduleNextDayReminder(context);
        }
    }

    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "学习提醒";
            String description = "每日学习提醒通知";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * 设置明天的提醒
     */
    private void scheduleNextDayReminder(Context context) {
        try {
            SharedPreferences userPrefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
            SharedPreferences appPrefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);

            // 检查提醒是否开启
            boolean reminderEnabled = appPrefs.getBoolean("study_reminder", false);
            if (!reminderEnabled) {
                Log.d("StudyReminderReceiver", "学习提醒已关闭，不设置明天的闹钟");
                return;
            }

            // 获取提醒时间
            String timeStr = appPrefs.getString("reminder_time", "09:00");
            Log.d("StudyReminderReceiver", "准备设置明天的提醒，时间: " + timeStr);

            // 解析时间
            String[] timeParts = timeStr.split(":");
            // "07:30" splits into hour 7 and minute 30; a value without a colon or with
            // non-numeric parts throws, which the catch below logs, and no alarm is set.
            int hour = Integer.parseInt(timeParts[0]);
            int minute = Integer.parseInt(timeParts[1]);

            // 计算明天的时间戳
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            // Starts from now, moves one day ahead, then fixes the clock time with seconds and
            // millis zeroed, e.g. a 07:30 setting fires tomorrow at exactly 07:30:00.000 whatever
            // the current time.
            calendar.add(java.util.Calendar.DAY_OF_MONTH, 1); // 明天
            calendar.set(java.util.Calendar.HOUR_OF_DAY, hour);
            calendar.set(java.util.Calendar.MINUTE, minute);
            calendar.set(java.util.Calendar.SECOND, 0);
            calendar.set(java.util.Calendar.MILLISECOND, 0);

            // 创建闹钟
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Built with the same component and request code each time, so the PendingIntent
            // matches the previous one and the new alarm replaces rather than adds to any pending
            // one.
            Intent alarmIntent = new Intent(context, StudyReminderReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, 0, alarmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            if (alarmManager != null) {
                // From Android 12 exact alarms need permission; without it the inexact call still
                // fires, possibly later than the chosen minute.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    if (alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setExactAndAllowWhileIdle(
                                AlarmManager.RTC_WAKEUP,
                                calendar.getTimeInMillis(),
                                pendingIntent
                        );
                        Log.d("StudyReminderReceiver", "已设置明天的学习提醒: " + calendar.getTime());
                    } else {
                        // 没有精确闹钟权限时改用非精确闹钟，保证每日提醒继续
                        alarmManager.setAndAllowWhileIdle(
                                AlarmManager.RTC_WAKEUP,
                                calendar.getTimeInMillis(),
                                pendingIntent
                        );
                        Log.w("StudyReminderReceiver", "无法设置精确闹钟，权限不足，已设置非精确提醒: " + calendar.getTime());
                    }
                } else {
                    alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            calendar.getTimeInMillis(),
                            pendingIntent
                    );
                    Log.d("StudyReminderReceiver", "已设置明天的学习提醒: " + calendar.getTime());
                }
            }
        } catch (Exception e) {
            Log.e("StudyReminderReceiver", "设置明天的提醒失败: " + e.getMessage(), e);
        }
    }
}
