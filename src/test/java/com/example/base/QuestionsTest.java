/*
 * Exercises the question screen: saving, restoring and submitting answers, the refusal of empty
 * attempts, and how QuestionAdapter labels options and records a choice. Tests seed goals through
 * the harness, open QuestionActivity with a goalId extra, and wait for the adapter to fill before
 * touching any row. Submission results are checked on the home screen and through the goals API.
 * The adapter test binds rows by hand on an activity that was never created.
 */
package com.example.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuestionsTest extends AppHarness {

    /**
     * Passes the id as an int, while a card tap on the home screen passes a long; the activity
     * loads questions from either.
     */
    private static QuestionActivity open(long goalId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionActivity.class).putExtra("goalId", (int) goalId);
        return open(QuestionActivity.class, intent);
    }

    /**
     * Waits until the list holds exactly count items and the row at position is laid out, then
     * returns that row.
     */
    private static View item(QuestionActivity activity, int position, int count) {
        RecyclerView list = activity.findViewById(R.id.recycler_view_questions);
        waitUntil(() -> list.getAdapter().getItemCount() == count && list.getLayoutManager().findViewByPosition(position) != null);
        return list.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void answersAreSavedRestoredAndSubmittedWithTheGoalsProgress() throws Exception {
        long user = loggedIn("xiaoming");
        long choice = goal(user, "选择题", "勾股定理", 2, null);
        QuestionActivity questions = open(choice);
        // Two choice questions, each with four options lettered from A.
        RadioGroup options = item(questions, 0, 2).findViewById(R.id.radio_group_options);
        assertEquals(4, options.getChildCount());
        assertTrue(((RadioButton) options.getChildAt(0)).getText().toString().startsWith("A. 关于勾股定理"));
        ((RadioButton) options.getChildAt(0)).setChecked(true);

        // Saving keeps the screen open so answering can go on.
        questions.findViewById(R.id.btn_save_answers).performClick();
        waitUntil(() -> "答案保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(questions.isFinishing());

        // A newly opened screen for the same goal restores the saved choice.
        QuestionActivity reopened = open(choice);
        RadioGroup restored = item(reopened, 0, 2).findViewById(R.id.radio_group_options);
        waitUntil(() -> ((RadioButton) restored.getChildAt(0)).isChecked());

        // Only one of two questions is answered, so submitting first asks for confirmation;
        // confirming submits and closes the screen.
        reopened.findViewById(R.id.btn_submit_answers).performClick();
        assertEquals("未完全作答，是否提交？", ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        confirm();
        waitUntil(reopened::isFinishing);
        assertEquals("答案提交成功", ShadowToast.getTextOfLatestToast());

        MainActivity main = launch(MainActivity.class);
        // Home now counts one of the goal's two questions as done.
        waitUntil(() -> "进度：1/2".equals(text(main, R.id.tvProgress1)));

        // The fill-in goal has one question, so answering it leaves nothing unanswered, no
        // confirmation is needed, and the goal's status becomes 2.
        long fill = goal(user, "填空题", "静夜思", 1, null);
        QuestionActivity fillIn = open(fill);
        EditText answer = item(fillIn, 0, 1).findViewById(R.id.et_answer);
        assertEquals(View.VISIBLE, answer.getVisibility());
        answer.setText("静");
        fillIn.findViewById(R.id.btn_submit_answers).performClick();
        waitUntil(fillIn::isFinishing);
        assertEquals(2, api("GET", "/goals/" + fill, null).getJSONObject("data").getInt("status"));
    }

    @Test
    public void nothingAnsweredIsRefused() throws Exception {
        long user = loggedIn("xiaoming");
        QuestionActivity questions = open(goal(user, "填空题", "静夜思", 1, null));
        item(questions, 0, 1);
        // Saving with nothing answered is refused with a toast; the reset makes the next assertion
        // read a new toast.
        questions.findViewById(R.id.btn_save_answers).performClick();
        assertEquals("请至少回答一道题目", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Submitting still shows the confirmation, and only after confirming is the empty attempt
        // refused, with the screen left open.
        questions.findViewById(R.id.btn_submit_answers).performClick();
        confirm();
        assertEquals("请至少回答一道题目", ShadowToast.getTextOfLatestToast());
        assertFalse(questions.isFinishing());
    }

    @Test
    public void optionsGetLettersOnceAndAChoiceIsKeptAsItsLetter() {
        // Built but not created, so it serves only as the context and host for the adapter.
        QuestionActivity host = Robolectric.buildActivity(QuestionActivity.class).get();
        Question question = new Question();
        question.setContentType("选择题");
        // The bare option 3 gets its letter added, while B. 4 keeps its label as is; the saved
        // answer C checks the third button.
        question.setOptions(Arrays.asList("3", "B. 4", "5"));
        question.setUserAnswer("C");
        List<Question> list = new ArrayList<>(Arrays.asList(question));
        QuestionAdapter adapter = new QuestionAdapter(list, host);
        QuestionAdapter.QuestionViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(host), 0);
        adapter.onBindViewHolder(holder, 0);

        RadioGroup options = holder.itemView.findViewById(R.id.radio_group_options);
        assertEquals("A. 3", ((RadioButton) options.getChildAt(0)).getText().toString());
        assertEquals("B. 4", ((RadioButton) options.getChildAt(1)).getText().toString());
        assertTrue(((RadioButton) options.getChildAt(2)).isChecked());
        ((RadioButton) options.getChildAt(1)).setChecked(true);
        // Checking an option stores only its letter, B, as the answer.
        assertEquals("B", question.getUserAnswer());

        // The same row shows another question: its option at the same place can be picked.
        Question next = new Question();
        next.setContentType("选择题");
        next.setOptions(Arrays.asList("甲", "乙"));
        list.add(next);
        // Rebinding the same holder to an unanswered question leaves no earlier check blocking its
        // second option, and clicking it records B for the new question.
        adapter.onBindViewHolder(holder, 1);
        RadioButton second = (RadioButton) options.getChildAt(1);
        second.performClick();
        assertTrue(second.isChecked());
        assertEquals("B", next.getUserAnswer());
    }
}
