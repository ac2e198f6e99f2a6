/*
 * Wraps a WebView, with JavaScript on, in a RelativeLayout that can reserve a strip at its bottom
 * for a back button and a forward button drawn on the canvas. Page events and back presses reach
 * the owner as EXIT, START and LOADED messages on the Handler given to setHandler, and nothing is
 * sent before one is set. onLayout must run before draw or a touch, as it sizes the web view and
 * builds the button rectangles and arrow paths that both read. With show_navigation false the
 * strip has height 0, drawing is turned off and touches are left unhandled.
 */
package com.alvetra.android.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.view.MotionEvent;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.Shading;

public class NavigableWebView extends RelativeLayout {
    WebView webView;
    
    /**
     * Message codes sent to the Handler: EXIT when back is asked for with no page history, START
     * when a page begins, and LOADED when it finishes or five seconds after it begins.
     */
    public static final byte EXIT = 1;
    public static final byte START = 2;
    public static final byte LOADED = 3;
    
    Handler callback;
    
    /**
     * Bar geometry in pixels, set by onLayout: h_bar is the strip height, w_bar the view width,
     * and top_bar and bottom_bar the strip's top and bottom edges; as shorts they hold values up
     * to 32767.
     */
    short h_bar;
    short w_bar;
    short top_bar;
    short bottom_bar;
    
    int bar_text_color;
    
    Shading button_shading;
    Shading bar_shading;
    
    Paint paint;
    RectF button_1, button_2;
    
    Path arrow_back, arrow_forward;
    
    /**
     * Whether the button strip is laid out, drawn and touchable; while false, onLayout gives it no
     * height.
     */
    boolean show_navigation = false;
    
    public NavigableWebView(Context context) {
        super(context);
        
        final NavigableWebView navigable = this;
        
        webView = new WebView(context);

        // Setting a WebViewClient makes links open inside this WebView rather than being handed to
        // a browser app.
        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                
                // Redraws the strip so the forward button, which is shown only when forward
                // history exists, follows the new page.
                navigable.invalidate();
                
                if(callback != null) {
                    callback.sendEmptyMessage(START);
                    // The delayed LOADED lets the receiver hear of an end within 5 seconds even if
                    // onPageFinished never comes, so a page that does finish sends LOADED twice.
                    callback.sendEmptyMessageDelayed(LOADED, 5000);
                }
                
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                
                if(callback != null)
                    callback.sendEmptyMessage(LOADED);
            }
        };
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(client);
        webView.setVerticalScrollBarEnabled(false);
        
        this.addView(webView);

        // A ViewGroup normally skips its own drawing, so this is needed for the strip to be
        // painted; onLayout turns drawing off again when the strip is hidden.
        setWillNotDraw(false);
        // Being clickable makes super.onTouchEvent claim the down event, so the later up event
        // that triggers a button still reaches onTouchEvent.
        setClickable(true);
        
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        
        // Handle downloads
        webView.setDownloadListener(new DownloadListener() {  
            public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype,
                long contentLength) {
                // Downloads are handed to an external app. A URL that nothing handles is not
                // downloaded.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    SectionManager.instance.activity.startActivity(intent); 
                } catch (ActivityNotFoundException e) {
                }
             }
        });
    }
    
    public void setHandler(Handler handler) {
        this.callback = handler;
    }
    
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }
    
    public void loadData(String data) {
        // Base64 keeps characters such as '#' and '%' in the HTML from being read as URL syntax;
        // the bytes are UTF-8 to match the charset given in the MIME type.
        webView.loadData(Base64.encodeToString(data.getBytes(java.nio.charset.StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
    }
    
    /**
     * Either shading may be null: draw then skips the strip background, or both buttons.
     */
    public void setStyle(Shading bar_shading, Shading button_shading, int text_color) {
        this.bar_shading = bar_shading;
        this.button_shading = button_shading;
        this.bar_text_color = text_color;
    }
    
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        
        w_bar = (short)(r - l);
        
        if(show_navigation) {
            // The strip grows by 45 px for each full 330 px of width, so 300 px wide gives 45 and
            // 720 px gives (2 + 1) * 45 = 135.
            h_bar = (short)((w_bar / 330 + 1) * 45);
        } else {
            h_bar = 0;
            setWillNotDraw(true);
        }
        bottom_bar = (short)(b - t);
        top_bar = (short)(bottom_bar - h_bar);
        
        // The web view takes everything above the strip, which is the whole height when the strip
        // is hidden.
        webView.layout(0, 0, w_bar, top_bar);
        
        // For h_bar 135: pad is 27, each button is 135 wide and 81 tall, button_1 runs from x 27
        // to 162, button_2 from 216 to 351, and the arrows are 32 px wide.
        int pad = (int)(h_bar * 0.2f);
        int h_button = h_bar - pad * 2;
        button_1 = new RectF(pad, top_bar + pad, h_bar + pad, bottom_bar - pad);
        button_2 = new RectF(pad * 2 + button_1.right, top_bar + pad, pad * 2 + button_1.right + h_bar,
                bottom_bar - pad);
        
        paint.setTextSize((h_bar - pad * 2));
        
        int w_arrow = (int)(h_button * 0.4f);
        
        // build the back arrow
        arrow_back = new Path();
        // Starts at the button centre, offsets left by half the arrow width and traces a triangle
        // whose tip points left; the forward arrow mirrors it.
        arrow_back.moveTo((button_1.left + button_1.right) / 2, (button_1.top + button_1.bottom) / 2);
        arrow_back.offset(-w_arrow / 2, 0);
        arrow_back.rLineTo(w_arrow, -w_arrow / 2);
        arrow_back.rLineTo(0, w_arrow);
        arrow_back.rLineTo(-w_arrow, -w_arrow / 2);
        
        // build the forward arrow
        arrow_forward = new Path();
        arrow_forward.moveTo((button_2.left + button_2.right) / 2, (button_2.top + button_2.bottom) / 2);
        arrow_forward.offset(w_arrow / 2, 0);
        arrow_forward.rLineTo(-w_arrow, -w_arrow / 2);
        arrow_forward.rLineTo(0, w_arrow);
        arrow_forward.rLineTo(w_arrow, -w_arrow / 2);
        
    }
    
    
    /**
     * The arrows are filled in white. While a button shading is set, the back button is always
     * drawn, as back with no history sends EXIT, but the forward button only while a step forward
     * exists.
     */
    public void draw(Canvas canvas) {
        super.draw(canvas);
        
        if(bar_shading != null) {
            bar_shading.drawRect(canvas, 0, top_bar, w_bar, bottom_bar);
        }
        
        if(button_shading != null) {
            button_shading.drawRoundRect(canvas, button_1, 5, 5, bar_text_color);
            
            paint.setStyle(Paint.Style.FILL);
            
            paint.setColor(bar_text_color);
            
            paint.setColor(Color.WHITE);
            canvas.drawPath(arrow_back, paint);
            
            if(webView.canGoBackOrForward(1)) {
                button_shading.drawRoundRect(canvas, button_2, 5, 5, bar_text_color);
                
                canvas.drawPath(arrow_forward, paint);
                
            }
            
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        
        // With the strip hidden, returning false leaves the touch unhandled by this layout.
        if(!show_navigation) {
            return result;
        }
        
        float x = event.getX();
        float y = event.getY();
        // Only the lift that ends a tap navigates, not its down and move events.
        boolean up = event.getActionMasked() == MotionEvent.ACTION_UP;
        
        if(up && touchesRect(button_1, x, y)) {
            goBack();
        } else if(up && touchesRect(button_2, x, y)) {
            if(webView.canGoForward()) {
                webView.goForward();
            }
        }
        
        result = super.onTouchEvent(event);
        
        return result;
    }
    
    public boolean touchesRect(RectF rect, float x, float y){
        // The comparisons are strict, so a touch exactly on an edge counts as outside.
        if (x > rect.left && x < rect.right && y > rect.top && y < rect.bottom){
          return true;    
        }
        else{ 
          return false; 
        }
      }
    
    public boolean canGoBack() {
        return webView.canGoBack();
    }
    
    /**
     * Returns true when it stepped back in the history; otherwise it sends EXIT to the Handler, if
     * one is set, and returns false.
     */
    public boolean goBack() {
        boolean result = false;
        
        if(webView.canGoBack()) {
            webView.goBack();
            result = true;
        } else {
            if(callback != null)
                callback.sendEmptyMessage(EXIT);
        }
        
        return result;
    }

    
    
}
