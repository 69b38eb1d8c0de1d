/*
 * Stand-in for the AsyncTask of the yixia library, which no registry serves. It hands the work on
 * to android.os.AsyncTask: doInBackground on its worker thread, onPreExecute and onPostExecute on
 * the main thread.
 */
package com.yixia.zi.utils;

public abstract class AsyncTask<Params, Progress, Result> {

	private final android.os.AsyncTask<Params, Progress, Result> mTask = new android.os.AsyncTask<Params, Progress, Result>() {
		@Override
		protected void onPreExecute() {
			AsyncTask.this.onPreExecute();
		}

		@Override
		protected Result doInBackground(Params... params) {
			return AsyncTask.this.doInBackground(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			AsyncTask.this.onPostExecute(result);
		}
	};

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	public final AsyncTask<Params, Progress, Result> execute(Params... params) {
		mTask.execute(params);
		return this;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		return mTask.cancel(mayInterruptIfRunning);
	}
}
