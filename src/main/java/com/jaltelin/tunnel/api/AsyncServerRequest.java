/*
 * Runs one request as an AsyncTask: onPreExecute and onPostExecute run on the main thread around
 * doInBackground on a worker thread. Subclasses build the request in createRequest, which is
 * called off the main thread, and get the answer in onResponse.
 */
package com.jaltelin.tunnel.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.jaltelin.tunnel.R;

/**
 * Sends createRequest() in the background and hands the answer to onResponse on the main thread,
 * with a progress dialog meanwhile when asked for.
 */
public abstract class AsyncServerRequest extends AsyncTask<Void, Void, ServerResponse> {
	private final boolean showProgress;
	private final Context context;
	/**
	 * Stays null when showProgress is false, which onPostExecute checks before dismissing.
	 */
	private ProgressDialog progress;

	public AsyncServerRequest(boolean showProgress, Context context) {
		this.showProgress = showProgress;
		this.context = context;
	}

	public abstract ServerRequest createRequest();

	public abstract void onResponse(ServerResponse response);

	@Override
	protected void onPreExecute() {
		if (showProgress) {
			progress = ProgressDialog.show(context, null, context.getString(R.string.server_request_progress), true);
		}
	}

	@Override
	protected ServerResponse doInBackground(Void... params) {
		return createRequest().send();
	}

	@Override
	protected void onPostExecute(ServerResponse response) {
		if (progress != null) {
			progress.dismiss();
		}
		onResponse(response);
	}
}
