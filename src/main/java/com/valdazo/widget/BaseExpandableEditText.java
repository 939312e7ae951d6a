/*
 * Text field with a clear icon on the right that shows while text is present and empties the field
 * when tapped, plus optional suggestions fetched over HTTP as the user types. After each change, a
 * TextWatcher swaps the right drawable and calls the subclass hook inputChanged. When isShowSearch
 * returns true, it also sends the text as query parameter "q" to getSearchUrl. A JSON array
 * response becomes a list of its objects' "name" values, shown in a ListPopupWindow anchored under
 * the field. Picking one sets the text, and isChooseSearchItem stops that change from starting a
 * new search.
 */
package com.valdazo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.ListPopupWindow;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valdazo.Activity.R;
import com.valdazo.common.StringUtil;
import com.valdazo.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

public abstract class BaseExpandableEditText extends AppCompatEditText {
    private Drawable rightDrawable;
    private Rect rect;
    /**
     * Replaced by each non-empty search result, and the popup's item clicks index into it.
     */
    private List<String> mSearchItems;
    private ListPopupWindow listPopupWindow;
    /**
     * Set when a suggestion is picked, so the text change that setText then triggers skips
     * searching. That change clears it again.
     */
    private boolean isChooseSearchItem = false;

    protected boolean mIsShowSearch = false;

    public BaseExpandableEditText(Context context) {
        super(context);
        changeEvent(context, null);
    }

    public BaseExpandableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        changeEvent(context, attrs);
    }

    public BaseExpandableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        changeEvent(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift counts as a tap on the clear icon.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (rightDrawable != null) {
                rect = rightDrawable.getBounds();
                int x = (int) event.getX();
                int ew = getWidth();
                int iw = rect.width();
                // The hit zone is the icon width plus 10 px from the right edge. With a width of
                // 500 and an icon of 40, any x above 450 clears the field.
                if (x > ew - iw - 10) {
                    setText("");
                    // The base class receives a cancel rather than a lift at that spot.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // A null right drawable leaves the last one cached, so the tap zone stays active after the
        // icon is hidden.
        if (right != null) {
            rightDrawable = right;
        }
        super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    protected void finalize() throws Throwable {
        rightDrawable = null;
        rect = null;
        super.finalize();
    }

    protected boolean isShowSearch() {
        return mIsShowSearch;
    }

    /**
     * Default endpoint, which subclasses can override to query another service.
     */
    protected String getSearchUrl() {
        return "http://api.example/http/emailprovider";
    }

    private void changeEvent(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExpandableEditText);
        typedArray.recycle();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Index 0 is the left drawable, carried over so only the right side changes.
                // Intrinsic bounds give the clear icon the width that onTouchEvent measures, and
                // they pass through the override above, which caches the icon.
                Drawable leftDrawable = getCompoundDrawables()[0];
                if (StringUtil.isEmpty(getText().toString())) {
                    setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
                } else {
                    setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, getResources().getDrawable(R.drawable.delete_icon_normal), null);
                }
                // Runs on every change, including changes made by setText and by the clear icon.
                inputChanged(s.toString());

                if (isShowSearch()) {
                    // This change came from picking a suggestion, so the flag is consumed and no
                    // search starts.
                    if (isChooseSearchItem) {
                        isChooseSearchItem = false;
                    } else {
                        if (!TextUtils.isEmpty(s)) {
                            if (isShowSearch()) {
                                search(s.toString());
                            } else {
                                if (listPopupWindow != null && listPopupWindow.isShowing()) {
                                    listPopupWindow.dismiss();
                                }
                            }
                        } else {
                            // Empty text closes any open popup instead of querying.
                            if (listPopupWindow != null && listPopupWindow.isShowing()) {
                                listPopupWindow.dismiss();
                            }
                        }

                    }
                }

            }
        });
    }

    /**
     * Package-private, so subclasses must live in this package to implement it.
     */
    abstract void inputChanged(String text);

    /**
     * If the popup is already showing, it gets a new adapter. Otherwise a new popup is created,
     * anchored below this field and offset 4 dp. It is non-modal, so typing keeps reaching the
     * field.
     */
    private void showMatchWindow() {
        if (listPopupWindow != null && listPopupWindow.isShowing()) {
            listPopupWindow.setAdapter(new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_list_item_1, mSearchItems));
            listPopupWindow.show();
        } else {
            listPopupWindow = new ListPopupWindow(this.getContext());
            listPopupWindow.setAdapter(new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_list_item_1, mSearchItems));
            listPopupWindow.setAnchorView(this);
            listPopupWindow.setVerticalOffset(UiUtils.d2p(this.getContext(), 4));
            listPopupWindow.setModal(false);
            listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    isChooseSearchItem = true;
                    // This triggers afterTextChanged, where isChooseSearchItem suppresses a
                    // search. setSelection then puts the cursor after the inserted text.
                    setText(mSearchItems.get(position));
                    setSelection(mSearchItems.get(position).length());
                    listPopupWindow.dismiss();
                }
            });
            listPopupWindow.show();
        }
    }

    private void search(String queryCondition) {
        // A new client is created for each query, and the text goes as parameter q.
        AsyncHttpClient client = new AsyncHttpClient();
        String url = getSearchUrl();
        RequestParams params = new RequestParams();
        params.put("q", queryCondition);
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                String content = new String(responseBody);
                List<String> data = new ArrayList<String>();
                try {
                    JSONArray arrays = new JSONArray(content);
                    for (int i = 0; i < arrays.length(); i++) {
                        // optString gives an empty string for an entry without "name", so such an
                        // entry shows as a blank row.
                        data.add(arrays.getJSONObject(i).optString("name"));
                    }
                } catch (JSONException e) {
                    // A parse error keeps the names read before it.
                    e.printStackTrace();
                }
                // An empty result closes an existing popup. Otherwise the result replaces
                // mSearchItems and is shown 300 ms later through a post on this view.
                if (data.size() == 0 && listPopupWindow != null) {
                    listPopupWindow.dismiss();
                } else {
                    mSearchItems = data;
                    BaseExpandableEditText.this.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showMatchWindow();
                        }
                    }, 300);
                }
            }

            // Failures are ignored, and any open popup keeps its last items.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable error) {
            }
        });
    }
}
