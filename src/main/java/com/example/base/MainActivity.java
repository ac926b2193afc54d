/*
 * Runs the home screen of a study app: it shows today's learning goals from an HTTP backend and a
 * chat panel backed by an AI chat endpoint. onCreate sets the saved night mode, builds one
 * OkHttpClient, wires the views and reads the stored user id; with no id it opens login and stops.
 * The goal JSON is kept in allGoalsArray, so the first two goals fill fixed cards and any later
 * ones are built in code when the user expands the list. Network callbacks touch views only
 * through runOnUiThread, and starting a goal posts to the server, opens the question screen and
 * reloads the goals.
 */
package com.example.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.example.studypartner.ChatHistoryActivity;
import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Media type attached to the chat request body; the start-goal POST sends no media type at
     * all.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Built once in onCreate and shared by the four kinds of request below; each call is enqueued,
     * so its response arrives later on an OkHttp worker thread rather than the main thread.
     */
    private OkHttpClient client;
    /**
     * Read as a long from preferences and narrowed to int in loadUserId; the value -1 stands for
     * "not logged in" throughout this class.
     */
    private int userId; // 用户ID，从本地登录信息读取

    // 聊天相关组件
    private MaterialButton btnContinueStudy1, btnContinueStudy2, btnSendMessage, btnExpandMore, btnSetGoal;
    private EditText etMessage;
    private TextView tvViewHistory, tvNoGoals;
    private LinearLayout chatContainer, expandedGoalsContainer;
    private ScrollView chatScrollView;

    // 展开状态
    private boolean isExpanded = false;
    /**
     * Length of the last goals array shown; toggleExpandMore subtracts two from it for the
     * collapse label, so 5 goals show a count of 3.
     */
    private int totalGoalsCount = 0;

    // 目标ID存储
    private int goalId1 = -1;
    /**
     * Ids behind the two fixed cards, written by displayGoalCard; -1 remains when a card was never
     * filled, and onStartLearningClicked refuses such a card.
     */
    private int goalId2 = -1;

    // 存储所有目标数据，用于展开功能
    private JSONArray allGoalsArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 先初始化夜间模式
        initNightMode();

        // Edge-to-edge drawing lets content go under the system bars; the insets listener below
        // pads the root view by the bar sizes so nothing is covered. Night mode is applied before
        // setContentView so the layout inflates under the chosen mode.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        // 应用系统边距
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // 初始化网络请求客户端
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)   // 连接超时30秒
                .readTimeout(60, TimeUnit.SECONDS)      // 读取超时60秒
                .writeTimeout(30, TimeUnit.SECONDS)     // 写入超时30秒
                .build();

        // 初始化视图
        initViews();

        // 获取用户ID
        loadUserId();
        // loadUserId has already started the login screen and called finish() in this case;
        // returning here skips the goal, chat and navigation setup, which all need a valid id.
        if (userId == -1) return;

        // 加载今日学习目标
        loadTodayGoals();

        // 加载今日聊天记录
        loadChatHistory();

        // 设置底部导航栏
        setupBottomNavigation();

        // 设置首页为默认选中状态
        updateNavigationState("home");
    }

    @Override
    protected void onResume() {
        // Also runs right after onCreate on first start, so on launch these requests follow the
        // ones onCreate sent; returning from the question or add-goal screens refreshes progress
        // and chat.
        super.onResume();
        // 从其他页面返回时自动刷新数据
        loadTodayGoals();
        loadChatHistory();
    }

    /**
     * Looks up the views and attaches the click handlers; it must run before any load, because
     * every display method and network callback dereferences these fields. It also puts the
     * welcome hint into the chat container before any history arrives.
     */
    private void initViews() {
        // 初始化学习目标按钮
        btnContinueStudy1 = findViewById(R.id.btnContinueStudy);
        btnContinueStudy2 = findViewById(R.id.btnContinueStudy2);

        // 初始化聊天相关组件
        etMessage = findViewById(R.id.etMessage);
        btnSendMessage = findViewById(R.id.btnSendMessage);
        tvViewHistory = findViewById(R.id.tvViewHistory);
        chatContainer = findViewById(R.id.chatContainer);
        chatScrollView = findViewById(R.id.chatScrollView);

        // 初始化展开功能组件
        btnExpandMore = findViewById(R.id.btnExpandMore);
        expandedGoalsContainer = findViewById(R.id.expandedGoalsContainer);

        // 初始化空状态组件
        tvNoGoals = findViewById(R.id.tvNoGoals);
        btnSetGoal = findViewById(R.id.btnSetGoal);

        // 设置点击事件
        btnContinueStudy1.setOnClickListener(v -> onStartLearningClicked(1));
        btnContinueStudy2.setOnClickListener(v -> onStartLearningClicked(2));

        // 发送消息点击事件
        btnSendMessage.setOnClickListener(v -> sendMessage());

        // 查看历史记录点击事件
        tvViewHistory.setOnClickListener(v -> {
            startActivity(new Intent(this, ChatHistoryActivity.class));
        });

        // 展开更多目标点击事件
        btnExpandMore.setOnClickListener(v -> toggleExpandMore());

        // 设置目标点击事件
        btnSetGoal.setOnClickListener(v -> {
            startActivity(new Intent(this, AddGoalActivity.class));
        });

        // 显示引导话语并加载历史记录
        showWelcomeMessage();
        loadChatHistory();
    }

    /**
     * 切换展开/收起状态
     */
    private void toggleExpandMore() {
        // Collapsing drops the built cards, so the next expand rebuilds them from the current
        // allGoalsArray; with 4 goals the label then shows a count of 2.
        if (isExpanded) {
            // 收起
            expandedGoalsContainer.setVisibility(View.GONE);
            expandedGoalsContainer.removeAllViews();
            int hiddenCount = totalGoalsCount - 2;
            btnExpandMore.setText("展开更多目标 (" + hiddenCount + ")");
            btnExpandMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
            isExpanded = false;
        } else {
            // 展开
            displayExpandedGoals();
            expandedGoalsContainer.setVisibility(View.VISIBLE);
            btnExpandMore.setText("收起目标");
            btnExpandMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_up_float, 0);
            isExpanded = true;
        }
    }

    /**
     * 显示展开的目标（第3个及以后的目标）
     */
    private void displayExpandedGoals() {
        // Only goals from index 2 onward are built here, because indexes 0 and 1 occupy the fixed
        // cards; null means no goals response has been displayed yet.
        if (allGoalsArray == null || allGoalsArray.length() <= 2) {
            return;
        }

        // 清空容器
        expandedGoalsContainer.removeAllViews();

        // 动态创建第3个及以后的目标卡片
        for (int i = 2; i < allGoalsArray.length(); i++) {
            try {
                JSONObject goal = allGoalsArray.getJSONObject(i);
                // Passes a 1-based position, so the goal at index 2 gets 3; a malformed entry is
                // logged and skipped while the remaining goals still render.
                View goalCard = createDynamicGoalCard(goal, i + 1);
                expandedGoalsContainer.addView(goalCard);
            } catch (JSONException e) {
                Log.e(TAG, "解析展开目标失败: " + e.getMessage());
            }
        }
    }

    /**
     * 动态创建目标卡片
     */
    private View createDynamicGoalCard(JSONObject goal, int position) {
        // 创建卡片容器
        CardView cardView = new CardView(this);
        // Builds the whole card in code in the shape of the fixed cards: a title row with an icon,
        // estimated time, progress text, a bar, and a bottom row holding remaining time and an
        // action button.
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, 0, 0, dpToPx(12));
        cardView.setLayoutParams(cardParams);
        // Radius, elevation and margins go through dpToPx so the card keeps the same physical size
        // on screens of different density.
        cardView.setRadius(dpToPx(12));
        cardView.setCardElevation(dpToPx(2));
        cardView.setCardBackgroundColor(ContextCompat.getColor(this, R.color.card_background));

        // 创建主容器
        LinearLayout mainContainer = new LinearLayout(this);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        mainContainer.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));

        // 解析目标数据
        int goalId = goal.optInt("goalId", -1);
        String goalType = goal.optString("goalType", "练习");
        String goalContent = goal.optString("goalContent", "学习内容");
        int status = goal.optInt("status", 0);

        // 创建标题行
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams titleRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleRowParams.setMargins(0, 0, 0, dpToPx(8));
        titleRow.setLayoutParams(titleRowParams);

        // 创建标题
        TextView titleTextView = new TextView(this);
        // Width 0 with weight 1 lets the title take all the row width left over after the icon,
        // which pushes the icon to the right edge.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        titleTextView.setLayoutParams(titleParams);
        titleTextView.setText(goalContent);
        titleTextView.setTextSize(16);
        titleTextView.setTypeface(null, android.graphics.Typeface.BOLD);
        titleTextView.setTextColor(ContextCompat.getColor(this, R.color.text_primary));

        // 创建图标
        TextView iconTextView = new TextView(this);
        iconTextView.setText("📊");
        iconTextView.setTextSize(20);

        titleRow.addView(titleTextView);
        titleRow.addView(iconTextView);

        // 创建预计用时
        TextView timeTextView = new TextView(this);
        // Shows estimatedTime exactly as the server sent it, with no unit added and no dependence
        // on status.
        timeTextView.setText("预计用时：" + goal.optString("estimatedTime", "未知"));
        timeTextView.setTextSize(12);
        timeTextView.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        timeParams.setMargins(0, 0, 0, dpToPx(8));
        timeTextView.setLayoutParams(timeParams);

        // 创建进度信息
        TextView progressTextView = new TextView(this);
        int completed = goal.optInt("completedQuantity", 0);
        int total = goal.optInt("totalQuantity", 0);
        progressTextView.setText("进度：" + completed + "/" + total + "题");
        progressTextView.setTextSize(14);
        progressTextView.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.setMargins(0, 0, 0, dpToPx(8));
        progressTextView.setLayoutParams(progressParams);

        // 创建进度条
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(8));
        progressBarParams.setMargins(0, 0, 0, dpToPx(12));
        progressBar.setLayoutParams(progressBarParams);
        progressBar.setMax(100);
        // Integer percent, truncated toward zero: 3 of 7 gives 300 / 7 = 42; a total of 0 gives 0
        // rather than dividing by zero.
        progressBar.setProgress(total > 0 ? (completed * 100 / total) : 0);

        // 创建底部行
        LinearLayout bottomRow = new LinearLayout(this);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        bottomRow.setGravity(Gravity.CENTER_VERTICAL);

        // 创建剩余时间
        TextView remainingTextView = new TextView(this);
        LinearLayout.LayoutParams remainingParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        remainingTextView.setLayoutParams(remainingParams);
        // Remaining time is taken as text from the JSON here, not computed from a start time the
        // way the fixed cards do.
        remainingTextView.setText("⏰ 剩余时间：" + goal.optString("remainingTime", "未知"));
        remainingTextView.setTextSize(12);
        remainingTextView.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));

        // 创建学习按钮
        MaterialButton actionButton = new MaterialButton(this);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dpToPx(32));
        actionButton.setLayoutParams(buttonParams);
        actionButton.setTextSize(12);
        actionButton.setCornerRadius(dpToPx(16));

        // 设置按钮状态
        setupDynamicButton(actionButton, status, goalId);

        bottomRow.addView(remainingTextView);
        bottomRow.addView(actionButton);

        // 组装所有组件
        mainContainer.addView(titleRow);
        mainContainer.addView(timeTextView);
        mainContainer.addView(progressTextView);
        mainContainer.addView(progressBar);
        mainContainer.addView(bottomRow);

        cardView.addView(mainContainer);

        // 添加卡片点击事件 - 整个卡片可点击
        cardView.setOnClickListener(v -> {
            try {
                long actualGoalId = goal.getLong("goalId");
                String goalTitle = goal.optString("goalContent", "学习目标");

                // 跳转到学习目标详情页面（QuestionActivity），传递目标信息
                Intent intent = new Intent(MainActivity.this, QuestionActivity.class);
                intent.putExtra("goalId", actualGoalId);
                intent.putExtra("goalTitle", goalTitle);
                startActivity(intent);

                Log.d(TAG, "点击目标，跳转到详情页面: goalId=" + actualGoalId + ", title=" + goalTitle);
            } catch (JSONException e) {
                Log.e(TAG, "获取目标ID失败: " + e.getMessage());
                Toast.makeText(MainActivity.this, "无法打开目标详情", Toast.LENGTH_SHORT).show();
            }
        });

        return cardView;
    }

    /**
     * 设置动态按钮状态
     */
    private void setupDynamicButton(MaterialButton button, int status, int actualGoalId) {
        // Statuses 0, 1 and 3 all lead to the same start request and differ only in label; status
        // 2 is disabled with the secondary tint, and any other value leaves the freshly built
        // button with no text and no click handler.
        switch (status) {
            case 0: // 未开始
                button.setText("开始学习");
                button.setBackgroundTintList(getResources().getColorStateList(R.color.primary));
                button.setEnabled(true);
                // 添加点击事件
                button.setOnClickListener(v -> {
                    onDynamicGoalClicked(actualGoalId);
                });
                break;
            case 1: // 进行中
                button.setText("继续学习");
                button.setBackgroundTintList(getResources().getColorStateList(R.color.primary));
                button.setEnabled(true);
                // 添加点击事件
                button.setOnClickListener(v -> {
                    onDynamicGoalClicked(actualGoalId);
                });
                break;
            case 2: // 已完成
                button.setText("✓ 已完成");
                button.setBackgroundTintList(getResources().getColorStateList(R.color.text_secondary));
                button.setEnabled(false);
                break;
            case 3:
                button.setText("重新开始");
                button.setBackgroundTintList(getResources().getColorStateList(R.color.primary));
                button.setEnabled(true);
                // 添加点击事件
                button.setOnClickListener(v -> {
                    onDynamicGoalClicked(actualGoalId);
                });
                break;
            default:
                break;
        }
    }

    /**
     * 动态目标卡片点击处理
     */
    private void onDynamicGoalClicked(int goalId) {
        // Goes straight to the start request with the card's id; on success that request opens the
        // question screen and reloads the goals.
        updateGoalStartTime(goalId);
    }



    /**
     * dp转px
     */
    private int dpToPx(int dp) {
        // Scales by screen density and rounds to the nearest pixel: 12 dp at density 2.75 is 33.0,
        // giving 33 px; at density 1.5 it gives 18 px.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    private void loadUserId() {
        // A missing user_id key yields -1, which starts LoginActivity and finishes this activity;
        // the caller then has to return without loading anything.
        SharedPreferences sharedPreferences = getSharedPreferences("user_prefs", MODE_PRIVATE);
        userId = (int) sharedPreferences.getLong("user_id", -1);
        Log.d(TAG, "获取用户ID: " + userId);

        if (userId == -1) {
            Log.e(TAG, "未找到用户ID，可能未登录");
            // 跳转到登录页面
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    /**
     * 初始化夜间模式
     */
    private void initNightMode() {
        // 读取保存的夜间模式状态
        SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        // Defaults to day mode when the flag was never saved; setDefaultNightMode applies
        // process-wide, so other AppCompat activities follow the same setting.
        boolean isNightMode = prefs.getBoolean("night_mode", false);

        // 设置夜间模式
        if (isNightMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        Log.d(TAG, "初始化夜间模式: " + (isNightMode ? "夜间" : "日间"));
    }

    private void loadTodayGoals() {
        String url = "http://203.0.113.10:8080/api/goals/user/" + userId + "/today";
        Log.d(TAG, "请求今日目标URL: " + url);

        Request request = new Request.Builder()
                .url(url)
                .build();

        // enqueue returns at once; the callbacks run later on an OkHttp thread, so all view
        // changes inside them are posted back with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "加载今日目标失败: " + e.getMessage(), e);
                // On a transport failure only the two fixed buttons are hidden; the cards and
                // status label keep whatever the last successful load showed.
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this, "加载今日目标失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    btnContinueStudy1.setVisibility(View.GONE);
                    btnContinueStudy2.setVisibility(View.GONE);
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // string() reads the whole body on the worker thread and can be consumed only
                // once, so the parsed array is what gets handed to the main thread.
                String responseData = response.body().string();
                Log.d(TAG, "今日目标响应: " + responseData);

                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    // Success is decided by the envelope's code field, not the HTTP status; if
                    // code or data is missing or has the wrong type, the JSONException lands in
                    // the outer catch below.
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        JSONArray dataArray = jsonObject.getJSONArray("data");
                        runOnUiThread(() -> displayTodayGoals(dataArray));
                    } else {
                        // When code is not 200 the server's message goes into the toast; a missing
                        // message falls back to a generic toast, and both fixed buttons are hidden
                        // in every one of these branches.
                        String message;
                        try {
                            message = jsonObject.getString("message");
                            Log.e(TAG, "获取今日目标失败: " + message);
                            runOnUiThread(() -> {
                                Toast.makeText(MainActivity.this, "获取今日目标失败: " + message, Toast.LENGTH_SHORT).show();
                                btnContinueStudy1.setVisibility(View.GONE);
                                btnContinueStudy2.setVisibility(View.GONE);
                            });
                        } catch (JSONException e) {
                            Log.e(TAG, "解析错误消息失败: " + e.getMessage(), e);
                            runOnUiThread(() -> {
                                Toast.makeText(MainActivity.this, "获取今日目标失败", Toast.LENGTH_SHORT).show();
                                btnContinueStudy1.setVisibility(View.GONE);
                                btnContinueStudy2.setVisibility(View.GONE);
                            });
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "解析今日目标响应失败: " + e.getMessage(), e);
                    runOnUiThread(() -> {
                        Toast.makeText(MainActivity.this, "解析数据失败", Toast.LENGTH_SHORT).show();
                        btnContinueStudy1.setVisibility(View.GONE);
                        btnContinueStudy2.setVisibility(View.GONE);
                    });
                }
            }
        });
    }

    private void displayTodayGoals(JSONArray goalsArray) {
        // 保存所有目标数据
        allGoalsArray = goalsArray;
        totalGoalsCount = goalsArray.length();
        // totalGoalsCount is updated just above, so the collapse label is built from the new
        // count; collapsing first removes dynamic cards built from the previous array.
        if (isExpanded) toggleExpandMore(); // 重新加载后先收起旧的展开目标

        // An empty list switches to the empty state: both cards, their buttons, the expand button
        // and the status label hide, and the set-goal prompt appears.
        if (goalsArray.length() == 0) {
            Log.d(TAG, "今日无目标");
            btnContinueStudy1.setVisibility(View.GONE);
            btnContinueStudy2.setVisibility(View.GONE);
            btnExpandMore.setVisibility(View.GONE);
            tvNoGoals.setVisibility(View.VISIBLE);
            btnSetGoal.setVisibility(View.VISIBLE);
            // 隐藏目标卡片
            View goalCard1 = findViewById(R.id.goalCard1);
            View goalCard2 = findViewById(R.id.goalCard2);
            goalCard1.setVisibility(View.GONE);
            goalCard2.setVisibility(View.GONE);

            // 隐藏状态标签
            TextView tvTodayGoalStatus = findViewById(R.id.tvTodayGoalStatus);
            if (tvTodayGoalStatus != null) {
                tvTodayGoalStatus.setVisibility(View.GONE);
            }
            return;
        }

        // 隐藏空状态
        tvNoGoals.setVisibility(View.GONE);
        btnSetGoal.setVisibility(View.GONE);

        // 更新今日目标状态标签
        updateTodayGoalStatus(goalsArray);

        // 确保目标卡片容器可见
        View goalCard1 = findViewById(R.id.goalCard1);
        View goalCard2 = findViewById(R.id.goalCard2);
        // Both cards start hidden and displayGoalCard shows only those it fills, so with one goal
        // the second card stays hidden even if an earlier load had shown it.
        goalCard1.setVisibility(View.GONE); // 先隐藏，根据数据决定是否显示
        goalCard2.setVisibility(View.GONE); // 先隐藏，根据数据决定是否显示

        // 只显示前2个目标
        int displayCount = Math.min(goalsArray.length(), 2);

        for (int i = 0; i < displayCount; i++) {
            try {
                JSONObject goal = goalsArray.getJSONObject(i);
                displayGoalCard(goal, i + 1);
            } catch (JSONException e) {
                Log.e(TAG, "解析目标失败: " + e.getMessage());
            }
        }

        // 隐藏未使用的按钮
        if (displayCount < 2) {
            // setupStatusAndButton runs only for filled cards, so without this the second button
            // would keep the visibility from an earlier load.
            btnContinueStudy2.setVisibility(View.GONE);
        }

        // 显示/隐藏展开更多按钮
        if (goalsArray.length() > 2) {
            int hiddenCount = goalsArray.length() - 2;
            btnExpandMore.setText("展开更多目标 (" + hiddenCount + ")");
            btnExpandMore.setVisibility(View.VISIBLE);
        } else {
            btnExpandMore.setVisibility(View.GONE);
        }
    }

    /**
     * 更新今日目标状态标签
     */
    private void updateTodayGoalStatus(JSONArray goalsArray) {
        // The label is looked up on each call and may be missing from the layout, in which case
        // this method does nothing.
        TextView tvTodayGoalStatus = findViewById(R.id.tvTodayGoalStatus);
        if (tvTodayGoalStatus == null) {
            return;
        }

        try {
            // 分析所有目标的状态
            int totalCount = goalsArray.length();
            int completedCount = 0;
            int inProgressCount = 0;
            int notStartedCount = 0;

            // Counts statuses over all goals, not only the two shown; status 3 and unknown values
            // add to the total but to no counter.
            for (int i = 0; i < totalCount; i++) {
                JSONObject goal = goalsArray.getJSONObject(i);
                int status = goal.optInt("status", 0);

                switch (status) {
                    case 0: // 未开始
                        notStartedCount++;
                        break;
                    case 1: // 进行中
                        inProgressCount++;
                        break;
                    case 2: // 已完成
                        completedCount++;
                        break;
                    case 3:
                        break;
                }
            }

            // 根据目标状态组合决定显示的文字和颜色
            String statusText;
            int textColor;

            // Checks in this order: all done, any in progress, a mix of done and not started, only
            // not started. For statuses [2, 0] it shows in progress; for [2, 3] one of two is done
            // and nothing is in progress or unstarted, so the label hides.
            if (completedCount == totalCount && totalCount > 0) {
                // 所有目标都已完成
                statusText = "已完成";
                textColor = getColor(R.color.success);
            } else if (inProgressCount > 0) {
                // 有进行中的目标
                statusText = "进行中";
                textColor = getColor(R.color.primary);
            } else if (completedCount > 0 && notStartedCount > 0) {
                // 有完成的目标和未开始的目标
                statusText = "进行中";
                textColor = getColor(R.color.primary);
            } else if (notStartedCount > 0) {
                // 有未开始的目标
                statusText = "未开始";
                textColor = getColor(R.color.text_secondary);
            } else {
                // 其他情况，隐藏标签
                tvTodayGoalStatus.setVisibility(View.GONE);
                return;
            }

            // 更新标签显示
            tvTodayGoalStatus.setText(statusText);
            tvTodayGoalStatus.setTextColor(textColor);
            tvTodayGoalStatus.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            Log.e(TAG, "更新今日目标状态失败: " + e.getMessage());
            tvTodayGoalStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Fills fixed card 1 or 2 from one goal; cardIndex 1 picks the first set of view ids and any
     * other value picks the second.
     */
    private void displayGoalCard(JSONObject goal, int cardIndex) {
        try {
            int goalId = goal.optInt("goalId", -1);
            String goalType = goal.optString("goalType", "练习");
            String goalContent = goal.optString("goalContent", "学习内容");

            // 保存目标ID
            if (cardIndex == 1) {
                goalId1 = goalId;
            } else {
                goalId2 = goalId;
            }

            // 处理状态，确保正确解析状态值
            int status = 0; // 默认未开始
            // A missing status counts as 0; a value getInt cannot read as a number throws and
            // abandons the whole card through the outer catch.
            if (goal.has("status")) {
                status = goal.getInt("status");
            }

            // 获取控件
            View goalCard = cardIndex == 1 ? findViewById(R.id.goalCard1) : findViewById(R.id.goalCard2);
            TextView titleTextView = cardIndex == 1 ? findViewById(R.id.tvGoalTitle1) : findViewById(R.id.tvGoalTitle2);
            TextView estimatedTextView = cardIndex == 1 ? findViewById(R.id.tvEstimatedTime1) : findViewById(R.id.tvEstimatedTime2);
            TextView progressTextView = cardIndex == 1 ? findViewById(R.id.tvProgress1) : findViewById(R.id.tvProgress2);
            TextView remainingTextView = cardIndex == 1 ? findViewById(R.id.tvRemainingTime1) : findViewById(R.id.tvRemainingTime2);
            ProgressBar progressBar = cardIndex == 1 ? findViewById(R.id.progressBar1) : findViewById(R.id.progressBar2);
            // The action button is the field wired in initViews, so its click reads goalId1 or
            // goalId2 rather than this JSON object.
            MaterialButton actionButton = cardIndex == 1 ? btnContinueStudy1 : btnContinueStudy2;

            // 显示卡片
            if (goalCard != null) {
                goalCard.setVisibility(View.VISIBLE);
            }

            // 设置基本信息
            titleTextView.setText(goalContent);

            // 更新进度和时间信息
            updateProgressAndTime(goal, status, estimatedTextView, progressTextView, remainingTextView, progressBar);

            // 设置状态和按钮
            setupStatusAndButton(status, actionButton);

            // 添加卡片点击事件 - 整个卡片可点击
            if (goalCard != null) {
                // Each reload replaces the previous listener, so a click always uses the goal
                // object from the latest load.
                goalCard.setOnClickListener(v -> {
                    try {
                        long actualGoalId = goal.getLong("goalId");
                        String goalTitle = goal.optString("goalContent", "学习目标");

                        // 跳转到学习目标详情页面（QuestionActivity），传递目标信息
                        Intent intent = new Intent(MainActivity.this, QuestionActivity.class);
                        intent.putExtra("goalId", actualGoalId);
                        intent.putExtra("goalTitle", goalTitle);
                        startActivity(intent);

                        Log.d(TAG, "点击目标卡片，跳转到详情页面: goalId=" + actualGoalId + ", title=" + goalTitle);
                    } catch (JSONException e) {
                        Log.e(TAG, "获取目标ID失败: " + e.getMessage());
                        Toast.makeText(MainActivity.this, "无法打开目标详情", Toast.LENGTH_SHORT).show();
                    }
                });
            }

        } catch (JSONException e) {
            Log.e(TAG, "解析目标数据失败: " + e.getMessage());
        }
    }

    /**
     * 更新进度和时间信息
     */
    private void updateProgressAndTime(JSONObject goal, int status,
                                    TextView estimatedTextView,
                                    TextView progressTextView,
                                    TextView remainingTextView,
                                    ProgressBar progressBar) {
        try {
            // 解析时间相关数据
            int estimatedTime = goal.optInt("estimatedTime", 0);
            int completedQuantity = goal.optInt("completedQuantity", 0);
            int totalQuantity = goal.optInt("totalQuantity", 1);
            String startTime = goal.optString("startTime", "");

            // 更新进度条
            progressBar.setProgress(totalQuantity > 0 ? (completedQuantity * 100) / totalQuantity : 0);

            // 更新进度文本
            progressTextView.setText("进度：" + completedQuantity + "/" + totalQuantity);

            // 根据状态显示不同的时间信息
            if (status == 0) {
                // 未开始：只显示预计用时
                if (estimatedTime > 0) {
                    estimatedTextView.setText("预计用时：" + estimatedTime + "分钟");
                    estimatedTextView.setVisibility(View.VISIBLE);
                } else {
                    estimatedTextView.setVisibility(View.GONE);
                }
                // A goal that is not started never shows a remaining time; it shows only the
                // estimate, and only when the estimate is positive.
                remainingTextView.setVisibility(View.GONE);
            } else if (status == 1 && !startTime.isEmpty()) {
                // 进行中：不显示预计用时，显示剩余时间
                estimatedTextView.setVisibility(View.GONE);

                if (estimatedTime > 0) {
                    // 解析开始时间并计算剩余时间
                    long startTimeMillis = parseTimeString(startTime);
                    long currentTime = System.currentTimeMillis();
                    long elapsedMinutes = (currentTime - startTimeMillis) / (1000 * 60); // 已用分钟数
                    long remainingMinutes = estimatedTime - elapsedMinutes; // 剩余分钟数

                    if (remainingMinutes > 0) {
                        remainingTextView.setText("⏰ 剩余时间：" + remainingMinutes + "分钟");
                        remainingTextView.setVisibility(View.VISIBLE);
                    } else {
                        remainingTextView.setText("⏰ 已超时");
                        remainingTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    remainingTextView.setVisibility(View.GONE);
                }
            } else {
                // 其他情况：不显示时间信息
                estimatedTextView.setVisibility(View.GONE);
                // Completed goals, status 3 and in-progress goals without a startTime all end up
                // here with both time lines hidden.
                remainingTextView.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            Log.e(TAG, "更新进度和时间失败: " + e.getMessage());
        }
    }

    /**
     * 解析时间字符串
     * 支持格式：[2025,7,25,18,20] 或 "2025-07-25 18:20:00"
     */
    private long parseTimeString(String timeStr) {
        // Accepts either a bracketed list of numbers or text in yyyy-MM-dd HH:mm:ss, read in the
        // device's default time zone in both cases; any failure returns the current time, which
        // makes the caller's elapsed time zero.
        try {
            // 检查是否是数组格式 [2025,7,25,18,20]
            if (timeStr.startsWith("[") && timeStr.endsWith("]")) {
                // 提取数字部分
                String numbersStr = timeStr.substring(1, timeStr.length() - 1);
                String[] parts = numbersStr.split(",");

                // A list of fewer than five numbers also falls back to now; a sixth number, when
                // present, gives the seconds, and otherwise the seconds are 0.
                if (parts.length >= 5) {
                    int year = Integer.parseInt(parts[0].trim());
                    int month = Integer.parseInt(parts[1].trim()); // 月份从1开始
                    int day = Integer.parseInt(parts[2].trim());
                    int hour = Integer.parseInt(parts[3].trim());
                    int minute = Integer.parseInt(parts[4].trim());
                    int second = parts.length > 5 ? Integer.parseInt(parts[5].trim()) : 0;

                    // 使用Calendar创建时间
                    Calendar calendar = Calendar.getInstance();
                    // Calendar months are 0-based, so a month value of 7 becomes 6; set() leaves
                    // the millisecond field as it was at the current instant.
                    calendar.set(year, month - 1, day, hour, minute, second); // 月份转换为0基础
                    return calendar.getTimeInMillis();
                }

                // 数组元素不足：返回当前时间
                return System.currentTimeMillis();
            }

            // 尝试标准格式 "2025-07-25 18:20:00"
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
            // parse throws ParseException on text it cannot read from the start, and the catch
            // below turns that into the current time.
            java.util.Date date = sdf.parse(timeStr);
            if (date != null) {
                return date.getTime();
            }

            // 兜底：返回当前时间
            return System.currentTimeMillis();

        } catch (Exception e) {
            Log.e(TAG, "解析时间字符串失败: " + e.getMessage());
            return System.currentTimeMillis();
        }
    }

    /**
     * Sets only the label, enabled state and tint; the click stays the one from initViews that
     * goes to onStartLearningClicked. Status values outside 0 to 3 hide the button.
     */
    private void setupStatusAndButton(int status, MaterialButton button) {
        switch (status) {
            case 0: // 未开始
                button.setText("开始学习");
                button.setVisibility(View.VISIBLE);
                button.setEnabled(true);
                button.setBackgroundTintList(getColorStateList(R.color.primary));
                break;
            case 1: // 进行中
                button.setText("继续学习");
                button.setVisibility(View.VISIBLE);
                button.setEnabled(true);
                button.setBackgroundTintList(getColorStateList(R.color.primary));
                break;
            case 2: // 已完成
                button.setText("✓ 已完成");
                button.setVisibility(View.VISIBLE);
                button.setEnabled(false);
                button.setBackgroundTintList(getColorStateList(R.color.text_secondary));
                break;
            case 3:
                button.setText("重新开始");
                button.setVisibility(View.VISIBLE);
                button.setEnabled(true);
                button.setBackgroundTintList(getColorStateList(R.color.primary));
                break;
            default:
                button.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * -1 means this card was never filled since the activity was created; for any other id, the
     * start request decides whether the question screen opens.
     */
    private void onStartLearningClicked(int cardIndex) {
        // 获取当前卡片对应的目标ID
        int actualGoalId = getGoalIdForCard(cardIndex);
        if (actualGoalId == -1) {
            Toast.makeText(this, "目标信息获取失败", Toast.LENGTH_SHORT).show();
            return;
        }

        // 调用更新目标开始时间的接口，成功后会直接跳转到学习页面
        updateGoalStartTime(actualGoalId);
    }

    /**
     * 根据卡片索引获取对应的目标ID
     */
    private int getGoalIdForCard(int cardIndex) {
        if (cardIndex == 1) {
            return goalId1;
        } else {
            return goalId2;
        }
    }

    /**
     * 更新目标开始时间
     */
    private void updateGoalStartTime(int goalId) {
        // POSTs with an empty body and no content type; the goal id appears only in the path.
        String url = "http://203.0.113.10:8080/api/goals/" + goalId + "/start";
        Log.d(TAG, "更新目标开始时间URL: " + url);

        // 创建POST请求，请求体为空
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create("", null))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "更新目标开始时间失败: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this, "开始学习失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Success here means the HTTP status from isSuccessful (2xx), not the JSON code
                // field that the other handlers check.
                String responseData = response.body().string();
                Log.d(TAG, "更新目标开始时间响应: " + responseData);

                runOnUiThread(() -> {
                    if (response.isSuccessful()) {
                        // 成功后跳转到学习页面
                        Toast.makeText(MainActivity.this, "开始学习成功！", Toast.LENGTH_SHORT).show();
                        // goalId is put as an int extra, with no title; the goal reload then
                        // refreshes card status and progress behind the opened screen.
                        Intent intent = new Intent(MainActivity.this, QuestionActivity.class);
                        intent.putExtra("goalId", goalId);
                        startActivity(intent);
                        // 重新加载目标数据
                        loadTodayGoals();
                    } else {
                        Toast.makeText(MainActivity.this, "开始学习失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Home only re-highlights itself; the other three tabs start their activities without
     * finishing this one, so going back returns here and onResume reloads.
     */
    private void setupBottomNavigation() {
        LinearLayout navHome = findViewById(R.id.navHome);
        LinearLayout navGoals = findViewById(R.id.navGoals);
        LinearLayout navHistory = findViewById(R.id.navHistory);
        LinearLayout navProfile = findViewById(R.id.navProfile);

        navHome.setOnClickListener(v -> {
            // 当前页面，更新导航状态
            updateNavigationState("home");
        });

        navGoals.setOnClickListener(v -> {
            Intent intent = new Intent(this, GoalsActivity.class);
            startActivity(intent);
        });

        navHistory.setOnClickListener(v -> {
            Intent intent = new Intent(this, HistoryActivity.class);
            startActivity(intent);
        });

        navProfile.setOnClickListener(v -> {
            Intent intent = new Intent(this, ProfileActivity.class);
            startActivity(intent);
        });
    }

    /**
     * 更新导航状态，高亮显示当前页面
     */
    private void updateNavigationState(String currentTab) {
        // 重置所有导航项的颜色
        resetNavigationColors();

        // 根据当前页面设置对应导航项为高亮状态
        switch (currentTab) {
            // An unknown tab name leaves all four items in the reset, unhighlighted style.
            case "home":
                setNavigationActive(R.id.navHome);
                break;
            case "goals":
                setNavigationActive(R.id.navGoals);
                break;
            case "history":
                setNavigationActive(R.id.navHistory);
                break;
            case "profile":
                setNavigationActive(R.id.navProfile);
                break;
        }
    }

    /**
     * 重置所有导航项的颜色为默认状态
     */
    private void resetNavigationColors() {
        // Every item is reset first, so at most one label ends up bold in the primary colour.
        setNavigationInactive(R.id.navHome);
        setNavigationInactive(R.id.navGoals);
        setNavigationInactive(R.id.navHistory);
        setNavigationInactive(R.id.navProfile);
    }

    /**
     * 设置导航项为高亮状态
     */
    private void setNavigationActive(int navigationId) {
        // Expects each nav item to be a LinearLayout whose second child (index 1) is its label;
        // another child type fails the cast, and a missing child gives null.
        LinearLayout navItem = findViewById(navigationId);
        TextView textView = (TextView) navItem.getChildAt(1); // 获取文字TextView
        textView.setTextColor(getResources().getColor(R.color.primary, null));
        textView.setTypeface(null, android.graphics.Typeface.BOLD);
    }

    /**
     * 设置导航项为非高亮状态
     */
    private void setNavigationInactive(int navigationId) {
        LinearLayout navItem = findViewById(navigationId);
        TextView textView = (TextView) navItem.getChildAt(1); // 获取文字TextView
        textView.setTextColor(getResources().getColor(R.color.text_secondary, null));
        textView.setTypeface(null, android.graphics.Typeface.NORMAL);
    }

    // 聊天相关方法
    private void sendMessage() {
        // Input made only of whitespace becomes empty after trim and only shows a toast; nothing
        // is added to the chat.
        String message = etMessage.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            Toast.makeText(this, "请输入消息内容", Toast.LENGTH_SHORT).show();
            return;
        }

        // 清空输入框
        etMessage.setText("");

        // 立即添加用户消息到聊天记录
        addUserMessage(message);

        // 添加AI回复占位符
        addAiMessage("AI正在思考中...");

        // 发送消息到服务器
        sendMessageToServer(message);
    }

    /**
     * Must run right after sendMessage appends the thinking bubble, because it takes the
     * container's last child as that bubble. The offline, failure and response paths below all
     * remove it before adding the reply or an error text.
     */
    private void sendMessageToServer(String message) {
        // 刚添加的"AI正在思考中..."占位消息，收到结果后移除
        View thinkingView = chatContainer.getChildAt(chatContainer.getChildCount() - 1);
        Log.d(TAG, "=== 开始发送消息到服务器 ===");
        Log.d(TAG, "请求URL: http://203.0.113.10:8080/api/ai/chat");
        Log.d(TAG, "用户ID: " + userId);
        Log.d(TAG, "消息内容: " + message);

        // 检查网络连接
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected; this runs on the main thread
        // from the click, so runOnUiThread below runs its block immediately.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        Log.d(TAG, "网络连接状态: " + (isConnected ? "已连接" : "未连接"));

        if (!isConnected) {
            Log.e(TAG, "网络未连接，无法发送消息");
            runOnUiThread(() -> {
                chatContainer.removeView(thinkingView);
                addAiMessage("网络未连接，请检查网络设置后重试。");
            });
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            // userId以数字类型传递
            jsonObject.put("userId", userId);
            jsonObject.put("content", message);

            Log.d(TAG, "请求JSON: " + jsonObject.toString());
        } catch (JSONException e) {
            Log.e(TAG, "构建请求JSON失败: " + e.getMessage(), e);
            return;
        }

        RequestBody body = RequestBody.create(jsonObject.toString(), JSON);
        Request request = new Request.Builder()
                .url("http://203.0.113.10:8080/api/ai/chat")
                .post(body)
                .addHeader("Content-Type", "application/json")
                .build();

        Log.d(TAG, "开始执行网络请求...");
        // Captured for the callbacks, which log the round-trip time in milliseconds and show it in
        // the failure bubble.
        long startTime = System.currentTimeMillis();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;
                Log.e(TAG, "=== 网络请求失败 ===");
                Log.e(TAG, "请求耗时: " + duration + "ms");
                Log.e(TAG, "错误类型: " + e.getClass().getSimpleName());
                Log.e(TAG, "错误消息: " + e.getMessage());
                Log.e(TAG, "请求URL: http://203.0.113.10:8080/api/ai/chat");

                // 提供更详细的错误信息
                String errorDetail;
                // Picks a readable detail by exception type: timeout, refused connection,
                // unresolved host, or else the raw message. The three classes are separate
                // IOException subclasses, so their order does not change the result.
                if (e instanceof SocketTimeoutException) {
                    errorDetail = "连接超时，可能是服务器响应慢或网络不稳定";
                } else if (e instanceof ConnectException) {
                    errorDetail = "无法连接到服务器，请检查服务器是否运行";
                } else if (e instanceof UnknownHostException) {
                    errorDetail = "无法解析服务器地址";
                } else {
                    errorDetail = "网络请求失败: " + e.getMessage();
                }

                Log.e(TAG, "详细错误信息: " + errorDetail);
                e.printStackTrace(); // 打印完整的异常堆栈

                // The bubble shows the exception class, the detail and the elapsed time; a connect
                // timeout shows roughly 30000 ms and a read timeout roughly 60000 ms, from the
                // client's limits.
                runOnUiThread(() -> {
                    chatContainer.removeView(thinkingView);
                    addAiMessage("网络请求失败\n错误类型: " + e.getClass().getSimpleName() +
                              "\n详细信息: " + errorDetail + "\n请求耗时: " + duration + "ms");
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;
                Log.d(TAG, "=== 收到服务器响应 ===");
                Log.d(TAG, "响应耗时: " + duration + "ms");
                Log.d(TAG, "响应状态码: " + response.code());
                Log.d(TAG, "响应消息: " + response.message());

                // The body is read on the worker thread; the block below receives only the string,
                // so JSON parsing happens on the main thread.
                String responseData = response.body().string();
                Log.d(TAG, "响应体长度: " + responseData.length() + " 字符");
                Log.d(TAG, "发送消息响应内容: " + responseData);

                runOnUiThread(() -> {
                    chatContainer.removeView(thinkingView);
                    try {
                        JSONObject jsonResponse = new JSONObject(responseData);
                        int code = jsonResponse.getInt("code");
                        Log.d(TAG, "解析出的响应码: " + code);

                        // On code 200 the reply bubble is added at once; loadChatHistory then
                        // rebuilds the container from the server whenever the stored history is
                        // non-empty, which replaces these local bubbles.
                        if (code == 200) {
                            // 成功获取AI回复
                            JSONObject data = jsonResponse.getJSONObject("data");
                            String aiReply = data.getString("content");
                            Log.d(TAG, "解析出的AI回复: " + aiReply);

                            addAiMessage(aiReply);
                            Log.d(TAG, "AI消息已成功添加到界面");

                            // 重新加载聊天记录，确保显示最新数据
                            loadChatHistory();
                        } else {
                            // 服务返回错误码
                            String errorMessage = jsonResponse.optString("message", "未知错误");
                            Log.e(TAG, "AI回复失败: " + errorMessage);
                            addAiMessage("抱歉，AI服务暂时不可用。错误信息: " + errorMessage);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "解析AI回复失败: " + e.getMessage(), e);
                        Log.e(TAG, "原始响应内容: " + responseData);
                        addAiMessage("抱歉，解析AI回复时出现错误: " + e.getMessage());
                    }
                });
                Log.d(TAG, "=== 响应处理完成 ===");
            }
        });
    }



    /**
     * Fetches the user's full history; a failure is only logged and a non-200 code is ignored, so
     * the chat keeps what it showed before.
     */
    private void loadChatHistory() {
        String url = "http://203.0.113.10:8080/api/ai/chat/history/" + userId;
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "加载今日聊天记录失败: " + e.getMessage(), e);
                // 不显示错误提示
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String responseData = response.body().string();
                Log.d(TAG, "今日聊天记录响应: " + responseData);

                try {
                    JSONObject jsonResponse = new JSONObject(responseData);
                    int code = jsonResponse.getInt("code");
                    if (code == 200) {
                        JSONArray dataArray = jsonResponse.getJSONArray("data");
                        runOnUiThread(() -> displayChatHistory(dataArray));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "解析今日聊天记录失败: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Used only when displayChatHistory hits a parse error. It scans in array order and keeps the
     * first user (type 0) and first AI (type 1) content, stopping once both are found; the two
     * helpers it calls only log, so the screen does not change.
     */
    private void displayTodayChatHistory(JSONArray historyArray) {
        try {
            if (historyArray.length() > 0) {
                // 显示最新的对话记录
                String lastUserMessage = "";
                String lastAiMessage = "";

                for (int i = 0; i < historyArray.length(); i++) {
                    JSONObject record = historyArray.getJSONObject(i);
                    int type = record.getInt("type");
                    String content = record.getString("content");

                    if (type == 0 && lastUserMessage.isEmpty()) {
                        lastUserMessage = content;
                    } else if (type == 1 && lastAiMessage.isEmpty()) {
                        lastAiMessage = content;
                    }

                    if (!lastUserMessage.isEmpty() && !lastAiMessage.isEmpty()) {
                        break;
                    }
                }

                if (!lastUserMessage.isEmpty()) {
                    updateLastUserMessage(lastUserMessage);
                }
                if (!lastAiMessage.isEmpty()) {
                    updateLastAiMessage(lastAiMessage);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "显示今日聊天记录失败: " + e.getMessage(), e);
        }
    }

    /**
     * 显示聊天记录 - 最新的消息显示在最下面
     */
    private void displayChatHistory(JSONArray historyArray) {
        try {
            if (historyArray.length() > 0) {
                // 清空现有聊天记录
                chatContainer.removeAllViews();

                // 按时间正序显示聊天记录（最新的在最下面）
                // 从最后一条开始遍历，这样最新的消息会被最后添加
                for (int i = historyArray.length() - 1; i >= 0; i--) {
                    JSONObject record = historyArray.getJSONObject(i);
                    // Types other than 0 and 1 are skipped; a record missing type or content
                    // throws and stops the loop, and the bubbles added so far stay.
                    int type = record.getInt("type");
                    String content = record.getString("content");

                    if (type == 0) { // 用户消息
                        addUserMessage(content);
                    } else if (type == 1) { // AI消息
                        addAiMessage(content);
                    }
                }

                // 滚动到底部，显示最新消息
                scrollToBottom();
            } else {
                // 没有聊天记录，显示引导话语
                showWelcomeMessage();
            }
        } catch (JSONException e) {
            // The helper gets the same array and only logs, so a chat that was partly rebuilt
            // stays as it is.
            Log.e(TAG, "显示聊天记录失败: " + e.getMessage(), e);
            // 解析失败时，回退到今日聊天记录显示
            displayTodayChatHistory(historyArray);
        }
    }



    /**
     * Removes the welcome hint first, then inflates the shared bubble layout, which holds both a
     * user half and an AI half, and shows only the user half. Inflating with chatContainer but
     * attachToRoot false gives the bubble its layout params without attaching it; addView does
     * that below.
     */
    private void addUserMessage(String message) {
        // 隐藏引导话语（如果存在）
        hideWelcomeMessage();

        // 使用LayoutInflater加载聊天消息布局
        View messageView = getLayoutInflater().inflate(R.layout.item_chat_message, chatContainer, false);

        // 设置用户消息
        LinearLayout userLayout = messageView.findViewById(R.id.llUserMessage);
        LinearLayout aiLayout = messageView.findViewById(R.id.llAiMessage);
        TextView tvUserMessage = messageView.findViewById(R.id.tvUserMessage);

        userLayout.setVisibility(View.VISIBLE);
        aiLayout.setVisibility(View.GONE);
        tvUserMessage.setText(message);

        // 添加到聊天容器
        chatContainer.addView(messageView);
        Log.d(TAG, "用户消息已添加: " + message);

        // 滚动到底部
        scrollToBottom();
    }

    /**
     * Uses the same bubble layout with the AI half shown; it leaves the welcome hint in place, but
     * in sendMessage the preceding addUserMessage has already removed it.
     */
    private void addAiMessage(String message) {
        // 使用LayoutInflater加载聊天消息布局
        View messageView = getLayoutInflater().inflate(R.layout.item_chat_message, chatContainer, false);

        // 设置AI消息
        LinearLayout userLayout = messageView.findViewById(R.id.llUserMessage);
        LinearLayout aiLayout = messageView.findViewById(R.id.llAiMessage);
        TextView tvAiMessage = messageView.findViewById(R.id.tvAiMessage);

        userLayout.setVisibility(View.GONE);
        aiLayout.setVisibility(View.VISIBLE);
        tvAiMessage.setText(message);

        // 添加到聊天容器
        chatContainer.addView(messageView);
        Log.d(TAG, "AI消息已添加: " + message);

        // 滚动到底部
        scrollToBottom();
    }

    /**
     * Only logs the text; its only caller is the history helper above.
     */
    private void updateLastUserMessage(String message) {
        // 仅记录日志
        Log.d(TAG, "用户消息: " + message);
    }

    private void updateLastAiMessage(String message) {
        // 仅记录日志
        Log.d(TAG, "AI消息: " + message);
    }

    private void updateMessageInLayout(String message, boolean isUserMessage) {
        try {
            // 在根布局中查找聊天滚动视图，更新其中第一个消息卡片
            View rootView = findViewById(R.id.main);
            if (rootView instanceof LinearLayout) {
                LinearLayout rootLayout = (LinearLayout) rootView;
                for (int i = 0; i < rootLayout.getChildCount(); i++) {
                    View child = rootLayout.getChildAt(i);
                    if (child instanceof ScrollView) {
                        ScrollView scrollView = (ScrollView) child;
                        LinearLayout container = (LinearLayout) scrollView.getChildAt(0);
                        for (int j = 0; j < container.getChildCount(); j++) {
                            View messageView = container.getChildAt(j);
                            if (messageView instanceof CardView) {
                                LinearLayout messageLayout = (LinearLayout) ((CardView) messageView).getChildAt(0);
                                updateMessageTextView(messageLayout, message, isUserMessage);
                                return;
                            }
                        }
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "更新消息显示失败: " + e.getMessage(), e);
            Toast.makeText(this, (isUserMessage ? "已发送: " : "AI回复: ") + message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 更新消息文本视图
     */
    private void updateMessageTextView(View messageLayout, String message, boolean isUserMessage) {
        if (messageLayout instanceof TextView) {
            TextView textView = (TextView) messageLayout;
            // 检查是否是占位符文本，如果是则更新
            String currentText = textView.getText().toString();
            if (isUserMessage && (currentText.contains("好的！我想要更多") || currentText.length() > 10)) {
                textView.setText(message);
                // 更新时间戳
                updateTimeStamp(textView, isUserMessage);
            } else if (!isUserMessage && (currentText.contains("恭喜！你已经完成") || currentText.length() > 20)) {
                textView.setText(message);
                // 更新时间戳
                updateTimeStamp(textView, isUserMessage);
            }
        } else if (messageLayout instanceof LinearLayout) {
            // 递归查找文本视图
            LinearLayout layout = (LinearLayout) messageLayout;
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                updateMessageTextView(child, message, isUserMessage);
            }
        }
    }

    /**
     * 更新时间戳
     */
    private void updateTimeStamp(View messageView, boolean isUserMessage) {
        try {
            // 找到消息布局的父容器
            View parent = (View) messageView.getParent();
            if (parent instanceof LinearLayout) {
                LinearLayout parentLayout = (LinearLayout) parent;
                // 查找时间戳TextView
                for (int i = 0; i < parentLayout.getChildCount(); i++) {
                    View child = parentLayout.getChildAt(i);
                    if (child instanceof TextView) {
                        TextView timeText = (TextView) child;
                        String currentTime = timeText.getText().toString();
                        // 更新时间戳
                        if (currentTime.contains("分钟前") || currentTime.contains("刚刚")) {
                            timeText.setText("刚刚");
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "更新时间戳失败: " + e.getMessage(), e);
        }
    }

    /**
     * Defers twice: post runs after the bubbles just added are queued for layout, and the 100 ms
     * postDelayed gives the relayout time to finish before scrolling.
     */
    private void scrollToBottom() {
        // 使用post确保在UI更新完成后滚动
        chatContainer.post(() -> {
            try {
                if (chatScrollView != null) {
                    // 确保内容完全更新后再滚动
                    chatContainer.requestLayout();
                    // 延迟滚动，等待布局完成
                    chatScrollView.postDelayed(() -> {
                        // 先滚动到底部
                        chatScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        // 再次检查，确保真的滚动到底部
                        int scrollY = chatContainer.getHeight() - chatScrollView.getHeight();
                        // The target is content height minus viewport height: 1800 px of content
                        // in a 1200 px view gives 600; when the content fits, the value is 0 or
                        // negative and only fullScroll applies.
                        if (scrollY > 0) {
                            chatScrollView.smoothScrollTo(0, scrollY);
                        }
                    }, 100);
                }
            } catch (Exception e) {
                Log.e(TAG, "滑动到底部失败: " + e.getMessage(), e);
            }
        });
    }

    /**
     * 显示引导话语
     */
    private void showWelcomeMessage() {
        // 检查是否已经存在引导话语，避免重复添加
        View existingWelcome = chatContainer.findViewWithTag("welcome_message");
        // The tag lookup keeps this from adding a second hint, since both initViews and an empty
        // history call it.
        if (existingWelcome != null) {
            return; // 已经存在，不需要重复添加
        }

        // 创建引导话语容器
        LinearLayout welcomeLayout = new LinearLayout(this);
        welcomeLayout.setOrientation(LinearLayout.VERTICAL);
        welcomeLayout.setGravity(Gravity.CENTER);
        // hideWelcomeMessage and the check above find the hint by this tag; it is inserted at
        // index 0 so it sits above any bubbles already present.
        welcomeLayout.setTag("welcome_message"); // 设置标签，便于识别

        // 设置布局参数
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(dpToPx(16), dpToPx(32), dpToPx(16), dpToPx(32));
        welcomeLayout.setLayoutParams(layoutParams);

        // 创建引导话语文本
        TextView welcomeText = new TextView(this);
        welcomeText.setText("有什么问题请来问我吧");
        welcomeText.setTextSize(16);
        welcomeText.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        welcomeText.setGravity(Gravity.CENTER);
        welcomeText.setTypeface(null, android.graphics.Typeface.NORMAL);
        welcomeText.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));

        welcomeLayout.addView(welcomeText);

        // 添加到聊天容器的顶部
        chatContainer.addView(welcomeLayout, 0);

        Log.d(TAG, "引导话语已显示");
    }

    /**
     * 隐藏引导话语
     */
    private void hideWelcomeMessage() {
        // With no hint present this does nothing, so addUserMessage can call it for every message.
        View welcomeMessage = chatContainer.findViewWithTag("welcome_message");
        if (welcomeMessage != null) {
            chatContainer.removeView(welcomeMessage);
            Log.d(TAG, "引导话语已隐藏");
        }
    }
}
