/*
 * Dialog button handler that ignores which button was pressed and only asks VippieApplication to
 * close its dialog.
 */
package com.jaltelin.tunnel;

import android.content.DialogInterface;

final class ExitDialogClickListener implements
		DialogInterface.OnClickListener {
	public final void onClick(DialogInterface dialogInterface, int which) {

		VippieApplication.closeDialog();
	}
}
