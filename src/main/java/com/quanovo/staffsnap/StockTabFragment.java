/*
 * Shows a two-tab screen of stock shop lists inside a child container, and toggle buttons switch
 * between the tabs. Child fragments are created lazily by reflection from a class name in the app
 * package, then cached. Each gets its tab's mode string and the product and brand ids read from
 * this fragment's arguments. onCreate must run before onCreateView, because it sizes the cache and
 * sets the current index to -1, so the first view shows tab 0. While the fragment is started, the
 * host activity's tab menu is hidden.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;

public class StockTabFragment extends EFBaseFragment {
    private final String TAG = "StockTabFragment";
    public static final String EXTRAS_PRODUCT_ID = "extras_product_id";
    public static final String EXTRAS_BRAND_ID = "extras_brand_id";
    private AppSettingManager mSetting;
    private String mProductId;
    private String mBrandId;
    private JsonCacheManager mClient;

    /**
     * Cache with one slot per tab, filled the first time a tab is shown and reused on later
     * switches and view recreation.
     */
    private Fragment[] childFragments;
    /**
     * -1 means no tab shown yet; showChildFragment clamps it to 0.
     */
    private int currentChildFragmentIndex;

    /**
     * Parallel to childFragmentNames and childFragmetParams: index i in all three arrays describes
     * the same tab, so adding a tab needs an entry in each.
     */
    private int[] submenu_ids = {R.id.menu_follow, R.id.menu_distance};
    private ToggleButton[] submenus;
    /**
     * Simple names are resolved against the app package in showChildFragment, so both tabs use the
     * same class and differ only by their mode string.
     */
    private String[] childFragmentNames = {StockShopListFragment.class.getSimpleName(), StockShopListFragment.class.getSimpleName()};
    private String[] childFragmetParams = {"extras_mode_stock_follow", "extras_mode_stock_gps"};

    public StockTabFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        childFragments = new Fragment[childFragmentNames.length];
        currentChildFragmentIndex = -1;

        mClient = JsonCacheManagerBuilder.build(getActivity());
        mSetting = new AppSettingManager(getActivity());

        Bundle bundle = getArguments();
        if (bundle!=null) {
            mProductId = bundle.getString(EXTRAS_PRODUCT_ID);
            mBrandId = bundle.getString(EXTRAS_BRAND_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stock, container, false);
        view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        submenus = new ToggleButton[submenu_ids.length];
        for (int i = 0; i < submenu_ids.length; i++) {
            submenus[i] = (ToggleButton)view.findViewById(submenu_ids[i]);
            submenus[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Maps the tapped button back to its tab index; if no id matches, key stays 0.
                    int key = 0;
                    for (int i = 0; i < submenu_ids.length; i++) {
                        if (v.getId() == submenu_ids[i]) {
                            key = i;
                            break;
                        }
                    };
                    // Tapping the tab already shown does nothing, so no duplicate replace
                    // transaction is pushed.
                    if (currentChildFragmentIndex != key) {
                        showChildFragment(key);
                    }
                }
            });
        }

        // 戻るボタンのイベントを通知するリスナを設定
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                getChildFragmentManager().getBackStackEntryCount();
            }
        });

        // On first creation this shows tab 0; when the view is recreated it re-shows the last tab
        // from the cache.
        showChildFragment(currentChildFragmentIndex);

        setupListeners();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Hides the activity's tab menu while this screen is visible; onStop shows it again.
        if (getActivity()!=null)
            ((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity()!=null)
            ((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setupListeners() {
    }

    private void requestListData() {
    }
    private void showChildFragment(int key) {
        int index = key;
        if (index < 0)
            index = 0;
        // Builds the child only once. For example, a package of "com.quanovo.staffsnap" gives
        // "com.quanovo.staffsnap.StockShopListFragment". Reflection failures are only printed, and
        // the slot stays empty.
        if (childFragments[index] == null) {
            try {
                Class<?> cls = Class.forName(getActivity().getPackageName() + "." + childFragmentNames[index]);
                if (cls != null) {
                    childFragments[index] = (Fragment) cls.newInstance();
                    Bundle args = new Bundle();
                    // The mode string is stored under "extras_mode", next to the ids that were
                    // passed in to this fragment.
                    args.putString("extras_mode", childFragmetParams[index]);
                    args.putString(EXTRAS_PRODUCT_ID, mProductId);
                    args.putString(EXTRAS_BRAND_ID, mBrandId);
                    childFragments[index].setArguments(args);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (Fragment.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            }
        }
        showChildFragment(childFragments[index], index);
        setTabMenuSelected(index);
        currentChildFragmentIndex = index;
    }
    private void showChildFragment(Fragment fragment, int key) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.content, fragment);
        // Each tab switch is recorded on the child fragment manager's back stack, not the
        // activity's.
        transaction.addToBackStack(null);
        transaction.commit();
    }
    /**
     * Marks only the button at key as selected and clears all the others.
     */
    private void setTabMenuSelected(int key) {
        for (int i = 0; i < submenu_ids.length; i++) {
            if (key == i) {
                submenus[i].setSelected(true);
            } else {
                submenus[i].setSelected(false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false, so the key event is not consumed here.
        return false;
    }

}
