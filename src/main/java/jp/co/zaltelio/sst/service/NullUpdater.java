/*
 * Updater that never contacts a server: start always reports that nothing was started, and
 * setHandler posts an immediate completion.
 */
package jp.co.zaltelio.sst.service;

import android.os.Handler;

// 通信しない更新 (Mode.TYPE_NULL)。手動更新はすぐ完了を返す
public class NullUpdater implements UpdaterInterface {
	UpdaterInterface.Listener listener;

	@Override
	public void setTimeout(long timeoutMs) {
	}

	@Override
	public void setHandler(Handler handler) {
		// Posted rather than called, so a listener set just after still gets onComplete, and a
		// stop before it runs clears the listener and drops it.
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onComplete(NullUpdater.this);
				}
			}
		});
	}

	@Override
	public void setSuffix(String suffix) {
	}

	@Override
	public void setInfo(ServiceInfoSource info) {
	}

	@Override
	public boolean start() {
		return false;
	}

	@Override
	public void stop() {
		listener = null;
	}

	@Override
	public void setListener(UpdaterInterface.Listener listener) {
		this.listener = listener;
	}
}
