/*
 * Shows an editor for one note inside a Dialog, with colour, delete, cancel and save buttons. Its
 * results go to the handler given to the constructor as a single Message: what is ACTION_SAVE or
 * ACTION_DELETE and obj is the note, while cancel sends nothing. Colour buttons change the note's
 * colour in place, so curColor keeps the colour the note had on opening for cancel to restore.
 * Callers build the view, then pass it to showNotesDialog; closeNotesDialog hides the keyboard and
 * dismisses the dialog.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.io.UnsupportedEncodingException;

public class NotesView extends RelativeLayout {
	
	/**
	 * These are the message what values; NotesListAdapter's handler consumes all three.
	 */
	public static final int ACTION_CANCEL = 0;
	public static final int ACTION_SAVE = 1;
	public static final int ACTION_DELETE = 2;
	
	private Activity activity;
	private final String TAG="NotesView";
	private Dialog notesDialog;
	private EditText etNote;
	private RelativeLayout rl;
	private Note note; 
	/**
	 * Colour the note had when the editor opened, restored by revertColor; yellow when no note is
	 * given.
	 */
	private Note.ColorEnum curColor=Note.ColorEnum.yellow;

		
	public NotesView(Activity activity,final Handler  notesHandler, final Note nt){

		super(activity);
		this.activity=activity;
		note=nt;
		
		// One Message is shared by the delete and save listeners; each sets what and obj, sends it
		// and then closes the dialog.
		final Message msg = new Message();
		LayoutInflater inflater = activity.getLayoutInflater();
		this.rl = (RelativeLayout) inflater.inflate(R.layout.notes_edit_rl, null);
		etNote  =   (EditText)  rl.findViewById(R.id.et_notes);
		
		// With a null note, the text stays empty and no button gets a listener, since all
		// listeners are set inside the next null check.
		if(note!=null){
			etNote.setText(note.getNote());
			Note.ColorEnum ce=nt.getColorInfo().getColorEnum();
			colorClick(ce);
			curColor=ce;
			
		}
		ImageButton pinkBt=(ImageButton) rl.findViewById(R.id.bt_notes_pink);
		ImageButton greenBt=(ImageButton) rl.findViewById(R.id.bt_notes_green);
		ImageButton yellowBt=(ImageButton) rl.findViewById(R.id.bt_notes_yellow);
		ImageButton blueBt=(ImageButton) rl.findViewById(R.id.bt_notes_blue);
		ImageButton deleteBt=(ImageButton) rl.findViewById(R.id.bt_notes_delete);
		ImageButton cancelBt=(ImageButton) rl.findViewById(R.id.bt_notes_cancel);
		ImageButton saveBt=(ImageButton) rl.findViewById(R.id.bt_notes_save);
		
		if(note!=null){
			
			pinkBt.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					// The note's colour object is changed at once, not on save; cancel restores it
					// through revertColor.
					etNote.setBackgroundColor(Note.NOTES_COLOR_PINK);
					note.getColorInfo().setColorEnum(Note.ColorEnum.pink);
				}
			});
			
			greenBt.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					etNote.setBackgroundColor(Note.NOTES_COLOR_GREEN);
					note.getColorInfo().setColorEnum(Note.ColorEnum.green);
				}
			});
			yellowBt.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					
					etNote.setBackgroundColor(Note.NOTES_COLOR_YELLOW);
					note.getColorInfo().setColorEnum(Note.ColorEnum.yellow);
				}
			});
			blueBt.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					etNote.setBackgroundColor(Note.NOTES_COLOR_BLUE); 
					note.getColorInfo().setColorEnum(Note.ColorEnum.blue);
				}
			});
			
			deleteBt.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
				
					new AlertDialog.Builder(activity) 
					.setMessage(R.string.notes_delete_confirmation) 
					 .setCancelable(false)
					     .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					         public void onClick(DialogInterface dialog, int id) {
					        	
					        	 
									msg.what = ACTION_DELETE;
									msg.obj = note;
									msg.setTarget(notesHandler);
									msg.sendToTarget();
									closeNotesDialog();
									
								
					
					}
				}) 
			     .setNegativeButton("No", null) 
			     .show();
			
			
		}
	});
			cancelBt.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					revertColor();
					closeNotesDialog();
				}
			});
			
			saveBt.setOnClickListener(new OnClickListener() {
			    
			    @Override
			    public void onClick(View v) {
			        String temp;
				try {
				    // The text is encoded to UTF-8 and decoded back; if that encoding is
				    // unsupported, the note is saved with empty text.
				    temp = new String(etNote.getText().toString().getBytes("UTF-8"));
				} catch(UnsupportedEncodingException e) {
				    Log.e(TAG, e.getMessage());
				    temp = "";
				}
			        note.setNote(temp);
				msg.what = ACTION_SAVE;
				msg.obj = note;
				msg.setTarget(notesHandler);
				msg.sendToTarget();
				closeNotesDialog();
	
				}
		});
			
			
			// A read-only note keeps only the cancel button, and its text cannot take focus.
			if(note!=null && !note.isEditable()){
				
				etNote.setFocusable(false);
				deleteBt.setVisibility(View.GONE);
				saveBt.setVisibility(View.GONE);
				pinkBt.setVisibility(View.GONE);
				greenBt.setVisibility(View.GONE);
				yellowBt.setVisibility(View.GONE);
				blueBt.setVisibility(View.GONE);
				
			}
	
		}
		// The blue button is hidden whenever UBActivity reports no blue resource, even with no
		// note or a read-only one.
		if(!UBActivity.hasBlueNotesResource())
			blueBt.setVisibility(View.GONE);

		// The inflated editor is centred inside this view at its own size.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.addView(rl, params);


	}
	
	/**
	 * Only paints the editor background; individual_blue has its own colour and any other value
	 * falls back to yellow.
	 */
	private void colorClick(Note.ColorEnum ce){
		
		
		switch(ce){
		
		case pink:
			etNote.setBackgroundColor(Note.NOTES_COLOR_PINK);
			break;
		case green:
			etNote.setBackgroundColor(Note.NOTES_COLOR_GREEN);
			break;
		case blue:
			etNote.setBackgroundColor(Note.NOTES_COLOR_BLUE);
			break;
		case individual_blue:
			etNote.setBackgroundColor(Note.NOTES_COLOR_IND_BLUE);
			break;
		default:
			etNote.setBackgroundColor(Note.NOTES_COLOR_YELLOW);
			break;
		}
		
	}
	
	/**
	 * Maps a colour to its button id; individual_blue and any other value map to the yellow
	 * button.
	 */
	public static int getColorButtonId(Note.ColorEnum ce){

		switch(ce){

		case pink:
			return R.id.bt_notes_pink;
			
		case green:
			return R.id.bt_notes_green;
			
		case blue:
			return R.id.bt_notes_blue;

		
		default:
			return R.id.bt_notes_yellow;
			
		}
	}
	
	/**
	 * The view passed in becomes the dialog content. Tapping outside closes the dialog without
	 * sending a message or restoring the colour.
	 */
	public void showNotesDialog(NotesView notesView) {
		
		notesDialog = new Dialog(activity,R.style.no_heading_dialog_style);
		notesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		notesDialog.setContentView(notesView);
		notesDialog.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams params = notesDialog.getWindow().getAttributes(); 
		
		float density = this.getContext().getResources().getDisplayMetrics().density;
		// Both branches fill the screen and dim behind; tab mode also centres the window and sets
		// the dim to half.
		if( UBActivity.getTabMode()) {
		    params.height = LayoutParams.MATCH_PARENT;
		    params.width = LayoutParams.MATCH_PARENT;
		    
		    params.gravity = Gravity.CENTER;
			params.dimAmount=0.5f;
			params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND; 
		}
		else {
		    params.height = LayoutParams.MATCH_PARENT;
		    params.width = LayoutParams.MATCH_PARENT;
		    params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND; 
		}

		// The window attributes are changed on a copy, so they take effect only once set back
		// here, before show.
		notesDialog.getWindow().setAttributes(params);
		notesDialog.show();
	}

	private void revertColor(){
		
		if(note !=null)
		note.getColorInfo().setColorEnum(curColor);
		
	}

	/**
	 * Focus is cleared first. The keyboard is hidden and the dialog dismissed only if
	 * showNotesDialog has created the dialog.
	 */
	public void closeNotesDialog(){
		etNote.clearFocus();
		if(notesDialog != null) {
			notesDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etNote.getWindowToken(), 0);
			notesDialog.dismiss();
		}
	}
	
}
