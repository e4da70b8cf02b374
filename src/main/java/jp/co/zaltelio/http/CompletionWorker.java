/*
 * Runs on the handler: reports the stored error unless cancelled or timed out, then drops the
 * task's references.
 */
package jp.co.zaltelio.http;

class CompletionWorker implements Runnable {

	private final HttpTask task;
	
	CompletionWorker(HttpTask task) {
		this.task = task;
	}
	public void run() {
		task.cancelTimeout();
		if (!task.cancelled && !task.timedOut) {
			if (task.listener != null)
				task.listener.onError(task, task.error);
		}
		task.releaseResources();
	}
}
