package com.att.featuredapps.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Base of the download and loader tasks. doInBackground runs on a shared pool, so a task may run
 * another task and wait on its get(); onPostExecute (or onCancelled) runs on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {

	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

	private Future<Result> mFuture;

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}

	/**
	 * Runs onPreExecute on the calling thread, then doInBackground on the pool.
	 */
	public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
		onPreExecute();
		mFuture = sExecutor.submit(new Callable<Result>() {
			@Override
			public Result call() {
				final Result result = doInBackground(params);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (isCancelled()) {
							onCancelled();
						} else {
							onPostExecute(result);
						}
					}
				});
				return result;
			}
		});
		return this;
	}

	/**
	 * Waits for doInBackground to finish and returns its result.
	 */
	public final Result get() throws InterruptedException, ExecutionException {
		return mFuture.get();
	}

	public final boolean isCancelled() {
		return mFuture != null && mFuture.isCancelled();
	}
}
