/*
 * A ScrollView whose measured height is capped just below the screen height, and which reports
 * each scroll change to the listener given to setOnScrollViewListener.
 */
package com.syvovo.madcontactsads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ScrollView;

public class ContactScrollView extends ScrollView {

    private DisplayMetrics metrics;
    private OnScrollViewListener scrollListener;

    public interface OnScrollViewListener {
        public void onScrolled(ContactScrollView v, int x, int y, int oldx, int oldy);
    }

    public ContactScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        metrics = context.getResources().getDisplayMetrics();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // The cap is the screen height minus 20dp; 1920px at density 3 gives 1860px.
        int maxHeight = Math.round(metrics.heightPixels - 20 * metrics.density);
        setMeasuredDimension(width, height > maxHeight ? maxHeight : height);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Called on every scroll change, so a listener must be set before the view scrolls.
        scrollListener.onScrolled(this, l, t, oldl, oldt);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setOnScrollViewListener(OnScrollViewListener l) {
        scrollListener = l;
    }

}
