/*
 * Fetches the logged-in user's achievements from a server and shows them in a tabbed list with
 * summary statistics. onCreate wires views and the HTTP client, reads the stored user id and stops
 * early if none exists; otherwise it adds four tabs and starts an asynchronous GET. The response
 * callback runs off the main thread, parses up to three JSON arrays into the shared lists, then
 * posts back to the UI thread to refresh the statistics and hand the selected tab's list to the
 * adapter. Tab changes reuse those lists without another request.
 */
package com.example.base;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementActivity extends AppCompatActivity {
    private static final String TAG = "AchievementActivity";
    private static final String BASE_URL = "http://203.0.113.10:8080/api";

    // UI组件
    private TextView tvTotalAchievements, tvCompletedAchievements, tvCompletionRate;
    private ProgressBar progressOverall;
    private TabLayout tabLayout;
    private RecyclerView recyclerViewAchievements;
    private LinearLayout layoutLoading, layoutEmpty;

    // 数据
    private long userId;
    private AchievementAdapter adapter;
    /**
     * These four lists are cleared and refilled on the HTTP callback thread and read on the UI
     * thread; this one holds only the achieved and unachieved entries.
     */
    private List<Achievement> allAchievements = new ArrayList<>();
    private List<Achievement> achievedList = new ArrayList<>();
    private List<Achievement> unachievedList = new ArrayList<>();
    /**
     * Deduplicated by id and never merged into allAchievements, so its entries do not affect the
     * statistics.
     */
    private List<Achievement> almostCompleteList = new ArrayList<>();

    // 网络
    private OkHttpClient httpClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_achievement);

        initViews();
        initHttpClient();
        loadUserId();
        // finish() inside loadUserId does not end this method, so without this return the tabs
        // would be set up and a request sent with id -1.
        if (userId == -1) return;
        setupTabLayout();
        loadAchievements();
    }

    private void initViews() {
        // 初始化统计视图
        tvTotalAchievements = findViewById(R.id.tv_total_achievements);
        tvCompletedAchievements = findViewById(R.id.tv_completed_achievements);
        tvCompletionRate = findViewById(R.id.tv_completion_rate);
        progressOverall = findViewById(R.id.progress_overall);

        // 初始化列表视图
        tabLayout = findViewById(R.id.tab_layout);
        recyclerViewAchievements = findViewById(R.id.recycler_achievements);
        layoutLoading = findViewById(R.id.layout_loading);
        layoutEmpty = findViewById(R.id.layout_empty);

        // 初始化RecyclerView
        recyclerViewAchievements.setLayoutManager(new LinearLayoutManager(this));
        // Starts empty; rows appear only once updateData is called after a load.
        adapter = new AchievementAdapter(this, new ArrayList<>());
        recyclerViewAchievements.setAdapter(adapter);

        // 返回按钮
        ImageView btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());
    }

    private void initHttpClient() {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    private void loadUserId() {
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        // -1 is the sentinel meaning no id was stored.
        userId = prefs.getLong("user_id", -1);
        if (userId == -1) {
            Log.e(TAG, "未找到用户ID");
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void setupTabLayout() {
        // Tab order matters: positions 0 to 3 map to the cases in filterAchievements.
        tabLayout.addTab(tabLayout.newTab().setText("全部"));
        tabLayout.addTab(tabLayout.newTab().setText("已获得"));
        tabLayout.addTab(tabLayout.newTab().setText("未获得"));
        tabLayout.addTab(tabLayout.newTab().setText("即将完成"));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only a change of selection refilters; reselecting the current tab does nothing.
                filterAchievements(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    private void loadAchievements() {
        showLoading(true);

        String url = BASE_URL + "/achievements/user/" + userId;
        Log.d(TAG, "加载成就数据: " + url);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // enqueue delivers both callbacks on a background thread, so every UI change below goes
        // through runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "加载成就失败", e);
                runOnUiThread(() -> {
                    showLoading(false);
                    Toast.makeText(AchievementActivity.this, "加载成就失败: " + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body in one go; it is read only on the success
                    // path.
                    String responseBody = response.body().string();
                    Log.d(TAG, "成就数据响应: " + responseBody);

                    try {
                        JSONObject json = new JSONObject(responseBody);
                        // The body carries its own status: HTTP success with a code other than 200
                        // shows the server message, and a missing code makes getInt throw, which
                        // the catch below reports.
                        int code = json.getInt("code");

                        if (code == 200) {
                            JSONObject data = json.getJSONObject("data");
                            // Runs on the callback thread; on success parseAchievements hides the
                            // loading view itself through its own runOnUiThread block.
                            parseAchievements(data);
                        } else {
                            String message = json.optString("message", "未知错误");
                            runOnUiThread(() -> {
                                showLoading(false);
                                Toast.makeText(AchievementActivity.this, "加载失败: " + message,
                                        Toast.LENGTH_SHORT).show();
                            });
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "解析成就数据失败", e);
                        runOnUiThread(() -> {
                            showLoading(false);
                            Toast.makeText(AchievementActivity.this, "数据解析失败",
                                    Toast.LENGTH_SHORT).show();
                        });
                    }
                } else {
                    Log.e(TAG, "服务器响应错误: " + response.code());
                    // Closing releases the unread body; code() still works afterwards inside the
                    // lambda because it does not read the body.
                    response.close();
                    runOnUiThread(() -> {
                        showLoading(false);
                        Toast.makeText(AchievementActivity.this, "服务器错误: " + response.code(),
                                Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    private void parseAchievements(JSONObject data) throws JSONException {
        // Clearing happens before parsing, so a JSONException partway through leaves partly filled
        // lists, but the UI is refreshed only after all arrays parse, and the adapter keeps
        // showing its earlier copy.
        allAchievements.clear();
        achievedList.clear();
        unachievedList.clear();
        almostCompleteList.clear();

        // 解析已获得成就
        if (data.has("achieved")) {
            JSONArray achievedArray = data.getJSONArray("achieved");
            for (int i = 0; i < achievedArray.length(); i++) {
                Achievement achievement = Achievement.fromJson(achievedArray.getJSONObject(i));
                // Achieved and unachieved entries go into their own list and into allAchievements.
                allAchievements.add(achievement);
                achievedList.add(achievement);
            }
        }

        // 解析未获得成就
        if (data.has("unachieved")) {
            JSONArray unachievedArray = data.getJSONArray("unachieved");
            for (int i = 0; i < unachievedArray.length(); i++) {
                Achievement achievement = Achievement.fromJson(unachievedArray.getJSONObject(i));
                allAchievements.add(achievement);
                unachievedList.add(achievement);
            }
        }

        // 解析即将完成成就
        if (data.has("almostComplete")) {
            JSONArray almostCompleteArray = data.getJSONArray("almostComplete");
            for (int i = 0; i < almostCompleteArray.length(); i++) {
                Achievement achievement = Achievement.fromJson(almostCompleteArray.getJSONObject(i));
                // Entries repeating an achievementId are skipped, since Achievement.equals
                // compares ids; these objects are separate from the ones in allAchievements.
                if (!almostCompleteList.contains(achievement)) {
                    almostCompleteList.add(achievement);
                }
            }
        }

        runOnUiThread(() -> {
            showLoading(false);
            updateStatistics();
            // After a load the highlighted tab's list is shown.
            filterAchievements(tabLayout.getSelectedTabPosition());
        });
    }

    private void updateStatistics() {
        int totalCount = allAchievements.size();
        int completedCount = achievedList.size();
        // Integer percentage of achieved over achieved plus unachieved: 3 of 8 gives 300/8 = 37,
        // and an empty result gives 0 instead of dividing by zero.
        int completionRate = totalCount > 0 ? (completedCount * 100) / totalCount : 0;

        tvTotalAchievements.setText(String.valueOf(totalCount));
        tvCompletedAchievements.setText(String.valueOf(completedCount));
        tvCompletionRate.setText(completionRate + "%");
        progressOverall.setProgress(completionRate);
    }

    private void filterAchievements(int tabPosition) {
        List<Achievement> filteredList;

        // Any position other than 1 to 3 falls to the full list, including -1 when no tab is
        // selected.
        switch (tabPosition) {
            case 1: // 已获得
                filteredList = achievedList;
                break;
            case 2: // 未获得
                filteredList = unachievedList;
                break;
            case 3: // 即将完成
                filteredList = almostCompleteList;
                break;
            default: // 全部
                filteredList = allAchievements;
                break;
        }

        // The adapter keeps a copy, so a reload that clears and fills this list does not change
        // what is displayed until it is handed over again.
        adapter.updateData(filteredList);

        // showEmpty also sets the recycler's visibility, so running after showLoading(false) is
        // what leaves the correct view showing.
        if (filteredList.isEmpty()) {
            showEmpty(true);
        } else {
            showEmpty(false);
        }
    }

    private void showLoading(boolean show) {
        // Both helpers set the recycler's visibility, so whichever runs last decides it.
        layoutLoading.setVisibility(show ? View.VISIBLE : View.GONE);
        recyclerViewAchievements.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void showEmpty(boolean show) {
        layoutEmpty.setVisibility(show ? View.VISIBLE : View.GONE);
        recyclerViewAchievements.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (httpClient != null) {
            // Shutting down the dispatcher's executor stops it taking new calls once the screen is
            // gone.
            httpClient.dispatcher().executorService().shutdown();
        }
    }
}
