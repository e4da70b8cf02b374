/*
 * Builds a search screen where the user picks a company type tag and a brand, then opens a grid of
 * matching results. onCreate defines one SearchCriteria per filter with its list URL, query prefix
 * and model class. onCreateView adds one row per criterion and attaches load listeners, and
 * onResume fetches any list not yet loaded. Tapping a row waits in the background for that list
 * and then opens a drum-picker dialog. On submit, the chosen entries' keywords are joined into a
 * query string and passed to StylingGridFragment.
 */
package com.quanovo.staffsnap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.view.ChoicesDrumPicker;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.BrandData;
import com.quanovo.staffsnap.model.BrandListModel;
import com.quanovo.staffsnap.model.TagsListModel;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;

import java.util.ArrayList;
import java.util.List;

public class StylingSearchFragment extends EFBaseFragment {
	private final String TAG = "StylingSearchFragment";

	/**
	 * Picker position while a dialog is open: set from the criterion when the dialog opens,
	 * updated on each scroll, and copied back only when the positive button is pressed.
	 */
	private int mPosition;
	/**
	 * Last dialog shown by showDialog; its own buttons dismiss it through this field.
	 */
	private AlertDialog mAlertDialog;
	private JsonCacheManager mClient;
	private AppSettingManager mSetting;
	private ProgressDialog mProgressDialog;
	/**
	 * Filters in screen order; rows are added and query parts are joined in this order.
	 */
	private List<SearchCriteria> mSearchCriterias;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mClient = JsonCacheManagerBuilder.build(getActivity());
		mSetting = new AppSettingManager(getActivity());
		mSearchCriterias = new ArrayList<SearchCriteria>();
		
		RequestUrlUtil requestURL = new RequestUrlUtil();

		// The type list is fetched with pathname=company.type, and its keywords become values of
		// "tags=". The brand list's keywords become values of "brands=".
		requestURL.setUrl(AppConfig.getURLTagsForGET());
		requestURL.putParam("pathname", "company.type");
		mSearchCriterias.add(new SearchCriteria(R.string.search_title_type, requestURL.getGetUrl(), "tags=", TagsListModel.class));

		requestURL.setUrl(AppConfig.getURLBrandsForGET());
		mSearchCriterias.add(new SearchCriteria(R.string.search_title_brand, requestURL.getGetUrl(), "brands=", BrandListModel.class));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_styling_search, container, false);

		ViewGroup searchGroup = (ViewGroup) view.findViewById(R.id.fragment_search_group);
		for (final SearchCriteria searchCriteria : mSearchCriterias) {
			ViewGroup childView = (ViewGroup) inflater.inflate(R.layout.search_detail, searchGroup, false);
			searchGroup.addView(childView);

			// The row's TextView is stored on the criterion so setText can later show either the
			// title or the chosen name.
			searchCriteria.textView = (TextView) childView.findViewById(R.id.detail_search_name);
			searchCriteria.setText();
			
			childView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialogCheck(searchCriteria);
				}
			});
		}

		view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		view.findViewById(R.id.fragment_search_button_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Joins the query part of every selected criterion with "&". For example, a tag
				// pathname "x" and brand id "7" give "tags=x&brands=7"; unselected criteria add
				// nothing.
				StringBuffer search_words = new StringBuffer("");
				for (SearchCriteria searchCriteria : mSearchCriterias) {
					if (searchCriteria.isSelected()) {
						search_words.append(search_words.toString().equals("")?"":"&");
						search_words.append(searchCriteria.getParamKeyword());
					}
				}

				// At least one filter must be chosen; otherwise the screen stays and a message
				// dialog is shown instead.
				if(!"".equals(search_words.toString())) {
					Fragment fragment = new StylingGridFragment();
					Bundle bundle = new Bundle();
					bundle.putBoolean("extra_show_title", true);
					bundle.putBoolean("extra_show_menu", false);
					bundle.putString("extra_mode", "mode_search");
					bundle.putString("extra_search", search_words.toString());
					fragment.setArguments(bundle);
					((EFBaseActivity)getActivity()).showFragment(fragment);
				} else {
					MessageDialog.showMessage(getFragmentManager(), "条件を選択してください。");
				}
			}
		});

		view.findViewById(R.id.fragment_search_button_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Position 0 is the title entry, so reset clears every choice and shows the titles
				// again.
				for (SearchCriteria searchCriteria : mSearchCriterias) {
					searchCriteria.position = 0;
					searchCriteria.setText();
				}
			}
		});

		// Listeners are made here, and they must exist before onResume calls requestListData,
		// which hands them to the client.
		setupListeners();
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Hides the tab menu while this screen is visible; onStop shows it again.
		if (getActivity() != null)
			((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(false);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (getActivity() != null)
			((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume but only requests lists whose data is still null, so a failed load
		// is retried on the next resume.
		requestListData();
	}

	private void setupListeners() {
		for (final SearchCriteria searchCriteria : mSearchCriterias) {
			// The model class picks the listener type; a criterion with any other class gets no
			// listener.
			if(searchCriteria.pojoClass == TagsListModel.class) {
				searchCriteria.listener = new FailOverOnLoadListener<TagsListModel>(getActivity(), mClient) {
					@Override
					public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
						super.onFailAccess(url, message, httpResponseCode, isPostAccess);
						// Marks the failure so the wait loop in showDialogCheck stops and the
						// empty warning is shown.
						searchCriteria.loadFailed = true;
					}
					@Override
					public void onLoad(String url, TagsListModel model) {
						Log.d(TAG, "onLoad()");
						// data is set first, which is what the wait loop checks. The title is
						// added as entry 0 only when the list is non-empty, so real entries start
						// at position 1, which isSelected relies on.
						searchCriteria.data = new ArrayList<Object>();
						searchCriteria.data.addAll(model.getData());
						if(searchCriteria.data.size() > 0) {
							searchCriteria.addSelectData(searchCriteria.title, null);
						}
						for (TagsListModel.TagsData s : model.getData()) {
							// The tag pathname becomes the query value for this entry.
							searchCriteria.addSelectData(s.getName(), s.getPathname());
						}
					}
				};
			} else if(searchCriteria.pojoClass == BrandListModel.class) {
				searchCriteria.listener = new FailOverOnLoadListener<BrandListModel>(getActivity(), mClient) {
					@Override
					public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
						super.onFailAccess(url, message, httpResponseCode, isPostAccess);
						searchCriteria.loadFailed = true;
					}
					@Override
					public void onLoad(String url, BrandListModel model) {
						Log.d(TAG, "onLoad()");
						searchCriteria.data = new ArrayList<Object>();
						searchCriteria.data.addAll(model.getData());
						if(searchCriteria.data.size() > 0) {
							searchCriteria.addSelectData(searchCriteria.title, null);
						}
						for (BrandData s : model.getData()) {
							// The brand id becomes the query value for this entry.
							searchCriteria.addSelectData(s.getName(), s.getId());
						}
					}
				};
			}
		}
	}

	private void requestListData() {
		for (SearchCriteria searchCriteria : mSearchCriterias) {
			if(searchCriteria.data == null) {
				String url = searchCriteria.url;
				// Clears an earlier failure before retrying, so the wait loop waits for this
				// request.
				searchCriteria.loadFailed = false;
				mClient.requestFastGet(url, searchCriteria.pojoClass, searchCriteria.listener);
			}
		}
	}

	public void showDialogCheck(final SearchCriteria searchCriteria) {
		// Waits off the main thread so the spinner stays responsive; onPostExecute then opens the
		// picker on the main thread.
		new AsyncTask<Void, Void, SearchCriteria>() {
			ProgressDialog progressDialog;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The spinner appears only while the list is still loading; if data already
				// exists, the task goes straight to the picker.
				if(searchCriteria.pojoClass != null && searchCriteria.data == null) {
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setMessage(getActivity().getResources().getString(R.string.loading_label));
					progressDialog.setIndeterminate(true);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					final AsyncTask<Void, Void, SearchCriteria> task = this;
					// Cancelling the spinner cancels the task, so the picker never opens and
					// onCancelled tidies up.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if(progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}
							task.cancel(true);
						}
					});
					progressDialog.show(); 
				}
			}
			@Override
			protected SearchCriteria doInBackground(Void... params) {
				// wait until the list data has been loaded
				while(searchCriteria.pojoClass != null && searchCriteria.data == null && !searchCriteria.loadFailed) {
					// Polls every 100 ms until onLoad sets data or onFailAccess sets loadFailed; a
					// cancel ends the wait with null.
					if(isCancelled()) {
						return null;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return searchCriteria;
			}
			@Override
			protected void onPostExecute(SearchCriteria result) {
				super.onPostExecute(result);
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// After a failed load, selectDatas is empty, so showDialog shows the empty warning
				// instead of a picker.
				showDialog(result);
			}
			@Override
			protected void onCancelled() {
				super.onCancelled();
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		}.execute();
	}
	
	public void showDialog(final SearchCriteria searchCriteria) {
		final AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		final View view = (ViewGroup) ((LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_search, null);
		ab.setView(view);
		ab.setPositiveButton(R.string.search_send, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button commits mPosition to the criterion and refreshes its
				// row text.
				searchCriteria.position = mPosition;
				searchCriteria.setText();
				if (mAlertDialog != null) mAlertDialog.dismiss();
		    }
		});
		ab.setNegativeButton(R.string.search_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (mAlertDialog != null) mAlertDialog.dismiss();
		    }
		});
		
		ChoicesDrumPicker choicesDrumPicker = (ChoicesDrumPicker)view.findViewById(R.id.dialog_choices_drum_picker);
		choicesDrumPicker.setTextFontSize(14);
		List<String> choices = new ArrayList<String>();
		for(SearchCriteria.SelectData selectData : searchCriteria.selectDatas) {
			choices.add(selectData.name);
		}
		choicesDrumPicker.setDataList(choices);
		choicesDrumPicker.creat();
		// Starts from the current choice; the picker is moved only when a real choice exists, and
		// stays at its initial entry when position is 0.
		mPosition = searchCriteria.position;
		if(searchCriteria.isSelected()) {
			choicesDrumPicker.setChoice(searchCriteria.position, 0);
		}
		choicesDrumPicker.setOnChoiceChangedListener(new ChoicesDrumPicker.onChoiceChangedListener() {
			@Override
			public void onSelectChanged(String[] str, int[] pos) {
				// Only the first column is read, since the picker holds a single list.
				mPosition = pos[0];
			}
		});
		
		// An empty choice list means the load failed or returned no entries, so only a short
		// warning toast appears.
		if(choices.size() > 0){
			mAlertDialog = ab.create();
			mAlertDialog.show();
			mAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			// Not cancelable, so the dialog closes only through its two buttons.
			mAlertDialog.setCancelable(false);
		} else {
			Toast.makeText(getActivity(), getString(R.string.warning_empty), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * One filter: its title, list URL, query prefix, model class, loaded entries and current
	 * choice, plus the row view that displays it.
	 */
	public class SearchCriteria {
		public String param;
		public String title;
		public String url;
		public Class pojoClass;
		public int position;
		/**
		 * Raw model entries; null means not loaded yet, which drives both requestListData and the
		 * wait loop.
		 */
		public List data;
		public FailOverOnLoadListener listener;
		/**
		 * Picker entries: entry 0 is the title with a null keyword, followed by one entry per
		 * loaded item.
		 */
		public List<SelectData> selectDatas;
		public TextView textView;
		public boolean loadFailed;
		
		public SearchCriteria(int title, String url, String param, Class pojoClass) {
			// Resolves the string resource through the enclosing fragment, so it needs the
			// fragment attached, as it is in onCreate.
			this(getString(title), url, param, pojoClass);
		}
		
		public SearchCriteria(String title, String url, String param, Class pojoClass) {
			this.title = title;
			this.url = url;
			this.param = param;
			this.pojoClass = pojoClass;
			this.position = 0;
			this.selectDatas = new ArrayList<SearchCriteria.SelectData>();
		}
		public void setText() {
			if(textView != null) {
				if(isSelected()) {
					textView.setText(selectDatas.get(position).name);
				} else {
					textView.setText(title);
				}
			}
		}
		
		public String getParamKeyword() {
			// Example: prefix "brands=" with a chosen entry whose keyword is "7" gives "brands=7";
			// no choice gives an empty string.
			return isSelected() ? (param + selectDatas.get(position).keyword) : "";
		}

		public void addSelectData(String name, String keyword) {
			selectDatas.add(new SelectData(name, keyword));
		}
		public boolean isSelected() {
			// Position 0 is the title entry, so only positions above 0 count as a choice.
			return position > 0;
		}
		
		public class SelectData {
			public String name;
			public String keyword;
			
			public SelectData(String name, String keyword) {
				this.name = name;
				this.keyword = keyword;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false leaves key handling to the activity.
		return false;
	}

}
