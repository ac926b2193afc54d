/*
 * Robolectric tests that drive the login, register, main and profile screens against the backend
 * AppHarness starts fresh for each test. Each test clicks real views, waits for the asynchronous
 * callbacks by pumping the main looper, and then checks toasts, field errors, which screen
 * finishes or opens next, and what landed in "user_prefs".
 */
package com.example.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppHarness {

    /**
     * Sets the text on the view with that id. The cast fails if the view is not an EditText.
     */
    private static void type(android.app.Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * The same preferences file the activities use, read through the application, so it shows
     * values the screens wrote.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void registerFromLoginReturnsToLoginAndRefusesATakenName() {
        LoginActivity login = launch(LoginActivity.class);
        login.findViewById(R.id.tvGoToRegister).performClick();
        RegisterActivity register = next(login, RegisterActivity.class);
        type(register, R.id.etUsername, "xiaoming");
        type(register, R.id.etPassword, "secret1");
        type(register, R.id.etGrade, "初二");
        register.findViewById(R.id.btnRegister).performClick();
        // The success callback arrives from another thread, so the test pumps the looper until the
        // screen finishes, then reads the toast.
        waitUntil(register::isFinishing);
        assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast());

        // Opened directly, not from login. The backend still holds the user registered above
        // because the server lasts for the whole test.
        RegisterActivity again = launch(RegisterActivity.class);
        type(again, R.id.etUsername, "xiaoming");
        type(again, R.id.etPassword, "another1");
        again.findViewById(R.id.btnRegister).performClick();
        // Waits on the toast instead of on finishing, because a refusal leaves the screen open.
        waitUntil(() -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void launcherLoginShowsRefusalThenSavesTheUserAndOpensHome() throws Exception {
        // Registered through the API with no grade, so only the login flow is under test.
        api("POST", "/users/register", new org.json.JSONObject().put("username", "xiaohong").put("password", "secret1"));
        MainActivity main = launch(MainActivity.class);
        // With nothing logged in, MainActivity finishes at once and starts LoginActivity.
        assertTrue(main.isFinishing());
        LoginActivity login = next(main, LoginActivity.class);

        type(login, R.id.etUsername, "xiaohong");
        type(login, R.id.etPassword, "wrong-password");
        login.findViewById(R.id.btnLogin).performClick();
        // A wrong password shows the server's message and the screen stays.
        waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        type(login, R.id.etPassword, "secret1");
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil(login::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // A positive id proves the id was saved, since -1 is the default when the key is absent.
        assertTrue(prefs().getLong("user_id", -1) > 0);
        assertEquals("xiaohong", prefs().getString("username", null));
        assertTrue(prefs().getBoolean("is_logged_in", false));
        // With the preferences now set, a new MainActivity stays open.
        assertFalse(next(login, MainActivity.class).isFinishing());
    }

    @Test
    public void logoutClearsTheLoginAndOpensLogin() throws Exception {
        // loggedIn writes the preferences directly, the same way a successful login does.
        loggedIn("xiaogang");
        ProfileActivity profile = launch(ProfileActivity.class);
        profile.findViewById(R.id.btnLogout).performClick();
        assertTrue(profile.isFinishing());
        // -1 is the getLong default, so this passes whether logout removed the key or set it to
        // -1.
        assertEquals(-1, prefs().getLong("user_id", -1));
        assertFalse(prefs().getBoolean("is_logged_in", false));
        next(profile, LoginActivity.class);
    }

    @Test
    public void registerChecksEachFieldBeforeSending() {
        RegisterActivity register = launch(RegisterActivity.class);
        // Each row holds the username, the password, the field expected to show the error, and
        // that error text, in the order the screen checks them.
        String[][] cases = {
                {"", "secret1", "etUsername", "此项不能为空"},
                {"ab", "secret1", "etUsername", "用户名至少3个字符"},
                {"abc", "", "etPassword", "此项不能为空"},
                {"abc", "12345", "etPassword", "密码至少6个字符"},
        };
        for (String[] c : cases) {
            type(register, R.id.etUsername, c[0]);
            type(register, R.id.etPassword, c[1]);
            ((TextView) register.findViewById(R.id.etUsername)).setError(null);
            ((TextView) register.findViewById(R.id.etPassword)).setError(null);
            register.findViewById(R.id.btnRegister).performClick();
            int id = c[2].equals("etUsername") ? R.id.etUsername : R.id.etPassword;
            assertEquals(c[3], String.valueOf(((TextView) register.findViewById(id)).getError()));
            // Validation stops the click before any loading state, so the button stays enabled.
            assertTrue(register.findViewById(R.id.btnRegister).isEnabled());
        }
        // No toast at all shows that no request was sent for any row.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void loginChecksEmptyFieldsAndReportsAnUnreachableServer() {
        LoginActivity login = launch(LoginActivity.class);
        // Both fields are empty, but only the username gets an error because performLogin returns
        // at the first empty field.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("此项不能为空", String.valueOf(((TextView) login.findViewById(R.id.etUsername)).getError()));
        type(login, R.id.etUsername, "xiaoli");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("此项不能为空", String.valueOf(((TextView) login.findViewById(R.id.etPassword)).getError()));
        assertNull(ShadowToast.getLatestToast());

        // With the server stopped, the call fails, onFailure shows the network error toast, and
        // the screen stays open.
        server.stop();
        type(login, R.id.etPassword, "secret1");
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> "网络错误，请检查网络连接".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }
}
