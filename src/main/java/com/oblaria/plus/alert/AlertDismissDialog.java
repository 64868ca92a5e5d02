/*
 * Activity whose only content is a dialog showing the alarm_message extra, titled "Alert". Because
 * the dialog is not cancelable, Back and outside touches leave it open, and only OK finishes the
 * activity.
 */
package com.oblaria.plus.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows the alarm_message that AlertReceiver passes, with a button that closes it.
 */
public class AlertDismissDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setTitle("Alert")
				.setMessage(getIntent().getStringExtra("alarm_message"))
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

}
