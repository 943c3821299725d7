/*
 * Dialog button handler that ignores which button was pressed. It first closes the application's
 * dialog through VippieApplication.closeDialog, then starts SettingsActivity from the context it
 * was given.
 */
package com.jaltelin.tunnel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.jaltelin.tunnel.settings.SettingsActivity;

final class SettingsOpenClickListener implements DialogInterface.OnClickListener {
	final Context context;

	SettingsOpenClickListener(Context context) {
		super();
		this.context = context;
	}

	public final void onClick(DialogInterface dialogInterface, int which) {
		VippieApplication.closeDialog();
		Intent intent = new Intent(context, SettingsActivity.class);
		context.startActivity(intent);
	}

}
