/*
 * Number key: a CalcButton whose only change is a fixed light grey background from getBgColor,
 * leaving construction and drawing to CalcButton.
 */
package com.branedor.moneytime;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class CalcNumButton extends CalcButton {

	public CalcNumButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CalcNumButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CalcNumButton(Context context) {
		super(context);
	}

	@Override
	protected int getBgColor() {
		return Color.rgb(180, 180, 180);
	}
}
