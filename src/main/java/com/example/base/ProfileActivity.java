/*
 * Runs the profile screen: it loads the user's details, this week's study statistics, a seven-day
 * bar chart, goal statistics and a group of setting switches from a REST server, and writes
 * setting changes back to it. onCreate applies the saved night mode, inflates the layout, looks up
 * views, builds one shared OkHttp client and then fires the user, stats and settings requests.
 * Those requests run on OkHttp's threads, and results that touch views are posted back through
 * runOnUiThread. Two SharedPreferences files hold the shared state: user_prefs supplies the
 * user_id every request needs, and app_settings keeps night mode, the reminder flag and the
 * reminder time. While server or default values are pushed into the switches, their listeners are
 * detached so that loading sends no PUT and leaves the alarm alone; the listeners are attached
 * again afterwards. The daily reminder is a single exact AlarmManager alarm aimed at
 * StudyReminderReceiver.
 */
package com.example.base;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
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

/**
 * Every server call first reads user_id from user_prefs and returns early when the -1 default
 * comes back, sometimes with a toast. logout clears that file, so no loader sends a request until
 * a new id is stored.
 */
public class ProfileActivity extends AppCompatActivity {
    private static final String TAG = "ProfileActivity";
    /**
     * Root that every endpoint path is appended to: a user id of 42 gives BASE_URL +
     * "/settings/user/42" for settings and BASE_URL + "/study-stats/user/42/current" for the
     * current week. Avatar paths starting with /api/ are resolved against the same host and port
     * in updateUserInfo.
     */
    private static final String BASE_URL = "http://203.0.113.10:8080/api";
    
    // Views
    private TextView tvUsername, tvGrade;
    private ImageView ivAvatar;
    private Button btnEdit, btnLogout;
    /**
     * cardLogout and btnLogout both call logout(), so a tap on either one ends the session.
     */
    private CardView cardLogout;
    
    // Study Stats Views
    private TextView tvWeeklyStudyTime, tvCompletedGoals, tvStreakDays;
    /**
     * Row of per-day columns read by updateBarChart. Child i, up to the first seven, is the column
     * for day i starting on Monday, and the first child of each column is the bar whose height is
     * set.
     */
    private LinearLayout chartContainer;
    // Goal Statistics Views
    private TextView tvTotalGoals, tvCompletedGoalsCount, tvCompletionRate;
    
    // Study Settings Views
    private Switch switchStudyReminder, switchFocusMode, switchDataSync, switchPrivacy;
    private Button btnThemeToggle, btnSelectReminderTime, btnTestReminder;
    private TextView tvThemeStatus;
    /**
     * Shown only while the study reminder switch is on; the switch listener and updateSettingsUI
     * toggle it between VISIBLE and GONE.
     */
    private android.widget.LinearLayout layoutReminderTime;
    
    // OkHttpClient
    private OkHttpClient httpClient;
    
    // Activity Result Launcher
    private ActivityResultLauncher<Intent> editProfileLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything after super.onCreate sits inside one try. Any exception during setup is
        // logged and shown in a toast, and the screen closes instead of staying half-built.
        try {
            // 在setContentView之前初始化夜间模式
            initNightMode();
            
            // initNightMode runs before this call so the views are inflated under the saved day or
            // night mode from the start.
            setContentView(R.layout.activity_profile);

            // initViews comes first because the loaders, listeners and updaters below all read the
            // view fields it fills. initHttpClient must run before the loaders because they use
            // httpClient. The three loaders only enqueue requests, so navigation and listener
            // setup finish before any response is handled.
            initViews();
            initHttpClient();
            initEditProfileLauncher();
            loadUserInfo();
            loadStudyStats();
            loadStudySettings(); // 加载学习设置
            setupBottomNavigation();
            setupClickListeners();
            // setupSettingSwitchListeners already ran inside initStudySettingsViews. Calling it
            // again only replaces each listener with an identical one, because each view holds a
            // single listener of each kind.
            setupSettingSwitchListeners(); // 设置开关监听器

            // 初始化主题UI显示状态
            updateThemeUI();
            // 初始化提醒时间按钮显示
            updateReminderTimeButton();
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error in onCreate: " + e.getMessage(), e);
            android.widget.Toast.makeText(this, "页面加载失败，请重试", 
                android.widget.Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Looks up the header views, then the stats and settings views. setupClickListeners uses
     * btnEdit, btnLogout and cardLogout without null checks, so if one of them is absent,
     * onCreate's catch closes the screen.
     */
    private void initViews() {
        // Basic views
        tvUsername = findViewById(R.id.tvUsername);
        tvGrade = findViewById(R.id.tvGrade);
        ivAvatar = findViewById(R.id.ivAvatar);
        btnEdit = findViewById(R.id.btnEdit);
        btnLogout = findViewById(R.id.btnLogout);
        cardLogout = findViewById(R.id.cardLogout);
        
        // Study Stats views
        initStudyStatsViews();
        
        // Study Settings views
        initStudySettingsViews();
    }
    
    /**
     * The stats views are optional. A missing one only logs a warning, and each method that writes
     * to these views checks for null first.
     */
    private void initStudyStatsViews() {
        try {
            tvWeeklyStudyTime = findViewById(R.id.tvWeeklyStudyTime);
            tvCompletedGoals = findViewById(R.id.tvCompletedGoals);
            tvStreakDays = findViewById(R.id.tvStreakDays);
            chartContainer = findViewById(R.id.chartContainer);
            tvTotalGoals = findViewById(R.id.tvTotalGoals);
            tvCompletedGoalsCount = findViewById(R.id.tvCompletedGoalsCount);
            tvCompletionRate = findViewById(R.id.tvCompletionRate);
            
            // 设置"查看全部"点击监听器
            TextView tvViewAllStudyTime = findViewById(R.id.tvViewAllStudyTime);
            // The "view all" link opens a date picker, and the week of the chosen date replaces
            // the stats shown on this screen.
            if (tvViewAllStudyTime != null) {
                // 设置点击事件
                tvViewAllStudyTime.setOnClickListener(v -> {
                    showStudyTimeOptionsDialog();
                });
            }
            
            // 验证必要的views是否存在
            if (tvWeeklyStudyTime == null) {
                android.util.Log.w(TAG, "tvWeeklyStudyTime not found in layout");
            }
            if (tvCompletedGoals == null) {
                android.util.Log.w(TAG, "tvCompletedGoals not found in layout");
            }
            if (tvStreakDays == null) {
                android.util.Log.w(TAG, "tvStreakDays not found in layout");
            }
            if (chartContainer == null) {
                android.util.Log.w(TAG, "chartContainer not found in layout");
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error initializing study stats views: " + e.getMessage(), e);
        }
    }

    /**
     * One client serves every request in the activity. Connect, read and write each give up after
     * 10 seconds, and the enqueued call's onFailure then runs.
     */
    private void initHttpClient() {
        httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();
    }

    /**
     * Registered during onCreate, before the activity is started, as the Activity Result API
     * requires. Only a RESULT_OK return from the editor triggers a fresh loadUserInfo; cancelling
     * leaves the header as it was.
     */
    private void initEditProfileLauncher() {
        editProfileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    // 用户资料已更新，重新加载用户信息
                    Log.d(TAG, "用户资料已更新，重新加载信息");
                    loadUserInfo();
                }
            }
        );
    }

    /**
     * btnEdit goes through editProfileLauncher rather than startActivity so that the editor's
     * result reaches the callback registered in initEditProfileLauncher.
     */
    private void setupClickListeners() {
        btnEdit.setOnClickListener(v -> {
            Intent intent = new Intent(this, EditProfileActivity.class);
            editProfileLauncher.launch(intent);
        });

        btnLogout.setOnClickListener(v -> logout());
        cardLogout.setOnClickListener(v -> logout()); // 添加点击事件
        
        // 设置学习报告点击监听器
        CardView cardStudyReport = findViewById(R.id.cardStudyReport);
        // The report and achievement cards are optional in the layout, so their listeners are
        // attached only when findViewById finds them.
        if (cardStudyReport != null) {
            cardStudyReport.setOnClickListener(v -> {
                Intent intent = new Intent(this, ReportListActivity.class);
                startActivity(intent);
                Log.d(TAG, "点击学习报告，跳转到学习报告页面");
            });
        }

        // 设置我的成就点击监听器
        CardView cardAchievement = findViewById(R.id.cardAchievement);
        if (cardAchievement != null) {
            cardAchievement.setOnClickListener(v -> startActivity(new Intent(this, AchievementActivity.class)));
        }
    }
    
    /**
     * setupSettingSwitchListeners is called right after the lookups because it skips any view
     * field that is still null. The warnings below cover the controls the layout may lack;
     * btnTestReminder is looked up without a warning.
     */
    private void initStudySettingsViews() {
        try {
            switchStudyReminder = findViewById(R.id.switchStudyReminder);
            switchFocusMode = findViewById(R.id.switchFocusMode);
            switchDataSync = findViewById(R.id.switchDataSync);
            switchPrivacy = findViewById(R.id.switchPrivacy);
            btnThemeToggle = findViewById(R.id.btnThemeToggle);
            tvThemeStatus = findViewById(R.id.tvThemeStatus);
            btnSelectReminderTime = findViewById(R.id.btnSelectReminderTime);
            btnTestReminder = findViewById(R.id.btnTestReminder);
            layoutReminderTime = findViewById(R.id.layoutReminderTime);
            
            // 设置开关监听器（必须在引用views之后）
            setupSettingSwitchListeners();
            
            // 验证必要的views是否存在
            if (switchStudyReminder == null) {
                android.util.Log.w(TAG, "switchStudyReminder not found in layout");
            }
            if (switchFocusMode == null) {
                android.util.Log.w(TAG, "switchFocusMode not found in layout");
            }
            if (switchDataSync == null) {
                android.util.Log.w(TAG, "switchDataSync not found in layout");
            }
            if (switchPrivacy == null) {
                android.util.Log.w(TAG, "switchPrivacy not found in layout");
            }
            if (btnThemeToggle == null) {
                android.util.Log.w(TAG, "btnThemeToggle not found in layout");
            }
            if (tvThemeStatus == null) {
                android.util.Log.w(TAG, "tvThemeStatus not found in layout");
            }
            if (btnSelectReminderTime == null) {
                android.util.Log.w(TAG, "btnSelectReminderTime not found in layout");
            }
            if (layoutReminderTime == null) {
                android.util.Log.w(TAG, "layoutReminderTime not found in layout");
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error initializing study settings views: " + e.getMessage(), e);
        }
    }
    
    /**
     * Wires every settings control. Each of the four switches sends a PUT through
     * updateStudySetting with its own server key. Only the study reminder switch also mirrors its
     * value into app_settings, shows or hides the time row, and arms or cancels the alarm. Night
     * mode and the reminder time are changed through buttons and stored locally in app_settings.
     */
    private void setupSettingSwitchListeners() {
        // 学习提醒开关
        if (switchStudyReminder != null) {
            // The listener fires after the switch has changed, so isChecked is already the new
            // state. The PUT is enqueued before the local flag and the alarm change, and neither
            // of those waits for the server's answer.
            switchStudyReminder.setOnCheckedChangeListener((buttonView, isChecked) -> {
                updateStudySetting("studyReminderEnabled", isChecked);
                // 同步到SharedPreferences
                SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
                prefs.edit()
                    .putBoolean("study_reminder", isChecked)
                    .apply();
                Log.d(TAG, "学习提醒开关设置为: " + isChecked);
                // 控制时间选择布局的显示/隐藏
                if (layoutReminderTime != null) {
                    layoutReminderTime.setVisibility(isChecked ? android.view.View.VISIBLE : android.view.View.GONE);
                }
                // 设置或取消实际的闹钟提醒
                updateReminderAlarm(isChecked);
            });
        }
        
        // 专注模式开关
        if (switchFocusMode != null) {
            switchFocusMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
                updateStudySetting("focusModeEnabled", isChecked);
            });
        }
        
        // 数据同步开关
        if (switchDataSync != null) {
            switchDataSync.setOnCheckedChangeListener((buttonView, isChecked) -> {
                updateStudySetting("dataSyncEnabled", isChecked);
            });
        }
        
        // 隐私保护开关
        if (switchPrivacy != null) {
            switchPrivacy.setOnCheckedChangeListener((buttonView, isChecked) -> {
                updateStudySetting("privacyProtectionEnabled", isChecked);
            });
        }
        
        // 日夜间模式切换按钮
        if (btnThemeToggle != null) {
            // The toggle works from the stored flag, not from the button text, so a tap always
            // flips the mode that was last saved: a stored false leads to applyNightMode(true).
            btnThemeToggle.setOnClickListener(v -> {
                SharedPreferences appSettings = getSharedPreferences("app_settings", MODE_PRIVATE);
                boolean currentIsNight = appSettings.getBoolean("night_mode", false);
                applyNightMode(!currentIsNight);
            });
        }
        
        // 提醒时间选择按钮
        if (btnSelectReminderTime != null) {
            btnSelectReminderTime.setOnClickListener(v -> showTimePickerDialog());
        }
        
        // 测试提醒按钮
        if (btnTestReminder != null) {
            btnTestReminder.setOnClickListener(v -> testReminder());
        }
    }

    /**
     * Detaches the listeners that setupSettingSwitchListeners attaches, except btnTestReminder's.
     * This lets setChecked run during loading without firing PUTs or alarm changes. Callers must
     * call setupSettingSwitchListeners afterwards to restore them.
     */
    private void removeSettingSwitchListeners() {
        if (switchStudyReminder != null) {
            switchStudyReminder.setOnCheckedChangeListener(null);
        }
        if (switchFocusMode != null) {
            switchFocusMode.setOnCheckedChangeListener(null);
        }
        if (switchDataSync != null) {
            switchDataSync.setOnCheckedChangeListener(null);
        }
        if (switchPrivacy != null) {
            switchPrivacy.setOnCheckedChangeListener(null);
        }
        if (btnThemeToggle != null) {
            btnThemeToggle.setOnClickListener(null);
        }
        if (btnSelectReminderTime != null) {
            btnSelectReminderTime.setOnClickListener(null);
        }
    }
    
    /**
     * Fetches the saved switch states with GET /settings/user/{id}. A body with success true and a
     * data object goes to updateSettingsUI. A network error, a false or missing success flag, a
     * missing data object or unparseable JSON all fall back to setDefaultSettings.
     */
    private void loadStudySettings() {
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        long userId = prefs.getLong("user_id", -1);
        
        // Without a stored user, the switches keep the state the layout inflated them with, and no
        // defaults are written to app_settings.
        if (userId == -1) {
            android.util.Log.e(TAG, "未找到用户ID，无法加载学习设置");
            return;
        }
        
        String url = BASE_URL + "/settings/user/" + userId;
        android.util.Log.d(TAG, "正在获取学习设置数据: " + url);
        
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        
        // enqueue runs the call on OkHttp's dispatcher threads. Callbacks arrive off the main
        // thread, which is why each one hops back through runOnUiThread before touching views.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                android.util.Log.e(TAG, "获取学习设置失败: " + e.getMessage(), e);
                runOnUiThread(() -> setDefaultSettings());
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the background thread because string() does network
                // I/O; only parsing and view updates are posted to the UI thread. The HTTP status
                // plays no part here: a response is judged only by what its body parses to.
                String responseBody = response.body().string();
                android.util.Log.d(TAG, "学习设置响应: " + responseBody);
                
                runOnUiThread(() -> {
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        boolean success = json.optBoolean("success", false);
                        
                        if (success && json.has("data")) {
                            JSONObject data = json.getJSONObject("data");
                            updateSettingsUI(data);
                        } else {
                            android.util.Log.w(TAG, "获取学习设置失败或无数据，使用默认设置");
                            setDefaultSettings();
                        }
                    } catch (JSONException e) {
                        android.util.Log.e(TAG, "解析学习设置响应失败", e);
                        setDefaultSettings();
                    }
                });
            }
        });
    }
    
    /**
     * Pushes server values into the controls with listeners detached. Each key missing from the
     * object falls back to the same value setDefaultSettings uses: reminder on, focus on, sync
     * off, privacy on. The reminder value is also copied to app_settings and drives the time row's
     * visibility, but the alarm is not rescheduled here.
     */
    private void updateSettingsUI(JSONObject settings) {
        try {
            // 临时移除监听器，避免在加载数据时触发开关监听器
            removeSettingSwitchListeners();
            
            // 更新开关状态
            if (switchStudyReminder != null) {
                boolean enabled = settings.optBoolean("studyReminderEnabled", true);
                switchStudyReminder.setChecked(enabled);
                // 同步到SharedPreferences
                SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
                prefs.edit()
                    .putBoolean("study_reminder", enabled)
                    .apply();
                Log.d(TAG, "从服务器同步学习提醒设置: " + enabled);
                // 设置时间选择布局的显示状态
                if (layoutReminderTime != null) {
                    layoutReminderTime.setVisibility(enabled ? android.view.View.VISIBLE : android.view.View.GONE);
                }
            }
            if (switchFocusMode != null) {
                switchFocusMode.setChecked(settings.optBoolean("focusModeEnabled", true));
            }
            if (switchDataSync != null) {
                switchDataSync.setChecked(settings.optBoolean("dataSyncEnabled", false));
            }
            if (switchPrivacy != null) {
                switchPrivacy.setChecked(settings.optBoolean("privacyProtectionEnabled", true));
            }
            
            // 更新提醒时间按钮显示
            updateReminderTimeButton();
            
            // 更新主题UI
            updateThemeUI();
            
            // 重新设置监听器
            setupSettingSwitchListeners();
            
            android.util.Log.d(TAG, "学习设置UI更新完成");
            
        } catch (Exception e) {
            android.util.Log.e(TAG, "更新学习设置UI失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * Applies the fallback values when the server gives nothing usable: reminder on (also saved as
     * study_reminder true in app_settings), focus mode on, data sync off, privacy on. Listeners
     * are detached first, as in updateSettingsUI, so none of these values is sent to the server or
     * changes the alarm.
     */
    private void setDefaultSettings() {
        // 临时移除监听器，避免在设置默认值时触发开关监听器
        removeSettingSwitchListeners();
        
        // 设置默认开关状态
        if (switchStudyReminder != null) {
            switchStudyReminder.setChecked(true);
            // 同步到SharedPreferences
            SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
            prefs.edit()
                .putBoolean("study_reminder", true)
                .apply();
        }
        if (switchFocusMode != null) {
            switchFocusMode.setChecked(true);  // 默认开启
        }
        if (switchDataSync != null) {
            switchDataSync.setChecked(false);  // 默认关闭
        }
        if (switchPrivacy != null) {
            switchPrivacy.setChecked(true);  // 默认开启
        }
        
        // 初始化主题UI显示状态
        updateThemeUI();
        
        // 重新设置监听器
        setupSettingSwitchListeners();
        
        android.util.Log.d(TAG, "已设置默认学习设置");
    }
    
    /**
     * Saves the flag before switching AppCompat's default night mode. Changing the mode can
     * recreate this activity, and the new instance's initNightMode reads the flag back from
     * app_settings. The flag reaches the server only as nightModeEnabled in the next settings PUT.
     */
    private void applyNightMode(boolean enabled) {
        // 保存到本地设置
        SharedPreferences appSettings = getSharedPreferences("app_settings", MODE_PRIVATE);
        appSettings.edit().putBoolean("night_mode", enabled).apply();
        
        // 立即应用夜间模式
        if (enabled) {
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES);
            Log.d(TAG, "切换到夜间模式");
        } else {
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
            Log.d(TAG, "切换到日间模式");
        }
        
        // 更新按钮显示状态
        updateThemeUI();
        
        Log.d(TAG, "夜间模式设置已保存: " + enabled);
    }
    
    /**
     * The button shows the icon of the mode it will switch to, and the status text names the
     * current mode. A saved true gives a sun on the button and the night label. Both views must
     * exist, or neither one changes.
     */
    private void updateThemeUI() {
        SharedPreferences appSettings = getSharedPreferences("app_settings", MODE_PRIVATE);
        boolean isNightMode = appSettings.getBoolean("night_mode", false);
        
        if (btnThemeToggle != null && tvThemeStatus != null) {
            if (isNightMode) {
                btnThemeToggle.setText("☀️");
                tvThemeStatus.setText("🌙 夜间模式");
            } else {
                btnThemeToggle.setText("🌙");
                tvThemeStatus.setText("☀️ 日间模式");
            }
        }
    }
    
    /**
     * Reads the same night_mode flag as applyNightMode and defaults to day mode when nothing is
     * saved. It sets AppCompat's process-wide default, which also applies to other AppCompat
     * activities started later.
     */
    private void initNightMode() {
        // 从本地读取夜间模式设置并立即应用
        SharedPreferences appSettings = getSharedPreferences("app_settings", MODE_PRIVATE);
        boolean isNightMode = appSettings.getBoolean("night_mode", false);
        
        if (isNightMode) {
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
        }
        
        android.util.Log.d(TAG, "初始化夜间模式: " + (isNightMode ? "夜间" : "日间"));
    }
    
    /**
     * Sends the whole settings record with PUT /settings/user/{id}, not just the field that
     * changed, so the request always carries all six fields the settings endpoint receives from
     * this screen.
     */
    private void updateStudySetting(String settingKey, boolean value) {
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        long userId = prefs.getLong("user_id", -1);
        
        // With no stored user the method stops after a toast asking the user to log in again. The
        // switch stays in its new position even though nothing was saved.
        if (userId == -1) {
            android.util.Log.e(TAG, "未找到用户ID，无法更新学习设置");
            Toast.makeText(this, "更新设置失败，请重新登录", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 构建请求体
        JSONObject requestBody = new JSONObject();
        try {
            // 获取所有当前值，确保其他字段也包含在请求中
            // 安全地获取开关状态，如果 switch 不存在则使用默认值
            boolean studyReminderEnabled = switchStudyReminder != null ? switchStudyReminder.isChecked() : true;
            boolean focusModeEnabled = switchFocusMode != null ? switchFocusMode.isChecked() : true;
            boolean dataSyncEnabled = switchDataSync != null ? switchDataSync.isChecked() : false;
            boolean privacyProtectionEnabled = switchPrivacy != null ? switchPrivacy.isChecked() : true;
            
            requestBody.put("studyReminderEnabled", studyReminderEnabled);
            requestBody.put("focusModeEnabled", focusModeEnabled);
            requestBody.put("dataSyncEnabled", dataSyncEnabled);
            requestBody.put("privacyProtectionEnabled", privacyProtectionEnabled);
            
            // 夜间模式和提醒时间取自本地设置
            SharedPreferences appSettings = getSharedPreferences("app_settings", MODE_PRIVATE);
            // Night mode and the reminder time come from app_settings, with "09:00" when no time
            // was ever saved. settingKey is written last so that its value wins:
            // updateStudySetting("dataSyncEnabled", true) sends true even if the sync switch reads
            // off.
            requestBody.put("nightModeEnabled", appSettings.getBoolean("night_mode", false));
            requestBody.put("reminderTime", appSettings.getString("reminder_time", "09:00"));
            
            // 更新当前修改的设置
            requestBody.put(settingKey, value);
        } catch (JSONException e) {
            android.util.Log.e(TAG, "构建请求体失败: " + e.getMessage(), e);
            return;
        }
        
        String url = BASE_URL + "/settings/user/" + userId;
        
        // The JSON text is encoded as UTF-8, as the charset in the media type declares.
        RequestBody body = RequestBody.create(
            requestBody.toString(),
            MediaType.parse("application/json; charset=utf-8")
        );
        
        Request request = new Request.Builder()
                .url(url)
                .put(body)
                .build();
        
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                android.util.Log.e(TAG, "更新学习设置失败: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    Toast.makeText(ProfileActivity.this, 
                        "设置更新失败，请检查网络连接", 
                        Toast.LENGTH_SHORT).show();
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                android.util.Log.d(TAG, "更新学习设置响应: " + responseBody);
                
                runOnUiThread(() -> {
                    // Outcome rules: a non-2xx status gives a failure toast, and a 2xx body with
                    // success false shows its message. A 2xx body with success true, no success
                    // field, or one that is not JSON at all counts as saved. On failure the switch
                    // is not moved back.
                    if (response.isSuccessful()) {
                        try {
                            JSONObject json = new JSONObject(responseBody);
                            boolean success = json.optBoolean("success", true);
                            if (success) {
                                android.util.Log.d(TAG, "学习设置更新成功: " + settingKey + " = " + value);
                                // 显示成功提示
                                Toast.makeText(ProfileActivity.this, 
                                    "设置已更新", 
                                    Toast.LENGTH_SHORT).show();
                            } else {
                                String message = json.optString("message", "更新失败");
                                Toast.makeText(ProfileActivity.this, 
                                    "设置更新失败: " + message, 
                                    Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // 响应体不是合法JSON时，按成功处理
                            android.util.Log.d(TAG, "学习设置更新成功: " + settingKey + " = " + value);
                            Toast.makeText(ProfileActivity.this, 
                                "设置已更新", 
                                Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        android.util.Log.e(TAG, "更新学习设置失败，HTTP状态码: " + response.code());
                        Toast.makeText(ProfileActivity.this, 
                            "设置更新失败，请稍后重试", 
                            Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Calls GET /users/{id}. The code field inside the JSON envelope decides success, not the HTTP
     * status, so the body must look like {"code":200,"data":{...}}. username and grade must be
     * present; otherwise getString throws and the parse-failure toast appears.
     */
    private void loadUserInfo() {
        // 获取当前登录用户的ID
        SharedPreferences sp = getSharedPreferences("user_prefs", MODE_PRIVATE);
        long userId = sp.getLong("user_id", -1);
        
        if (userId == -1) {
            Log.e(TAG, "未找到用户ID，可能未登录");
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        String url = BASE_URL + "/users/" + userId;
        Log.d(TAG, "正在获取用户信息: " + url);
        Log.d(TAG, "准备获取用户信息，请求URL: " + url);

        Request request = new Request.Builder()
            .url(url)
            .get()
            .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "获取用户信息失败", e);
                Log.e(TAG, "请求URL: " + call.request().url());
                runOnUiThread(() -> Toast.makeText(ProfileActivity.this, 
                    "获取用户信息失败: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                Log.d(TAG, "用户信息响应状态码: " + response.code());
                Log.d(TAG, "用户信息响应消息: " + response.message());
                Log.d(TAG, "用户信息响应体: " + responseBody);

                try {
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    int code = jsonResponse.getInt("code");

                    if (code == 200) {
                        JSONObject userData = jsonResponse.getJSONObject("data");
                        String username = userData.getString("username");
                        String grade = userData.getString("grade");
                        // avatarUrl is optional; when missing it becomes "", which updateUserInfo
                        // treats as "show the default avatar".
                        String avatarUrl = userData.optString("avatarUrl", ""); // 获取头像URL

                        // Only this branch touches the views, so on each failure path the previous
                        // name, grade and avatar stay on screen.
                        runOnUiThread(() -> updateUserInfo(username, grade, avatarUrl));
                    } else {
                        String message = jsonResponse.getString("message");
                        runOnUiThread(() -> Toast.makeText(ProfileActivity.this, 
                            "获取用户信息失败: " + message, Toast.LENGTH_SHORT).show());
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "解析用户信息响应失败: " + e.getMessage());
                    runOnUiThread(() -> Toast.makeText(ProfileActivity.this, 
                        "解析用户信息失败", Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    /**
     * Runs only on the UI thread, through runOnUiThread in loadUserInfo. An avatar path that
     * starts with /api/, such as /api/files/a.png, gets the server origin in front of it. Any
     * other non-empty value is passed to Glide unchanged as a complete URL.
     */
    private void updateUserInfo(String username, String grade, String avatarUrl) {
        Log.d(TAG, "更新用户信息: username=" + username + ", grade=" + grade + ", avatarUrl=" + avatarUrl);
        
        tvUsername.setText(username);
        tvGrade.setText(grade);
        
        // 加载头像
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            // 检查URL是否包含完整的基础地址
            String fullAvatarUrl = avatarUrl;
            if (avatarUrl.startsWith("/api/")) {
                fullAvatarUrl = "http://203.0.113.10:8080" + avatarUrl;
            }
            
            Log.d(TAG, "头像URL: " + fullAvatarUrl);
            // Both caches are skipped, so each load, including the reload after editing, fetches
            // the image again rather than reusing a copy stored under the same URL. The default
            // avatar appears while loading and if the load fails.
            Glide.with(this)
                .load(fullAvatarUrl)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar)
                .into(ivAvatar);
        } else {
            // 如果没有头像URL，显示默认头像
            ivAvatar.setImageResource(R.drawable.ic_default_avatar);
        }
        
        // 显示加载成功的提示
        Toast.makeText(this, "用户信息加载成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * Each tab starts its screen and finishes this one, so switching tabs does not stack profile
     * screens on the back stack. The profile tab does nothing because it is already shown. The
     * four nav ids are used without null checks.
     */
    private void setupBottomNavigation() {
        LinearLayout navHome = findViewById(R.id.navHome);
        LinearLayout navGoals = findViewById(R.id.navGoals);
        LinearLayout navHistory = findViewById(R.id.navHistory);
        LinearLayout navProfile = findViewById(R.id.navProfile);

        navHome.setOnClickListener(v -> {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        });

        navGoals.setOnClickListener(v -> {
            Intent intent = new Intent(this, GoalsActivity.class);
            startActivity(intent);
            finish();
        });

        navHistory.setOnClickListener(v -> {
            Intent intent = new Intent(this, HistoryActivity.class);
            startActivity(intent);
            finish();
        });

        navProfile.setOnClickListener(v -> {
            // 当前已在个人页，不需要操作
        });

        // 设置当前页面的导航状态
        updateNavigationState();
    }

    /**
     * 更新导航栏状态
     */
    private void updateNavigationState() {
        // 重置所有导航项为非选中状态
        resetNavigationColors();
        
        // 设置个人页面为选中状态
        setNavigationActive(R.id.navProfile);
    }

    /**
     * 重置所有导航项为非选中状态
     */
    private void resetNavigationColors() {
        // 重置首页
        setNavigationInactive(R.id.navHome);
        // 重置目标页
        setNavigationInactive(R.id.navGoals);
        // 重置历史页
        setNavigationInactive(R.id.navHistory);
        // 重置个人页
        setNavigationInactive(R.id.navProfile);
    }

    /**
     * 设置导航项为选中状态
     */
    private void setNavigationActive(int navId) {
        LinearLayout navItem = findViewById(navId);
        // Each nav item must hold its label as its second child, at index 1. A different view type
        // there makes the cast throw.
        TextView textView = (TextView) navItem.getChildAt(1); // 获取文字视图
        textView.setTextColor(ContextCompat.getColor(this, R.color.primary));
        textView.setTypeface(null, Typeface.BOLD);
    }

    /**
     * 设置导航项为非选中状态
     */
    private void setNavigationInactive(int navId) {
        LinearLayout navItem = findViewById(navId);
        TextView textView = (TextView) navItem.getChildAt(1); // 获取文字视图
        textView.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        textView.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * Clears every key in user_prefs, including user_id, but leaves app_settings alone, so night
     * mode and the reminder time carry over to the next login.
     */
    private void logout() {
        Log.d(TAG, "用户点击退出登录");
        
        // 清除用户信息
        SharedPreferences sp = getSharedPreferences("user_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.apply();
        
        Log.d(TAG, "用户信息已清除");
        Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show();
        
        // 跳转到登录页面
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK discards the whole back stack, so Back from the login
        // screen cannot return to a logged-in screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
    
    /**
     * Loads the current week with GET /study-stats/user/{id}/current. optString turns a nested
     * JSON object or array into its text, so dailyStudyHours reaches calculateTotalWeeklyHours and
     * updateBarChart in either form, and "[]" stands in when it is absent.
     */
    private void loadStudyStats() {
        // 获取当前登录用户的ID
        SharedPreferences sp = getSharedPreferences("user_prefs", MODE_PRIVATE);
        long userId = sp.getLong("user_id", -1);
        
        if (userId == -1) {
            Log.e(TAG, "未找到用户ID，无法加载学习统计");
            return;
        }
        
        String url = BASE_URL + "/study-stats/user/" + userId + "/current";
        Log.d(TAG, "正在获取学习统计数据: " + url);
        
        Request request = new Request.Builder()
            .url(url)
            .get()
            .build();
        
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "获取学习统计失败: " + e.getMessage());
                // On a network failure only the three counters reset; the chart and goal
                // statistics keep what they showed. This path writes zero in hours, while the code
                // and parse failures below write zero in minutes.
                runOnUiThread(() -> updateStudyStatsUI("0小时", "0个", "0天", null));
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A failed response is closed explicitly because its body is never read. On the
                // successful path, body().string() closes it.
                if (response.isSuccessful()) {
                    String responseBody = response.body().string();
                    Log.d(TAG, "学习统计响应: " + responseBody);
                    
                    try {
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        int code = jsonResponse.getInt("code");
                        
                        if (code == 200) {
                            JSONObject data = jsonResponse.getJSONObject("data");
                            
                            // 解析数据
                            String dailyStudyHours = data.optString("dailyStudyHours", "[]");
                            String subjectStudyDuration = data.optString("subjectStudyDuration", "{}");
                            int completedGoals = data.optInt("completedGoals", 0);
                            int streakDays = data.optInt("streakDays", 0);
                            
                            // 计算本周总学习时长
                            double totalWeeklyHours = calculateTotalWeeklyHours(dailyStudyHours);
                            
                            // A week with zero completed goals is shown as empty even if hours
                            // were logged: 0 minutes, 0 goals and a flat chart of seven zeros,
                            // while the streak still shows the server value. Otherwise the summed
                            // hours go through formatStudyTime, so 3.25 hours shows as 3.3小时.
                            runOnUiThread(() -> {
                                // 如果完成目标数为0，学习时长和目标数都显示为0
                                if (completedGoals == 0) {
                                    updateStudyStatsUI("0分钟", "0个", streakDays + "天", subjectStudyDuration);
                                    // 柱状图也显示为0
                                    updateCharts("[0,0,0,0,0,0,0]", subjectStudyDuration);
                                } else {
                                    updateStudyStatsUI(formatStudyTime(totalWeeklyHours), completedGoals + "个", streakDays + "天", subjectStudyDuration);
                                    updateCharts(dailyStudyHours, subjectStudyDuration);
                                }
                            });
                        } else {
                            Log.e(TAG, "获取学习统计失败: " + jsonResponse.optString("message"));
                            runOnUiThread(() -> updateStudyStatsUI("0分钟", "0个", "0天", null));
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "解析学习统计数据失败: " + e.getMessage());
                        runOnUiThread(() -> updateStudyStatsUI("0分钟", "0个", "0天", null));
                    }
                } else {
                    Log.e(TAG, "获取学习统计失败，状态码: " + response.code());
                    response.close();
                    runOnUiThread(() -> updateStudyStatsUI("0小时", "0个", "0天", null));
                }
            }
        });
    }
    
    /**
     * Sums a week of hours from either form the server may send. An object such as
     * {"周一":1.5,"周二":2} adds all its values whatever the keys are, giving 3.5. An array such as
     * [1.5,2] also gives 3.5. Any other text, or any parse error, yields 0.0.
     */
    private double calculateTotalWeeklyHours(String dailyStudyHoursJson) {
        try {
            if (dailyStudyHoursJson == null || dailyStudyHoursJson.trim().isEmpty()) {
                return 0.0;
            }
            
            // 检查是否是 JSON 对象格式（{"周一":1.0,...}）
            if (dailyStudyHoursJson.startsWith("{") && dailyStudyHoursJson.endsWith("}")) {
                JSONObject jsonObject = new JSONObject(dailyStudyHoursJson);
                double total = 0.0;
                java.util.Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    total += jsonObject.optDouble(key, 0.0);
                }
                return total;
            }
            
            // 检查是否是数组格式（[1.0,2.0,...]）
            if (dailyStudyHoursJson.startsWith("[") && dailyStudyHoursJson.endsWith("]")) {
                // The array is split by hand. An empty array "[]" leaves one empty string,
                // parseDouble throws and the catch returns 0.0; quoted entries such as ["1.5"]
                // also end in 0.0.
                String content = dailyStudyHoursJson.substring(1, dailyStudyHoursJson.length() - 1);
                String[] hours = content.split(",");
                double total = 0;
                for (String hour : hours) {
                    total += Double.parseDouble(hour.trim());
                }
                return total;
            }
            
            return 0.0;
        } catch (Exception e) {
            Log.e(TAG, "解析每日学习时长失败: " + e.getMessage());
            return 0.0;
        }
    }
    
    /**
     * A total of one hour or more prints in hours with one decimal, so 2.04 becomes 2.0小时. A
     * smaller total becomes rounded whole minutes, so 0.25 becomes 15分钟. String.format here uses
     * the default locale, so some locales print a comma as the decimal mark.
     */
    private String formatStudyTime(double totalHours) {
        if (totalHours >= 1) {
            return String.format("%.1f小时", totalHours);
        } else {
            // Rounding happens before the unit is chosen, so a total just under an hour, such as
            // 0.999, shows as 60分钟 rather than switching to hours.
            int totalMinutes = (int) Math.round(totalHours * 60);
            return totalMinutes + "分钟";
        }
    }
    
    /**
     * subjectStudyDuration is accepted but not displayed. Each text view is written only if the
     * layout provides it.
     */
    private void updateStudyStatsUI(String weeklyStudyTime, String completedGoals, String streakDays, String subjectStudyDuration) {
        // 添加null检查，防止NullPointerException
        if (tvWeeklyStudyTime != null) {
            tvWeeklyStudyTime.setText(weeklyStudyTime);
        }
        if (tvCompletedGoals != null) {
            tvCompletedGoals.setText(completedGoals);
        }
        if (tvStreakDays != null) {
            tvStreakDays.setText(streakDays);
        }
    }
    
    /**
     * Redraws the bar chart and then fetches goal statistics again. The stats loaders reach this
     * only on a code-200 response, so goal statistics refresh only after a successful stats load.
     */
    private void updateCharts(String dailyStudyHours, String subjectStudyDuration) {
        // 更新柱状图
        updateBarChart(dailyStudyHours);
        
        // 加载目标统计数据
        loadGoalStatistics();
    }
    
    /**
     * Fills a seven-slot array, Monday first, then sizes each column's bar. The object form is
     * tried first with the keys 周一 to 周日; a missing key counts as 0, and keys outside these seven
     * are ignored.
     */
    private void updateBarChart(String dailyStudyHours) {
        // 检查chartContainer是否初始化
        if (chartContainer == null) {
            android.util.Log.w(TAG, "chartContainer is null, skipping bar chart update");
            return;
        }
        
        try {
            // Null is treated as an empty object, so every day reads 0 and every bar drops to the
            // 2dp minimum.
            String json = dailyStudyHours != null ? dailyStudyHours : "{}";
            
            // 解析 JSON 格式的每日学习时长
            double[] hours = new double[7];
            String[] dayKeys = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
            
            try {
                JSONObject jsonObject = new JSONObject(json);
                for (int i = 0; i < 7; i++) {
                    hours[i] = jsonObject.optDouble(dayKeys[i], 0.0);
                }
            } catch (Exception e) {
                android.util.Log.w(TAG, "解析每日学习时长JSON失败: " + e.getMessage());
                // 如果不是JSON格式，尝试按数组格式解析
                if (json.startsWith("[") && json.endsWith("]")) {
                    String content = json.substring(1, json.length() - 1).trim();
                    if (!content.isEmpty()) {
                        String[] hourStrings = content.split(",");
                        for (int i = 0; i < Math.min(hourStrings.length, 7); i++) {
                            try {
                                hours[i] = Double.parseDouble(hourStrings[i].trim());
                            } catch (NumberFormatException ex) {
                                android.util.Log.w(TAG, "Invalid hour value: " + hourStrings[i]);
                                hours[i] = 0.0;
                            }
                        }
                    }
                }
            }
            
            // 更新柱状图
            for (int i = 0; i < chartContainer.getChildCount() && i < 7; i++) {
                // Index i of the container is day i. Only LinearLayout children with at least two
                // children are treated as columns, so any other child in the row still uses up a
                // day slot.
                View child = chartContainer.getChildAt(i);
                if (child instanceof LinearLayout) {
                    LinearLayout column = (LinearLayout) child;
                    if (column.getChildCount() >= 2) {
                        View bar = column.getChildAt(0);
                        // 检查bar是否不为null
                        if (bar == null || bar.getLayoutParams() == null) {
                            continue;
                        }
                        // 设置柱状图高度，每小时对应30dp
                        double hour = hours[i];
                        // 如果小时数为0，设置一个最小高度（2dp）以便显示
                        int heightDp = hour == 0.0 ? 2 : (int) Math.max(8, Math.min(120, hour * 30));
                        // Height rule: 0 hours gives a 2dp stub; otherwise hours × 30dp, clamped
                        // to 8–120dp, so 0.1h gives 8dp, 2h gives 60dp and 5h gives 120dp. The dp
                        // value becomes pixels through the display density, so 60dp on a
                        // density-3.0 screen is 180px. requestLayout makes the new height take
                        // effect.
                        bar.getLayoutParams().height = (int) (heightDp * getResources().getDisplayMetrics().density);
                        bar.requestLayout();
                        
                        // 更新时间显示 - 查找已存在的时间标签或创建新的
                        TextView tvTime = null;
                        // The label is found by its "time_label" tag rather than its position.
                        // Later updates then reuse one label per column instead of inserting
                        // another each time.
                        for (int j = 0; j < column.getChildCount(); j++) {
                            View childView = column.getChildAt(j);
                            if (childView instanceof TextView && childView.getTag() != null && "time_label".equals(childView.getTag())) {
                                tvTime = (TextView) childView;
                                break;
                            }
                        }
                        
                        if (tvTime == null) {
                            tvTime = new TextView(this);
                            tvTime.setTag("time_label");
                            tvTime.setTextSize(10);
                            tvTime.setTextColor(getResources().getColor(android.R.color.black));
                            tvTime.setGravity(android.view.Gravity.CENTER);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            );
                            params.gravity = android.view.Gravity.CENTER_HORIZONTAL;
                            tvTime.setLayoutParams(params);
                            // Inserted at index 1, directly under the bar, which moves the
                            // column's former second child down to index 2. The text colour is
                            // fixed to the platform's black.
                            column.addView(tvTime, 1);
                        }
                        
                        // 使用formatStudyTime格式化时间
                        tvTime.setText(formatStudyTime(hours[i]));
                    }
                }
            }
            
        } catch (Exception e) {
            android.util.Log.e(TAG, "更新柱状图失败: " + e.getMessage(), e);
        }
    }

    /**
     * 加载目标统计数据
     */
    private void loadGoalStatistics() {
        // Reached only from updateCharts, and calls GET /goals/user/{id}/statistics. With no
        // stored user, and on each error path after the request, the three goal numbers reset to
        // 0, 0 and 0.0%.
        if (httpClient == null) {
            Log.e(TAG, "HTTP客户端未初始化");
            return;
        }
        
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        long userId = prefs.getLong("user_id", -1);
        
        if (userId == -1) {
            Log.e(TAG, "用户ID无效");
            updateGoalStatistics(0, 0, 0.0);
            return;
        }
        
        String url = BASE_URL + "/goals/user/" + userId + "/statistics";
        Request request = new Request.Builder()
            .url(url)
            .get()
            .build();
        
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "加载目标统计失败", e);
                runOnUiThread(() -> {
                    Toast.makeText(ProfileActivity.this, "加载目标统计失败", Toast.LENGTH_SHORT).show();
                    updateGoalStatistics(0, 0, 0.0);
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseBody = response.body().string();
                    Log.d(TAG, "目标统计响应: " + responseBody);
                    
                    runOnUiThread(() -> {
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            // optInt with -1 sends a body without a code field to the error branch
                            // instead of throwing.
                            int code = jsonObject.optInt("code", -1);
                            
                            if (code == 200) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                int totalGoals = data.optInt("totalGoals", 0);
                                int completedGoals = data.optInt("completedGoals", 0);
                                double completionRate = data.optDouble("completionRate", 0.0);
                                
                                updateGoalStatistics(totalGoals, completedGoals, completionRate);
                                Log.d(TAG, "目标统计更新成功: 总目标=" + totalGoals + ", 已完成=" + completedGoals + ", 完成率=" + completionRate + "%");
                            } else {
                                String message = jsonObject.optString("message", "获取目标统计失败");
                                Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                                updateGoalStatistics(0, 0, 0.0);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "解析目标统计响应失败", e);
                            Toast.makeText(ProfileActivity.this, "解析数据失败", Toast.LENGTH_SHORT).show();
                            updateGoalStatistics(0, 0, 0.0);
                        }
                    });
                } else {
                    Log.e(TAG, "目标统计请求失败: " + response.code());
                    response.close();
                    runOnUiThread(() -> {
                        Toast.makeText(ProfileActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                        updateGoalStatistics(0, 0, 0.0);
                    });
                }
            }
        });
    }
    
    /**
     * 更新目标统计UI
     */
    private void updateGoalStatistics(int totalGoals, int completedGoals, double completionRate) {
        if (tvTotalGoals != null) {
            tvTotalGoals.setText(String.valueOf(totalGoals));
        }
        if (tvCompletedGoalsCount != null) {
            tvCompletedGoalsCount.setText(String.valueOf(completedGoals));
        }
        if (tvCompletionRate != null) {
            // The rate is printed as received, with one decimal and a percent sign, so the server
            // must send a percentage: 66.666 shows as 66.7%, and 0.5 would show as 0.5%.
            tvCompletionRate.setText(String.format("%.1f%%", completionRate));
        }
    }
    
    /**
     * Decides whether a picked date lies after the Sunday that ends the current week, treating
     * Monday to Sunday as one week, in line with the chart's day order.
     */
    private boolean isDateBeyondCurrentWeek(Calendar selectedDate) {
        Calendar today = Calendar.getInstance();
        Calendar currentWeekEnd = Calendar.getInstance();
        currentWeekEnd.setTime(today.getTime());
        
        // 移动到本周的周日（今天是周日时即为今天）
        int currentDayOfWeek = currentWeekEnd.get(Calendar.DAY_OF_WEEK);
        // Calendar.SUNDAY is 1, so on a Wednesday (4) the step is 1 − 4 = −3, plus 7 = 4 days
        // ahead. On a Sunday the step is 0, and that day itself is the week's end.
        int daysToSunday = Calendar.SUNDAY - currentDayOfWeek;
        if (daysToSunday < 0) {
            daysToSunday += 7;
        }
        currentWeekEnd.add(Calendar.DAY_OF_MONTH, daysToSunday);
        
        // Both calendars keep the current time of day, and selectedDate is built before this
        // method runs. So the end-of-week Sunday itself is accepted, and any date from the
        // following Monday on is refused.
        return selectedDate.after(currentWeekEnd);
    }
    
    /**
     * Opens a date picker set to today. A date after this week's Sunday is refused with a dialog.
     * Any other date, including dates in past weeks, is passed to loadStudyStatsForDate.
     */
    private void showStudyTimeOptionsDialog() {
        // 默认选中今天
        Calendar today = Calendar.getInstance();
        
        // 显示日期选择器
        DatePickerDialog datePickerDialog = new DatePickerDialog(
            this,
            (view, year, month, dayOfMonth) -> {
                // The picker's month is zero-based, like Calendar's, so it passes straight into
                // set without adjustment.
                Calendar selectedDate = Calendar.getInstance();
                selectedDate.set(year, month, dayOfMonth);
                
                // 检查选择的日期是否大于当前周
                if (isDateBeyondCurrentWeek(selectedDate)) {
                    // 显示错误提示
                    new AlertDialog.Builder(this)
                        .setTitle("选择错误")
                        .setMessage("不能选择大于当前周的日期")
                        .setPositiveButton("确定", null)
                        .show();
                    return;
                }
                
                // 加载所选日期的数据
                loadStudyStatsForDate(selectedDate.getTime());
            },
            today.get(Calendar.YEAR),
            today.get(Calendar.MONTH),
            today.get(Calendar.DAY_OF_MONTH)
        );
        
        datePickerDialog.setTitle("选择查看日期");
        datePickerDialog.show();
    }
    
    /**
     * Calls GET /study-stats/user/{id}/by-date?date=..., with the date formatted as yyyy-MM-dd.
     * The server decides which week that date belongs to and returns that week's stats.
     */
    private void loadStudyStatsForDate(java.util.Date date) {
        if (httpClient == null) {
            android.util.Log.e(TAG, "HTTP客户端未初始化");
            return;
        }
        SharedPreferences prefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        long userId = prefs.getLong("user_id", -1);
        
        if (userId == -1) {
            android.util.Log.e(TAG, "用户ID无效");
            return;
        }
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String dateStr = dateFormat.format(date);
        
        String url = BASE_URL + "/study-stats/user/" + userId + "/by-date?date=" + dateStr;
        okhttp3.Request request = new okhttp3.Request.Builder()
            .url(url)
            .get()
            .build();
        
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "加载学习统计失败", e);
                runOnUiThread(() -> {
                    Toast.makeText(ProfileActivity.this, "加载学习统计失败", Toast.LENGTH_SHORT).show();
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseBody = response.body().string();
                    Log.d(TAG, "学习统计响应: " + responseBody);
                    
                    runOnUiThread(() -> {
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            int code = jsonObject.optInt("code", -1);
                            
                            // Same display rules as loadStudyStats, including the zero-goals case
                            // and the goal-statistics refresh through updateCharts. Here the
                            // parsing runs on the UI thread, and a toast confirms the change.
                            if (code == 200) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                
                                // 解析数据
                                String dailyStudyHours = data.optString("dailyStudyHours", "{}");
                                String subjectStudyDuration = data.optString("subjectStudyDuration", "{}");
                                int completedGoals = data.optInt("completedGoals", 0);
                                int streakDays = data.optInt("streakDays", 0);
                                
                                // 计算本周总学习时长
                                double totalWeeklyHours = calculateTotalWeeklyHours(dailyStudyHours);
                                
                                // 更新UI
                                if (completedGoals == 0) {
                                    updateStudyStatsUI("0分钟", "0个", streakDays + "天", subjectStudyDuration);
                                    updateCharts("[0,0,0,0,0,0,0]", subjectStudyDuration);
                                } else {
                                    updateStudyStatsUI(formatStudyTime(totalWeeklyHours), completedGoals + "个", streakDays + "天", subjectStudyDuration);
                                    updateCharts(dailyStudyHours, subjectStudyDuration);
                                }
                                
                                Toast.makeText(ProfileActivity.this, "已显示选定日期的学习统计", Toast.LENGTH_SHORT).show();
                            } else if (code == 500) {
                                // Here 500 is the code field inside a 2xx response's JSON, not the
                                // HTTP status. Only the exact message 该周未进行学习 gets a dialog; other
                                // messages get a toast, and non-2xx statuses fall to the generic
                                // toast below.
                                String message = jsonObject.optString("message", "获取学习统计失败");
                                
                                // 该周没有学习记录时，用对话框提示
                                if ("该周未进行学习".equals(message)) {
                                    new AlertDialog.Builder(ProfileActivity.this)
                                        .setTitle("提示")
                                        .setMessage("该周未进行学习")
                                        .setPositiveButton("确定", null)
                                        .show();
                                } else {
                                    Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                String message = jsonObject.optString("message", "获取学习统计失败");
                                Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "解析学习统计响应失败", e);
                            Toast.makeText(ProfileActivity.this, "解析数据失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Log.e(TAG, "学习统计请求失败: " + response.code());
                    response.close();
                    runOnUiThread(() -> {
                        Toast.makeText(ProfileActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }
    
    /**
     * 显示时间选择器对话框
     */
    private void showTimePickerDialog() {
        // Presets the picker from the saved "HH:mm" string, so "07:30" gives hour 7 and minute 30.
        // The times this dialog saves use that same two-part form.
        SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        String savedTime = prefs.getString("reminder_time", "09:00");
        
        // 解析保存的时间
        String[] timeParts = savedTime.split(":");
        int hour = Integer.parseInt(timeParts[0]);
        int minute = Integer.parseInt(timeParts[1]);
        
        // On confirm, the button label, app_settings and the server are updated. The alarm is
        // re-armed only when the reminder switch is on, so a time chosen while reminders are off
        // takes effect when the switch is turned on. Picking 7 and 5 stores "07:05". The final
        // true selects the 24-hour picker.
        TimePickerDialog timePickerDialog = new TimePickerDialog(
            this,
            (view, selectedHour, selectedMinute) -> {
                // 格式化时间字符串
                String timeStr = String.format(java.util.Locale.getDefault(), "%02d:%02d", selectedHour, selectedMinute);
                
                // 更新按钮显示
                if (btnSelectReminderTime != null) {
                    btnSelectReminderTime.setText(timeStr);
                }
                
                // 保存到本地
                prefs.edit()
                    .putString("reminder_time", timeStr)
                    .apply();
                
                // 同步到后端
                updateReminderTimeSetting(timeStr);
                
                // 如果学习提醒开关已开启，重新设置闹钟
                if (switchStudyReminder != null && switchStudyReminder.isChecked()) {
                    updateReminderAlarm(true);
                }
            },
            hour,
            minute,
            true  // 24小时制
        );
        
        timePickerDialog.setTitle("选择提醒时间");
        timePickerDialog.show();
    }
    
    /**
     * 设置或取消学习提醒闹钟
     */
    private void updateReminderAlarm(boolean enabled) {
        // Request code 0 and the same target component identify the same PendingIntent on every
        // call, so setting an alarm replaces the earlier one and cancelling removes it. That is
        // why the PendingIntent is built before the branch, even when the method only cancels.
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) getSystemService(Context.ALARM_SERVICE);
        android.app.PendingIntent pendingIntent = android.app.PendingIntent.getBroadcast(
            this,
            0,
            new Intent(this, StudyReminderReceiver.class),
            android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE
        );
        
        if (enabled) {
            // 检查精确闹钟权限（Android 12+）
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // On Android 12 and later, if exact alarms are not allowed, the method only offers
                // the system settings page and returns. No alarm is set, and nothing in this class
                // calls it again when the user comes back.
                if (alarmManager != null && !alarmManager.canScheduleExactAlarms()) {
                    // 没有精确闹钟权限，提示用户
                    new AlertDialog.Builder(this)
                        .setTitle("权限请求")
                        .setMessage("为了准时发送学习提醒，需要允许应用设置精确闹钟。请在设置中允许此权限。")
                        .setPositiveButton("去设置", (dialog, which) -> {
                            Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                            intent.setData(android.net.Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        })
                        .setNegativeButton("取消", null)
                        .show();
                    return;
                }
            }
            
            // 检查通知权限（Android 13+）
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // On Android 13 and later, a missing notification permission triggers a request
                // with code 1001, and the method returns. onRequestPermissionsResult calls this
                // method again once the permission is granted, if the switch is still on.
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) 
                    != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, 
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1001);
                    return;
                }
            }
            
            // 获取保存的提醒时间
            SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
            // Turns the saved "HH:mm" into today at that time, with seconds and milliseconds
            // cleared. If that moment is now or already past, it moves to tomorrow: at 10:15 a
            // 09:00 reminder is set for 09:00 tomorrow, while at 08:00 it fires today.
            String reminderTime = prefs.getString("reminder_time", "09:00");
            String[] timeParts = reminderTime.split(":");
            int hour = Integer.parseInt(timeParts[0]);
            int minute = Integer.parseInt(timeParts[1]);
            
            // 设置闹钟
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            
            // 如果时间已过，设置为明天
            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            
            // 设置下一次的精确闹钟
            if (alarmManager != null) {
                try {
                    // setExactAndAllowWhileIdle schedules one firing that may run while the device
                    // is idle. This method sets only that next firing and arms nothing after it. A
                    // SecurityException is caught and turned into a toast.
                    alarmManager.setExactAndAllowWhileIdle(
                        android.app.AlarmManager.RTC_WAKEUP,
                        calendar.getTimeInMillis(),
                        pendingIntent
                    );
                    Log.d(TAG, "学习提醒已设置: " + reminderTime + ", 下次提醒时间: " + calendar.getTime());
                    Toast.makeText(this, "学习提醒已设置为每天" + reminderTime, Toast.LENGTH_SHORT).show();
                } catch (SecurityException e) {
                    Log.e(TAG, "设置闹钟失败，权限不足: " + e.getMessage());
                    Toast.makeText(this, "设置提醒失败，请检查权限设置", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // 取消闹钟
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
            Log.d(TAG, "学习提醒已取消");
            Toast.makeText(this, "学习提醒已关闭", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 不设置闹钟，仅记录日志
     */
    private void scheduleNextDayAlarm(android.app.AlarmManager alarmManager, android.app.PendingIntent pendingIntent, Calendar calendar) {
        Log.d(TAG, "依赖StudyReminderReceiver实现每日重复提醒");
    }
    
    /**
     * 权限请求结果处理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, 
                                         @NonNull int[] grantResults) {
        // Code 1001 is the request code that both updateReminderAlarm and testReminder use for the
        // notification permission. A grant from either one re-arms the daily alarm if the reminder
        // switch is on. Only the first result is checked because only one permission is requested.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 通知权限已授予，可以设置闹钟
                if (switchStudyReminder != null && switchStudyReminder.isChecked()) {
                    updateReminderAlarm(true);
                }
                Toast.makeText(this, "通知权限已授予，学习提醒已启用", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "需要通知权限才能发送学习提醒", Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * 测试提醒功能
     */
    private void testReminder() {
        // 首先显示当前提醒状态
        showReminderStatus();
        
        // 检查通知权限
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // The status dialog is already showing at this point and stays up even if the method
            // returns early. On Android 13 and later, without notification permission the method
            // requests it and stops, so the test alarm needs a second tap after the grant.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) 
                != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "请先授予通知权限", Toast.LENGTH_SHORT).show();
                ActivityCompat.requestPermissions(this, 
                    new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1001);
                return;
            }
        }
        
        // 设置一个3秒后的测试提醒
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The test_mode extra flags this broadcast for StudyReminderReceiver. Request code 999
        // keeps this PendingIntent apart from the daily one with code 0, so a test neither
        // replaces nor cancels the real reminder.
        Intent testIntent = new Intent(this, StudyReminderReceiver.class);
        testIntent.putExtra("test_mode", true);
        
        android.app.PendingIntent testPendingIntent = android.app.PendingIntent.getBroadcast(
            this,
            999, // 使用不同的requestCode避免冲突
            testIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE
        );
        
        // 3秒后触发
        long triggerTime = System.currentTimeMillis() + 3000;
        
        // Fires three seconds after the tap. On Android 12 and later it is skipped with a toast
        // when exact alarms are not allowed, and a SecurityException from the platform is caught
        // and reported.
        if (alarmManager != null) {
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    // Android 12+ 需要检查精确闹钟权限
                    if (alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setExactAndAllowWhileIdle(
                            android.app.AlarmManager.RTC_WAKEUP,
                            triggerTime,
                            testPendingIntent
                        );
                        Toast.makeText(this, "测试提醒将在3秒后发送", Toast.LENGTH_SHORT).show();
                        Log.d(TAG, "测试提醒已设置，将在3秒后触发");
                    } else {
                        Toast.makeText(this, "无法设置精确闹钟，请检查权限", Toast.LENGTH_LONG).show();
                    }
                } else {
                    alarmManager.setExactAndAllowWhileIdle(
                        android.app.AlarmManager.RTC_WAKEUP,
                        triggerTime,
                        testPendingIntent
                    );
                    Toast.makeText(this, "测试提醒将在3秒后发送", Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "测试提醒已设置，将在3秒后触发");
                }
            } catch (SecurityException e) {
                Log.e(TAG, "设置测试提醒失败: " + e.getMessage());
                Toast.makeText(this, "设置测试提醒失败，请检查权限", Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * 更新提醒时间按钮显示
     */
    private void updateReminderTimeButton() {
        // Shows the stored time, or 09:00 when none is saved, the same default that
        // updateReminderAlarm schedules with.
        if (btnSelectReminderTime != null) {
            SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
            String reminderTime = prefs.getString("reminder_time", "09:00");
            btnSelectReminderTime.setText(reminderTime);
        }
    }
    
    /**
     * 更新提醒时间设置到后端
     */
    private void updateReminderTimeSetting(String time) {
        // Same full-record PUT as updateStudySetting, with the chosen time as reminderTime.
        // Results are only logged, so a failed save shows nothing to the user, while the local
        // time and the alarm already use the new value.
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        long userId = prefs.getLong("user_id", -1);
        
        if (userId == -1) {
            android.util.Log.e(TAG, "未找到用户ID，无法更新提醒时间设置");
            return;
        }
        
        // 构建请求体
        JSONObject requestBody = new JSONObject();
        try {
            // 获取所有当前值，确保其他字段也包含在请求中
            // 安全地获取开关状态，如果 switch 不存在则使用默认值
            boolean studyReminderEnabled = switchStudyReminder != null ? switchStudyReminder.isChecked() : true;
            boolean focusModeEnabled = switchFocusMode != null ? switchFocusMode.isChecked() : true;
            boolean dataSyncEnabled = switchDataSync != null ? switchDataSync.isChecked() : false;
            boolean privacyProtectionEnabled = switchPrivacy != null ? switchPrivacy.isChecked() : true;
            
            requestBody.put("studyReminderEnabled", studyReminderEnabled);
            requestBody.put("focusModeEnabled", focusModeEnabled);
            requestBody.put("dataSyncEnabled", dataSyncEnabled);
            requestBody.put("privacyProtectionEnabled", privacyProtectionEnabled);
            
            // 夜间模式取自本地设置
            SharedPreferences appSettings = getSharedPreferences("app_settings", MODE_PRIVATE);
            requestBody.put("nightModeEnabled", appSettings.getBoolean("night_mode", false));
            // 更新提醒时间
            requestBody.put("reminderTime", time);
        } catch (JSONException e) {
            android.util.Log.e(TAG, "构建请求体失败: " + e.getMessage(), e);
            return;
        }
        
        String url = BASE_URL + "/settings/user/" + userId;
        
        RequestBody body = RequestBody.create(
            requestBody.toString(),
            MediaType.parse("application/json; charset=utf-8")
        );
        
        Request request = new Request.Builder()
                .url(url)
                .put(body)
                .build();
        
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                android.util.Log.e(TAG, "更新提醒时间设置失败: " + e.getMessage(), e);
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    android.util.Log.d(TAG, "提醒时间设置更新成功");
                } else {
                    android.util.Log.e(TAG, "更新提醒时间设置失败: " + response.code());
                }
                // Closed explicitly on both branches because the body is never read here.
                response.close();
            }
        });
    }
    
    private void loadStudyStatsForWeek(int weekOffset) {
        if (httpClient == null) {
            android.util.Log.e(TAG, "HTTP客户端未初始化");
            return;
        }
        
        SharedPreferences prefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        long userId = prefs.getLong("user_id", -1);
        
        if (userId == -1) {
            android.util.Log.e(TAG, "用户ID无效");
            return;
        }
        
        String url = BASE_URL + "/study-stats/user/" + userId + "/current?weekOffset=" + weekOffset;
        okhttp3.Request request = new okhttp3.Request.Builder()
            .url(url)
            .get()
            .build();
        
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                android.util.Log.e(TAG, "加载学习统计失败: " + e.getMessage());
                runOnUiThread(() -> {
                    if (tvWeeklyStudyTime != null) {
                        tvWeeklyStudyTime.setText("0分钟");
                    }
                    if (tvCompletedGoals != null) {
                        tvCompletedGoals.setText("0");
                    }
                    if (tvStreakDays != null) {
                        tvStreakDays.setText("0");
                    }
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseBody = response.body().string();
                    android.util.Log.d(TAG, "学习统计响应: " + responseBody);
                    
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        int code = jsonObject.getInt("code");
                        
                        if (code == 200) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            
                            String dailyStudyHours = data.optString("dailyStudyHours", "[]");
                            String subjectStudyDuration = data.optString("subjectStudyDuration", "{}");
                            int completedGoals = data.optInt("completedGoals", 0);
                            int streakDays = data.optInt("streakDays", 0);
                            
                            // 计算本周总学习时长
                            double totalWeeklyHours = calculateTotalWeeklyHours(dailyStudyHours);
                            
                            runOnUiThread(() -> {
                                if (tvWeeklyStudyTime != null) {
                                    tvWeeklyStudyTime.setText(formatStudyTime(totalWeeklyHours));
                                }
                                if (tvCompletedGoals != null) {
                                    tvCompletedGoals.setText(String.valueOf(completedGoals));
                                }
                                if (tvStreakDays != null) {
                                    tvStreakDays.setText(String.valueOf(streakDays));
                                }
                                updateBarChart(dailyStudyHours);
                            });
                        } else {
                            android.util.Log.e(TAG, "API返回错误: " + jsonObject.optString("message"));
                            runOnUiThread(() -> {
                                if (tvWeeklyStudyTime != null) {
                                    tvWeeklyStudyTime.setText("0分钟");
                                }
                                if (tvCompletedGoals != null) {
                                    tvCompletedGoals.setText("0");
                                }
                                if (tvStreakDays != null) {
                                    tvStreakDays.setText("0");
                                }
                            });
                        }
                    } catch (JSONException e) {
                        android.util.Log.e(TAG, "解析学习统计数据失败: " + e.getMessage());
                        runOnUiThread(() -> {
                            if (tvWeeklyStudyTime != null) {
                                tvWeeklyStudyTime.setText("0分钟");
                            }
                            if (tvCompletedGoals != null) {
                                tvCompletedGoals.setText("0");
                            }
                            if (tvStreakDays != null) {
                                tvStreakDays.setText("0");
                            }
                        });
                    }
                } else {
                    android.util.Log.e(TAG, "HTTP请求失败: " + response.code());
                    response.close();
                    runOnUiThread(() -> {
                        if (tvWeeklyStudyTime != null) {
                            tvWeeklyStudyTime.setText("0分钟");
                        }
                        if (tvCompletedGoals != null) {
                            tvCompletedGoals.setText("0");
                        }
                        if (tvStreakDays != null) {
                            tvStreakDays.setText("0");
                        }
                    });
                }
            }
        });
    }
    
    /**
     * 显示当前提醒状态
     */
    private void showReminderStatus() {
        // Reports what is stored, not what is scheduled. study_reminder defaults to false here
        // when it was never saved.
        SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        boolean reminderEnabled = prefs.getBoolean("study_reminder", false);
        String reminderTime = prefs.getString("reminder_time", "09:00");
        
        StringBuilder status = new StringBuilder();
        status.append("当前提醒状态:\n");
        status.append("开启状态: ").append(reminderEnabled ? "已开启" : "已关闭").append("\n");
        status.append("提醒时间: ").append(reminderTime).append("\n");
        status.append("Android版本: ").append(android.os.Build.VERSION.SDK_INT);
        
        // On Android 12 and later the text also says whether exact alarms are allowed. The whole
        // report is logged and shown in a dialog.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            android.app.AlarmManager alarmManager = (android.app.AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                boolean canSchedule = alarmManager.canScheduleExactAlarms();
                status.append("\n精确闹钟权限: ").append(canSchedule ? "已授权" : "未授权");
            }
        }
        
        Log.d(TAG, status.toString());
        
        // 显示详细的权限状态对话框
        new AlertDialog.Builder(this)
            .setTitle("提醒状态")
            .setMessage(status.toString())
            .setPositiveButton("确定", null)
            .show();
    }
}
