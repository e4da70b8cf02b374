/*
 * Shows one of two in-tab child screens below a header with back and side-menu buttons, switched
 * by a row of toggle buttons. Each button's position in submenu_ids is also the index into the
 * child name, parameter and instance arrays. A child is built by reflection the first time its tab
 * is chosen, then cached and reused. showChildFragment swaps it into R.id.content on the child
 * fragment manager, marks the matching button selected and records the index.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;

public class FeatureTabFragment extends EFBaseFragment {

    private final String TAG = "NewsTabFragment";

    /**
     * Button ids are matched to children by position, so this array must stay the same length and
     * order as childFragmentNames and childFragmetParams.
     */
    private int[] submenu_ids = {R.id.menu_follow, R.id.menu_info};
    private ToggleButton[] submenus; //タブ内のタブ機能用のボタン配列

    private int currentChildFragmentIndex;  //現在表示中のタブ内タブの番号
    private Fragment[] childFragments;  //タブ内Fragmentの領域
    private String[] childFragmentNames = {"NewsListFragment", "NewsListFragment"}; //タブ内Fragmentのクラス名
    private String[] childFragmetParams = {"mode_news", "mode_news"};   //タブ内Fragmentへの受け渡しパラメーター

    public FeatureTabFragment() {
        //必須：空のコンストラクター
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One slot per child, all null at first; a slot is filled when its tab is first shown and
        // is reused on later selections.
        childFragments = new Fragment[childFragmentNames.length];
        // -1 means nothing shown yet. onCreateView passes it on and showChildFragment treats it as
        // 0, so the first tab appears. When only the view is rebuilt, onCreate does not rerun and
        // the last chosen tab is shown again.
        currentChildFragmentIndex = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);

        //ヘッダーの設定
        view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the activity's back stack, leaving this whole screen, not just the child
                // tab switches.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        view.findViewById(R.id.header_button_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EFBaseActivity) getActivity()).sideMenuOpen(v);
            }
        });

        //本体のタブ内タブメニューの設定
        submenus = new ToggleButton[submenu_ids.length];
        for(int i=0; i<submenu_ids.length; i++) {
            submenus[i] = (ToggleButton) view.findViewById(submenu_ids[i]);
            submenus[i].setOnClickListener(new View.OnClickListener() {  //クリックリスナー
                @Override
                public void onClick(View v) {
                    // Turns the clicked view id back into its array position; an id not in
                    // submenu_ids falls back to 0.
                    int index = 0;
                    for(int i=0; i<submenu_ids.length; i++) {
                        if(v.getId() == submenu_ids[i]){
                            index = i;
                            break;
                        }
                    }

                    if(currentChildFragmentIndex != index){ //現在選択中のタブをもう一度選んでもリアクション無し
                        showChildFragment(index);
                    }
                }
            });
        }

        // Runs after every button is looked up, because showChildFragment calls
        // setTabMenuSelected, which reads submenus.
        showChildFragment(currentChildFragmentIndex);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * タブ内タブFragmentの設定
     */
    private void showChildFragment(int index) {

        if(index < 0) index = 0;   //デフォルト値0

        //タブ内タブFragmentの構築
        if(childFragments[index] == null) {   //未構築の場合（一度も選択されたことがない）
            try{
                // The class name is the application package name, a dot, and the simple name, so
                // the child class must live in that package. cls.newInstance needs a public
                // no-argument constructor.
                Class cls = Class.forName(getActivity().getPackageName() + "." + childFragmentNames[index]);
                if(cls != null){
                    childFragments[index] = (Fragment) cls.newInstance();
                    //タブ内一覧Fragment共通フラグ・属性設定
                    Bundle extras = new Bundle();
                    extras.putBoolean("extra_show_title", false);
                    extras.putString("extra_mode", childFragmetParams[index]);
                    childFragments[index].setArguments(extras);
                }
            }catch(ClassNotFoundException e){
                // Failures are only printed, so the slot stays null and construction is tried
                // again the next time this index is shown.
                e.printStackTrace();
            } catch (Fragment.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            }
        }
        //タブ内タブFragmentの設定
        showChildFragment(childFragments[index], index);
        // The button state and the stored index are updated after the transaction is queued, so a
        // later click on the same button is ignored by the check in the click listener.
        setTabMenuSelected(index);
        currentChildFragmentIndex = index;  //現在選択中のタブ内タブのインデックス
    }

    private void showChildFragment(final Fragment fragment, int index) {
        FragmentTransaction ft;
        ft = this.getChildFragmentManager().beginTransaction();
        // replace swaps whatever child is in R.id.content. addToBackStack records each switch on
        // the child manager's back stack.
        ft.replace(R.id.content, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * タブ内タブメニューUIの表示変更設定(selectedの切替)
     */
    private void setTabMenuSelected(int index){
        // Marks only the button at index as selected and clears all the others.
        for(int i=0; i<submenu_ids.length; i++) {
            if(index == i)  submenus[i].setSelected(true);
            else            submenus[i].setSelected(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
