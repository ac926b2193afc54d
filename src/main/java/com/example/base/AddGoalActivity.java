/*
 * Collects a practice goal from a form, saves it to the backend, then asks the server to generate
 * questions for that new goal and deletes the goal again if no usable questions come back.
 * onCreate builds the HTTP client, binds the views, fills the spinners and attaches listeners; the
 * save button starts the chain saveGoal → saveGoalToServer → callCozeWorkflowAPI → optionally
 * handleInvalidQuestions → deleteGoalFromServer. showLoading is called once before the first
 * request, and the end points of the chain call hideLoading, finish the activity, or both. Each
 * request is enqueued asynchronously, and its callback posts UI work back through runOnUiThread.
 */
package com.example.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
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

public class AddGoalActivity extends AppCompatActivity {

    /**
     * Shared tag for every Log call here, so the whole save, generate and delete chain can be
     * filtered together in logcat.
     */
    private static final String TAG = "AddGoalActivity";

    // 服务器配置
    private static final String API_BASE_URL = "http://203.0.113.10:8080/api";
    /**
     * Media type for both POST bodies; the builders also add an explicit Content-Type header.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    // UI组件
    private ImageButton btnBack;
    private Spinner spinnerGoalType;
    private EditText etGoalDescription;
    /**
     * Progress is zero-based, and both the label listener and saveGoal add one, so progress 0
     * means 1 question and progress 9 means 10.
     */
    private SeekBar seekBarQuestionCount;
    private TextView tvQuestionCount;
    /**
     * Its checked state decides whether the time inputs are shown and whether estimatedTime is
     * validated and sent at all.
     */
    private Switch switchTiming;
    private EditText etEstimatedTime;
    private Spinner spinnerTimeUnit;
    private LinearLayout layoutTimeLimit;
    private RadioGroup radioGroupDifficulty;
    private Button btnCancel, btnSave;
    /**
     * Covers the screen while the request chain runs; showLoading and hideLoading toggle it
     * together with the two bottom buttons.
     */
    private FrameLayout loadingOverlay;



    // OkHttp客户端
    private OkHttpClient client;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_goal);

        // 初始化OkHttp客户端（不设置总的timeout，分别设置各阶段超时）
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)  // 连接超时10秒
                .writeTimeout(10, TimeUnit.SECONDS)    // 写入超时10秒
                .readTimeout(30, TimeUnit.SECONDS)     // 读取超时30秒
                .build();

        // The order matters because setupSpinners and setupListeners dereference the fields
        // without null checks. The client above sets only per-phase timeouts, so a slow reply can
        // hold the read for up to 30 seconds before onFailure fires.
        initViews();
        setupSpinners();
        setupListeners();
    }

    /**
     * Binds each field from activity_add_goal; note that switchTiming and etEstimatedTime map to
     * the ids switchTimed and etTimeLimit.
     */
    private void initViews() {
        // 基本信息
        btnBack = findViewById(R.id.btnBack);


        // 题型选择
        spinnerGoalType = findViewById(R.id.spinnerGoalType);

        // 基本信息
        etGoalDescription = findViewById(R.id.etGoalDescription);

        // 题目设置
        seekBarQuestionCount = findViewById(R.id.seekBarQuestionCount);
        tvQuestionCount = findViewById(R.id.tvQuestionCount);

        // 计时设置
        switchTiming = findViewById(R.id.switchTimed);
        etEstimatedTime = findViewById(R.id.etTimeLimit);
        spinnerTimeUnit = findViewById(R.id.spinnerTimeUnit);
        // Toggled together with the time field and unit spinner by the switch listener.
        layoutTimeLimit = findViewById(R.id.layoutTimeLimit);

        // 难度设置
        radioGroupDifficulty = findViewById(R.id.radioGroupDifficulty);

        // 底部按钮
        btnCancel = findViewById(R.id.btnCancel);
        btnSave = findViewById(R.id.btnSave);

        // 加载遮罩
        loadingOverlay = findViewById(R.id.loadingOverlay);


    }

    /**
     * The unit labels here must match the literal "小时" that saveGoalToServer compares against to
     * decide whether to convert hours to minutes.
     */
    private void setupSpinners() {
        // 设置题型选项

        updateGoalTypeSpinner(0);

        // 设置时间单位Spinner
        String[] timeUnits = {"分钟", "小时"};
        // Index 0 is minutes, so the unit is minutes unless the user changes it.
        ArrayAdapter<String> timeUnitAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, timeUnits);
        timeUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTimeUnit.setAdapter(timeUnitAdapter);

    }


    /**
     * Back and cancel both close the activity without saving; only the save button starts the
     * request chain.
     */
    private void setupListeners() {

        // 返回按钮
        btnBack.setOnClickListener(v -> finish());


        // 题目数量滑动条
        seekBarQuestionCount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows progress plus one so the label matches the count saveGoal sends; it
                // updates only on change, so the layout supplies the initial text.
                tvQuestionCount.setText(String.valueOf(progress + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // 计时开关
        switchTiming.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // All three views share one rule, and GONE frees their space. Turning timing off keeps
            // any typed time, but saveGoal ignores it while unchecked.
            etEstimatedTime.setVisibility(isChecked ? android.view.View.VISIBLE : android.view.View.GONE);
            spinnerTimeUnit.setVisibility(isChecked ? android.view.View.VISIBLE : android.view.View.GONE);
            layoutTimeLimit.setVisibility(isChecked ? android.view.View.VISIBLE : android.view.View.GONE);
        });

        // 取消按钮
        btnCancel.setOnClickListener(v -> finish());

        // 保存按钮
        btnSave.setOnClickListener(v -> saveGoal());
    }


    /**
     * Position 0 is a placeholder that saveGoal rejects, so only the two real types can be
     * submitted.
     */
    private void updateGoalTypeSpinner(int grade) {
        List<String> allGoals = new ArrayList<>();


        // 添加提示选项
        allGoals.add("请选择题型");

        // The selected label itself is sent as goalType and later as type, so these strings are
        // exactly what the server receives.
        allGoals.addAll(Arrays.asList("选择题", "填空题"));


        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, allGoals);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGoalType.setAdapter(adapter);
    }

    /**
     * 显示加载动画
     */
    private void showLoading() {
        // 显示全屏加载遮罩
        if (loadingOverlay != null) {
            // Hiding cancel and save while the overlay shows keeps save from being tapped again
            // during the chain; the null checks let it run even if a view is missing from the
            // layout.
            loadingOverlay.setVisibility(android.view.View.VISIBLE);
        }

        // 隐藏按钮
        if (btnCancel != null) {
            btnCancel.setVisibility(android.view.View.GONE);
        }
        if (btnSave != null) {
            btnSave.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * 隐藏加载动画
     */
    private void hideLoading() {
        // 隐藏加载遮罩
        if (loadingOverlay != null) {
            // Restores both buttons so the user can retry; callers run it before an error toast on
            // paths that leave the form open.
            loadingOverlay.setVisibility(android.view.View.GONE);
        }

        // 恢复按钮
        if (btnCancel != null) {
            btnCancel.setVisibility(android.view.View.VISIBLE);
        }
        if (btnSave != null) {
            btnSave.setVisibility(android.view.View.VISIBLE);
        }
    }



    /**
     * Reads every value first, then checks type, description, difficulty and time in that order.
     * The first failing check toasts and returns before showLoading, so no request is sent and the
     * buttons stay visible.
     */
    private void saveGoal() {
        // 获取表单数据
        String goalType = spinnerGoalType.getSelectedItem().toString();
        String description = etGoalDescription.getText().toString().trim();
        // Same offset as the label, so the smallest count sent is 1.
        int questionCount = seekBarQuestionCount.getProgress() + 1;
        boolean isTimed = switchTiming.isChecked();
        String estimatedTime = etEstimatedTime.getText().toString().trim();
        // Read even when timing is off; it is only used when isTimed is true.
        String timeUnit = spinnerTimeUnit.getSelectedItem().toString();

        // 获取难度
        String difficulty = "";
        // -1 means no button is checked; otherwise the checked button's label text becomes the
        // difficulty sent to the server.
        int selectedId = radioGroupDifficulty.getCheckedRadioButtonId();
        if (selectedId != -1) {
            RadioButton radioButton = findViewById(selectedId);
            difficulty = radioButton.getText().toString();
        }

        // 验证输入
        if ("请选择题型".equals(goalType)) {
            Toast.makeText(this, "请选择题型", Toast.LENGTH_SHORT).show();
            return;
        }

        if (description.isEmpty()) {
            Toast.makeText(this, "请输入目标描述", Toast.LENGTH_SHORT).show();
            return;
        }

        if (difficulty.isEmpty()) {
            Toast.makeText(this, "请选择难度级别", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only emptiness is checked here; text that isn't an integer fails later in
        // Integer.parseInt and lands in the NumberFormatException handler of saveGoalToServer.
        if (isTimed && estimatedTime.isEmpty()) {
            Toast.makeText(this, "请输入预计用时", Toast.LENGTH_SHORT).show();
            return;
        }

        // 显示加载动画
        showLoading();

        // 保存到服务器
        saveGoalToServer(goalType, description, difficulty, questionCount, estimatedTime, timeUnit, isTimed);
    }

    private void saveGoalToServer(String goalType, String description, String difficulty, int questionCount,
                                  String estimatedTime, String timeUnit, boolean isTimed) {
        // Everything up to enqueue runs synchronously on the UI thread, so the catch blocks below
        // only cover building the request. On a 2xx reply the goal id is handed to
        // callCozeWorkflowAPI with the loading overlay still visible; otherwise loading is hidden
        // and an error is shown.
        try {
            // 获取用户ID
            SharedPreferences prefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
            // A missing user_id reads as the default 0, which is treated as logged out; nothing is
            // sent.
            long userId = prefs.getLong("user_id", 0);

            if (userId == 0) {
                hideLoading();
                Toast.makeText(this, "用户未登录，请重新登录", Toast.LENGTH_SHORT).show();
                return;
            }

            // 构建JSON数据
            JSONObject json = new JSONObject();
            json.put("userId", userId);
            json.put("goalType", goalType); // "选择题"或"填空题"
            json.put("goalContent", description); // 目标描述
            json.put("difficulty", difficulty); // 难度级别
            json.put("totalQuantity", questionCount); // 题目数量

            // 处理预计用时（转换为分钟）
            if (isTimed && !estimatedTime.isEmpty()) {
                // Example: "2" with 小时 becomes 120 minutes, while "45" with 分钟 stays 45. When
                // timing is off, the estimatedTime key is left out of the body entirely.
                int estimatedMinutes = Integer.parseInt(estimatedTime);
                if ("小时".equals(timeUnit)) {
                    estimatedMinutes = estimatedMinutes * 60; // 小时转分钟
                }
                json.put("estimatedTime", estimatedMinutes);
            }

            // 构建请求URL
            String url = API_BASE_URL + "/goals";
            Log.d(TAG, "准备发送请求到: " + url);
            // startTime is put into the JSON after this log call, so the logged body lacks it
            // while the sent body has it.
            Log.d(TAG, "请求体: " + json.toString());

            // 添加开始时间（当前时间）
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            // Local time with no zone offset, e.g. "2024-01-01T09:30:00" style, formatted with the
            // device default locale.
            String startTime = sdf.format(new Date());
            json.put("startTime", startTime);

            // 构建请求
            RequestBody body = RequestBody.create(json.toString(), JSON);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .build();

            // 异步执行请求
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "网络请求失败", e);
                    Log.e(TAG, "请求URL: " + call.request().url());

                    // Loading is hidden only on this failure path and the non-2xx path; a
                    // successful save keeps it up for the generation request.
                    runOnUiThread(() -> {
                        hideLoading(); // 隐藏加载动画
                        Toast.makeText(AddGoalActivity.this, "保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseBody = "";
                    // The body is read here on the callback thread because string() reads from the
                    // network. A read error leaves responseBody empty, which later makes JSON
                    // parsing fail.
                    try {
                        if (response.body() != null) {
                            responseBody = response.body().string();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "读取响应体失败", e);
                    }

                    final String finalResponseBody = responseBody;
                    final int responseCode = response.code();
                    Log.d(TAG, "响应状态码: " + responseCode);
                    Log.d(TAG, "响应消息: " + response.message());
                    Log.d(TAG, "响应体: " + finalResponseBody);

                    runOnUiThread(() -> {
                        // isSuccessful means a 2xx status code.
                        if (response.isSuccessful()) {
                            try {
                                // 解析响应获取goalId
                                JSONObject responseJson = new JSONObject(finalResponseBody);
                                // If data or goalId is absent, goalId stays 0, and that 0 is still
                                // passed to the generation request.
                                JSONObject dataObj = responseJson.optJSONObject("data");
                                long goalId = 0;
                                if (dataObj != null) {
                                    goalId = dataObj.optLong("goalId", 0);
                                }

                                Log.d(TAG, "解析到的goalId: " + goalId);

                                // The overlay is left visible; callCozeWorkflowAPI's outcomes hide
                                // it or finish the activity.
                                Toast.makeText(AddGoalActivity.this, "目标保存成功！", Toast.LENGTH_SHORT).show();


                                // 调用Coze工作流生成题目
                                callCozeWorkflowAPI(goalId, goalType, description, difficulty, questionCount);


                            } catch (JSONException e) {
                                Log.e(TAG, "解析响应JSON失败", e);
                                // 即使解析失败，也提示保存成功并返回
                                Toast.makeText(AddGoalActivity.this, "目标保存成功！", Toast.LENGTH_SHORT).show();


                                // 返回目标页面
                                finish();
                            }
                        } else {
                            // 错误处理
                            hideLoading();
                            // Example: status 500 with body "err" gives "保存失败：服务器错误 (500)", a
                            // newline and "err", shown as a long toast.
                            String errorMsg = "保存失败：服务器错误 (" + responseCode + ")";
                            if (!finalResponseBody.isEmpty()) {
                                errorMsg += "\n" + finalResponseBody;
                            }
                            Toast.makeText(AddGoalActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                        }
                    });

                    // The body was already copied into finalResponseBody, so closing here doesn't
                    // affect the posted lambda, which reads only the status.
                    response.close(); // 及时关闭响应
                }
            });

        } catch (JSONException e) {
            Log.e(TAG, "JSON构建失败", e);
            hideLoading();
            Toast.makeText(this, "数据格式错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (NumberFormatException e) {
            // Only Integer.parseInt of the estimated time can raise this.
            Log.e(TAG, "数字格式转换失败", e);
            hideLoading();
            Toast.makeText(this, "时间格式错误", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "保存目标时发生未知错误", e);
            hideLoading();
            Toast.makeText(this, "保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }




    /**
     * Posts the new goal id and form values to the generation endpoint, sending the description as
     * knowledgePoint. A 2xx reply with success true and a non-empty questions array hides loading
     * and finishes; any other reply, including bad JSON or a non-2xx status, deletes the goal
     * through handleInvalidQuestions; a network failure finishes without deleting.
     */
    private void callCozeWorkflowAPI(long goalId, String goalType, String knowledgePoint,
                                     String difficulty, int questionCount) {
        try {
            // 获取用户ID
            SharedPreferences prefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
            // Reads the id again instead of taking it as a parameter; there is no zero check here
            // because saveGoalToServer already returned on 0.
            long userId = prefs.getLong("user_id", 0);

            // 只发送题目生成请求（不删除目标）
            JSONObject json = new JSONObject();
            json.put("userId", userId);
            json.put("goalId", goalId); // 传递刚保存的目标ID
            json.put("difficulty", difficulty);
            json.put("type", goalType);
            json.put("totalQuantity", questionCount);
            json.put("knowledgePoint", knowledgePoint);

            // 构建请求URL（使用生成题目的端点）
            String url = API_BASE_URL + "/coze/generate-questions";
            Log.d(TAG, "准备调用Coze工作流API: " + url);
            Log.d(TAG, "Coze请求体: " + json.toString());

            // 构建请求
            RequestBody body = RequestBody.create(json.toString(), JSON);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .build();

            // 异步执行请求
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "Coze工作流API调用失败", e);
                    // The activity closes without a delete request, so the saved goal stays on the
                    // server.
                    runOnUiThread(() -> {
                        hideLoading();
                        Toast.makeText(AddGoalActivity.this, "题目生成失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();

                        // 失败后返回目标页面
                        finish();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseBody = "";
                    try {
                        if (response.body() != null) {
                            responseBody = response.body().string();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "读取Coze响应体失败", e);
                    }

                    final String finalResponseBody = responseBody;
                    final int responseCode = response.code();
                    Log.d(TAG, "Coze响应状态码: " + responseCode);
                    Log.d(TAG, "Coze响应体: " + finalResponseBody);

                    runOnUiThread(() -> {
                        if (response.isSuccessful()) {
                            try {
                                JSONObject responseJson = new JSONObject(finalResponseBody);
                                // A missing success key counts as false and leads to deletion.
                                boolean success = responseJson.optBoolean("success", false);

                                if (success) {
                                    // 题目生成成功，检查数量
                                    JSONArray questions = responseJson.optJSONArray("questions");
                                    // A missing or non-array questions value counts as 0, so a
                                    // reply of just {"success":true} still deletes the goal.
                                    int actualCount = (questions != null) ? questions.length() : 0;

                                    // 检查题目数量
                                    if (actualCount == 0) {
                                        // 删除刚创建的目标
                                        handleInvalidQuestions(goalId);


                                        return;
                                    }

                                    // 题目生成成功且有效
                                    hideLoading();
                                    // The count is only compared with zero, never with the
                                    // requested total; 3 questions returned for 10 requested still
                                    // reports "已生成3道题目".
                                    Toast.makeText(AddGoalActivity.this, "目标保存成功！已生成" + actualCount + "道题目", Toast.LENGTH_LONG).show();

                                    finish();
                                } else {
                                    // 题目生成失败，删除目标
                                    handleInvalidQuestions(goalId);
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "解析Coze响应JSON失败", e);
                                handleInvalidQuestions(goalId);
                            }
                        } else {
                            // API调用失败，删除目标
                            handleInvalidQuestions(goalId);
                        }
                    });

                    response.close();
                }
            });

        } catch (JSONException e) {
            // These handlers run synchronously on the UI thread and finish without hideLoading;
            // the saved goal is not deleted.
            Log.e(TAG, "构建Coze请求JSON失败", e);
            Toast.makeText(this, "题目生成请求格式错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();

            finish();
        } catch (Exception e) {
            Log.e(TAG, "调用Coze工作流API时发生未知错误", e);
            Toast.makeText(this, "题目生成失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();

            finish();
        }
    }

    /**
     * 处理无效题目：删除目标并提示用户重新输入
     */
    private void handleInvalidQuestions(long goalId) {
        // 删除刚创建的目标
        deleteGoalFromServer(goalId);
    }

    /**
     * 从服务器删除目标
     */
    private void deleteGoalFromServer(long goalId) {
        // Sends DELETE to /goals/{id}, e.g. id 42 gives /goals/42 and a missing id gives /goals/0.
        // Every outcome shows the same message and hides loading, leaving the form filled in for
        // another attempt; only the log tells success from failure.
        try {
            Log.d(TAG, "准备删除目标: " + goalId);

            String url = API_BASE_URL + "/goals/" + goalId;

            Request request = new Request.Builder()
                    .url(url)
                    .delete()
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "删除目标失败", e);
                    // The same message appears even though the goal may still exist on the server.
                    runOnUiThread(() -> {
                        hideLoading();
                        Toast.makeText(AddGoalActivity.this, "输入不合规，请重新输入", Toast.LENGTH_LONG).show();

                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Only the status code is used; the body is never read before close.
                    Log.d(TAG, "删除目标响应状态码: " + response.code());
                    runOnUiThread(() -> {
                        hideLoading();
                        if (response.isSuccessful()) {
                            Log.d(TAG, "目标删除成功: " + goalId);
                            Toast.makeText(AddGoalActivity.this, "输入不合规，请重新输入", Toast.LENGTH_LONG).show();

                        } else {
                            Log.w(TAG, "删除目标失败，状态码: " + response.code());
                            Toast.makeText(AddGoalActivity.this, "输入不合规，请重新输入", Toast.LENGTH_LONG).show();

                        }
                    });
                    response.close();
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "删除目标时发生错误", e);
            // Callers reach this method only from runOnUiThread lambdas, where runOnUiThread runs
            // the action at once.
            runOnUiThread(() -> {
                hideLoading();
                Toast.makeText(AddGoalActivity.this, "输入不合规，请重新输入", Toast.LENGTH_LONG).show();

            });

        }
    }


}
