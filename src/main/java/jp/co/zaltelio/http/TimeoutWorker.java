/*
 * Runs on the task's handler when the timeout expires; unless the task is cancelled or already
 * completed, it marks it timed out, reports a TimeoutException and aborts the request.
 */
package jp.co.zaltelio.http;

import jp.co.zaltelio.util.DebugLog;

class TimeoutWorker implements Runnable {
	
	private final HttpTask task;

	TimeoutWorker(HttpTask task) {
		this.task = task;
	}
	
	public void run() {
		if ( !task.cancelled && task.completed.weakCompareAndSet(false, true) ) {
			task.timedOut = true;
			DebugLog.info("timeout ", task.url);
			if (task.listener != null)
				task.listener.onError(task, new TimeoutException() );
			if (task.request != null) {
				task.request.abort();
			}
		}
	}
}
