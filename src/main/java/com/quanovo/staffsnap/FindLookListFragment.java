/*
 * Shows a checkable list of tags under one base tag and turns the selected tags into a snap
 * search. onCreate reads the base tag name and path from the arguments and builds the tag-list
 * request URL. onCreateView builds the header and buttons and creates the load listener. onResume
 * sends a page-view log and starts the fetch only when nothing is loading and the adapter is
 * empty. The listener fills the adapter and clears mLoading. Selection state is stored on each
 * TagsData item, so the row views, the reset button and the OK button all read and write the same
 * flags.
 */
package com.quanovo.staffsnap;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.TagsListModel;
import com.quanovo.staffsnap.model.TagsListModel.TagsData;
import com.quanovo.staffsnap.util.EverforthSendLog;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.quanovo.staffsnap.util.SLConst;
import com.quanovo.staffsnap.util.SendLogModelBuilder;

import java.util.ArrayList;

public class FindLookListFragment extends EFBaseFragment
{
	private static final String TAG = "FindLookListFragment";

	//extras
	public static final String EXTRA_BASE_TAG_PATH = "extra_base_tag_path";
	/**
	 * Together with EXTRA_BASE_TAG_PATH, this argument is expected in the Bundle; FindMenuFragment
	 * passes pairs such as "シーン" with "ac.scene".
	 */
	public static final String EXTRA_BASE_TAG_NAME = "extra_base_tag_name";

	/**
	 * Holds the fetched tags. Its emptiness is part of the test onResume uses to decide whether to
	 * fetch.
	 */
	private TagsCheckableAdapter    mTagsAdapter;

	private TopActivity			    mTopActivity;

	//network clients
	private JsonCacheManager           mClient;
    private FailOverOnLoadListener<TagsListModel> mTagsListListener;

	// data
	private RequestUrlUtil  mRequestURL;

	//form elements

	private ListView                mListView;

	//fragment properties
	private String                  mBaseTagName;
	private String                  mBaseTagPath;
	
	/**
	 * Set true by requestListData and set false by both listener callbacks, so onResume does not
	 * start a second request while one is in flight.
	 */
	private boolean                 mLoading = false;


	public FindLookListFragment() {}


    @Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
        // The cast requires the host activity to be a TopActivity; the OK handler later reads
        // gender values from it.
        mTopActivity  = (TopActivity) getActivity();
        
		//initialize our network client
		mClient = JsonCacheManagerBuilder.build(getActivity());
		
		Bundle extras = getArguments();
		// Without arguments both base fields stay null; onCreateView, the adapter and the logging
		// code all compare against them.
		if ( extras != null )
		{
			mBaseTagPath = extras.getString(EXTRA_BASE_TAG_PATH);
			mBaseTagName = extras.getString(EXTRA_BASE_TAG_NAME);
		}

        mTagsAdapter = this.new TagsCheckableAdapter( getActivity(), R.layout.list_row_find_item_tag_checkbox );

        mRequestURL = new RequestUrlUtil();
        mRequestURL.setUrl(AppConfig.getURLTagsForGET());
        // The tag list is requested by parent path, e.g. pathname=ac.scene for the scene menu.
        mRequestURL.putParam("pathname", mBaseTagPath);
	}

    @Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
        // ACTIVITY VIEW SETUP
        View view = inflater.inflate( R.layout.fragment_find_item_list, container, false );

        String headerTitleText = "Look";
        // Maps the three known base names to English header titles; any other name keeps the
        // default "Look".
        if ( mBaseTagName.equals("トレンドワード") ) headerTitleText = "Trend Word";
        if ( mBaseTagName.equals("シーン") ) headerTitleText = "Scene";
        if ( mBaseTagName.equals("スタイル") ) headerTitleText = "Style";

        TextView headerTitle = (TextView)view.findViewById(R.id.header_text_title);
        headerTitle.setText( headerTitleText );

        TextView title = (TextView)view.findViewById(R.id.find_item_title_bar_text);
        title.setText( mBaseTagName + "を選択してください");

        Button buttonOK = (Button)view.findViewById(R.id.find_item_ok_button);
        buttonOK.setOnClickListener( new Button.OnClickListener(){
            @Override
            public void onClick( View view )
            {
                ArrayList<TagsData> selectedTags = mTagsAdapter.getSelectedTags();
                // With nothing selected, the tap does nothing: no search and no log.
                if ( selectedTags.size() == 0 )
                {
                    return;
                }

                RequestUrlUtil urlUtil = new RequestUrlUtil();
                urlUtil.setUrl( AppConfig.getURLSnapsForGET() );
                // Builds an AND expression with %20 as the separator. For example, selected
                // pathnames ac.scene.a and ac.scene.b and gender tagp G give
                // "(and%20ac.scene.a%20ac.scene.b%20G)".
                String tagsParam = "(and%20";
                for ( int i=0; i<selectedTags.size(); i++ )
                {
                    tagsParam += selectedTags.get(i).getPathname() + "%20";
                }
                tagsParam += mTopActivity.getGenderTagp() + ")";
                urlUtil.putParam("tagp",tagsParam);
                String query = urlUtil.getGetUrl();
                // Strips the base snaps URL and its "?" so that only the query string is handed to
                // SnapGridFragment as extra_search.
                query = query.replace(AppConfig.getURLSnapsForGET() + "?", "");

                /*--- 計測用ログ IN ---*/
                String mediaContext = "";
                String resourceFilter = "";
                // Only the ac.scene and ac.style bases set a media context and resource filter;
                // any other base logs both as empty strings.
                if ( mBaseTagPath.equals("ac.scene") )
                {
                    mediaContext = SLConst.UAConst.MediaContext.SEARCH_SCENE;
                    resourceFilter = SLConst.UAConst.ResouceFilter.SCENE;
                }
                if ( mBaseTagPath.equals("ac.style") )
                {
                    mediaContext = SLConst.UAConst.MediaContext.SEARCH_STYLE;
                    resourceFilter = SLConst.UAConst.ResouceFilter.STYLE;
                }
                EverforthSendLog.getInstance().sendAction( getActivity(), SendLogModelBuilder.getSearchActionLogModel(SLConst.UAConst.Kind.SEARCH, mediaContext, "", resourceFilter) );

                Log.d("Search", "=== Search Selection ===");
                for( TagsData tag : selectedTags )
                {
                    Log.d("Search", "タグ：" + tag.getName());
                }
                Log.d("Search", "性別：" + mTopActivity.getGenderValue());
                Log.d("Search", "=== Search Query ===");
                // The query is logged with %20 turned back into spaces for readability; the value
                // sent on is unchanged.
                Log.d("Search", "?" + query.replace("%20"," "));
                /*--- 計測用のログ OUT ---*/

                SnapGridFragment fragment = new SnapGridFragment();
                Bundle bundle = new Bundle();
                // These keys and the "mode_search" value are what SnapGridFragment receives in its
                // arguments to run the query as a search.
                bundle.putString("extra_mode", "mode_search");
                bundle.putString("extra_search", query);
                bundle.putBoolean("extra_show_menu", true);
                fragment.setArguments(bundle);
                ((EFBaseActivity) getActivity()).showFragment( fragment );
            }
        });

        Button buttonReset = (Button)view.findViewById(R.id.find_item_reset_button);
        buttonReset.setOnClickListener( new Button.OnClickListener(){
            @Override
            public void onClick( View view )
            {
                // Clears the flag on every loaded tag. notifyDataSetChanged then redraws the rows
                // so all check marks are hidden.
                for( int i=0; i<mTagsAdapter.getCount(); i++ )
                {
                    TagsData tag = mTagsAdapter.getItem(i);
                    tag.setSelected( false );
                }
                mTagsAdapter.notifyDataSetChanged();
            }
        });

        mListView = (ListView)view.findViewById( R.id.find_category_list_view );
        mListView.setAdapter( mTagsAdapter );
        mListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
            {
                TagsData tag = mTagsAdapter.getItem( position );
                // Toggles the flag on the data item rather than on the row view, so the state
                // survives row recycling and is seen by getSelectedTags.
                tag.setSelected( ! tag.isSelected());

                mTagsAdapter.notifyDataSetChanged();
            }
        });

        //header
        //back
        view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                FragmentManager fm = ((EFBaseActivity) getActivity()).getSupportFragmentManager();
                // Pops the back stack to return to the screen that opened this list.
                fm.popBackStack();
            }
        });
        //menu
        view.findViewById(R.id.header_button_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EFBaseActivity) getActivity()).sideMenuOpen(view);
            }
        });

        // END ACTIVITY VIEW SETUP

		setupListeners();
		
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
	public void onResume() {
		super.onResume();

        /*--- 計測用ログ IN ---*/
        String mediaContext = "";
        if ( mBaseTagPath.equals("ac.scene") ) mediaContext = SLConst.UAConst.MediaContext.SEARCH_SCENE;
        if ( mBaseTagPath.equals("ac.style") ) mediaContext = SLConst.UAConst.MediaContext.SEARCH_STYLE;
        EverforthSendLog.getInstance().sendView( getActivity(), SendLogModelBuilder.getPageViewLogModel( SLConst.UAConst.Kind.NAVIGATE
                                                                                                      ,mediaContext
                                                                                                      ,SLConst.UAConst.TriggerOperation.REFRESH
                                                                                                      ,SLConst.UAConst.Resouce.SNAP, "") );
        /*--- 計測用のログ OUT ---*/
		
		if ( !mLoading && mTagsAdapter.isEmpty())
		{
			requestListData();
		}
	}


    @Override
	public void onPause()
	{
		super.onPause();
	}


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return false;
    }


	private void setupListeners()
	{
		mTagsListListener = new FailOverOnLoadListener<TagsListModel>( getActivity(), mClient )
		{
			@Override
			public void onFailAccess( String url, String message, int httpResponseCode, boolean isPostAccess )
			{
				super.onFailAccess( url, message, httpResponseCode, isPostAccess );
				mLoading = false;
				// Clears the loading flag on failure so that the next onResume, with the adapter
				// still empty, retries the request.
				mTagsAdapter.notifyDataSetChanged();
			}

			@Override
			public void onLoad( String url, TagsListModel model )
			{
				Log.d( TAG, "onLoad()" );

				// Clears the adapter before adding, so each load replaces the list instead of
				// appending to it.
				mTagsAdapter.clear();

				for (TagsData t : model.getData())
				{
					mTagsAdapter.add( t );
				}

				mLoading = false;
				mTagsAdapter.notifyDataSetChanged();
			}
		};
		
	}


	private void requestListData()
	{
		mLoading = true;
		// Always bypasses the cache, so every fetch gets a fresh tag list from the server.
		mClient.requestCachelessGet( mRequestURL.getGetUrl(), TagsListModel.class, mTagsListListener );
	}

	
	/**
	 * ArrayAdapter over TagsData that draws each row with a title, an optional color swatch and a
	 * check mark that shows the item's selected flag.
	 */
	private class TagsCheckableAdapter extends ArrayAdapter<TagsData>
	{
		private static final String TAG = "TypeAdapter";

		private final LayoutInflater mInflater;
		private final int mResource;
		private final HttpImageCacheManager mHICM;

        private String mName;
        private String mPathName;

        public TagsCheckableAdapter( Context context, int resource )
		{
			super( context, resource );
			mInflater = LayoutInflater.from( context );
			mResource = resource;
			mHICM = null;
		}

		public TagsCheckableAdapter( Context context, int resource, HttpImageCacheManager HICM )
        {
            super( context, resource );
            mInflater = LayoutInflater.from( context );
            mResource = resource;
            mHICM = HICM;
        }

        @Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			View view = convertView;
			ViewHolder vh;

			if ( view == null )
			{
                // Inflates without a parent; a recycled convertView is reused via the ViewHolder
                // stored in its tag, which avoids repeated findViewById calls.
                view = mInflater.inflate( mResource, null );
				vh = new ViewHolder();

				vh.title    = (TextView)view.findViewById(R.id.list_row_simple_allow_text);
				vh.swatch   = (ImageView)view.findViewById(R.id.list_row_swatch);
                vh.checkbox = (ImageView)view.findViewById(R.id.list_row_check);

				view.setTag(vh);
			}
			else
			{
				vh = (ViewHolder) view.getTag();
			}

            TagsData item = getItem(position);
			if ( item != null )
			{
                try
                {
                    String tagName = item.getName();
                    // A tag whose name equals the base name is shown as "All".
                    if (tagName.equals(mBaseTagName))
                    {
                        vh.title.setText("All");
                    }
                    else
                    {
                        vh.title.setText(tagName);
                    }

                    int swatchResourceID = colorIDForColorTag(item.getPathname());
                    if (swatchResourceID == -1) {
                        vh.swatch.setVisibility(View.GONE);
                    } else {
                        vh.swatch.setBackgroundResource(swatchResourceID);
                        vh.swatch.setVisibility(View.VISIBLE);
                    }

                    // INVISIBLE rather than GONE keeps the check mark's space, so row layout does
                    // not shift when toggled.
                    vh.checkbox.setVisibility( item.isSelected() ? View.VISIBLE : View.INVISIBLE );
                }
                catch ( Exception e )
                {
                    // Any exception while binding a row is logged and the row is returned partly
                    // bound instead of crashing the list.
                    Log.e( TAG, e.getMessage(), e);
                }

            }

			return view;
		}

        /**
         * Returns selected items in adapter order. That order sets the order of pathnames in the
         * search expression.
         */
        public ArrayList<TagsData> getSelectedTags()
        {
            ArrayList<TagsData> selectedTags = new ArrayList<>();
            for ( int i=0; i<getCount(); i++)
            {
                if ( getItem(i).isSelected() ){
                    selectedTags.add(getItem(i));
                }
            }
            return selectedTags;
        }

		/**
		 * Returns a swatch drawable only for the white, black and grey color-family paths, and -1
		 * otherwise; getView hides the swatch on -1.
		 */
		public int colorIDForColorTag(String tag)
		{
			if (tag.equals("ac.colorfamily.ホワイト")) {
				return R.drawable.swatch_white;
			} else if (tag.equals("ac.colorfamily.ブラック")) {
				return R.drawable.swatch_black;
			} else if (tag.equals("ac.colorfamily.グレー")) {
				return R.drawable.swatch_grey;
			}

			return -1;
		}


		private class ViewHolder
		{
			public TextView	title;
			public ImageView	swatch;
            public ImageView  checkbox;
        }

	}


}
