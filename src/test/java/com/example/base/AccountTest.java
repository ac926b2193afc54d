package com.example.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppHarness {

    @Test
    public void launcherWithNobodyLoggedInOpensLogin() {
        MainActivity main = launch(MainActivity.class);
        LoginActivity login = next(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        assertEquals("登录", text(login, R.id.btnLogin));
    }
}
