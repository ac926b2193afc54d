/*
 * Shows one study report. The title, time, accuracy and duration come from the launching Intent,
 * and two pie charts are built from knowledge and difficulty analysis strings parsed through
 * StudyReport. The per-question answer list is fetched with Volley and drawn as hand-built rows,
 * each of which opens a dialog with the correct answer and options or with the explanation.
 * onCreate first reads the logged-in user ID and stops if there is none. It must then run
 * initViews, loadReportData and loadAnswerRecords in that order, because the request needs the
 * queue and the goal ID set by the two earlier steps.
 */
package com.example.base;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportDetailActivity extends AppCompatActivity {
    private static final String TAG = "ReportDetailActivity";

    // 基本信息
    private TextView tvReportTitle, tvGenerateTime;
    private TextView tvAccuracyValue, tvTotalTimeValue;
    /**
     * Holds -1 when no user is logged in, which is the value loadUserId returns in that case.
     */
    private long userId;
    /**
     * Overwritten in loadReportData by the Intent's goal_id extra, which also defaults to 1, and
     * then read by loadAnswerRecords to build the request URL.
     */
    private int goalId = 1; // 默认学习目标ID

    // 图表相关
    private PieChart pieChartKnowledge, pieChartDifficulty;

    // 答题记录相关
    private LinearLayout layoutAnswerRecords;

    // 网络请求相关
    private RequestQueue requestQueue;
    /**
     * Taken from the Intent's report_id extra, falling back to 1 when the extra is absent.
     */
    private int reportId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_detail);
        userId = loadUserId();
        // loadUserId has already started LoginActivity and called finish here, so returning keeps
        // a closing screen from setting up its views, charts and network request.
        if (userId == -1) return;

        initViews();
        // Must run before loadAnswerRecords, since it copies goal_id from the Intent into goalId,
        // which the answer request URL uses.
        loadReportData();
        loadAnswerRecords();
    }

    /**
     * 获取当前登录用户的ID
     */
    private long loadUserId() {
        // 从SharedPreferences获取登录时保存的用户ID
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        // The -1 default also serves as the not-logged-in marker, so a stored ID of -1 is treated
        // the same as no stored ID.
        long savedUserId = prefs.getLong("user_id", -1); // 尝试获取保存的ID，默认为-1
        Log.d(TAG, "获取用户ID: " + savedUserId);

        if (savedUserId == -1) {
            // 用户ID无效，返回登录页面
            Log.e(TAG, "未找到用户ID，可能未登录");
            Toast.makeText(this, "请先登录", Toast.LENGTH_LONG).show();
            // 跳转到登录页面
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
            return -1;
        }

        return savedUserId;
    }

    private void initViews() {
        // 返回按钮
        ImageButton btnBack = findViewById(R.id.btn_back);

        // 基本信息
        tvReportTitle = findViewById(R.id.tv_report_title);
        tvGenerateTime = findViewById(R.id.tv_generate_time);
        // 统计数据
        tvAccuracyValue = findViewById(R.id.tv_accuracy_value);
        tvTotalTimeValue = findViewById(R.id.tv_total_time_value);

        // 图表
        pieChartKnowledge = findViewById(R.id.pie_chart_knowledge);
        pieChartDifficulty = findViewById(R.id.pie_chart_difficulty);

        // 答题记录
        layoutAnswerRecords = findViewById(R.id.layout_answer_records);

        // 初始化网络请求
        requestQueue = Volley.newRequestQueue(this);

        // 设置返回按钮监听
        btnBack.setOnClickListener(v -> finish());
    }

    private void loadReportData() {
        // 从Intent获取报告信息
        reportId = getIntent().getIntExtra("report_id", 1);
        // Missing extras fall back as follows: the IDs to 1, accuracy to 0, and the strings to
        // null, which the lines below replace with placeholder text.
        goalId = getIntent().getIntExtra("goal_id", 1);
        String reportTitle = getIntent().getStringExtra("report_title");
        String reportTime = getIntent().getStringExtra("report_time");
        int accuracy = getIntent().getIntExtra("accuracy", 0);
        String duration = getIntent().getStringExtra("duration");
        String knowledgeAnalysis = getIntent().getStringExtra("knowledge_analysis");
        String difficultyAnalysis = getIntent().getStringExtra("difficulty_analysis");

        // 设置基本信息
        tvReportTitle.setText(reportTitle != null ? reportTitle : "学习报告");
        tvGenerateTime.setText("完成于 " + (reportTime != null ? reportTime : "未知时间"));
        // 设置统计数据
        tvAccuracyValue.setText(accuracy + "%");
        tvTotalTimeValue.setText(duration != null ? duration : "未知");
        // 加载并设置图表数据
        loadReportAnalysisData(knowledgeAnalysis, difficultyAnalysis);

    }

    private void loadReportAnalysisData(String knowledgeAnalysis, String difficultyAnalysis) {
        // 解析JSON数据
        StudyReport report = new StudyReport();
        // StudyReport serves only as a parser here: the two raw strings from the Intent are set on
        // it and turned into label-to-count maps, one per chart.
        report.setKnowledgeAnalysis(knowledgeAnalysis);
        report.setDifficultyAnalysis(difficultyAnalysis);
        Map<String, Integer> knowledgeAnalysisMap = report.parseKnowledgeAnalysis();
        setupKnowledgePieChartWithData(knowledgeAnalysisMap);
        Map<String, Integer> difficultyAnalysisMap = report.parseDifficultyAnalysis();
        setupDifficultyPieChartWithData(difficultyAnalysisMap);
    }


    private String getQuestionTypeName(int type) {
        switch (type) {
            case 1: return "选择题";
            case 2: return "填空题";
            case 3: return "判断题";
            default: return "其他";
        }
    }

    private void setupKnowledgePieChartWithData(Map<String, Integer> knowledgeData) {
        // Guards against a layout that lacks this chart ID, where findViewById returned null.
        if (pieChartKnowledge == null) return;

        List<PieEntry> entries = new ArrayList<>();

        // 如果有知识点数据，使用真实数据
        if (!knowledgeData.isEmpty()) {
            for (Map.Entry<String, Integer> entry : knowledgeData.entrySet()) {
                // Labels with a zero or negative count are dropped so they draw no empty slice;
                // e.g. {A=3, B=0} gives one slice, for A.
                if (entry.getValue() > 0) {
                    entries.add(new PieEntry(entry.getValue(), entry.getKey()));
                }
            }
        }

        // 如果没有真实数据，使用示例数据
        if (entries.isEmpty()) {
            // When the map is empty or every count was dropped, three fixed sample slices are
            // shown instead, so the chart is never blank.
            entries.add(new PieEntry(8, "选择题"));
            entries.add(new PieEntry(5, "填空题"));
            entries.add(new PieEntry(7, "计算题"));
        }

        PieDataSet dataSet = new PieDataSet(entries, "知识点分布");
        // This is a fixed palette; MPAndroidChart reuses it by index when there are more slices
        // than colors.
        dataSet.setColors(ColorTemplate.MATERIAL_COLORS);
        dataSet.setValueTextSize(12f);
        dataSet.setValueTextColor(Color.WHITE);

        PieData data = new PieData(dataSet);
        pieChartKnowledge.setData(data);
        pieChartKnowledge.getDescription().setEnabled(false);
        pieChartKnowledge.setDrawHoleEnabled(true);
        pieChartKnowledge.setHoleRadius(40f);
        pieChartKnowledge.setTransparentCircleRadius(45f);
        // Animates the slices over 1000 ms; invalidate then asks the chart to redraw with the new
        // data.
        pieChartKnowledge.animateY(1000);
        pieChartKnowledge.invalidate();
    }

    private void setupDifficultyPieChartWithData(Map<String, Integer> difficultyData) {
        if (pieChartDifficulty == null) return;

        List<PieEntry> entries = new ArrayList<>();

        // 如果有难度数据，使用真实数据
        if (!difficultyData.isEmpty()) {
            for (Map.Entry<String, Integer> entry : difficultyData.entrySet()) {
                if (entry.getValue() > 0) {
                    entries.add(new PieEntry(entry.getValue(), entry.getKey()));
                }
            }
        }

        // 如果没有真实数据，使用示例数据
        if (entries.isEmpty()) {
            // This is the same fallback as in the knowledge chart, using the three difficulty
            // labels that getDifficultyColor recognises.
            entries.add(new PieEntry(6, "简单"));
            entries.add(new PieEntry(10, "中等"));
            entries.add(new PieEntry(4, "困难"));
        }

        PieDataSet dataSet = new PieDataSet(entries, "难度分布");
        List<Integer> colors = new ArrayList<>();
        // Colors are built in the same order as the entries, so slice i gets the color for label
        // i; any label outside the three known difficulties gets the gray default.
        for (PieEntry entry : entries) {
            colors.add(getDifficultyColor(entry.getLabel())); // 简单 - 绿色, 中等 - 橙色, 困难 - 红色
        }
        dataSet.setColors(colors);
        dataSet.setValueTextSize(12f);
        dataSet.setValueTextColor(Color.WHITE);

        PieData data = new PieData(dataSet);
        pieChartDifficulty.setData(data);
        pieChartDifficulty.getDescription().setEnabled(false);
        pieChartDifficulty.setDrawHoleEnabled(true);
        pieChartDifficulty.setHoleRadius(40f);
        pieChartDifficulty.setTransparentCircleRadius(45f);
        pieChartDifficulty.animateY(1000);
        pieChartDifficulty.invalidate();
    }

    private View createStatisticItem(String category, String percentage, int color) {
        LinearLayout itemLayout = new LinearLayout(this);
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemLayout.setPadding(0, 8, 0, 8);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        itemLayout.setLayoutParams(layoutParams);

        // 分类名称
        TextView tvCategory = new TextView(this);
        tvCategory.setText(category);
        tvCategory.setTextSize(14);
        tvCategory.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        tvCategory.setLayoutParams(categoryParams);

        // 百分比
        TextView tvPercentage = new TextView(this);
        tvPercentage.setText(percentage);
        tvPercentage.setTextSize(14);
        tvPercentage.setTextColor(color);
        tvPercentage.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);

        itemLayout.addView(tvCategory);
        itemLayout.addView(tvPercentage);

        return itemLayout;
    }

    // 加载答题记录
    private void loadAnswerRecords() {
        // The goal segment uses goalId, so this must run after loadReportData has read it from the
        // Intent.
        String url = "http://203.0.113.10:8080/api/user-answers/user/" + userId + "/goal/" + goalId;

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        // The body is an envelope: code 200 means data holds the record array, and
                        // any other code is logged with its message and shown as a load failure. A
                        // missing code, data or message key throws JSONException and is reported
                        // as a parse failure instead.
                        int code = response.getInt("code");
                        if (code == 200) {
                            JSONArray dataArray = response.getJSONArray("data");
                            displayAnswerRecords(dataArray);
                        } else {
                            String message = response.getString("message");
                            Log.e(TAG, "API返回错误: " + message);
                            showErrorMessage("加载答题记录失败");
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "解析答题记录数据失败", e);
                        showErrorMessage("数据解析失败");
                    }
                },
                error -> {
                    // Covers transport and HTTP errors; showErrorMessage replaces the record
                    // list's contents with the error text.
                    Log.e(TAG, "加载答题记录失败", error);
                    showErrorMessage("网络请求失败");
                }
        );

        // Volley delivers both callbacks on the main thread, so they can change views directly.
        requestQueue.add(request);
    }


    // 显示答题记录
    private void displayAnswerRecords(JSONArray dataArray) {
        // 清空现有记录
        layoutAnswerRecords.removeAllViews();
        // An empty array shows a single hint row instead of a blank list.
        if (dataArray.length() == 0) {
            // 如果没有记录，显示提示信息
            TextView noRecords = new TextView(this);
            noRecords.setText("暂无答题记录");
            noRecords.setTextSize(14);
            noRecords.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            noRecords.setPadding(0, 16, 0, 16);
            layoutAnswerRecords.addView(noRecords);
            return;
        }
        for (int i = 0; i < dataArray.length(); i++) {
            try {
                JSONObject recordJson = dataArray.getJSONObject(i);
                // A malformed item is logged and skipped, so the remaining records still appear.
                View recordView = createAnswerRecordView(recordJson, i + 1);
                layoutAnswerRecords.addView(recordView);
            } catch (JSONException e) {
                Log.e(TAG, "解析答题记录项失败", e);
            }
        }
    }

    // 创建答题记录视图
    private View createAnswerRecordView(JSONObject recordJson, int questionNumber) throws JSONException {
        LinearLayout recordLayout = new LinearLayout(this);
        recordLayout.setOrientation(LinearLayout.HORIZONTAL);
        recordLayout.setPadding(24, 24, 24, 24);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(0, 0, 0, 12);
        recordLayout.setLayoutParams(layoutParams);

        // 题目内容 - 使用更长的权重
        String questionContent = recordJson.optString("questionContent", "未知题目");
        // The row's column weights are 4, 1, 1, 2 and 1, a total of 9, and every column has zero
        // width, so the question gets 4/9 of the row and the view link 2/9.
        TextView tvQuestion = createRecordTextView(questionContent, 4, Color.parseColor("#333333"));

        // 难度
        String difficulty = recordJson.optString("difficulty", "中等");
        int difficultyColor = getDifficultyColor(difficulty);
        TextView tvDifficulty = createRecordTextView(difficulty, 1, difficultyColor);

        // 正误
        boolean isCorrect = recordJson.optInt("isCorrect", 0) == 1;
        String resultText = isCorrect ? "正确" : "错误";
        int resultColor = Color.parseColor(isCorrect ? "#4CAF50" : "#F44336");
        TextView tvResult = createRecordTextView(resultText, 1, resultColor);

        // 查看按钮
        TextView tvView = createRecordTextView("查看", 2, Color.parseColor("#2196F3"));
        // The lambda holds this record's JSON object, so each row's dialogs show the data for the
        // tapped record.
        tvView.setOnClickListener(v -> {
            // 显示正确答案
            showAnswerDialog(recordJson);
        });

        // 解析按钮
        TextView tvAnalysis = createRecordTextView("解析", 1, Color.parseColor("#2196F3"));
        tvAnalysis.setOnClickListener(v -> {
            // 显示解析
            String explanation = recordJson.optString("explanation", "暂无解析");
            showExplanationDialog(explanation);
        });

        // 添加到布局
        recordLayout.addView(tvQuestion);
        recordLayout.addView(tvDifficulty);
        recordLayout.addView(tvResult);
        recordLayout.addView(tvView);
        recordLayout.addView(tvAnalysis);

        return recordLayout;
    }

    // 创建记录文本视图
    private TextView createRecordTextView(String text, int weight, int color) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(12);
        textView.setTextColor(color);
        textView.setGravity(android.view.Gravity.CENTER);

        // 对于题目列，设置最小高度和多行显示
        if (weight == 4) { // 题目列
            // A weight of 4 is how this helper recognises the question column; only that column
            // wraps to at most three lines, with an ellipsis after that.
            textView.setMinHeight(80); // 设置最小高度
            textView.setSingleLine(false); // 允许多行
            textView.setMaxLines(3); // 最多显示3行
            textView.setEllipsize(android.text.TextUtils.TruncateAt.END); // 超过3行时显示省略号
            textView.setPadding(8, 8, 8, 8); // 设置内边距
        }

        // Zero width plus a weight lets LinearLayout share the row's horizontal space in
        // proportion to the weights.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
        textView.setLayoutParams(layoutParams);

        return textView;
    }

    // 获取难度颜色
    private int getDifficultyColor(String difficulty) {
        // The switch compares with String.equals, so only the three exact labels get their colors
        // and any other text gets gray.
        switch (difficulty) {
            case "简单":
                return Color.parseColor("#4CAF50"); // 绿色
            case "中等":
                return Color.parseColor("#FF9800"); // 橙色
            case "困难":
                return Color.parseColor("#F44336"); // 红色
            default:
                return Color.parseColor("#666666"); // 灰色
        }
    }

    // 显示错误信息
    private void showErrorMessage(String message) {
        // Clearing first means the error replaces any records or earlier error instead of adding
        // to them.
        layoutAnswerRecords.removeAllViews();
        TextView errorView = new TextView(this);
        errorView.setText(message);
        errorView.setTextSize(14);
        errorView.setTextColor(ContextCompat.getColor(this, R.color.error));
        errorView.setPadding(0, 16, 0, 16);
        layoutAnswerRecords.addView(errorView);
    }

    // 显示解析对话框
    private void showExplanationDialog(String explanation) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("题目解析");
        builder.setMessage(explanation);
        builder.setPositiveButton("确定", (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * 格式化题目答案和选项信息
     * @param answerJson 包含题目答案和选项的JSON对象
     * @return 格式化后的字符串
     */
    private String formatAnswerWithOptions(JSONObject answerJson) {
        try {
            // 获取正确答案
            String correctAnswer = answerJson.optString("correctAnswer", "未知答案");
            // 获取选项JSON字符串
            String optionsStr = answerJson.optString("options", "");
            // 如果选项为空，只返回正确答案
            if (optionsStr.isEmpty()) {
                // optString yields an empty string for a missing options key, so such records show
                // only the correct answer.
                return "正确答案: " + correctAnswer;
            }
            // 处理可能的双引号包围
            if (optionsStr.startsWith("\"") && optionsStr.endsWith("\"")) {
                // Handles options stored as a quoted JSON string of a JSON array: one pair of
                // outer quotes is removed and escaped quotes are unescaped, so a quoted [\"A.
                // 1\",\"B. 2\"] becomes ["A. 1","B. 2"].
                optionsStr = optionsStr.substring(1, optionsStr.length() - 1);
            }
            // 处理转义的双引号
            optionsStr = optionsStr.replace("\\\"", "\"");
            // 记录处理后的字符串，便于调试
            Log.d(TAG, "处理后的选项字符串: " + optionsStr);
            // 解析选项数组
            JSONArray optionsArray = new JSONArray(optionsStr);
            // 构建格式化字符串
            StringBuilder formatted = new StringBuilder();
            // 添加正确答案
            formatted.append("正确答案: ").append(correctAnswer).append("\n\n");
            // 添加选项列表
            formatted.append("题目选项:\n");
            // Options are joined with newlines and no trailing newline; for the example above the
            // text is the answer line, a blank line, the options heading, then A. 1 and B. 2 on
            // lines of their own.
            for (int i = 0; i < optionsArray.length(); i++) {
                String option = optionsArray.getString(i);
                formatted.append(option);
                if (i < optionsArray.length() - 1) {
                    formatted.append("\n");
                }
            }
            return formatted.toString();
        } catch (Exception e) {
            // Any failure, including an options value that is not a JSON array, falls back to the
            // answer-only text.
            Log.e(TAG, "格式化答案和选项失败: " + e.getMessage(), e);
            // 如果解析失败，至少返回正确答案
            return "正确答案: " + answerJson.optString("correctAnswer", "未知答案");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停止本页面请求队列的工作线程
        if (requestQueue != null) {
            // The null check covers the early return in onCreate, where initViews never created
            // the queue; stop halts the queue's worker threads.
            requestQueue.stop();
        }
    }

    /**
     * 显示答案对话框
     * @param answerJson 答案信息
     */
    private void showAnswerDialog(JSONObject answerJson) {
        // 获取格式化后的答案和选项信息
        String formattedContent = formatAnswerWithOptions(answerJson);
        // 创建并显示对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Built like the explanation dialog, but the message is the formatted answer and options
        // text.
        builder.setTitle("题目答案");
        builder.setMessage(formattedContent);
        builder.setPositiveButton("确定", (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }
}
