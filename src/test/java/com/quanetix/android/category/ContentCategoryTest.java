package com.quanetix.android.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.quanetix.android.exams.Exam;
import com.quanetix.android.exams.Question;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every test installs the two sample categories afresh. tearDown drops the cached instances, so
 * the next install is read anew.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentCategoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        SampleCategories.install(context);
    }

    @After
    public void tearDown() {
        SampleCategories.reset();
    }

    @Test
    public void readsASampleCategoryAndItsExamInQOrder() {
        ContentCategory skills = CategoriesDB.getCategoriesDB(context).getCategory(context, 1001);
        assertEquals("Skills", skills.getName());
        assertTrue(skills.getIsSQLStyle(context));
        assertEquals("Clinical Skills", skills.getProperty(context, "title"));
        assertTrue(skills.getIsFTSCategory(context));
        assertTrue(skills.contains(context, 9));
        assertTrue(skills.getIsExamsCat(context));

        // The Skills sample has exam 3 but no exam 4, which comes back as null.
        Exam exam = skills.getExam(context, 3);
        assertEquals("Skills Quiz", exam.getTitle());
        List<Question> questions = exam.getQuestions();
        assertEquals("When are hands washed?", questions.get(0).getText());
        assertEquals("When are gloves put on?", questions.get(2).getText());
        // the third question has three answers, the second of them right
        assertEquals(3, questions.get(2).getAnswers().size());
        assertTrue(questions.get(2).isCorrect(1) && !questions.get(2).isCorrect(2));
        // The score counts the answers that match the right ones. {0,2,1} gets all three right =
        // 3. {0,0,-1} gets only the first, since the second's right answer is 2 and -1 matches
        // none = 1.
        assertEquals(3, Exam.getScore(questions, new int[]{0, 2, 1}));
        assertEquals(1, Exam.getScore(questions, new int[]{0, 0, -1}));
        assertNull(skills.getExam(context, 4));

        assertFalse(CategoriesDB.getCategoriesDB(context).getCategory(context, 1002).getIsExamsCat(context));
    }

    @Test
    public void aCategoryInAnIntentCarriesNoFileDescriptors() {
        // For each value 0 to 15 of the fourth argument, the parcelled category carries no file
        // descriptors.
        for (int i = 0; i < 16; i++)
            assertFalse(new Intent().putExtra("category", new ContentCategory("Skills", 1, 1001, i)).hasFileDescriptors());
    }

    @Test
    public void categoriesDBFindsCategoriesTitlesAndAcknowledgements() {
        CategoriesDB cdb = CategoriesDB.getCategoriesDB(context);
        // An unknown category code gives null, not an exception.
        assertNull(cdb.getCategory(context, 4242));
        assertEquals("Epinephrine", cdb.getTitleByRecordCode(context, 1002, 2));
        assertNull(cdb.getTitleByRecordCode(context, 1002, 99));

        ArrayList<Category> cats = new ArrayList<Category>();
        cdb.collectListModelItems(context, cats, true);
        // Drugs comes before Skills although its code is higher.
        assertEquals("[Drugs(1002), Skills(1001)]", cats.toString());

        ArrayList<String> abts = new ArrayList<String>();
        cdb.collectAbts(context, abts);
        // Each link names "catcode:recordcode" and its title, Drugs first as in the list above.
        assertEquals(Arrays.asList("<a l=\"1002:5\">Drug Guide</a>", "<a l=\"1001:9\">Clinical Skills</a>"), abts);
    }
}
