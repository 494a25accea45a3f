/*
 * Builds a dialog for changing the login method, the forced phone mode and the base url, with
 * current values shown next to editable controls. showSuperuserOptionsDialog wires up every
 * button, and both save buttons call saveSettings and then notify the caller's handler.
 * saveSettings persists the choices through PropsLoader and UBActivity and sets the static
 * saveButtonPressed flag. When the dialog is later dismissed, that flag decides whether the
 * activity finishes with a reset result and relaunches the app so the new settings take effect.
 * Spinner positions and stored flags both map through LOGIN_METHOD_FLAGS.
 */
package com.quanetix.android.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.io.File;

public class SuperUserSettings {

	// the text that brings up the super user options
	// sudo bash is a linux command which is unlikely to be used in text searches
	public static final String SUPER_USER_TRIGGER = "sudo bash";
	
	/**
	 * Shared between saveSettings, which sets it, and the dismiss listener, which reads it, so a
	 * dismissal restarts the app only after a save in the current dialog.
	 */
	private static boolean saveButtonPressed;
	
	/**
	 * Order matters: spinner positions index this array directly, and unknown flags fall back to
	 * the last entry.
	 */
	private static final String[] LOGIN_METHOD_FLAGS = {"up","reg","rego","pre","ck"};

	private static final String[] APP_TARGET_NAMES = {"-","5MCC (amzn)","5MCC","ACMMobile","Bates","Bates (pre)","CCDM","DDG (amzn)","DDG","Diagnosaurus","Diagnosaurus (amzn)","EmergencyCentral","EmergencyCentral (amzn)","EvidenceCentral","EvidenceCentral (amzn)","Ferri","GYNOB","HarrisonsManual","HarrisonsManual (amzn)","JohnsHopkinsABX","JohnsHopkinsABX (amzn)","JohnsHopkinsDiabetes (amzn)","JohnsHopkinsDiabetes","JohnsHopkinsHIV","JohnsHopkinsHIV (amzn)","JohnsHopkinsPOCIT (amzn)","JohnsHopkinsPOCIT","Lavoisier","Medl","MGHPsych","MGHPsych (amzn)","MedicineCentral (amzn)","MedicineCentral","MedicinesUK (amzn)","MedicinesUK","MerckManual","MerckManual (amzn)","NursingCentral (amzn)","NursingCentral","NursingDrugHandbook","NursingDrugHandbook (pre)","OutdoorMed","PediatricsCentral","PediatricsCentral (amzn)","ReliefCentral","ReliefCentral (amzn)","Tabers (amzn)","Tabers","Tabers (pre)","TaylorSkills","TaylorSkills (amzn)","WashMan (amzn)","WashMan","uCentral (amzn)","uCentral"};

	public static void showSuperuserOptionsDialog(final UBActivity activity, final Handler saveButtonHandler) {
		
		// reset in case a previous dialog set it
		saveButtonPressed = false;
		
		final PropsLoader pl = PropsLoader.getProperties(activity);
		final Dialog d = new Dialog(activity);
		final RelativeLayout rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.superuser_options_view_rl, null);

		// text views for showing what's loaded into the selections
		String creatorId = PropsLoader.getCreatorId(activity);
		String partnerId = UBActivity.getPartnerId(activity);
		String inventoryId = UBActivity.getInventoryId(activity);
		final boolean forcePhoneMode = UBActivity.getForcePhoneMode(activity);
		final String baseUrl = pl.getBaseUrl(activity);
		
		((TextView) rl.findViewById(R.id.creator_id_tv)).setText(creatorId);
		((TextView) rl.findViewById(R.id.partner_id_tv)).setText(partnerId);
		((TextView) rl.findViewById(R.id.inventory_id_tv)).setText(inventoryId);
		((TextView) rl.findViewById(R.id.login_method_tv)).setText(getLoginMethodDescription(activity, UBActivity.getLoginMethodFlag(activity)));
		((TextView) rl.findViewById(R.id.force_phone_mode_tv)).setText(forcePhoneMode ? "true" : "false");
		((TextView) rl.findViewById(R.id.base_url_tv)).setText(baseUrl);

		// The adapter's count and items come from LOGIN_METHOD_FLAGS, so position n shows the
		// description of flag n, and saveSettings can turn the selected position straight back
		// into a flag.
		final Spinner spinner = (Spinner) rl.findViewById(R.id.login_method_sp);
		spinner.setAdapter( new BaseAdapter() {
			  public View getView(int position, View convertView, ViewGroup parent) {
			    if(convertView == null)
			      convertView = (TextView)activity.getLayoutInflater().inflate(R.layout.prof_list_item, null);
			    ((TextView)convertView).setText((String)getItem(position));
			    return convertView;
			  }
			  public Object getItem(int position) {
			    return getLoginMethodDescription(activity, LOGIN_METHOD_FLAGS[position]);
			  }
			  public int getCount() {
			    return LOGIN_METHOD_FLAGS.length;
			  }
			  public long getItemId(int position) {
			    return position;
			  }
			});
		
		// Preselects the stored method, for example position 2 for a stored flag of rego.
		spinner.setSelection(getLoginMethodFlagNum(activity));
		
		((CheckBox) rl.findViewById(R.id.force_phone_mode_cb)).setChecked(forcePhoneMode);

		((EditText) rl.findViewById(R.id.base_url_et)).setText(baseUrl);

		Button restoreDefaultUrlButton = (Button) rl.findViewById(R.id.restore_default_url_b);
		restoreDefaultUrlButton.setOnClickListener(
	    	new View.OnClickListener() {
	    		@Override
					public void onClick(View v) {
	    			String defaultUrl = PropsLoader.getDefaultBaseUrl();
	    			((EditText) rl.findViewById(R.id.base_url_et)).setText(defaultUrl);
					}
	    	});

		Button setCV1ModeButton = (Button) rl.findViewById(R.id.cv1_url_b);
		setCV1ModeButton.setOnClickListener(
	    	new View.OnClickListener() {
	    		@Override
					public void onClick(View v) {
	    			String cv1Url = activity.getString(R.string.cv1_url);
	    			((EditText) rl.findViewById(R.id.base_url_et)).setText(cv1Url);
					}
	    	});

		Button setUrl90Button = (Button) rl.findViewById(R.id.url_90_b);
		setUrl90Button.setOnClickListener(
	    	new View.OnClickListener() {
	    		@Override
					public void onClick(View v) {
	    			String defaultUrl = PropsLoader.getDefaultBaseUrl();
	    			// Every occurrence of .com becomes .com:90, so a default url whose host ends
	    			// in .com followed by a path gains port 90 before the path.
	    			String ssUrl = defaultUrl.replace(".com", ".com:90");
	    			((EditText) rl.findViewById(R.id.base_url_et)).setText(ssUrl);
					}
	    	});
		
		Button saveButton = (Button) rl.findViewById(R.id.save_b);
		saveButton.setOnClickListener(
	    	new View.OnClickListener() {
	    		@Override
					public void onClick(View v) {
	    			// The full save first deletes the data and app directories, then saves; the
	    			// other save button keeps them.
	    			UBActivity.deleteDir(new File(UBActivity.getDataDir(activity)));
	    			UBActivity.deleteDir(new File(UBActivity.getAppDir(activity)));
	    			saveSettings(activity, rl);
	    			saveButtonHandler.sendEmptyMessage(0);
					}
	    	});

		Button saveKeepDataButton = (Button) rl.findViewById(R.id.save_keep_data_b);
		saveKeepDataButton.setOnClickListener(
	    	new View.OnClickListener() {
	    		@Override
					public void onClick(View v) {
	    			saveSettings(activity, rl);
	    			saveButtonHandler.sendEmptyMessage(0);
					}
	    	});
				
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(rl);
		// Touching outside dismisses the dialog, and that runs the dismiss listener below as well.
		d.setCanceledOnTouchOutside(true);
		
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {

				// restart the app only if one of the save buttons was pressed, not if just canceled
				if (saveButtonPressed) {
					// The reset_app extra and RESULT_FIRST_USER tell the caller of this activity
					// that a reset was requested, before the launch intent starts the app afresh.
					Intent intent = new Intent();
					intent.putExtra(UBActivity.IntentExtraField.reset_app.name(), UBActivity.IntentExtraField.reset_app.name());
					activity.setResult(Activity.RESULT_FIRST_USER, intent);
					activity.finish();
					
					Intent changedProps = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName() );
					activity.startActivity( changedProps );
				}
			}
		});
		
		d.show();
	}
	
	/**
	 * Any flag other than the first four, including ck, is described as Customer Key.
	 */
	private static String getLoginMethodDescription(Context ctx, String flag) {
		if (flag.equals("up")) {
			return "Username/Password";
		} else if (flag.equals("reg")) {
			return "Registration";
		} else if (flag.equals("rego")) {
			return "Optional Registration";
		} else if (flag.equals("pre")) {
			return "Preview";			
		}
		return "Customer Key";
	}
	
	/**
	 * Scans LOGIN_METHOD_FLAGS for the stored flag and returns its index.
	 */
	private static int getLoginMethodFlagNum(Context ctx) {
		String flag = UBActivity.getLoginMethodFlag(ctx);
		int count = 0;
		for (String str:LOGIN_METHOD_FLAGS) {
			if (str.equals(flag))
				return(count);
			count++;
		}
		// An unmatched or null flag selects the last entry, ck, which matches the Customer Key
		// fallback in getLoginMethodDescription.
		return LOGIN_METHOD_FLAGS.length - 1;
	}
	
	/**
	 * Reads the controls of the dialog layout passed in, so it must be given the layout that
	 * showSuperuserOptionsDialog inflated.
	 */
	private static void saveSettings(Activity activity, RelativeLayout rl) {
		
		int selectedMethodInd = ((Spinner) rl.findViewById(R.id.login_method_sp)).getSelectedItemPosition();
		boolean forcePhoneMode = ((CheckBox) rl.findViewById(R.id.force_phone_mode_cb)).isChecked();
		String baseUrl = ((EditText) rl.findViewById(R.id.base_url_et)).getText().toString();

		PropsLoader pl = PropsLoader.getProperties(activity);
		// The position is valid because the spinner only offers LOGIN_METHOD_FLAGS.length items.
		pl.setProperty(PropsLoader.Property.login_method, LOGIN_METHOD_FLAGS[selectedMethodInd]);
		UBActivity.setForcePhoneMode(activity, forcePhoneMode);
		pl.setBaseUrl(activity, baseUrl);
		// The login method and base url are set on the loader first and written once by this save
		// call.
		pl.save(activity);
		
		//set the text views
		((TextView) rl.findViewById(R.id.login_method_tv)).setText(getLoginMethodDescription(activity, LOGIN_METHOD_FLAGS[selectedMethodInd]));
		((TextView) rl.findViewById(R.id.base_url_tv)).setText(pl.getBaseUrl(activity));

		// app is restarted on dismiss so the changes take effect
        saveButtonPressed = true;

	}
}
