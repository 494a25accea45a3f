package com.quanetix.android.exams;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An exam of a category, a row of its ts table, with its questions (tq) in q_order, asked in a
 * new random order each time when its tp property randomize is "true". An exam record (ct type 2)
 * has the exam's id as its record code.
 */
public class Exam {
    public enum TSDBCol {
        id,
        title
    }

    private final int id;
    private final String title;
    private final int catCode;
    private final int version;
    private final ArrayList<Question> questions = new ArrayList<Question>();
    private boolean randomize = false;

    // reads the cursor's current row
    public Exam(Cursor cur, int catCode, int version) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no id or title
        // column.
        id = cur.getInt(cur.getColumnIndexOrThrow(TSDBCol.id.name()));
        title = cur.getString(cur.getColumnIndexOrThrow(TSDBCol.title.name()));
        this.catCode = catCode;
        this.version = version;
    }

    public String getTitle()   { return title; }

    public void addQuestion(Question question) {
        questions.add(question);
    }

    public void setRandomize(boolean randomize) {
        this.randomize = randomize;
    }

    // the questions in the order to ask them this time
    public List<Question> getQuestions() {
        // Works on a copy, so the stored q_order never changes; with randomize, each call gives a
        // new order.
        ArrayList<Question> order = new ArrayList<Question>(questions);
        if (randomize)
            Collections.shuffle(order);
        return order;
    }

    // how many of the questions were answered right; chosen[i] is the answer index for questions[i], -1 for none
    public static int getScore(List<Question> questions, int[] chosen) {
        int score = 0;
        // Stops at the shorter of the two, so questions past chosen's end count as wrong. Example:
        // right answers 2,1,0 and chosen {2,-1,0} score 2.
        for (int i = 0; i < questions.size() && i < chosen.length; i++) {
            if (questions.get(i).isCorrect(chosen[i]))
                score++;
        }
        return score;
    }
}
