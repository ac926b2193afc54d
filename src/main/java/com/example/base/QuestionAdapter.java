/*
 * Renders each Question in a shared list as a card and writes the user's answers back into those
 * Question objects as they are entered. bind sets the number, type, content and optional knowledge
 * point. It then builds radio options for a choice question that has options, or a text field for
 * every other case. Because holders are recycled, each answer setup first detaches the listener
 * left by the previous question, then restores this question's saved answer and attaches a new
 * listener.
 */
package com.example.base;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.List;

public class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.QuestionViewHolder> {
    /**
     * The same list the activity fills; changes made there show here after the activity calls a
     * notify method.
     */
    private List<Question> questionList;
    private Context context;

    public QuestionAdapter(List<Question> questionList, Context context) {
        this.questionList = questionList;
        this.context = context;
    }

    @NonNull
    @Override
    public QuestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_question, parent, false);
        return new QuestionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull QuestionViewHolder holder, int position) {
        Question question = questionList.get(position);
        holder.bind(question, position);
    }

    @Override
    public int getItemCount() {
        return questionList.size();
    }

    class QuestionViewHolder extends RecyclerView.ViewHolder {
        private MaterialCardView cardView;
        private TextView tvQuestionNumber;
        private TextView tvQuestionType;
        private TextView tvQuestionContent;
        private TextView tvDifficulty;
        private TextView tvKnowledgePoint;
        private LinearLayout answerContainer;
        private RadioGroup radioGroupOptions;
        private EditText etAnswer;
        private TextView tvCorrectAnswer;

        public QuestionViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_question);
            tvQuestionNumber = itemView.findViewById(R.id.tv_question_number);
            tvQuestionType = itemView.findViewById(R.id.tv_question_type);
            tvQuestionContent = itemView.findViewById(R.id.tv_question_content);
            tvDifficulty = itemView.findViewById(R.id.tv_difficulty);
            tvKnowledgePoint = itemView.findViewById(R.id.tv_knowledge_point);
            answerContainer = itemView.findViewById(R.id.answer_container);
            radioGroupOptions = itemView.findViewById(R.id.radio_group_options);
            etAnswer = itemView.findViewById(R.id.et_answer);
            tvCorrectAnswer = itemView.findViewById(R.id.tv_correct_answer);
        }

        /**
         * position is shown one-based, so position 0 reads as question 1. The correct-answer view
         * is hidden on every bind.
         */
        public void bind(Question question, int position) {
            // 设置题号
            tvQuestionNumber.setText("第 " + (position + 1) + " 题");

            // 设置题目类型
            tvQuestionType.setText(question.getContentTypeText());

            // 设置题目内容
            tvQuestionContent.setText(question.getContent());

            // 设置难度
            tvDifficulty.setText("难度: " + question.getDifficulty());

            // 设置知识点
            if (question.getKnowledgePoint() != null && !question.getKnowledgePoint().isEmpty()) {
                tvKnowledgePoint.setText("知识点: " + question.getKnowledgePoint());
                tvKnowledgePoint.setVisibility(View.VISIBLE);
            } else {
                tvKnowledgePoint.setVisibility(View.GONE);
            }

            // 处理答案区域
            setupAnswerArea(question);

            // 隐藏正确答案
            tvCorrectAnswer.setVisibility(View.GONE);
        }

        /**
         * Hides both answer widgets and removes old radio buttons first, so only the widget
         * revealed by the chosen setup method is visible. Fill-in, word and unrecognised types all
         * take the text path.
         */
        private void setupAnswerArea(Question question) {
            // 清空旧的视图
            radioGroupOptions.removeAllViews();
            radioGroupOptions.setVisibility(View.GONE);
            etAnswer.setVisibility(View.GONE);

            String contentType = question.getContentType();

            if ("选择题".equals(contentType)) {
                setupMultipleChoice(question);
            } else if ("填空题".equals(contentType) || "单词题".equals(contentType)) {
                setupTextInput(question);
            } else {
                // 其他题型同样使用文本输入
                setupTextInput(question);
            }
        }

        /**
         * A choice question with null or empty options falls back to text input.
         */
        private void setupMultipleChoice(Question question) {
            // 检查是否有选项
            if (question.getOptions() == null || question.getOptions().isEmpty()) {
                // 如果没有选项，当文本输入处理
                setupTextInput(question);
                return;
            }

            radioGroupOptions.setVisibility(View.VISIBLE);

            // 清除旧的监听器和上一道题留下的选中项
            radioGroupOptions.setOnCheckedChangeListener(null);
            radioGroupOptions.clearCheck();

            // 创建RadioButton选项 - 注意：API返回的选项可能已经包含ABCD前缀
            for (int i = 0; i < question.getOptions().size(); i++) {
                RadioButton radioButton = new RadioButton(context);
                String optionText = question.getOptions().get(i);

                // 检查选项是否已经包含ABCD前缀
                String letter = String.valueOf((char)('A' + i));
                String prefix = letter + ". ";

                // 如果API返回的选项已经包含ABCD前缀，就不要再添加
                if (!optionText.startsWith(prefix) && !optionText.matches("^[A-D]\\. .*")) {
                    optionText = prefix + optionText;
                }

                radioButton.setText(optionText);
                // The button id equals the option index, which the listener turns back into a
                // letter: id 2 becomes C.
                radioButton.setId(i);

                // 设置样式
                radioButton.setTextSize(16);
                radioButton.setPadding(16, 8, 16, 8);

                radioGroupOptions.addView(radioButton);
            }

            // 如果已经回答，选中对应选项
            if (question.isAnswered()) {
                String answer = question.getUserAnswer();
                for (int i = 0; i < question.getOptions().size(); i++) {
                    String letter = String.valueOf((char)('A' + i));
                    // A stored answer may be either the letter or the full option text; the first
                    // option matching either one is checked.
                    if (answer.equals(letter) || answer.equals(question.getOptions().get(i))) {
                        RadioButton radioButton = (RadioButton) radioGroupOptions.getChildAt(i);
                        if (radioButton != null) {
                            radioButton.setChecked(true);
                        }
                        break;
                    }
                }
            }

            // 设置选择监听器
            radioGroupOptions.setOnCheckedChangeListener((group, checkedId) -> {
                // An id of -1, which RadioGroup reports when no button is checked, leaves the
                // stored answer untouched.
                if (checkedId != -1) {
                    // 保存答案
                    String answer = String.valueOf((char)('A' + checkedId));
                    question.setUserAnswer(answer);
                }
            });
        }

        private void setupTextInput(Question question) {
            etAnswer.setVisibility(View.VISIBLE);

            // 重要：先移除之前可能存在的文本监听器
            TextWatcher oldWatcher = (TextWatcher) etAnswer.getTag();
            if (oldWatcher != null) {
                etAnswer.removeTextChangedListener(oldWatcher);
            }

            // 设置提示文本
            etAnswer.setHint("请输入答案");

            // 设置已有答案
            if (question.isAnswered()) {
                etAnswer.setText(question.getUserAnswer());
            } else {
                etAnswer.setText("");
            }

            // 创建新的文本监听器
            TextWatcher newWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                // Stores the field's full current text after every edit, so clearing the field
                // stores an empty string.
                @Override
                public void afterTextChanged(Editable s) {
                    // 保存答案到question对象
                    question.setUserAnswer(s.toString());
                }
            };

            // 添加新的监听器
            etAnswer.addTextChangedListener(newWatcher);

            // 将监听器保存到tag中，以便下次移除
            etAnswer.setTag(newWatcher);
        }
    }
}
