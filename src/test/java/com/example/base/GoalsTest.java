/*
 * Drives the home, goals and add-goal screens under Robolectric, checking the text, visibility and
 * navigation each one shows for goals seeded through the AppHarness helpers. Each test logs a user
 * in, creates goals and sometimes answers, launches an activity, and uses waitUntil to poll until
 * the asynchronous loads have drawn. The tests then click and assert. Before clicking, tests call
 * settle so that both screen loads have finished and neither can redraw the views mid-check.
 * Screen changes are checked through the intent each click starts, which is then opened to confirm
 * the new screen accepts it.
 */
package com.example.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Extends AppHarness for its login, seeding, launching, API and waiting helpers, so every test
 * here runs as a logged-in user named xiaoming.
 */
public class GoalsTest extends AppHarness {

    @Test
    public void homeShowsTwoGoalCardsAndExpandsTheRest() throws Exception {
        // Three goals but only two cards: the third is counted in the expand label, 3 - 2 = 1,
        // giving "(1)".
        long user = loggedIn("xiaoming");
        goal(user, "选择题", "勾股定理", 4, 30);
        goal(user, "填空题", "古诗词", 2, null);
        goal(user, "选择题", "英语语法", 3, null);
        MainActivity main = launch(MainActivity.class);
        // The second card is filled only after the goals load, so its visibility marks the end of
        // that load.
        waitUntil(() -> main.findViewById(R.id.goalCard2).getVisibility() == View.VISIBLE);

        assertEquals("勾股定理", text(main, R.id.tvGoalTitle1));
        // Quantity 4 with no answers reads 0/4, and the 30 passed as minutes shows as the
        // estimate.
        assertEquals("进度：0/4", text(main, R.id.tvProgress1));
        assertEquals("预计用时：30分钟", text(main, R.id.tvEstimatedTime1));
        assertEquals("古诗词", text(main, R.id.tvGoalTitle2));
        // No goal has any answer yet, so the day's status is not started and the first card offers
        // to start.
        assertEquals("未开始", text(main, R.id.tvTodayGoalStatus));
        assertEquals("开始学习", text(main, R.id.btnContinueStudy));
        assertEquals("展开更多目标 (1)", text(main, R.id.btnExpandMore));
        settle(); // onCreate and onResume both load the goals

        // Expanding adds one row for the leftover goal and flips the label; a second click hides
        // the container and restores the count.
        main.findViewById(R.id.btnExpandMore).performClick();
        ViewGroup expanded = main.findViewById(R.id.expandedGoalsContainer);
        assertEquals(1, expanded.getChildCount());
        assertTrue(texts(expanded).contains("英语语法"));
        assertEquals("收起目标", text(main, R.id.btnExpandMore));
        main.findViewById(R.id.btnExpandMore).performClick();
        assertEquals(View.GONE, expanded.getVisibility());
        assertEquals("展开更多目标 (1)", text(main, R.id.btnExpandMore));

        main.findViewById(R.id.btnExpandMore).performClick();
        // The start button inside the expanded row is found by its text, because the row's view
        // ids are not known here.
        byText(expanded, "开始学习").performClick();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertFalse(next(main, QuestionActivity.class).isFinishing());
        // The goals are loaded again: the list starts collapsed, its label matching.
        waitUntil(() -> expanded.getVisibility() == View.GONE && "展开更多目标 (1)".equals(text(main, R.id.btnExpandMore)));
    }

    @Test
    public void homeWithoutGoalsOffersToSetOne() throws Exception {
        // With no goals the empty message shows in place of the cards, and its button leads to
        // adding a goal.
        loggedIn("xiaoming");
        MainActivity main = launch(MainActivity.class);
        waitUntil(() -> main.findViewById(R.id.tvNoGoals).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.goalCard1).getVisibility());
        main.findViewById(R.id.btnSetGoal).performClick();
        next(main, AddGoalActivity.class);
    }

    @Test
    public void statusLabelAndButtonsFollowEachGoal() throws Exception {
        long user = loggedIn("xiaoming");
        long done = goal(user, "填空题", "春眠不觉晓", 1, null);
        long started = goal(user, "选择题", "分数", 2, 20);
        // The one-question goal gets its single question answered right, while the two-question
        // goal stays untouched.
        answer(user, done, true);
        MainActivity main = launch(MainActivity.class);
        waitUntil(() -> main.findViewById(R.id.goalCard2).getVisibility() == View.VISIBLE);
        // A completed goal's button shows a check and is disabled, so it cannot be started again.
        assertEquals("✓ 已完成", text(main, R.id.btnContinueStudy));
        assertFalse(main.findViewById(R.id.btnContinueStudy).isEnabled());
        assertEquals("进行中", text(main, R.id.tvTodayGoalStatus)); // one done, one not started

        // Starting the second goal through the API makes a newly launched home show it in
        // progress: a continue label, and a remaining time in place of the estimate.
        api("POST", "/goals/" + started + "/start", null);
        MainActivity again = launch(MainActivity.class);
        waitUntil(() -> "继续学习".equals(text(again, R.id.btnContinueStudy2)));
        assertTrue(text(again, R.id.tvRemainingTime2).startsWith("⏰ 剩余时间："));
        assertEquals(View.GONE, again.findViewById(R.id.tvEstimatedTime2).getVisibility());

        // Answering both of its two questions finishes every goal, so the day's status becomes
        // done.
        answer(user, started, true, false);
        MainActivity finished = launch(MainActivity.class);
        waitUntil(() -> "已完成".equals(text(finished, R.id.tvTodayGoalStatus)));
    }

    @Test
    public void startingAGoalOpensItsQuestionsAndTheCardTurnsToContinue() throws Exception {
        long user = loggedIn("xiaoming");
        long goalId = goal(user, "选择题", "勾股定理", 2, null);
        MainActivity main = launch(MainActivity.class);
        waitUntil(() -> main.findViewById(R.id.goalCard1).getVisibility() == View.VISIBLE);
        settle(); // onCreate and onResume both load the goals

        // Clicking start both opens the questions and marks the goal started, so the same home
        // relabels its button once it reloads.
        main.findViewById(R.id.btnContinueStudy).performClick();
        waitUntil(() -> "继续学习".equals(text(main, R.id.btnContinueStudy)));
        QuestionActivity questions = next(main, QuestionActivity.class);
        assertFalse(questions.isFinishing());
        RecyclerView list = questions.findViewById(R.id.recycler_view_questions);
        // The goal asks for 2 questions, so the list is full once the adapter holds 2 items.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);

        // A tap on the card itself passes the id as a long.
        main.findViewById(R.id.goalCard1).performClick();
        // getNextStartedActivity consumes the intent, so it is the card tap's intent and not the
        // earlier start button's.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(goalId, intent.getLongExtra("goalId", -1));
        QuestionActivity fromCard = open(QuestionActivity.class, intent);
        assertFalse(fromCard.isFinishing());
        assertEquals("勾股定理", text(fromCard, R.id.tv_goal_title));
    }

    /**
     * Depth-first search returning the first TextView, buttons included as a subclass, whose whole
     * text equals wanted, or null when nothing in the tree matches.
     */
    private static View byText(View root, String wanted) {
        if (root instanceof android.widget.TextView && wanted.equals(((android.widget.TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = byText(((ViewGroup) root).getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void goalsScreenListsTodayAndTheWeekWithFilters() throws Exception {
        long user = loggedIn("xiaoming");
        // Four one-question goals start today; one more is dated a week back through the API, so
        // this week holds four goals and last week one.
        for (String content : new String[]{"一", "二", "三", "四"}) goal(user, "填空题", "目标" + content, 1, null);
        // The start time is sent as ISO local date-time text with nanoseconds zeroed, so it
        // carries no fractional seconds.
        api("POST", "/goals", new org.json.JSONObject().put("userId", user).put("goalType", "选择题").put("goalContent", "上周的目标")
                .put("difficulty", "简单").put("totalQuantity", 1).put("startTime",
                        java.time.LocalDateTime.now().minusWeeks(1).withNano(0).format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME)));
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.navGoals).performClick();
        GoalsActivity goals = next(main, GoalsActivity.class);
        LinearLayout today = goals.findViewById(R.id.llTodayGoals), week = goals.findViewById(R.id.llWeekGoals);
        // The week list shows only three rows at first, though it holds four goals.
        waitUntil(() -> today.getChildCount() == 4 && week.getChildCount() == 3);
        assertTrue(texts(today).contains("未开始"));
        assertTrue(text(goals, R.id.tvWeekTitle).startsWith("本周目标 ("));
        settle(); // onCreate and onResume both load the week

        // Going back a week relabels the title at once, while its goals load later; the old goal
        // reads not completed because it was never answered.
        goals.findViewById(R.id.btnPrevWeek).performClick();
        assertTrue(text(goals, R.id.tvWeekTitle).startsWith("上周目标 ("));
        waitUntil(() -> texts(week).contains("上周的目标") && texts(week).contains("未完成"));
        goals.findViewById(R.id.btnNextWeek).performClick();
        waitUntil(() -> texts(week).contains("目标一"));
        settle();
        assertEquals(3, week.getChildCount()); // one list per week change, its first three shown
        Button showAll = goals.findViewById(R.id.btnShowAllWeekGoals);
        assertEquals("显示全部", showAll.getText().toString());
        showAll.performClick();
        waitUntil(() -> week.getChildCount() == 4 && "收起".equals(showAll.getText().toString()));

        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes
        // this Sunday-first array; on a Wednesday, 4 - 1 = 3 picks btnWednesday.
        int todayButton = new int[]{R.id.btnSunday, R.id.btnMonday, R.id.btnTuesday, R.id.btnWednesday, R.id.btnThursday,
                R.id.btnFriday, R.id.btnSaturday}[java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK) - 1];
        // Any day but today has no goals; Monday is used unless today is Monday, in which case
        // Tuesday is used.
        int otherButton = todayButton == R.id.btnMonday ? R.id.btnTuesday : R.id.btnMonday;
        goals.findViewById(otherButton).performClick();
        waitUntil(() -> texts(week).contains("该天暂无制定目标"));
        assertTrue(goals.findViewById(todayButton).isShown()); // another day can still be picked
        goals.findViewById(todayButton).performClick();
        waitUntil(() -> week.getChildCount() == 4);
        // btnShowAll drops the day filter, so the four goals come back without the empty-day
        // message.
        goals.findViewById(R.id.btnShowAll).performClick();
        waitUntil(() -> week.getChildCount() == 4 && !texts(week).contains("该天暂无制定目标"));

        // Tapping a row of the week list opens that goal's questions.
        week.getChildAt(0).performClick();
        assertFalse(next(goals, QuestionActivity.class).isFinishing());
    }

    @Test
    public void goalsScreenSundayIsTheLastDayOfTheShownWeek() throws Exception {
        long user = loggedIn("xiaoming");
        // LocalDate.with(SUNDAY) stays within the ISO week, which starts on Monday, so the goal
        // lands on this week's closing Sunday, today or later.
        api("POST", "/goals", new org.json.JSONObject().put("userId", user).put("goalType", "选择题").put("goalContent", "周日的目标")
                .put("difficulty", "简单").put("totalQuantity", 1)
                .put("startTime", java.time.LocalDate.now().with(java.time.DayOfWeek.SUNDAY) + "T10:00:00"));
        GoalsActivity goals = launch(GoalsActivity.class);
        LinearLayout week = goals.findViewById(R.id.llWeekGoals);
        waitUntil(() -> texts(week).contains("周日的目标"));
        settle(); // onCreate and onResume both load the week
        // Monday of the same week lists nothing, while Sunday's button finds the goal, so Sunday
        // ends the shown week and does not start the next one.
        goals.findViewById(R.id.btnMonday).performClick();
        waitUntil(() -> texts(week).contains("该天暂无制定目标"));
        goals.findViewById(R.id.btnSunday).performClick();
        waitUntil(() -> texts(week).contains("周日的目标"));
    }

    /**
     * Fills the whole add-goal form. The type is a spinner index, with 0 used below as no type
     * chosen, and the difficulty is a RadioButton id. A difficulty of 0 clears the group, and the
     * time text is set whether or not the timed switch is on.
     */
    private static void fill(AddGoalActivity add, int type, String description, int difficulty, boolean timed, String time) {
        ((Spinner) add.findViewById(R.id.spinnerGoalType)).setSelection(type);
        ((EditText) add.findViewById(R.id.etGoalDescription)).setText(description);
        if (difficulty != 0) ((RadioButton) add.findViewById(difficulty)).setChecked(true);
        else ((RadioGroup) add.findViewById(R.id.radioGroupDifficulty)).clearCheck();
        ((Switch) add.findViewById(R.id.switchTimed)).setChecked(timed);
        ((EditText) add.findViewById(R.id.etTimeLimit)).setText(time);
    }

    @Test
    public void addGoalSavesItAndGeneratesItsQuestions() throws Exception {
        long user = loggedIn("xiaoming");
        GoalsActivity goals = launch(GoalsActivity.class);
        goals.findViewById(R.id.btnAddGoal).performClick();
        AddGoalActivity add = next(goals, AddGoalActivity.class);
        // Type index 1, hard, timed, with 2 in the time box; unit index 1 makes the saved estimate
        // 120, that is 2 × 60 minutes.
        fill(add, 1, "一元二次方程", R.id.rbHard, true, "2");
        ((Spinner) add.findViewById(R.id.spinnerTimeUnit)).setSelection(1);
        add.findViewById(R.id.btnSave).performClick();
        waitUntil(add::isFinishing);
        // The toast reports five generated questions, which the API check below confirms for the
        // saved goal.
        assertEquals("目标保存成功！已生成5道题目", ShadowToast.getTextOfLatestToast());

        JSONArray today = api("GET", "/goals/user/" + user + "/today", null).getJSONArray("data");
        assertEquals(1, today.length());
        assertEquals("困难", today.getJSONObject(0).getString("difficulty"));
        assertEquals(120, today.getJSONObject(0).getInt("estimatedTime"));
        assertEquals(5, api("GET", "/ai/questions/" + today.getJSONObject(0).getLong("goalId"), null).getJSONArray("data").length());
    }

    @Test
    public void addGoalRefusedByTheGeneratorDeletesTheGoal() throws Exception {
        long user = loggedIn("xiaoming");
        AddGoalActivity add = launch(AddGoalActivity.class);
        // The question generator refuses a bare arithmetic sum as a description. The goal saved
        // for it is removed again, so today's list stays empty, and the form stays open with its
        // overlay hidden.
        fill(add, 2, "123 + 456", R.id.rbEasy, false, "");
        add.findViewById(R.id.btnSave).performClick();
        waitUntil(() -> "输入不合规，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        assertEquals(View.GONE, add.findViewById(R.id.loadingOverlay).getVisibility());
        assertEquals(0, api("GET", "/goals/user/" + user + "/today", null).getJSONArray("data").length());
    }

    @Test
    public void addGoalChecksTheFormBeforeSending() throws Exception {
        long user = loggedIn("xiaoming");
        AddGoalActivity add = launch(AddGoalActivity.class);
        // Each row holds a type index, a description, a difficulty id, the timed flag, the time
        // and the expected toast. Each row leaves one field out while the others are valid, and
        // fill resets every field on each pass.
        Object[][] cases = {
                {0, "方程", R.id.rbEasy, false, "", "请选择题型"},
                {1, "", R.id.rbEasy, false, "", "请输入目标描述"},
                {1, "方程", 0, false, "", "请选择难度级别"},
                {1, "方程", R.id.rbEasy, true, "", "请输入预计用时"},
        };
        for (Object[] c : cases) {
            fill(add, (Integer) c[0], (String) c[1], (Integer) c[2], (Boolean) c[3], (String) c[4]);
            add.findViewById(R.id.btnSave).performClick();
            assertEquals(c[5], ShadowToast.getTextOfLatestToast());
            // A refused form never leaves the loading overlay showing, and, as the final check
            // proves, sends nothing to the server.
            assertEquals(View.GONE, add.findViewById(R.id.loadingOverlay).getVisibility());
        }
        assertEquals(0, api("GET", "/goals/user/" + user + "/today", null).getJSONArray("data").length());
    }
}
