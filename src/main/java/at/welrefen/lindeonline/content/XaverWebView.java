/*
 * A WebView that, when built with two arguments, enables JavaScript and installs a
 * XaverWebViewClient bound to the owning MainActivity; setContent hands that client the
 * ContentLoader being shown. An optional GestureDetector sees each touch first.
 */
package at.welrefen.lindeonline.content;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import at.welrefen.lindeonline.MainActivity;

public final class XaverWebView extends WebView {
    public static final String TAG = XaverWebView.class.getSimpleName();
    private GestureDetector gestureDetector;
    private XaverWebViewClient webClient;

    @Override
    protected final void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public XaverWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be a MainActivity, since the client is built with it.
        webClient = new XaverWebViewClient(((MainActivity) context), this);
        setWebViewClient(webClient);
        getSettings().setJavaScriptEnabled(true);
    }

    public XaverWebView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            // Short-circuit: a touch the detector consumes never reaches the WebView's own
            // handling.
            return gestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
        } else {
            return super.onTouchEvent(ev);
        }
    }

    public final void setGestureDetector(GestureDetector gestureDetector) {
        // Passing null turns gesture detection off again.
        this.gestureDetector = gestureDetector;
    }

    public final void setContent(ContentLoader content) {
        // The client holds one loader, replaced on each call.
        webClient.content = content;
    }

}
