package com.quanetix.android.exams;

import android.database.Cursor;

import com.quanetix.android.category.ContentCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * One question of an exam, a row of the category's tq table: its text, up to four answers
 * (answer1-answer4, empty ones left out) and the number (1-4) of the right one.
 */
public class Question {
    public enum TQDBCol {
        id,
        test_id,
        q_order,
        question,
        answer1,
        answer2,
        answer3,
        answer4,
        correct
    }

    private final int id;
    private final int catCode;
    private final String text;
    private final ArrayList<String> answers = new ArrayList<String>();
    private final int correctIndex;

    // reads the cursor's current row
    public Question(Cursor cur, ContentCategory cat) {
        id = cur.getInt(cur.getColumnIndexOrThrow(TQDBCol.id.name()));
        catCode = cat.getCatCode();
        text = cur.getString(cur.getColumnIndexOrThrow(TQDBCol.question.name()));
        TQDBCol[] answerCols = {TQDBCol.answer1, TQDBCol.answer2, TQDBCol.answer3, TQDBCol.answer4};
        int correct = cur.getInt(cur.getColumnIndexOrThrow(TQDBCol.correct.name()));
        // Stays -1 when correct is outside 1-4 or names an empty answer; then no choice counts as
        // right.
        int right = -1;
        for (int i = 0; i < answerCols.length; i++) {
            String answer = cur.getString(cur.getColumnIndexOrThrow(answerCols[i].name()));
            if (answer == null || answer.length() == 0)
                continue;
            // correct counts the four columns, but the index is into the kept answers: with
            // answer2 empty and correct 3, the right answer is at index 1.
            if (i + 1 == correct)
                right = answers.size();
            answers.add(answer);
        }
        correctIndex = right;
    }

    public String getText()         { return text; }
    public List<String> getAnswers() { return answers; }

    public boolean isCorrect(int answerIndex) {
        // -1 (no answer) is never correct, even when correctIndex is also -1.
        return answerIndex >= 0 && answerIndex == correctIndex;
    }
}
