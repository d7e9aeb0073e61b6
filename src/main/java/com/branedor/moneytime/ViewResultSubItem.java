/*
 * Splits a formatted result string into drawable pieces and lays them out left to right on a
 * Canvas. drawString either wraps an ERROR string in a single text piece or passes the string
 * through splitString, which turns marker characters into dedicated pieces (time labels,
 * operators, am/pm, user unit symbols) and gathers runs of other characters into text pieces. Each
 * piece's draw picks a colour from its type, paints only when asked, and returns the x just past
 * its text; drawString feeds that x into the next piece. Calling with draw false therefore only
 * measures the total width.
 */
package com.branedor.moneytime;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.LinkedList;
import java.util.List;

public class ViewResultSubItem {
    /**
     * The type of a piece selects its colour in getDefaultColor; DEFAULT, TIME, NUMBER, BLOCK and
     * USER_UNIT_PER_HOUR have no case there and fall to white.
     */
    public static enum StringType {
        DEFAULT, RESULT, OPERATOR, TIME, NUMBER, BLOCK, EDITED_BLOCK, HMS, HMS_LONG, AM_PM, ERROR, USER_UNIT, USER_UNIT_PER_HOUR
    };

    /**
     * The base constructor leaves this placeholder in place; every subclass shown here overwrites
     * it in its constructor.
     */
    protected String mTxt = "ViewResultSubItem";
    protected StringType mType = StringType.DEFAULT;

    public ViewResultSubItem(StringType type) {
        mType = type;
    }

    /**
     * Several types share a colour, e.g. EDITED_BLOCK and ERROR both give rgb(181, 32, 33), and
     * HMS and HMS_LONG both give rgb(157, 155, 240).
     */
    static public int getDefaultColor(StringType type) {
        int color;
        switch (type) {
        case OPERATOR:
            color = Color.rgb(235, 180, 90);
            break;
        case AM_PM:
            color = Color.WHITE;
            break;
        case EDITED_BLOCK:
        case ERROR:
            color = Color.rgb(181, 32, 33);
            break;
        case HMS:
        case HMS_LONG:
            color = Color.rgb(157, 155, 240);
            break;
        case RESULT:
            color = Color.rgb(24, 134, 24);
            break;
        case USER_UNIT:
            color = Color.rgb(70, 155, 70);
            break;
       default:
            color = Color.WHITE;
            break;
        }
        return color;
    }
    
    // A RESULT item keeps the result colour whatever type is asked for
    public int getColor(StringType type) {
        if (mType == StringType.RESULT)
            return getDefaultColor(mType);
        return getDefaultColor(type);
    }
    
    /**
     * Forwards to each subclass's static reset; the text and user unit versions shown here do
     * nothing.
     */
    public static void resetSizeSettings() {
        ViewResultTextSubItem.resetSizeSettings();
        ViewResultHMSSubItem.resetSizeSettings();
        ViewResultAmPmSubItem.resetSizeSettings();
        ViewResultOperatorSubItem.resetSizeSettings();
        ViewResultUserUnitSubItem.resetSizeSettings();
    }
    
    /**
     * The colour is set on the caller's paint, so it stays set after return. The result is the
     * right edge: left_x 10 with text measuring 24 returns 34. Canvas may be null when draw is
     * false.
     */
    public float draw(Canvas canvas, Paint paint, float left_x, float baseline, boolean draw) {
        paint.setColor(getColor(mType));        
        if (draw && canvas != null) {
            canvas.drawText(mTxt, left_x, baseline, paint);
        }
        return left_x + paint.measureText(mTxt);
    }
    
    /**
     * Returns the x after the last piece, or left_x unchanged when the string yields no pieces,
     * such as an empty string.
     */
    public static float drawString(TimeCalcEngine engine, String txt, StringType type, Canvas canvas, Paint paint, float left_x, float baseline, boolean draw) {
        List<ViewResultSubItem> items;
        // An ERROR string skips splitting, so letters such as 'E' or 's' in the message stay plain
        // text instead of becoming operator or unit pieces.
        if (type == StringType.ERROR) {
            items = new LinkedList<ViewResultSubItem>();
            items.add(new ViewResultTextSubItem(type, txt));
        } else {
            items = splitString(engine, txt, type);
        }
        for (ViewResultSubItem item : items) {
            left_x = item.draw(canvas, paint, left_x, baseline, draw);
        }
    
        return left_x;    
    }

    /**
     * Example: "12H30M" gives four pieces, text "12", the hours label, text "30", the minutes
     * label. An empty string gives an empty list.
     */
    private static List<ViewResultSubItem> splitString(TimeCalcEngine engine, String txt, StringType type) {
        List<ViewResultSubItem> items = new LinkedList<ViewResultSubItem>(); 
        ViewResultTextSubItem cur_item = null;
        char[] chars = txt.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            cur_item = addCharToTextItem(engine, type, chars[i], cur_item, items);
        }
        // Flushes the trailing run; without this, text after the last marker, such as the "5" in
        // "H5", would be dropped.
        if (cur_item != null) items.add(cur_item);
        return items;    
    }
    
    // Code characters become their own item; other characters are gathered into a text item
    private static ViewResultTextSubItem addCharToTextItem(TimeCalcEngine engine, StringType type, char c, ViewResultTextSubItem cur_item, List<ViewResultSubItem> items) {
        switch (c) {
        case 'H':
        case 'M':
        case 'S':
        case 'h':
        case 'm':
        case 's':
        case '*':
        case '/':
        case '+':
        case '_':
        case '(':
        case ')':
        case '=':
        case '%':
        case 'O':
        case 'I':
        case 'E':
        case '"':
        case 'a':
        case 'p':
        case '$':
        case 'C':
        case 'B':
        case 'A':
            // The pending run is added before the marker's piece to keep left-to-right order, and
            // is cleared so the next ordinary character starts a new run.
            if (cur_item != null) items.add(cur_item);
            items.add(generateCodeItem(engine, type, c));
            cur_item = null;
            break;
        default:
            // A run starts with the caller's type, so all plain text in one call shares that
            // colour.
            if (cur_item == null) {
                cur_item = new ViewResultTextSubItem(type, c);
            } else {
                cur_item.addChar(c);
            }
            break;
        }
        
        // Null after a marker; splitString passes this back in with the next character.
        return cur_item;
    }
    
    /**
     * Markers map to HMS label pieces, operator pieces that also keep the marker character, am/pm
     * pieces, user unit pieces, or text pieces for parentheses; a character with no case becomes a
     * one-character text piece.
     */
    private static ViewResultSubItem generateCodeItem(TimeCalcEngine engine, StringType type, char c) {
        switch (c) {
        case 'H':
            return new ViewResultHMSSubItem(type, TimeCalcEngine.getString(R.string.result_hours, "hours"));
        case 'M':
            return new ViewResultHMSSubItem(type, TimeCalcEngine.getString(R.string.result_minutes, "minutes"));
        case 'S':
            return new ViewResultHMSSubItem(type, TimeCalcEngine.getString(R.string.result_seconds, "seconds"));
        case '_':
            return new ViewResultOperatorSubItem(type, TimeCalcEngine.getString(R.string.result_minus, "-"), c);
        case '+':
            return new ViewResultOperatorSubItem(type, TimeCalcEngine.getString(R.string.result_plus, "+"), c);
        case '*':
            return new ViewResultOperatorSubItem(type, TimeCalcEngine.getString(R.string.result_multiply, "*"), c);
        case '/':
            return new ViewResultOperatorSubItem(type, TimeCalcEngine.getString(R.string.result_divide, "/"), c);
        case '(':
            return new ViewResultTextSubItem(type, TimeCalcEngine.getString(R.string.result_open_parenthesis, "("));
        case ')':
            return new ViewResultTextSubItem(type, TimeCalcEngine.getString(R.string.result_close_parenthesis, ")"));
        case '=':
            return new ViewResultOperatorSubItem(type, TimeCalcEngine.getString(R.string.result_equal, "="), c);
        case '.':
            return new ViewResultTextSubItem(type, TimeCalcEngine.getString(R.string.result_dot, "."));
        case ':':
            return new ViewResultTextSubItem(type, TimeCalcEngine.getString(R.string.result_semicolumn, ":"));
        case 'h':
            return new ViewResultHMSSubItem(type, TimeCalcEngine.getString(R.string.result_h, "h"));
        case 'm':
            return new ViewResultHMSSubItem(type, TimeCalcEngine.getString(R.string.result_m, "m"));
        case 's':
            return new ViewResultHMSSubItem(type, TimeCalcEngine.getString(R.string.result_s, "s"));
        case '%':
            return new ViewResultOperatorSubItem(type, TimeCalcEngine.getString(R.string.result_modulo_day, "Mod24h="), c);
        case '"':
            return new ViewResultOperatorSubItem(type, TimeCalcEngine.getString(R.string.result_to_hms, "-hsm->"), c);
        case 'a':
            return new ViewResultAmPmSubItem(type, TimeCalcEngine.getString(R.string.result_am, "am"));
        case 'p':
            return new ViewResultAmPmSubItem(type, TimeCalcEngine.getString(R.string.result_pm, "pm"));
        case 'O':
            return new ViewResultOperatorSubItem(type, TimeCalcEngine.getString(R.string.result_to_hours, "-h->"), c);
        case 'I':
            return new ViewResultOperatorSubItem(type, TimeCalcEngine.getString(R.string.result_to_minutes, "-m->"), c);
        case 'E':
            return new ViewResultOperatorSubItem(type, TimeCalcEngine.getString(R.string.result_to_seconds, "-s->"), c);
        case '$':
            // The four user unit symbols are read from the engine instance, so engine must not be
            // null when the string contains '$', 'C', 'B' or 'A'; the other markers use the static
            // getString.
            return new ViewResultUserUnitSubItem(type, engine.getUserUnitSymbol());
        case 'C':
            return new ViewResultUserUnitSubItem(type, engine.getUserUnitPerSecondSymbol());
        case 'B':
            return new ViewResultUserUnitSubItem(type, engine.getUserUnitPerMinuteSymbol());
        case 'A':
            return new ViewResultUserUnitSubItem(type, engine.getUserUnitPerHourSymbol());
        default:
            return new ViewResultTextSubItem(type, c);
        }
    }
}
