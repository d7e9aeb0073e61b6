package com.branedor.moneytime;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Vector;

/**
 * What the display shows, as the engine hands it: the history, then the current operation with
 * what is typed or its result, one line each.
 */
public class ViewResultData {
    private TimeCalcEngine mEngine;
    private Vector<TokenInputBlock> mHistory = new Vector<TokenInputBlock>();
    private TokenInputBlock mCurrentOperation = null;
    private String mUserInput = "";
    private ViewResultSubItem.StringType mUserInputType = ViewResultSubItem.StringType.DEFAULT;

    public ViewResultData(TimeCalcEngine engine) {
        mEngine = engine;
    }

    public void setHistory(Vector<TokenInputBlock> history) {
        mHistory = history;
    }

    public void setCurrentOperation(TokenInputBlock operation) {
        mCurrentOperation = operation;
    }

    public void setUserInput(TokenInput result) {
        mUserInput = result.toString();
        mUserInputType = result.isError() ? ViewResultSubItem.StringType.ERROR : ViewResultSubItem.StringType.RESULT;
    }

    /**
     * The typed text, followed by the code of its AM or PM mode.
     */
    public void setUserInput(String input, USTimeMode mode) {
        mUserInput = input;
        if (mode == USTimeMode.AM) {
            mUserInput += Tags.CODE_AM;
        } else if (mode == USTimeMode.PM) {
            mUserInput += Tags.CODE_PM;
        }
        mUserInputType = ViewResultSubItem.StringType.DEFAULT;
    }

    public int getLineCount() {
        return mHistory.size() + 1;
    }

    /**
     * Draws line i, or only measures it when draw is false; returns the x where it ends.
     */
    public float drawLine(int i, Canvas canvas, Paint paint, float left_x, float baseline, boolean draw) {
        if (i < mHistory.size()) {
            TokenInputBlock operation = mHistory.elementAt(i);
            TokenInputBasic result = operation.evaluate();
            ViewResultSubItem.StringType type = result.isError() ? ViewResultSubItem.StringType.ERROR : ViewResultSubItem.StringType.RESULT;
            return drawOperation(operation.toString(), result.toString(), type, canvas, paint, left_x, baseline, draw);
        }
        String operation = (mCurrentOperation == null) ? "" : mCurrentOperation.toString();
        return drawOperation(operation, mUserInput, mUserInputType, canvas, paint, left_x, baseline, draw);
    }

    /**
     * A finished operation's text already ends with its result, which is drawn once, in its own
     * colour.
     */
    private float drawOperation(String operation, String input, ViewResultSubItem.StringType type, Canvas canvas, Paint paint, float left_x, float baseline, boolean draw) {
        if (type != ViewResultSubItem.StringType.DEFAULT && operation.endsWith(input)) {
            operation = operation.substring(0, operation.length() - input.length());
        }
        left_x = ViewResultSubItem.drawString(mEngine, operation, ViewResultSubItem.StringType.DEFAULT, canvas, paint, left_x, baseline, draw);
        return ViewResultSubItem.drawString(mEngine, input, type, canvas, paint, left_x, baseline, draw);
    }
}
