/*
 * Shows one user's AI chat history for a single chosen day, fetched over HTTP with the user id
 * kept in shared preferences. onCreate looks up the views, builds the message list and HTTP
 * client, wires the listeners and then requests today's records. Each date chip sets
 * currentDateFilter, restyles the chips and requests that day again. Replies come back on an
 * OkHttp background thread, where the body is read; the rest is then handed to the UI thread,
 * which drops replies for an outdated filter. parseChatHistory then rebuilds the chatMessages list
 * that the adapter shares, and updateEmptyState switches between the list and the empty
 * placeholder.
 */
package com.example.studypartner;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.base.MainActivity;
import com.example.base.R;
import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatHistoryActivity extends AppCompatActivity {
    private static final String TAG = "ChatHistoryActivity";
    /**
     * Server root that each request path is appended to.
     */
    private static final String BASE_URL = "http://203.0.113.10:8080";

    private RecyclerView rvChatHistory;
    private LinearLayout llEmptyState;
    private MaterialButton btnClearHistory, btnBackToChat;
    private TextView ivBack;

    // 日期筛选相关
    private TextView tvDateFilter, tvFilterToday, tvFilterYesterday, tvFilterDayBefore;
    private TextView tvFilter3DaysAgo, tvFilter4DaysAgo, tvFilter5DaysAgo, tvFilter6DaysAgo, tvFilter7DaysAgo;

    /**
     * Holds the same list object as chatMessages, so changes made here in place show up after a
     * notify call.
     */
    private ChatHistoryAdapter adapter;
    /**
     * Created once in initData and never reassigned, because the adapter keeps this exact
     * instance; parse and clear mutate it in place.
     */
    private List<ChatMessage> chatMessages;
    private OkHttpClient client;
    /**
     * -1 when no id was saved; every load checks for it before building a request.
     */
    private int userId;
    /**
     * Sent as the date query parameter; each chip listener sets one of eight keys, from "today" to
     * "7daysAgo".
     */
    private String currentDateFilter = "today"; // 默认筛选今天并加载聊天记录

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views must exist before listeners use them, the list must exist before
        // the adapter wraps it, and userId must be loaded before the first request.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_history);

        initViews();
        initData();
        setupRecyclerView();
        setupClickListeners();
        // 初始化时加载"今天"的聊天记录
        loadChatHistoryByDate();
    }

    private void initViews() {
        rvChatHistory = findViewById(R.id.rvChatHistory);
        llEmptyState = findViewById(R.id.llEmptyState);
        btnClearHistory = findViewById(R.id.btnClearHistory);
        btnBackToChat = findViewById(R.id.btnBackToChat);
        ivBack = findViewById(R.id.ivBack);

        // 日期筛选控件
        tvDateFilter = findViewById(R.id.tvDateFilter);
        tvFilterToday = findViewById(R.id.tvFilterToday);
        tvFilterYesterday = findViewById(R.id.tvFilterYesterday);
        tvFilterDayBefore = findViewById(R.id.tvFilterDayBefore);
        tvFilter3DaysAgo = findViewById(R.id.tvFilter3DaysAgo);
        tvFilter4DaysAgo = findViewById(R.id.tvFilter4DaysAgo);
        tvFilter5DaysAgo = findViewById(R.id.tvFilter5DaysAgo);
        tvFilter6DaysAgo = findViewById(R.id.tvFilter6DaysAgo);
        tvFilter7DaysAgo = findViewById(R.id.tvFilter7DaysAgo);
    }

    private void initData() {
        chatMessages = new ArrayList<>();
        client = new OkHttpClient();
        userId = loadUserId();
    }

    private int loadUserId() {
        // Reads the long stored under "user_id" and narrows it to int; a missing key yields -1,
        // the sentinel the loaders test.
        return (int) getSharedPreferences("user_prefs", MODE_PRIVATE)
                .getLong("user_id", -1);
    }

    private void setupRecyclerView() {
        adapter = new ChatHistoryAdapter(chatMessages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // 设置为从底部开始堆叠，这样新消息会显示在底部
        layoutManager.setReverseLayout(true);
        // With reverse layout, adapter position 0 is drawn at the bottom, so the list's first item
        // sits at the bottom edge; parseChatHistory relies on this when it scrolls to 0.
        layoutManager.setStackFromEnd(true);
        rvChatHistory.setLayoutManager(layoutManager);
        rvChatHistory.setAdapter(adapter);
    }

    private void setupClickListeners() {
        ivBack.setOnClickListener(v -> finish());

        // Opens the main screen and finishes this one, so it no longer sits in the back stack.
        btnBackToChat.setOnClickListener(v -> {
            // 跳转到主界面
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        });

        btnClearHistory.setOnClickListener(v -> {
            showClearHistoryDialog();
        });

        // 日期筛选点击事件
        tvFilterToday.setOnClickListener(v -> {
            // The filter is stored before loading because loadChatHistoryByDate reads
            // currentDateFilter to build its URL; the same pair of calls repeats for every chip
            // below.
            setDateFilter("today", tvFilterToday);
            loadChatHistoryByDate();
        });

        tvFilterYesterday.setOnClickListener(v -> {
            setDateFilter("yesterday", tvFilterYesterday);
            loadChatHistoryByDate();
        });

        tvFilterDayBefore.setOnClickListener(v -> {
            setDateFilter("dayBefore", tvFilterDayBefore);
            loadChatHistoryByDate();
        });

        tvFilter3DaysAgo.setOnClickListener(v -> {
            setDateFilter("3daysAgo", tvFilter3DaysAgo);
            loadChatHistoryByDate();
        });

        tvFilter4DaysAgo.setOnClickListener(v -> {
            setDateFilter("4daysAgo", tvFilter4DaysAgo);
            loadChatHistoryByDate();
        });

        tvFilter5DaysAgo.setOnClickListener(v -> {
            setDateFilter("5daysAgo", tvFilter5DaysAgo);
            loadChatHistoryByDate();
        });

        tvFilter6DaysAgo.setOnClickListener(v -> {
            setDateFilter("6daysAgo", tvFilter6DaysAgo);
            loadChatHistoryByDate();
        });

        tvFilter7DaysAgo.setOnClickListener(v -> {
            setDateFilter("7daysAgo", tvFilter7DaysAgo);
            loadChatHistoryByDate();
        });
    }

    private void showClearHistoryDialog() {
        // The clear runs only from the positive button; the negative button has a null listener,
        // so it just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("清空聊天记录")
                .setMessage("确定要清空所有聊天记录吗？此操作不可撤销。")
                .setPositiveButton("确定", (dialog, which) -> {
                    clearChatHistory();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void clearChatHistory() {
        // 清空本地聊天记录
        chatMessages.clear();
        adapter.notifyDataSetChanged();
        updateEmptyState();
        Toast.makeText(this, "聊天记录已清空", Toast.LENGTH_SHORT).show();
    }

    private void loadChatHistory() {
        if (userId == -1) {
            Log.e(TAG, "用户ID无效");
            updateEmptyState();
            return;
        }

        String url = BASE_URL + "/api/ai/chat/history/" + userId;
        Log.d(TAG, "加载聊天记录，URL: " + url);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "加载聊天记录失败", e);
                runOnUiThread(() -> {
                    Toast.makeText(ChatHistoryActivity.this,
                            "加载聊天记录失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    updateEmptyState();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                final String responseBody = response.body().string();
                Log.d(TAG, "聊天记录响应: " + responseBody);

                runOnUiThread(() -> {
                    if (response.isSuccessful()) {
                        try {
                            parseChatHistory(responseBody);
                        } catch (JSONException e) {
                            Log.e(TAG, "解析聊天记录失败", e);
                            Toast.makeText(ChatHistoryActivity.this,
                                    "解析聊天记录失败", Toast.LENGTH_SHORT).show();
                            updateEmptyState();
                        }
                    } else {
                        Log.e(TAG, "服务器错误: " + response.code() + ", " + responseBody);
                        Toast.makeText(ChatHistoryActivity.this,
                                "服务器错误: " + response.code(), Toast.LENGTH_SHORT).show();
                        updateEmptyState();
                    }
                });
            }
        });
    }

    private void parseChatHistory(String responseBody) throws JSONException {
        // Expects a JSON object whose "data" is an array of message objects; a missing or null
        // "data" takes the else branch and empties the list. A body that is not an object, or a
        // "data" that is not an array, throws JSONException to the caller.
        JSONObject jsonResponse = new JSONObject(responseBody);
        if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
            JSONArray historyArray = jsonResponse.getJSONArray("data");
            // Cleared only after getJSONArray has succeeded, so a "data" of the wrong type leaves
            // the previous list in place.
            chatMessages.clear();

            for (int i = 0; i < historyArray.length(); i++) {
                JSONObject messageObj = historyArray.getJSONObject(i);
                // Missing content becomes "" and missing type becomes -1; the check below drops
                // both cases.
                String content = messageObj.optString("content", "");
                int type = messageObj.optInt("type", -1);

                // 处理时间戳，支持两种格式
                String timestamp = "";
                if (messageObj.has("timestamp")) {
                    Object timestampObj = messageObj.get("timestamp");
                    if (timestampObj instanceof String) {
                        // 如果是字符串格式
                        timestamp = (String) timestampObj;
                    } else if (timestampObj instanceof JSONArray) {
                        // 如果是数组格式 [year, month, day, hour, minute, second]
                        JSONArray timestampArray = (JSONArray) timestampObj;
                        // Arrays shorter than six leave the timestamp empty; for example [1, 2, 3,
                        // 4, 5, 6] becomes "0001-02-03T04:05:06".
                        if (timestampArray.length() >= 6) {
                            int year = timestampArray.getInt(0);
                            int month = timestampArray.getInt(1);
                            int day = timestampArray.getInt(2);
                            int hour = timestampArray.getInt(3);
                            int minute = timestampArray.getInt(4);
                            int second = timestampArray.getInt(5);

                            // 格式化时间戳
                            timestamp = String.format("%04d-%02d-%02dT%02d:%02d:%02d",
                                    year, month, day, hour, minute, second);
                        }
                    }
                }

                // A type of 0 marks a user message; any other value except -1 is shown as an AI
                // reply.
                if (!content.isEmpty() && type != -1) {
                    chatMessages.add(new ChatMessage(content, type == 0, timestamp));
                }
            }

            adapter.notifyDataSetChanged();
            updateEmptyState();

            // 滚动到底部以显示最新消息
            if (!chatMessages.isEmpty()) {
                // In the reversed layout, position 0 is the bottom row.
                rvChatHistory.scrollToPosition(0);
            }

            Log.d(TAG, "成功加载 " + chatMessages.size() + " 条聊天记录");
        } else {
            Log.d(TAG, "没有聊天记录");
            // Same reset as a successful empty reply, so a day with no records never keeps showing
            // the previous day's messages.
            chatMessages.clear();
            adapter.notifyDataSetChanged();
            updateEmptyState();
        }
    }

    private void updateEmptyState() {
        // Called after every outcome (success, parse error, server error, network failure or
        // clear), so visibility always follows the list's current size.
        if (chatMessages.isEmpty()) {
            rvChatHistory.setVisibility(View.GONE);
            llEmptyState.setVisibility(View.VISIBLE);
        } else {
            rvChatHistory.setVisibility(View.VISIBLE);
            llEmptyState.setVisibility(View.GONE);
        }
    }

    // 设置日期筛选
    private void setDateFilter(String filter, TextView selectedTextView) {
        // Only stores the key and restyles the chips; the caller has to trigger the load.
        currentDateFilter = filter;

        // 重置所有按钮样式
        resetFilterButtonStyles();

        // 设置选中按钮样式
        selectedTextView.setTextColor(getResources().getColor(android.R.color.white, null));
        selectedTextView.setBackgroundColor(getResources().getColor(R.color.primary, null));
    }

    // 重置筛选按钮样式
    private void resetFilterButtonStyles() {
        // All eight chips are reset first, so only the one colored afterwards looks selected.
        int textColor = getResources().getColor(R.color.text_primary, null);
        int bgColor = getResources().getColor(R.color.background, null);

        tvFilterToday.setTextColor(textColor);
        tvFilterToday.setBackgroundColor(bgColor);

        tvFilterYesterday.setTextColor(textColor);
        tvFilterYesterday.setBackgroundColor(bgColor);

        tvFilterDayBefore.setTextColor(textColor);
        tvFilterDayBefore.setBackgroundColor(bgColor);

        tvFilter3DaysAgo.setTextColor(textColor);
        tvFilter3DaysAgo.setBackgroundColor(bgColor);

        tvFilter4DaysAgo.setTextColor(textColor);
        tvFilter4DaysAgo.setBackgroundColor(bgColor);

        tvFilter5DaysAgo.setTextColor(textColor);
        tvFilter5DaysAgo.setBackgroundColor(bgColor);

        tvFilter6DaysAgo.setTextColor(textColor);
        tvFilter6DaysAgo.setBackgroundColor(bgColor);

        tvFilter7DaysAgo.setTextColor(textColor);
        tvFilter7DaysAgo.setBackgroundColor(bgColor);
    }

    // 根据日期加载聊天记录
    private void loadChatHistoryByDate() {
        // With no valid id, no request is made; only the placeholder visibility is refreshed.
        if (userId == -1) {
            Log.e(TAG, "用户ID无效");
            updateEmptyState();
            return;
        }

        // Captured now so the callback can tell whether the user switched to another chip before
        // this reply arrived.
        String filter = currentDateFilter;
        // For example, user 42 with filter "3daysAgo" gives BASE_URL +
        // "/api/ai/chat/history/42/date?date=3daysAgo".
        String url = BASE_URL + "/api/ai/chat/history/" + userId + "/date?date=" + currentDateFilter;

        // No method is set, so the OkHttp builder's default GET is used.
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "加载聊天记录失败", e);
                // The callback runs off the main thread, so the toast and view changes are posted
                // to the UI thread.
                runOnUiThread(() -> {
                    Toast.makeText(ChatHistoryActivity.this,
                            "加载聊天记录失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    updateEmptyState();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Read here on the background thread because string() blocks and a body can be
                // consumed only once.
                final String responseBody = response.body().string();
                Log.d(TAG, "聊天记录响应: " + responseBody);

                runOnUiThread(() -> {
                    // Without this check, a slow reply for an earlier chip could overwrite the
                    // list for the chip now selected.
                    if (!filter.equals(currentDateFilter)) return; // 已切换到其他日期
                    // On a non-2xx status, the list keeps its previous contents and only a toast
                    // with the status code is shown.
                    if (response.isSuccessful()) {
                        try {
                            parseChatHistory(responseBody);
                        } catch (JSONException e) {
                            Log.e(TAG, "解析聊天记录失败", e);
                            Toast.makeText(ChatHistoryActivity.this,
                                    "解析聊天记录失败", Toast.LENGTH_SHORT).show();
                            updateEmptyState();
                        }
                    } else {
                        Log.e(TAG, "服务器错误: " + response.code() + ", " + responseBody);
                        Toast.makeText(ChatHistoryActivity.this,
                                "服务器错误: " + response.code(), Toast.LENGTH_SHORT).show();
                        updateEmptyState();
                    }
                });
            }
        });
    }

    // 聊天消息数据类
    public static class ChatMessage {
        private String content;
        /**
         * True only when the server's type was 0.
         */
        private boolean isUser;
        /**
         * Either the server's string as given, the "yyyy-MM-ddTHH:mm:ss" form built from an array,
         * or "" when neither was present.
         */
        private String timestamp;

        public ChatMessage(String content, boolean isUser, String timestamp) {
            this.content = content;
            this.isUser = isUser;
            this.timestamp = timestamp;
        }

        public String getContent() { return content; }
        public boolean isUser() { return isUser; }
        public String getTimestamp() { return timestamp; }
    }
}
