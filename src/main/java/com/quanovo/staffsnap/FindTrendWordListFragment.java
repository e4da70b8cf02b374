/*
 * Shows the trend words from a server response as a checkable list and, on OK, opens a snap search
 * built from the checked words. onCreate prepares the JSON client, the adapter and the request
 * URL. onCreateView wires the buttons and the list, then builds the load listener. onResume starts
 * the fetch, and the listener fills the adapter with the keys of the returned JSON object. The
 * mLoading flag, shared by onResume, requestListData and both listener callbacks, keeps a second
 * request from starting while one is pending.
 */
package com.quanovo.staffsnap;

import android.content.Context;
import android.os.Bundle;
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
import com.quanovo.staffsnap.model.FreeContentModel;
import com.quanovo.staffsnap.util.EverforthSendLog;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.quanovo.staffsnap.util.SLConst;
import com.quanovo.staffsnap.util.SendLogModelBuilder;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FindTrendWordListFragment extends EFBaseFragment {
	
	private static final String TAG = "FindTrendWordListFragment";
	/**
	 * Set true in requestListData and cleared in both listener callbacks, so onResume never starts
	 * a request while another is in flight.
	 */
	private boolean mLoading = false;
	
	public  static final String EXTRA_BASE_TAG_PATH = "extra_base_tag_path";
	public  static final String EXTRA_BASE_TAG_NAME = "extra_base_tag_name";
	
	private TrendWordCheckableAdapter mTrendWordAdapter;
	
	private JsonCacheManager mClient;
	
	private ListView mListView;
	
	private TopActivity mTopActivity;
	
	private RequestUrlUtil mRequestURL;
	
	private FailOverOnLoadListener <FreeContentModel> mTrendWordListener;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The hosting activity must be a TopActivity; it is kept to read the gender tag when
        // building the search.
        mTopActivity = (TopActivity) getActivity();
        
        mClient = JsonCacheManagerBuilder.build(getActivity());
        mTrendWordAdapter = new TrendWordCheckableAdapter(getActivity(), R.layout.list_row_find_item_tag_checkbox);
        
        mRequestURL = new RequestUrlUtil();
        // The trend-word URL is set once here, and each requestListData call reuses it.
        mRequestURL.setUrl(AppCostomizedConfig.getURLTrendWords());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.fragment_find_item_list, container, false);
		
    	String headerTitleText = "Trend Word";
		
    	TextView headerTitle = (TextView)view.findViewById(R.id.header_text_title);
		headerTitle.setText(headerTitleText);
    	
		((TextView)view.findViewById(R.id.find_item_title_bar_text)).setText("トレンドワードを選択してください");
		
		Button buttonOK = (Button)view.findViewById(R.id.find_item_ok_button);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Comma-joined names of the checked rows; an empty string means nothing is
				// checked, and the click then does nothing.
				String keywordParameter = mTrendWordAdapter.getKeywordParameter();
				if(!keywordParameter.equals("")){
	                EverforthSendLog.getInstance().sendAction(getActivity(), SendLogModelBuilder.getSearchActionLogModel(SLConst.UAConst.Kind.SEARCH, SLConst.UAConst.MediaContext.SEARCH_TREND, "", SLConst.UAConst.ResouceFilter.TRENDWORD));
					//Find Snapフラグメントを起動
					RequestUrlUtil urlUtil = new RequestUrlUtil();
					urlUtil.setUrl(AppConfig.getURLSnapsForGET());
					urlUtil.putParam("keywords" , keywordParameter);
					urlUtil.putParam("tags" , mTopActivity.getGenderTag());
					
					// Strips the base URL and its "?" so only the query part (keywords and tags)
					// is left; SnapGridFragment gets it as extra_search in mode_search.
					String allParams = urlUtil.getGetUrl().replace(AppConfig.getURLSnapsForGET() + "?","");
					SnapGridFragment snapGridFragment = new SnapGridFragment();
					Bundle bundle = new Bundle();
					bundle.putString("extra_mode", "mode_search");
					bundle.putString("extra_search", allParams);
					bundle.putBoolean("extra_show_menu", true);
					snapGridFragment.setArguments(bundle);
					((EFBaseActivity)getActivity()).showFragment(snapGridFragment);
				} else {
					// 選択されていないのでなにもしない
				}
			}
		});
		Button buttonReset = (Button)view.findViewById(R.id.find_item_reset_button);
		buttonReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the flag on every row, then redraws; the rows themselves stay.
				for(int i = 0 ; i < mTrendWordAdapter.getCount() ; i++){
					((TrendWord)mTrendWordAdapter.getItem(i)).selected = false;
				}
				mTrendWordAdapter.notifyDataSetChanged();
			}
		});
		mListView = (ListView)view.findViewById(R.id.find_category_list_view);
		mListView.setAdapter(mTrendWordAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((TrendWord)mTrendWordAdapter.getItem(position)).selected = !((TrendWord)mTrendWordAdapter.getItem(position)).selected;
				mTrendWordAdapter.notifyDataSetChanged();
			}
		});
		
		// 共通しているボタンの操作
		view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EFBaseActivity)getActivity()).getSupportFragmentManager().popBackStack();
			}
		});
		
		view.findViewById(R.id.header_button_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EFBaseActivity)getActivity()).sideMenuOpen(v);
			}
		});
		
		// Must run before onResume, because requestListData passes mTrendWordListener to the
		// client; onCreateView always runs before onResume, so the order holds.
		setupListeners();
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
    	EverforthSendLog.getInstance().sendView(getActivity(), SendLogModelBuilder.getPageViewLogModel(SLConst.UAConst.Kind.NAVIGATE,SLConst.UAConst.MediaContext.SEARCH_TREND,SLConst.UAConst.TriggerOperation.REFRESH,SLConst.UAConst.Resouce.SNAP,""));
    	
    	// Fetches only when nothing is pending and the list is empty. Once words have loaded,
    	// later resumes keep them; a load that yields no words is retried on every resume.
    	if(!mLoading && mTrendWordAdapter.isEmpty()) {
    		requestListData();
    	}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return false;
    }
    
    private void setupListeners() {
		
    	mTrendWordListener = new FailOverOnLoadListener <FreeContentModel> (getActivity(), mClient) {
    		
			@Override
			public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
				// A failure only clears the flag and redraws; rows from an earlier load stay.
				mLoading = false;
				mTrendWordAdapter.notifyDataSetChanged();
			}
    		
			@Override
			public void onLoad(String url, FreeContentModel model) {
				Log.d(TAG, "onLoad()");
				// Clears first so a reload replaces the rows instead of appending; a null model,
				// data or content leaves the list empty.
				mTrendWordAdapter.clear();
				if(model != null && model.getData()!=null && model.getData().getContent() != null){
					String unparsed = model.getData().getContent();
					// JSONオブジェクトのキーをトレンドワードとして追加
					try{
						JSONObject parsed = new JSONObject(unparsed);
						// Only the keys become rows and the values are ignored; e.g. content
						// {"coat":1,"denim":2} yields rows coat and denim in the order keys()
						// returns them. Content that is not a JSON object throws in the
						// constructor, so no rows are added.
						Iterator<String> iterator = parsed.keys();
						while(iterator.hasNext()){
							String word = iterator.next();
							mTrendWordAdapter.add(new TrendWord(word));
						}
					} catch(JSONException  e){
						
					}
				}
				
				mLoading = false;
				mTrendWordAdapter.notifyDataSetChanged();
			}
		};
	
    }

    private void requestListData() {
    	// The flag is raised before the request, so a resume during the call skips fetching; the
    	// result comes back through mTrendWordListener.
    	mLoading = true;
    	mClient.requestCachelessGet(mRequestURL.getGetUrl(), FreeContentModel.class, mTrendWordListener);
    }
    
	/**
	 * One row: the word and its checked state, held only in memory and lost when the adapter is
	 * cleared on reload.
	 */
	private class TrendWord {
		public String name;
		public boolean selected = false;
		public TrendWord(String name){
			this.name = name;
		}
	}
	
	private class TrendWordCheckableAdapter extends ArrayAdapter<TrendWord> {
		
		private static final String TAG = "TypeAdapter";
		private final LayoutInflater mInflater;
		private final int mResource;
		private final HttpImageCacheManager mHICM;
		private String mName;
		private String mPathName;
		
		public TrendWordCheckableAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mInflater = LayoutInflater.from(context);
			mResource = textViewResourceId;
			mHICM = null;
		}
		
		public TrendWordCheckableAdapter(Context context, int textViewResourceId, HttpImageCacheManager HICM) {
			super(context, textViewResourceId);
			mInflater = LayoutInflater.from(context);
			mResource = textViewResourceId;
			mHICM = HICM;
		}
		
		private class ViewHolder {
			public TextView title;
			public ImageView swatch;
			public ImageView checkbox;
		}
		
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder vh = null;
			
	        // The first use inflates the row and caches its child views in a ViewHolder tag;
	        // recycled rows read the holder back instead of searching again.
	        if (convertView == null) {
	            view = mInflater.inflate(mResource, null);
		        vh = new ViewHolder();
		        vh.title = ((TextView)view.findViewById(R.id.list_row_simple_allow_text));
		        vh.swatch = ((ImageView)view.findViewById(R.id.list_row_swatch));
		        vh.checkbox = ((ImageView)view.findViewById(R.id.list_row_check));
		        view.setTag(vh);
	        } else {
	        	view = convertView;
	        	vh = (ViewHolder)view.getTag();
	        }

	        TrendWord item = this.getItem(position);
	        
	        if(item!=null){
	            try{
	            	String tagName = item.name;
	            	
					vh.title.setText(tagName);
			        
					vh.swatch.setVisibility(View.GONE);
					// The swatch is always removed, while the check mark only turns INVISIBLE, so
					// its space stays in the row.
					vh.checkbox.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
			        
	            } catch (Exception e) {
	            	Log.e(TAG, e.getMessage(), e);
	            }
	        }
	    	return view;
	    }
	    
	    /**
	     * Joins the checked names in list order, with a comma before each one after the first;
	     * e.g. checked rows "coat" and "denim" give "coat,denim", and no checked rows give "".
	     */
	    public String getKeywordParameter(){
	    	String parameter = "";
	    	int counter = 0;
	    	for(int i=0;i<getCount();i++){
	    		if(((TrendWord)getItem(i)).selected){
	    			if(counter>0) parameter+=",";
	    			parameter += ((TrendWord)getItem(i)).name;
					counter++;
	    		}
    		}
			return parameter;
	    }

	}
}
