/*
 * Shows an about screen filled from a JSON document fetched over HTTPS, and falls back to a
 * locally cached copy when the request fails. onCreate builds the layout and calls getContent; on
 * success the response text is rendered by showData and stored in the DbHelper cache under
 * "About", so a later failed request can render that stored copy instead of showing the retry
 * error. retry runs the same request again. Touches on the version title go to a GestureDetector,
 * and a long press on that title opens ServerActivity.
 */
package com.valdazo.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.valdazo.common.Define;
import com.valdazo.db.DbHelper;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends FragmentActivityBase implements View.OnTouchListener, GestureDetector.OnGestureListener {

    /**
     * Turns raw touch events from the version title into the gesture callbacks below; it is
     * created in onCreate and fed in onTouch.
     */
    GestureDetector mGestureDetector;

    public static void main(String[] args) {
    }

    @Override
    public void retry() {
        getContent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set title can not be accessed here, because  requestWindowFeature
        // should be called before setContentView
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);
        super.initGesture();
        setCustomTitle(R.string.about);

        getContent();

        // This activity is the listener, so the detector's callbacks land in the onDown to
        // onSingleTapUp methods of this class.
        mGestureDetector = new GestureDetector(this);
        TextView ll = (TextView) findViewById(R.id.versiontitle);
        ll.setOnTouchListener(this);
        // onTouch hands back the detector's result, which is false for a plain down because onDown
        // returns false, so the long-clickable view handles the touch sequence itself.
        ll.setLongClickable(true);
    }

    private void getContent() {
        String url = "https://%s/http/about";
        url = String.format(url, super.getHostIp());
        url = super.appendCommonUrlPara(url);

        String languageCountry = super.getLanguageEnv();

        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Accept-Language", languageCountry);
        client.get(url,  new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The bytes are decoded with the platform default charset.
                String text = new String(response);

                showData(text);
                findViewById(R.id.aboutdata).setVisibility(View.VISIBLE);

                hideIndicator();

                // The cache is written only after the text has been shown, under the same "About"
                // key that onFailure reads.
                DbHelper.addCache(AboutActivity.this, "About", text);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable exception) {

                // hit cache for this
               String content = DbHelper.getCache(AboutActivity.this, "About");
                // With no cached copy, the retry error is shown, and retry calls getContent again.
                if (null != content) {

                    findViewById(R.id.aboutdata).setVisibility(View.VISIBLE);
                    hideIndicator();

                    showData(content);
                } else {
                    showErrorWithRetry();
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /**
     * The response must hold "summary" and "homepage". Bad JSON or a missing key throws a
     * JSONException that is only printed, leaving any views set before the failure, while the data
     * area is already visible.
     */
    private void showData(String string) {
        findViewById(R.id.aboutdata).setVisibility(View.VISIBLE);

        JSONObject result;
        try {
            result = new JSONObject(string);

            String summary = result.getString("summary");
            TextView textViewSummary = (TextView)findViewById(R.id.summary);
            textViewSummary.setText(summary);

            // The version comes from the installed app, not from the response.
            String version = Define.getVerName(this);
            TextView textViewVersion = (TextView)findViewById(R.id.version);
            textViewVersion.setText(version);

            final String homepage = result.getString("homepage");

            TextView textViewHomepage = (TextView)findViewById(R.id.homepage);
            // The homepage is wrapped in <u> tags and parsed as HTML so it shows underlined like a
            // link.
            Spanned html = Html.fromHtml("<u>" + homepage + "</u>");
            textViewHomepage.setText(html);
            textViewHomepage.setOnClickListener(new View.OnClickListener(){
        
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // The raw homepage string, not the underlined text, is the target the browser
                    // intent opens.
                    i.setData(Uri.parse(homepage));
                    startActivity(i);
                }
            });
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // A long press on the version title is the only gesture that does anything, and it opens
        // the server settings screen.
        goSettingServer();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    private void goSettingServer() {
        Intent intent = new Intent(this, ServerActivity.class);
        startActivity(intent);
        
    }
}
