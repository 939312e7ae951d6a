/*
 * Provides the shared plumbing for fragments whose layout contains the standard loading, retry and
 * error views. onCreateView inflates the layout named by getResourceId, then calls initView and
 * then initData, so subclasses can look up views in mRootView from both. The dialog helpers send
 * each button press to an overridable hook, along with the caller's tag. A city change is recorded
 * once in the application singleton by markCityChanged, and each fragment checks it on resume
 * against the timestamp it saw last. httpRequestfailed shows a toast for refresh and load-more
 * failures, and for other load types falls back to cached text.
 */
package com.valdazo.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.valdazo.Activity.CustomDialog;
import com.valdazo.Activity.CustomEditDialog;
import com.valdazo.Activity.FragmentActivityBase;
import com.valdazo.Activity.LoginActivity;
import com.valdazo.Activity.MyApplication;
import com.valdazo.Activity.R;
import com.valdazo.common.Define;
import com.valdazo.common.Helper;
import com.valdazo.common.ProgressView;
import com.valdazo.db.DbHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Subclasses supply the layout id, and the two init hooks run once mRootView exists.
 */
public abstract class SellerBaseFragment extends Fragment

{
	 /**
	  * Set from the inflater's context in onCreateView, so it is null until the view has been
	  * created.
	  */
	 protected Context mContext;
	 protected View mRootView;
	 /**
	  * Each showProgress call creates and shows a new view here, and nothing in this class
	  * dismisses the one shown before.
	  */
	 protected ProgressView mProgressView;
	 
	 protected String mShareTitle = "";
	 protected String mShareContent = "";
	 protected String mShareLogoUrl = "";
	 protected String mShareTargetUrl = "";
	 
	 
	 /**
	  * The application's city-change timestamp as this fragment last saw it; detectCityChanged
	  * compares it by reference.
	  */
	 protected Date mLastTimeCityChanged = null;
	 /**
	  * Stays true from onCreate until the first onPause, so a city change seen on the first resume
	  * does not fire onCityChanged.
	  */
	 protected boolean mFirstAppear=true;
	 protected int currPageIndex=1;
	 protected String mLocationBroadcastName="";
	 
	 /**
	  * Written by setLastUpdateTime and returned by getLastUpdateTime; it stays null until the
	  * first write.
	  */
	 private Date mLastRefreshDate = null;
	 protected  boolean mIsInit = false;
	 
	 /**
	  * Set to true when a positive button is pressed with tag 1.
	  */
	 protected boolean mExit = false;
	 
	 /**
	  * Host activity. It is assigned in onAttach and again from getActivity in onCreate; onAttach
	  * runs first, so both give the same host.
	  */
	 private Activity activity;
	 
	 /**
	  * Becomes true only when initGesture has been called.
	  */
	 public boolean supportGesture = false;
	 
	    private GestureDetector gestureDetector;
	    private View.OnTouchListener gestureListener;
	    
	    /**
	     * Fling thresholds in pixels, and pixels per second for the velocity. A fling from x=300
	     * to x=100 with a vertical drift of 50 and velocityX of -900 passes the 120 distance and
	     * 200 speed checks as right-to-left.
	     */
	    public static final int SWIPE_MIN_DISTANCE = 120;
	    public static final int SWIPE_MAX_OFF_PATH = 250;
	    public static final int SWIPE_THRESHOLD_VELOCITY = 200; 
	 
	 /**
	  * initView runs before initData, and both run inside onCreateView after inflation.
	  */
	 protected abstract void initView();
	 protected abstract void initData();
	 protected abstract int getResourceId();
	 
	 
	 @Override
	 public void onCreate(Bundle savedInstanceState) 
	 {
	   super.onCreate(savedInstanceState);
	   activity = getActivity();
	   
	    mFirstAppear = true;
	    
	   initTipUI();
	   
	   // True between onCreate and onDestroy.
	   isValid = true;
	 }
	 
	 @Override 
		public void onResume()
		{
		    // The check runs before super.onResume, so a subclass's onCityChanged runs before the
		    // framework's resume work.
		    detectCityChanged();
		    
		    super.onResume();
		}
	 
	  public void onDestroy()
	  {
		    super.onDestroy();
		    
		    isValid = false;
	  }
	 
	 protected void addAuthPara(RequestParams params)
	 {
		 Helper.addAuthPara(params, activity);
	 }
	 
	 /**
	  * Cancelling the progress view only writes a log line; any running request is left alone.
	  */
	 protected void showProgress(String tip)
	 {
        mProgressView = new ProgressView(activity, tip);
        mProgressView.setOnCancelListener(
            new ProgressView.OnCancelListener(){
                @Override
                public void onCancel(ProgressView progressView) {
                    Log.i("progress", "cancel");
                }
        });
        mProgressView.show();
	 }
	 
	 /**
	  * mRootView must already be inflated and must contain the retry, current_action and
	  * fullscreen_loading_indicator views, or this throws.
	  */
	 public void showLoading()
	 {
		   mRootView.findViewById(R.id.retry).setVisibility(View.GONE);
		   
	       TextView textView = ((TextView) mRootView.findViewById(R.id.current_action));
	       
	       textView.setText(R.string.loading);
	       mRootView.findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.VISIBLE);
	 }
	 
	 
	 /**
	  * Builds a PNG path under a myPic directory in external storage. mkdir creates only that one
	  * level. The name has second resolution, so two calls in the same second return the same
	  * path.
	  */
	 protected String getFileName()
	 {
	        File rootDir = Environment.getExternalStorageDirectory(); // sdcard root directory
	        String saveDir = rootDir + "/myPic";
	        File dir = new File(saveDir);
	        if(!dir.exists()) dir.mkdir();
	        
	        
	        //取当前系统时间作为文件名来保存到文件夹里面
	        //定义dateFormat时间格式
	        Date date = new Date(); 
	        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss"); 
	        
	        return saveDir + "/" + formatter.format(date) + ".PNG";
	 }
	 
	 /**
	  * The argument is a file path; the method returns null when the file is missing or the stream
	  * cannot be decoded.
	  */
	 protected Bitmap getLocalBitmap(String url) 
	 {
		     Bitmap bitmap=null;
		     
		     try {
		          FileInputStream fis = new FileInputStream(url);
		          bitmap = BitmapFactory.decodeStream(fis);  // /把流转化为Bitmap图片        
		     } catch (FileNotFoundException e) {
		          e.printStackTrace();
		     }
		     
		     return bitmap;
	 }
	 
	 /**
	  * The detector's onFling always returns false, so touches passed through gestureListener are
	  * never consumed.
	  */
	 protected void initGesture()
	 {    
	        // Gesture detection
	        gestureDetector = new GestureDetector(new MyGestureDetector());
	        gestureListener = new View.OnTouchListener() {
	            public boolean onTouch(View v, MotionEvent event) {
	                return gestureDetector.onTouchEvent(event);
	            }
	        };
	        
	        supportGesture = true;
	 }
	 
	  /**
	   * Returns true by default, which lets a left-to-right fling finish the host activity;
	   * override it to return false to keep the screen open.
	   */
	  protected  boolean canSwipeLeftToBack()
	  {
		   return true;
	  }
	  
	    public void onClick(View v)
	    {
	    
	    }
	    
	    public void onLogoutDone()
	    {
	    
	    }	
	    
	    /**
	     * Only "1" picks the male placeholder, and any other value picks the female one; a null
	     * sexId throws.
	     */
	    protected int getTerminateImage( String sexId)
	    {
	    	   int ret;
	    	   
	    	   //男性
	    	   if(sexId.equals("1"))
	    	   {    
	    		   ret = R.drawable.defaultpicture_male;
	    	   }
	    	   else
	    	   {
	    		   ret = R.drawable.defaultpicture_female;
	    	   }
	    	   
	    	   return ret;
	    }
	    
	   
	    /**
	     * The OK button dismisses the dialog before calling onButtonOfTipDialogClicked.
	     */
	    protected void showTipDialog(Context context, String message)
	    {
	        CustomDialog.Builder builder = new CustomDialog.Builder(context);
	        builder.setMessage(message);
	        builder.setTitle(R.string.title_alert);
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	                onButtonOfTipDialogClicked();
	            }
	        });
	    
	        
	        builder.create().show();  
	    }
	    
	    protected void showData(String data, Define.LoadType type)
	    {
	    
	    }
	    
	    protected void doShowData(String text)
	    {
	    
	    }
	    
	    
	    /**
	     * The same tag reaches onPositiveButtonClicked or onNegativeButtonClicked, so one fragment
	     * can tell several dialogs apart.
	     */
	    protected void showAlertDialog(Context context, String message, final int tag)
	    {
	        CustomDialog.Builder builder = new CustomDialog.Builder(context);
	        builder.setMessage(message);
	        builder.setTitle(R.string.title_alert);
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	                onPositiveButtonClicked(tag);
	            }
	        });
	    
	        builder.setNegativeButton(R.string.cancel,
	                new android.content.DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog,
	                            int which) {
	                        dialog.dismiss();
	                        onNegativeButtonClicked(tag);
	                    }
	                });
	        
	        builder.create().show();  
	    }
	    
	    protected void onButtonOfTipDialogClicked()
	    {
	    
	    }
	    
	    /**
	     * Tag 1 sets mExit and calls setLogout(false) on the host, which must be a
	     * FragmentActivityBase or the cast throws. Any other tag runs preFinished first and then
	     * finishes the host activity.
	     */
	    protected void onPositiveButtonClicked(final int tag)
	    {
	    	if(1 == tag)
	    	{
	    		mExit = true;
	    		
	    		//设置是否Logout 成功
	    		((FragmentActivityBase)activity).setLogout(false);	    
	    	}
	    	else
	    	{ 
	    		preFinished();
	    		
	    		activity.finish();	   	    		
	    	}    	
	    }
	    
	    protected void RefreshMy()
	    {		
	    }
	    
	    protected void preFinished()
	    {
	    
	    }
	    
	    protected void onNegativeButtonClicked(final int tag)
	    {
	    
	    }
	    
	    /**
	     * Like showErrorWithRetry, but it shows the caller's text instead of the network-problem
	     * string.
	     */
	    public void showCustomError(String error)
	    {
	    	  mRootView.findViewById(R.id.progressbar).setVisibility(View.GONE);
	    	  mRootView.findViewById(R.id.retry).setVisibility(View.VISIBLE);
	    	  TextView textView = (TextView)mRootView.findViewById(R.id.current_action);
	    	  textView.setText(error);
	    }
	 
	 
	 @Override
	 public void onAttach(Activity activity) 
	 {
	   super.onAttach(activity);
	   
	   // Replaces the host reference with the activity being attached.
	   this.activity = activity;
	 }
	 
	 @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
			           Bundle savedInstanceState) 
	 {
	    // attachToRoot is false: the container only supplies layout params, and the fragment
	    // manager adds the returned view itself.
	    mRootView = inflater.inflate(getResourceId(), container, false);
	    mContext = inflater.getContext();
	    
	    initView();
	    initData();
	    
	    return mRootView;
	 }
	 
	 protected void share()
	 {
		 ((FragmentActivityBase)activity).share();			 
	 }
	 
	 public void showErrorWithRetry() 
	 {
	        mRootView.findViewById(R.id.progressbar).setVisibility(View.GONE);
	        mRootView.findViewById(R.id.retry).setVisibility(View.VISIBLE);
	        ((TextView) mRootView.findViewById(R.id.current_action)).setText(R.string.error_network_problem);
	 }
	 
	 /**
	  * tip is a string resource id, shown as a short toast centred on the screen.
	  */
	 public void showErrorTipDialog(int tip)
	 {
		   Toast toast = Toast.makeText(activity, tip, Toast.LENGTH_SHORT);
		   toast.setGravity(Gravity.CENTER, 0,  0);
		   toast.show();	   
	 }
	 
	 public  void setLastUpdateTime()
	 {
	       mLastRefreshDate = new Date();		
	 }
	 
	 
	 protected Date getLastUpdateTime()
	 {		        
	       return mLastRefreshDate;		
	 }
	 
	 /**
	  * Adds an Accept-Language header to the client, so it has to be called before requests are
	  * sent with that client.
	  */
	 public void addLanguageParameter(AsyncHttpClient client)
	 {
			String    languageCountry;
		 	
			languageCountry = getLanguageEnv();		  
		    client.addHeader("Accept-Language", languageCountry);		   
		}
	 
	 public void hideIndicator() 
	 {
	        mRootView.findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);
	 }
	 
	 protected String getLanguageEnv()
	 {
	      return  Helper.getLanguageEnv();
	 }
	    
	 public String appendCommonUrlPara(String url)
	 {
		   return  Helper.appendCommonUrlPara(url, MyApplication.mContext);
	 }
	 
	 protected  void showTip(String text, long delay)
	 {
		     Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	 }
	 
	 protected  void showTip(String text)
	 {
		     Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	 }
	 
	 protected void showTip(int  resId)
	 {
		     Toast.makeText(getActivity(), getString(resId), Toast.LENGTH_SHORT).show();
	 }
	 
	 private void initTipUI()
	 {
	 }
	 
	 protected void retry()
	 {	
	 
	 }
	 
	 /**
	  * Always returns an empty string here.
	  */
	 public  String getReadableLastUpdatedTime()
	 {      
	 
		   return "";		
	 }
	 
	 /**
	  * Any exception inside onFling is swallowed, and the fling is then reported as not handled.
	  */
	 class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
	 {
		 
	        @Override
	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	        {
	            try {
	                // A fling that drifts more than 250 pixels vertically is ignored, whatever its
	                // horizontal distance.
	                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	                    return false;
	            
	                // right to left swipe
	                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
	                {
	                	Log.i("test", "right");
	                } 
	                // left to right swipe
	                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
	                {
	                   Log.i("test", "left");
	                   
	                   // Of the two directions, only a left-to-right fling can finish the host
	                   // activity; a right-to-left fling only logs.
	                   if(canSwipeLeftToBack())
	                   {
	                      activity.finish();
	                   }
	                }
	            } catch (Exception e) {
	            }
	            return false;
	        }
	    }
	 
	 
	 /**
	  * Does nothing when the fragment has no arguments bundle or when val is null; otherwise it
	  * unboxes val into the bundle.
	  */
	 protected void putInt(String key, Integer val) 
	 {
		     if(getArguments()!= null)
		     {
		          if(val != null)
		          {
		               getArguments().putInt(key, val);
		          }
		     }
	 }
	 
	 
	 protected void onBackPressed()
	 {
		   if(activity != null)
		   {
			   activity.onBackPressed();
		   }
	 }
	 
	 @Override
	 public void onPause() 
	 {
		    // After the first pause, later resumes may report city changes.
		    mFirstAppear = false;
		    
		 	super.onPause();
	 }
	 
	 /**
	  * Sets the flag and a fresh timestamp on the application, so every fragment that resumes
	  * afterwards sees a timestamp different from the one it last stored.
	  */
	 protected void markCityChanged()
	 {
	       MyApplication app = MyApplication.getInstance();
	        
	        app.setCityChanged(true);
	        app.setLastTimeCityChanged(new Date());
	 }
	 
	 protected void onCityChanged()
	 {
	 
	 }
	    
	 /**
	  * It returns true only when the application flag is set, the timestamp object differs by
	  * reference from the stored one, and the fragment has been paused at least once. For example,
	  * a timestamp first seen on the first resume is stored silently; a new timestamp seen on a
	  * later resume is stored and fires onCityChanged.
	  */
	 protected boolean detectCityChanged()
	 {
	       boolean ret = false;

	        MyApplication app = MyApplication.getInstance();	        
	        if(app.isCityChanged())
	        {
	            if(mLastTimeCityChanged != app.getLastTimeCityChanged())
	            {
	            	   mLastTimeCityChanged = app.getLastTimeCityChanged();
	            	   
	            	   if(!mFirstAppear)
	            	   {
	                       ret = true;
	                       onCityChanged(); 
	            	   }
	            }
	        }
	        
	        return ret;
	 }
	 
	 /**
	  * A missing cityId defaults to "0", and "0" counts as no city selected.
	  */
	 protected boolean citySelected()
	 {
		boolean ret;
		 
	    SharedPreferences sp = activity.getSharedPreferences("SETTINGInfos",Activity.MODE_PRIVATE);		  
	    if("0".equals(sp.getString("cityId", "0")))
	    {
	    	 ret = false;
	    }
	    else
	    {
	    	 ret = true;
	    }
	    
	    return ret;
	 }
	 
	 /// 各自的子类重载
	 protected String getShareLogo()
	 {  
		   return "";
	 }
	 
	 protected String getShareTitle()
	 {
		   return "";
	 }
	 
	 protected String getShareTargetUrl()
	 {
		   return "";
	 }
	 
	 public void setCustomTitle( String tip)
	 {
		    // The layout needs a TextView with the design library's title id.
		    TextView title = (TextView)mRootView.findViewById(android.support.design.R.id.title);
		    title.setText(tip);
	 }
	 
	 
	  /**
	   * Refresh and load-more failures only show a toast, so the list already on screen stays. Any
	   * other load type shows cached content for cacheKey if there is any, and otherwise shows the
	   * retry error.
	   */
	  protected void httpRequestfailed(Context context, int wrapperId, String cacheKey,  Define.LoadType type)
	  {
	    	   String content;
	    	   
	    	   if(Define.LoadType.PULL_TO_REFRESH == type)
	    	   {
	    		    showErrorTipDialog(R.string.error_network_problem);
	    	   }
	    	   else if(Define.LoadType.PULL_TO_LOADMORE == type)
	    	   {
	    		     showErrorTipDialog(R.string.error_network_problem);
	    	   }
	    	   else
	    	   {
	   	            content = DbHelper.getCache(context, cacheKey);  
	    		   if(content != null)
	    		   {
	    			     // The wrapper has to be made visible before showData fills it, because
	    			     // the loading indicator is hidden at the same point.
	    			     mRootView.findViewById(wrapperId).setVisibility(View.VISIBLE);
	    			     hideIndicator();
	    			     showData(content, type);
	    		   }
	    		   else
	    		   {
	    			    showErrorWithRetry();
	    		   }
	    	   }
	 }
	  
	  
	    protected boolean isValid;
	 /**
	  * The text comes from the application context's resources, and the toast is placed at the
	  * bottom, unlike the centred error toast.
	  */
	 public void showNoMore()
	 {
		    String tip = MyApplication.mContext.getResources().getString(R.string.nomore);		   
		    Toast toast = Toast.makeText(activity, tip, Toast.LENGTH_SHORT);
		    toast.setGravity(Gravity.BOTTOM, 0, 0);
		    toast.show();
	 }	
	 
	 /**
	  * Request code 1 sends the login result to this fragment's onActivityResult.
	  */
	 protected void needReLogin()
	 {
		    Intent intent = new Intent(activity,LoginActivity.class);
	        Bundle bundle = new Bundle();     
	        intent.putExtras(bundle);
	        startActivityForResult(intent, 1);//表示调登录接口
	 }
	 
	    
	  /**
	   * The edit dialog starts with oldValue, limits input to maxLen, and passes the entered text
	   * with the tag to onEditPositiveButtonClicked; cancel goes to onNegativeButtonClicked like
	   * the alert dialog.
	   */
	  protected void showEditDialog(Context context, String message, String oldValue, int maxLen, final int tag)
	  {
	        CustomEditDialog.Builder builder = new CustomEditDialog.Builder(context);
	        builder.setMessage(message);
	        builder.setReturnValue(oldValue);
	        builder.setMaxLen(maxLen);
	       
	        builder.setTitle(R.string.title_alert);
	        builder.setPositiveButton(R.string.ok, new CustomEditDialog.OnInputConfirmedListener(){
	            @Override
	            public void onInputConfirmed(DialogInterface dialog, int which, String returnValue) {
	                dialog.dismiss();
	                onEditPositiveButtonClicked(tag, returnValue);
	            }
	        });
	        
	    
	        builder.setNegativeButton(R.string.cancel,
	                new android.content.DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog,
	                            int which) {
	                        dialog.dismiss();
	                        onNegativeButtonClicked(tag);
	                    }
	                });
	        
	        builder.create().show();  
	    }
	    
	     protected  void  onEditPositiveButtonClicked(final int tag, String returnValue)
	     {
	    
	     }	 
}
