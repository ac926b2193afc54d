/*
 * Shows the signed-in user's study reports in a list and opens a detail screen for the one tapped.
 * onCreate reads the stored user id, wires the views and adapter, then requests the report list
 * asynchronously. Each parsed report becomes a ReportItem and triggers a second request for its
 * goal, whose content replaces the item's placeholder title. The counter pendingGoalRequests and
 * the flag isAllGoalContentLoaded are the shared state linking these calls. The list is revealed
 * and taps are allowed once the counter reaches zero after the goal requests answer.
 */
package com.example.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportListActivity extends AppCompatActivity {
    private static final String TAG = "ReportListActivity";
    private RecyclerView rvReports;
    private LinearLayout layoutEmpty;
    private ReportAdapter reportAdapter;
    private List<ReportItem> reportList;
    /**
     * One client serves both the report-list request and every per-goal request, so they share its
     * connection pool and dispatcher.
     */
    private OkHttpClient client;
    /**
     * Holds -1 when no id is stored; loadReports treats that value as "not logged in" and makes no
     * request.
     */
    private long userId;

    // 跟踪目标内容的请求进度
    private int pendingGoalRequests = 0;
    /**
     * Set to the number of reports before the goal requests start and decremented once per
     * answered goal request; the flag turns true when the count reaches zero, and onReportClick
     * refuses to navigate until then.
     */
    private boolean isAllGoalContentLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_list);
        client = new OkHttpClient();
        // Order matters: loadReports reads userId, touches the views from initViews, and fills the
        // list created by setupRecyclerView, so it must run last.
        loadUserId();
        initViews();
        setupRecyclerView();
        loadReports();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        rvReports = findViewById(R.id.rv_reports);
        layoutEmpty = findViewById(R.id.layout_empty);

        btnBack.setOnClickListener(v -> finish());
    }

    private void setupRecyclerView() {
        reportList = new ArrayList<>();
        reportAdapter = new ReportAdapter(reportList, this::onReportClick);
        rvReports.setLayoutManager(new LinearLayoutManager(this));
        rvReports.setAdapter(reportAdapter);
    }

    private void loadUserId() {
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        // A missing key yields -1, the same sentinel checked by loadReports.
        userId = prefs.getLong("user_id", -1);
        Log.d(TAG, "获取用户ID: " + userId);

        if (userId == -1) {
            Log.e(TAG, "未找到用户ID，可能未登录");
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadReports() {
        if (userId == -1) {
            showEmptyState();
            return;
        }

        String url = "http://203.0.113.10:8080/api/study-reports/user/" + userId;
        Log.d(TAG, "加载学习报告列表URL: " + url);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // enqueue runs the call on OkHttp's background thread, so every view change in the
        // callbacks is posted back with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "加载学习报告列表失败: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    Toast.makeText(ReportListActivity.this, "加载学习报告列表失败", Toast.LENGTH_SHORT).show();
                    showEmptyState();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the background thread because string() does blocking
                // I/O; only the resulting text crosses to the UI thread.
                String responseData = response.body().string();
                Log.d(TAG, "学习报告列表响应: " + responseData);

                runOnUiThread(() -> {
                    if (response.isSuccessful()) {
                        parseAndDisplayReports(responseData);
                    } else {
                        Toast.makeText(ReportListActivity.this, "加载学习报告列表失败", Toast.LENGTH_SHORT).show();
                        showEmptyState();
                    }
                });
            }
        });
    }

    /**
     * Expects an envelope with "code" and a "data" array; a code other than 200, a missing or
     * empty array, or any parse exception leaves the empty-state view showing instead of the list.
     */
    private void parseAndDisplayReports(String jsonResponse) {
        try {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            int code = jsonObject.optInt("code", -1);

            if (code != 200) {
                Log.w(TAG, "API返回错误码: " + code);
                showEmptyState();
                return;
            }

            JSONArray dataArray = jsonObject.optJSONArray("data");
            if (dataArray == null || dataArray.length() == 0) {
                showEmptyState();
                return;
            }

            // The adapter holds this same list instance, so it is cleared in place rather than
            // replaced.
            reportList.clear();

            // 初始化计数器
            pendingGoalRequests = dataArray.length();
            // One goal request is issued per report, so the counter starts at the array length;
            // for 3 reports the list appears after the third goal callback.
            isAllGoalContentLoaded = false;

            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject reportJson = dataArray.getJSONObject(i);

                // 解析基本字段
                int reportId = reportJson.optInt("reportId");
                long goalId = reportJson.optLong("goalId");
                // Accuracy is later rounded to the nearest integer, e.g. 87.6 becomes 88 and 87.4
                // becomes 87.
                double accuracy = reportJson.optDouble("accuracy", 0);
                int totalDuration = reportJson.optInt("totalDuration", 0);
                int totalQuantity = reportJson.optInt("totalQuantity", 0);

                // 处理生成时间
                String generateTime = parseGenerateTime(reportJson);

                // 提取知识点分析和难度分析字段
                String knowledgeAnalysis = reportJson.optString("knowledgeAnalysis", "");
                String difficultyAnalysis = reportJson.optString("difficultyAnalysis", "");

                // 创建ReportItem对象
                ReportItem reportItem = new ReportItem(
                        reportId,
                        (int) goalId,
                        "学习报告 #" + reportId,
                        formatDateTime(generateTime),
                        (int) Math.round(accuracy),
                        totalQuantity,
                        formatDuration(totalDuration),
                        knowledgeAnalysis,
                        difficultyAnalysis
                );

                // The item is added before its goal request starts, so the later title change
                // mutates an object the adapter already holds.
                reportList.add(reportItem);

                // 立即加载目标内容
                fetchGoalContentForReport(reportItem, goalId);
            }

            // 如果没有需要加载的目标内容，直接显示
            if (dataArray.length() == 0) {
                isAllGoalContentLoaded = true;
                if (reportList.isEmpty()) {
                    showEmptyState();
                } else {
                    showReportList();
                }
            }

        } catch (Exception e) {
            // Catching everything means one malformed report hides the whole list rather than
            // showing the reports parsed so far.
            Log.e(TAG, "解析学习报告列表失败: " + e.getMessage(), e);
            showEmptyState();
        }
    }

    private void showEmptyState() {
        rvReports.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
    }

    private void showReportList() {
        rvReports.setVisibility(View.VISIBLE);
        layoutEmpty.setVisibility(View.GONE);
        // A full rebind is used because items were added and retitled without tracking positions.
        reportAdapter.notifyDataSetChanged();
    }

    /**
     * Accepts either a string, returned as is, or an array of at least six ints read as year,
     * month, day, hour, minute, second and zero-padded, e.g. [y, 3, 7, 9, 5, 0] gives "y-03-07
     * 09:05:00"; anything else returns "未知时间".
     */
    private String parseGenerateTime(JSONObject reportJson) {
        try {
            Object generateTimeObj = reportJson.opt("generateTime");

            if (generateTimeObj instanceof JSONArray) {
                JSONArray timeArray = (JSONArray) generateTimeObj;
                if (timeArray.length() >= 6) {
                    return String.format("%04d-%02d-%02d %02d:%02d:%02d",
                            timeArray.getInt(0), timeArray.getInt(1), timeArray.getInt(2),
                            timeArray.getInt(3), timeArray.getInt(4), timeArray.getInt(5));
                }
            } else if (generateTimeObj instanceof String) {
                return (String) generateTimeObj;
            }
        } catch (Exception e) {
            Log.e(TAG, "解析生成时间失败: " + e.getMessage());
        }
        return "未知时间";
    }

    /**
     * Text containing both "-" and ":" has any "T" turned into a space and keeps its first 16
     * characters, the date plus hours and minutes, dropping seconds; shorter text makes substring
     * throw, which is logged and the input returned unchanged, as is "未知时间" since it has neither
     * mark.
     */
    private String formatDateTime(String dateTimeStr) {
        try {
            if (dateTimeStr.contains("-") && dateTimeStr.contains(":")) {
                return dateTimeStr.replace("T", " ").substring(0, 16);
            }
        } catch (Exception e) {
            Log.e(TAG, "格式化日期时间失败: " + e.getMessage());
        }
        return dateTimeStr;
    }

    /**
     * Splits seconds into minutes and remainder: 125 gives "2分5秒", 120 gives "2分钟", 45 gives
     * "45秒", and zero or negative gives "0分钟".
     */
    private String formatDuration(int seconds) {
        if (seconds <= 0) {
            return "0分钟";
        }

        int minutes = seconds / 60;
        int remainingSeconds = seconds % 60;

        if (minutes > 0) {
            if (remainingSeconds > 0) {
                return minutes + "分" + remainingSeconds + "秒";
            } else {
                return minutes + "分钟";
            }
        } else {
            return remainingSeconds + "秒";
        }
    }

    /**
     * Failure, a usable goal content, and any other response each end in one decrement, which
     * keeps the counter matched to the number of requests started.
     */
    private void fetchGoalContentForReport(ReportItem reportItem, long goalId) {
        String url = "http://203.0.113.10:8080/api/goals/" + goalId;
        Log.d(TAG, "获取目标详情URL: " + url);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "获取目标详情失败: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    decrementPendingRequests();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData = response.body().string();
                Log.d(TAG, "目标详情响应: " + responseData);

                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        int code = jsonObject.optInt("code", -1);

                        if (code == 200) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null) {
                                String goalContent = data.optString("goalContent", "");
                                if (!goalContent.isEmpty()) {
                                    runOnUiThread(() -> {
                                        // Title change and counter update run together on the UI
                                        // thread, so the adapter never sees a half-applied update.
                                        reportItem.setTitle(goalContent);
                                        reportAdapter.notifyDataSetChanged();
                                        decrementPendingRequests();
                                    });
                                    // Returning here skips the fallback decrement below, so this
                                    // request is counted only once.
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "解析目标详情失败: " + e.getMessage(), e);
                    }
                }

                runOnUiThread(() -> {
                    decrementPendingRequests();
                });
            }
        });
    }

    // 减少待处理请求计数
    private void decrementPendingRequests() {
        // Called only from runOnUiThread blocks, so the counter is changed on the main thread
        // alone and needs no lock.
        pendingGoalRequests--;
        Log.d(TAG, "剩余待处理请求: " + pendingGoalRequests);

        // Uses <= 0 so the list is still revealed if the count somehow drops past zero.
        if (pendingGoalRequests <= 0) {
            // 所有目标内容加载完成
            isAllGoalContentLoaded = true;
            Log.d(TAG, "所有目标内容加载完成");

            // 如果有报告数据，显示列表
            if (reportList.isEmpty()) {
                showEmptyState();
            } else {
                showReportList();
            }
        }
    }

    // 数据完整后才跳转到报告详情
    private void onReportClick(ReportItem report) {
        // 在跳转前检查数据是否完整
        if (!isAllGoalContentLoaded) {
            Toast.makeText(this, "正在加载报告内容，请稍候...", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, ReportDetailActivity.class);
        intent.putExtra("report_id", report.getId());
        intent.putExtra("goal_id", report.getGoalId());
        // The title sent is the goal content if it arrived, otherwise the "学习报告 #id" placeholder.
        intent.putExtra("report_title", report.getTitle());
        intent.putExtra("report_time", report.getTime());
        intent.putExtra("accuracy", report.getAccuracy());
        intent.putExtra("total_questions", report.getTotalQuestions());
        intent.putExtra("duration", report.getDuration());

        // 传递知识点分析和难度分析字段
        intent.putExtra("knowledge_analysis", report.getKnowledgeAnalysis());
        intent.putExtra("difficulty_analysis", report.getDifficultyAnalysis());

        startActivity(intent);
    }

    /**
     * 学习报告项类
     */
    public static class ReportItem {
        /**
         * Display-ready form of a report: time and duration are preformatted strings and accuracy
         * an already rounded percentage; within this activity only the title is changed after
         * construction.
         */
        private int id;
        private int goalId;
        private String title;
        private String time;
        private int accuracy;
        private int totalQuestions;
        private String duration;

        // 知识点分析和难度分析字段
        private String knowledgeAnalysis;
        private String difficultyAnalysis;

        public ReportItem(int id, int goalId, String title, String time,
                          int accuracy, int totalQuestions, String duration,
                          String knowledgeAnalysis, String difficultyAnalysis) {
            this.id = id;
            this.goalId = goalId;
            this.title = title;
            this.time = time;
            this.accuracy = accuracy;
            this.totalQuestions = totalQuestions;
            this.duration = duration;
            this.knowledgeAnalysis = knowledgeAnalysis;
            this.difficultyAnalysis = difficultyAnalysis;
        }

        // Getters
        public int getId() { return id; }
        public int getGoalId() { return goalId; }
        public String getTitle() { return title; }
        public String getTime() { return time; }
        public int getAccuracy() { return accuracy; }
        public int getTotalQuestions() { return totalQuestions; }
        public String getDuration() { return duration; }

        public String getKnowledgeAnalysis() { return knowledgeAnalysis; }
        public String getDifficultyAnalysis() { return difficultyAnalysis; }

        // Setter
        public void setTitle(String title) { this.title = title; }

        // 分析数据的 setter 方法
        public void setKnowledgeAnalysis(String knowledgeAnalysis) {
            this.knowledgeAnalysis = knowledgeAnalysis;
        }

        public void setDifficultyAnalysis(String difficultyAnalysis) {
            this.difficultyAnalysis = difficultyAnalysis;
        }
    }
}
