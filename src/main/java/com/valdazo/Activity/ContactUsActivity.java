/*
 * Fetches the contact details over HTTPS, shows them and caches the raw reply. When the request
 * fails, the cached copy is shown instead, or an error with retry when nothing is cached.
 * getContent drives the flow, and showData parses the JSON into the text views, a phone list and a
 * bank list. The two adapters read mPhoneList and mBankData, which showData fills. retry re-runs
 * the same request, and tapping a phone row opens the dialer with that number.
 */
package com.valdazo.Activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valdazo.common.Helper;
import com.valdazo.db.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsActivity extends FragmentActivityBase {
	/**
	 * Rows for the phone list, each a map with one "itemvalue" entry. It stays null until showData
	 * runs, and MyAdapter reads it for both its count and its text.
	 */
	private List<Map<String, Object>> mPhoneList;
	/**
	 * Number of the last tapped phone row, read when the dial intent is built.
	 */
	private String itemValue;

    public static void main(String[] args) {
    }

    @Override
	public void retry() {
		getContent();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features such as hiding the title bar must be requested before setContentView, so
        // this call has to stay above it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contactus);

        super.initGesture();
        setCustomTitle(R.string.contactus_info);
        
        adapter = new MyAdapter(this);
        // The bank adapter, its list view and its data list are prepared before the request, so
        // showData can add rows and attach mAdapterBank when the reply arrives.
        mAdapterBank = new BankAdapter(this);
        listViewBank = (ListView) findViewById(R.id.banklist);
        mBankData = new ArrayList<Map<String, Object>>();
		getContent();
    }
    
    private void getContent() {
    	// The %s is filled with the host from getHostIp, and then the shared URL parameters are
    	// appended.
    	String url = "https://%s/http/contactus";
		url = String.format(url, super.getHostIp());
		url = super.appendCommonUrlPara(url);
		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);
    	RequestParams params = new RequestParams();
		// Unlike the district list request, this request carries the authentication parameters.
		super.addAuthPara(params);
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// The reply bytes are decoded with the platform default charset.
				String text = new String(response);
				ContactUsActivity.this.showData(text);

				findViewById(R.id.contactdata).setVisibility(View.VISIBLE);
				hideIndicator();

				// Only a successful reply refreshes the cache, so the failure path shows the last
				// good copy stored under the same "ContactUs" key.
				DbHelper.addCache(ContactUsActivity.this, "ContactUs", text);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				// Any failure, whatever its status, falls back to the cached reply; null means
				// nothing was ever cached.
				String content = DbHelper.getCache(ContactUsActivity.this, "ContactUs");
				if (content != null) {
					findViewById(R.id.contactdata).setVisibility(View.VISIBLE);
					hideIndicator();

					ContactUsActivity.this.showData(content);
				} else {
					showErrorWithRetry();
				}
			}
		});
    }

	private void showData(String string) {
		// This starts empty rather than null. If parsing throws before "phone" is read, the "null"
		// check below still passes, and the phone list is built from "" with no rows.
		String phone = "";
		try {
			JSONObject result = new JSONObject(string);
			String contactName = result.getString("contactName");
			// getString returns a JSON null as the text "null", so each field is compared to that
			// string. Views for skipped fields keep their layout text.
			if (!contactName.equals("null")) {
				 TextView textViewContactName = (TextView) findViewById(R.id.contactname);
				 textViewContactName.setText(contactName);
			}

			phone = result.getString("phone");
			String mobile = result.getString("mobile");
			if (!mobile.equals("null")) {
				TextView textViewMobile = (TextView) findViewById(R.id.mobile);
				textViewMobile.setText(mobile);
			}
			String email = result.getString("email");
			if (!email.equals("null")) {
				TextView textViewEmail = (TextView) findViewById(R.id.email);
				textViewEmail.setText(email);
			}
			String wechat = result.getString("weChat");
			if (!wechat.equals("null")) {
				TextView textViewWeChat = (TextView) findViewById(R.id.wechat);
				textViewWeChat.setText(wechat);
			}
			String qq = result.getString("qq");
			if (!qq.equals("null")) {
				TextView textViewQq = (TextView) findViewById(R.id.qq);
				textViewQq.setText(qq);
			}
			String whatsapp = result.getString("whatsapp");
			// WhatsApp and Facebook rows are hidden entirely when empty or null, while the other
			// fields only skip setting their text.
			if (!whatsapp.equals("null") && !whatsapp.equals("")) {
				TextView textViewWhatsapp = (TextView) findViewById(R.id.whatsapp);
				textViewWhatsapp.setText(whatsapp);
			} else {
				LinearLayout layoutWhatsappWrapper = (LinearLayout) findViewById(R.id.whatsappwrapper);
				layoutWhatsappWrapper.setVisibility(View.GONE);
			}

			String facebook = result.getString("facebook");
			// This is final so the click listener below can capture it. The visible text comes
			// from "facebook" and the opened address from "facebookUrl", and both must be present
			// for the row to show.
			final String facebookUrl = result.getString("facebookUrl");
			if (!facebook.equals("null") && !facebook.equals("") &&
				!facebookUrl.equals("null") && !facebookUrl.equals("")) {
				TextView textViewFacebookUrl = (TextView) findViewById(R.id.facebook);
				super.setHtmlLink(textViewFacebookUrl, facebook);
				textViewFacebookUrl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openCommonUrl(facebookUrl);
					}
				});
			} else {
				LinearLayout layoutFacebookWrapper = (LinearLayout) findViewById(R.id.facebookwrapper);
				layoutFacebookWrapper.setVisibility(View.GONE);
			}

			// Each bank object becomes one map row appended to mBankData, which is not cleared
			// here.
			JSONArray items = result.getJSONArray("banks");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = (JSONObject) items.opt(i);
				String bankName = Helper.checkStringNull(item.getString("bankName"));
				String account = Helper.checkStringNull(item.getString("account"));
				String accountName = Helper.checkStringNull(item.getString("accountName"));
				String branchName = Helper.checkStringNull(item.getString("branchName"));
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("bankName", bankName);
				map.put("account", account);
				map.put("accountName", accountName);
				map.put("branchName", branchName);
				mBankData.add(map);
			}
		} catch (JSONException e1) {
			// A parse error is only logged. The phone and bank lists below are still set up with
			// whatever was read before it.
			e1.printStackTrace();
		}

		// When the server sends null, the phone list is hidden with INVISIBLE, which keeps its
		// space in the layout.
		if (!phone.equals("null")) {
			 ListView list = (ListView) findViewById(R.id.phonelist);
			 mPhoneList = getPhonesByList(phone);
			 MyAdapter adapter = new MyAdapter(this);
			 list.setAdapter(adapter);
			 Helper.setListViewHeightBasedOnChildren(list);
			 list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	itemValue = (String) mPhoneList.get(position)
							.get("itemvalue");
					// ACTION_DIAL opens the dialer with the number filled in; it does not place
					// the call.
					Intent myIntentDial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + itemValue));
					startActivity(myIntentDial);
				}
			});
		} else {
			 ListView list = (ListView) findViewById(R.id.phonelist);
			 list.setVisibility(View.INVISIBLE);
		}

		// The bank adapter is attached only after all bank rows have been parsed into mBankData.
		listViewBank.setAdapter(mAdapterBank);
		Helper.setListViewHeightBasedOnChildren(listViewBank);
	}

	/**
	 * Splits the phone field on single spaces and drops blank pieces. For example, "555 1234  777"
	 * splits into "555", "1234", "", "777" and yields three rows.
	 */
	private List<Map<String, Object>> getPhonesByList(String phones) {
		String[] phoneArray = phones.split(" ");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < phoneArray.length; i++) {
			if (!phoneArray[i].trim().equals("")) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("itemvalue", phoneArray[i].trim());
				list.add(map);
			}
		}
		return list;
	}
	
	/**
	 * Adapter for the phone list. Its rows come from the activity's mPhoneList, so that list must
	 * be set before the adapter is attached.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mPhoneList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the row map; the click handler reads
			// mPhoneList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated, with its TextView cached in a ViewHolder tag, only when there
			// is no convertView to reuse.
			ViewHolder holder = null;
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.phoneitem_contactus, null);
				holder.itemname = (TextView) convertView.findViewById(R.id.itemname);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			holder.itemname.setText((String) mPhoneList.get(position).get("itemvalue"));
			return convertView;
		}

	}

	public final class ViewHolder {
		public TextView itemname;
	}
	
	MyAdapter adapter;
	private List<Map<String, Object>> mBankData;
	private ListView listViewBank;
	BankAdapter mAdapterBank;
	/**
	 * Adapter for the bank list, reading mBankData by position. Each row shows the four fields
	 * that showData stored.
	 */
	public class BankAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public BankAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mBankData.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BankViewHolder holder = null;
			if (convertView == null) {

				holder = new BankViewHolder();
				convertView = mInflater.inflate(R.layout.banklistitem, null);
				holder.bankName = (TextView) convertView
						.findViewById(R.id.bankName);
				holder.account = (TextView) convertView
						.findViewById(R.id.account);
				holder.accountName = (TextView) convertView
						.findViewById(R.id.accountName);
				holder.branchName = (TextView) convertView
						.findViewById(R.id.branchName);
				convertView.setTag(holder);
			} else {

				holder = (BankViewHolder) convertView.getTag();
			}
			holder.bankName.setText((String) mBankData.get(position).get(
					"bankName"));

			holder.account.setText((String) mBankData.get(position).get(
					"account"));

			holder.accountName.setText((String) mBankData.get(position).get(
					"accountName"));

			holder.branchName.setText((String) mBankData.get(position).get(
					"branchName"));

			return convertView;
		}

	}

	/**
	 * Holds the cached views of one bank row, stored as the row view's tag.
	 */
	public final class BankViewHolder {
		public TextView bankName;
		public TextView account;
		public TextView accountName;
		public TextView branchName;
	}
}
