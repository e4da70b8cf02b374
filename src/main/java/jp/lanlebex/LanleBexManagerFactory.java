/*
 * Lazily builds one LanleBexManagerImpl under the class lock and hands that same manager to every
 * caller; only the first call's Context reaches the constructor, and later ones are ignored.
 */
package jp.lanlebex;

import android.content.Context;

// アプリ全体で1つのマネージャを共有する
public class LanleBexManagerFactory {

    private static LanleBexManager sharedManager = null;

    /**
     * Built on the first call, which must come on the main thread (the manager makes its Handler
     * there). Later calls return the same manager, so prepare() and start() act on one state.
     */
    public static synchronized LanleBexManager getSharedManager(Context context) {
        if (sharedManager == null) {
            sharedManager = new LanleBexManagerImpl(context);
        }
        return sharedManager;
    }
}
