/*
 * Loads the signed-in user's profile, lets the user edit the username and grade, and sends the
 * edit back. The user id comes from the "user_prefs" key "user_id", and both requests go to
 * "/users/" plus that id: a GET when the screen opens and a PUT on save. Each OkHttp callback
 * reads the body on its worker thread and then posts the view work to the main thread. A
 * successful save also caches the new username in the same preferences, reports RESULT_OK and
 * closes the screen. Cancel closes it with no result set.
 */
package com.example.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑个人资料：修改用户名和年级
 */
public class EditProfileActivity extends AppCompatActivity {

    /**
     * Both requests build their URL from this base as "/users/" plus userId.
     */
    private static final String BASE_URL = "http://203.0.113.10:8080/api";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private TextInputEditText etUsername;
    private AutoCompleteTextView actvGrade;
    private MaterialButton btnSave;

    private OkHttpClient httpClient;
    /**
     * Read once in onCreate. It is -1 when no "user_id" is stored, and the number goes into the
     * URL unchanged.
     */
    private long userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        etUsername = findViewById(R.id.etUsername);
        actvGrade = findViewById(R.id.actvGrade);
        btnSave = findViewById(R.id.btnSave);
        // The dropdown offers RegisterActivity.GRADES, but saveProfile sends whatever text the
        // field holds, so a typed grade that is not in the list is sent as typed.
        actvGrade.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, RegisterActivity.GRADES));

        httpClient = new OkHttpClient();
        userId = getSharedPreferences("user_prefs", MODE_PRIVATE).getLong("user_id", -1);

        findViewById(R.id.btnCancel).setOnClickListener(v -> finish());
        btnSave.setOnClickListener(v -> saveProfile());
        // The load is asynchronous, so the fields stay empty until the response arrives. A save
        // pressed before then sends whatever is in them.
        loadUserInfo();
    }

    private void loadUserInfo() {
        Request request = new Request.Builder().url(BASE_URL + "/users/" + userId).get().build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> showToast(getString(R.string.network_error)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on OkHttp's thread, and only the resulting String goes to
                // the main thread, which is the only thread that may touch the views.
                String responseBody = response.body().string();
                runOnUiThread(() -> {
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        // The check is on the "code" field inside the JSON body, not on the HTTP
                        // status. A body that is not JSON, or has no "code", throws and reaches
                        // the parse-failure toast.
                        if (json.getInt("code") == 200) {
                            JSONObject data = json.getJSONObject("data");
                            // A key missing from "data" sets the field to "", so it clears any
                            // earlier text.
                            etUsername.setText(data.optString("username", ""));
                            // false: 只填入文本，不弹出下拉列表
                            actvGrade.setText(data.optString("grade", ""), false);
                        } else {
                            // The server's message is shown if present; otherwise the local
                            // fallback text is used.
                            showToast(json.optString("message", "获取用户信息失败"));
                        }
                    } catch (JSONException e) {
                        showToast("解析用户信息失败");
                    }
                });
            }
        });
    }

    private void saveProfile() {
        // Trimmed before the check, so a username of "   " counts as empty and is rejected.
        String username = etUsername.getText().toString().trim();
        // The grade is not validated: an empty field is sent as "grade": "".
        String grade = actvGrade.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            etUsername.setError(getString(R.string.field_required));
            return;
        }

        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("username", username);
            requestJson.put("grade", grade);
        } catch (JSONException e) {
            showToast("数据格式错误");
            return;
        }
        // Disabled before the call is queued so a second tap cannot send a second PUT. Both
        // callbacks turn it back on.
        btnSave.setEnabled(false);

        Request request = new Request.Builder()
                .url(BASE_URL + "/users/" + userId)
                .put(RequestBody.create(requestJson.toString(), JSON))
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    btnSave.setEnabled(true);
                    showToast(getString(R.string.network_error));
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                runOnUiThread(() -> {
                    // Re-enabled before parsing, so a failed save, an error code or an unreadable
                    // body all leave the button usable again.
                    btnSave.setEnabled(true);
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        if (json.getInt("code") == 200) {
                            // Only the username is cached locally, and it is the trimmed value
                            // captured when Save was tapped, not a value the server returns. The
                            // grade is not stored in preferences.
                            getSharedPreferences("user_prefs", MODE_PRIVATE).edit()
                                    .putString("username", username).apply();
                            showToast("资料已保存");
                            // RESULT_OK tells the screen that opened this one that the profile
                            // changed. A cancel calls finish() without setResult.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            showToast(json.optString("message", "保存失败"));
                        }
                    } catch (JSONException e) {
                        showToast("保存失败");
                    }
                });
            }
        });
    }

    /**
     * Short toast on this activity. It is called only from the main thread, either directly or
     * inside runOnUiThread.
     */
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
