/*
 * Shows the signed-in user's latest study report with its answer records, and sends the user to
 * login when no user id is saved. onCreate reads the id from shared preferences, binds the views,
 * then starts an asynchronous OkHttp request for the latest report. A report that parses fills the
 * summary texts and two pie charts, then uses the report's goal id to request that goal's answer
 * records. Each record becomes one row whose buttons open answer and explanation dialogs. Network
 * callbacks run off the main thread, so every view update is posted back with runOnUiThread, and
 * the records request starts only after a report has been shown.
 */
package com.example.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryActivity extends AppCompatActivity {
    private static final String TAG = "HistoryActivity";
    
    // 学习报告相关组件
    private TextView tvReportTitle, tvGenerateTime, tvAccuracy, tvTotalTime;
    /**
     * Left null when onCreate returns early; the null checks in the display methods depend on
     * this.
     */
    private PieChart pieChartKnowledge, pieChartDifficulty;
    private LinearLayout llAnswerRecords;
    private TextView tvNoRecords;

    /**
     * One client is shared by the report request and the answer records request.
     */
    private OkHttpClient client;
    /**
     * -1 means no saved user. It is set by loadUserId before any request is built and is used in
     * both request URLs.
     */
    private long userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        client = new OkHttpClient();

        // loadUserId must run first: when it finds no id it has already started LoginActivity and
        // called finish, so returning here leaves no views bound and sends no request.
        loadUserId();
        if (userId == -1L) return;
        // Views are bound before the request starts because its callbacks write to these fields.
        initViews();
        setupBottomNavigation();
        loadLatestStudyReport();
    }

    private void initViews() {
        // 学习报告相关组件
        tvReportTitle = findViewById(R.id.tv_report_title);
        tvGenerateTime = findViewById(R.id.tv_generate_time);
        tvAccuracy = findViewById(R.id.tv_accuracy);
        tvTotalTime = findViewById(R.id.tv_total_time);
        pieChartKnowledge = findViewById(R.id.pie_chart_knowledge);
        pieChartDifficulty = findViewById(R.id.pie_chart_difficulty);
        llAnswerRecords = findViewById(R.id.llAnswerRecords);
        tvNoRecords = findViewById(R.id.tvNoRecords);

        // 查看全部按钮
        findViewById(R.id.btnViewAll).setOnClickListener(v -> {
            Intent intent = new Intent(this, ReportListActivity.class);
            startActivity(intent);
        });
    }

    /**
     * Home finishes this screen, while Goals and Profile open on top of it, so Back from those
     * returns here.
     */
    private void setupBottomNavigation() {
        LinearLayout navHome = findViewById(R.id.navHome);
        LinearLayout navGoals = findViewById(R.id.navGoals);
        LinearLayout navHistory = findViewById(R.id.navHistory);
        LinearLayout navProfile = findViewById(R.id.navProfile);

        navHome.setOnClickListener(v -> {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        });

        navGoals.setOnClickListener(v -> {
            Intent intent = new Intent(this, GoalsActivity.class);
            startActivity(intent);
        });

        // Tapping the current tab is a no-op.
        navHistory.setOnClickListener(v -> {
            // 当前页面，不需要跳转
        });

        navProfile.setOnClickListener(v -> {
            Intent intent = new Intent(this, ProfileActivity.class);
            startActivity(intent);
        });
        
        // 更新导航栏状态
        updateNavigationState();
    }

    /**
     * Marks the history tab as current by tinting its label with the primary color.
     */
    private void updateNavigationState() {
        // 设置历史记录为当前页面
        LinearLayout navHistory = findViewById(R.id.navHistory);
        TextView historyText = navHistory.findViewById(R.id.navHistoryText);
        historyText.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * A missing "user_id" key yields the -1 default. The login flag and username are only written
     * to the log.
     */
    private void loadUserId() {
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        userId = prefs.getLong("user_id", -1L);
        boolean isLoggedIn = prefs.getBoolean("is_logged_in", false);
        String username = prefs.getString("username", "");
        
        Log.d(TAG, "获取用户ID: " + userId);
        Log.d(TAG, "登录状态: " + isLoggedIn);
        Log.d(TAG, "用户名: " + username);
        
        // On a missing id this shows a toast, opens login and finishes; onCreate then checks
        // userId again and stops.
        if (userId == -1L) {
            Log.e(TAG, "未找到用户ID，可能未登录");
            Toast.makeText(this, "请先登录", Toast.LENGTH_LONG).show();
            // 跳转到登录页面
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void loadLatestStudyReport() {
        // With no user there is nothing to request, so the placeholder texts are shown instead.
        if (userId == -1) {
            showNoReportMessage();
            return;
        }

        String url = "http://203.0.113.10:8080/api/study-reports/latest?userId=" + userId;
        Log.d(TAG, "加载学习报告URL: " + url);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // enqueue runs the call on an OkHttp worker thread; any UI work in the callbacks must be
        // posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "加载学习报告失败: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    Toast.makeText(HistoryActivity.this, "加载学习报告失败", Toast.LENGTH_SHORT).show();
                    showNoReportMessage();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the worker thread because string() blocks and a body
                // can be consumed only once. It is read whatever the status, so error bodies are
                // logged too.
                String responseBody = response.body().string();
                Log.d(TAG, "学习报告响应: " + responseBody);
                
                runOnUiThread(() -> {
                    // A non-2xx HTTP status goes straight to the placeholders; the JSON "code"
                    // field is checked later in parseAndDisplayReport.
                    if (response.isSuccessful()) {
                        parseAndDisplayReport(responseBody);
                    } else {
                        Toast.makeText(HistoryActivity.this, "加载学习报告失败", Toast.LENGTH_SHORT).show();
                        showNoReportMessage();
                    }
                });
            }
        });
    }

    /**
     * A report is shown only when the JSON "code" is 200 and "data" is an object; a missing code
     * falls back to -1 and shows the placeholders. A missing "accuracy" makes optDouble return
     * NaN, BigDecimal.valueOf then throws NumberFormatException, and the catch below shows the
     * placeholders.
     */
    private void parseAndDisplayReport(String responseBody) {
        try {
            JSONObject jsonResponse = new JSONObject(responseBody);
            int code = jsonResponse.optInt("code", -1);
            
            if (code == 200) {
                JSONObject data = jsonResponse.optJSONObject("data");
                
                if (data != null) {
                    StudyReport report = new StudyReport();
                    report.setReportId(data.optLong("reportId"));
                    report.setGoalId(data.optLong("goalId"));
                    report.setUserId(data.optLong("userId"));
                    
                    // 处理生成时间
                    String generateTime = parseGenerateTime(data);
                    report.setGenerateTime(generateTime);
                    
                    report.setAccuracy(BigDecimal.valueOf(data.optDouble("accuracy")));
                    report.setTotalDuration(data.optInt("totalDuration"));
                    report.setTotalQuantity(data.optInt("totalQuantity"));
                    // Missing analysis fields become empty strings through optString.
                    report.setKnowledgeAnalysis(data.optString("knowledgeAnalysis"));
                    report.setDifficultyAnalysis(data.optString("difficultyAnalysis"));

                    displayStudyReport(report);
                } else {
                    showNoReportMessage();
                }
            } else {
                Log.w(TAG, "API返回错误码: " + code);
                showNoReportMessage();
            }
        } catch (Exception e) {
            Log.e(TAG, "解析学习报告失败: " + e.getMessage(), e);
            showNoReportMessage();
        }
    }

    /**
     * Fills the summary texts, draws both charts from the report's analysis maps, then starts the
     * answer records request with the report's goal id.
     */
    private void displayStudyReport(StudyReport report) {
        // 更新报告标题信息
        if (tvReportTitle != null) {
            tvReportTitle.setText("最近学习报告");
        }
        if (tvGenerateTime != null) {
            // generateTime is either the text built by parseGenerateTime or the raw string from
            // the response; formatDateTime normalizes both.
            String formattedTime = formatDateTime(report.getGenerateTime());
            tvGenerateTime.setText("完成于 " + formattedTime);
        }
        if (tvAccuracy != null) {
            tvAccuracy.setText(report.getFormattedAccuracy());
        }
        if (tvTotalTime != null) {
            tvTotalTime.setText(report.getFormattedTotalDuration());
        }

        // 设置知识点分布饼图
        Map<String, Integer> knowledgeData = report.parseKnowledgeAnalysis();
        setupKnowledgePieChart(knowledgeData);

        // 设置难度分布饼图
        Map<String, Integer> difficultyData = report.parseDifficultyAnalysis();
        setupDifficultyPieChart(difficultyData);

        // 加载答题记录
        loadAnswerRecords(report.getGoalId());
    }

    /**
     * Draws one slice per map entry, sized by the count and labelled by the key, in the map's
     * iteration order; colors cycle through the template when there are more slices than colors.
     * An empty map returns early and leaves the chart as it was.
     */
    private void setupKnowledgePieChart(Map<String, Integer> knowledgeData) {
        if (pieChartKnowledge == null || knowledgeData.isEmpty()) return;

        List<PieEntry> entries = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : knowledgeData.entrySet()) {
            entries.add(new PieEntry(entry.getValue(), entry.getKey()));
        }

        PieDataSet dataSet = new PieDataSet(entries, "知识点分布");
        dataSet.setColors(ColorTemplate.MATERIAL_COLORS);
        dataSet.setValueTextSize(12f);
        dataSet.setValueTextColor(Color.WHITE);

        PieData pieData = new PieData(dataSet);
        pieChartKnowledge.setData(pieData);
        pieChartKnowledge.getDescription().setEnabled(false);
        pieChartKnowledge.setDrawHoleEnabled(true);
        // The hole is 40 percent of the radius and the translucent ring ends at 45, giving a five
        // percent band around the hole.
        pieChartKnowledge.setHoleRadius(40f);
        pieChartKnowledge.setTransparentCircleRadius(45f);
        // The slices animate in over 1000 ms.
        pieChartKnowledge.animateY(1000);
        pieChartKnowledge.invalidate();
    }

    /**
     * Mirrors setupKnowledgePieChart with a different label and palette, so a change to one
     * usually belongs in both.
     */
    private void setupDifficultyPieChart(Map<String, Integer> difficultyData) {
        if (pieChartDifficulty == null || difficultyData.isEmpty()) return;

        List<PieEntry> entries = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : difficultyData.entrySet()) {
            entries.add(new PieEntry(entry.getValue(), entry.getKey()));
        }

        PieDataSet dataSet = new PieDataSet(entries, "难度分布");
        dataSet.setColors(ColorTemplate.COLORFUL_COLORS);
        dataSet.setValueTextSize(12f);
        dataSet.setValueTextColor(Color.WHITE);

        PieData pieData = new PieData(dataSet);
        pieChartDifficulty.setData(pieData);
        pieChartDifficulty.getDescription().setEnabled(false);
        pieChartDifficulty.setDrawHoleEnabled(true);
        pieChartDifficulty.setHoleRadius(40f);
        pieChartDifficulty.setTransparentCircleRadius(45f);
        pieChartDifficulty.animateY(1000);
        pieChartDifficulty.invalidate();
    }

    /**
     * Resets only the summary texts; the pie charts and answer rows keep whatever they last
     * showed.
     */
    private void showNoReportMessage() {
        if (tvReportTitle != null) {
            tvReportTitle.setText("暂无学习报告");
        }
        if (tvGenerateTime != null) {
            tvGenerateTime.setText("完成答题后将自动生成学习报告");
        }
        if (tvAccuracy != null) {
            tvAccuracy.setText("--");
        }
        if (tvTotalTime != null) {
            tvTotalTime.setText("--");
        }
    }

    /**
     * Accepts either an array of at least six numbers, read in the order year, month, day, hour,
     * minute, second, or a string. Array elements are zero-padded, so a month of 3 becomes "03",
     * and any elements after the sixth are ignored. An array shorter than six falls through to
     * optString, which returns the array's JSON text, and a missing key gives "未知时间".
     */
    private String parseGenerateTime(JSONObject data) {
        try {
            // 尝试处理数组格式的时间: [年,月,日,时,分,秒]
            if (data.has("generateTime")) {
                Object generateTimeObj = data.get("generateTime");
                if (generateTimeObj instanceof JSONArray) {
                    JSONArray timeArray = (JSONArray) generateTimeObj;
                    if (timeArray.length() >= 6) {
                        int year = timeArray.getInt(0);
                        int month = timeArray.getInt(1);
                        int day = timeArray.getInt(2);
                        int hour = timeArray.getInt(3);
                        int minute = timeArray.getInt(4);
                        int second = timeArray.getInt(5);
                        
                        return String.format("%04d-%02d-%02d %02d:%02d:%02d", 
                                year, month, day, hour, minute, second);
                    }
                }
            }
            
            // 如果是字符串格式的时间
            return data.optString("generateTime", "未知时间");
            
        } catch (Exception e) {
            Log.e(TAG, "解析生成时间失败: " + e.getMessage(), e);
            return "未知时间";
        }
    }

    /**
     * userId and goalId are sent as path segments, and the request uses the same
     * worker-thread/UI-thread split as the report request.
     */
    private void loadAnswerRecords(long goalId) {
        String url = "http://203.0.113.10:8080/api/user-answers/user/" + userId + "/goal/" + goalId;
        Log.d(TAG, "加载答题记录URL: " + url);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "加载答题记录失败: " + e.getMessage(), e);
                // A network failure clears the list and shows the empty-state text.
                runOnUiThread(() -> showNoAnswerRecords());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                Log.d(TAG, "答题记录响应: " + responseBody);
                
                runOnUiThread(() -> {
                    if (response.isSuccessful()) {
                        parseAndDisplayAnswerRecords(responseBody);
                    } else {
                        showNoAnswerRecords();
                    }
                });
            }
        });
    }

    /**
     * Rows are built only for a JSON "code" of 200 with a non-empty "data" array.
     */
    private void parseAndDisplayAnswerRecords(String responseBody) {
        try {
            JSONObject jsonResponse = new JSONObject(responseBody);
            int code = jsonResponse.optInt("code", -1);
            
            if (code == 200) {
                JSONArray data = jsonResponse.optJSONArray("data");
                
                if (data != null && data.length() > 0) {
                    // Old rows are removed first so a repeat load does not add duplicates.
                    llAnswerRecords.removeAllViews();
                    tvNoRecords.setVisibility(View.GONE);
                    
                    for (int i = 0; i < data.length(); i++) {
                        // getJSONObject throws if an element is not an object. The loop then
                        // stops, and the catch calls showNoAnswerRecords, which also removes the
                        // rows added so far.
                        JSONObject answerRecord = data.getJSONObject(i);
                        addAnswerRecordView(answerRecord);
                    }
                } else {
                    showNoAnswerRecords();
                }
            } else {
                Log.w(TAG, "答题记录API返回错误码: " + code);
                showNoAnswerRecords();
            }
        } catch (Exception e) {
            Log.e(TAG, "解析答题记录失败: " + e.getMessage(), e);
            showNoAnswerRecords();
        }
    }

    /**
     * Builds one horizontal row of five cells weighted 4:1:1:2:1, so the question gets 4/9 of the
     * width. Padding and margin are raw pixels. A failure is logged and only that row is skipped.
     */
    private void addAnswerRecordView(JSONObject answerRecord) {
        try {
            LinearLayout recordLayout = new LinearLayout(this);
            recordLayout.setOrientation(LinearLayout.HORIZONTAL);
            recordLayout.setPadding(24, 24, 24, 24);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 12);
            recordLayout.setLayoutParams(layoutParams);

            // 题目内容
            TextView tvQuestion = createRecordTextView(
                    answerRecord.optString("questionContent", "未知题目"), 
                    4, 
                    Color.parseColor("#333333"));
            
            // 难度标签
            String difficulty = answerRecord.optString("difficulty", "未知");
            TextView tvDifficulty = createRecordTextView(difficulty, 1, getDifficultyColor(difficulty));
            
            // 正确性
            boolean isCorrect = answerRecord.optInt("isCorrect", 0) == 1;
            TextView tvCorrect = createRecordTextView(
                    isCorrect ? "正确" : "错误", 
                    1, 
                    Color.parseColor(isCorrect ? "#4CAF50" : "#F44336"));
            
            // 查看答案按钮
            TextView btnAnswer = createRecordTextView("查看", 2, Color.parseColor("#2196F3"));
            
            // The lambda captures this row's JSON object, so each dialog shows its own record.
            btnAnswer.setOnClickListener(v -> {
                showAnswerDialog(answerRecord);
            });
            
            // 解析按钮
            TextView btnExplanation = createRecordTextView("解析", 1, Color.parseColor("#2196F3"));
            btnExplanation.setOnClickListener(v -> {
                // The explanation is read when the button is tapped, with a fallback text when the
                // field is missing.
                String explanation = answerRecord.optString("explanation", "暂无解析内容");
                showExplanationDialog(explanation);
            });
            
            recordLayout.addView(tvQuestion);
            recordLayout.addView(tvDifficulty);
            recordLayout.addView(tvCorrect);
            recordLayout.addView(btnAnswer);
            recordLayout.addView(btnExplanation);
            
            llAnswerRecords.addView(recordLayout);
            
        } catch (Exception e) {
            Log.e(TAG, "添加答题记录视图失败: " + e.getMessage(), e);
        }
    }

    /**
     * A width of 0 plus a weight makes LinearLayout give the cell its share of the row's width;
     * the size 12 is in sp.
     */
    private TextView createRecordTextView(String text, int weight, int color) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(12f);
        textView.setTextColor(color);
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                weight));
        return textView;
    }

    /**
     * Colors a difficulty by exact match on the three labels; any other text, including the "未知"
     * default, is grey.
     */
    private int getDifficultyColor(String difficulty) {
        switch (difficulty) {
            case "简单":
                return Color.parseColor("#4CAF50");
            case "中等":
                return Color.parseColor("#FF9800");
            case "困难":
                return Color.parseColor("#F44336");
            default:
                return Color.parseColor("#666666");
        }
    }

    /**
     * Splits seconds into minutes and zero-padded seconds without capping minutes at 60: 125 gives
     * "2:05" and 3725 gives "62:05".
     */
    private String formatDuration(int seconds) {
        int minutes = seconds / 60;
        int remainingSeconds = seconds % 60;
        return String.format("%d:%02d", minutes, remainingSeconds);
    }

    /**
     * Needs initViews to have run, since both views are used without null checks.
     */
    private void showNoAnswerRecords() {
        llAnswerRecords.removeAllViews();
        tvNoRecords.setVisibility(View.VISIBLE);
    }

    /**
     * Swapping each "T" for a space keeps the length unchanged, so the cut at 19 characters is
     * always in range. "YYYY-MM-DDThh:mm:ss.SSS" becomes "YYYY-MM-DD hh:mm:ss"; shorter strings
     * are kept whole.
     */
    private String formatDateTime(String dateTime) {
        if (dateTime == null || dateTime.isEmpty()) return "未知时间";
        return dateTime.replace("T", " ").substring(0, Math.min(dateTime.length(), 19));
    }

    private void showExplanationDialog(String explanation) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("题目解析");
        builder.setMessage(explanation);
        builder.setPositiveButton("确定", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * Expects "options" to hold JSON array text that may be encoded twice. One pair of outer
     * quotes is stripped and each \" becomes ", so the raw value "[\"A\",\"B\"]" becomes ["A","B"]
     * before parsing. The result is the answer line, a blank line, a header, then one option per
     * line with no trailing newline. An empty options field, or any parse failure, returns only
     * the answer line.
     */
    private String formatAnswerWithOptions(JSONObject answerRecord) {
        try {
            String correctAnswer = answerRecord.optString("correctAnswer", "未知答案");
            String optionsStr = answerRecord.optString("options", "");
            
            if (optionsStr.isEmpty()) {
                return "正确答案: " + correctAnswer;
            }
            
            // 处理可能的引号包裹
            if (optionsStr.startsWith("\"") && optionsStr.endsWith("\"")) {
                optionsStr = optionsStr.substring(1, optionsStr.length() - 1);
            }
            
            // 处理转义的引号
            optionsStr = optionsStr.replace("\\\"", "\"");
            
            Log.d(TAG, "处理后的选项字符串: " + optionsStr);
            
            JSONArray optionsArray = new JSONArray(optionsStr);
            
            StringBuilder formatted = new StringBuilder();
            formatted.append("正确答案: ").append(correctAnswer).append("\n\n");
            formatted.append("题目选项:\n");
            
            for (int i = 0; i < optionsArray.length(); i++) {
                String option = optionsArray.getString(i);
                formatted.append(option);
                if (i < optionsArray.length() - 1) {
                    formatted.append("\n");
                }
            }
            
            return formatted.toString();
        } catch (Exception e) {
            Log.e(TAG, "格式化答案和选项失败: " + e.getMessage(), e);
            return "正确答案: " + answerRecord.optString("correctAnswer", "未知答案");
        }
    }

    /**
     * The text is built when the dialog opens, from the record captured by that row's button.
     */
    private void showAnswerDialog(JSONObject answerRecord) {
        String formattedAnswer = formatAnswerWithOptions(answerRecord);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("题目答案");
        builder.setMessage(formattedAnswer);
        builder.setPositiveButton("确定", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }
}
