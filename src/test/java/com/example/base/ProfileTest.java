/*
 * Covers the profile screen and what hangs off it. That is study statistics and the week chart,
 * profile editing, settings sync and the theme toggle. It also covers daily reminders through
 * AlarmManager and StudyReminderReceiver, achievements, and the bottom navigation bar. Tests seed
 * a logged-in user with goals and answers through the harness, launch activities under Robolectric
 * and wait for loads. Settings are checked in the app_settings SharedPreferences file and through
 * the settings API. Private methods of ProfileActivity and AchievementActivity are called by
 * reflection to test parsing and formatting directly. Process-wide state, the default night mode
 * and the exact-alarm flag, is set inside tests.
 */
package com.example.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Calendar;

public class ProfileTest extends AppHarness {

    /**
     * The app_settings preferences file opened on the test application, so values the activities
     * write can be read and values they read can be preset.
     */
    private static SharedPreferences appSettings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /**
     * Text of the latest dialog's standard message view, which AlertDialogs built with a message
     * fill.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Opens the date picker through the study-time link, sets the given day, and confirms it. It
     * then idles the main looper so the activity's reaction has run before the caller checks it.
     */
    private static void pickDate(ProfileActivity profile, Calendar day) {
        profile.findViewById(R.id.tvViewAllStudyTime).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void profileShowsTheUserTheirWeekAndStatistics() throws Exception {
        // Two goals, the first with both of its questions answered right: one completed of two
        // gives 50.0% and 1个.
        long user = loggedIn("xiaoming");
        long goalId = goal(user, "选择题", "勾股定理", 2, null);
        answer(user, goalId, true, true);
        goal(user, "填空题", "静夜思", 1, null);
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.navProfile).performClick();
        ProfileActivity profile = next(main, ProfileActivity.class);
        waitUntil(() -> "50.0%".equals(text(profile, R.id.tvCompletionRate)) && "xiaoming".equals(text(profile, R.id.tvUsername)));

        assertEquals("初二", text(profile, R.id.tvGrade));
        assertEquals(R.drawable.ic_default_avatar,
                shadowOf(((ImageView) profile.findViewById(R.id.ivAvatar)).getDrawable()).getCreatedFromResId());
        assertEquals("3分钟", text(profile, R.id.tvWeeklyStudyTime));
        assertEquals("1个", text(profile, R.id.tvCompletedGoals));
        assertEquals("1天", text(profile, R.id.tvStreakDays));
        assertEquals("2", text(profile, R.id.tvTotalGoals));
        assertEquals("1", text(profile, R.id.tvCompletedGoalsCount));
        // DAY_OF_WEEK is 1 for Sunday, so (1 + 5) % 7 = 6 puts Sunday in the last column, and (2 +
        // 5) % 7 = 0 puts Monday in the first.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday is column 0
        LinearLayout column = (LinearLayout) ((LinearLayout) profile.findViewById(R.id.chartContainer)).getChildAt(today);
        assertEquals("3分钟", ((TextView) column.getChildAt(1)).getText().toString());
        // Today's bar must be taller than 2 dp, with dp turned into pixels through the display
        // density.
        assertTrue(column.getChildAt(0).getLayoutParams().height > 2 * profile.getResources().getDisplayMetrics().density);

        // This week shows its figures; a week without study and a date past this week are refused.
        pickDate(profile, Calendar.getInstance());
        // A day in the current week, which has study time, is accepted with a toast.
        waitUntil(() -> "已显示选定日期的学习统计".equals(ShadowToast.getTextOfLatestToast()));
        // 28 days back is four weeks earlier, a week without study here, so a dialog takes the
        // place of the toast.
        Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.DAY_OF_MONTH, -28);
        pickDate(profile, monthAgo);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && "该周未进行学习".equals(dialogMessage()));
        // 14 days ahead always falls in a later week; it is refused at once, so the dialog is read
        // without waiting.
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.DAY_OF_MONTH, 14);
        pickDate(profile, nextMonth);
        assertEquals("不能选择大于当前周的日期", dialogMessage());
    }

    @Test
    public void editedProfileShowsOnTheProfile() throws Exception {
        loggedIn("xiaoming");
        ProfileActivity profile = launch(ProfileActivity.class);
        profile.findViewById(R.id.btnEdit).performClick();
        // The edit screen is started for a result; its intent is opened by hand here and the
        // result is fed back later.
        Intent intent = shadowOf(profile).getNextStartedActivityForResult().intent;
        EditProfileActivity edit = open(EditProfileActivity.class, intent);
        EditText name = edit.findViewById(R.id.etUsername);
        // Waits until the current name and grade have loaded into the form before changing them.
        waitUntil(() -> "xiaoming".equals(name.getText().toString()) && "初二".equals(text(edit, R.id.actvGrade)));
        // The grade is set with filtering off, so no dropdown opens over the form.
        name.setText("daming");
        ((AutoCompleteTextView) edit.findViewById(R.id.actvGrade)).setText("高一", false);
        edit.findViewById(R.id.btnSave).performClick();
        waitUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // Delivering RESULT_OK back to the profile makes it reload and show the edited name and
        // grade.
        shadowOf(profile).receiveResult(intent, Activity.RESULT_OK, null);
        waitUntil(() -> "daming".equals(text(profile, R.id.tvUsername)) && "高一".equals(text(profile, R.id.tvGrade)));
    }

    @Test
    public void settingsLoadSaveAndTheThemeIsRemembered() throws Exception {
        long user = loggedIn("xiaoming");
        // Reminder off, focus off, sync off and privacy on, so the reminder time row starts
        // hidden.
        api("PUT", "/settings/user/" + user, new JSONObject().put("studyReminderEnabled", false).put("focusModeEnabled", false)
                .put("dataSyncEnabled", false).put("privacyProtectionEnabled", true));
        ProfileActivity profile = launch(ProfileActivity.class);
        Switch focus = profile.findViewById(R.id.switchFocusMode);
        waitUntil(() -> profile.findViewById(R.id.layoutReminderTime).getVisibility() == View.GONE);
        assertFalse(((Switch) profile.findViewById(R.id.switchStudyReminder)).isChecked());
        assertFalse(focus.isChecked());
        assertTrue(((Switch) profile.findViewById(R.id.switchPrivacy)).isChecked());

        ((Switch) profile.findViewById(R.id.switchDataSync)).setChecked(true);
        // Turning data sync on saves at once, confirmed by a toast and by the server's copy.
        waitUntil(() -> "设置已更新".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(api("GET", "/settings/user/" + user, null).getJSONObject("data").getBoolean("dataSyncEnabled"));

        profile.findViewById(R.id.btnSelectReminderTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 30);
        time.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // 7:30 is stored zero-padded as 07:30 in preferences and on the button right away; the
        // server copy arrives later, hence the wait.
        assertEquals("07:30", appSettings().getString("reminder_time", null));
        assertEquals("07:30", text(profile, R.id.btnSelectReminderTime));
        waitUntil(() -> {
            // The API call is wrapped so its checked exceptions leave the condition as unchecked
            // ones.
            try {
                return "07:30".equals(api("GET", "/settings/user/" + user, null).getJSONObject("data").getString("reminderTime"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        // The default night mode is static and process-wide, so finally puts it back to day mode
        // for later tests, even when an assertion fails.
        try {
            profile.findViewById(R.id.btnThemeToggle).performClick();
            assertTrue(appSettings().getBoolean("night_mode", false));
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            // A newly launched profile reads night_mode back, so it shows the night label and the
            // sun toggle.
            ProfileActivity reopened = launch(ProfileActivity.class);
            assertEquals("🌙 夜间模式", text(reopened, R.id.tvThemeStatus));
            assertEquals("☀️", text(reopened, R.id.btnThemeToggle));
            reopened.findViewById(R.id.btnThemeToggle).performClick();
            assertEquals("☀️ 日间模式", text(reopened, R.id.tvThemeStatus));
        } finally {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    @Test
    public void reminderSetsAnExactAlarmAndTheReceiverNotifies() throws Exception {
        long user = loggedIn("xiaoming");
        // The reminder starts off, so turning the switch on is what schedules the daily alarm.
        api("PUT", "/settings/user/" + user, new JSONObject().put("studyReminderEnabled", false));
        Context context = RuntimeEnvironment.getApplication();
        // Notification permission and exact alarms are allowed, so the scheduling and posting
        // paths run rather than being refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // commit writes synchronously before launch, so the activity reads 00:00 as the reminder
        // time.
        appSettings().edit().putString("reminder_time", "00:00").commit();

        ProfileActivity profile = launch(ProfileActivity.class);
        Switch reminder = profile.findViewById(R.id.switchStudyReminder);
        waitUntil(() -> profile.findViewById(R.id.layoutReminderTime).getVisibility() == View.GONE);
        reminder.setChecked(true);
        ShadowAlarmManager.ScheduledAlarm daily = alarms.getNextScheduledAlarm();
        assertNotNull(daily);
        // The current time is always past today's 00:00, so the daily alarm must fall on
        // tomorrow's midnight; the calendar is built the same way to compare milliseconds.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        assertEquals(midnight.getTimeInMillis(), daily.getTriggerAtMs());
        assertEquals("学习提醒已设置为每天00:00", ShadowToast.getTextOfLatestToast());

        profile.findViewById(R.id.btnTestReminder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm test = alarms.getNextScheduledAlarm();
        // The test reminder is due about 3 seconds from now, and the 2-second tolerance absorbs
        // the time the click took.
        assertTrue(Math.abs(test.getTriggerAtMs() - System.currentTimeMillis() - 3000) < 2000);
        Intent fired = shadowOf(test.operation).getSavedIntent();
        assertTrue(fired.getBooleanExtra("test_mode", false));
        // Clearing the shadow's alarms means later lookups see only what the receiver itself
        // schedules.
        alarms.getScheduledAlarms().clear();

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // The receiver is called directly with the test alarm's intent: it posts the test title
        // and schedules nothing further.
        new StudyReminderReceiver().onReceive(context, fired);
        assertEquals("测试提醒", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
        assertEquals(null, alarms.getNextScheduledAlarm()); // the test alarm does not repeat

        // An intent without test_mode is treated as the daily reminder, posting its title and
        // scheduling tomorrow's midnight again.
        new StudyReminderReceiver().onReceive(context, new Intent(context, StudyReminderReceiver.class));
        assertEquals("学习提醒", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
        assertEquals(midnight.getTimeInMillis(), alarms.getNextScheduledAlarm().getTriggerAtMs());

        // Without the exact-alarm right, the next day's reminder is still set.
        alarms.getScheduledAlarms().clear();
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        new StudyReminderReceiver().onReceive(context, new Intent(context, StudyReminderReceiver.class));
        assertEquals(midnight.getTimeInMillis(), alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void achievementsShowTotalsRateAndFourTabs() throws Exception {
        long user = loggedIn("xiaoming");
        // One goal of 3 questions with two right and one wrong: of the five achievements one is
        // earned, 1/5 = 20%.
        long goalId = goal(user, "选择题", "勾股定理", 3, null);
        answer(user, goalId, true, true, false);
        ProfileActivity profile = launch(ProfileActivity.class);
        profile.findViewById(R.id.cardAchievement).performClick();
        AchievementActivity achievements = next(profile, AchievementActivity.class);
        RecyclerView list = achievements.findViewById(R.id.recycler_achievements);
        waitUntil(() -> list.getAdapter().getItemCount() == 5);
        assertEquals("5", text(achievements, R.id.tv_total_achievements));
        assertEquals("1", text(achievements, R.id.tv_completed_achievements));
        assertEquals("20%", text(achievements, R.id.tv_completion_rate));

        TabLayout tabs = achievements.findViewById(R.id.tab_layout);
        // The counts follow tab order: all 5, the 1 earned, the other 4, and 1 almost complete.
        // The loop runs from the last tab down because tab 0 starts selected, and selecting it
        // again would fire no change.
        int[] counts = {5, 1, 4, 1};
        for (int tab = 3; tab >= 0; tab--) {
            tabs.getTabAt(tab).select();
            assertEquals(counts[tab], list.getAdapter().getItemCount());
        }
        tabs.getTabAt(3).select();
        // Once its single row is laid out, the almost-complete tab shows 精益求精 marked as nearly
        // done.
        waitUntil(() -> list.getChildCount() == 1);
        assertTrue(texts(list.getChildAt(0)).contains("精益求精"));
        assertTrue(texts(list.getChildAt(0)).contains("即将完成"));
    }

    @Test
    public void bottomNavigationOpensEachScreenAndHighlightsTheCurrentOne() throws Exception {
        loggedIn("xiaoming");
        int primary = ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.primary);
        Object[][] screens = {
                {MainActivity.class, R.id.navHome}, {GoalsActivity.class, R.id.navGoals},
                {HistoryActivity.class, R.id.navHistory}, {ProfileActivity.class, R.id.navProfile}};
        // Each screen is launched and its bar checked. Only its own item's label, child 1 of the
        // item, has the primary colour, and tapping any other item starts that screen's activity.
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = launch((Class<Activity>) screen[0]);
            for (Object[] target : screens) {
                TextView label = (TextView) ((LinearLayout) activity.findViewById((Integer) target[1])).getChildAt(1);
                // target == screen compares the row arrays by reference, so it is true only for
                // the launched screen's row.
                assertEquals(target == screen, label.getCurrentTextColor() == primary);
                if (target == screen) continue;
                activity.findViewById((Integer) target[1]).performClick();
                Intent intent = shadowOf(activity).getNextStartedActivity();
                assertEquals(((Class<?>) target[0]).getName(), intent.getComponent().getClassName());
            }
        }
    }

    @Test
    public void achievementRules() throws Exception {
        // 2 of 3 gives 66 because the percentage rounds down (200 / 3). A null createTime and the
        // unparseable updateTime both come back null, while the ISO achieveDate parses.
        Achievement a = Achievement.fromJson(new JSONObject().put("achievementId", 7).put("currentProgress", 2).put("targetValue", 3)
                .put("achieveDate", "2026-03-05T08:09:10").put("createTime", JSONObject.NULL).put("updateTime", "bad"));
        assertEquals(66, a.getCompletionPercentage());
        assertFalse(a.isCompleted());
        assertFalse(a.isAlmostComplete());
        assertNotNull(a.getAchieveDate());
        assertEquals(null, a.getCreateTime());
        assertEquals(null, a.getUpdateTime());
        // 8 of 10 counts as almost complete, but an achieved one no longer does; only isAchieved 1
        // means completed, while 2 does not.
        a.setCurrentProgress(8);
        a.setTargetValue(10);
        assertTrue(a.isAlmostComplete());
        a.setIsAchieved(1);
        assertTrue(a.isCompleted());
        assertFalse(a.isAlmostComplete());
        a.setIsAchieved(2);
        assertFalse(a.isCompleted());
        // Progress past the target caps the percentage at 100, while the text keeps the raw
        // 120/100; a target of 0 yields 0 rather than dividing by zero.
        a.setCurrentProgress(120);
        a.setTargetValue(100);
        assertEquals(100, a.getCompletionPercentage());
        assertEquals("120/100", a.getProgressText());
        a.setTargetValue(0);
        assertEquals(0, a.getCompletionPercentage());

        // Empty JSON gives id 0, target 1 and an empty type. A second object differing only by
        // name equals it, while a, with id 7, does not.
        Achievement defaults = Achievement.fromJson(new JSONObject());
        assertEquals(Long.valueOf(0), defaults.getAchievementId());
        assertEquals(1, defaults.getTargetValue());
        assertEquals("", defaults.getAchievementType());
        assertEquals(defaults, Achievement.fromJson(new JSONObject().put("achievementName", "另一个")));
        assertFalse(defaults.equals(a));

        // AchievementActivity counts the achieved and unachieved lists, rounding down, and drops repeats.
        loggedIn("xiaoming");
        AchievementActivity activity = launch(AchievementActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycler_achievements);
        waitUntil(() -> list.getAdapter().getItemCount() == 5);
        // parseAchievements is private, so it is reached by reflection and fed crafted lists after
        // the real load has finished.
        Method parse = AchievementActivity.class.getDeclaredMethod("parseAchievements", JSONObject.class);
        parse.setAccessible(true);
        JSONObject one = new JSONObject().put("achievementId", 1).put("isAchieved", 1);
        JSONObject two = new JSONObject().put("achievementId", 2), three = new JSONObject().put("achievementId", 3);
        // One achieved among three listed gives 1/3 = 33%, rounded down; two appears twice under
        // almostComplete but shows once on tab 3.
        parse.invoke(activity, new JSONObject().put("achieved", new JSONArray().put(one))
                .put("unachieved", new JSONArray().put(two).put(three))
                .put("almostComplete", new JSONArray().put(two).put(two)));
        // Idling the main looper runs any UI updates the parse posted before the rate is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("33%", text(activity, R.id.tv_completion_rate));
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(3).select();
        assertEquals(1, list.getAdapter().getItemCount());
        // An object with no lists empties everything, showing 0% and the empty-state layout.
        parse.invoke(activity, new JSONObject());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0%", text(activity, R.id.tv_completion_rate));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_empty).getVisibility());
    }

    @Test
    public void studyTimeFormatsAndWeekHoursParse() throws Exception {
        // Built but not created, so no onCreate loading runs, and the private helpers are called
        // by reflection.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).get();
        Method format = ProfileActivity.class.getDeclaredMethod("formatStudyTime", double.class);
        Method total = ProfileActivity.class.getDeclaredMethod("calculateTotalWeeklyHours", String.class);
        format.setAccessible(true);
        total.setAccessible(true);
        // Under an hour shows minutes, 0.75 × 60 = 45, while 1.5 hours is shown in hours.
        assertEquals("45分钟", format.invoke(profile, 0.75));
        assertEquals("1.5小时", format.invoke(profile, 1.5));
        // Week hours are summed from a day-keyed JSON object (1.5 + 2 = 3.5) or from an array of
        // seven values (0.5 + 1 + 1.5 = 3.0); text that is neither gives 0.
        assertEquals(3.5, (Double) total.invoke(profile, "{\"周一\":1.5,\"周三\":2}"), 1e-9);
        assertEquals(3.0, (Double) total.invoke(profile, "[0.5,1,1.5,0,0,0,0]"), 1e-9);
        assertEquals(0.0, (Double) total.invoke(profile, "not hours"), 1e-9);
    }
}
