/*
 * Base for the app's fragment activities. It records whether the activity is between onResume and
 * onPause, and declares the abstract hooks each subclass must supply: display and footer sizes,
 * tab menu visibility and its new-item markers, a new-status check, the side menu, and switching
 * the content fragment.
 */
package com.quanovo.staffsnap.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public abstract class EFBaseActivity extends FragmentActivity {

    /**
     * True only from onResume until the next onPause. It starts false, so an activity that has
     * been created but not yet resumed reports inactive.
     */
    private boolean active=false;
    
 // Pause
    @Override
    public void onPause() {
        super.onPause();
        // Cleared right after super.onPause, so isActive turns false as soon as the activity
        // leaves the foreground.
        active=false;
    }

    
    // Resume
    @Override
    public void onResume() {
        super.onResume();
        active=true;
    }
    
    // 起動確認
    public boolean isActive() {
        return active;
    }
    
    /// <<< 端末のサイズ関連
    //-------------------------------------------------------------------------------
    // 画面横幅を取得
    abstract public int getDisplayWidth();
    
    // 画面縦幅を取得
    abstract public int getDisplayHeight();
    
    // ボタンフッターの高さを取得
    abstract public int getFooterHeight();
    //-------------------------------------------------------------------------------

    /// >>>
    // MARK: タブメニュー
    //-------------------------------------------------------------------------------
    // タブメニュー表示切替
    abstract public void setVisibleTabMenu(boolean isVisible);
    // タブメニュー表示切替(動きあり)
    abstract public void setVisibleTabMenuWithAnim(boolean isVisible);
    // タブメニュー内メニューNew表示
    abstract public void setTabMenuNew(String type,boolean isShow);
    // 新着確認
    abstract public void checkNewStatus();
    //-------------------------------------------------------------------------------
    
    
    /// >>> サイドメニュー
    //-------------------------------------------------------------------------------
    // サイドメニューを開く
    abstract public void sideMenuOpen(View anchor);
    //-------------------------------------------------------------------------------

    
    /// >>> コンテントフラグメント関連
    //-------------------------------------------------------------------------------
    abstract public void showFragment(int fcType);
    /**
     * Two overloads: one chooses content by an int type code, the other shows a ready Fragment
     * instance. How either is applied is left to the subclass.
     */
    abstract public void showFragment(Fragment fragment);
    //-------------------------------------------------------------------------------
}
