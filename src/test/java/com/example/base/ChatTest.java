/*
 * Robolectric tests for the chat on MainActivity and for ChatHistoryActivity, run against a fresh
 * per-test backend. They cover a message and its reply appearing and coming back when the screen
 * is reopened, the refusal of blank input, error codes and network failures shown in the chat, and
 * the history screen's day filters, clear-with-confirm and return to chat.
 */
package com.example.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.example.studypartner.ChatHistoryActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ChatTest extends AppHarness {

    /**
     * Types the message and taps send, without waiting for any reply.
     */
    private static void send(MainActivity main, String message) {
        ((EditText) main.findViewById(R.id.etMessage)).setText(message);
        main.findViewById(R.id.btnSendMessage).performClick();
    }

    @Test
    public void aSentMessageAndItsReplyAppearAndComeBackOnReopening() throws Exception {
        loggedIn("xiaoming");
        MainActivity main = launch(MainActivity.class);
        ViewGroup chat = main.findViewById(R.id.chatContainer);
        // Waits for the greeting, then settles so requests made on opening return before the
        // message is sent.
        waitUntil(() -> texts(chat).contains("有什么问题请来问我吧"));
        settle();
        send(main, "什么是勾股定理");
        // Waits until exactly two texts are shown: the sent text at index 0 and, at index 1, a
        // reply that quotes it.
        waitUntil(() -> texts(chat).size() == 2 && texts(chat).get(1).startsWith("关于「什么是勾股定理」"));
        assertEquals("什么是勾股定理", texts(chat).get(0));

        // The reply is not awaited. The reopened screen must load both exchanges, so four texts in
        // the order question, reply, question, reply.
        send(main, "再讲一遍");
        MainActivity reopened = launch(MainActivity.class);
        ViewGroup again = reopened.findViewById(R.id.chatContainer);
        waitUntil(() -> texts(again).size() == 4);
        List<String> shown = texts(again);
        assertEquals("什么是勾股定理", shown.get(0));
        assertEquals("再讲一遍", shown.get(2));
        assertTrue(shown.get(3).startsWith("关于「再讲一遍」"));
    }

    @Test
    public void emptyMessagesAndFailuresAreShown() throws Exception {
        loggedIn("xiaoming");
        MainActivity main = launch(MainActivity.class);
        ViewGroup chat = main.findViewById(R.id.chatContainer);
        // Whitespace only is refused with a toast, and no thinking placeholder is added.
        send(main, "   ");
        assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast());
        assertFalse(texts(chat).contains("AI正在思考中..."));

        // A user the backend does not know gets an error code back.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit()
                .putLong("user_id", 999).commit();
        // User 999 was never registered on this backend, so the server's error message appears
        // inside the chat text rather than as a toast.
        MainActivity stranger = launch(MainActivity.class);
        ViewGroup strangerChat = stranger.findViewById(R.id.chatContainer);
        send(stranger, "你好");
        waitUntil(() -> texts(strangerChat).contains("抱歉，AI服务暂时不可用。错误信息: 用户不存在"));

        // Uses the first screen, still open, after the server stops: the failure is shown as chat
        // text starting with "网络请求失败".
        server.stop();
        send(main, "你好");
        waitUntil(() -> texts(chat).stream().anyMatch(t -> t.startsWith("网络请求失败")));
    }

    @Test
    public void historyShowsTodayFiltersByDayClearsAndGoesBackToChat() throws Exception {
        long user = loggedIn("xiaoming");
        // Two exchanges through the API give four history entries: two questions and two replies.
        api("POST", "/ai/chat", new org.json.JSONObject().put("userId", user).put("content", "第一问"));
        api("POST", "/ai/chat", new org.json.JSONObject().put("userId", user).put("content", "第二问"));
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.tvViewHistory).performClick();
        ChatHistoryActivity history = next(main, ChatHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.rvChatHistory);
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        // Position 0 is the reply to the later question, so the list puts the newest entry first,
        // with each reply above its question.
        assertTrue(texts(list.getLayoutManager().findViewByPosition(0)).get(0).startsWith("关于「第二问」"));
        assertEquals("第二问", texts(list.getLayoutManager().findViewByPosition(1)).get(0));

        // Every message was sent today, so the yesterday filter leaves nothing and shows the empty
        // state.
        history.findViewById(R.id.tvFilterYesterday).performClick();
        waitUntil(() -> history.findViewById(R.id.llEmptyState).getVisibility() == View.VISIBLE);
        history.findViewById(R.id.tvFilterToday).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 4 && list.getVisibility() == View.VISIBLE);

        history.findViewById(R.id.btnClearHistory).performClick();
        confirm();
        // Checked without waiting: confirming the dialog empties the list at once.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, history.findViewById(R.id.llEmptyState).getVisibility());

        // Back to chat finishes history and starts MainActivity.
        history.findViewById(R.id.btnBackToChat).performClick();
        assertTrue(history.isFinishing());
        next(history, MainActivity.class);
    }
}
