/*
 * Loads one seller's detail record from the server, fills the page's text views from it, and wires
 * clicks for the map, the photo and the contact-info link. It also hands share fields, phone
 * numbers and favourite state to the hosting SellerDetailsActivity, and records a browsing-history
 * entry. getContent sends an asynchronous GET with command 1. When resultId is "0", showData
 * renders the raw response and it is cached under the seller code. When the network call fails,
 * the cached copy is rendered if one exists; otherwise a retry view is shown. Loading runs once,
 * gated by the two init flags, and retry() reissues it.
 */
package com.valdazo.Fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.valdazo.Activity.FragmentActivityBase;
import com.valdazo.Activity.PhotoActivity;
import com.valdazo.Activity.R;
import com.valdazo.Activity.SellerDetailsActivity;
import com.valdazo.Activity.ShowMapActivity;
import com.valdazo.Activity.WebWrapperActivity;
import com.valdazo.base.BaseFragment;
import com.valdazo.common.Helper;
import com.valdazo.db.DbHelper;
import com.valdazo.ui.MyScrollView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/*******************************
* SellerDetailsMainFragment *
********************************/
public class SellerDetailsMainFragment extends BaseFragment {
	/**
	 * Its scroll changes are forwarded to the host activity; the listener is registered once, in
	 * initData.
	 */
	public com.valdazo.ui.MyScrollView msvDetail;
	/**
	 * Filled by showData and passed on to the activity through setData together with
	 * serviceMobile.
	 */
	private String servicePhone;
	private String serviceMobile;
	/**
	 * initData is called both from onActivityCreated and through the base class, so these two
	 * flags make the load run once, and only after the activity exists and the page is visible.
	 */
	private boolean mActivityCreate;
	private boolean mIsInitData;

	/**
	 * True only when the response's favoriteExists is exactly "1"; it is recomputed on every
	 * showData.
	 */
	boolean mFavoriteExists = false;

	@Override
	public View initView() {
		return mLayoutInflater.inflate(R.layout.sellerdetailsmain, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivityCreate = true;

		initData();
	}

	@Override
	public void initData() {
		super.initData();

		if(mActivityCreate && mIsVisibleToUser && !mIsInitData) {
			// Set before the request goes out, so a second initData call while the request is
			// pending does not send it again.
			mIsInitData = true;

			msvDetail = (MyScrollView)mRootView.findViewById(R.id.msv_detail);
			// The host must be a SellerDetailsActivity; any other activity makes this cast throw
			// ClassCastException.
			msvDetail.addOnScrollChangedListener((SellerDetailsActivity)getActivity());

			getContent();
		}
	}

	@Override
	protected void retry() {
		// The init flags are not reset; only the request is sent again.
		super.retry();

		getContent();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * findViewById returns null for an id missing from the layout, which makes setText throw; a
	 * view that is not a TextView fails the cast.
	 */
	protected void Show(int ctrlId, String text)
	{
		TextView stTemp = (TextView)mRootView.findViewById(ctrlId);
		stTemp.setText(text);
	}

	/**
	 * Called only when canViewContactInfo is true, so the link has no listener otherwise; the
	 * closure keeps the seller code for the click.
	 */
	private void initControls(final String sellerCode) {

		TextView textViewContactInfo = (TextView)mRootView.findViewById(R.id.viewcontactinfo);
		textViewContactInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewContactInfo(sellerCode);
			}
		});
	}

	private void viewContactInfo(String sellerCode) {
		Intent intent=new Intent(getActivity(),WebWrapperActivity.class);
		// Helper builds the page address from the seller code, and WebWrapperActivity receives it
		// under the "mUrl" extra.
		String url = Helper.getViewSellerContactInfoUrl(getActivity(),sellerCode);
		intent.putExtra("mUrl", url);
		startActivity(intent);
	}

	/**
	 * The coordinate string is passed to ShowMapActivity unchanged, along with the block name and
	 * title; showData calls this only when coordinates are present.
	 */
	protected void initViewMap(final String bLatLon, final String fastBlockName,final String publicTitle)
	{
		LinearLayout line=(LinearLayout)mRootView.findViewById(R.id.mapline);
		line.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(),ShowMapActivity.class);
				Bundle bundle=new Bundle();
				bundle.putString("bLatLon", bLatLon);
				bundle.putString("blockName", fastBlockName);
				bundle.putString("publicTitle", publicTitle);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	protected Drawable GetPhoto(String urlPhoto) {
		Drawable drawable = null;
		try {
			if (URLUtil.isHttpUrl(urlPhoto))
			{
				URL url =new URL(urlPhoto);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				drawable = Drawable.createFromStream(is, "src");
				is.close();
			}
			else
			{
				drawable = Drawable.createFromPath("");
			}          
		} catch (Exception e) {
			drawable = null;
		}

		return drawable;
	}

	/**
	 * A null ret does nothing. Each getString throws JSONException for a missing key, and that
	 * exception is caught below, so fields after the first missing key stay unfilled. For a JSON
	 * null value, org.json's getString returns the literal text "null".
	 */
	public void showData(String ret) {
		try {
			if(ret!=null){
				JSONObject obj=new JSONObject(ret);
				{
					//分享的信息
					String shareTitle = obj.getString("shareTitle");
					shareTitle = Helper.checkStringNull(shareTitle);
					// mActivity comes from BaseFragment; the share fields are stored on it for the
					// host's share action.
					mActivity.mShareTitle = shareTitle;

					String shareContent = obj.getString("shareContent");
					shareContent = Helper.checkStringNull(shareContent);
					mActivity.mShareContent = shareContent;

					String shareLogoUrl = obj.getString("shareLogoUrl");
					shareLogoUrl = Helper.checkStringNull(shareLogoUrl);
					mActivity.mShareLogoUrl = shareLogoUrl;

					String shareTargetUrl = obj.getString("shareTargetUrl");
					shareTargetUrl = Helper.checkStringNull(shareTargetUrl);
					mActivity.mShareTargetUrl = shareTargetUrl;
				}

				{
					String temp=obj.getString("servicePhone");
					servicePhone=Helper.checkStringNull(temp);
				}

				{
					String temp=obj.getString("serviceMobile");
					serviceMobile=Helper.checkStringNull(temp);
				}

				String sellerCode=obj.getString("sellerCode");
				sellerCode=Helper.checkStringNull(sellerCode);
				Show(R.id.sellercode, sellerCode);

				// The cast expects an int in the JSON. A string or a number too large for an int
				// throws ClassCastException, which the JSONException handler does not catch.
				Integer sellerId = (Integer)obj.get("sellerId");

				{
					String successCount=obj.getString("successCount");
					Show(R.id.successcount, Helper.checkStringNull(successCount));
				}

				{
					String positionName=obj.getString("positionName");
					Show(R.id.positionname, Helper.checkStringNull(positionName));
				}

				// The "contact" value becomes the title; it is reused for the map, the activity
				// data, the history entry and the custom title.
				String publicTitle=obj.getString("contact");
				publicTitle=Helper.checkStringNull(publicTitle);
				Show(R.id.publictitle, publicTitle);

				String fastBlockName=obj.getString("blockName");
				fastBlockName=Helper.checkStringNull(fastBlockName);
				Show(R.id.fastBlockName, fastBlockName);

				{
					String subjectName=obj.getString("subjectName");
					Show(R.id.subjectName, Helper.checkStringNull(subjectName));
				}

				{
					String salary=obj.getString("salary");
					Show(R.id.salary, Helper.checkStringNull(salary));
				}

				{
					String selfEvaluation=obj.getString("selfEvaluation");
					Show(R.id.selfevaluation, Helper.checkStringNull(selfEvaluation));
				}

				{
					String teachingAge=obj.getString("serviceAge");
					Show(R.id.teachingAge, Helper.checkStringNull(teachingAge));
				}

				{
					String teachingStyle=obj.getString("serviceStyleName");
					Show(R.id.teachingStyle, Helper.checkStringNull(teachingStyle));
				}

				{
					String teachingLanguages=obj.getString("goodAtLanguageName");
					Show(R.id.teachingLanguages, Helper.checkStringNull(teachingLanguages));
				}

				{
					String tagNames=obj.getString("tagNames");
					Show(R.id.tagNames, Helper.checkStringNull(tagNames));
				}

				{
					String sex=obj.getString("sex");
					Show(R.id.sex, Helper.checkStringNull(sex));
				}

				{
					String lastlogindate=obj.getString("lastLoginDate");
					Show(R.id.lastlogindate, Helper.checkStringNull(lastlogindate));
				}

				{
					String viewedCount=obj.getString("viewedCount");
					Show(R.id.viewedCount, Helper.checkStringNull(viewedCount));
				}

				{
					String birthyear=obj.getString("birthYear");
					Show(R.id.birthyear, Helper.checkStringNull(birthyear));
				}

				{
					String universityName=obj.getString("universityName");
					Show(R.id.universityName, Helper.checkStringNull(universityName));
				}

				{
					String recordName=obj.getString("recordName");
					Show(R.id.recordName, Helper.checkStringNull(recordName));
				}

				{
					String speciality=obj.getString("major");
					Show(R.id.speciality, Helper.checkStringNull(speciality));
				}

				{
					String birthPlace=obj.getString("birthPlace");
					Show(R.id.birthPlace, Helper.checkStringNull(birthPlace));
				}

				{
					String seniorSchoolName=obj.getString("seniorSchoolName");
					Show(R.id.seniorSchoolName, Helper.checkStringNull(seniorSchoolName));
				}

				{
					String bLatLon=obj.getString("BLatLon");
					// Treats the literal "null" (a JSON null read through getString) or an empty
					// string as no coordinates. INVISIBLE hides the map icon and arrow but keeps
					// their space, and the map line gets no click listener.
					boolean bLatLonIsNull=(bLatLon.equals("null")||bLatLon.equals("")==true?true:false);
					if(true==bLatLonIsNull)
					{
						ImageView imageview=(ImageView)mRootView.findViewById(R.id.map);
						imageview.setVisibility(View.INVISIBLE);
						mRootView.findViewById(R.id.linearLayoutrightarrow).setVisibility(View.INVISIBLE);
					}
					else
					{
						initViewMap(bLatLon, fastBlockName, publicTitle);
					}
				}

				{
					String urlOfPhoto=obj.getString("urlThumbnail");
					String urlOfLargePhoto=obj.getString("url");
					// An empty thumbnail hides the photo with GONE. A JSON null thumbnail reads as
					// "null", which is not empty, so Picasso is still asked to load it.
					if(urlOfPhoto.equals("")==false)
					{
						final String urlLargePhotoFinal=urlOfLargePhoto;
						ImageView imageview=(ImageView)mRootView.findViewById(R.id.photo);
						Picasso.with(getActivity()).load(urlOfPhoto).into(imageview);

						// The same thumbnail is loaded into the activity's small head image; this
						// cast also requires a SellerDetailsActivity host.
						SellerDetailsActivity sellerDetailsActivity=(SellerDetailsActivity) getActivity();
						ImageView smallPhoto = sellerDetailsActivity.ivSmallHead;
						Picasso.with(getActivity()).load(urlOfPhoto).into(smallPhoto);

						//设置点击图像监听
						imageview.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent intent=new Intent(getActivity(),PhotoActivity.class);
								Bundle bundle=new Bundle();
								bundle.putString("url", urlLargePhotoFinal);
								intent.putExtras(bundle);
								startActivity(intent);					
							}
						});
					}
					else
					{
						ImageView imageview=(ImageView)mRootView.findViewById(R.id.photo);
						imageview.setVisibility(View.GONE);
					}
				}

				{
					//FavoriteExists
					String favoriteExists = obj.getString("favoriteExists");
					favoriteExists = Helper.checkStringNull(favoriteExists);
					if(favoriteExists.equals("1"))
						mFavoriteExists = true;
					else
						mFavoriteExists = false;

					SellerDetailsActivity sellerDetailsActivity=(SellerDetailsActivity) getActivity();
					// Must run after servicePhone, serviceMobile and sellerId have been parsed
					// above, because it passes all of them.
					sellerDetailsActivity.setData(publicTitle, fastBlockName, servicePhone, serviceMobile, sellerId, mFavoriteExists);					
				}

				// getBoolean accepts a JSON boolean or the strings "true" and "false"; any other
				// value throws JSONException.
				boolean canViewContactInfo = obj.getBoolean("canViewContactInfo");
				LinearLayout layoutviewcontactinfo=(LinearLayout)mRootView.findViewById(R.id.layoutviewcontactinfo);
				layoutviewcontactinfo.setVisibility(canViewContactInfo==true?View.VISIBLE:View.GONE);
				if(canViewContactInfo == true)
				{
					initControls(sellerCode);
				}

				//记录浏览历史
				DbHelper dbh = new DbHelper(getActivity());
				// The three values are joined with no separator; block "A", contact "B" and code
				// "C" give "ABC". Each render, including a cached fallback, adds a history entry.
				String pageTitle = "%s%s%s";
				pageTitle = String.format(pageTitle, fastBlockName, publicTitle, sellerCode);
				dbh.addHistory(sellerCode, pageTitle);

				// Code "S1" with contact "X" gives "S1(X)"; the host must also be a
				// FragmentActivityBase.
				String customTitle = "%s(%s)";
				customTitle = String.format(customTitle, sellerCode, publicTitle);
				((FragmentActivityBase)getActivity()).setCustomTitle(customTitle);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Without fragment arguments nothing is requested and the page stays as it is.
	 */
	protected void getContent()
	{
		Log.v("GGGG", "3333333333");
		Bundle arguments=getArguments();
		if(arguments!=null)
		{
			// The argument stored under "sellerId" is used as the seller code, both in the query
			// string and as the cache key.
			final String sellerCode = arguments.getString("sellerId");

			String myDataUrl = "https://%s/http/sellerdetails?sellerCode=%s";
			// The seller code is inserted as is, with no URL encoding.
			myDataUrl = String.format(myDataUrl, super.getHostIp(), sellerCode);
			final String urlSellerDetails=super.appendCommonUrlPara(myDataUrl);
			AsyncHttpClient client = new AsyncHttpClient(); 
			super.addLanguageParameter(client);
			RequestParams params = new RequestParams(); 

			super.addAuthPara(params);
			params.put("GetAllMediumType", 1);
			// Command 1 selects the detail data; SellerDetailsShowFragment calls the same endpoint
			// with command 4.
			params.put("command", 1);

			client.get(urlSellerDetails, params ,new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					// The response can arrive after the fragment is detached, when getActivity
					// would be null and the views gone.
					if (!isAdded()) return;

					// The scroll view is shown and the indicator hidden before resultId is
					// checked, so an error reply also leaves the page visible, with a tip.
					mRootView.findViewById(R.id.msv_detail).setVisibility(View.VISIBLE);
					hideIndicator();

					// Decodes with the platform default charset.
					String ret = new String(response);
					try{
						JSONObject obj=new JSONObject(ret);
						String resultId = obj.getString("resultId");
						if("0".equals(resultId)) {

							showData(ret);
							// Only a successful reply is cached; the key is the plain seller code,
							// unlike the "shows"-prefixed key used by SellerDetailsShowFragment.
							DbHelper.addCache(getActivity(), sellerCode, ret);

						} else {
							String resultDesc = obj.getString("resultDesc");
							showTip(resultDesc);
						}
					}
					catch(JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
						Throwable e) {
					if (!isAdded()) return;

					// Falls back to the last successful reply for this seller, if one was cached.
					String content = DbHelper.getCache(getActivity(), sellerCode);
					if(content != null) {

						mRootView.findViewById(R.id.msv_detail).setVisibility(View.VISIBLE);
						hideIndicator();

						showData(content);
					} else {
						// The retry view leads back to retry(), which calls getContent again.
						showErrorWithRetry();
					}
				}                          
			});
		}
	}
}
