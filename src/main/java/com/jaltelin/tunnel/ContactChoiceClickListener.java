package com.jaltelin.tunnel;

import android.content.Context;
import android.content.DialogInterface;

import com.jaltelin.tunnel.contacts.ContactUriList;
import com.jalvatra.util.Uri;

final class ContactChoiceClickListener implements
		DialogInterface.OnClickListener {
	final ContactUriList chooser;
	final Context context;
	final int requestCode;

	ContactChoiceClickListener(ContactUriList chooser, Context context,
			int requestCode) {
		super();
		this.chooser = chooser;
		this.context = context;
		this.requestCode = requestCode;
	}

	public final void onClick(DialogInterface dialogInterface, int which) {
		// which is the chosen item's position, so the dialog items must follow the order of getUris().
		Uri uri = chooser.getUris()[which];
		// requestCode is passed through unchanged.
		VippieApplication.handleContactUri(context, uri, requestCode);
		dialogInterface.dismiss();
	}
}
