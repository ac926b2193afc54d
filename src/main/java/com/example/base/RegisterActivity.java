/*
 * Registers a new account from a username, password and optional grade, then closes the screen on
 * success. onCreate binds the views, builds one OkHttpClient with ten-second timeouts, fills the
 * grade dropdown from GRADES and wires the two click handlers. performRegister validates input on
 * the main thread, disables the button and posts a JSON body asynchronously. The OkHttp callback
 * then hops back with runOnUiThread to restore the button and act on the server's "code" field.
 * onDestroy shuts down the client's executor.
 */
package com.example.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    private TextInputEditText etUsername, etPassword;
    private AutoCompleteTextView etGrade;
    private MaterialButton btnRegister;
    private TextView tvGoToLogin;

    /**
     * A single client per activity instance, created in initHttpClient; onDestroy shuts down its
     * executor, so it is not meant to be used after destruction.
     */
    private OkHttpClient httpClient;

    private static final String BASE_URL = "http://203.0.113.10:8080/api";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    // 年级数据
    static final String[] GRADES = {
            "小一", "小二", "小三", "小四", "小五", "小六",
            "初一", "初二", "初三",
            "高一", "高二", "高三",
            "大一", "大二", "大三", "大四"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        
        // initViews must run before setupGradeDropdown and setClickListeners, because both
        // dereference the view fields it assigns.
        initViews();
        initHttpClient();
        setupGradeDropdown();
        setClickListeners();
    }
    
    private void initViews() {
        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        etGrade = findViewById(R.id.etGrade);
        btnRegister = findViewById(R.id.btnRegister);
        tvGoToLogin = findViewById(R.id.tvGoToLogin);
    }
    
    private void initHttpClient() {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
    }
    
    private void setupGradeDropdown() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_dropdown_item_1line,
                GRADES
        );
        // The adapter only offers suggestions; the field still accepts any typed text, so the
        // grade sent may be a value outside GRADES, or empty.
        etGrade.setAdapter(adapter);
    }
    
    private void setClickListeners() {
        btnRegister.setOnClickListener(v -> performRegister());
        tvGoToLogin.setOnClickListener(v -> goToLogin());
    }
    
    private void performRegister() {
        // Checks run in order and stop at the first failure, so only one field shows an error at a
        // time. Lengths are measured after trim, so "  ab  " counts as 2 characters and fails the
        // username check.
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        String grade = etGrade.getText().toString().trim();

        // 验证输入
        if (TextUtils.isEmpty(username)) {
            etUsername.setError(getString(R.string.field_required));
            return;
        }
        if (username.length() < 3) {
            etUsername.setError("用户名至少3个字符");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            etPassword.setError(getString(R.string.field_required));
            return;
        }
        if (password.length() < 6) {
            etPassword.setError("密码至少6个字符");
            return;
        }
        
        // 显示加载状态
        btnRegister.setEnabled(false);
        // Disabling the button together with the text change blocks a second tap from sending a
        // duplicate request; the JSON-error, failure and response paths below call
        // resetRegisterButton to undo it.
        btnRegister.setText("注册中...");
        
        // 构建请求JSON
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("username", username);
            requestJson.put("password", password);
            // 年级为空时不发送该字段
            if (!TextUtils.isEmpty(grade)) {
                requestJson.put("grade", grade);
            }
        } catch (JSONException e) {
            // The button was already disabled above, so it is restored before returning.
            e.printStackTrace();
            resetRegisterButton();
            showToast("数据格式错误");
            return;
        }
        
        // 记录请求信息
        android.util.Log.d("RegisterActivity", "准备发送注册请求到: " + BASE_URL + "/users/register");
        
        // 创建请求
        RequestBody body = RequestBody.create(requestJson.toString(), JSON);
        // The same string, BASE_URL plus "/users/register", is both logged and used as the request
        // URL.
        Request request = new Request.Builder()
                .url(BASE_URL + "/users/register")
                .post(body)
                .build();
        
        // 异步执行请求
        httpClient.newCall(request).enqueue(new Callback() {
            // OkHttp invokes both callbacks on a background thread, so every UI change is wrapped
            // in runOnUiThread.
            @Override
            public void onFailure(Call call, IOException e) {
                android.util.Log.e("RegisterActivity", "注册请求失败", e);
                android.util.Log.e("RegisterActivity", "请求URL: " + call.request().url());
                runOnUiThread(() -> {
                    resetRegisterButton();
                    showToast(getString(R.string.network_error));
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, off the main thread, because string() performs blocking
                // I/O and consumes the body; the lambda captures the resulting String instead.
                String responseBody = response.body().string();
                android.util.Log.d("RegisterActivity", "注册响应状态码: " + response.code());
                android.util.Log.d("RegisterActivity", "注册响应消息: " + response.message());
                android.util.Log.d("RegisterActivity", "注册响应体: " + responseBody);
                runOnUiThread(() -> {
                    resetRegisterButton();
                    
                    try {
                        // Success depends on the JSON "code" field, not the HTTP status. For
                        // example, HTTP 200 with code 409 shows the server's message. A non-JSON
                        // body, or one without "code", lands in the catch and shows
                        // register_failed.
                        JSONObject responseJson = new JSONObject(responseBody);
                        int code = responseJson.getInt("code");
                        // If the server sends no "message", the register_failed string is used as
                        // the fallback toast text.
                        String message = responseJson.optString("message", getString(R.string.register_failed));
                        
                        if (code == 200) {
                            // 注册成功
                            showToast(getString(R.string.register_success));

                            // 返回登录页面
                            finish();
                        } else {
                            // 注册失败
                            showToast(message);
                        }
                        
                    } catch (JSONException e) {
                        android.util.Log.e("RegisterActivity", "解析注册响应JSON失败", e);
                        showToast(getString(R.string.register_failed));
                    }
                });
            }
        });
    }
    
    private void resetRegisterButton() {
        btnRegister.setEnabled(true);
        // The label comes back from the string resource, replacing the in-progress text set before
        // the request.
        btnRegister.setText(getString(R.string.register_button));
    }
    
    private void goToLogin() {
        // This only closes this activity, returning to whatever screen started it; no result is
        // passed back.
        finish(); // 返回登录页面
    }
    
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 关闭网络请求线程池
        if (httpClient != null) {
            // shutdown() stops the dispatcher's thread pool from taking new work, while
            // already-submitted tasks are still allowed to finish.
            httpClient.dispatcher().executorService().shutdown();
        }
    }
}
