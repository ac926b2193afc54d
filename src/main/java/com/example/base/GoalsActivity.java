/*
 * Shows a signed-in user's study goals: a today list, a week list that steps back and forward by
 * whole weeks, and a weekday filter, each filled from a JSON HTTP endpoint. Every load reads the
 * user id from the "user_prefs" preferences, sends an OkHttp request on a background thread, and
 * returns to the UI thread with runOnUiThread before any view is touched. The week container is
 * shared: the week render and the weekday render both clear and refill it, so whichever response
 * arrives last is what the user sees. currentWeekOffset, showingAllWeekGoals and selectedDayOfWeek
 * hold the view state, and one card factory builds every goal card and opens its questions on tap.
 */
package com.example.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the week and day selection only in plain fields with no saved-state handling, so each new
 * instance starts at the current week with the whole-week selection.
 */
public class GoalsActivity extends AppCompatActivity {
    private static final String TAG = "GoalsActivity";
    /**
     * Root of every endpoint used here; paths such as /goals/user/{id}/today are appended to it
     * directly.
     */
    private static final String BASE_URL = "http://203.0.113.10:8080/api";

    /**
     * Created once in onCreate and reused by every load, so all requests share its dispatcher and
     * connection pool.
     */
    private OkHttpClient client;
    /**
     * Holds the logged-in user id under "user_id"; each load reads it again rather than caching it
     * in a field.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Rebuilt from scratch by displayTodayGoals on every successful today response.
     */
    private LinearLayout llTodayGoals;
    /**
     * Shared target of displayWeekGoals and displayDayGoals; each clears it before adding cards.
     */
    private LinearLayout llWeekGoals;
    /**
     * Row holding the weekday buttons; both the week and the day renderers set it visible.
     */
    private LinearLayout llDayGoals;
    /**
     * Shown only when the week response has more than three goals; its label follows
     * showingAllWeekGoals.
     */
    private Button btnShowAllWeekGoals;
    private Button btnPrevWeek;
    private Button btnNextWeek;
    private TextView tvWeekTitle;
    /**
     * initViews binds each weekday button to a Calendar day constant; btnShowAll passes -1 for the
     * whole week.
     */
    private Button btnMonday, btnTuesday, btnWednesday, btnThursday, btnFriday, btnSaturday, btnSunday, btnShowAll;

    /**
     * Sent as the last path segment of the week endpoint, e.g. /week/-2, and also added to
     * WEEK_OF_YEAR when titles and single-day dates are computed, so both uses read the same
     * value.
     */
    private int currentWeekOffset = 0; // 0为本周，-1为上周，1为下周
    /**
     * Read only by displayWeekGoals: false caps the rendered list at three cards.
     */
    private boolean showingAllWeekGoals = false;
    /**
     * Holds Calendar.SUNDAY (1) through Calendar.SATURDAY (7) as passed by the buttons;
     * navigateWeek reads it to decide which reload to run.
     */
    private int selectedDayOfWeek = -1; // -1表示显示整周，1-7表示周日到周六

    /**
     * Order matters: night mode is set before the layout is inflated, initViews binds the
     * containers before any load can render into them, and updateWeekTitle needs tvWeekTitle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化夜间模式
        initNightMode();

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_goals);
        // With edge-to-edge drawing enabled above, the root is padded by the system bar insets so
        // content does not sit under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        client = new OkHttpClient();
        sharedPreferences = getSharedPreferences("user_prefs", MODE_PRIVATE);

        // 设置按钮点击事件
        initViews();
        setupBottomNavigation();
        updateNavigationState("goals");

        // 加载今日和本周目标
        loadTodayGoals();
        // Both requests run concurrently and render independently; onResume also runs right after
        // onCreate, so the first display sends each request a second time.
        loadWeekGoals();
        updateWeekTitle();
    }

    /**
     * 初始化夜间模式
     */
    private void initNightMode() {
        // Reads a separate "app_settings" file, not "user_prefs"; a missing key means day mode.
        SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        boolean isNightMode = prefs.getBoolean("night_mode", false);

        // setDefaultNightMode is process-wide, so the choice also applies to the app's other
        // AppCompat activities.
        if (isNightMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        Log.d(TAG, "初始化夜间模式: " + (isNightMode ? "夜间" : "日间"));
    }

    @Override
    protected void onResume() {
        // Refreshes both lists each time the screen returns, e.g. after AddGoalActivity closes;
        // the week list is reloaded whatever selectedDayOfWeek holds.
        super.onResume();
        // 每次回到这个页面时刷新数据
        loadTodayGoals();
        loadWeekGoals();
    }

    private void initViews() {
        // Must run before any load, because the display methods write into the containers bound
        // here.
        Button btnAddGoal = findViewById(R.id.btnAddGoal);
        btnAddGoal.setOnClickListener(v -> {
            Intent intent = new Intent(GoalsActivity.this, AddGoalActivity.class);
            startActivity(intent);
        });

        // 初始化容器
        llTodayGoals = findViewById(R.id.llTodayGoals);
        llWeekGoals = findViewById(R.id.llWeekGoals);
        llDayGoals = findViewById(R.id.llDayGoals);
        btnShowAllWeekGoals = findViewById(R.id.btnShowAllWeekGoals);
        btnPrevWeek = findViewById(R.id.btnPrevWeek);
        btnNextWeek = findViewById(R.id.btnNextWeek);
        tvWeekTitle = findViewById(R.id.tvWeekTitle);

        // 初始化日期按钮
        btnMonday = findViewById(R.id.btnMonday);
        btnTuesday = findViewById(R.id.btnTuesday);
        btnWednesday = findViewById(R.id.btnWednesday);
        btnThursday = findViewById(R.id.btnThursday);
        btnFriday = findViewById(R.id.btnFriday);
        btnSaturday = findViewById(R.id.btnSaturday);
        btnSunday = findViewById(R.id.btnSunday);
        btnShowAll = findViewById(R.id.btnShowAll);

        // 设置事件监听
        btnShowAllWeekGoals.setOnClickListener(v -> {
            // Flips the flag and requests the week again from the server rather than re-rendering
            // the last response.
            toggleWeekGoalsDisplay();
        });

        btnPrevWeek.setOnClickListener(v -> {
            navigateWeek(-1);
        });

        btnNextWeek.setOnClickListener(v -> {
            navigateWeek(1);
        });

        btnMonday.setOnClickListener(v -> loadGoalsByDay(Calendar.MONDAY));
        btnTuesday.setOnClickListener(v -> loadGoalsByDay(Calendar.TUESDAY));
        btnWednesday.setOnClickListener(v -> loadGoalsByDay(Calendar.WEDNESDAY));
        btnThursday.setOnClickListener(v -> loadGoalsByDay(Calendar.THURSDAY));
        btnFriday.setOnClickListener(v -> loadGoalsByDay(Calendar.FRIDAY));
        btnSaturday.setOnClickListener(v -> loadGoalsByDay(Calendar.SATURDAY));
        btnSunday.setOnClickListener(v -> loadGoalsByDay(Calendar.SUNDAY));
        btnShowAll.setOnClickListener(v -> loadGoalsByDay(-1)); // -1表示显示整周
    }


    // 加载今日目标
    private void loadTodayGoals() {
        // 0 is the default when no id was stored, so it is treated as not logged in and no request
        // is sent.
        long userId = sharedPreferences.getLong("user_id", 0);
        if (userId == 0) {
            Log.e(TAG, "用户ID为空，无法加载今日目标");
            return;
        }

        String url = BASE_URL + "/goals/user/" + userId + "/today";
        Log.d(TAG, "加载今日目标，请求URL: " + url);
        Toast.makeText(GoalsActivity.this, "开始加载今日目标...", Toast.LENGTH_SHORT).show();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // enqueue runs the call on OkHttp's worker threads; the callbacks must not touch views
        // directly, hence runOnUiThread in each branch.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "加载今日目标失败: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    Toast.makeText(GoalsActivity.this, "加载今日目标失败", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it, so it is read once, before the
                // status check, and reused for logging and parsing on both success and error.
                String responseData = response.body().string();
                Log.d(TAG, "今日目标响应状态码: " + response.code());
                Log.d(TAG, "今日目标响应体: " + responseData);

                // isSuccessful is true only for 2xx codes; any other status shows a toast and
                // leaves the current cards in place.
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        Log.d(TAG, "解析响应JSON成功，code: " + jsonObject.optInt("code", -1));
                        Log.d(TAG, "响应message: " + jsonObject.optString("message", "无消息"));

                        // Expects an envelope with code, message and data; code is only logged,
                        // and a missing or non-array data, e.g. data:null, renders as an empty
                        // list with the placeholder text instead of an error.
                        if (jsonObject.has("data")) {
                            Object dataObject = jsonObject.get("data");
                            Log.d(TAG, "data字段类型: " + dataObject.getClass().getSimpleName());

                            final JSONArray data;
                            if (dataObject instanceof JSONArray) {
                                data = (JSONArray) dataObject;
                            } else {
                                Log.e(TAG, "data字段不是数组类型: " + dataObject.toString());
                                data = new JSONArray();
                            }
                            Log.d(TAG, "今日目标数量: " + data.length());

                            runOnUiThread(() -> {
                                displayTodayGoals(data);
                            });
                        } else {
                            Log.e(TAG, "响应中没有data字段");
                            runOnUiThread(() -> {
                                displayTodayGoals(new JSONArray());
                            });
                        }
                    } catch (JSONException e) {
                        // Malformed JSON does not call displayTodayGoals, so the previous cards
                        // stay and only a toast appears.
                        Log.e(TAG, "解析今日目标JSON失败: " + e.getMessage(), e);
                        Log.e(TAG, "原始响应体: " + responseData);
                        runOnUiThread(() -> {
                            Toast.makeText(GoalsActivity.this, "解析今日目标数据失败", Toast.LENGTH_SHORT).show();
                        });
                    }
                } else {
                    Log.e(TAG, "加载今日目标失败，状态码: " + response.code() + ", 消息: " + response.message());
                    Log.e(TAG, "错误响应体: " + responseData);
                    runOnUiThread(() -> {
                        Toast.makeText(GoalsActivity.this, "加载今日目标失败", Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    // 加载本周目标
    private void loadWeekGoals() {
        long userId = sharedPreferences.getLong("user_id", 0);
        if (userId == 0) {
            Log.e(TAG, "用户ID为空，无法加载本周目标");
            return;
        }

        // The signed offset goes into the path, e.g. offset -1 requests .../week/-1; the server
        // decides which dates that week covers, while updateWeekTitle computes the title dates
        // locally.
        String url = BASE_URL + "/goals/user/" + userId + "/week/" + currentWeekOffset;
        Log.d(TAG, "加载本周目标，请求URL: " + url);
        Toast.makeText(GoalsActivity.this, "开始加载本周目标...", Toast.LENGTH_SHORT).show();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "加载本周目标失败: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    Toast.makeText(GoalsActivity.this, "加载本周目标失败", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData = response.body().string();
                Log.d(TAG, "本周目标响应状态码: " + response.code());
                Log.d(TAG, "本周目标响应体: " + responseData);

                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        Log.d(TAG, "解析本周目标响应JSON成功，code: " + jsonObject.optInt("code", -1));
                        Log.d(TAG, "本周目标响应message: " + jsonObject.optString("message", "无消息"));

                        // Same lenient handling as the today load: a missing or non-array data
                        // renders as an empty week.
                        if (jsonObject.has("data")) {
                            Object dataObject = jsonObject.get("data");
                            Log.d(TAG, "本周目标data字段类型: " + dataObject.getClass().getSimpleName());

                            final JSONArray data;
                            if (dataObject instanceof JSONArray) {
                                data = (JSONArray) dataObject;
                            } else {
                                Log.e(TAG, "本周目标data字段不是数组类型: " + dataObject.toString());
                                data = new JSONArray();
                            }
                            Log.d(TAG, "本周目标数量: " + data.length());

                            runOnUiThread(() -> {
                                displayWeekGoals(data);
                            });
                        } else {
                            Log.e(TAG, "本周目标响应中没有data字段");
                            runOnUiThread(() -> {
                                displayWeekGoals(new JSONArray());
                            });
                        }
                    } catch (JSONException e) {
                        // A parse failure leaves the existing week cards untouched and only shows
                        // a toast.
                        Log.e(TAG, "解析本周目标JSON失败: " + e.getMessage(), e);
                        Log.e(TAG, "本周目标原始响应体: " + responseData);
                        runOnUiThread(() -> {
                            Toast.makeText(GoalsActivity.this, "解析本周目标数据失败", Toast.LENGTH_SHORT).show();
                        });
                    }
                } else {
                    Log.e(TAG, "加载本周目标失败，状态码: " + response.code() + ", 消息: " + response.message());
                    Log.e(TAG, "本周目标错误响应体: " + responseData);
                    runOnUiThread(() -> {
                        Toast.makeText(GoalsActivity.this, "加载本周目标失败", Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    // 显示今日目标
    private void displayTodayGoals(JSONArray goals) {
        // Runs on the UI thread; clearing the container first keeps repeated loads from stacking
        // duplicate cards.
        Log.d(TAG, "displayTodayGoals被调用，目标数量: " + goals.length());
        Toast.makeText(this, "今日目标数量: " + goals.length(), Toast.LENGTH_SHORT).show();
        llTodayGoals.removeAllViews();

        // An empty list shows one placeholder text view instead of cards.
        if (goals.length() == 0) {
            TextView emptyText = new TextView(this);
            emptyText.setText("今日暂无目标");
            emptyText.setTextColor(getResources().getColor(R.color.text_secondary, null));
            emptyText.setPadding(16, 16, 16, 16);
            llTodayGoals.addView(emptyText);
            Toast.makeText(this, "今日目标为空，显示空视图", Toast.LENGTH_SHORT).show();
            return;
        }

        // An entry that is not a JSON object is logged and skipped, so the remaining goals still
        // render.
        for (int i = 0; i < goals.length(); i++) {
            try {
                JSONObject goal = goals.getJSONObject(i);
                View goalView = createGoalView(goal);
                llTodayGoals.addView(goalView);
            } catch (JSONException e) {
                Log.e(TAG, "解析目标数据失败: " + e.getMessage(), e);
            }
        }
    }

    // 显示本周目标
    private void displayWeekGoals(JSONArray goals) {
        Log.d(TAG, "displayWeekGoals被调用，目标数量: " + goals.length());
        Toast.makeText(this, "本周目标数量: " + goals.length(), Toast.LENGTH_SHORT).show();
        // 确保日期选择器可见
        llDayGoals.setVisibility(View.VISIBLE);
        llWeekGoals.removeAllViews();

        if (goals.length() == 0) {
            TextView emptyText = new TextView(this);
            emptyText.setText("本周暂无目标");
            emptyText.setTextColor(getResources().getColor(R.color.text_secondary, null));
            emptyText.setPadding(16, 16, 16, 16);
            llWeekGoals.addView(emptyText);
            Toast.makeText(this, "本周目标为空，显示空视图", Toast.LENGTH_SHORT).show();
            return;
        }

        // Collapsed mode shows the first three in server order: with 5 goals, displayCount is 3
        // and the button reads 显示全部; after toggling, all 5 render and it reads 收起.
        int displayCount = showingAllWeekGoals ? goals.length() : Math.min(3, goals.length());

        for (int i = 0; i < displayCount; i++) {
            try {
                JSONObject goal = goals.getJSONObject(i);
                View goalView = createGoalView(goal);
                llWeekGoals.addView(goalView);
            } catch (JSONException e) {
                Log.e(TAG, "解析目标数据失败: " + e.getMessage(), e);
            }
        }

        // 显示/隐藏"显示全部"按钮
        if (goals.length() > 3) {
            btnShowAllWeekGoals.setVisibility(View.VISIBLE);
            btnShowAllWeekGoals.setText(showingAllWeekGoals ? "收起" : "显示全部");
        } else {
            btnShowAllWeekGoals.setVisibility(View.GONE);
        }
    }

    // 创建目标卡片视图
    private View createGoalView(JSONObject goal) {
        // Inflated without a parent, so the card root's layout_ attributes are not applied and
        // addView gives it the container's default layout params.
        View goalView = LayoutInflater.from(this).inflate(R.layout.item_goal_card, null);

        try {
            Log.d(TAG, "创建目标视图，目标数据: " + goal.toString());

            TextView tvTitle = goalView.findViewById(R.id.tvGoalTitle);
            TextView tvDeadline = goalView.findViewById(R.id.tvGoalDeadline);
            ProgressBar progressBar = goalView.findViewById(R.id.progressBar);
            TextView tvProgress = goalView.findViewById(R.id.tvProgress);
            TextView tvStatus = goalView.findViewById(R.id.tvGoalStatus);
            // A missing goalContent falls back to placeholder text instead of throwing.
            String goalContent = goal.optString("goalContent", "未设置目标内容");
            Log.d(TAG, "目标内容: " + goalContent);
            tvTitle.setText(goalContent);

            // 设置预估时间和数量
            String subtitle = "";
            // has plus isNull skips both an absent key and an explicit null; with both fields set
            // the subtitle reads "预估时间: 30分钟 | 数量: 10", and with neither it falls back to goalType
            // or 未知.
            if (goal.has("estimatedTime") && !goal.isNull("estimatedTime")) {
                // getInt also accepts numeric strings; any other value throws into the catch at
                // the end, leaving the card half filled.
                subtitle = "预估时间: " + goal.getInt("estimatedTime") + "分钟";
            }

            if (goal.has("totalQuantity") && !goal.isNull("totalQuantity")) {
                if (!subtitle.isEmpty()) subtitle += " | ";
                subtitle += "数量: " + goal.getInt("totalQuantity");
            }

            if (subtitle.isEmpty()) {
                subtitle = "目标类型: " + goal.optString("goalType", "未知");
            }

            tvDeadline.setText(subtitle);

            // 设置进度 - 基于数量计算
            int totalQuantity = goal.optInt("totalQuantity", 1);
            int completedQuantity = goal.optInt("completedQuantity", 0);
            // Integer percentage rounded down: 3 completed of 8 gives 300 / 8 = 37. The bar clamps
            // values outside its range, while the label shows the raw number, e.g. 12 of 8 reads
            // 150%.
            int progress = totalQuantity > 0 ? (completedQuantity * 100 / totalQuantity) : 0;

            // 添加详细的进度计算日志
            Log.d(TAG, "=== 进度计算详细信息 ===");
            Log.d(TAG, "目标JSON数据: " + goal.toString());
            Log.d(TAG, "totalQuantity字段值: " + goal.optInt("totalQuantity", -999));
            Log.d(TAG, "completedQuantity字段值: " + goal.optInt("completedQuantity", -999));
            Log.d(TAG, "计算结果: totalQuantity=" + totalQuantity + ", completedQuantity=" + completedQuantity + ", progress=" + progress + "%");
            Log.d(TAG, "ProgressBar设置前的值: " + progressBar.getProgress());

            progressBar.setProgress(progress);
            tvProgress.setText(progress + "%");

            Log.d(TAG, "ProgressBar设置后的值: " + progressBar.getProgress());
            Log.d(TAG, "TextView显示的文本: " + tvProgress.getText().toString());
            Log.d(TAG, "=== 进度计算结束 ===");

            // 设置状态 (0-未开始 1-进行中 2-已完成 3-未完成)
            int status = goal.getInt("status");
            Log.d(TAG, "目标状态码: " + status);
            // Codes outside 0–3 get a generic label built from the number, e.g. 状态5, in gray.
            switch(status) {
                case 0:
                    tvStatus.setText("未开始");
                    tvStatus.setTextColor(getResources().getColor(android.R.color.darker_gray, null));
                    break;
                case 1:
                    tvStatus.setText("进行中");
                    tvStatus.setTextColor(getResources().getColor(android.R.color.holo_blue_dark, null));
                    break;
                case 2:
                    tvStatus.setText("已完成");
                    tvStatus.setTextColor(getResources().getColor(android.R.color.holo_green_dark, null));
                    break;
                case 3:
                    tvStatus.setText("未完成");
                    tvStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark, null));
                    break;
                default:
                    tvStatus.setText("状态" + status);
                    tvStatus.setTextColor(getResources().getColor(android.R.color.darker_gray, null));
                    break;
            }

            // 设置点击事件 - 跳转到题目详情页面
            goalView.setOnClickListener(v -> {
                try {
                    long goalId = goal.getLong("goalId");
                    String goalTitle = goal.optString("goalContent", "学习目标");

                    // 跳转到QuestionActivity
                    Intent intent = new Intent(GoalsActivity.this, QuestionActivity.class);
                    // QuestionActivity receives the id as a long extra under "goalId" and the
                    // title as a string under "goalTitle".
                    intent.putExtra("goalId", goalId);
                    intent.putExtra("goalTitle", goalTitle);
                    startActivity(intent);

                    Log.d(TAG, "点击目标，跳转到详情页面: goalId=" + goalId + ", title=" + goalTitle);
                } catch (JSONException e) {
                    Log.e(TAG, "获取目标ID失败: " + e.getMessage());
                    Toast.makeText(GoalsActivity.this, "无法打开目标详情", Toast.LENGTH_SHORT).show();
                }
            });

        } catch (JSONException e) {
            Log.e(TAG, "创建目标视图失败: " + e.getMessage(), e);
        }

        // The view is returned even after a JSON error, so callers add whatever part of the card
        // was filled.
        return goalView;
    }

    // 切换本周目标显示模式
    private void toggleWeekGoalsDisplay() {
        // Only the week list reads this flag; weekday views from displayDayGoals ignore it.
        showingAllWeekGoals = !showingAllWeekGoals;
        loadWeekGoals();
    }

    // 导航到不同周
    private void navigateWeek(int offset) {
        // The offset has no bound in either direction; it is updated first because the title and
        // the reload below both read it.
        currentWeekOffset += offset;
        updateWeekTitle();

        // 如果当前有选中的日期，只更新该日期的目标
        if (selectedDayOfWeek != -1) {
            loadGoalsByDay(selectedDayOfWeek);
        } else if (selectedDayOfWeek == -1) {
            // 如果选择的是"全部"，重新加载本周目标
            loadWeekGoals();
        }
    }

    // 更新周标题
    private void updateWeekTitle() {
        // Setting Monday as first day before the add and set makes the weeks run Monday to Sunday,
        // so on a Sunday the title still covers the week that began six days earlier.
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY); // 周一到周日为一周
        // Moves to the same weekday offset weeks away, then snaps to that week's Monday.
        calendar.add(Calendar.WEEK_OF_YEAR, currentWeekOffset);

        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日", Locale.getDefault());
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        String startDate = sdf.format(calendar.getTime());
        // Adding 6 to DAY_OF_WEEK advances by six days, giving the Sunday even across a month or
        // year end.
        calendar.add(Calendar.DAY_OF_WEEK, 6);
        String endDate = sdf.format(calendar.getTime());

        String title;
        // Offsets beyond ±1 get a counted label, e.g. -3 reads 第3周前目标 and 2 reads 第2周后目标.
        if (currentWeekOffset == 0) {
            title = "本周目标 (" + startDate + " - " + endDate + ")";
        } else if (currentWeekOffset == -1) {
            title = "上周目标 (" + startDate + " - " + endDate + ")";
        } else if (currentWeekOffset == 1) {
            title = "下周目标 (" + startDate + " - " + endDate + ")";
        } else {
            String weekDesc = currentWeekOffset > 0 ? "周后" : "周前";
            title = "第" + Math.abs(currentWeekOffset) + weekDesc + "目标 (" + startDate + " - " + endDate + ")";
        }

        tvWeekTitle.setText(title);
    }

    private void setupBottomNavigation() {
        // Each of the four tabs is a LinearLayout whose second child is its label, as
        // setNavigationActive and setNavigationInactive expect.
        LinearLayout navHome = findViewById(R.id.navHome);
        LinearLayout navGoals = findViewById(R.id.navGoals);
        LinearLayout navHistory = findViewById(R.id.navHistory);
        LinearLayout navProfile = findViewById(R.id.navProfile);

        // The other tabs start their activity and finish this one, so it does not stay on the back
        // stack; the goals tab only refreshes the highlighting.
        navHome.setOnClickListener(v -> {
            Intent intent = new Intent(GoalsActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        });

        navGoals.setOnClickListener(v -> {
            updateNavigationState("goals");
        });

        navHistory.setOnClickListener(v -> {
            Intent intent = new Intent(GoalsActivity.this, HistoryActivity.class);
            startActivity(intent);
            finish();
        });

        navProfile.setOnClickListener(v -> {
            Intent intent = new Intent(GoalsActivity.this, ProfileActivity.class);
            startActivity(intent);
            finish();
        });
    }

    /**
     * All four tabs are reset before one is highlighted; a name that matches no case leaves every
     * tab inactive.
     */
    private void updateNavigationState(String activeTab) {
        resetNavigationColors();

        switch (activeTab) {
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
     * 根据选择的日期加载目标
     */
    private void loadGoalsByDay(int dayOfWeek) {
        // The selection is stored and the buttons restyled before the login check, so the
        // highlight changes even when no request follows.
        selectedDayOfWeek = dayOfWeek;

        // 更新按钮状态
        updateDayButtonsState();

        // 获取用户ID
        long userId = sharedPreferences.getLong("user_id", 0);
        if (userId == 0) {
            Log.e(TAG, "用户ID为空，无法加载目标");
            return;
        }

        // -1 fetches the whole week through the day renderer; any Calendar day constant fetches
        // that one date.
        if (dayOfWeek == -1) {
            // 显示整周目标
            loadWeekGoalsForDay();
        } else {
            // 获取指定日期的目标
            loadGoalsForSpecificDay(userId, dayOfWeek);
        }
    }

    /**
     * 更新日期按钮状态
     */
    private void updateDayButtonsState() {
        // 重置所有按钮样式
        Button[] dayButtons = {btnSunday, btnMonday, btnTuesday, btnWednesday, btnThursday, btnFriday, btnSaturday};
        // Both arrays must keep the same order, because index i pairs a button with its Calendar
        // constant.
        int[] dayValues = {Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
                          Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};

        // 重置所有日期按钮
        for (int i = 0; i < dayButtons.length; i++) {
            if (selectedDayOfWeek == dayValues[i]) {
                // 选中状态
                dayButtons[i].setBackgroundTintList(getColorStateList(R.color.primary));
                dayButtons[i].setTextColor(getColor(android.R.color.white));
            } else {
                // 未选中状态
                dayButtons[i].setBackgroundTintList(getColorStateList(android.R.color.transparent));
                dayButtons[i].setTextColor(getColor(R.color.primary));
            }
        }

        // "全部"按钮状态 - 始终保持选中样式
        if (selectedDayOfWeek == -1) {
            // Both branches apply the same style, so 全部 stays highlighted alongside any chosen
            // weekday.
            btnShowAll.setBackgroundTintList(getColorStateList(R.color.primary));
            btnShowAll.setTextColor(getColor(android.R.color.white));
        } else {
            // 即使在其他日期选中时，"全部"按钮也保持选中样式
            btnShowAll.setBackgroundTintList(getColorStateList(R.color.primary));
            btnShowAll.setTextColor(getColor(android.R.color.white));
        }
    }

    /**
     * 加载本周目标用于按天显示
     */
    private void loadWeekGoalsForDay() {
        // Relies on loadGoalsByDay having already stopped a zero id; it sends the same week
        // request as loadWeekGoals but renders through displayDayGoals, which lists every goal.
        long userId = sharedPreferences.getLong("user_id", 0);
        String url = BASE_URL + "/goals/user/" + userId + "/week/" + currentWeekOffset;

        Log.d(TAG, "加载本周目标用于按天显示，请求URL: " + url);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "加载本周目标失败: " + e.getMessage());
                runOnUiThread(() -> {
                    Toast.makeText(GoalsActivity.this, "加载目标失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read on this worker thread, since string() performs I/O, and
                    // only the resulting text is handed to the UI thread.
                    String responseBody = response.body().string();
                    Log.d(TAG, "本周目标响应: " + responseBody);

                    runOnUiThread(() -> {
                        displayDayGoals(responseBody);
                    });
                } else {
                    Log.e(TAG, "加载本周目标失败，状态码: " + response.code());
                    // Closed explicitly because the body is not read on this path; the status code
                    // is still available afterwards for the toast.
                    response.close();
                    runOnUiThread(() -> {
                        Toast.makeText(GoalsActivity.this, "加载目标失败，状态码: " + response.code(), Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    /**
     * 加载指定日期的目标
     */
    private void loadGoalsForSpecificDay(long userId, int dayOfWeek) {
        // 计算指定日期
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY); // 周日是所显示一周的最后一天
        calendar.add(Calendar.WEEK_OF_YEAR, currentWeekOffset);
        // Resolves the chosen weekday inside the shifted Monday-to-Sunday week, e.g. offset 1 with
        // Calendar.SUNDAY gives next week's Sunday, six days after its Monday.
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String dateStr = dateFormat.format(calendar.getTime());

        // Start and end are the same formatted date, so the range asks for that single day.
        String url = BASE_URL + "/goals/user/" + userId + "/daterange?startDate=" + dateStr + "&endDate=" + dateStr;

        Log.d(TAG, "加载指定日期目标，请求URL: " + url);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "加载指定日期目标失败: " + e.getMessage());
                runOnUiThread(() -> {
                    Toast.makeText(GoalsActivity.this, "加载目标失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseBody = response.body().string();
                    Log.d(TAG, "指定日期目标响应: " + responseBody);

                    runOnUiThread(() -> {
                        displayDayGoals(responseBody);
                    });
                } else {
                    Log.e(TAG, "加载指定日期目标失败，状态码: " + response.code());
                    response.close();
                    runOnUiThread(() -> {
                        Toast.makeText(GoalsActivity.this, "加载目标失败，状态码: " + response.code(), Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    /**
     * 显示按天筛选的目标
     */
    private void displayDayGoals(String responseBody) {
        // Shares llWeekGoals with displayWeekGoals and never changes btnShowAllWeekGoals, so that
        // button keeps the visibility and label from the last week render.
        llWeekGoals.removeAllViews();
        llDayGoals.setVisibility(View.VISIBLE);

        try {
            JSONObject jsonObject = new JSONObject(responseBody);
            // getJSONArray throws when data is missing or not an array, so such replies end in the
            // toast below rather than an empty list; if an entry fails midway, the cards added
            // before it stay.
            JSONArray goals = jsonObject.getJSONArray("data");

            Log.d(TAG, "解析到 " + goals.length() + " 个目标");

            // An empty day gets a centered placeholder text instead of cards.
            if (goals.length() == 0) {
                TextView noGoalsText = new TextView(this);
                noGoalsText.setText("该天暂无制定目标");
                noGoalsText.setTextSize(14);
                noGoalsText.setTextColor(getColor(R.color.text_secondary));
                noGoalsText.setGravity(android.view.Gravity.CENTER);
                noGoalsText.setPadding(0, 32, 0, 32);
                llWeekGoals.addView(noGoalsText);
                return;
            }

            for (int i = 0; i < goals.length(); i++) {
                JSONObject goal = goals.getJSONObject(i);
                View goalView = createGoalView(goal);
                llWeekGoals.addView(goalView);
            }

        } catch (JSONException e) {
            Log.e(TAG, "解析按天目标JSON失败: " + e.getMessage());
            Toast.makeText(this, "解析目标数据失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void resetNavigationColors() {
        // Puts all four tabs in the normal style so that only the tab set afterwards appears
        // active.
        setNavigationInactive(R.id.navHome);
        setNavigationInactive(R.id.navGoals);
        setNavigationInactive(R.id.navHistory);
        setNavigationInactive(R.id.navProfile);
    }

    private void setNavigationActive(int resourceId) {
        LinearLayout navLayout = findViewById(resourceId);
        // Casts the tab's second child to TextView; a tab layout with a different child order
        // fails here.
        TextView textView = (TextView) navLayout.getChildAt(1);
        textView.setTextColor(getResources().getColor(R.color.primary, null));
        textView.setTypeface(null, android.graphics.Typeface.BOLD);
    }

    private void setNavigationInactive(int resourceId) {
        LinearLayout navLayout = findViewById(resourceId);
        TextView textView = (TextView) navLayout.getChildAt(1);
        textView.setTextColor(getResources().getColor(R.color.text_secondary, null));
        textView.setTypeface(null, android.graphics.Typeface.NORMAL);
    }
}
