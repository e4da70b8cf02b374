/*
 * Builds the item search screen as a stack of tappable rows, one per criterion (type, brand,
 * category, subcategory, colour, price, sale), and turns the chosen values into a query string for
 * ItemGridFragment. Each criterion is a SearchCriteria whose option lists come either from string
 * arrays at creation or from JSON loads started in onResume through the listeners that
 * setupListeners attaches. Tapping a row runs showDialogCheck, which waits in the background until
 * that criterion's load has finished or failed and then opens a drum-picker dialog through
 * showDialog. The picker writes its positions back into the criterion, and the submit button reads
 * every criterion's positions through getParamKeyword.
 */
package com.quanovo.staffsnap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.quanovo.staffsnap.model.TagsTreeModel;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Item search conditions fragment
 */
public class ItemSearchFragment extends EFBaseFragment {
	private final String TAG = "ItemSearchFragment";
	
	private JsonCacheManager mClient;
	private ProgressDialog mProgressDialog;
	private AppSettingManager mSetting;
	/**
	 * Criteria in display order; the code reaches several by list index (get(2), get(3), get(5),
	 * get(6)), so the index of each entry must equal its no value.
	 */
	private List<SearchCriteria> mSearchCriterias;
	
	/**
	 * Positions of the picker in the open dialog, copied into the criterion only when its send
	 * button is pressed.
	 */
	private int[] mPositions;
	/**
	 * The one picker dialog currently shown, dismissed by its own buttons.
	 */
	private AlertDialog mAlertDialog;
	/**
	 * Set during submit when the colour criterion is among the selected ones, and passed to the
	 * grid as "search_color".
	 */
	private boolean mSearchColor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mClient = JsonCacheManagerBuilder.build(getActivity());
		mSetting = new AppSettingManager(getActivity());
		
		// Criteria whose param is null and whose class is a tag model are merged into one shared
		// "tags=" list on submit; the others add their own key=value pair.
		mSearchCriterias = new ArrayList<SearchCriteria>();
		
		String url;
		url = AppConfig.getURLTagsForGET() + "?pathname=company.type";
		mSearchCriterias.add(new SearchCriteria(0,
				getString(R.string.search_title_type),
				url, null, TagsListModel.class));
		
		url = AppConfig.getURLBrandsForGET();
		// Brand keywords are brand ids, so the query becomes "brands=" followed by the id of the
		// chosen brand.
		mSearchCriterias.add(new SearchCriteria(1,
				getString(R.string.search_title_brand),
				url, "brands=", BrandListModel.class));
		
		url = AppConfig.getURLTagsForGET() + "?pathname=company.product.category&scope=tree";
		mSearchCriterias.add(new SearchCriteria(2,
				getString(R.string.search_title_category),
				url, null, TagsTreeModel.class));
		
		// The subcategory has no url and starts disabled; its options are filled only when a
		// category is sent in showDialog.
		mSearchCriterias.add(new SearchCriteria(3,
				getString(R.string.search_title_subcategory),
				null, null, TagsListModel.class));
		
		url = AppConfig.getURLTagsForGET() + "?pathname=company.product.color_family";
		mSearchCriterias.add(new SearchCriteria(4,
				getString(R.string.search_title_color),
				url, "part.tagops=and&part.tags=", TagsListModel.class));
		
		// Price and sale have no url and no model class, so no listener is made and nothing is
		// requested for them; their options come from string arrays.
		mSearchCriterias.add(new SearchCriteria(5,
				getString(R.string.search_title_price),
				null, "effective_sell_price_range=", null));
		
		String[] names = getResources().getStringArray(R.array.search_price_from_table_names);
		String[] keywords = getResources().getStringArray(R.array.search_price_from_table_keywords);
		// The "from" table becomes picker column 0.
		mSearchCriterias.get(5).addSelectData(names, keywords);
		
		// Columns are shown joined with nothing and sent joined with "-", so from keyword A and to
		// keyword B give "effective_sell_price_range=A-B".
		mSearchCriterias.get(5).connectName =  "";
		mSearchCriterias.get(5).connectKeyword =  "-";

		// The second call adds column 1 and resets positions to a zeroed array of length 2.
		names = getResources().getStringArray(R.array.search_price_to_table_names);
		keywords = getResources().getStringArray(R.array.search_price_to_table_keywords);
		mSearchCriterias.get(5).addSelectData(names, keywords);
		
		mSearchCriterias.add(new SearchCriteria(6,
				getString(R.string.search_title_sale),
				null, "on_sale=", null ));
		
		names = getResources().getStringArray(R.array.search_sale_table_names);
		keywords = getResources().getStringArray(R.array.search_sale_table_keywords);
		mSearchCriterias.get(6).addSelectData(names, keywords);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_item_search, container, false);

		// set search detail
		ViewGroup searchGroup = (ViewGroup) rootView.findViewById(R.id.fragment_search_group);
		// Each row keeps a reference to its criterion so later setEnabled calls also enable or
		// disable the row view.
		for (final SearchCriteria searchCriteria : mSearchCriterias) {
			ViewGroup searchDetail = (ViewGroup) inflater.inflate(R.layout.search_detail, searchGroup, false);
			searchGroup.addView(searchDetail);
			searchCriteria.view = searchDetail;
			searchCriteria.textView = (TextView) searchDetail.findViewById(R.id.detail_search_name);
			searchCriteria.setText();
			// Rows start disabled when the criterion has no url and no options yet, as for the
			// subcategory.
			searchDetail.setEnabled(searchCriteria.isEnabled());

			searchDetail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialogCheck(searchCriteria);
				}
			});
		}

		// back button
		rootView.findViewById(R.id.header_button_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getActivity().getSupportFragmentManager().popBackStack();
					}
				});
		
		// button
		rootView.findViewById(R.id.fragment_search_button_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: type at pathname X (param null), colour at Y and sale at keyword Z give
				// tags_words "tags=X" and search_words "part.tagops=and&part.tags=Y&on_sale=Z",
				// then "tags=X&tagops=and&part.tagops=and&part.tags=Y&on_sale=Z".
				mSearchColor = false;
				StringBuffer search_words = new StringBuffer("");
				StringBuffer tags_words = new StringBuffer("");
				for (SearchCriteria searchCriteria : mSearchCriterias) {
					if (searchCriteria.isSelected()) {
						// The category is a tag tree but its keywords are pathnames too, so it
						// joins the shared tags list like type and subcategory.
						if (TagsListModel.class == searchCriteria.pojoClass
								|| TagsTreeModel.class == searchCriteria.pojoClass) {
							// A second tagged criterion appends ",pathname" to the existing
							// "tags=" prefix.
							if (searchCriteria.param == null) {
								if ("".equals(tags_words.toString())) {
									tags_words.append("tags=");
									tags_words.append(searchCriteria.getParamKeyword());
								} else {
									tags_words.append(",");
									tags_words.append(searchCriteria.getParamKeyword());
								}
							} else {
								// Pairs are joined with "&" only after the first one.
								search_words.append(search_words.toString().equals("") ? "" : "&");
								search_words.append(searchCriteria.getParamKeyword());
							}
						} else {
							search_words.append(search_words.toString().equals("") ? "" : "&");
							search_words.append(searchCriteria.getParamKeyword());
						}
						
						// The colour row is found by comparing titles, not by index.
						if (getString(R.string.search_title_color).equals(searchCriteria.title)) {
							mSearchColor = true;
						}
					}
				}
				
				// The tags part always goes first and gets "tagops=and" after it.
				if (!"".equals(tags_words.toString())) {
					if (!"".equals(search_words.toString())) {
						search_words.insert(0, tags_words.toString() + "&" + "tagops=and" + "&");
					} else {
						search_words.append(tags_words.toString() + "&" + "tagops=and");
					}
				}
				
				// With nothing selected the string stays empty and a message asks the user to
				// choose conditions instead of opening the grid.
				if (!"".equals(search_words.toString())) {
					Log.d(TAG, search_words.toString());
					Fragment fragment = new ItemGridFragment();
					Bundle bundle = new Bundle();
					bundle.putBoolean("extra_show_title", true);
					bundle.putBoolean("extra_show_menu", false);
					bundle.putString("extra_mode", "mode_search");
					bundle.putString("extras_search", search_words.toString());
					bundle.putBoolean("search_color", mSearchColor);
					fragment.setArguments(bundle);

					((EFBaseActivity)getActivity()).showFragment(fragment);
				} else {
					MessageDialog.showMessage(getFragmentManager(),
							"条件を選択してください。");
				}
			}
		});
		
		rootView.findViewById(R.id.fragment_search_button_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting every position to 0 makes isSelected false, so setText shows the titles
				// again.
				for (SearchCriteria searchCriteria : mSearchCriterias) {
					if (searchCriteria.positions != null) {
						for (int i = 0; i < searchCriteria.positions.length; i++) {
							searchCriteria.positions[i] = 0;
						}
						
						// The subcategory options depend on the category, so they are cleared and
						// the row is disabled until a category is sent again.
						if (searchCriteria.no == 3) {
							searchCriteria.selectDatasList.get(0).clear();
							searchCriteria.setEnabled(false);
						}
					}
					searchCriteria.setText();
				}
			}
		});

		setupListeners();
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The tab menu is hidden while this screen is visible and shown again in onStop.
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

		// Runs on every resume so that loads that failed, or never started, are retried.
		requestListData();

	}
	
	/**
	 * Always reports the key as not handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		return ret;
	}
	/**
	 * Builds one load listener per criterion that has a url-backed model class; each listener
	 * writes only into its own criterion. Must run before requestListData, which passes these
	 * listeners to mClient.
	 */
	private void setupListeners() {
		for (final SearchCriteria searchCriteria : mSearchCriterias) {
			if (searchCriteria.pojoClass == TagsListModel.class) {
				searchCriteria.listener = new FailOverOnLoadListener<TagsListModel>(getActivity(), mClient) {
					@Override
					public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
						super.onFailAccess(url, message, httpResponseCode, isPostAccess);
						// Lets the wait loop in showDialogCheck stop, so the user gets the "no
						// data" toast instead of waiting forever.
						searchCriteria.loadFailed = true;
					}
					@Override
					public void onLoad(String url, TagsListModel model) {
						// call when succeed in loading data
						Log.d(TAG, "onLoad()");
						
						ArrayList<TagsListModel.TagsData> data = new ArrayList<TagsListModel.TagsData>();
						data.addAll(model.getData());
						// dataList gets an entry only on success, which marks the criterion as
						// loaded for requestListData and the wait loop.
						searchCriteria.dataList.add(data);
						
						// The title becomes option 0, so position 0 means "not selected"; an empty
						// response adds no options and the picker is not shown.
						if (data != null && data.size() > 0) {
							searchCriteria.addSelectData(searchCriteria.title, null);
						}
						
						for (TagsListModel.TagsData s : data) {
							searchCriteria.addSelectData(s.getName(), s.getPathname());
						}
					}
				};
			} else if (searchCriteria.pojoClass == TagsTreeModel.class) {
				searchCriteria.listener = new FailOverOnLoadListener<TagsTreeModel>(getActivity(), mClient) {
					@Override
					public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
						super.onFailAccess(url, message, httpResponseCode, isPostAccess);
						searchCriteria.loadFailed = true;
					}
					@Override
					public void onLoad(String url, TagsTreeModel model) {
						// call when succeed in loading data
						ArrayList<TagsListModel.TagsData> data = new ArrayList<TagsListModel.TagsData>();
						// Only the children of the tree root become options; each child's own
						// children are kept in dataList for the subcategory.
						data.addAll(model.getData().getChildren());
						searchCriteria.dataList.add(data);
						
						if (data != null && data.size() > 0) {
							searchCriteria.addSelectData(searchCriteria.title, null);
						}
						
						for (TagsListModel.TagsData s : data) {
							searchCriteria.addSelectData(s.getName(), s.getPathname());
						}
					}
				};
			} else if (searchCriteria.pojoClass == BrandListModel.class) {
				searchCriteria.listener = new FailOverOnLoadListener<BrandListModel>(getActivity(), mClient) {
					@Override
					public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
						super.onFailAccess(url, message, httpResponseCode, isPostAccess);
						searchCriteria.loadFailed = true;
					}
					@Override
					public void onLoad(String url, BrandListModel model) {
						// call when succeed in loading data
						Log.d(TAG, "onLoad()");
						
						ArrayList<BrandData> data = new ArrayList<BrandData>();
						data.addAll(model.getData());
						searchCriteria.dataList.add(data);

						if (data != null && data.size() > 0) {
							searchCriteria.addSelectData(searchCriteria.title, null);
						}

						for (BrandData s : data) {
							// Brands are matched by id, not by pathname.
							searchCriteria.addSelectData(s.getName(), s.getId());
						}
					}
				};
			}
		}
	}
	
	/**
	 * Starts a load for each criterion with a url and no loaded data; loadFailed is cleared first
	 * so the wait loop does not end early on an old failure.
	 */
	private void requestListData() {
		String url;
		
		for (SearchCriteria searchCriteria : mSearchCriterias) {
			if (searchCriteria.dataList.size() == 0 && searchCriteria.url != null) {
				url = searchCriteria.url;
				searchCriteria.loadFailed = false;
				mClient.requestFastGet(url, searchCriteria.pojoClass, searchCriteria.listener);
			}
		}
	}
	
	/**
	 * Waits off the main thread until the criterion's data is ready, then shows its picker on the
	 * main thread.
	 */
	public void showDialogCheck(final SearchCriteria searchCriteria) {
		new AsyncTask<Void, Void, SearchCriteria>() {
			ProgressDialog progressDialog;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The spinner appears only when a load is still needed; criteria backed by string
				// arrays open at once.
				if (searchCriteria.url != null && searchCriteria.selectDatasList.size() == 0) {
					progressDialog = new ProgressDialog(ItemSearchFragment.this.getActivity());
					progressDialog.setMessage(getActivity().getResources().getString(R.string.loading_label));
					progressDialog.setIndeterminate(true);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					
					final AsyncTask<Void, Void, SearchCriteria> task = this;
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}
							
							// Cancelling makes doInBackground return null, so onPostExecute skips
							// the dialog.
							task.cancel(true);
						}
					});
					progressDialog.show();
				}
			}

			@Override
			protected SearchCriteria doInBackground(Void... params) {
				// Waits until the load listener has stored a result, checking every 100 ms.
				// Criteria without a url skip the wait. Cancelling from the progress dialog ends
				// the loop with null, so no picker is shown.
				while (searchCriteria.url != null && searchCriteria.selectDatasList.size() == 0
						&& searchCriteria.dataList.size() == 0 && !searchCriteria.loadFailed) {
					if (isCancelled()) {
						return null;
					}
					try {
						// 取得完了を待つ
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
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				// A failed load still reaches showDialog, which then shows the "no data" toast
				// because the option list is empty.
				if (result != null) {
					showDialog(result);
				}
			}
			
			@Override
			protected void onCancelled() {
				super.onCancelled();
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
			
		}.execute();
	}

	/**
	 * Fills one picker column per option list, starts it at the saved positions and stores the
	 * choice back only when the send button is pressed.
	 */
	public void showDialog(final SearchCriteria searchCriteria) {
		AlertDialog.Builder ab = new AlertDialog.Builder(ItemSearchFragment.this.getActivity());
		
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup dialogView = (ViewGroup)inflater.inflate(R.layout.dialog_search, null);
		ab.setView(dialogView);
		//送信(SEND)ボタンの表示とリスナ設定
		ab.setPositiveButton(R.string.search_send,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						boolean retry = false;
						// The criterion takes over the picker's position array, so isSelected and
						// getParamKeyword see the new choice.
						searchCriteria.positions = mPositions;
						searchCriteria.setText();
						
						// Sending a category rebuilds the subcategory options from the chosen
						// node's children.
						if (searchCriteria.no == 2) {
							SearchCriteria mainCategory = mSearchCriterias.get(2);
							SearchCriteria subCategory = mSearchCriterias.get(3);
							
							subCategory.selectDatasList.clear();
							subCategory.positions = null;
							List<TagsListModel.TagsData> models = mainCategory.dataList.get(0);
							// Option 0 is the title, so position 2 is node index 1 of the loaded
							// list; choosing the title leaves the subcategory empty and keeps its
							// last enabled state.
							if (mPositions != null && mPositions[0] > 0) {
								List<TagsListModel.TagsData> children = models.get(mPositions[0]-1).getChildren();
								if (children != null && children.size() > 0) {
									subCategory.setEnabled(true);
									subCategory.addSelectData(subCategory.title, null);
									for (TagsListModel.TagsData data : children) {
										subCategory.addSelectData(data.getName(), data.getPathname());
									}
								} else {
									subCategory.setEnabled(false);
								}
							}
							subCategory.setText();
						}
						
						// Example: from position 3 and to position 2 fail, and so does 3 with 3; a
						// "to" position of 0 is never checked.
						if (searchCriteria.no == 5 && mPositions[0] >= mPositions[1] && mPositions[1] != 0) {
							// show error message
							MessageDialog.showMessage(getFragmentManager(), getString(R.string.error_search_price));
							retry = true;
						}
						
						if (mAlertDialog != null) {
							mAlertDialog.dismiss();
						}
						
						// The dialog opens again for the same criterion so the user can correct
						// the range.
						if (retry) {
							showDialog(searchCriteria);
						}
						
					}
				});
		//キャンセル(Cancel)ボタンの表示とリスナ設定
		ab.setNegativeButton(R.string.search_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mAlertDialog != null) {
							mAlertDialog.dismiss();
						}
					}
				});
		
		ChoicesDrumPicker choicesDrumPicker = (ChoicesDrumPicker) dialogView.findViewById(R.id.dialog_choices_drum_picker);
		choicesDrumPicker.setTextFontSize(14);
		List<String> choices = new ArrayList<String>();
		
		// The same choices list is cleared and refilled for each column, so after the loop it
		// holds only the last column's names.
		for (List<SearchCriteria.SelectData> datas : searchCriteria.selectDatasList) {
			choices.clear();
			for (SearchCriteria.SelectData search : datas) {
				choices.add(search.name);
			}
			choicesDrumPicker.setDataList(choices);
		}
		
		choicesDrumPicker.creat();
		
		// start from this criteria's current positions, not those of a previous dialog
		mPositions = searchCriteria.positions != null ? searchCriteria.positions.clone() : null;
		
		// positions is non-null here, since isSelected is false for a null array.
		if (searchCriteria.isSelected()) {
			for (int i = 0; i < searchCriteria.positions.length; i++) {
				choicesDrumPicker.setChoice(searchCriteria.positions[i], i);
			}
		}
		
		// Every picker change replaces mPositions, so cancelling leaves the criterion's positions
		// untouched.
		choicesDrumPicker.setOnChoiceChangedListener(new ChoicesDrumPicker.onChoiceChangedListener() {
			@Override
			public void onSelectChanged(String[] values, int[] pos) {
				mPositions = pos;
			}
		});
		
		// An empty last column, for example after a failed load, gives a toast instead of a
		// dialog.
		if (choices.size() > 0) {
			
		  mAlertDialog = ab.create();
		  mAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		  mAlertDialog.setCancelable(false);
		  mAlertDialog.show();
		} else {
			Toast.makeText(getActivity(), "データが取得出来ませんでした。", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * One search condition: where its options come from, the option lists shown as picker columns,
	 * and the positions the user chose.
	 */
	public static class SearchCriteria {
		public int no;
		public TextView textView;
		public ViewGroup view;
		public String title;
		public String url;
		public String param;
		public Class pojoClass;
		public FailOverOnLoadListener listener;
		/**
		 * Raw model lists from each successful load; only index 0 is read, by the category step in
		 * showDialog.
		 */
		public ArrayList<List> dataList;
		/**
		 * One list of options per picker column; positions holds one index per column.
		 */
		public ArrayList<List<SelectData>> selectDatasList;
		/**
		 * Separators between columns, used in the row label and in the query value respectively.
		 */
		public String connectName = "";
		public String connectKeyword = ",";
		public boolean enabled;
		/**
		 * Chosen index per column; index 0 is the title or first table entry, so all zeros means
		 * nothing chosen.
		 */
		public int[] positions;
		/**
		 * Set by a failed load and cleared before each new request.
		 */
		public boolean loadFailed;
		
		/**
		 * A criterion with a url starts enabled; without one it stays disabled until options are
		 * added.
		 */
		public SearchCriteria(int no, String title, String url, String param, Class pojoClass) {
			this.no = no;
			this.title = title;
			this.url = url;
			this.param = param;
			this.pojoClass = pojoClass;
			this.dataList = new ArrayList<List>();
			this.selectDatasList = new ArrayList<List<SelectData>>();
			if (url != null) {
				this.enabled = true;
			} else {
				this.enabled = false;
			}
		}
		
		/**
		 * Shows the chosen option names joined by connectName, or the title when the criterion is
		 * disabled or unselected.
		 */
		public void setText() {
			if (textView != null) {
				if (isEnabled()) {
					if (isSelected()) {
						StringBuffer sb = new StringBuffer();
						for (int i = 0;i < (selectDatasList.size()); i++) {
							if (sb.length() > 0) {
								sb.append(connectName);
							}
							sb.append(selectDatasList.get(i).get(positions[i]).name);
						}
						textView.setText(sb.toString());
					} else {
						textView.setText(title);
					}
				} else {
					textView.setText(title);
				}
			}
		}
		
		/**
		 * Returns param followed by the chosen keywords joined by connectKeyword, or "" when
		 * nothing is selected; the chosen entries must not be the null-keyword title entries.
		 */
		public String getParamKeyword() {
			String ret = "";
			if (isSelected()) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0;i < (selectDatasList.size()); i++) {
					if (sb.length() > 0) {
						sb.append(connectKeyword);
					}
					sb.append(selectDatasList.get(i).get(positions[i]).keyword);
				}
				if (param != null) {
					sb.insert(0, param);
				}
				ret = sb.toString();
			}
			return ret;
		}
		
		public class SelectData {
			public String name;
			public String keyword;
			public SelectData(String name, String keyword) {
				this.name = name;
				this.keyword = keyword;
			}
		}

		/**
		 * The first call creates column 0 and a one-slot positions array; later calls add to the
		 * last column. The criterion and its row are enabled.
		 */
		public void addSelectData(String name, String keyword) {
			if (selectDatasList.size() == 0) {
				selectDatasList.add(new ArrayList<SelectData>());
				positions = new int[selectDatasList.size()];
				positions[0] = 0;
			}
			
			selectDatasList.get(selectDatasList.size() - 1).add(new SelectData(name, keyword));
			setEnabled(true);
		}

		/**
		 * Adds a whole column from parallel arrays, stopping at the shorter array.
		 */
		public void addSelectData(String[] name, String[] keyword) {
			ArrayList<SelectData> list = new ArrayList<SelectData>();
			for (int i = 0; i < name.length && i < keyword.length; i++) {
				list.add(new SelectData(name[i], keyword[i]));
			}
			selectDatasList.add(list);
			// All positions go back to 0, so earlier columns lose their choice.
			positions = new int[selectDatasList.size()];
			positions[0] = 0;
			
			setEnabled(true);
		}
		
		public boolean isEnabled() {
			return enabled;
		}
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
			if (view != null) {
				view.setEnabled(enabled);
			}
		}
		
		/**
		 * Example: positions {0, 3} sum to 3 and count as selected; {0, 0} do not.
		 */
		public boolean isSelected() {
			boolean ret = false;
			int value = 0;
			
			if (positions != null) {
				for (int i : positions) {
					value += i;
				}
				
				if (value != 0) {
					ret = true;
				}
			}
			return ret;
		}
	}
}
