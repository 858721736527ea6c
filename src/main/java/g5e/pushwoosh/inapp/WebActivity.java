package g5e.pushwoosh.inapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import g5e.pushwoosh.internal.utils.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebActivity extends FragmentActivity {
    private WebView mWebView;
    private InAppLayout mMode;
    private ProgressBar mProgress;
    /**
     * Read from the extras extraHtmlId and extraCode.
     */
    private String mUrl, mCode;
    /**
     * True from startShow until the first onPageFinished, so polling starts once per show even if
     * onPageFinished fires more than once.
     */
    private boolean mMeasuring;
    private Handler mHandler;
    /**
     * Set once animateOpen has run, so animateClose only slides out a page that was slid in;
     * otherwise content is swapped at once.
     */
    private boolean mNeedCloseAnimation;

    /**
     * A single instance, so removeCallbacks in onNewIntent and onDestroy can cancel a pending
     * poll.
     */
    private Runnable mWaitTask = new Runnable() {

        @Override
        public void run() {
            waitContentMeasure(mWebView);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras must be read before the layout is built, since generateContentView needs mMode.
        injectData();

        setContentView(generateContentView(mMode));

        mHandler = new Handler();

        startShow();
    }

    private void startShow() {
        mMeasuring = true;
        mNeedCloseAnimation = false;

        // Hidden while loading, so nothing shows before the content has height and animateOpen has
        // set its start offset.
        mWebView.loadUrl(mUrl);
        mWebView.setVisibility(View.INVISIBLE);

        // DISPLAYED is sent when loading starts, before the page is visible.
        Eventer.sendEvent(this, new InAppEvent(InAppEvent.InAppEventType.DISPLAYED, mCode, mUrl, mMode));
    }

    private void injectData() {
        // The launching Intent must put an InAppLayout here; switching on a null mode throws.
        mMode = (InAppLayout) getIntent().getSerializableExtra("extraShowMode");
        mUrl = getIntent().getStringExtra("extraHtmlId");
        mCode = getIntent().getStringExtra("extraCode");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        mHandler.removeCallbacks(mWaitTask);

        // setIntent makes getIntent return the new Intent, which injectData then reads.
        setIntent(intent);
        injectData();

        // The slide-out direction comes from the mode just read from the new Intent.
        animateClose();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private View generateContentView(InAppLayout mode) {
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebClient());
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // Pages reach InAppJSBridge as the JavaScript global pushManager.
        mWebView.addJavascriptInterface(new InAppJSBridge(this), "pushManager");

        RelativeLayout.LayoutParams lp = createWebViewParams(mode);

        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.addView(mWebView, lp);

        // A translucent black scrim behind the message.
        relativeLayout.setBackgroundColor(0x44000000);

        mProgress = new ProgressBar(getApplicationContext());

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.CENTER_IN_PARENT);

        relativeLayout.addView(mProgress, lp2);

        // Taps on the scrim are consumed by the root and do not close the message.
        relativeLayout.setClickable(true);

        return relativeLayout;
    }

    /**
     * FULLSCREEN fills the parent; BOTTOM, TOP and DIALOG span the width, wrap their height and
     * sit at bottom, top or vertical centre. A mode outside the switch returns null.
     */
    private RelativeLayout.LayoutParams createWebViewParams(InAppLayout mode) {
        RelativeLayout.LayoutParams lp = null;
        switch (mode) {
            case FULLSCREEN:
                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                break;
            case BOTTOM:
                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case TOP:
                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;
            case DIALOG:
                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
        }

        return lp;
    }

    @Override
    public void onBackPressed() {
        Eventer.sendEvent(getApplicationContext(), new InAppEvent(InAppEvent.InAppEventType.CLOSED, mCode, mUrl, mMode));

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops polling, which would otherwise keep the closed activity and its WebView alive.
        mHandler.removeCallbacks(mWaitTask);

        super.onDestroy();
    }

    /**
     * Waits until content height exceeds 8 dp; on a density-3.0 screen that is 24 px.
     */
    private void waitContentMeasure(WebView view) {
        if (view.getContentHeight() > dpToPx(8)) {
            // Made visible first, so the slide-in can be seen.
            mWebView.setVisibility(View.VISIBLE);

            animateOpen();
        } else {
            mHandler.postDelayed(mWaitTask, 36);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void animateOpen() {
        mNeedCloseAnimation = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Display display = getWindowManager().getDefaultDisplay();
            Point outSize = new Point();
            display.getSize(outSize);

            // The full screen height places the page entirely off-screen before it slides in.
            int height = outSize.y;

            switch (mMode) {
                case DIALOG:
                case TOP:
                case FULLSCREEN:
                    // DIALOG and FULLSCREEN enter from above, like TOP.
                    mWebView.setTranslationY(-height);
                    break;
                case BOTTOM:
                    mWebView.setTranslationY(height);
                    break;
            }

            // alpha(1) restores a page that animateClose faded to 0; on first show alpha is
            // already 1.
            mWebView.animate().alpha(1).translationY(0).start();
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void animateClose() {
        // If no open animation has run (still measuring, or API below 14), the content is swapped
        // without a slide-out.
        if (mNeedCloseAnimation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Display display = getWindowManager().getDefaultDisplay();
            Point outSize = new Point();
            display.getSize(outSize);

            int height = outSize.y;

            switch (mMode) {
                case DIALOG:
                case TOP:
                case FULLSCREEN:
                    // Exits upward for these modes; BOTTOM keeps the positive height and exits
                    // downward.
                    height = -height;
                    break;
            }

            mWebView.animate().alpha(0).translationY(height).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // The view's animator is reused, so the listener is cleared to stop
                    // animateOpen's later animation from rerunning this reshow.
                    mWebView.animate().setListener(null);
                    // Reset here; animateOpen sets its own start offset after measuring.
                    mWebView.setTranslationY(0);
                    // Rebuilt because the new Intent's mode may differ from the old one.
                    mWebView.setLayoutParams(createWebViewParams(mMode));

                    startShow();
                }
            }).start();

        } else {
            mWebView.setLayoutParams(createWebViewParams(mMode));

            startShow();
        }
    }

    public void stopActivity() {
        finish();
    }

    private int dpToPx(int dp) {
        // For example, 8 dp at density 2.0 gives 16 px; the cast truncates.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private class WebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The spinner is hidden after every finished page load.
            mProgress.setVisibility(View.GONE);

            if (mMeasuring) {
                mMeasuring = false; //start measuring content height
                waitContentMeasure(view);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mProgress.setVisibility(View.VISIBLE);

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Defaults to true, so a pushwoosh url that does not match the pattern is logged and
            // not loaded.
            boolean result = true;
            Log.debug("Pushwoosh: WebActivity", "Trying to open url: " + url);

            if (url.startsWith("pushwoosh:")) {
                Pattern pattern = Pattern.compile("pushwoosh://(.*?)$");
                Matcher matcher = pattern.matcher(url);

                if (matcher.find()) {
                    result = applyPushwooshUrlScheme(matcher.group(1));
                } else {
                    Log.error("Pushwoosh: WebActivity", "Wrong url format: " + url);
                }
            } else if (url.startsWith("file:///")) {
                // The default returns false, so the WebView loads the file url itself.
                result = super.shouldOverrideUrlLoading(view, url);
            } else {
                // Any other url is handed to an external app.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    startActivity(i);
                    // Carries the clicked url, not the page url, and is sent only if startActivity
                    // succeeded.
                    Eventer.sendEvent(WebActivity.this, new InAppEvent(InAppEvent.InAppEventType.LINK_OPENED, mCode, url, mMode));
                } catch (ActivityNotFoundException e) {
                }

                // The overlay closes whether or not an app handled the link.
                finish();
            }

            return result;
        }

        private boolean applyPushwooshUrlScheme(String method) {
            // Only close is handled; any other method is logged and ignored.
            if (method.equals("close")) {
                stopActivity();
            } else {
                Log.error("Pushwoosh: WebActivity", "Unrecognized pushwoosh method: " + method);
            }

            // true keeps the WebView from loading the pushwoosh url itself.
            return true;
        }
    }
}
