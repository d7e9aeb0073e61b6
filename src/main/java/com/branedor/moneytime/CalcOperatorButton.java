/*
 * Operator key that paints +, -, /, * and = as centred line-and-dot glyphs on an orange background
 * instead of font text. drawText picks the glyph from the label and hands any other label back to
 * CalcButton. Every glyph is sized from getIconWidth, so the symbols scale with the view and share
 * one stroke thickness.
 */
package com.branedor.moneytime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class CalcOperatorButton extends CalcButton {

	public CalcOperatorButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CalcOperatorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CalcOperatorButton(Context context) {
		super(context);
	}

    @Override
    protected int getBgColor() {
        return Color.rgb(255, 200, 100);
    }


    /**
     * Builds one paint for all glyphs: the stroke width follows the icon size and the colour
     * follows the enabled state.
     */
    @Override
    protected void drawText(Canvas c) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(getStrokeWidth());
        if (!isEnabled())
            paint.setColor(this.getTextDisableColor());
        else
            paint.setColor(this.getTextColor());

        // Labels are matched exactly; an unmatched label, such as a multi-character one, goes to
        // the inherited text drawing, which does not use the paint built above.
        if (this.getText().equals("+"))
            drawPlus(c, paint);
        else if (this.getText().equals("-"))
            drawMinus(c, paint);
        else if (this.getText().equals("/"))
            drawDivide(c, paint);
        else if (this.getText().equals("*"))
            drawMultiply(c, paint);
        else if (this.getText().equals("="))
            drawEqual(c, paint);
        else
            super.drawText(c);
    }

    /**
     * Half-length of a glyph arm: half of a third of the shorter side. For a 300x240 view the
     * thirds are 100 and 80, so the arm is 40 pixels and the stroke 16.
     */
    private float getIconWidth() {
        float thirdOfWidth = getWidth() / 3.0f;
        float thirdOfHeight = getHeight() / 3.0f;
        return (thirdOfWidth < thirdOfHeight) ? thirdOfWidth/2.0f : thirdOfHeight/2.0f;
    }

    private float getStrokeWidth() {
        return getIconWidth() / 2.5f;
    }

    private void drawPlus(Canvas c, Paint paint) {
        float iconWidth = getIconWidth();
        // getWidth()/2 and getHeight()/2 are integer divisions, so on an odd size the centre
        // rounds down by half a pixel.
        c.drawLine(getWidth()/2 - iconWidth, getHeight()/2, getWidth()/2+ iconWidth, getHeight()/2, paint);
        c.drawLine(getWidth()/2, getHeight()/2 - iconWidth, getWidth()/2, getHeight()/2 + iconWidth, paint);
    }

    private void drawMinus(Canvas c, Paint paint) {
        float iconWidth = getIconWidth();
        c.drawLine(getWidth()/2 - iconWidth, getHeight()/2, getWidth()/2+ iconWidth, getHeight()/2, paint);
    }

    private void drawDivide(Canvas c, Paint paint) {
        float iconWidth = getIconWidth();
        c.drawLine(getWidth()/2 - iconWidth, getHeight()/2, getWidth()/2+ iconWidth, getHeight()/2, paint);
        // The dots sit one arm length above and below the bar, with a radius of half the stroke so
        // they match its thickness.
        c.drawCircle(getWidth()/2, getHeight()/2 - iconWidth, getStrokeWidth() /2, paint);
        c.drawCircle(getWidth()/2, getHeight()/2 + iconWidth, getStrokeWidth() /2, paint);
    }

    private void drawMultiply(Canvas c, Paint paint) {
        float iconWidth = getIconWidth();
        c.drawLine(getWidth()/2 - iconWidth, getHeight()/2 + iconWidth, getWidth()/2 + iconWidth, getHeight()/2 - iconWidth, paint);
        c.drawLine(getWidth()/2 - iconWidth, getHeight()/2 - iconWidth, getWidth()/2 + iconWidth, getHeight()/2 + iconWidth, paint);
    }

    private void drawEqual(Canvas c, Paint paint) {
        float iconWidth = getIconWidth();
        c.drawLine(getWidth()/2 - iconWidth, getHeight()/2 - iconWidth/2, getWidth()/2+ iconWidth, getHeight()/2 - iconWidth/2, paint);
        c.drawLine(getWidth()/2 - iconWidth, getHeight()/2 + iconWidth/2, getWidth()/2+ iconWidth, getHeight()/2 + iconWidth/2, paint);
    }
}
