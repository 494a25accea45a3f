package com.quanetix.android.medline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;

/**
 * The dialog that tags a favourite: the tag typed in is added to it in FavoritesDB ("pin" pins
 * it), then the handler hears of it.
 */
public class TagDialogView {
    private final FragmentActivity activity;
    private final FavMedRecord fmr;

    public TagDialogView(FragmentActivity activity, FavMedRecord fmr) {
        this.activity = activity;
        this.fmr = fmr;
    }

    public void show(final UBActivity a, final Handler handler) {
        // A one-line field. The dialog is built on activity while the database is reached through
        // a.
        final EditText tagET = new EditText(activity);
        tagET.setSingleLine();
        tagET.setHint(R.string.tag_hint);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.tag_favorite)
                .setView(tagET)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is passed as typed, without trimming, even when empty.
                        FavoritesDB.getInstance(a).addTag(fmr.getSavable(), tagET.getText().toString());
                        // Sent only after addTag returns. Cancel adds nothing and sends nothing.
                        handler.sendEmptyMessage(0);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }
}
