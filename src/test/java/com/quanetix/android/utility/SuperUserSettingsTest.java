package com.quanetix.android.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.quanetix.android.R;
import com.quanetix.android.MainActivity;
import com.quanetix.android.UBActivity;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SuperUserSettingsTest {
    /**
     * Counts the messages the dialog sends to the handler, one per save.
     */
    private int saves;

    private Dialog show(UBActivity activity) {
        SuperUserSettings.showSuperuserOptionsDialog(activity, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                saves++;
                return true;
            }
        }));
        // The dialog that was just shown, as Robolectric recorded it.
        return ShadowDialog.getLatestDialog();
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        PropsLoader.resetInstance();
    }

    @Test
    public void saveStoresTheChosenSettingsAndSaveKeepDataKeepsTheData() throws Exception {
        UBActivity activity = Robolectric.buildActivity(UBActivity.class).setup().get();
        // This file in the data directory shows whether a save wipes the data.
        File data = new File(UBActivity.getDataDir(activity), "cats.db");
        data.getParentFile().mkdirs();
        assertTrue(data.createNewFile());

        Dialog d = show(activity);
        ((Spinner) d.findViewById(R.id.login_method_sp)).setSelection(1);
        ((CheckBox) d.findViewById(R.id.force_phone_mode_cb)).setChecked(true);
        ((EditText) d.findViewById(R.id.base_url_et)).setText("http://127.0.0.1:9/");
        // save_keep_data_b keeps the data; save_b (below) deletes it.
        d.findViewById(R.id.save_keep_data_b).performClick();
        idle();
        // The handler gets one message only after the main looper runs.
        assertEquals(1, saves);
        assertTrue(data.exists());

        // Drops the cached instance so the reads below come from storage.
        PropsLoader.resetInstance();
        // Spinner position 1 is stored as the login method flag "reg".
        assertEquals("reg", UBActivity.getLoginMethodFlag(activity));
        assertTrue(UBActivity.getForcePhoneMode(activity));
        assertEquals("http://127.0.0.1:9/", PropsLoader.getProperties(activity).getBaseUrl(activity));

        // cv1_url_b puts the cv1_url string back in the base URL field, and save_b stores it.
        d.findViewById(R.id.cv1_url_b).performClick();
        d.findViewById(R.id.save_b).performClick();
        // No idle is needed: the data is already gone when the click returns.
        assertFalse(data.exists());
        PropsLoader.resetInstance();
        assertEquals(activity.getString(R.string.cv1_url), PropsLoader.getProperties(activity).getBaseUrl(activity));
    }

    @Test
    public void dismissAfterASaveFinishesWithResetAppAndACancelDoesNot() throws Exception {
        UBActivity activity = Robolectric.buildActivity(UBActivity.class).setup().get();
        // the manifest's launcher
        ComponentName launcher = new ComponentName(activity, MainActivity.class);

        Dialog d = show(activity);
        d.findViewById(R.id.save_keep_data_b).performClick();
        // Closing the dialog after a save finishes the activity with RESULT_FIRST_USER, a
        // reset_app extra whose value is its own name, and a start of the launcher.
        d.dismiss();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, Shadows.shadowOf(activity).getResultCode());
        String resetApp = UBActivity.IntentExtraField.reset_app.name();
        assertEquals(resetApp, Shadows.shadowOf(activity).getResultIntent().getStringExtra(resetApp));
        assertEquals(launcher, Shadows.shadowOf(activity).getNextStartedActivity().getComponent());

        // a new dialog starts unsaved, so cancelling it leaves its activity running
        UBActivity other = Robolectric.buildActivity(UBActivity.class).setup().get();
        // A dialog that has not been saved finishes nothing when cancelled.
        show(other).cancel();
        idle();
        assertFalse(other.isFinishing());
        assertNull(Shadows.shadowOf(other).getNextStartedActivity());
    }
}
