// Stand-in for Google Play services (not on this machine): a finished call, holding its result or
// its failure; listeners hear it on the activity's UI thread.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {
	private final T result;
	private final Exception exception;

	public Task(T result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public Task<T> addOnCompleteListener(Activity activity, final OnCompleteListener<T> listener) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Task.this);
			}
		});
		return this;
	}

	public boolean isSuccessful() {
		return exception == null;
	}

	public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
		if (exceptionType.isInstance(exception)) throw exceptionType.cast(exception);
		// Other failures throw IllegalStateException here; the real task throws
		// RuntimeExecutionException.
		if (exception != null) throw new IllegalStateException(exception);
		return result;
	}
}
