package com.branedor.moneytime;

import android.graphics.Canvas;
import android.graphics.Paint;

class ViewResultUserUnitSubItem extends ViewResultSubItem {

    public ViewResultUserUnitSubItem(StringType type, String txt) {
        super(type);
        mTxt = txt;
    }
    
    // Unit symbols are drawn smaller, in the user unit colour
    @Override
    public float draw(Canvas canvas, Paint paint, float left_x, float baseline, boolean draw) {
    	// A copy, so the smaller size and unit colour do not carry over to later items.
    	Paint pnt = new Paint(paint);
        pnt.setColor(getColor(ViewResultSubItem.StringType.USER_UNIT));
        // e.g. a 40 px text size gives 28 px.
        pnt.setTextSize(pnt.getTextSize() * 0.7F);
        if (draw && canvas != null) {
            canvas.drawText(mTxt, left_x, baseline, pnt);
        }
        // Measured with the smaller paint, so the next item starts right after the symbol.
        return left_x + pnt.measureText(mTxt);
    }

    /**
     * The size comes from the caller's paint each time, so there is nothing to reset.
     */
    public static void resetSizeSettings() {
    }

}
