package com.quanetix.android;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.Exam;
import com.quanetix.android.exams.Question;
import com.quanetix.android.record.Record;

import java.util.List;

/**
 * Takes the exam of an exam record (`record`, ct type 2, whose code is the exam's id): each
 * question with its answers; the answer chosen is marked right or wrong, then the next question
 * follows; the score shows at the end.
 */
public class ExamActivity extends UBActivity {
    private static final int RIGHT_COLOR = Color.rgb(114, 200, 114);
    private static final int WRONG_COLOR = Color.rgb(230, 110, 110);

    private List<Question> questions;
    private int[] chosen;
    private int current = 0;
    private TextView questionTV;
    private TextView resultTV;
    private LinearLayout answersLL;
    private Button nextB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exam_ll);
        questionTV = (TextView) findViewById(R.id.question_tv);
        resultTV = (TextView) findViewById(R.id.answer_result_tv);
        answersLL = (LinearLayout) findViewById(R.id.answers_ll);
        nextB = (Button) findViewById(R.id.next_b);

        Record rec = getIntent().getParcelableExtra(IntentExtraField.record.name());
        ContentCategory cat = rec == null ? null : rec.getCategory(this);
        Exam exam = cat == null ? null : cat.getExam(this, rec.getRecordCode());
        questions = exam == null ? null : exam.getQuestions();
        if (questions == null || questions.isEmpty()) {
            questionTV.setText(R.string.exam_not_found);
            return;
        }
        setTitle(exam.getTitle());
        chosen = new int[questions.size()];
        nextB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (current + 1 < questions.size())
                    showQuestion(current + 1);
                else if (answersLL.getChildCount() > 0)
                    showScore();
                else
                    finish();
            }
        });
        showQuestion(0);
    }

    private void showQuestion(int index) {
        current = index;
        Question q = questions.get(index);
        questionTV.setText((index + 1) + "/" + questions.size() + "  " + q.getText());
        answersLL.removeAllViews();
        for (int i = 0; i < q.getAnswers().size(); i++) {
            final int answer = i;
            Button b = new Button(this);
            b.setText(q.getAnswers().get(i));
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(answer);
                }
            });
            answersLL.addView(b);
        }
        resultTV.setVisibility(View.GONE);
        nextB.setVisibility(View.GONE);
    }

    // marks the chosen answer right or wrong (and shows the right one) and offers the next step
    private void choose(int answer) {
        Question q = questions.get(current);
        chosen[current] = answer;
        for (int i = 0; i < answersLL.getChildCount(); i++) {
            View b = answersLL.getChildAt(i);
            b.setEnabled(false);
            if (q.isCorrect(i))
                b.setBackgroundColor(RIGHT_COLOR);
            else if (i == answer)
                b.setBackgroundColor(WRONG_COLOR);
        }
        resultTV.setText(q.isCorrect(answer) ? R.string.exam_right : R.string.exam_wrong);
        resultTV.setVisibility(View.VISIBLE);
        nextB.setText(current + 1 < questions.size() ? R.string.exam_next : R.string.exam_show_score);
        nextB.setVisibility(View.VISIBLE);
    }

    private void showScore() {
        answersLL.removeAllViews();
        resultTV.setVisibility(View.GONE);
        questionTV.setText(getString(R.string.exam_score, Exam.getScore(questions, chosen), questions.size()));
        nextB.setText(R.string.exam_done);
    }
}
