/*
 * Key that shows either plain text or the two user unit labels stacked, chosen by the DisplayType
 * set through setDisplayType. In the two user unit modes, drawText draws one label large and
 * centred and the other small and greyed in the lower-right corner; setUserUnits supplies both
 * strings. The display type also picks the background: blue for TIME_NOW, yellow otherwise.
 */
package com.branedor.moneytime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

public class CalcUserUnitButton extends CalcButton {

    public enum DisplayType { DEFAULT, TIME_NOW, USER_UNIT, USER_UNIT_PER_TIME }
    private DisplayType mType = DisplayType.DEFAULT;
    private String mUserUnit = "$";
    private String mUserUnitPerTime = "$/h";

    public CalcUserUnitButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CalcUserUnitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalcUserUnitButton(Context context) {
        super(context);
    }

    @Override
    protected int getBgColor() {
        if (mType == DisplayType.TIME_NOW)
            return Color.rgb(150, 150, 255);

        return Color.rgb(255, 255, 0);
    }

    public void setUserUnits(String unit, String unitPerTime) {
        mUserUnit = unit;
        mUserUnitPerTime = unitPerTime;
    }

    public void setDisplayType(DisplayType type) {
        mType = type;
    }

    @Override
    protected void drawText(Canvas c, TextBounds textBounds, Paint paint) {
        if (mType == DisplayType.DEFAULT || mType == DisplayType.TIME_NOW) {
            super.drawText(c, textBounds, paint);
            return;
        }

        String upper = mUserUnit;
        String lower = mUserUnitPerTime;
        // The font size always comes from mUserUnitPerTime, measured before the swap below, so
        // both layouts use one size.
        TextBounds bounds = new TextBounds(lower, getWidth(), getHeight(), paint);
        int upperFontColor = isEnabled() ? getTextColor() : getTextDisableColor();
        int lowerFontColor = getTextDisableColor();

        if (mType == DisplayType.USER_UNIT) {
            upper = mUserUnit;
            lower = mUserUnitPerTime;
        } else if (mType == DisplayType.USER_UNIT_PER_TIME) {
            upper = mUserUnitPerTime;
            lower = mUserUnit;
        }

        Paint bigPaint = new Paint(paint);
        bigPaint.setTextSize(bounds.getTextFontSize());
        bigPaint.setColor(upperFontColor);
        Paint smallPaint = new Paint(paint);
        smallPaint.setTextSize(bounds.getTextFontSize() * 0.55f);
        smallPaint.setColor(lowerFontColor);

        Rect bigBounds = new Rect();
        Rect smallBounds = new Rect();
        Rect quoteBounds = new Rect();
        bigPaint.getTextBounds(upper, 0, upper.length(), bigBounds);
        smallPaint.getTextBounds(lower, 0, lower.length(), smallBounds);
        smallPaint.getTextBounds("\"", 0, 1, quoteBounds);

        // The small label is right-aligned with a margin of one quote-mark width, and its baseline
        // sits one quote height above the bottom; for width 200, label width 40 and quote width 6,
        // x is 154.
        float xSmall = getWidth() - smallBounds.width() - quoteBounds.width();
        float ySmall = getHeight() - quoteBounds.height();
        c.drawText(lower, xSmall, ySmall, smallPaint);

        float xBig = (getWidth() - bigBounds.width())/2.0f;
        // The big label is centred vertically unless that would overlap the small one. Height 200
        // and big height 60 give 130, while ySmall 190 minus small height 30 gives 160, so 130 is
        // used.
        float yBig =  Math.min(ySmall - smallBounds.height(), (getHeight() + bigBounds.height())/2.0f);
        c.drawText(upper, xBig, yBig, bigPaint);
    }
}
