/*
 * Shows a paged, pull-to-refresh list of sellers fetched over HTTP, filtered by one shared
 * SellerFilterStruct that is turned into the request URL. Tapping one of seven selector bars shows
 * a filter view inside a ViewFlipper panel. Each filter view posts its choice back through
 * mHandler, which updates the struct and the bar label and then reloads page one. When the order
 * is by distance, a location fix is requested first and the broadcast receiver starts the load
 * once the fix arrives. Every load also records the filter in a recent-conditions list, persisted
 * as JSON through DbHelper, which the history popup shows so the user can reapply or delete
 * entries.
 */
package com.valdazo.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.baidu.location.BDLocation;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.valdazo.common.Define;
import com.valdazo.common.Helper;
import com.valdazo.common.JsonSerializationUtil;
import com.valdazo.common.SellerFilterStruct;
import com.valdazo.db.DbHelper;
import com.valdazo.ui.DestinationFilterView;
import com.valdazo.ui.DistrictionFilterView;
import com.valdazo.ui.GenderFilterView;
import com.valdazo.ui.IdentityFilterView;
import com.valdazo.ui.ServiceItemFilterView;
import com.valdazo.ui.SubjectFilterView;
import com.valdazo.ui.UniversityFilterView;
import com.valdazo.widget.SelectorText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SellerListActivity extends FragmentActivityBase implements  AbsListView.OnScrollListener,View.OnClickListener
{
	/**
	 * Set by mHandler whenever a filter changes; showData reads it once, clears it and starts a
	 * fresh mData list so rows from the old filter are dropped.
	 */
	private boolean isFilterSeller;
	
	/**
	 * Besides logging, this string is the prefix of the location broadcast action set in onCreate.
	 */
	private String TAG = "SellerListActivity";
	MyAdapter adapter;
	  private PullToRefreshListView mPullRefreshListView;
	  private ListView mActualListView;
	  /**
	   * Recent filters, newest first; insertOneSearchCondition trims it to 10 entries. It is
	   * mirrored in the "RecentCondtionList" cache after every insert or delete, and
	   * HistoryAdapter reads it directly.
	   */
	  private ArrayList<SellerFilterStruct> mRecentSearchConditionlist;
	  private     ViewFlipper popupWindow;
	  private LinearLayout filterContainer;
	  
	  /**
	   * One map per seller row built in showData; MyAdapter reads it by position, and item clicks
	   * index it with position-1.
	   */
	  private List<Map<String, Object>> mData;
	  /**
	   * One-based page number: set back to 1 on Init and pull-to-refresh, raised by one on
	   * load-more, and lowered again if a load-more request fails.
	   */
	  private int currPageIndex = 1;
	  /**
	   * Child positions inside the ViewFlipper. initSearchSellerUI adds the views in exactly this
	   * order, so each value is a valid addView index when it is used and later selects that view
	   * with setDisplayedChild.
	   */
	  private final int  INDEX_SUBJECT = 0;
	  private final int INDEX_GENDER = 1;
	  private final int  INDEX_IDENTITY = 2;
	  private final int INDEX_DISTRICTION = 3;
	  private final int INDEX_UNIVERISITY = 4;
	  private final int INDEX_SERVICEITEM = 5;
	  private final int INDEX_DESTIONATION = 6;
	  
	  private LinearLayout subjectContainer;
	  private LinearLayout universityContainer;
	  private LinearLayout locationContainer;
	  private LinearLayout destionationContainer;
	  private LinearLayout genderContainer;
	  private LinearLayout servieItemContainer;
	  private LinearLayout identityContainer;
	  private List<LinearLayout> mListContainer;
	  
	  private SelectorText subjectSelector;
	  private SelectorText identitySelector;
	  private SelectorText universitySelector;
	  private SelectorText serviceItemSelector;
	  private SelectorText locationSelector;
	  private SelectorText destinationSelector;
	  private SelectorText genderSelector;
	  private List<SelectorText> mListSelector;
	  
	  private SubjectFilterView subjectFilterView;
	  private UniversityFilterView universityFilterView;
	  private ServiceItemFilterView serviceItemFilterView;
	  private DistrictionFilterView districtionFilterView;
	  private DestinationFilterView destinationFilterView;
	  private IdentityFilterView identityFilterView;
	  
	  HistoryAdapter  mAdapterHistory;
	  
	  private TextView nearby;
	  
	  /**
	   * Values of Message.what that mHandler switches on to tell which filter view produced
	   * msg.obj and which info class to cast it to.
	   */
	  public final static int  MSG_FILTER_GENDER = 1;
	  public final static int MSG_FILTER_INDENTITY = 2;
	  public final static int MSG_FILTER_DISTRICTION = 3;
	  public final static int MSG_FILTER_SUBJECT  = 4;
	  public final static int MSG_FILTER_UNIVERISITY = 5;
	  public final static int MSG_FILTER_SERVICEITEM = 6;
	  public final static int MSG_FILTER_DESTIONATION = 7;
	  
	  /**
	   * The one live filter: built from the intent extras in initSellerFilterStruct, changed by
	   * mHandler and the location callback, and swapped for a history entry from the history
	   * popup. getContent sends it as the request URL and records it in history.
	   */
	  private SellerFilterStruct sellerFilterStruct;
	  
	  /**
	   * Filled only by updateWithNewLocation; mYourLocation holds an address only for network-type
	   * fixes and stays empty otherwise, so showYourLocation stays silent.
	   */
	  private String mStrLat = "";
 	  private String mStrLon = "";
	  private String mYourLocation = "";
	  @Override
	  public void retry(){
		  getContent(Define.LoadType.Init);
	  }
	  /**
	   * After the switch, every message resets paging and either requests a location fix (distance
	   * order) or loads directly. It then hides the filter panel. A what value that matches no
	   * case still triggers the reload.
	   */
	  private Handler mHandler = new Handler() {
	      // receives the result chosen in one of the filter views

	      @Override
	      public void handleMessage(Message msg) {
	           
	           // Page index goes back to 1 because a new filter invalidates the pages already
	           // loaded.
	           isFilterSeller = true;
	           currPageIndex = 1;
	          
	           // The "no preference" text is compared with the chosen descriptor below to detect
	           // that a filter was cleared.
	           String nopreferenceStr = getResources().getString(R.string.nopreference);
	           
	           String selectString;
	           switch (msg.what)
	           {
	                 case MSG_FILTER_GENDER:
	                 {
	                	GenderFilterView.GenderInfo  ret  = (GenderFilterView.GenderInfo)msg.obj;
	                	sellerFilterStruct.setSex(ret.genderCode); 
	                	selectString = ret.genderDescriptor;
	                	sellerFilterStruct.setSexName(selectString);
	                	// Clearing the gender filter shows the generic category title on the bar
	                	// and empties the stored name, so later relabeling from this struct falls
	                	// back to the title.
	                	if(selectString.equals(nopreferenceStr))
	                		{	
	                		    selectString  = SellerListActivity.this.getString(R.string.sex);
	                		    sellerFilterStruct.setSexName("");
	                		}
	                	genderSelector.setSelectText(selectString);
	                	genderContainer.setBackgroundResource(R.drawable.filter_normal);
	                    break;
	                 }
	                 case MSG_FILTER_INDENTITY:
	                 {
		               IdentityFilterView.IndentityInfo ret = (IdentityFilterView.IndentityInfo)msg.obj;
		               
		               sellerFilterStruct.setPositionId(ret.itemCode);
		               selectString = ret.itemDescriptor;
		               sellerFilterStruct.setPositionName(selectString);
		               // For identity, the stored position name becomes the category title text
		               // rather than an empty string.
		               if(selectString.equals(nopreferenceStr))
               			{	
		            	    selectString  = SellerListActivity.this.getString(R.string.identity);
               		    	sellerFilterStruct.setPositionName(selectString);
               			}
		               identitySelector.setSelectText(selectString);
		               identityContainer.setBackgroundResource(R.drawable.filter_normal);
	                   break;
	                 }
	               case MSG_FILTER_DISTRICTION:
	               {
	            	    
		            	DistrictionFilterView.DistrictionInfo  info = (DistrictionFilterView.DistrictionInfo)msg.obj;
		               
		            	sellerFilterStruct.setDistrictId(info.itemCode);
		            	selectString = info.itemDescriptor;
		            	String itemCode = info.itemCode;
		            	
		               
		               // The item code "-1" stands for the nearby choice. It switches to distance
		               // order and resets district and block to "0" and "", so the handler ends by
		               // calling startLocation instead of loading at once.
		               if(itemCode.equals("-1")) //nearby
		               {
		            	    selectString = getString(R.string.nearby);
		            	    sellerFilterStruct.orderBy = Define.SellerOrderBy.Distance.getCode();
		            	    sellerFilterStruct.isBlockSetted = false;
		            	   	sellerFilterStruct.setDistrictId("0");
		                    sellerFilterStruct.setDistrictName("");
		                	sellerFilterStruct.setBlockId("0");
		                    sellerFilterStruct.setBlockName("");
		               }
		               else //distriction
		               {
		            	   // Any real district choice goes back to the recent-success order, so
		            	   // the handler loads directly without a location fix.
		            	   sellerFilterStruct.orderBy = Define.SellerOrderBy.RecentSuccessCount.getCode();
		            	  // Code "0" means no district was picked, so the bar shows the generic
		            	  // district title.
		            	  if(itemCode.equals("0")) { selectString = getString(R.string.distriction);}
		            	  // When arg1 is 0x11, the district stays set and the block is cleared. Otherwise
		            	  // the chosen item is stored as the block, and the district is reset to "0".
		            	  if(msg.arg1 == 0x11)
		            	  {
		            		  sellerFilterStruct.isBlockSetted = false;
			                  sellerFilterStruct.setDistrictName("");
		            		  sellerFilterStruct.setBlockId("0");
		                      sellerFilterStruct.setBlockName("");
		            	  }
		            	  else
		            	  {
		            		  sellerFilterStruct.isBlockSetted = true;
		            		  sellerFilterStruct.setDistrictId("0");
			                  sellerFilterStruct.setDistrictName("");
		            		  sellerFilterStruct.setBlockId(itemCode);
		                      sellerFilterStruct.setBlockName(selectString);
		            	  }
		            	  
		               }
		               locationSelector.setSelectText(selectString);
		               locationContainer.setBackgroundResource(R.drawable.filter_normal);
		               break;
	               }
	               case MSG_FILTER_SUBJECT:
	               {
		               SubjectFilterView.ItemInfo  ret  = (SubjectFilterView.ItemInfo)msg.obj;
		               sellerFilterStruct.setSubjectid(ret.itemCode);
		               selectString = ret.itemDescriptor;
		               sellerFilterStruct.setSubjectName(selectString);
		               if(selectString.equals(nopreferenceStr))
              			{	
		            	    selectString  = SellerListActivity.this.getString(R.string.subject);
              		    	sellerFilterStruct.setSubjectName("");
              			}
		               subjectSelector.setSelectText(selectString);
		               subjectContainer.setBackgroundResource(R.drawable.filter_normal);
		               break;
	               }
	               case MSG_FILTER_UNIVERISITY:
	               {
		              
		               UniversityFilterView.UniversityInfo  info = (UniversityFilterView.UniversityInfo)msg.obj;
		               sellerFilterStruct.setUniversityId(info.itemCode);
		               selectString = info.itemDescriptor;
		               sellerFilterStruct.setUniversityName(selectString);
		               if(selectString.equals(nopreferenceStr))
              			{	
		            	    selectString  = SellerListActivity.this.getString(R.string.university);
              		    	sellerFilterStruct.setUniversityName("");
              			}
		               universitySelector.setSelectText(selectString);
		               universityContainer.setBackgroundResource(R.drawable.filter_normal);
		               break;
	               }
	               case MSG_FILTER_SERVICEITEM:
	               {
		               ServiceItemFilterView.ServiceItemInfo   ret  = (ServiceItemFilterView.ServiceItemInfo)msg.obj;
		               sellerFilterStruct.setServiceItemId(ret.itemCode);
		               selectString = ret.itemDescriptor;
		               sellerFilterStruct.setServiceItemName(selectString);
		               if(selectString.equals(nopreferenceStr))
             			{	
		            	    selectString  = SellerListActivity.this.getString(R.string.serviceItem);
             		    	sellerFilterStruct.setServiceItemName(selectString);
             			}
		               serviceItemSelector.setSelectText(selectString);
		               servieItemContainer.setBackgroundResource(R.drawable.filter_normal);
		               break;
	               }
	               case MSG_FILTER_DESTIONATION:
	               {
		              
		               DestinationFilterView.DestinationInfo  ret  = (DestinationFilterView.DestinationInfo)msg.obj;
		               // The destination level and id are stored first even when the id is 0.
		               // levelId then picks which of the country, province or city fields receives
		               // the id and name.
		               int id = -1;
	            	   boolean isSuccess = true;
	            	   
	            	   int  levelId  = ret.levelId;
	            	   selectString  = ret.itemDescriptor;
	            	   id =  ret.itemCode;
	            	   
	            	   sellerFilterStruct.setDestinationLevelId(levelId);
	            	   sellerFilterStruct.setDestinationId(id);
	            	   
		               if(Define.DestinationLevelId.Country.getCode() == levelId)
		            	     {  
		            		  // An id of 0 at a level means nothing concrete was chosen. The label
		            		  // then reverts to the generic destination text and the highlighted
		            		  // background is left as it was.
		            		  if(id!=0)
		            		  {
			                      sellerFilterStruct.setServiceCountryId(id);
			                      sellerFilterStruct.setServiceCountryName(selectString);
		            		  }
		            		  else
		            		  {
		            			  isSuccess = false;
		            		  }
		            	     }
		            	     else if(Define.DestinationLevelId.Province.getCode() == levelId)
		            	     {
		            	    	 if(id!=0)
			            		  {
		            	    	    sellerFilterStruct.setServiceProvinceId(id);
			            	  	    sellerFilterStruct.setServiceProvinceName(selectString);
			            		  }
		            	    	 else
		            	    	 {
		            	    		 isSuccess = false;
		            	    	 }
		            	     }
		            	     else if(Define.DestinationLevelId.City.getCode() == levelId)
		            	     {
		            	    	 if(id!=0)
			            		  {
		            	    	        sellerFilterStruct.setServiceCityId(id);
			            	   		    sellerFilterStruct.setServiceCityName(selectString);
			            		  }
		            	    	 else
		            	    	 {
		            	    		 isSuccess = false;
		            	    	 }
		            	     }
		            	     
		            	     // If levelId matches none of the three levels, isSuccess stays true
		            	     // and the descriptor is shown as chosen.
		            	     if(isSuccess)
		            	     {
		            	            destinationSelector.setSelectText(selectString);
		            	            destionationContainer.setBackgroundResource(R.drawable.filter_normal);	 
		            	      }
		            	     else
		            	     {
		            	    	    destinationSelector.setSelectText(getString(R.string.beGoodAtDestination));
		            	     }      
		           }
	           }
	           
	           SellerListActivity.this.showLoading();
	          
	           // Distance order needs fresh coordinates, so loading is deferred to the location
	           // broadcast. Every other order loads page one right away.
	           if(Define.SellerOrderBy.Distance.getCode() == sellerFilterStruct.orderBy)
	           {
	        	   SellerListActivity.this.startLocation();
	           }
	           else
	           {
	        	   SellerListActivity.this.getContent(Define.LoadType.Init);
	           }
	           
	           // Hiding the panel here closes the filter view once its choice is applied.
	           filterContainer.setVisibility(View.GONE);
	      }
	};

	
	
	/**
	 * The order of steps matters. The pull-to-refresh view must exist before the adapter is
	 * attached to mActualListView. Selectors must be found before initSellerFilterStruct labels
	 * them. History must be loaded before the first getContent, because getContent rewrites the
	 * history cache from the in-memory list. The receiver must be registered before startLocation
	 * can broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.setContentView(R.layout.sellerlist);
			
		// A per-activity action name, used both to register the receiver and as the argument to
		// startLocate, so only this activity reacts to its own fix.
		mLocationBroadcastName = TAG + "LocateReceiver";
		super.initGesture();
			
		initPullToRefresh();
		
	    nearby = (TextView)findViewById(R.id.nearby);
	    nearby.setOnClickListener(this);
		
		adapter = new MyAdapter(this);
		mData = new ArrayList<Map<String, Object>>();
		mActualListView.setAdapter(adapter);
		 
		mRecentSearchConditionlist = new ArrayList<SellerFilterStruct>();
		initSearchSellerUI();
		initBroadcast();
		
		initRecentCondtions();
		initSellerFilterStruct();
		
		if(Define.SellerOrderBy.Distance.getCode() == sellerFilterStruct.orderBy)
		 {
	    	   startLocation();
		 }
	    else
	    {	      
	    	getContent(Define.LoadType.Init);
	    }	
		
		return;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	/**
	 * Called on a city change: every selector and the whole filter struct are reset, then page one
	 * is reloaded under the new city.
	 */
	@Override
	protected void onCityChanged()
	{
		Log.v(TAG, "city changed detected");
		resetSellerFilterView();
		getContent(Define.LoadType.Init);
	}
	
	/**
	 * Restores the default bar texts, clears every chosen flag and highlight, hides the panel and
	 * resets the struct. The labels and the struct stay in agreement only because both are reset
	 * together.
	 */
	private void resetSellerFilterView()
	{
	      
       subjectSelector.setText(R.string.subject);
       genderSelector.setText(R.string.sex);
       identitySelector.setText(R.string.identity);
       serviceItemSelector.setText(R.string.serviceItem);
       universitySelector.setText(R.string.university);
       locationSelector.setText(R.string.distriction);
       destinationSelector.setText(R.string.beGoodAtDestination);
          
       genderSelector.setChoosed(false);
       subjectSelector.setChoosed(false);
       identitySelector.setChoosed(false);
       serviceItemSelector.setChoosed(false);
       locationSelector.setChoosed(false);
       destinationSelector.setChoosed(false);
       universitySelector.setChoosed(false);
          
       filterContainer.setVisibility(View.GONE);
       identityContainer.setBackgroundResource(R.drawable.filter_normal);
       subjectContainer.setBackgroundResource(R.drawable.filter_normal);
       genderContainer.setBackgroundResource(R.drawable.filter_normal);
       locationContainer.setBackgroundResource(R.drawable.filter_normal);
       destionationContainer.setBackgroundResource(R.drawable.filter_normal);
       universityContainer.setBackgroundResource(R.drawable.filter_normal);
       
       sellerFilterStruct.resetAll();
	}
    /**
     * BOTH also allows a pull from the bottom, which onPullUpToRefresh turns into a load-more
     * request; showData enables it only while more records remain.
     */
    private void enablePullFromEnd()
    {
    	mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
    }
    
    /**
     * Limits the list to pull-down refresh once all records are loaded or the result is empty.
     */
    private void disablePullFromEnd()
    {
    	mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }
	
	private void  initPullToRefresh()
	{
		mPullRefreshListView 	 =  (PullToRefreshListView)findViewById(R.id.lListView);	
		mActualListView = mPullRefreshListView.getRefreshableView();
		
		// Pull-down reloads page one and re-enables pull-from-end, because the page count may have
		// changed. Pull-up asks for the next page.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				getContent(Define.LoadType.PULL_TO_REFRESH);
				enablePullFromEnd();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getContent(Define.LoadType.PULL_TO_LOADMORE);
			}

		});
		
		// Refreshes the "last updated" label whenever a pull enters the pull-to-refresh state, and
		// swaps the pull hint between the load-more and refresh texts by pull direction.
		mPullRefreshListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
		    @Override
		    public void onPullEvent(PullToRefreshBase<ListView> refreshView,
		            PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
		        // Reset The Header Text  Here
		    	if(state == PullToRefreshBase.State.PULL_TO_REFRESH)
		    	{
		    		mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadableLastUpdatedTime());
		    	}
		        if ( PullToRefreshBase.Mode.PULL_FROM_END == direction) {
		        	
		        	String tip = SellerListActivity.this.getResources().getString(R.string.pulluptorefresh);
		        	mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(tip);
	            } else if ( PullToRefreshBase.Mode.PULL_FROM_START == direction) {
	            	
	            	String tip = SellerListActivity.this.getResources().getString(R.string.pulldowntorefresh);
	            	mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(tip);
	            }
		    }
		});
	}

	
	/**
	 * Collects the seven selectors and their containers into lists that onClickOneCond scans by
	 * identity, so the order of the lists does not matter. It then builds one filter view per
	 * index, each sized from the screen height and posting its result to mHandler.
	 */
	private void initSearchSellerUI()
	{
		int   screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		
		mListSelector  = new ArrayList<SelectorText>();
		subjectSelector = (SelectorText)findViewById(R.id.test_subject_selector);
	    mListSelector.add(subjectSelector);
		
		identitySelector = (SelectorText)findViewById(R.id.test_identity_selector);
	    mListSelector.add(identitySelector);
	    
	    serviceItemSelector = (SelectorText)findViewById(R.id.test_serviceitem_selector);
	    mListSelector.add(serviceItemSelector);
	    
	    universitySelector = (SelectorText)findViewById(R.id.test_university_selector);
	    mListSelector.add(universitySelector);
	    
	    locationSelector = (SelectorText)findViewById(R.id.test_location_selector);
	    mListSelector.add(locationSelector);
	    
	    destinationSelector = (SelectorText)findViewById(R.id.test_destionation_selector);
	    mListSelector.add(destinationSelector);
	    
	    genderSelector = (SelectorText)findViewById(R.id.test_gender_selector);
	    mListSelector.add(genderSelector);
	    
		popupWindow = (ViewFlipper)findViewById(R.id.filter_popup_window);
		
		filterContainer = (LinearLayout)findViewById(R.id.filter_container);
		
		mListContainer = new ArrayList<LinearLayout>();
		
		subjectContainer = (LinearLayout)findViewById(R.id.test_subject_containter);
		mListContainer.add(subjectContainer);
		
		identityContainer = (LinearLayout)findViewById(R.id.test_identity_containter);
		mListContainer.add(identityContainer);
		
		servieItemContainer = (LinearLayout)findViewById(R.id.test_serviceitem_containter);
		mListContainer.add(servieItemContainer);
		
		universityContainer = (LinearLayout)findViewById(R.id.test_university_containter);		
		mListContainer.add(universityContainer);
		
		locationContainer = (LinearLayout)findViewById(R.id.test_location_containter);
		mListContainer.add(locationContainer);
		
		destionationContainer = (LinearLayout)findViewById(R.id.test_destionation_containter);
		mListContainer.add(destionationContainer);
		
		genderContainer = (LinearLayout)findViewById(R.id.test_gender_containter);
		mListContainer.add(genderContainer);
		
		for(int i=0;i<mListContainer.size();i++)
		{
			mListContainer.get(i).setOnClickListener(this);
		}
		// The service-item and destination bars are hidden, although their filter views are still
		// built and added to the flipper.
		servieItemContainer.setVisibility(View.GONE);
		destionationContainer.setVisibility(View.GONE);
		
	
		subjectFilterView  = new SubjectFilterView(this,mHandler);
		popupWindow.addView(subjectFilterView.makeView(screenHeight),INDEX_SUBJECT);
		
		// The gender view is kept only in a local variable; the gender case of onClick never calls
		// into it after switching the panel.
		GenderFilterView genderFilterView = new GenderFilterView(this,mHandler);
		popupWindow.addView(genderFilterView.makeView(screenHeight),INDEX_GENDER);
		
		identityFilterView = new IdentityFilterView(this,mHandler);
		popupWindow.addView(identityFilterView.makeView(screenHeight),INDEX_IDENTITY);
		
		districtionFilterView = new DistrictionFilterView(this,mHandler);
		popupWindow.addView(districtionFilterView.makeView(screenHeight),INDEX_DISTRICTION);
		
	    universityFilterView  = new UniversityFilterView(this,mHandler);
		popupWindow.addView(universityFilterView.makeView(screenHeight),INDEX_UNIVERISITY);
		
		serviceItemFilterView  = new ServiceItemFilterView(this,mHandler);
		popupWindow.addView(serviceItemFilterView.makeView(screenHeight),INDEX_SERVICEITEM);

		destinationFilterView  = new DestinationFilterView(this,mHandler);
		popupWindow.addView(destinationFilterView.makeView(screenHeight),INDEX_DESTIONATION);
		popupWindow.setDisplayedChild(INDEX_SUBJECT);
		
		
	}
	
	/**
	 * Toggles one filter bar. If the tapped selector is not chosen, the flipper switches to its
	 * view, that selector alone is marked chosen, and only its container is highlighted. Tapping a
	 * chosen selector again unmarks it and hides the panel. Example: with subject open, tapping
	 * identity switches straight to the identity view without closing the panel first.
	 */
	private void onClickOneCond(SelectorText currSelectorText, LinearLayout currContainer, int whichChild)
	{
		if(currSelectorText.isChoosed() == false)
		{
			popupWindow.setDisplayedChild(whichChild);
			
			int i = 0;
		    for(i=0;i<mListSelector.size();i++)
			{
				if(currSelectorText == mListSelector.get(i))
				{
					mListSelector.get(i).setChoosed(true);
				} else
				{
					mListSelector.get(i).setChoosed(false);
				}
			}
		    filterContainer.setVisibility(View.VISIBLE);
		    
		    for(i=0;i<mListContainer.size();i++)
		    {
		    	if(currContainer == mListContainer.get(i))
		    		mListContainer.get(i).setBackgroundResource(R.drawable.filter_checked);
		    	else
		    		mListContainer.get(i).setBackgroundResource(R.drawable.filter_normal);
		    }
			
		}
		else
		{
			currSelectorText.setChoosed(false);
			currContainer.setBackgroundResource(R.drawable.filter_normal);
			filterContainer.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{ 
			case R.id.back:
				this.finish();
				break;
			case R.id.imageShare:
				// The tag is the history row position set in HistoryAdapter.getView. The delete
				// buttons exist only inside the history popup, so mAdapterHistory has been set by
				// then.
				int indexId = (Integer)v.getTag();
				// Removes the entry, rewrites the persisted history, then refreshes the open
				// history list so the row disappears.
				deleteOneSearchCondition(indexId);
				
				updateHistoryWindow();
				break;
			case R.id.nearby:
				createSearchConditionHistoryWindow();
				break;
			// getFilterCondition runs after the panel switch on every tap, including a tap that
			// just closed the panel.
			case R.id.test_subject_containter:
				onClickOneCond(subjectSelector, subjectContainer,INDEX_SUBJECT);
				subjectFilterView.getFilterCondition();
				break;
			case R.id.test_identity_containter:
				onClickOneCond(identitySelector, identityContainer,INDEX_IDENTITY);
				identityFilterView.getFilterCondition();
				break;
			case R.id.test_university_containter:
				onClickOneCond(universitySelector, universityContainer,INDEX_UNIVERISITY);
				universityFilterView.getFilterCondition();
				break;
			case R.id.test_serviceitem_containter:
				onClickOneCond(serviceItemSelector, servieItemContainer,INDEX_SERVICEITEM);
				serviceItemFilterView.getFilterCondition();
				break;
			case R.id.test_destionation_containter:
				onClickOneCond(destinationSelector, destionationContainer,INDEX_DESTIONATION);
				destinationFilterView.getFilterCondition();
				break;
			case R.id.test_location_containter:
				onClickOneCond(locationSelector, locationContainer,INDEX_DISTRICTION);
				districtionFilterView.getFilterCondition();
				break;
			case R.id.test_gender_containter:
				onClickOneCond(genderSelector, genderContainer,INDEX_GENDER);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Relabels every selector from the struct that was just taken from history, using category
	 * titles for empty names. The location bar prefers the district name over the block name, and
	 * the destination bar prefers country, then province, then city. Distance order overrides the
	 * location label with the nearby text.
	 */
	private void initSellerFilterStructByHistory()
	{
		String current;
		current = sellerFilterStruct.getSubjectName();
		if(current!=null && !current.equals(""))
		{
			subjectSelector.setSelectText(current);
		}
		else
		{
			subjectSelector.setSelectText(getString(R.string.subject));
		}
		    
		
		current = sellerFilterStruct.getSexName();
		
		if(current!=null && !current.equals(""))
		{
			genderSelector.setSelectText(current);
		}
		else
		{
			genderSelector.setSelectText(getString(R.string.sex));
		}
		
		
		String currentDistriction = sellerFilterStruct.getDistrictName();
		String currentBlock = sellerFilterStruct.getBlockName();
		
		if(currentDistriction!=null && !currentDistriction.equals(""))
		{
			
			locationSelector.setSelectText(currentDistriction);
		}else if(currentBlock!=null && !currentBlock.equals(""))
		{
			locationSelector.setSelectText(currentBlock);
		}
		else
		{
			locationSelector.setSelectText(getString(R.string.distriction));
		}
		
		
		String currentCountry  = sellerFilterStruct.getServiceCountryName();
		String currentProvince = sellerFilterStruct.getServiceProvinceName();
		String currentCity = sellerFilterStruct.getServiceCityName();
				
		if(currentCountry!=null && !currentCountry.equals(""))
		{
			destinationSelector.setSelectText(currentCountry);
			
		}else if(currentProvince!=null && !currentProvince.equals(""))
		{
			destinationSelector.setSelectText(currentProvince);
		}
		else if(currentCity!=null && !currentCity.equals(""))
		{
			destinationSelector.setSelectText(currentCity);
		}
		else
		{
			destinationSelector.setSelectText(getString(R.string.beGoodAtDestination));
		}
		
		
		 current = sellerFilterStruct.getServiceItemName();
			
			if(current!=null && !current.equals(""))
			{
				serviceItemSelector.setSelectText(current);
			}
			else
			{
				serviceItemSelector.setSelectText(getString(R.string.serviceItem));
			}
			
			 current = sellerFilterStruct.getPositionName();
				
				if(current!=null && !current.equals(""))
				{
					identitySelector.setSelectText(current);
				}
				else
				{
					identitySelector.setSelectText(getString(R.string.identity));
				}
				
				current = sellerFilterStruct.getUniversityName();
				
				if(current!=null && !current.equals(""))
				{
					universitySelector.setSelectText(current);
				}
				else
				{
					universitySelector.setSelectText(getString(R.string.universityName));
				}
	   
	    if(sellerFilterStruct.orderBy == Define.SellerOrderBy.Distance.getCode())
	    {
	    	locationSelector.setSelectText(getResources().getString(R.string.nearby));
	    }
		
	}

	
	/**
	 * Creates the filter from the intent extras only on first use. Unlike the history variant, it
	 * labels only selectors whose names are non-empty and leaves the other bars with their layout
	 * text. It ends with resetCityId.
	 */
	private void initSellerFilterStruct()
	{
		
		if(sellerFilterStruct == null)
		{
		   sellerFilterStruct = new SellerFilterStruct();
		   sellerFilterStruct.init(this, getIntent().getExtras());
		}
	
		String current ;
		current = sellerFilterStruct.getSubjectName();
		if(current!=null && !current.equals(""))
		{
			subjectSelector.setSelectText(current);
		}
		
		current = sellerFilterStruct.getPositionName();
		
		
		if(current!=null && !current.equals(""))
		{
			identitySelector.setSelectText(current);
		}
		
		current = sellerFilterStruct.getUniversityName();
		
		if(current!=null && !current.equals(""))
		{
			universitySelector.setSelectText(current);
		}
		
		current = "";
		
	    current = sellerFilterStruct.getDestinationName();
			
		if(current!=null && !current.equals(""))
		{	
			destinationSelector.setSelectText(current);
		}
		
		current = sellerFilterStruct.getDistrictName();
		
		if(current!=null && !current.equals(""))
		{
			locationSelector.setSelectText(current);
		}
		else
		{
			current = sellerFilterStruct.getBlockName();
			if(current!=null && !current.equals(""))
			{
				locationSelector.setSelectText(current);
			}
			
		}
		
	    if(sellerFilterStruct.orderBy == Define.SellerOrderBy.Distance.getCode())
	    {
	    	locationSelector.setSelectText(getResources().getString(R.string.nearby));
	    }
	    
	    sellerFilterStruct.resetCityId(this);
	   
	   
	}
	
	/**
	 * Removes the entry at index; an index out of range throws. It then rewrites the cache from
	 * the remaining list. Each entry is written with the separator in front, so two entries give
	 * "____&&&____{a}____&&&____{b}", and an empty list stores an empty string.
	 */
	private void deleteOneSearchCondition(int index)
	{
	    String lastResult = "";
		mRecentSearchConditionlist.remove(index);
		

		
		for(int i=0; i< mRecentSearchConditionlist.size(); i++)
		{
			SellerFilterStruct  tmpSeller = mRecentSearchConditionlist.get(i);
			String onceStruct = JsonSerializationUtil.toJSON(tmpSeller);
			
			lastResult += "____&&&____" + onceStruct;
		}
		
		DbHelper.addCache(this, "RecentCondtionList", lastResult);
	}
	
	/**
	 * Does nothing when the filter title is empty. Otherwise it stores the object parsed back from
	 * the filter's JSON rather than the live struct, removes every entry with identical JSON, and
	 * puts the new one first.
	 */
	private void insertOneSearchCondition(SellerFilterStruct  sellerFilterStruct)
	{
		String lastResult = "";
		if(!sellerFilterStruct.getTitle().equals(""))
		{
			SellerFilterStruct tmpSellerFilterStruct = new SellerFilterStruct();
			
			String itemJson = JsonSerializationUtil.toJSON(sellerFilterStruct);
			
			 try {
				    
					// If parsing fails, the blank struct created just above is what gets inserted.
					tmpSellerFilterStruct = JsonSerializationUtil.parseObject(itemJson, SellerFilterStruct.class);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			  
			    // i-- re-examines the same index after a removal shifts the later entries down, so
			    // adjacent duplicates are all removed.
			    for(int i=0; i<mRecentSearchConditionlist.size(); i++)
			    {
			    	String entryJson = JsonSerializationUtil.toJSON(mRecentSearchConditionlist.get(i));
			    	if(entryJson.equals(itemJson))
			    	{
			    		mRecentSearchConditionlist.remove(i);
			    		i--;
			    	}
			    }
			    
			    mRecentSearchConditionlist.add(0, tmpSellerFilterStruct);
			    
			    // Caps the history at 10: a full list of 10 plus the new entry becomes 11, and the
			    // oldest (last) entry is dropped.
			    while(mRecentSearchConditionlist.size()>10)
			    	mRecentSearchConditionlist.remove(mRecentSearchConditionlist.size()-1);
			    
			    int count=0;
			    int MAX_COUNT = 10;
			    for(int i=0; i<mRecentSearchConditionlist.size() && count<MAX_COUNT; i++,count++)
			    {
			    	SellerFilterStruct  tmpSeller = mRecentSearchConditionlist.get(i);
			    	String onceStruct = JsonSerializationUtil.toJSON(tmpSeller);
			    	Log.v(TAG, onceStruct);
			    	lastResult += "____&&&____" + onceStruct;
			    }
			   
			    Log.d(TAG, "write" + lastResult);
			    DbHelper.addCache(this, "RecentCondtionList", lastResult);
			    
			  
		}
	   
	}
	
	/**
	 * Rebuilds the in-memory history from the cache written by insert and delete. The leading
	 * separator makes the first split element empty. Any element that throws JSONException or
	 * parses to null is skipped, so one bad entry does not stop the rest from loading.
	 */
	private void initRecentCondtions()
	{
		String str = DbHelper.getCache(this, "RecentCondtionList");
		Log.d(TAG, "read:" + str);
		
		
		if(str!=null && "" != str )
		{
		  String tmpArray[] = str.split("____&&&____");
		 
		  
		  for(int i=0;i< tmpArray.length; i++)
		  {
			   String onceStruct = tmpArray[i];
			   SellerFilterStruct  tmpSeller = null;
			   
			   try {
				     tmpSeller = JsonSerializationUtil.parseObject(onceStruct, SellerFilterStruct.class);  
				} catch (JSONException e) {
					tmpSeller = null;
					e.printStackTrace();
				}
				  
			   if(null != tmpSeller)
				   this.mRecentSearchConditionlist.add(tmpSeller);
		  }
		    
		}
		
	}
	

	/**
	 * Sets the page index for the load type and stores it, with the current city, in the struct.
	 * It records the struct in history, builds the URL and sends the GET request. The callback
	 * uses type to decide whether to replace or append rows and how to recover on failure. Every
	 * call, load-more included, moves this filter to the front of the history.
	 */
	private void  getContent(Define.LoadType type)
	{	
		// Init empties the list before the request so old rows vanish at once. Pull-to-refresh
		// keeps them visible until the response arrives.
		if(Define.LoadType.Init == type) { mData.clear(); adapter.notifyDataSetChanged(); }
		if( Define.LoadType.PULL_TO_REFRESH == type || Define.LoadType.Init == type)
		{ 
			currPageIndex = 1;
		
		} else  if(Define.LoadType.PULL_TO_LOADMORE == type)
		{
			currPageIndex++;
			
		}
		
		
		sellerFilterStruct.currPageIndex = currPageIndex;
		sellerFilterStruct.resetCityId(this);
		insertOneSearchCondition(sellerFilterStruct);
		
		String url = sellerFilterStruct.toUrlString();
		
		url  =  super.appendCommonUrlPara(url);

		Log.i("chenfei", "url:" + url);
		
		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);
		RequestParams params =  new RequestParams();
		super.addAuthPara(params);
	    client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String result = new String(response);
				mPullRefreshListView.onRefreshComplete();
				Log.i("chenfei", "data is " + result);
				
				findViewById(R.id.viewWrapper).setVisibility(View.VISIBLE);
				hideIndicator();
				
				// Refresh and Init replace the rows; load-more appends to them.
				if(Define.LoadType.PULL_TO_REFRESH == type || Define.LoadType.Init == type) mData.clear();
				showData(result, type);
				setLastUpdateTime();
				
			
				// The last successful raw response is kept so a failed Init can still show
				// something.
				DbHelper.addCache(SellerListActivity.this, "SellerList", result);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
				// A failed refresh keeps the current rows and only shows an error. A failed
				// load-more also rolls the page index back, so the next pull asks for the same
				// page again.
				if(Define.LoadType.PULL_TO_REFRESH == type) 
				{
					showErrorTipDialog(R.string.error_network_problem);
				}
				else if(Define.LoadType.PULL_TO_LOADMORE == type)
				{
					currPageIndex--;
					showErrorTipDialog(R.string.error_network_problem);
				}
				else
				{
					// Only a failed Init falls back to the cached response. With no cache, the
					// retry view is shown, and its retry() reloads with Init.
					String result = DbHelper.getCache(SellerListActivity.this, "SellerList");
					if(result != null)
					{
						findViewById(R.id.viewWrapper).setVisibility(View.VISIBLE);
						hideIndicator();
						showData(result, type);
					}
					else
					{
						showErrorWithRetry();
					}
				}
				
				mPullRefreshListView.onRefreshComplete();
			}
		});

		
	}
	
	/**
	 * Reads the "list" array into row maps appended to mData, notifies the adapter, and scrolls to
	 * the first new row. It then uses "recordCount" to choose between allowing load-more and
	 * showing the end of the list. A JSONException partway through keeps the rows added before it.
	 */
	@Override
	protected  void showData(String string,  Define.LoadType type)
	{
		int currItemCount = 0;
		JSONObject result = null;
		try {
			
			 result = new JSONObject(string);
			JSONArray items = (JSONArray)result.get("list");
			currItemCount = items.length();
			
			if(isFilterSeller)
			{
				isFilterSeller = false;
				// A new list object rather than clear(); the adapter still sees it because it
				// reads the mData field on every call.
				mData = new ArrayList<Map<String, Object>>();
			}
			for(int i=0;i<currItemCount;i++)
			{
				JSONObject item = (JSONObject)items.opt(i);
				
				String   sellerCode = Helper.checkStringNull(item.getString("sellerCode"));
				String   successCount = Helper.checkStringNull(item.getString("successCount"));
				String  recentSuccessCount = Helper.checkStringNull(item.getString("recentSuccessCount"));
				String  sexName = Helper.checkStringNull(item.getString("sexName"));
				String  sexId = Helper.checkStringNull(item.getString("sexId"));
				String  universityName = Helper.checkStringNull(item.getString("universityName"));
				String  subjectName = Helper.checkStringNull(item.getString("subjectName"));
				String  publicTitle = Helper.checkStringNull(item.getString("publicTitle"));
				String  blockName = Helper.checkStringNull(item.getString("blockName"));
				String  distance = Helper.checkStringNull(item.getString("distance"));
				
				String  salary = Helper.checkStringNull(item.getString("salary"));
				String  positionName = Helper.checkStringNull(item.getString("positionName"));
				String addressForList = Helper.checkStringNull(item.getString("addressForList"));
				
				boolean hasPhoto = item.getBoolean("hasPhoto");
				// The thumbnail URL is read only when hasPhoto is true; otherwise it stays "",
				// which the adapter treats as "use the default photo".
				String urlThumbnail = "";
				if(hasPhoto)
				{
					urlThumbnail = item.getString("urlThumbnail");	
				}
				
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("sellerCode", sellerCode);
				map.put("successCount", successCount);
				map.put("recentSuccessCount", recentSuccessCount);
				map.put("sexId", sexId);
				map.put("sexName", sexName);
				map.put("universityName", universityName);
				map.put("subjectName", subjectName);
				map.put("publicTitle", publicTitle);
				map.put("blockName", blockName);
				map.put("distance", distance);
				
				map.put("salary", salary);
				map.put("positionName", positionName);
				map.put("addressForList", addressForList);
				
				map.put("hasPhoto", hasPhoto);
				map.put("urlThumbnail", urlThumbnail);
				
				mData.add(map);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		final ListView listView = mActualListView;
		adapter.notifyDataSetChanged();
		int loadedCount = mData.size();
		// Scrolls to the first row of the page just added. Example: 20 rows loaded, 10 of them
		// new, gives selection 10; on Init with 10 rows it gives 0.
		listView.setSelection(loadedCount-currItemCount);
		int totalCount = 0;
		try {
			// A missing or non-numeric recordCount leaves the total at 0, which disables load-more
			// below.
			if(result != null) totalCount = Integer.parseInt(result.getString("recordCount"));
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		if(Define.LoadType.Init == type)
		{
			if(Define.SellerOrderBy.Distance.getCode() == sellerFilterStruct.orderBy)
			 { 
			   Log.e("GGGG", "8888888888888");
			   showYourLocation();
		    }
		}
	   
	   showTotalCount(totalCount);
		
		// Example: total 35 with 20 loaded enables pull-up; with all 35 loaded, pull-up is
		// disabled and the end notice is shown.
		if(totalCount>0)
		{
			Log.i("chenfei", "total count is " + totalCount + ",loaded count is " + loadedCount);
			if(totalCount>loadedCount)
			{
				enablePullFromEnd();
			}
			else
			{
				disablePullFromEnd();
				showNoMore();
			}
		}
		else
		{
			disablePullFromEnd();
			showNoMore();
		}

		
		// The click listener is set again on every load; each click opens the details screen with
		// the seller code of the tapped row.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position includes the pull-to-refresh header
				String sellerCode = (String)mData.get(position-1).get("sellerCode");
				Intent intent = new Intent(SellerListActivity.this , SellerDetailsActivity.class);

				intent.putExtra("sellerCode",sellerCode);
               
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Fills the count format string with the total and shows it as the screen title.
	 */
	private void showTotalCount(int totalcount)
	{
	    String  tip = getResources().getString(R.string.sellercountformat);
		tip = String.format(tip,totalcount);
		
		setCustomTitle(tip);
	}
	
	/**
	 * Shows the last network-derived address as a centred toast, and stays silent while no address
	 * is known.
	 */
	private void showYourLocation()
	{
		if(!mYourLocation.equals(""))
		{
			String tip = getResources().getString(R.string.youarein);
			tip = String.format(tip, mYourLocation);
		    Toast toast=Toast.makeText(getApplicationContext(), tip,Toast.LENGTH_SHORT);
		    toast.setGravity(Gravity.CENTER,0,0);
		    toast.show();
		}
	}

	/**
	 * Converts a size in the given unit to pixels using the system display metrics, not the
	 * activity's own resources.
	 */
	public int getPixels(int unit, float size) {  
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return (int)TypedValue.applyDimension(unit, size, metrics);  
     }  

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * False when there are no extras or the "fromHome" key is absent.
	 */
	private Boolean ifFromHome()
	{
		 Boolean fromHome = false;
	     Bundle extras = getIntent().getExtras();
	     if (extras != null) 
	     {
	    	  fromHome = extras.getBoolean("fromHome");
	    	 
	     }
	     
	     return fromHome;
	}
	
	/**
	 * Back pressed from the home entry shows an exit confirmation (tag 1) instead of closing. Back
	 * from anywhere else goes to the default handling. Other keys return false and skip the
	 * superclass.
	 */
	@Override
	public boolean  onKeyDown(int keyCode,KeyEvent  event)
	{
		boolean ret = false;
	    // A repeat count of 0 ignores auto-repeats while the key is held.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
	    {
	      Boolean fromHome = ifFromHome();
	      if(true == fromHome)
	      {
	    	int tag = 1;
	      	String title = (String)getResources().getText(R.string.confirmexit);
	      	showAlertDialog(this,title, tag);
	      	ret = false;
	      }
	      else
	      {
	    	  ret = super.onKeyDown(keyCode,event);
	      }
	    }
	    else
	    {
	        ret = false;
	    }
	    
	    return ret;
	}

	/**
	 * On this activity's location broadcast, reads the fix the application stored, applies it, and
	 * stops the location client, so each startLocation yields one update.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(mLocationBroadcastName.equals(action))
			{
				Log.e("GGGG", "999999999");
				
			   BDLocation location  = MyApplication.getInstance().mBDLocation;	
			   updateWithNewLocation(location);			
			   MyApplication.getInstance().mLocationClient.stop();
			   
			}
		}
	};
	
	/**
	 * Registers the receiver for the per-activity action name; it must run after
	 * mLocationBroadcastName is set in onCreate.
	 */
	private void initBroadcast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(mLocationBroadcastName);
		registerReceiver(broadcastReceiver, filter);
	}
	
	/**
	 * Asks the application to locate and to announce the result with this activity's action name;
	 * the receiver then calls updateWithNewLocation.
	 */
	protected void startLocation()
	{
		Log.e("GGGG", "000000000000");
		MyApplication.getInstance().startLocate(mLocationBroadcastName);
	}
	
	/**
	 * With a fix, it stores latitude and longitude as strings (and the address for network fixes),
	 * saves them, forces distance order with these coordinates, and reloads page one. Without a
	 * fix, it shows the cannot-locate error and loads nothing.
	 */
	private void updateWithNewLocation(BDLocation location) 
	{
	    
	    String latLongString = "";

	    if (location != null) {
	      double lat = location.getLatitude();
	      double lng = location.getLongitude();
	      mStrLat = String.valueOf(lat);
	      mStrLon = String.valueOf(lng);
	      
	      if(location.getLocType()== BDLocation.TypeNetWorkLocation)
	      {
	    	  latLongString =   location.getAddrStr();
	    	   mYourLocation = latLongString;
	      }
	      
	      saveLocation(location,latLongString);
	      
	      String city = location.getCity();
	      
	      sellerFilterStruct.orderBy = Define.SellerOrderBy.Distance.getCode();
	      sellerFilterStruct.setLatitude(mStrLat);
	      sellerFilterStruct.setLongitude(mStrLon);
	      
	      getContent(Define.LoadType.Init);
	      
	    } else {
	      latLongString = getResources().getString(R.string.cannotgetlocation);
	      super.showCustomError(latLongString);
	    }
	   
	  }
	
	/**
	 * Saves the last coordinates and address to the "SETTINGInfos" preferences, committing each
	 * value separately.
	 */
	private void saveLocation(BDLocation location, String address)
	{
		double lat = location.getLatitude();
	    double lng = location.getLongitude();
	   
	       SharedPreferences settings = getSharedPreferences("SETTINGInfos", 0);
	       settings.edit().putString("lastLon", String.valueOf(lng)).commit();
	       settings.edit().putString("lastLat", String.valueOf(lat)).commit();
	       settings.edit().putString("yourLocation", address).commit();
		
	}
	
	/**
	 * Needs mAdapterHistory, which is set only once the history popup has been created.
	 */
	public void updateHistoryWindow()
    {
    	mAdapterHistory.notifyDataSetChanged();
    }
	
	public final class HistoryViewHolder {

	    public TextView  itemname;
	    public TextView  delete;
	   };
	   
	   
	   /**
	    * Lists recent filters by title straight from mRecentSearchConditionlist. Each row's delete
	    * view is tagged with its position and wired to the activity's onClick, which removes that
	    * entry.
	    */
	   public class HistoryAdapter extends BaseAdapter {  
		   private LayoutInflater mInflater;  
		   
	        public HistoryAdapter(Context context)
	        {  
		     mInflater = LayoutInflater.from(context);  
	        }
	  
			@Override
			public int getCount() {
				return SellerListActivity.this.mRecentSearchConditionlist.size();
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
				
				HistoryViewHolder holder;  
			       if (convertView == null) {  
			           
			    	   holder=new HistoryViewHolder();
				       
				       convertView = mInflater.inflate(R.layout.searchcondition_history_seller_item, null);
				       holder.itemname=(TextView)convertView.findViewById(R.id.itemname);
				       holder.delete= (TextView) convertView.findViewById(R.id.imageShare);
				      
			           convertView.setTag(holder);  
			           
			       }else {  
			    	   holder = (HistoryViewHolder)convertView.getTag();    
			       }  
			     
			       holder.itemname.setText(SellerListActivity.this.mRecentSearchConditionlist.get(position).getTitle());
			       // The tag is rewritten on every bind, so a recycled row always carries its
			       // current position, not the one it was first built for.
			       holder.delete.setTag(position);
			       holder.delete.setOnClickListener(SellerListActivity.this);
			       
			       
			       return convertView;
			}   
			
	   }
	   
	   
	   
	   /**
	    * Builds a new popup under the nearby view on each tap and points mAdapterHistory at its
	    * adapter. A row tap applies that filter; the outside touch, the menu key and the cancel
	    * button each dismiss it. The returned popup is not kept by onClick.
	    */
	   public   PopupWindow  createSearchConditionHistoryWindow()
	    {
		   View historyView = LayoutInflater.from(this).inflate(R.layout.searchcondition_history_seller, null);
		   
		   
		   final  PopupWindow   pop =   new  PopupWindow(historyView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		   pop.setContentView(historyView);
		   pop.setFocusable( true );
		   pop.setTouchable( true );
		
		   // A background drawable is set so the popup can react to outside touches and dismiss,
		   // together with the interceptor below.
		   pop.setBackgroundDrawable( new BitmapDrawable(getResources()) );
		   pop.setOutsideTouchable( true );
		   pop.showAsDropDown(findViewById(R.id.nearby),0,0);
		   pop.setAnimationStyle(R.style.pop_anim);
			
		   //set monitor touch outside
		   pop.setTouchInterceptor( new  View.OnTouchListener() {
		        @Override
		        public   boolean  onTouch(View v, MotionEvent event) {
		           if (event.getAction()==MotionEvent.ACTION_OUTSIDE){
		                pop.dismiss();
		           }
		           return   false ;
		      }
		   });
		   final ListView   historyList = (ListView)historyView.findViewById(R.id.historylist);
		   
		   HistoryAdapter  adapter =  new   HistoryAdapter(this);
		   mAdapterHistory = adapter;
		   
		   historyList.setAdapter(adapter);

            historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
					
					if(pop.isShowing())
					{
						SellerFilterStruct sellerFilterStruct  = SellerListActivity.this.mRecentSearchConditionlist.get(position);
						// The history element itself becomes the live filter, so later changes to
						// the page index or city are made on that history object.
						SellerListActivity.this.sellerFilterStruct = sellerFilterStruct;
						SellerListActivity.this.initSellerFilterStructByHistory();
						SellerListActivity.this.filterContainer.setVisibility(View.GONE);
						
						// Loading page one also moves this entry to the front of the history
						// through insertOneSearchCondition.
						SellerListActivity.this.getContent(Define.LoadType.Init);
						
						pop.dismiss();
					}
				}
			});
            
            historyList.setOnKeyListener(new View.OnKeyListener() {  
                
	            @Override 
	            public boolean onKey(View v, int keyCode, KeyEvent event) { 
	            	if(keyCode==KeyEvent.KEYCODE_MENU){
	            		 if(event.getAction() == KeyEvent.ACTION_DOWN)
	                     {
	            			 if(pop.isShowing())
			            	  { 
	            			   pop.dismiss();
			            	  }
	                     }
	            	  
	            	 } 
		             return false; 
	              } 
	           });
            
            Button   cancelBtn =(Button)historyView.findViewById(R.id.cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
            	 @Override
                public void onClick(View v) {	
            		 pop.dismiss();
					 
				}

			});
	        
            
		    return  pop;
	    }
	   
	   public final class ViewHolder {

		    public TextView  sellerCode;
		    public TextView  sexName;
		    public TextView  universityName;
		    public TextView  subjectName;
		    public Button  viewBtn;
		    public TextView  successCount;
		    public TextView  recentService;
		    public TextView  count;
		    public TextView  blockName;
		    
		    public TextView  salary;
		    public TextView  positionName;
		    public TextView  publicTitle;
		    
		    public ImageView photo;//头像
		    public String code;
		    
		    public String urlThumbnail;
		    
		};
		/**
		 * Binds one row per mData map. It loads the photo or a default by sexId, shows the
		 * recent-success count or a "no service" text, and shows either the distance or the
		 * address line depending on the current order.
		 */
		public class MyAdapter extends BaseAdapter {  
			private LayoutInflater mInflater; 
			private Context mContext;
		    
			
		        public MyAdapter(Context context){  
			    mInflater = LayoutInflater.from(context);  
			    mContext = context;
		        }  
		  
		        @Override
				public int getCount() {  
				  return mData.size();
				}
		  
		        @Override
				public Object getItem(int position) {
				  return position;  
				 }  
		  
		        @Override
				public long getItemId(int position) {  
				  return position;  
				}
		
				
				/**
				 * Reads the live filter's order on every bind, so rows bound after a switch to
				 * distance order show the distance value.
				 */
				private String getLocation(String block,String distance)
				{
					String result = "";
					if(Define.SellerOrderBy.Distance.getCode() == sellerFilterStruct.orderBy)
				     {
					     result = distance;
				     }
					else
					{
						result = block;
					}
					return result;
				}
		        @Override
				public View getView(int position, View convertView, ViewGroup parent) {  
				  ViewHolder holder = null;  
				  if (convertView == null) {  
				  
				   holder=new ViewHolder();    
				       
				   convertView = mInflater.inflate(R.layout.sellerlistitem, null);
				   holder.photo=(ImageView)convertView.findViewById(R.id.photo);
				   holder.publicTitle=(TextView)convertView.findViewById(R.id.publictitle);
				   holder.sellerCode=(TextView)convertView.findViewById(R.id.sellercode);
				   
				   holder.recentService=(TextView)convertView.findViewById(R.id.recentservice);
				   holder.successCount=(TextView)convertView.findViewById(R.id.successcount);
				   holder.count=(TextView)convertView.findViewById(R.id.count);
				   
				   holder.sexName=(TextView)convertView.findViewById(R.id.sexname);
				   holder.universityName = (TextView)convertView.findViewById(R.id.universityname);
				   holder.subjectName=(TextView) convertView.findViewById(R.id.subjectname);
				   holder.blockName = (TextView)convertView.findViewById(R.id.blockname);
				   
				   holder.salary = (TextView)convertView.findViewById(R.id.salary);
				   holder.positionName  = (TextView)convertView.findViewById(R.id.positionname);
				   
				   convertView.setTag(holder);  
		           
				  }else {  
				   holder = (ViewHolder)convertView.getTag();    
				  }
				  
				 
				  String  sexId =  (String)mData.get(position).get("sexId");
				  
				  
				  String  urlThumbnail =  (String)mData.get(position).get("urlThumbnail");
				  
				  // When there is no URL, any pending Picasso load is cancelled first, so a
				  // recycled view does not later receive another row's image over the default
				  // photo.
				  if(!urlThumbnail.equals(""))
				  {
					  Picasso.with(mContext).load(urlThumbnail).into(holder.photo);
				  }
				  else
				  {
					  Picasso.with(mContext).cancelRequest(holder.photo);
					  int resId = Helper.getDefaultPhoto(sexId);
					  holder.photo.setImageResource(resId);
				  }	  
				   
			      holder.publicTitle.setText( (String)mData.get(position).get("publicTitle") );
				  
			      holder.sellerCode.setText( (String)mData.get(position).get("sellerCode") );
				  
			      
			      String  count =  (String)mData.get(position).get("recentSuccessCount") ;
			      // An empty recent count hides both count views and shows the no-recent-service
			      // text instead.
			      if(count.equals(""))
			      {
			    	 holder.recentService.setVisibility(View.VISIBLE);
			    	  
			    	  
			    	 holder.successCount.setVisibility(View.GONE);
			    	 holder.count.setVisibility(View.GONE);
			    	 holder.recentService.setText(R.string.recent_no_service); 
			    	 
			      }
			      else
			      {
			    	  holder.recentService.setVisibility(View.VISIBLE);
			    	  
			    	  holder.successCount.setVisibility(View.VISIBLE);
				      holder.count.setVisibility(View.VISIBLE);
				      
				      holder.recentService.setText(R.string.recentservice); 
				      
				      String  countDesc = "%s";
				      countDesc = String.format(countDesc, count);
				      holder.successCount.setText(countDesc);
				      
			       }
				   
			      
			    
			      holder.sexName.setText( (String)mData.get(position).get("sexName") );
			     
			      // Only sex ids "1" and "2" get a colour here.
			      if(sexId.equals("1"))
			      {
			    	  holder.sexName.setTextColor(SellerListActivity.this.getResources().getColor(R.color.list_item_male));
			      }
			      else if(sexId.equals("2"))
			      {
			    	  holder.sexName.setTextColor(SellerListActivity.this.getResources().getColor(R.color.list_item_female));
			      }
			      
			      
			      holder.universityName.setText( (String)mData.get(position).get("universityName") );
			      holder.subjectName.setText( (String)mData.get(position).get("subjectName") );
			      String addressForList = (String)mData.get(position).get("addressForList") ;
			     
			      String  distance = (String)mData.get(position).get("distance");
			      holder.blockName.setText(getLocation(addressForList,distance) );
				  
				 
			      holder.salary.setText( (String)mData.get(position).get("salary") );
			      holder.positionName.setText( (String)mData.get(position).get("positionName") );
			      
			    	  DisplayMetrics dm = new DisplayMetrics();
					    
					  SellerListActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
					  int screenWidth = dm.widthPixels;
					  
					  
					  // Limits the salary text to the screen width minus 200dp. Example: a screen
					  // 1080 px wide with a density factor of 3 gives 1080 - 600 = 480 px.
					  holder.salary.setMaxWidth(screenWidth- SellerListActivity.this.getPixels(TypedValue.COMPLEX_UNIT_DIP, 200));
				  
			      holder.code = (String)mData.get(position).get("publicTitle") ;
			      
				  return convertView;  
				}  
		  
		}


}
