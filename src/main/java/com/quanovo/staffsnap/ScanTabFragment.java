/*
 * Hosts the camera-scan and number-input screens as two child fragments and swaps between them
 * with two mode buttons. onCreate creates both children once and reads the starting mode from the
 * arguments; onCreateView wires the buttons and shows that mode. Each switch disables the button
 * of the shown mode and replaces the content area through the child fragment manager. While
 * started, the activity's tab menu is hidden, and onStop shows it again.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;

/**
 * 画面上部のタブ部分のcontainer, 選択でいずれかの子fragmentを持つようにする。
 */
public class ScanTabFragment extends EFBaseFragment {

	private final String TAG = "ScanTopContentViewFragment";

	private ImageButton mNumberBtn;
	private ImageButton mCameraBtn;

	public static final String EXTRAS_SCAN_INFO_KEY = "extras_scan_info_key";

	/** カメラ読み込みモード */
	public static final int CAMERAVIEW = 0;
	/** 番号直接入力モード */
	public static final int NUMBERVIEW = 1;
	/**
	 * Index into childFragments, CAMERAVIEW or NUMBERVIEW; updated on every switch.
	 */
	private int currentFragment = 0;

	private Fragment[] childFragments;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		childFragments = new Fragment[2];
		childFragments[CAMERAVIEW] = new ScanCaptureCodeFragment();
		childFragments[NUMBERVIEW] = new ScanInputCodeFragment();

		// Arguments are required here; a missing extras_scan_select_key gives 0, the camera mode,
		// and the value must be 0 or 1 to index childFragments.
		currentFragment = getArguments().getInt("extras_scan_select_key");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_scan_top_content, container, false);

		view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				//何もせずに閉じる
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		mCameraBtn = (ImageButton)view.findViewById(R.id.scan_cameraView_camera_btn);
		mCameraBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showChildFragment( CAMERAVIEW );
			}
		});

		mNumberBtn = (ImageButton)view.findViewById(R.id.scan_cameraView_number_btn);
		// findViewById on the button with its own id returns the button itself, so the listener
		// goes on mNumberBtn.
		mNumberBtn.findViewById(R.id.scan_cameraView_number_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showChildFragment( NUMBERVIEW );
			}
		});

		showChildFragment( currentFragment );

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		if(getActivity() != null )((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(false);
	}

	@Override
	public void onStop() {
		super.onStop();
		if(getActivity() != null ) ((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(true);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void showChildFragment( int showType ) {
		// showType must be CAMERAVIEW or NUMBERVIEW since it indexes childFragments; disabling the
		// shown mode's button keeps it from being reselected.
		currentFragment = showType;
		switch( showType ) {
		case CAMERAVIEW:
			mCameraBtn.setEnabled(false);
			mNumberBtn.setEnabled(true);
			break;
		case NUMBERVIEW:
			mCameraBtn.setEnabled(true);
			mNumberBtn.setEnabled(false);
			break;
		default:
			break;
		}
		showChildFragment( childFragments[showType], showType );
	}

	private void showChildFragment( Fragment target, int showType ) {
        // showType is not used; replace removes the current child from scan_content and adds
        // target, and without addToBackStack a tab switch is not undone by back.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.scan_content, target);
		ft.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

}
