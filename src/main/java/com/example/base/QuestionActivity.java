/*
 * Shows the practice questions for one goal, takes the user's answers, and sends them to a backend
 * over HTTP. onCreate reads the stored user id and the goal id from the launching Intent.
 * loadQuestions then fetches the questions, parseAndDisplayQuestions fills questionList, and
 * loadSavedAnswers lays earlier answers over them before the adapter is refreshed. questionList is
 * shared with QuestionAdapter, which writes user answers into the same Question objects, so save
 * and submit read whatever the list holds at click time. Both post the answered questions one at a
 * time through submitQuestionsSequentially, and only submit closes the screen after the last post
 * succeeds.
 */
package com.example.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

public class QuestionActivity extends AppCompatActivity {

    private static final String TAG = "QuestionActivity";

    // UI组件
    private TextView tvGoalTitle;
    private RecyclerView recyclerViewQuestions;
    private MaterialButton btnBack;
    private MaterialButton btnSaveAnswers;
    private MaterialButton btnSubmitAnswers;
    private LinearLayout loadingLayout;
    private TextView tvNoQuestions;

    // 数据
    private QuestionAdapter questionAdapter;
    /**
     * Shared by reference with QuestionAdapter; it is cleared and refilled in place rather than
     * replaced, so the adapter keeps seeing the same list.
     */
    private List<Question> questionList;
    /**
     * -1 marks a missing goal and makes onCreate finish.
     */
    private int goalId;
    private String goalTitle;
    /**
     * -1 means no stored login; loadUserId then starts LoginActivity, and onCreate stops before
     * any view is set up.
     */
    private long userId;
    /**
     * One client is reused for the question, saved-answer and submit requests.
     */
    private OkHttpClient client;
    /**
     * Set once in onCreate, so every answer posted during one visit reports seconds counted from
     * the same moment.
     */
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);

        // 初始化
        client = new OkHttpClient();
        questionList = new ArrayList<>();

        // 获取用户ID
        loadUserId();
        // loadUserId has already called finish() in this case; returning keeps the rest of setup
        // from running on a closing activity.
        if (userId == -1) return;

        // 获取传递的参数
        Intent intent = getIntent();
        // The goal id may arrive as a long or an int extra: the int lookup supplies the default
        // for the long lookup, so either form is read, and -1 results only when neither is
        // present. The long is then narrowed to int.
        goalId = (int) intent.getLongExtra("goalId", intent.getIntExtra("goalId", -1));
        goalTitle = intent.getStringExtra("goalTitle");

        if (goalId == -1) {
            Toast.makeText(this, "目标信息获取失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 记录开始时间（用于计算答题时长）
        startTime = System.currentTimeMillis();

        // 初始化视图
        initViews();

        // 设置RecyclerView
        setupRecyclerView();

        // 加载题目
        loadQuestions();
    }

    /**
     * Reads the login data from the private "user_prefs" preferences; only user_id affects control
     * flow, while the login flag and name are only logged.
     */
    private void loadUserId(){
        // 从SharedPreferences获取用户信息
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        userId = prefs.getLong("user_id", -1L);
        boolean isLoggedIn = prefs.getBoolean("is_logged_in", false);
        String username = prefs.getString("username", "");

        Log.d(TAG, "获取用户ID: " + userId);
        Log.d(TAG, "登录状态: " + isLoggedIn);
        Log.d(TAG, "用户名: " + username);

        if (userId == -1) {
            Log.e(TAG, "未找到用户ID，可能未登录");
            Toast.makeText(this, "请先登录", Toast.LENGTH_LONG).show();

            // 跳转到登录页面
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
            finish();
        }
    }


    /**
     * Must run after goalTitle is read, since the header text comes from it; a null or empty title
     * falls back to a generic label.
     */
    private void initViews() {
        // 初始化视图

        tvGoalTitle = findViewById(R.id.tv_goal_title);
        recyclerViewQuestions = findViewById(R.id.recycler_view_questions);
        btnBack = findViewById(R.id.btn_back);
        btnSaveAnswers = findViewById(R.id.btn_save_answers);
        btnSubmitAnswers = findViewById(R.id.btn_submit_answers);
        loadingLayout = findViewById(R.id.loading_layout);
        tvNoQuestions = findViewById(R.id.tv_no_questions);

        // 设置标题
        if (goalTitle != null && !goalTitle.isEmpty()) {
            tvGoalTitle.setText(goalTitle);
        } else {
            tvGoalTitle.setText("学习目标");
        }

        // 设置点击监听
        btnBack.setOnClickListener(v -> finish());
        btnSaveAnswers.setOnClickListener(v -> saveAnswers());
        btnSubmitAnswers.setOnClickListener(v -> submitAnswers());
    }

    /**
     * The adapter holds questionList itself, so later changes to the list appear once a notify
     * call is made.
     */
    private void setupRecyclerView() {
        questionAdapter = new QuestionAdapter(questionList, this);
        recyclerViewQuestions.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewQuestions.setAdapter(questionAdapter);
    }

    /**
     * Fetches the goal's questions asynchronously; OkHttp runs the callbacks on a background
     * thread, so every view change is posted back with runOnUiThread.
     */
    private void loadQuestions() {
        showLoading(true);

        String url = "http://203.0.113.10:8080/api/ai/questions/" + goalId;
        Log.d(TAG, "加载题目URL: " + url);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "加载题目失败: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    showLoading(false);
                    Toast.makeText(QuestionActivity.this,
                            "加载题目失败: " + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, off the main thread, because string() does blocking I/O;
                // only the resulting text crosses into the UI lambda.
                String responseData = response.body().string();
                Log.d(TAG, "加载题目响应: " + responseData);

                runOnUiThread(() -> {
                    showLoading(false);
                    if (response.isSuccessful()) {
                        parseAndDisplayQuestions(responseData);
                    } else {
                        Toast.makeText(QuestionActivity.this,
                                "加载题目失败",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Expects a JSON envelope whose code is 200 and whose data is an array of question objects.
     * Questions that fail to parse are dropped, and if none remain the empty-state text is shown.
     * A missing data array or a non-object item throws JSONException, which also shows the empty
     * state.
     */
    private void parseAndDisplayQuestions(String responseData) {
        try {
            JSONObject jsonObject = new JSONObject(responseData);
            int code = jsonObject.optInt("code", -1);

            if (code == 200) {
                JSONArray dataArray = jsonObject.getJSONArray("data");
                questionList.clear();

                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject questionObj = dataArray.getJSONObject(i);
                    Question question = parseQuestion(questionObj);
                    if (question != null) {
                        questionList.add(question);
                    }
                }

                if (questionList.isEmpty()) {
                    showNoQuestions(true);
                } else {
                    // Saved answers are requested only once the list is filled, because
                    // restoreSavedAnswers matches them against these Question objects; the adapter
                    // is notified inside that request's callbacks.
                    showNoQuestions(false);
                    // 加载已保存的答案
                    loadSavedAnswers();
                }

            } else {
                String message = jsonObject.optString("message", "加载题目失败");
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                showNoQuestions(true);
            }
        } catch (JSONException e) {
            Log.e(TAG, "解析题目数据失败: " + e.getMessage(), e);
            Toast.makeText(this, "解析题目数据失败", Toast.LENGTH_SHORT).show();
            showNoQuestions(true);
        }
    }

    /**
     * Missing fields get defaults, and the type defaults to the choice type. Options are read only
     * for that type and only when present and non-null; a non-array options value throws, and the
     * question is skipped by returning null.
     */
    private Question parseQuestion(JSONObject obj) {
        try {
            Question question = new Question();
            question.setDetailId(obj.optLong("detailId", 0));
            question.setGoalId(obj.optLong("goalId", 0));
            question.setSubject(obj.optString("subject", ""));
            question.setContentType(obj.optString("contentType", "选择题"));
            question.setContent(obj.optString("content", ""));
            question.setAnswer(obj.optString("answer", ""));
            question.setDifficulty(obj.optString("difficulty", ""));
            question.setKnowledgePoint(obj.optString("knowledgePoint", ""));
            question.setExplanation(obj.optString("explanation", ""));

            // 处理选项
            if ("选择题".equals(question.getContentType()) &&
                    obj.has("options") && !obj.isNull("options")) {
                JSONArray optionsArray = obj.getJSONArray("options");
                List<String> options = new ArrayList<>();
                for (int i = 0; i < optionsArray.length(); i++) {
                    options.add(optionsArray.getString(i));
                }
                question.setOptions(options);
            }

            return question;
        } catch (JSONException e) {
            Log.e(TAG, "解析单个题目失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Loading and list visibility are set opposite to each other; showNoQuestions also sets the
     * list's visibility, so whichever of the two runs last decides it.
     */
    private void showLoading(boolean show) {
        loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        recyclerViewQuestions.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void showNoQuestions(boolean show) {
        tvNoQuestions.setVisibility(show ? View.VISIBLE : View.GONE);
        recyclerViewQuestions.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Fetches answers this user saved earlier for this goal. The adapter is notified on success,
     * HTTP error and network failure alike, so the parsed questions appear even when there is
     * nothing to restore.
     */
    private void loadSavedAnswers() {
        String url = "http://203.0.113.10:8080/api/user-answers/user/" + userId + "/goal/" + goalId;
        Log.d(TAG, "加载已保存答案URL: " + url);
        Log.d(TAG, "加载用户ID: " + userId + ", 目标ID: " + goalId + " 的答题记录");

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "加载已保存答案失败: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    questionAdapter.notifyDataSetChanged();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData = response.body().string();
                Log.d(TAG, "加载已保存答案响应: " + responseData);

                runOnUiThread(() -> {
                    if (response.isSuccessful()) {
                        restoreSavedAnswers(responseData);
                    } else {
                        Log.w(TAG, "获取已保存答案失败，可能是首次答题");
                    }
                    questionAdapter.notifyDataSetChanged();
                });
            }
        });
    }

    /**
     * Each saved record is matched to a question whose detailId equals its contentId; the first
     * match gets the answer, and records with no match are ignored. For example, a record with
     * contentId 42 fills the question whose detailId is 42. The logged count is the number of
     * records, not of matches.
     */
    private void restoreSavedAnswers(String responseData) {
        try {

            JSONObject jsonObject = new JSONObject(responseData);
            int code = jsonObject.optInt("code", -1);

            if (code == 200) {
                JSONArray dataArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject answerObj = dataArray.getJSONObject(i);
                    long contentId = answerObj.optLong("contentId", 0);
                    String userAnswer = answerObj.optString("userAnswer", "");

                    // 找到对应的题目并设置答案
                    for (Question question : questionList) {
                        if (question.getDetailId() == contentId) {
                            question.setUserAnswer(userAnswer);
                            Log.d(TAG, "恢复题目[" + contentId + "]的答案: " + userAnswer);
                            break;
                        }
                    }
                }
                Log.d(TAG, "成功恢复 " + dataArray.length() + " 个已保存的答案");
            } else {
                Log.w(TAG, "获取已保存答案响应码不正确: " + code);
            }
        } catch (JSONException e) {
            Log.e(TAG, "解析已保存答案数据失败: " + e.getMessage(), e);
        }
    }

    private void saveAnswers() {
        submitAnswersToServer(false);
    }

    /**
     * Any unanswered question brings up a confirmation dialog; confirming submits only the
     * answered questions, and cancelling does nothing.
     */
    private void submitAnswers() {
        // 检查是否有未完成的题目
        List<Question> unfinishedQuestions = new ArrayList<>();
        for (Question question : questionList) {
            if (!question.isAnswered()) {
                unfinishedQuestions.add(question);
            }
        }

        if (!unfinishedQuestions.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("未完全作答，是否提交？")
                    .setPositiveButton("提交", (dialog, which) -> {
                        submitAnswersToServer(true);
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } else {
            submitAnswersToServer(true);
        }
    }

    /**
     * Shared by save (false) and submit (true). Only answered questions are sent; when none are
     * answered it shows a prompt and makes no request.
     */
    private void submitAnswersToServer(boolean isSubmit) {
        // 收集已回答的题目
        List<Question> answeredQuestions = new ArrayList<>();
        for (Question question : questionList) {
            if (question.isAnswered()) {
                answeredQuestions.add(question);
            }
        }

        if (answeredQuestions.isEmpty()) {
            Toast.makeText(this, "请至少回答一道题目", Toast.LENGTH_SHORT).show();
            return;
        }

        showLoading(true);

        // 逐个提交答案
        submitQuestionsSequentially(answeredQuestions, 0, isSubmit);
    }

    /**
     * Posts questions[index] and, after a successful response, calls itself with index + 1 on the
     * UI thread, so posts run strictly one after another. Any failure stops the chain and hides
     * loading, and answers already posted stay posted. For example, three answered questions mean
     * three POSTs, then the call with index 3 shows the success message and, in submit mode,
     * closes the screen.
     */
    private void submitQuestionsSequentially(List<Question> questions, int index, boolean isSubmit) {
        if (index >= questions.size()) {
            // 所有题目提交完成
            showLoading(false);
            Toast.makeText(this,
                    isSubmit ? "答案提交成功" : "答案保存成功",
                    Toast.LENGTH_SHORT).show();

            if (isSubmit) {
                // 提交成功，关闭页面
                finish();
            }
            return;
        }

        Question question = questions.get(index);

        // 构建请求数据
        JSONObject requestData = new JSONObject();
        // Duration is whole seconds since onCreate, truncated by integer division: 125,900 ms
        // gives 125.
        try {
            // 计算答题时长
            int duration = (int) ((System.currentTimeMillis() - startTime) / 1000);

            requestData.put("userId", userId);
            requestData.put("goalId", goalId);
            requestData.put("contentId", question.getDetailId());
            requestData.put("userAnswer", question.getUserAnswer());
            requestData.put("answerDuration", duration);

            Log.d(TAG, "提交答案请求体: " + requestData.toString());
            Log.d(TAG, "提交答案 - 用户ID: " + userId +
                    ", 题目ID: " + question.getDetailId() +
                    ", 答题时长: " + duration + "秒");
        } catch (JSONException e) {
            Log.e(TAG, "构建请求体失败: " + e.getMessage(), e);
            showLoading(false);
            Toast.makeText(this, "提交失败", Toast.LENGTH_SHORT).show();
            return;
        }

        RequestBody body = RequestBody.create(
                requestData.toString(),
                MediaType.parse("application/json; charset=utf-8")
        );

        Request request = new Request.Builder()
                .url("http://203.0.113.10:8080/api/user-answers/submit")
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "提交答案失败: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    showLoading(false);
                    Toast.makeText(QuestionActivity.this,
                            "提交失败: " + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData = response.body().string();
                Log.d(TAG, "提交答案响应: " + responseData);

                runOnUiThread(() -> {
                    // Only the HTTP status decides whether the chain continues; the response body
                    // is logged but not inspected.
                    if (response.isSuccessful()) {
                        // 提交下一个
                        submitQuestionsSequentially(questions, index + 1, isSubmit);
                    } else {
                        showLoading(false);
                        Toast.makeText(QuestionActivity.this,
                                "提交失败",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
