package com.branedor.moneytime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The display. It sits in a HorizontalScrollView inside a ScrollView and is as large as its lines,
 * at least the area that it is given: the top of the screen while the keypad is open, the whole
 * height while it is closed, when the history shows.
 */
public class ViewResult extends View {
    private ViewResultData mData = null;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mWidth = 0;
    private int mHeight = 0;
    private int mResultHeight = 0;
    private boolean mIsOnTop = false;
    // The keypad's drawer starts closed, so the display starts expanded; opening it minimizes it.
    private boolean mExpanded = true;

    public ViewResult(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTimeCalc(TimeCalcEngine timeCalc) {
        mData = timeCalc.getScreenData();
        requestLayout();
        invalidate();
    }

    /**
     * resultHeight is the display's height while the keypad is open; the text is a quarter of it.
     * With isOnTop the lines start at the top of the view, else they end at its bottom.
     */
    public void setLayoutSize(int width, int height, int resultHeight, boolean isOnTop) {
        mWidth = width;
        mHeight = height;
        mIsOnTop = isOnTop;
        if (resultHeight != mResultHeight) {
            mResultHeight = resultHeight;
            mPaint.setTextSize(resultHeight / 4.0f);
            ViewResultSubItem.resetSizeSettings();
        }
        updateArea();
    }

    public void setExpanded() {
        mExpanded = true;
        updateArea();
    }

    public void setMinimized() {
        mExpanded = false;
        updateArea();
    }

    public boolean isHistoricView() {
        return mExpanded;
    }

    /**
     * The outer scroll view shows the area. Before the first size is known it keeps its own.
     */
    private void updateArea() {
        if (mHeight > 0) {
            View scrollView = (View) getParent().getParent();
            ViewGroup.LayoutParams params = scrollView.getLayoutParams();
            params.height = mExpanded ? mHeight : mResultHeight;
            scrollView.setLayoutParams(params);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float margin = mPaint.getFontSpacing() / 2;
        float width = 0;
        int lines = (mData == null) ? 0 : mData.getLineCount();
        for (int i = 0; i < lines; i++) {
            width = Math.max(width, mData.drawLine(i, null, mPaint, 0, 0, false));
        }
        int height = (int) (lines * mPaint.getFontSpacing() + margin);
        setMeasuredDimension(Math.max(mWidth, (int) (width + 2 * margin)),
                             Math.max(mExpanded ? mHeight : mResultHeight, height));
    }

    /**
     * Each line is right-aligned, so the newest text is where the scroll views end.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) {
            return;
        }
        float lineHeight = mPaint.getFontSpacing();
        float margin = lineHeight / 2;
        int lines = mData.getLineCount();
        float top = mIsOnTop ? 0 : getHeight() - margin - lines * lineHeight;
        for (int i = 0; i < lines; i++) {
            float baseline = top + (i + 1) * lineHeight - mPaint.descent();
            float width = mData.drawLine(i, null, mPaint, 0, baseline, false);
            mData.drawLine(i, canvas, mPaint, getWidth() - margin - width, baseline, true);
        }
    }
}
