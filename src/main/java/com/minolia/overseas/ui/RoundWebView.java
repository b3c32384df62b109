package com.minolia.overseas.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.webkit.WebView;

/**
 * A WebView clipped to rounded corners of the given radius in pixels.
 */
public class RoundWebView extends WebView {
    private final int radius;
    private final Path path = new Path();

    public RoundWebView(Context context, int radius) {
        super(context);
        this.radius = radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // the visible area moves with the scroll position
        path.reset();
        path.addRoundRect(new RectF(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight()),
                radius, radius, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
