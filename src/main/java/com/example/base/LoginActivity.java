/*
 * Validates the typed username and password and posts them as JSON to the login endpoint. On code
 * 200 it writes user_id, username and is_logged_in to "user_prefs", then opens MainActivity and
 * finishes. The button shows a loading state from the click until the request ends, and
 * resetLoginButton restores it on every path. The HTTP client has 10-second timeouts, and its
 * dispatcher executor is shut down in onDestroy.
 */
package com.example.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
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

public class LoginActivity extends AppCompatActivity {

    private TextInputEditText etUsername, etPassword;
    private MaterialButton btnLogin;
    private TextView tvGoToRegister;

    /**
     * One client per activity. onFailure receives both connection errors and the 10-second
     * timeouts.
     */
    private OkHttpClient httpClient;

    private static final String BASE_URL = "http://203.0.113.10:8080/api";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        tvGoToRegister = findViewById(R.id.tvGoToRegister);

        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();

        btnLogin.setOnClickListener(v -> performLogin());
        // The login screen is not finished here, so when RegisterActivity finishes the user lands
        // back on it.
        tvGoToRegister.setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));
    }

    private void performLogin() {
        String username = etUsername.getText().toString().trim();
        // The password is trimmed too: leading and trailing spaces are removed before sending, and
        // "   " counts as empty.
        String password = etPassword.getText().toString().trim();

        // 验证输入
        if (TextUtils.isEmpty(username)) {
            // Returns at the first empty field, so with both fields empty only the username shows
            // an error on that click.
            etUsername.setError(getString(R.string.field_required));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            etPassword.setError(getString(R.string.field_required));
            return;
        }

        // 显示加载状态
        btnLogin.setEnabled(false);
        // Literal loading text. resetLoginButton puts back R.string.login_button.
        btnLogin.setText("登录中...");

        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("username", username);
            requestJson.put("password", password);
        } catch (JSONException e) {
            // The button was already disabled above, so it must be restored before this early
            // return.
            resetLoginButton();
            showToast("数据格式错误");
            return;
        }

        Request request = new Request.Builder()
                .url(BASE_URL + "/users/login")
                .post(RequestBody.create(requestJson.toString(), JSON))
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                android.util.Log.e("LoginActivity", "登录请求失败", e);
                runOnUiThread(() -> {
                    resetLoginButton();
                    showToast(getString(R.string.network_error));
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read on OkHttp's thread; only the String is passed to the main thread.
                String responseBody = response.body().string();
                runOnUiThread(() -> {
                    // Reset before parsing, so the button is usable again whether login succeeds,
                    // is refused or cannot be parsed.
                    resetLoginButton();
                    try {
                        JSONObject responseJson = new JSONObject(responseBody);
                        if (responseJson.getInt("code") == 200) {
                            JSONObject data = responseJson.getJSONObject("data");
                            // 保存登录信息
                            SharedPreferences.Editor editor = getSharedPreferences("user_prefs", MODE_PRIVATE).edit();
                            // If "userId" is missing, getLong throws and apply() is never reached,
                            // so nothing is saved and the login_failed toast appears.
                            editor.putLong("user_id", data.getLong("userId"));
                            // Falls back to the typed username when the response has none.
                            editor.putString("username", data.optString("username", username));
                            editor.putBoolean("is_logged_in", true);
                            // apply() writes in the background, but the in-memory values are
                            // updated at once, so MainActivity reads them straight away.
                            editor.apply();

                            showToast(getString(R.string.login_success));
                            // Started before finish() so the login screen drops out of the back
                            // stack.
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            finish();
                        } else {
                            // For example, a wrong password shows the server's refusal text
                            // instead of the generic login_failed string.
                            showToast(responseJson.optString("message", getString(R.string.login_failed)));
                        }
                    } catch (JSONException e) {
                        android.util.Log.e("LoginActivity", "解析登录响应JSON失败", e);
                        showToast(getString(R.string.login_failed));
                    }
                });
            }
        });
    }

    private void resetLoginButton() {
        btnLogin.setEnabled(true);
        btnLogin.setText(getString(R.string.login_button));
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (httpClient != null) {
            // Stops the dispatcher's threads from taking new calls. The null check covers an
            // onDestroy reached before onCreate built the client.
            httpClient.dispatcher().executorService().shutdown();
        }
    }
}
