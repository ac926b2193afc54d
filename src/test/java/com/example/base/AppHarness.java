package com.example.base;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts a fresh stand-in backend for each test and points the app's HTTP calls at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    private static final List<ActivityController<?>> opened = new ArrayList<>();
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0).start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() {
        server.stop();
        // Ends the screens this test opened, so that none of them outlives it.
        for (ActivityController<?> controller : opened) {
            try {
                controller.close();
            } catch (RuntimeException alreadyGone) {
                // a screen that finished itself may refuse to be closed twice
            }
        }
        opened.clear();
    }

    /** One call to the API, as the app makes it, for setting up state. */
    protected JSONObject api(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://203.0.113.10:8080/api" + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Registers a user on the backend and saves the login the way LoginActivity does. */
    protected long loggedIn(String username) throws Exception {
        api("POST", "/users/register", new JSONObject().put("username", username).put("password", "secret1").put("grade", "初二"));
        long userId = api("POST", "/users/login", new JSONObject().put("username", username).put("password", "secret1"))
                .getJSONObject("data").getLong("userId");
        RuntimeEnvironment.getApplication().getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit()
                .putLong("user_id", userId).putString("username", username).putBoolean("is_logged_in", true).commit();
        return userId;
    }

    /** Creates a goal for today with generated questions, as AddGoalActivity does; returns its id. */
    protected long goal(long userId, String type, String content, int count, Integer minutes) throws Exception {
        JSONObject body = new JSONObject().put("userId", userId).put("goalType", type).put("goalContent", content)
                .put("difficulty", "中等").put("totalQuantity", count)
                .put("startTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
        if (minutes != null) body.put("estimatedTime", minutes);
        long goalId = api("POST", "/goals", body).getJSONObject("data").getLong("goalId");
        api("POST", "/coze/generate-questions", new JSONObject().put("userId", userId).put("goalId", goalId)
                .put("difficulty", "中等").put("type", type).put("totalQuantity", count).put("knowledgePoint", content));
        return goalId;
    }

    /** Answers each question of a goal with its right answer (true) or a wrong one (false). */
    protected void answer(long userId, long goalId, boolean... right) throws Exception {
        org.json.JSONArray questions = api("GET", "/ai/questions/" + goalId, null).getJSONArray("data");
        for (int i = 0; i < right.length; i++) {
            JSONObject question = questions.getJSONObject(i);
            api("POST", "/user-answers/submit", new JSONObject().put("userId", userId).put("goalId", goalId)
                    .put("contentId", question.getLong("detailId")).put("answerDuration", 90)
                    .put("userAnswer", right[i] ? question.getString("answer") : "错"));
        }
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive from other threads. */
    protected static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for the screen");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets requests still in flight come back. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        opened.add(controller);
        return controller.setup().get();
    }

    /** Opens the screen that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to open, got " + intent);
        }
        return open(expected, intent);
    }

    /** Presses the positive button of the dialog on screen. */
    protected static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every non-empty text shown in a view tree, in order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root instanceof TextView && root.isShown() && ((TextView) root).length() > 0) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
