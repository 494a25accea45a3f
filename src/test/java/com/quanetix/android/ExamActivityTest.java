package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetix.android.UBActivity.IntentExtraField;
import com.quanetix.android.category.SampleCategories;
import com.quanetix.android.record.Record;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExamActivityTest {

    @After
    public void tearDown() {
        // the sample stays installed across tests unless it is reset here
        SampleCategories.reset();
    }

    private static String text(ExamActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theSampleExamIsAskedInOrderAndScored() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // installed before the record is made, so the record's code finds its category
        SampleCategories.install(app);
        Intent in = new Intent(app, ExamActivity.class)
                .putExtra(IntentExtraField.record.name(), Record.createRecord(app, "ap:1001:3", null, null));
        ExamActivity a = Robolectric.buildActivity(ExamActivity.class, in).setup().get();
        ViewGroup answers = (ViewGroup) a.findViewById(R.id.answers_ll);

        // q_order 1, 2, 3; the answers chosen: right, wrong, right
        String[] questions = {"When are hands washed?", "How long should hands be rubbed with soap?", "When are gloves put on?"};
        int[] choices = {0, 1, 1};
        String[] marks = {"Right", "Wrong", "Right"};
        for (int i = 0; i < 3; i++) {
            // each question shows its place and the count, then two spaces
            assertEquals((i + 1) + "/3  " + questions[i], text(a, R.id.question_tv));
            answers.getChildAt(choices[i]).performClick();
            assertEquals(marks[i], text(a, R.id.answer_result_tv));
            // after one answer the choices are disabled, so a second click cannot change the score
            assertFalse(answers.getChildAt(0).isEnabled());
            a.findViewById(R.id.next_b).performClick();
        }
        // after the last question the score takes the question's place
        assertEquals("Score: 2 of 3 right", text(a, R.id.question_tv));
        // the next after the score finishes the exam
        a.findViewById(R.id.next_b).performClick();
        assertTrue(a.isFinishing());
    }
}
