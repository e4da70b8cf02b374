/*
 * Shows the search menu screen: a header with a side-menu button and five entries, each of which
 * opens another fragment through TopActivity.showFragment. The scene and style entries both open
 * FindLookListFragment, differing only in the base tag name and path they pass in its arguments.
 * onResume sends a search-top page-view log each time the screen is shown.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.util.EverforthSendLog;
import com.quanovo.staffsnap.util.SLConst;
import com.quanovo.staffsnap.util.SendLogModelBuilder;

public class FindMenuFragment extends EFBaseFragment
{
	private static final String TAG = "FindMenuFragment";
	
	//extras
    public static final String EXTRAS_FOLLOW = "extras_follow";
	/**
	 * Stays false when the fragment has no arguments or the key is absent.
	 */
	private boolean mFollow;

    public FindMenuFragment() {}

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        if ( extras != null )
        {
            mFollow = extras.getBoolean( EXTRAS_FOLLOW, false );
        }

    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // ACTIVITY VIEW SETUP
        View view = inflater.inflate(R.layout.fragment_find_menu, container, false);

        //タイトルバーを生成
        ((TextView)view.findViewById(R.id.header_text_title)).setVisibility(View.VISIBLE);
        ((TextView)view.findViewById(R.id.header_text_title)).setText( getString(R.string.title_find) );
        // The menu button is made visible explicitly here, which assumes the layout may hide it by
        // default.
        view.findViewById(R.id.header_button_menu).setVisibility( View.VISIBLE );
        view.findViewById(R.id.header_button_menu).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                ((EFBaseActivity) getActivity()).sideMenuOpen( view );
            }
        } );

        view.findViewById(R.id.find_menu_item).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // The item, coordinate and trend entries each open their fragment without
                // arguments.
                Fragment fragment = new FindByItemFragment();
                ((TopActivity)getActivity()).showFragment( fragment );
            }
        });

        view.findViewById(R.id.find_menu_coordinate).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                Fragment fragment = new FindByCoordinateFragment();
                ((TopActivity)getActivity()).showFragment( fragment );
            }
        });
        
        view.findViewById(R.id.find_menu_trend).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                Fragment fragment = new FindTrendWordListFragment();
                ((TopActivity)getActivity()).showFragment( fragment );
            }
        });

        view.findViewById(R.id.find_menu_scene).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                Fragment fragment = new FindLookListFragment();
                Bundle b = new Bundle();
                // The name is shown in FindLookListFragment's header and title, and the path
                // selects which child tags are fetched and which log context is used.
                b.putString( FindLookListFragment.EXTRA_BASE_TAG_NAME, "シーン" );
                b.putString( FindLookListFragment.EXTRA_BASE_TAG_PATH, "ac.scene" );
                fragment.setArguments(b);
                ((TopActivity)getActivity()).showFragment( fragment );
            }
        });

        view.findViewById(R.id.find_menu_style).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                Fragment fragment = new FindLookListFragment();
                Bundle b = new Bundle();
                // The style entry uses the same fragment as the scene entry. FindLookListFragment
                // maps this name to the "Style" header and this path to the style log context.
                b.putString( FindLookListFragment.EXTRA_BASE_TAG_NAME, "スタイル" );
                b.putString( FindLookListFragment.EXTRA_BASE_TAG_PATH, "ac.style" );
                fragment.setArguments(b);
                ((TopActivity)getActivity()).showFragment( fragment );
            }
        });

        // END ACTIVITY VIEW SETUP

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        /*--- 計測用ログ IN ---*/
        EverforthSendLog.getInstance().sendView( getActivity(), SendLogModelBuilder.getPageViewLogModel( SLConst.UAConst.Kind.NAVIGATE
                                                                                                      ,SLConst.UAConst.MediaContext.SEARCH_TOP
                                                                                                      ,SLConst.UAConst.TriggerOperation.REFRESH
                                                                                                      ,SLConst.UAConst.Resouce.SNAP, "") );
        /*--- 計測用のログ OUT ---*/
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Always returns false and takes no action for any key.
        return false;
    }

}
