/*
 * Shows a seller's buyer comments in a pull-to-refresh list. Setup waits until the activity has
 * been created and the fragment is visible to the user, and it runs only once. getContent requests
 * comments for the sellerId argument. A reply with resultId "0" is parsed into maps for the
 * adapter and cached under "comments" plus the seller code. When the request fails, the cached
 * text is shown if present, and otherwise the retry error is shown.
 */
package com.valdazo.Fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valdazo.Activity.R;
import com.valdazo.Adapter.SellerDetailAdapter;
import com.valdazo.base.BaseFragment;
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

/**
 * 卖家评论
 */
public class SellerDetailFragment extends BaseFragment {
	private String TAG = "SellerDetailFragment";
	private PullToRefreshListView mPullRefreshListView;
    private ListView mActualListView;
    /**
     * Set in onActivityCreated; it is one of the two conditions initData waits for.
     */
    private boolean mActivityCreate;
    /**
     * Guards initData so the list, adapter and first request are set up only once.
     */
    private boolean mIsInitData;
    private SellerDetailAdapter sellerDetailAdapter;
	/**
	 * showData appends parsed rows here and never clears them, so repeated loads add to the rows
	 * already present.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String,Object>>();
	

	@Override
	public View initView() {
		return mLayoutInflater.inflate(R.layout.sellerdetailshistory, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivityCreate=true;
		initData();
	}

	@Override
	public void initData() {
		super.initData();
		if(mActivityCreate&&mIsVisibleToUser&&!mIsInitData){
			mIsInitData=true;
			initPullToRefresh();
			sellerDetailAdapter=new SellerDetailAdapter(getActivity());
			mActualListView.setAdapter(sellerDetailAdapter);
			getContent();//初始化加载数据
		}
		

	}
	
	@Override
	protected void retry() {
		super.retry();
		getContent();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * 初始化下拉刷新事件
	 */
	private void initPullToRefresh() {
		mPullRefreshListView = (PullToRefreshListView) mRootView
				.findViewById(R.id.lListViewHistory);
		mActualListView = mPullRefreshListView.getRefreshableView();
	}
	
	/**
	 * A JSON null for listComment comes back from getString as the text "null" and is skipped. A
	 * missing key throws, which is caught. In both cases the adapter is still refreshed with the
	 * rows it already has.
	 */
	protected void showData(String data) {
		try {
			JSONObject result;
			
			result = new JSONObject(data);
			
		   String listCommentStr = result.getString("listComment");
		   if(listCommentStr != null && !listCommentStr.equals("null"))
		   {
		        JSONArray items = (JSONArray) result.get("listComment");
	
	            int currItemCount = items.length();
	            for (int i = 0; i < currItemCount; i++) {
	                JSONObject item = (JSONObject)items.opt(i);
	
	                // The id is read and normalised but not stored in the row map.
	                String id =  item.getString("id");
	                id =Helper.checkStringNull(id);
	                
	                String subjectName =  item.getString("subjectName");
	                subjectName =Helper.checkStringNull(subjectName);
					
	                String blockName =  item.getString("blockName");
	                blockName =Helper.checkStringNull(blockName);
					
	                String comment =  item.getString("buyerComment");		  
	                comment =Helper.checkStringNull(comment);
					
	                String  matchTime =  item.getString("createdOn");				
	                matchTime =Helper.checkStringNull(matchTime);
					
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("subjectName", subjectName);
					map.put("blockName", blockName);
					map.put("comment", comment);
					map.put("matchTime", matchTime);
					mData.add(map);
	            }
		   }
		} catch (JSONException e) {
			e.printStackTrace();
		}

		sellerDetailAdapter.updateDatas(mData);

	}
	
	       /// 向服务器查询最新数据 	 	 
	        protected void getContent()  {
	        	
	        	Log.v("GGGG", "111111111");
	        	
	    	  // Without an arguments bundle no request is made, and the loading indicator stays on
	    	  // screen.
	    	  Bundle data = getArguments();
	    	  if( data != null)
	    	  {
	    		   final String sellerCode = data.getString("sellerId");
	    		   
	    	       String url = "https://%s/http/sellerdetails?sellerCode=%s";	    		   	    		  	    		     	      	    	     	    	    	    	 	    
	    	       // The host comes from the base class, and the seller code is inserted into the
	    	       // query string as it is.
	    	       url =String.format(url, super.getHostIp(), sellerCode); 
	    	       url= super.appendCommonUrlPara(url); 	    		        
		           AsyncHttpClient client = new AsyncHttpClient();   
		           super.addLanguageParameter(client);
		   	  	    
		        RequestParams params = new RequestParams();  
		  	    super.addAuthPara(params); 		    
		        params.put("GetAllMediumType", 1);  
		        params.put("command", 2);
		        client.get(url,params, new AsyncHttpResponseHandler() 
		        {
		             @Override
		             public void onSuccess(int statusCode, Header[] headers, byte[] response) {
		            	   // The list is shown and the indicator hidden before parsing, even when
		            	   // resultId reports an error.
		            	   mRootView.findViewById(R.id.ll_lListViewHistory).setVisibility(View.VISIBLE);
		                   hideIndicator();
		                   
		                   String text = new String(response);
		                   
		                   JSONObject json;
			               String resultId;
		                    
						  try 
						  {
							json = new JSONObject(text);
							
						    resultId= json.getString("resultId");			        
				            if("0".equals(resultId))
				            {
		   	                    showData(text);
		                        // Only replies with resultId "0" are cached, so onFailure can
		                        // later show the last good reply.
		                        DbHelper.addCache(getActivity(), "comments" + sellerCode,  text);
				            }
				            else
				            {
				            	 // A non-zero resultId shows the server's resultDesc as a toast
				            	 // and leaves the list as it was.
				            	 String resultDesc=json.getString("resultDesc");	
					             showTip(resultDesc);
				            }  
				         } 
						 catch (JSONException e) 
						 {
								e.printStackTrace();
						 } 										                 
		            }
		            
		             @Override
		             public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) 
		             {
		     	              // Reads the same cache key that onSuccess writes.
		     	              String content = DbHelper.getCache( getActivity(), "comments" + sellerCode);
		     	  			  if(content != null)
		     				  {		     				  
		     	  				   mRootView.findViewById(R.id.ll_lListViewHistory).setVisibility(View.VISIBLE);
		     	  				   hideIndicator();
		     	  				   showData(content);
		     				   }
		     				   else
		     				   {
		     					   showErrorWithRetry();	  
		     				   }
      	              }
		        }); 	    	 	   
	    	}	    		   
		}
}
