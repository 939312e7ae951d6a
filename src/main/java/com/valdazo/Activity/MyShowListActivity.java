/*
 * Lists the user's media posts from the server's ushow endpoint in a pull-to-refresh list, and
 * lets the user edit a post's description, delete a post, or upload a new photo, video or audio
 * file. getContent fetches one page, and showData parses it into mData, the row maps MyAdapter
 * draws. It also fills tutorShowBeans, the index-aligned list handed to the viewer screen, and
 * decides whether pulling up for more stays enabled. Edit, delete and upload each post a command
 * to the same endpoint, showing m_pProgressView until the reply. A resultId of "0" in the reply
 * counts as success. The camera path needs doTakePhoto to store mFilePath before onGetPhoto reads
 * it.
 */
package com.valdazo.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.valdazo.Activity.ActionSheet.ActionSheetListener;
import com.valdazo.common.Define;
import com.valdazo.common.Define.LoadType;
import com.valdazo.common.Helper;
import com.valdazo.common.ProgressView;
import com.valdazo.common.ProgressView.OnCancelListener;
import com.valdazo.common.TutorShowBean;
import com.valdazo.common.UiCommon;
import com.valdazo.common.UploadUtil;
import com.valdazo.util.PermissionUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyShowListActivity extends FragmentActivityBase implements
		OnClickListener, ActionSheetListener {
	private PullToRefreshListView mPullRefreshListView;
	private ListView mActualListView;

	MyAdapter adapter;
	/**
	 * One map per row, keyed by the JSON field names; MyAdapter, the click handlers and the
	 * context menu all index into it by list position.
	 */
	private List<Map<String, Object>> mData;

	public static void main(String[] args) {

	}

	@Override
	public void retry() {
		// Reloads from page one; reached from the retry view that onFailure shows when an Init
		// load fails.
		getContent(LoadType.Init);
	}

	/**
	 * Upload size limit in bytes, from the list reply's maxShowVideoLength; while it is 0, before
	 * any list has loaded, uploadPhoto skips the size check.
	 */
	protected int mMaxTutorShowVideoLength = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myshowlist);
		// Must run before the adapter is attached, because it assigns mActualListView.
		initPullToRefresh();

		adapter = new MyAdapter(this);
		mData = new ArrayList<Map<String, Object>>();
		mActualListView.setAdapter(adapter);

		getContent(LoadType.Init);
		initPhoto();
	}

	private String TAG = "MyTutorShowListActivity";
	private boolean mFromPush = false;

	private boolean fromPush() {
		boolean ret = false;
		MyApplication app = MyApplication.getInstance();

		// The bundle is cleared once read, so a push flag triggers at most one refresh.
		Bundle bundlePush = app.getBundle();
		if (bundlePush != null) {
			app.setBundle(null);
			boolean fromPush = bundlePush.getBoolean("fromPush");
			if (true == fromPush) {
				ret = true;
			}
		}

		return ret;
	}

	@Override
	public void onResume() {
		mFromPush = fromPush();
		// On a later resume after a push, any refresh in progress is ended and the list is shown
		// refreshing again; the first appearance skips this because onCreate already loads.
		if (!mFirstAppear && mFromPush) {
			mFromPush = false;
			mPullRefreshListView.onRefreshComplete();
			mPullRefreshListView.setRefreshing(true);
		}
		super.onResume();
	}

	private void enablePullFromEnd() {
		// BOTH allows pulling up at the end to load the next page as well as pulling down to
		// refresh.
		mPullRefreshListView.setMode(Mode.BOTH);
	}

	private void disablePullFromEnd() {
		mPullRefreshListView.setMode(Mode.PULL_FROM_START);
	}

	private void initPullToRefresh() {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.lListView);
		mActualListView = mPullRefreshListView.getRefreshableView();
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getContent(LoadType.PULL_TO_REFRESH);
						// Re-enables load-more after a refresh; showData turns it off again if
						// every record is already loaded.
						enablePullFromEnd();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getContent(LoadType.PULL_TO_LOADMORE);
					}
				});

		mPullRefreshListView
				.setOnPullEventListener(new OnPullEventListener<ListView>() {
					@Override
					public void onPullEvent(
							PullToRefreshBase<ListView> refreshView,
							State state, Mode direction) {
						// The last-updated text is set only while the user is still pulling, so it
						// shows before the release.
						if (state == State.PULL_TO_REFRESH) {
							mPullRefreshListView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(
											getReadableLastUpdatedTime());
						}

						// One loading layout serves both ends, so its pull label is swapped to
						// match the direction of the current pull.
						if (Mode.PULL_FROM_END == direction) {
							String tip = getResources().getString(
									R.string.pulluptorefresh);
							mPullRefreshListView.getLoadingLayoutProxy()
									.setPullLabel(tip);
						} else if (Mode.PULL_FROM_START == direction) {
							String tip = getResources().getString(
									R.string.pulldowntorefresh);
							mPullRefreshListView.getLoadingLayoutProxy()
									.setPullLabel(tip);
						}
					}
				});
	}

	private void getContent(final LoadType type) {
		String url = "https://%s/http/ushow?command=%s&page=%d";

		SharedPreferences sp = getSharedPreferences("SETTINGInfos",
				Context.MODE_PRIVATE);

		// Init clears rows at once; a pull-to-refresh keeps the old rows until onSuccess clears
		// them, so the list is not empty while loading.
		switch (type) {
		case Init:
			mData.clear();
			break;
		}

		// Init and refresh always ask for page 1; load-more asks for currPageIndex, which a
		// successful load leaves pointing at the next page (after the first page it is 2, so
		// load-more requests page 2, then 3).
		int pageIndex = 1;
		if (LoadType.PULL_TO_REFRESH == type || LoadType.Init == type) {
			currPageIndex = 1;
			pageIndex = 1;
		} else if (LoadType.PULL_TO_LOADMORE == type) {
			pageIndex = currPageIndex;
		}
		url = String.format(url, super.getHostIp(), "list", pageIndex);
		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		super.addAuthPara(params);
		// Sent with every list request; its value 1 is fixed here.
		params.put("GetAllMediumType", 1);
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				// called before request is started
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String text = new String(response);
				mPullRefreshListView.onRefreshComplete();
				findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
				hideIndicator();
				// Advances to the next page; for Init and refresh, showData then resets the
				// counter to 2 anyway.
				currPageIndex++;

				if (LoadType.PULL_TO_REFRESH == type
						|| LoadType.Init == type) {
					mData.clear();
				}

				setLastUpdateTime();
				showData(text, type);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				// Refresh and load-more keep the existing rows, so they only show a dialog; an
				// Init failure has nothing to show and gets the retry view instead.
				if (LoadType.PULL_TO_REFRESH == type) {
					showErrorTipDialog(R.string.error_network_problem);
				} else if (LoadType.PULL_TO_LOADMORE != type) {
					showErrorWithRetry();
				} else if (LoadType.PULL_TO_LOADMORE == type) {
					showErrorTipDialog(R.string.error_network_problem);
				}

				// we should hide UI experience as soon as possible, and wait
				// for
				// user next to operate.
				mPullRefreshListView.onRefreshComplete();
			}

			@Override
			public void onRetry(int retryNo) {
				// called when request is retried
			}
		});

	}

	private List<TutorShowBean> tutorShowBeans;

	@Override
	protected void showData(String string, LoadType type) {
		int currItemCount = 0;
		int totalCount = 0;
		int newRecordCount = 0;

		// tutorShowBeans is rebuilt for a fresh load and appended to on load-more, mirroring how
		// mData is cleared or extended, so both lists keep the same indices.
		if (LoadType.PULL_TO_LOADMORE != type) {
			tutorShowBeans = new ArrayList<TutorShowBean>();
			currPageIndex = 2; // the first page is shown, the second comes next
		}

		try {
			JSONObject result = new JSONObject(string);
			JSONArray messages = (JSONArray) result.get("list");

			// totalCount is the server's count of all records, not just this page; it drives the
			// title and whether load-more stays enabled.
			totalCount = Integer.parseInt(result.getString("totalCount"));
			mMaxTutorShowVideoLength = Integer.parseInt(result
					.getString("maxShowVideoLength"));

			currItemCount = messages.length();

			for (int i = 0; i < currItemCount; i++) {
				JSONObject item = (JSONObject) messages.opt(i);

				String id = Helper.checkStringNull(item.getString("id"));
				String description = "";
				String urlThumbnail = "";
				String mediumTypeId = Helper.checkStringNull(item
						.getString("mediumTypeId"));

				int nMeduimTypeId = Integer.parseInt(mediumTypeId);
				// Only photo, audio and video types get a thumbnail URL; any other type keeps an
				// empty string, which getView treats as "no image".
				if (Define.MeduimType.Photo.getCode() == nMeduimTypeId) { // 图片显示缩略图
					urlThumbnail = item.getString("urlThumbnail");
				} else if (Define.MeduimType.Audio.getCode() == nMeduimTypeId) { // 音频显示缩略图
					urlThumbnail = item.getString("urlThumbnail");
				} else if (Define.MeduimType.Vidoe.getCode() == nMeduimTypeId) { // 视屏显示缩略图
					urlThumbnail = item.getString("urlThumbnail");
				}

				description = Helper.checkStringNull(item
						.getString("description"));
				String publishedOn = Helper.checkStringNull(item
						.getString("publishedOn"));
				String url = Helper.checkStringNull(item.getString("url"));
				String urlThumbnailWithoutPlay = Helper.checkStringNull(item
						.getString("urlThumbnailWithoutPlay"));
				String status = Helper.checkStringNull(item.getString("status"));

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", id);
				map.put("mediumTypeId", mediumTypeId);
				map.put("description", description);
				map.put("publishedOn", publishedOn);
				map.put("urlThumbnail", urlThumbnail);
				map.put("urlThumbnailWithoutPlay", urlThumbnailWithoutPlay);
				map.put("status", status);
				map.put("url", url);

				tutorShowBeans.add(new TutorShowBean(id, Integer
						.parseInt(mediumTypeId)));

				mData.add(map);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		ListView listView = mActualListView;

		adapter.notifyDataSetChanged();
		int loadedCount = mData.size();
		// Scrolls to the first row of the new page: with 20 rows loaded after a page of 10,
		// selection goes to 20 - 10 = 10; on a fresh load it is 0.
		listView.setSelection(loadedCount - currItemCount);

		showTotalCount(totalCount, newRecordCount, currItemCount, type);

		// Load-more stays on while fewer rows are loaded than the server reports, e.g. 20 of 25;
		// once all are loaded it is turned off.
		if (totalCount > 0) {
			if (totalCount > loadedCount) {
				enablePullFromEnd();
			} else {
				disablePullFromEnd();

				// currPageIndex above 2 means at least one load-more has succeeded, so "no more"
				// is shown only after the user paged, not on the first page.
				if (currPageIndex > 2) {
					showNoMore();
				}
			}
		} else {
			disablePullFromEnd();

			if (currPageIndex > 2) {
				showNoMore();
			}
		}

		// 弹出操作菜单
		mActualListView
				.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenuInfo menuInfo) {
						menu.setHeaderTitle(R.string.operation);
						// Item id 2 is the delete entry that onContextItemSelected matches.
						menu.add(0, 2, 1, R.string.delete);
					}
				});
		mActualListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The menu choice is handled only after this handler returns, so longClickPosition
				// is set before onContextItemSelected reads it.
				mActualListView.showContextMenu();
				// The list position is reduced by one before it is used as an mData index.
				longClickPosition = position - 1;
				return true;
			}
		});
	}

	protected int longClickPosition = 0;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Reads the post id of the row last long-pressed.
		String threadId = (String) mData.get(longClickPosition).get("id");

		switch (item.getItemId()) {
		case 2: // 删除晒单
			deleteShow(threadId);
			break;
		}

		return super.onContextItemSelected(item);
	}

	private void showTotalCount(int totalCount, int newRecordCount,
			int currItemCount, LoadType type) {
		if (totalCount > 0 && LoadType.PULL_TO_REFRESH != type) {
			String tip = getResources().getString(R.string.orderordersearched);
			tip = String.format(tip, totalCount);
		}

		// Title becomes the section name with the total in brackets, e.g. a total of 7 appends
		// "(7)".
		String tutorShow = getResources().getString(R.string.serviceshow);
		String count = "(%d)";
		count = String.format(count, totalCount);
		tutorShow = tutorShow + count;
		setCustomTitle(tutorShow);
	}

	/**
	 * Adapter backed by mData; rows read their text and thumbnail from the row map at the same
	 * position.
	 */
	public class MyAdapter extends BaseAdapter {
		Context mContext;
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mContext = context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the row map; callers here use mData
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// 自定义视图

			ViewHolder holder = null;
			// 获得myListItemView里的元素。
			if (convertView == null) {
				holder = new ViewHolder();
				// 导入一个新的布局给convertView，也就是说这个convertView就是整个条目的布局
				convertView = mInflater
						.inflate(R.layout.myshowlistitem, null);
				holder.description = (TextView) convertView
						.findViewById(R.id.description);
				holder.publishedOn = (TextView) convertView
						.findViewById(R.id.publishedOn);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.photo = (ImageView) convertView.findViewById(R.id.photo);
				holder.buttonGoPay = (Button) convertView
						.findViewById(R.id.gopay);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.description.setText((String) mData.get(position).get(
					"description"));
			holder.publishedOn.setText((String) mData.get(position).get(
					"publishedOn"));
			holder.status.setText((String) mData.get(position).get("status"));
			// Both the photo and the description button carry their row position as a string tag,
			// which onClick parses back to index mData.
			holder.photo.setTag(String.valueOf(position));
			holder.photo.setOnClickListener(MyShowListActivity.this);

			Map<String, Object> map = mData.get(position);
			String mediumTypeId = (String) map.get("mediumTypeId");
			String urlThumbnail = "";
			int nMeduimTypeId = Integer.parseInt(Helper
					.checkStringNull(mediumTypeId));

			if (Define.MeduimType.Photo.getCode() == nMeduimTypeId) { // 图片显示缩略图
				urlThumbnail = (String) map.get("urlThumbnail");
			} else if (Define.MeduimType.Audio.getCode() == nMeduimTypeId) { // 音频显示缩略图
				urlThumbnail = (String) map.get("urlThumbnail");
			} else if (Define.MeduimType.Vidoe.getCode() == nMeduimTypeId) { // 视屏
				// 显示缩略图
				urlThumbnail = (String) map.get("urlThumbnail");
			}

			if (!urlThumbnail.equals("")) {
				Picasso.with(mContext).load(urlThumbnail).into(holder.photo);
			}

			holder.buttonGoPay.setTag(String.valueOf(position));
			holder.buttonGoPay.setOnClickListener(MyShowListActivity.this);
			return convertView;
		}
	}

	/**
	 * Holds the row's child views so recycled rows skip repeated findViewById calls.
	 */
	public final class ViewHolder {
		public TextView description;
		public TextView publishedOn;
		public TextView status;
		public ImageView photo;
		public Button buttonGoPay;
	}

	@Override
	public void onClick(View v) {
		Bundle bundle = null;
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		//设置描述
		case R.id.gopay:
			// The tag holds the row position, set in getView; the post's id and current
			// description are read from that row.
			String strPosition = (String) v.getTag();
			String id = (String) mData.get(Integer.parseInt(strPosition)).get(
					"id");
			String oldValue = (String) mData.get(Integer.parseInt(strPosition))
					.get("description");
			// The post id is passed as the dialog tag, and onEditPositiveButtonClicked returns it
			// to modifyDesc.
			int tag = Integer.parseInt(id);
			int maxLen = 100;
			showEditDialog(this,
					(String) getResources().getText(R.string.inputdescription),
					oldValue, maxLen, tag);
			break;
		case R.id.photo:
			strPosition = (String) v.getTag();
			int position = Integer.parseInt(strPosition);

			Intent tutorShowIntent = new Intent(this, TutorShowActivity.class);
			bundle = new Bundle();
			// Passes every loaded post plus the tapped position; this works because tutorShowBeans
			// shares mData's indices.
			bundle.putSerializable("tutorShowBeans",
					 (Serializable)tutorShowBeans);
			bundle.putString("action", "u");
			tutorShowIntent.putExtras(bundle);
			tutorShowIntent.putExtra("currentItem", position);
			startActivity(tutorShowIntent);
			break;
		}
	}

	@Override
	protected void onEditPositiveButtonClicked(int tag, String returnValue) {
		// tag is the post id set in onClick, and returnValue is the edited text.
		modifyDesc(tag, returnValue);
	}

	private void openPhoto(String urlLargePhotoFinal) {
		Intent intent = new Intent(this, PhotoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("url", urlLargePhotoFinal);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_TAKE_PHOTO:
		case REQUEST_CODE_FROM_GALLARY:
		case REQUEST_CODE_FROM_AUDIO:
		case REQUEST_CODE_FROM_VIDEO:
			// Only RESULT_OK is passed on for the four media request codes; a cancelled pick is
			// dropped. Other request codes go to the base class.
			switch (resultCode) {
			case RESULT_OK:
				onGetPhoto(requestCode, resultCode, data);
				break;
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void modifyDesc(final int id, String description) {
		String url = "https://%s/http/ushow?command=%s";
		url = String.format(url, super.getHostIp(), "update");
		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		super.addAuthPara(params);
		params.put("id", String.valueOf(id));
		params.put("description", description);

		showProgress(getResources().getString(R.string.submitting));
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {

				if (m_pProgressView != null) {
					m_pProgressView.dismiss();
				}

				String text = new String(response);
				try {
					JSONObject result = new JSONObject(text);
					String resultId = result.getString("resultId");
					String resultDesc = "";

					// "0" marks success: resultDesc is shown as a tip; any other id shows
					// resultDesc in a toast at the top of the screen.
					if ("0".equals(resultId)) {
						resultDesc = result.getString("resultDesc");
						showTip(resultDesc);
					} else {
						resultDesc = result.getString("resultDesc");
						Toast toast = Toast.makeText(
								getApplicationContext(),
								resultDesc,
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				if (m_pProgressView != null) {
					m_pProgressView.dismiss();
				}

				showErrorTipDialog(R.string.error_network_problem);
			}
		});
	}

	private void deleteShow(String showId) {
		String url = "https://%s/http/ushow?command=%s";
		url = String.format(url, super.getHostIp(), "delete");
		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		super.addAuthPara(params);
		params.put("id", showId);

		showProgress(getResources().getString(R.string.submitting));
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				if (m_pProgressView != null) {
					m_pProgressView.dismiss();
				}

				String text = new String(response);
				try {
					JSONObject result = new JSONObject(text);
					String resultId = result.getString("resultId");
					String resultDesc = "";

					// On success the reply body itself is fed to showData as a fresh Init load,
					// replacing all rows with whatever list it contains.
					if ("0".equals(resultId)) {
						resultDesc = result.getString("resultDesc");
						showTip(resultDesc);
						mData.clear();
						showData(text, LoadType.Init);
					} else {
						resultDesc = result.getString("resultDesc");
						Toast toast = Toast.makeText(
								getApplicationContext(),
								resultDesc,
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				if (m_pProgressView != null) {
					m_pProgressView.dismiss();
				}

				showErrorTipDialog(R.string.error_network_problem);
			}
		});
	}

	public ProgressView m_pProgressView;

	@Override
	protected void showProgress(String msg) {
		// Each call replaces the stored reference, and the request callbacks dismiss whichever
		// view was shown last.
		m_pProgressView = new ProgressView(this, msg);
		m_pProgressView.setOnCancelListener(new OnCancelListener() {
			public void onCancel(ProgressView progressView) {
				Log.i("progress", "cancel");
			}
		});
		m_pProgressView.show();
	}

	protected void initPhoto() {
		ImageView show = (ImageView) findViewById(R.id.addshow);
		show.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showActionSheet();
				setTheme(R.style.ActionSheetStyleiOS7);
			}
		});
	}

	protected void showActionSheet() {
		String fromGallary = getResources().getString(R.string.fromgallary);
		String selectVideo = getResources().getString(R.string.video);
		String selectAudio = getResources().getString(R.string.audio);
		String takePhoto = getResources().getString(R.string.takephoto);
		String cancel = getResources().getString(R.string.cancel);

		// Button order fixes the indices onOtherButtonClick receives: 0 gallery, 1 video, 2 audio,
		// 3 camera.
		ActionSheet.createBuilder(this, getSupportFragmentManager())
				.setCancelButtonTitle(cancel)
				.setOtherButtonTitles(fromGallary, selectVideo, selectAudio,
						takePhoto).setCancelableOnTouchOutside(true)
				.setListener(this).show();
	}

	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancle) {

	}

	private int mActionSheetSelectIndex;

	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {

		// Remembered so that the request code 16 permission callback can open the same picker once
		// access is granted.
		mActionSheetSelectIndex = index;
		// The three pickers need storage access only; the camera (index 3) also needs the camera
		// permission and uses request code 17.
		if (index == 0 || 1 == index || 2 == index) {
			if (!PermissionUtils.hasSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				PermissionUtils.requestPermission(
						this,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE },
						16);

				return;
			}

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);

			int requestCode = 0;
			if (index == 0) { // 相册
				intent.setType("image/*");
				requestCode = REQUEST_CODE_FROM_GALLARY;
			} else if (1 == index) { // 视频
				intent.setType("video/*");
				requestCode = REQUEST_CODE_FROM_VIDEO;
			} else if (2 == index) { // 音频
				intent.setType("audio/*");
				requestCode = REQUEST_CODE_FROM_AUDIO;
			}
			// The request code tells onActivityResult which picker returned.
			startActivityForResult(intent, requestCode);
		} else if (3 == index) {

			if (PermissionUtils
					.hasSelfPermission(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)
					&& PermissionUtils.hasSelfPermission(this,
							Manifest.permission.CAMERA)) {
				doTakePhoto();
			} else {
				PermissionUtils.requestPermission(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.CAMERA },
						17);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
		case 17:
			// Code 17 asks for storage and camera in that order, so both results must be granted
			// before the camera opens.
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				doTakePhoto();

			} else {
				// When both permissions would show a rationale, one tip is used; otherwise the
				// other tip is shown.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
						&& ActivityCompat.shouldShowRequestPermissionRationale(
								this, Manifest.permission.CAMERA)) {
					Toast.makeText(this,
							getString(R.string.refuse_space_carame_permission_tips),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this,
							getString(R.string.space_carame_permission_tips),
							Toast.LENGTH_SHORT).show();
				}
			}

			break;

		// Code 16 came from a picker choice; on grant it rebuilds the same picker intent from
		// mActionSheetSelectIndex.
		case 16:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_GET_CONTENT);

				int activityRequestCode = 0;
				if (mActionSheetSelectIndex == 0) { // 相册
					intent.setType("image/*");
					activityRequestCode = REQUEST_CODE_FROM_GALLARY;
				} else if (1 == mActionSheetSelectIndex) { // 视频
					intent.setType("video/*");
					activityRequestCode = REQUEST_CODE_FROM_VIDEO;
				} else if (2 == mActionSheetSelectIndex) { // 音频
					intent.setType("audio/*");
					activityRequestCode = REQUEST_CODE_FROM_AUDIO;
				}

				startActivityForResult(intent, activityRequestCode);
			} else {
				if (ActivityCompat
						.shouldShowRequestPermissionRationale(this,
								Manifest.permission.READ_EXTERNAL_STORAGE)
						&& ActivityCompat
								.shouldShowRequestPermissionRationale(this,
										Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					Toast.makeText(this,
							getString(R.string.refuse_space_permission_tips),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this,
							getString(R.string.space_permission_tips),
							Toast.LENGTH_SHORT).show();
				}
			}

			break;
		}

	}

	/**
	 * Request codes for startActivityForResult; onActivityResult and onGetPhoto match them.
	 */
	protected final static int REQUEST_CODE_TAKE_PHOTO = 3;
	protected final static int REQUEST_CODE_FROM_GALLARY = 4;
	protected final static int REQUEST_CODE_FROM_AUDIO = 5; // 音频文件
	protected final static int REQUEST_CODE_FROM_VIDEO = 6;

	protected void onGetPhoto(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_TAKE_PHOTO:
			if (Activity.RESULT_OK == resultCode) {
				// The camera writes to the path doTakePhoto chose before launching it, so the
				// result intent is not needed.
				String path = mFilePath;
				uploadPhoto(path);

			}
			break;
		case REQUEST_CODE_FROM_GALLARY:
		case REQUEST_CODE_FROM_AUDIO:
		case REQUEST_CODE_FROM_VIDEO:
			switch (resultCode) {
			case RESULT_OK:
				if (data == null) {
					return;
				}

				Uri pickedUri = data.getData();
				Bitmap pickImageBitmap = null;
				if (pickedUri != null) {
					// The bitmap decode, path lookup and upload share one try, so an exception
					// from any of them skips the upload.
					try {
						pickImageBitmap = MediaStore.Images.Media.getBitmap(
								getContentResolver(), pickedUri);
						String picturePath = UploadUtil.getPath(
								MyShowListActivity.this, pickedUri);
						uploadPhoto(picturePath);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Bundle extras = data.getExtras();
					if (extras != null) {
						pickImageBitmap = (Bitmap) extras
								.getParcelable("data");
					}
				}

				break;
			}
			break;
		default:
			break;
		}
	}

	private void onShowDeleted() {
		MyApplication.getInstance().setNeedRefreshMy(true);
		getContent(LoadType.Init);
	}

	private void uploadPhoto(String path) {
		String url = "https://%s/http/ushow?command=%s";
		url = String.format(url, super.getHostIp(), "add");
		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		super.addAuthPara(params);

		File file = new File(path);
		// A missing or empty file adds no Filedata part, and the request is still posted.
		if (file.exists() && file.length() > 0) {
			// Rejects files over the limit; the message shows it in whole megabytes by integer
			// division, e.g. 10485760 bytes shows as 10.
			if (mMaxTutorShowVideoLength > 0
					&& file.length() > mMaxTutorShowVideoLength) {
				String desc = getResources().getString(
						R.string.filesizecannotgreatthen);
				desc = String.format(desc,
						mMaxTutorShowVideoLength / 1024 / 1024);
				showTip(desc);
				return;
			}

			try {
				params.put("Filedata", file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return;
			}
		}

		showProgress(getResources().getString(R.string.submitting));
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {

				if (m_pProgressView != null) {
					m_pProgressView.dismiss();
				}

				String text = new String(response);
				try {
					JSONObject result = new JSONObject(text);
					String resultId = result.getString("resultId");
					String resultDesc = "";

					if ("0".equals(resultId)) {
						resultDesc = result.getString("resultDesc");
						showTip(resultDesc);
						mData.clear();
						showData(text, LoadType.Init);
					} else {
						resultDesc = result.getString("resultDesc");
						Toast toast = Toast.makeText(
								getApplicationContext(),
								resultDesc,
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				if (m_pProgressView != null) {
					m_pProgressView.dismiss();
				}

				showErrorTipDialog(R.string.error_network_problem);
			}

			@Override
			public void onRetry(int retryNo) {

			}
		});
	}

	private String mFilePath;

	private void doTakePhoto() {
		// Stored before the camera starts, because onGetPhoto uploads from this path when the
		// camera returns.
		mFilePath = Helper.getFileName();
		UiCommon.doTakePhoto(MyShowListActivity.this,
				REQUEST_CODE_TAKE_PHOTO, mFilePath);

	}
}
