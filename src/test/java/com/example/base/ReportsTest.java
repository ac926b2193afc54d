/*
 * Robolectric tests of the study-report screens: the history page's latest report, the report
 * list, each report's detail page, and the parsing and formatting that StudyReport and
 * HistoryActivity do. Each screen test sets up a user, goals and answers through AppHarness
 * helpers, then opens an activity by launching it or clicking through to it. It waits for the
 * loaded rows before asserting on texts, pie-chart entries and the dialogs that answer rows open.
 * The last test works on a StudyReport and an un-created HistoryActivity directly, calling two
 * private methods by reflection.
 */
package com.example.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Map;

public class ReportsTest extends AppHarness {

    /**
     * Reads the message view of the most recently shown dialog, so a click that opens no dialog
     * makes this fail with an exception.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses 查看 (column 3) or 解析 (column 4) on an answer row and returns the dialog's text. */
    private static String press(ViewGroup rows, int row, int column) {
        ((ViewGroup) rows.getChildAt(row)).getChildAt(column).performClick();
        String text = dialogText();
        // The text is read first; dismissing then leaves no dialog open over the activity before
        // the next click.
        ShadowDialog.getLatestDialog().dismiss();
        return text;
    }

    /**
     * Answers the new goal with the flags true then false, which the tests read back as a right
     * row followed by a wrong one, hence the 50% accuracy.
     */
    private long studied(long user) throws Exception {
        long goalId = goal(user, "选择题", "勾股定理", 2, null);
        answer(user, goalId, true, false);
        return goalId;
    }

    @Test
    public void historyShowsTheLatestReportWithItsAnswers() throws Exception {
        studied(loggedIn("xiaoming"));
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.navHistory).performClick();
        HistoryActivity history = next(main, HistoryActivity.class);
        ViewGroup rows = history.findViewById(R.id.llAnswerRecords);
        // Rows appear only after loading, so every check below waits until both answer rows exist.
        waitUntil(() -> rows.getChildCount() == 2);

        assertEquals("最近学习报告", text(history, R.id.tv_report_title));
        assertEquals("50%", text(history, R.id.tv_accuracy));
        // By the duration rule checked at the end of this class, 3分钟 with no seconds part means
        // the two answers took exactly 180 seconds in all.
        assertEquals("3分钟", text(history, R.id.tv_total_time));
        // Both answers share one knowledge point and one difficulty, so each pie holds a single
        // slice.
        assertEquals(1, ((PieChart) history.findViewById(R.id.pie_chart_knowledge)).getData().getDataSet().getEntries().size());
        assertEquals(1, ((PieChart) history.findViewById(R.id.pie_chart_difficulty)).getData().getDataSet().getEntries().size());
        assertEquals("正确", texts(rows.getChildAt(0)).get(2));
        assertEquals("错误", texts(rows.getChildAt(1)).get(2));
        // These texts match what StubServer.generate writes: question i has its right option at
        // letter (i - 1) % 4, so A for the first question and B for the second, and the
        // explanation names that letter.
        assertTrue(press(rows, 0, 3).startsWith("正确答案: A\n\n题目选项:\nA. 关于勾股定理的正确说法1\nB. "));
        assertTrue(press(rows, 1, 4).startsWith("选项B是关于勾股定理的正确说法2"));

        history.findViewById(R.id.btnViewAll).performClick();
        next(history, ReportListActivity.class);
    }

    @Test
    public void noReportYetShowsPlaceholders() throws Exception {
        loggedIn("xiaoming");
        HistoryActivity history = launch(HistoryActivity.class);
        // The title switching to the placeholder marks the load as finished, so the two -- figures
        // are checked only after it.
        waitUntil(() -> "暂无学习报告".equals(text(history, R.id.tv_report_title)));
        assertEquals("--", text(history, R.id.tv_accuracy));
        assertEquals("--", text(history, R.id.tv_total_time));

        ReportListActivity list = launch(ReportListActivity.class);
        waitUntil(() -> list.findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void reportListTitlesEachReportAndOpensItsDetail() throws Exception {
        long user = loggedIn("xiaoming");
        studied(user);
        long poem = goal(user, "填空题", "静夜思", 1, null);
        answer(user, poem, true);
        ProfileActivity profile = launch(ProfileActivity.class);
        profile.findViewById(R.id.cardStudyReport).performClick();
        ReportListActivity list = next(profile, ReportListActivity.class);
        RecyclerView reports = list.findViewById(R.id.rv_reports);
        // Position 1 being laid out means both reports are on screen. The newer 静夜思 report comes
        // first because StubServer.reportsOf sorts by time, then id, newest first, so a tie within
        // one second still puts the later-created report ahead.
        waitUntil(() -> reports.getVisibility() == View.VISIBLE && reports.getLayoutManager().findViewByPosition(1) != null);
        assertEquals("静夜思", texts(reports.getLayoutManager().findViewByPosition(0)).get(0));
        assertEquals("勾股定理", texts(reports.getLayoutManager().findViewByPosition(1)).get(0));

        reports.getLayoutManager().findViewByPosition(1).performClick();
        ReportDetailActivity detail = next(list, ReportDetailActivity.class);
        assertEquals("勾股定理", text(detail, R.id.tv_report_title));
        assertEquals("50%", text(detail, R.id.tv_accuracy_value));
        assertEquals("3分钟", text(detail, R.id.tv_total_time_value));
        assertEquals("勾股定理", ((PieChart) detail.findViewById(R.id.pie_chart_knowledge)).getData().getDataSet().getEntries().get(0).getLabel());
        ViewGroup rows = detail.findViewById(R.id.layout_answer_records);
        waitUntil(() -> rows.getChildCount() == 2);
        assertTrue(press(rows, 0, 3).contains("题目选项:\nA. 关于勾股定理的正确说法1"));
        assertTrue(press(rows, 0, 4).startsWith("选项A是关于勾股定理的正确说法1"));

        reports.getLayoutManager().findViewByPosition(0).performClick();
        ReportDetailActivity fillIn = next(list, ReportDetailActivity.class);
        ViewGroup fillRows = fillIn.findViewById(R.id.layout_answer_records);
        waitUntil(() -> fillRows.getChildCount() == 1);
        // A fill-in question has no options, so the dialog shows the answer line alone; here the
        // answer is the first character of 静夜思.
        assertEquals("正确答案: 静", press(fillRows, 0, 3));
    }

    @Test
    public void reportFiguresAndAnswerTextsAreParsed() throws Exception {
        StudyReport report = new StudyReport();
        report.setKnowledgeAnalysis("{\"勾股定理\":3,\"方程\":1}");
        report.setDifficultyAnalysis("not json");
        // Each key of the JSON object maps to its count, while text that is not JSON, or only
        // blanks, gives an empty map rather than an exception.
        Map<String, Integer> knowledge = report.parseKnowledgeAnalysis();
        assertEquals(Integer.valueOf(3), knowledge.get("勾股定理"));
        assertEquals(2, knowledge.size());
        assertTrue(report.parseDifficultyAnalysis().isEmpty());
        report.setDifficultyAnalysis("  ");
        assertTrue(report.parseDifficultyAnalysis().isEmpty());

        // Durations are in seconds: under a minute shows seconds only, and a whole number of
        // minutes drops the seconds part, so 125 gives 2分钟5秒 but 120 gives 2分钟.
        assertEquals("0分钟", report.getFormattedTotalDuration());
        report.setTotalDuration(45);
        assertEquals("45秒", report.getFormattedTotalDuration());
        report.setTotalDuration(125);
        assertEquals("2分钟5秒", report.getFormattedTotalDuration());
        report.setTotalDuration(120);
        assertEquals("2分钟", report.getFormattedTotalDuration());
        assertEquals("0%", report.getFormattedAccuracy());
        report.setAccuracy(new BigDecimal("66.67"));
        // The percentage is cut, not rounded: 66.67 shows as 66%.
        assertEquals("66%", report.getFormattedAccuracy());

        // get() without create() returns an activity whose lifecycle has not run, which is enough
        // to call its parsing helpers.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).get();
        Method time = HistoryActivity.class.getDeclaredMethod("parseGenerateTime", JSONObject.class);
        time.setAccessible(true);
        // A six-number time array is zero-padded into a date and a time joined by a space, while a
        // string value comes back unchanged, T included.
        assertEquals("2026-03-05 08:09:10",
                time.invoke(history, new JSONObject("{\"generateTime\":[2026,3,5,8,9,10]}")));
        assertEquals("2026-03-05T08:09:10", time.invoke(history, new JSONObject("{\"generateTime\":\"2026-03-05T08:09:10\"}")));

        Method answer = HistoryActivity.class.getDeclaredMethod("formatAnswerWithOptions", JSONObject.class);
        answer.setAccessible(true);
        // The options value is a string holding a quoted, escaped JSON array, so it is encoded
        // twice, and the method still lists each option on its own line.
        JSONObject quoted = new JSONObject().put("correctAnswer", "B").put("options", "\"[\\\"A. 1\\\",\\\"B. 2\\\"]\"");
        assertEquals("正确答案: B\n\n题目选项:\nA. 1\nB. 2", answer.invoke(history, quoted));
        // Without options only the answer line is returned, with no blank line after it.
        assertEquals("正确答案: B", answer.invoke(history, new JSONObject().put("correctAnswer", "B")));
    }
}
