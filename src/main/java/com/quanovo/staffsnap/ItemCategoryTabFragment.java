/*
 * Shows one category with a header title, a back button, and two toggle tabs. Each tab maps by
 * index to a child fragment created by reflection, with that tab's mode string and the category
 * passed as arguments. onCreate reads the category and its name from the arguments and sets the
 * current index to -1. onCreateView wires the header and the tabs and then shows a child through
 * the child fragment manager. onStart hides the host activity's tab menu and onStop restores it.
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
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;

public class ItemCategoryTabFragment extends EFBaseFragment {

    private final String TAG = "ItemCategoryTabFragment";

    /**
     * Argument keys read in onCreate; the category value is also forwarded to every child
     * fragment.
     */
    public static final String EXTRAS_CATEGORY = "extras_category";
    public static final String EXTRAS_CATEGORY_NAME = "extras_category_name";

    private JsonCacheManager mClient;
    private AppSettingManager mSetting;
    private HttpImageCacheManager mHICM;

    /**
     * Indexed in parallel with childFragmentNames and childFragmetParams, so all three arrays need
     * the same length.
     */
    private int[] submenu_ids = new int[]{
            R.id.menu_follow,
            R.id.menu_all,
    };
    /**
     * One instance per tab, even though both tabs use the same class, so each keeps its own mode
     * argument.
     */
    private Fragment[] childFragments;
    private int currentChildFragmentIndex;

    private String mCategory;
    private String mCategoryName;

    private String[] childFragmentNames = new String[]{
            "ItemGridFragment",
            "ItemGridFragment",
        };

    private String[] childFragmetParams = new String[]{
            "mode_category_follow",
            "mode_category_all",
    };

    private ToggleButton[] submenus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        childFragments = new Fragment[childFragmentNames.length];
        // -1 means no child has been shown; showChildFragment treats it as tab 0.
        currentChildFragmentIndex = -1;

        mClient = JsonCacheManagerBuilder.build(getActivity());
        mHICM = new HttpImageCacheManager(getActivity());
        mSetting = new AppSettingManager(getActivity());

        //getting arguments
        Bundle bundle = getArguments();
        // Without arguments, the title text and the category passed to the children stay null.
        if(bundle != null){
            mCategory = bundle.getString(EXTRAS_CATEGORY);
            mCategoryName = bundle.getString(EXTRAS_CATEGORY_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_item_category,container, false);

        ((TextView)view.findViewById(R.id.header_text_title)).setText(mCategoryName);

        view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the activity's back stack, not this fragment's child stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        submenus = new ToggleButton[submenu_ids.length];
        for(int i=0; i<submenu_ids.length; i++) {
            submenus[i] = (ToggleButton) view.findViewById(submenu_ids[i]);
            submenus[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Defaults to tab 0 when the clicked view's id matches no entry in
                    // submenu_ids.
                    int childFragmentIndex_temp = 0;
                    for(int i=0;i<submenu_ids.length;i++){
                        if(v.getId() == (submenu_ids[i])) {
                            childFragmentIndex_temp = i;
                            break;
                        }
                    }
                    // Reselecting the current tab is ignored, so it adds no duplicate back stack
                    // entry.
                    if(currentChildFragmentIndex != childFragmentIndex_temp){
                        showChildFragment(childFragmentIndex_temp);
                    }

                }
            });

        }

        FragmentManager fManager = getChildFragmentManager();
        fManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                getChildFragmentManager().getBackStackEntryCount();
            }
        });

        // The first time this is -1 and becomes tab 0; when the view is recreated, the last shown
        // tab is shown again.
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

        // The host is cast to EFBaseActivity so that its tab menu is hidden while this screen is
        // visible.
        if (getActivity() != null) {
            ((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (getActivity() != null) {
            ((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(true);
        }
    }

    @Override 
    public void onResume() {
		super.onResume();
    }

    private void setupListeners() {
    }

    private void requestListData() {
    }

    private void showChildFragment(int childFragment_index) {

        if(childFragment_index < 0)childFragment_index = 0;
        if(childFragments[childFragment_index] == null){
            try {
                // Same reflection pattern as in the activity; if loading fails, the entry stays
                // null and that null is passed on below.
                Class fragmentClass = Class.forName(getActivity().getPackageName()+"."+childFragmentNames[childFragment_index]);
                if(fragmentClass != null){
                    childFragments[childFragment_index] = (Fragment) fragmentClass.newInstance();
                    //Argument: pass parameter
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("extra_show_title", false);
                    bundle.putBoolean("extra_show_menu", false);
                    // For example, index 1 gets "extra_mode" = "mode_category_all".
                    bundle.putString("extra_mode", childFragmetParams[childFragment_index]);
                    bundle.putString(EXTRAS_CATEGORY, mCategory);
                    childFragments[childFragment_index].setArguments(bundle);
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

        // The child is shown first, then the tab highlight and the stored index are updated.
        showChildFragment(childFragments[childFragment_index], childFragment_index);

        setTabMenuSelected(childFragment_index);

        currentChildFragmentIndex = childFragment_index;
    }

    private void showChildFragment(Fragment childFragment, int childFragment_index){
        FragmentManager fManager = getChildFragmentManager();
        FragmentTransaction transaction = fManager.beginTransaction();
        transaction.replace(R.id.content, childFragment);
        // Each tab switch adds an entry to the child back stack.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Exactly the tab at index is selected; all the others are cleared.
     */
    private void setTabMenuSelected(int index){
        for(int i=0;i<submenu_ids.length;i++){
            if(index == i){
                submenus[i].setSelected(true);
            }else{
                submenus[i].setSelected(false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false, leaving every key unhandled by this fragment.
        return false;
    }
}
