/*
 * Shows three tabs of StylingGridFragment, each in a different mode (all, follow, like), inside a
 * child container. Tab fragments are created lazily by reflection from a class name and cached in
 * childFragments. showChildFragment swaps a tab in through the child fragment manager and marks
 * the matching toggle and image as selected. currentChildFragmentIndex starts at -1 and survives
 * view recreation, so onCreateView reopens the last tab, or the first one.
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

public class StylingTabFragment extends EFBaseFragment {
	private final String TAG = "StylingTabFragment";
	
	private Fragment[] childFragments;
	private int currentChildFragmentIndex;

	/**
	 * submenu_ids, submenu_imagelogo_ids, childFragmentNames and childFragmetParams are all
	 * indexed by the same tab number and must keep the same length.
	 */
	private int[] submenu_ids = { R.id.menu_all, R.id.menu_follow, R.id.menu_like };
	private int[] submenu_imagelogo_ids = { R.id.menu_all_image, R.id.menu_follow_image, R.id.menu_like_image };
	private ToggleButton[] submenus;
	private ImageView[] submenusimage;

	private String[] childFragmentNames = { "StylingGridFragment", "StylingGridFragment", "StylingGridFragment" };
	private String[] childFragmetParams = { "mode_all", "mode_follow", "mode_like" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		childFragments = new Fragment[childFragmentNames.length];
		// -1 means no tab has been shown yet; showChildFragment treats it as tab 0.
		currentChildFragmentIndex = -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_styling, container, false);

		view.findViewById(R.id.header_button_menu).setVisibility(View.VISIBLE);
		ImageView headerImageLogo = (ImageView) view.findViewById(R.id.header_image_info);
		headerImageLogo.setVisibility(View.VISIBLE);
		headerImageLogo.setImageResource(R.drawable.head_snap);
		
		view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		view.findViewById(R.id.header_button_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EFBaseActivity)getActivity()).sideMenuOpen(v);
			}
		});

		submenus = new ToggleButton[submenu_ids.length];
		for (int i = 0; i < submenu_ids.length; i++) {
			submenus[i] = ((ToggleButton) view.findViewById(submenu_ids[i]));
			submenus[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finds the index of the clicked button; clicking the tab already shown does
					// nothing.
					int selected = 0;
					for (int i = 0; i < submenu_ids.length; i++) {
						if (v.getId() == submenu_ids[i]) {
							selected = i;
							break;
						}
					}
					if(currentChildFragmentIndex != selected) {
						showChildFragment(selected);
					}
				}
			});
		}

		submenusimage = new ImageView[submenu_imagelogo_ids.length];
		for (int i = 0; i < submenu_ids.length; i++) {
			submenusimage[i] = (ImageView) view.findViewById(submenu_imagelogo_ids[i]);
		}
		
		// Restores the last tab after the view is rebuilt, or opens tab 0 the first time.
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

	private void showChildFragment(int index) {
		if(index < 0) index = 0;
		if (childFragments[index] == null) {
			try {
				// The class is looked up as the app package name plus the simple name, so the
				// fragment must live in that package. On failure, the stack trace is printed and
				// the slot stays null.
				Class fragmentClass = Class.forName(this.getActivity().getPackageName() + "." + childFragmentNames[index]);
				if (fragmentClass != null) {
					childFragments[index] = (Fragment) fragmentClass.newInstance();
					Bundle bundle = new Bundle();
					// Tabs hide the grid's own title; the mode string selects what the grid lists.
					bundle.putBoolean("extra_show_title", false);
					bundle.putString("extra_mode", childFragmetParams[index]);
					childFragments[index].setArguments(bundle);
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

	private void showChildFragment(Fragment fragment, int index) {
		FragmentTransaction fragmentTransaction = this.getChildFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content, fragment);
		// Each switch adds an entry to the child back stack.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	
	private void setTabMenuSelected(int position) {
		for (int i = 0; i < submenu_ids.length; i++) {
			if (position == i) {
				// Button and image are marked together, so exactly one tab appears selected.
				submenus[i].setSelected(true);
				submenusimage[i].setSelected(true);
			} else {
				submenus[i].setSelected(false);
				submenusimage[i].setSelected(false);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false lets the hosting activity handle keys.
		return false;
	}

}
