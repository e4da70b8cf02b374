/*
 * Shows a blog screen with a header and three toggle tabs, each opening a grid child fragment in
 * its own mode inside R.id.content. A tab click finds the tab's index, and showChildFragment
 * builds that tab's fragment by reflection on first use, caches it, swaps it in through the child
 * fragment manager and marks the tab's button and image as selected. The current index is tracked
 * so that clicking the open tab does nothing.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;

public class BlogTabFragment extends EFBaseFragment{

    private final String TAG = "BlogTabFragment";

    private ToggleButton[] submenus;
    /**
     * A value of -1 means no tab has been shown yet; showChildFragment clamps it to 0.
     */
    private int currentChildFragmentIndex = -1;
    /**
     * Parallel to submenu_imagelogo_ids, childFragmentNames, childFragmetParams and
     * childFragments: position i in each describes the same tab.
     */
    private int submenu_ids[] = new int[]{
            R.id.menu_all,
            R.id.menu_followshop,
            R.id.menu_like};
    private int submenu_imagelogo_ids[] = new int[]{
            R.id.menu_all_image,
            R.id.menu_followshop_image,
            R.id.menu_like_image};
    private ImageView[] submenusimage;
    /**
     * Simple class names resolved against the app package at runtime; all three tabs use the same
     * class and differ only by mode argument.
     */
    private String[] childFragmentNames = new String [] {
            "BlogGridFragment",
            "BlogGridFragment",
            "BlogGridFragment"};

    private String[] childFragmetParams = new String [] {
            "mode_all",
            "mode_followshop",
            "mode_like"};

    /**
     * Cache with one slot per tab, filled the first time that tab is shown and reused after.
     */
    private Fragment[] childFragments;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sized from the names array so there is exactly one slot per tab.
        childFragments = new Fragment[childFragmentNames.length];
        // Reset on creation so the first view shows tab 0.
        currentChildFragmentIndex = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_blog, container, false);
        rootView.findViewById(R.id.header_button_menu).setVisibility(View.VISIBLE);

        ImageView headerImageLogo = (ImageView)rootView.findViewById(R.id.header_image_info);
        headerImageLogo.setVisibility(View.VISIBLE);
        headerImageLogo.setImageResource(R.drawable.head_blog);

        rootView.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the activity's back stack, not the child fragment manager used for the
                // tabs.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });


        rootView.findViewById(R.id.header_button_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EFBaseActivity)getActivity()).sideMenuOpen(view);
            }
        });
        submenus = new ToggleButton[submenu_ids.length];
        for (int i = 0; i < submenu_ids.length; i++) {
            submenus[i] = (ToggleButton) rootView.findViewById(submenu_ids[i]);
            submenus[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Maps the clicked view back to its tab by id, e.g. a click on R.id.menu_like
                    // matches i = 2; if no id matches, index stays 0.
                    int index = 0;
                    for (int i = 0; i < submenu_ids.length; i++)
                        if (v.getId() == submenu_ids[i]) {
                            index = i;
                            break;
                        }
                    // Clicking the tab that is already shown does nothing.
                    if (currentChildFragmentIndex != index){
                        showChildFragment(index);
                    }
                }
            });

        }
        submenusimage = new ImageView[submenu_imagelogo_ids.length];
        for (int i = 0; i < submenu_ids.length; i++) {
            submenusimage[i] = (ImageView) rootView.findViewById(submenu_imagelogo_ids[i]);

        }
        // On first creation -1 becomes tab 0; if the view is rebuilt later, the last shown tab is
        // displayed again.
        showChildFragment(currentChildFragmentIndex);

        return rootView;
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

    private void showChildFragment(int index){

        // Clamps the -1 start value to the first tab.
        if (index < 0) index = 0;

        if (childFragments[index] == null){
            try {
                // Builds the full class name from the app package, e.g. the package name plus
                // ".BlogGridFragment".
                Class<?> childFragmentClass = Class.forName(getActivity().getPackageName() + "." + childFragmentNames[index]);
                if (childFragmentClass != null){

                    childFragments[index] = (Fragment)childFragmentClass.newInstance();
                    Bundle args = new Bundle();
                    // The child receives no title flag and this tab's mode string, e.g.
                    // "mode_followshop" for index 1.
                    args.putBoolean("extra_show_title", false);
                    args.putString("extra_mode", childFragmetParams[index]);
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
        // The order matters: the fragment is displayed, then the tab highlight is updated, then
        // the index is recorded for the next click check.
        showChildFragment(childFragments[index], index);
        setTabMenuSelected(index);
        currentChildFragmentIndex = index;
    }

    private void showChildFragment(Fragment fragment, int index){
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // Replace removes whatever child is in R.id.content; each switch is also added to the
        // child manager's back stack.
        fragmentTransaction.replace(R.id.content, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Selects only the button and image at index and clears all the others.
     */
    private void setTabMenuSelected(int index){
        for (int i = 0; i < submenu_ids.length; i++){

            if (index == i){
                submenus[i].setSelected(true);
                submenusimage[i].setSelected(true);
            }
            else {
                submenus[i].setSelected(false);
                submenusimage[i].setSelected(false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returns false for every key code.
        return false;
    }
}
