package com.branedor.moneytime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.widget.Button;

/**
 * A keypad key that paints itself: a solid colour and its centred label. The action is the
 * TimeCalcEngine key code that a click sends now.
 */
public class CalcButton extends Button {

	private int mBtnAction = 0;

	public CalcButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CalcButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CalcButton(Context context) {
		super(context);
	}

	public void setBtnAction(int btnAction) {
		mBtnAction = btnAction;
	}

	public int getBtnAction() {
		return mBtnAction;
	}

	public void vibrate() {
		performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	}

	/**
	 * Clear, Backspace and Parenthesis keep this pink; the other keys have their own colours.
	 */
	protected int getBgColor() {
		return Color.rgb(240, 150, 150);
	}

	protected int getTextColor() {
		return Color.BLACK;
	}

	protected int getTextDisableColor() {
		return Color.rgb(110, 110, 110);
	}

	/**
	 * A disabled key is paled halfway to white, a pressed one darkened by a third. A one-pixel gap
	 * is left around the key.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		int color = getBgColor();
		if (!isEnabled())
			color = Color.rgb((Color.red(color) + 255) / 2, (Color.green(color) + 255) / 2, (Color.blue(color) + 255) / 2);
		else if (isPressed())
			color = Color.rgb(Color.red(color) * 2 / 3, Color.green(color) * 2 / 3, Color.blue(color) * 2 / 3);

		Paint paint = new Paint();
		paint.setColor(color);
		canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);

		drawText(canvas);
	}

	protected void drawText(Canvas c) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		drawText(c, new TextBounds(getText().toString(), getWidth(), getHeight(), paint), paint);
	}

	protected void drawText(Canvas c, TextBounds textBounds, Paint paint) {
		String text = getText().toString();
		paint.setTextSize(textBounds.getTextFontSize());
		paint.setColor(isEnabled() ? getTextColor() : getTextDisableColor());
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Centred: the baseline sits half the font's height below the middle, less its descent.
		float x = (getWidth() - paint.measureText(text)) / 2.0f;
		float y = (getHeight() - metrics.ascent - metrics.descent) / 2.0f;
		c.drawText(text, x, y, paint);
	}

	/**
	 * The size a text takes in a key: at most 80% of its width and half its height.
	 */
	public static class TextBounds {
		private float mTextFontSize;

		public TextBounds(String text, int width, int height, Paint paint) {
			Paint measure = new Paint(paint);
			measure.setTextSize(100.0f);
			Paint.FontMetrics metrics = measure.getFontMetrics();
			mTextFontSize = 100.0f * (height * 0.5f) / (metrics.descent - metrics.ascent);
			float textWidth = measure.measureText(text);
			if (textWidth > 0)
				mTextFontSize = Math.min(mTextFontSize, 100.0f * (width * 0.8f) / textWidth);
		}

		public float getTextFontSize() {
			return mTextFontSize;
		}
	}
}
