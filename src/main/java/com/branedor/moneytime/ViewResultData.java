package com.branedor.moneytime;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Vector;

/**
 * What the display shows, as the engine hands it: the history, then the current operation with
 * what is typed or its result, one line each.
 */
public class ViewResultData {
    /**
     * The texts of one line. They are worked out once, when the engine hands its state over: the
     * display measures and draws each line several times, and evaluating each finished operation
     * again every time would grow with the history.
     */
    private static class Line {
        String operation = "";
        String input = "";
        ViewResultSubItem.StringType type = ViewResultSubItem.StringType.DEFAULT;

        void setResult(TokenInput result) {
            input = result.toString();
            type = result.isError() ? ViewResultSubItem.StringType.ERROR : ViewResultSubItem.StringType.RESULT;
        }
    }

    private TimeCalcEngine mEngine;
    private Vector<Line> mHistory = new Vector<Line>();
    private Line mCurrent = new Line();

    public ViewResultData(TimeCalcEngine engine) {
        mEngine = engine;
    }

    public void setHistory(Vector<TokenInputBlock> history) {
        mHistory = new Vector<Line>();
        for (TokenInputBlock operation : history) {
            Line line = new Line();
            line.operation = operation.toString();
            line.setResult(operation.evaluate());
            mHistory.add(line);
        }
    }

    public void setCurrentOperation(TokenInputBlock operation) {
        mCurrent.operation = (operation == null) ? "" : operation.toString();
    }

    public void setUserInput(TokenInput result) {
        mCurrent.setResult(result);
    }

    /**
     * The typed text, followed by the code of its AM or PM mode.
     */
    public void setUserInput(String input, USTimeMode mode) {
        mCurrent.input = input;
        if (mode == USTimeMode.AM) {
            mCurrent.input += Tags.CODE_AM;
        } else if (mode == USTimeMode.PM) {
            mCurrent.input += Tags.CODE_PM;
        }
        mCurrent.type = ViewResultSubItem.StringType.DEFAULT;
    }

    public int getLineCount() {
        return mHistory.size() + 1;
    }

    /**
     * Draws line i, or only measures it when draw is false; returns the x where it ends. A
     * finished operation's text already ends with its result, which is drawn once, in its own
     * colour.
     */
    public float drawLine(int i, Canvas canvas, Paint paint, float left_x, float baseline, boolean draw) {
        Line line = (i < mHistory.size()) ? mHistory.elementAt(i) : mCurrent;
        String operation = line.operation;
        if (line.type != ViewResultSubItem.StringType.DEFAULT && operation.endsWith(line.input)) {
            operation = operation.substring(0, operation.length() - line.input.length());
        }
        left_x = ViewResultSubItem.drawString(mEngine, operation, ViewResultSubItem.StringType.DEFAULT, canvas, paint, left_x, baseline, draw);
        return ViewResultSubItem.drawString(mEngine, line.input, line.type, canvas, paint, left_x, baseline, draw);
    }
}
