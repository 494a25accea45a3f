package com.quanetix.android;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.medline.MedlSignIn;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.AboutDialog;
import com.quanetix.android.view.CatsView;

/**
 * Sign-in and sync screen. Without a customer key it shows the sign-in (CentralsSignIn, or
 * MedlSignIn in the PubMed app); with one it syncs the account (CatsView.sync) and goes back to
 * MainActivity when the sync ends, where the update of the synced categories runs. An
 * in_app_action extra opens that action's catalog. The options menu opens the about view.
 */
public class SyncActivity extends UBActivity {
    private static final int ABOUT_ITEM_ID = Menu.FIRST;
    private CentralsSignIn centralsSignIn = null;
    private MedlSignIn medlSignIn = null;
    private Dialog initialDialog = null;

    // MedlSignIn saved the key: finish with result 1 and go_home, as CentralsSignIn does for the PubMed app
    private Handler signInHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Intent intent = new Intent();
            intent.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
            // Result code 1 together with the go_home extra.
            setResult(1, intent);
            finish();
            return false;
        }
    });

    // a buy from the catalog changes what the account holds: sync it
    private Handler postBillingHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The new SyncActivity finds the key now stored and syncs, and this one finishes.
            openSyncActivity(SyncActivity.this);
            return false;
        }
    });

    private Handler syncDoneHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Intent intent = new Intent(SyncActivity.this, MainActivity.class);
            // CLEAR_TOP returns to the MainActivity already in the task instead of stacking
            // another, and finish drops this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        InAppAction iaa = getIntent().getParcelableExtra(IntentExtraField.in_app_action.name());
        // An in_app_action extra always takes the sign-in branch, even with a key stored, so the
        // order of these checks matters.
        if (iaa == null && PropsLoader.getProperties(this).containsCustomerKey()) {
            setContentView(R.layout.sync_rl);
            new CatsView(this, null, null, syncDoneHandler, null).sync(this);
        }
        else if (iaa == null && isMedlApp(this)) {
            ViewGroup vg = (ViewGroup) getLayoutInflater().inflate(R.layout.medl_sign_in_rl, null);
            setContentView(vg);
            medlSignIn = new MedlSignIn(vg);
            medlSignIn.setup(this, getSupportFragmentManager(), signInHandler);
        }
        else {
            // When offline, the no-connection dialog shows over the sign-in. It is kept so
            // dismissInitialDialogIfShowing can close it later.
            if (getConnectionType(this) == -1) {
                initialDialog = onCreateDialog(DialogType.no_connection.ordinal());
                initialDialog.show();
            }
            // the device's store purchases, which the sign-in offers to restore
            Billing.init(this, true, null);
            // Billing.init must run before getInstance is asked about purchases.
            centralsSignIn = new CentralsSignIn(this, Billing.getInstance().hasPurchases(), iaa, postBillingHandler);
            setContentView(centralsSignIn);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, ABOUT_ITEM_ID, Menu.NONE, R.string.nav_about);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ABOUT_ITEM_ID) {
            AboutDialog.show(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first steps back within the sign-in views; the screen closes only when they have
        // nothing to go back to.
        if (centralsSignIn != null && centralsSignIn.goBack())
            return;
        if (medlSignIn != null && medlSignIn.goBack())
            return;
        super.onBackPressed();
    }

    /**
     * Stores key when one is given and returns the stored customer key (null when there is none).
     */
    public static String loadCustomerKeyIfNeeded(SyncActivity activity, String key) {
        PropsLoader pl = PropsLoader.getProperties(activity);
        // A null or empty key leaves the stored one alone.
        if (key != null && key.length() > 0) {
            pl.setCustomerKey(activity, key);
            pl.save(activity);
        }
        return pl.getCustomerKey();
    }

    // the no-connection dialog shown when the sign-in opened offline
    public void dismissInitialDialogIfShowing() {
        if (initialDialog != null && initialDialog.isShowing())
            initialDialog.dismiss();
    }
}
