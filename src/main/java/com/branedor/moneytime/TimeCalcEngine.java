/*
 * Keypad calculator engine for times, plain numbers and user-unit amounts. Key codes arrive
 * through onKeyClicked and are gathered as text in mCurrentInput, then turned into tokens added to
 * a tree of TokenInputBlock objects: mTopBlock is the root and mCurrentBlock is the innermost open
 * parenthesis. Pressing an operator flushes the pending text, or the previous result, into the
 * current block. A result operator evaluates the top block, stores the value in mLastResult and
 * flags that the next input starts a fresh top block, archiving finished operations in mHistory.
 * The is...Enabled methods read the same state to tell the UI which keys make sense next,
 * backspace walks that state back one step at a time, and the copy methods render operations as
 * readable text for the system clipboard through the shared activity.
 */
package com.branedor.moneytime;

import android.content.Context;
import android.text.ClipboardManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * Instances share only mActivity; input, block tree and history are per instance.
 */
public class TimeCalcEngine
{

    /**
     * Key codes passed to onKeyClicked; each digit code equals its digit, which onKeyClicked
     * relies on to build the character to append.
     */
    static public final int TCE_0 = 0;
    static public final int TCE_1 = 1;
    static public final int TCE_2 = 2;
    static public final int TCE_3 = 3;
    static public final int TCE_4 = 4;
    static public final int TCE_5 = 5;
    static public final int TCE_6 = 6;
    static public final int TCE_7 = 7;
    static public final int TCE_8 = 8;
    static public final int TCE_9 = 9;

    /**
     * Decimal point key; appends '.' to the pending text.
     */
    static public final int TCE_NUMBER_SEPARATOR = 22;

    /**
     * Not handled by onKeyClicked; only named by getBtnName.
     */
    static public final int TCE_OP_NONE = 100;

    static public final int TCE_OP_PLUS = 101;

    static public final int TCE_OP_MINUS = 102;
    static public final int TCE_OP_DIVIDE = 103;
    static public final int TCE_OP_MULTIPLY = 104;

    /**
     * Equal key, mapped to OP_EQUAL by getOperator and sent through addOperator like the other
     * operator keys.
     */
    static public final int TCE_OP_EQUAL = 106;

    /**
     * Modulo-day and conversion keys; isOperatorEnabled gates each one with its own is...Enabled
     * check.
     */
    static public final int TCE_OP_MODULO_DAY = 107;
    static public final int TCE_OP_TO_HOURS = 108;
    static public final int TCE_OP_TO_MINUTES = 109;
    static public final int TCE_OP_TO_SECONDS = 110;
    static public final int TCE_OP_TO_HMS = 111;

    static public final int TCE_BACKSPACE = 21;
    static public final int TCE_CLEAR = 20;

    /**
     * A single key that opens or closes a parenthesis, depending on canStartBlock and canEndBlock.
     */
    static public final int TCE_PARENTHESIS = 24;

    /**
     * Time unit keys append 'h', 'm' and 's'; after a decimal point addChar turns them into 'H',
     * 'M' and 'S'.
     */
    static public final int TCE_TIME_HOURS = 151;
    static public final int TCE_TIME_MINUTES = 152;
    static public final int TCE_TIME_SECONDS = 153;
    static public final int TCE_TIME_SEPARATOR = 154;

    /**
     * AM/PM keys only set mUSTimeMode, which is passed to TokenInput.createInput when the pending
     * text becomes a token.
     */
    static public final int TCE_TIME_ABSOLUTE = 157;
    static public final int TCE_TIME_AM = 155;
    static public final int TCE_TIME_PM = 156;

    /**
     * Inserts the current clock time, and only when no text is pending.
     */
    static public final int TCE_TIME_NOW = 158;

    // Units
    static public final int TCE_USER_UNIT = 170;
    /**
     * Unit keys append the markers '$', 'A', 'B' and 'C'; the last three are the per-hour,
     * per-minute and per-second forms.
     */
    static public final int TCE_USER_UNIT_PER_HOUR = 171;
    static public final int TCE_USER_UNIT_PER_MINUTE = 172;
    static public final int TCE_USER_UNIT_PER_SECOND = 173;

    // activity shared by all engine instances
    private static MoneyTimeActivity mActivity;

    /**
     * Replaces the activity for every engine instance, since mActivity is static.
     */
    public void setActivity(MoneyTimeActivity l_Activity) {
        mActivity = l_Activity;
    }

    /**
     * Looks up a string resource through the shared activity, except for the user unit id, which
     * is answered with the activity's configured unit symbol. Before any activity is set,
     * stringFailBack is returned unchanged.
     */
    public static String getString(int stringId, String stringFailBack) {
        if (null != mActivity) {
            if (R.string.result_user_unit == stringId) {
                return mActivity.getUserUnitSymbol();
            } else{
                return mActivity.getString(stringId);
            }
        } else {
            return(stringFailBack);
        }
    }

    /**
     * True while mCurrentInput holds typed text that is not yet a token; resetInput clears it.
     */
    private boolean mInputValid = false;
    /**
     * Raw typed text in the internal markers (digits, '.', ':', h m s, H M S, $ A B C);
     * flushCurrentInput turns it into a token.
     */
    private String mCurrentInput = "";

    /**
     * AM/PM choice applied to the pending text; it goes back to ABSOLUTE with every input reset.
     */
    private USTimeMode mUSTimeMode = USTimeMode.ABSOLUTE;

    /**
     * Text shown as the current input: the typed text, "0" after clear, or the last result's text.
     */
    private String mDisplayInput = "";
    /**
     * Root block of the operation being built; mCurrentBlock is this same object unless a
     * parenthesis is open.
     */
    private TokenInputBlock mTopBlock = null;
    private TokenInputBlock mCurrentBlock = null;
    /**
     * Value from the last result operator. While non-null the display shows a result, and
     * flushCurrentInput inserts it as the next operand.
     */
    private TokenInput mLastResult = null;

    /**
     * Set after evaluation, so that the next key adding input archives the finished top block and
     * starts a new one, via checkNewInput or startBlock.
     */
    private boolean mNeedNewTopBlock = false;

    /**
     * Only top blocks containing an equal operator are stored; once more than 1000 are held, the
     * oldest is dropped.
     */
    final private static int MAX_HISTORY_SIZE = 1000;
    private Vector<TokenInputBlock> mHistory = new Vector<TokenInputBlock>();

    /**
     * Builds a multi-line debug text. With bDetail it adds the raw input, the validity flag and
     * the last result, and uses the blocks' debug strings instead of toString.
     */
    public String getEngineState(boolean bDetail) {
        String details = "";
        if (bDetail) {
            String indent = "  ";
            details += indent;
            details += "input=" + mCurrentInput;
            details += ", valid=" + mInputValid;
            details += ", display=" + mDisplayInput;

            details += "\n";
            details += indent;
            if (null != mLastResult) {
                details += "mLastResult=" + mLastResult.toDebugString() + "\n";
            } else {
                details += "mLastResult=null" + "\n";
            }

            details += indent;
            if (null != mTopBlock) {
                details += "mTopBlock=" + mTopBlock.toDebugString() + "\n";
            } else {
                details += "mTopBlock=null" + "\n";
            }
        } else {
            String indent = "  ";
            details += indent;
            details += "display=" + mDisplayInput + "\n";

            details += indent;
            if (null != mTopBlock) {
                details += "mTopBlock=" + mTopBlock.toString() + "\n";
            } else {
                details += "mTopBlock=null" + "\n";
            }
        }
        return details;
    }

    /**
     * Packs the history, the operation in progress and the input line for the view; a pending
     * result takes precedence over the typed text, which is passed along with its AM/PM mode.
     */
    public ViewResultData getScreenData()
    {
        ViewResultData viewData = new ViewResultData(this);
        viewData.setHistory(mHistory);
        viewData.setCurrentOperation(mTopBlock);
        if (null != mLastResult) {
            viewData.setUserInput(mLastResult);
        } else {
            viewData.setUserInput(mDisplayInput, mUSTimeMode);
        }

        return viewData;
    }

    /**
     * clear() builds the first top block and shows "0".
     */
    public TimeCalcEngine(MoneyTimeActivity  l_Activity) {
        setActivity(l_Activity);
        clear();
    }

    /**
     * mTopBlock is nulled before clear() so that createNewTopBlock does not archive the current
     * operation into the history that was just emptied.
     */
    public void clearHistory()
    {
        mHistory.clear();
        mTopBlock = null;
        clear();
    }

    /**
     * Maps an operator key code to its TokenOperator, or to null for any other code; onKeyClicked
     * only calls it with mapped codes.
     */
    private TokenOperator getOperator(int l_Operator) {
        TokenOperator tokenOp = null;
        switch(l_Operator){
            case TCE_OP_PLUS:
                tokenOp = TokenOperator.OP_ADDITION;
                break;
            case TCE_OP_MINUS:
                tokenOp = TokenOperator.OP_SUBTRACTION;
                break;
            case TCE_OP_DIVIDE:
                tokenOp = TokenOperator.OP_DIVISION;
                break;
            case TCE_OP_MULTIPLY:
                tokenOp = TokenOperator.OP_MULTIPLICATION;
                break;
            case TCE_OP_EQUAL:
                tokenOp = TokenOperator.OP_EQUAL;
                break;

            case TCE_OP_MODULO_DAY:
                tokenOp = TokenOperator.OP_MODULO_DAY;
                break;
            case TCE_OP_TO_HOURS:
                tokenOp = TokenOperator.OP_TO_HOURS;
                break;
            case TCE_OP_TO_MINUTES:
                tokenOp = TokenOperator.OP_TO_MINUTES;
                break;
            case TCE_OP_TO_SECONDS:
                tokenOp = TokenOperator.OP_TO_SECONDS;
                break;
            case TCE_OP_TO_HMS:
                tokenOp = TokenOperator.OP_TO_HMS;
                break;
            default:
                break;
        }
        return tokenOp;
    }

    /**
     * Single entry point for key presses: each code is routed to the method that edits the pending
     * text or the block tree, and unknown codes are ignored. The matching is...Enabled checks are
     * not called from here.
     */
    public void onKeyClicked(int l_Key)
    {
        switch(l_Key){
            // Operators
            case TCE_OP_PLUS:
            case TCE_OP_MINUS:
            case TCE_OP_DIVIDE:
            case TCE_OP_MULTIPLY:
            case TCE_OP_EQUAL:
            case TCE_OP_MODULO_DAY:
            case TCE_OP_TO_HOURS:
            case TCE_OP_TO_MINUTES:
            case TCE_OP_TO_SECONDS:
            case TCE_OP_TO_HMS:
            {
                addOperator(getOperator(l_Key));
                break;
            }

            case TCE_PARENTHESIS:
                addParenthesis();
                break;

            // Chars
            case TCE_0:
            case TCE_1:
            case TCE_2:
            case TCE_3:
            case TCE_4:
            case TCE_5:
            case TCE_6:
            case TCE_7:
            case TCE_8:
            case TCE_9:
            {
                // The code of a digit key equals the digit, so formatting it gives a one-character
                // string; for example TCE_7 gives "7".
                String l_Char = String.format("%d",  l_Key);
                addChar(l_Char.charAt(0));
                break;
            }

            case TCE_TIME_SEPARATOR:
                addChar(':');
                break;

            case TCE_TIME_HOURS:
                addChar('h');
                break;
            case TCE_TIME_MINUTES:
                addChar('m');
                break;
            case TCE_TIME_SECONDS:
                addChar('s');
                break;
            case TCE_TIME_NOW:
                addTimeNow();
                break;
            case TCE_TIME_ABSOLUTE:
                setUSMode(USTimeMode.ABSOLUTE);
                break;
            case TCE_TIME_AM:
                setUSMode(USTimeMode.AM);
                break;
            case TCE_TIME_PM:
                setUSMode(USTimeMode.PM);
                break;

            case TCE_NUMBER_SEPARATOR:
                addChar('.');
                break;

            case TCE_CLEAR:
                clear();
                break;

            case TCE_BACKSPACE:
                backspace();
                break;

            // User units
            case TCE_USER_UNIT:
                addUserUnit();
                break;
            case TCE_USER_UNIT_PER_HOUR:
                addUserUnitPerHour();
                break;
            case TCE_USER_UNIT_PER_MINUTE:
                addUserUnitPerMinute();
                break;
            case TCE_USER_UNIT_PER_SECOND:
                addUserUnitPerSecond();
                break;
            default:
                break;
        }
    }

    /**
     * Tells whether the top block's text contains a result marker: '=', '%' for modulo-day, or one
     * of the other characters that stringToClipboard turns into " = ". The copy methods use it to
     * decide whether the pending input belongs after the operation text.
     */
    public boolean isFinalResult() {
        if (null == mTopBlock) {
            return false;
        }

        if (mTopBlock.toString().contains(Character.toString('='))) {
            return true;
        }

        if (mTopBlock.toString().contains(Character.toString('%'))) {
            return true;
        }

        if (mTopBlock.toString().contains(Character.toString('"'))) {
            return true;
        }

        if (mTopBlock.toString().contains(Character.toString('O'))) {
            return true;
        }
        if (mTopBlock.toString().contains(Character.toString('I'))) {
            return true;
        }
        if (mTopBlock.toString().contains(Character.toString('E'))) {
            return true;
        }

        return false;
    }
    /**
     * Last input token of the current block, as reported by the block, or null; the enable checks
     * use it to see whether an operand already precedes the pending text.
     */
    private TokenInput getPrevInput()
    {
        return mCurrentBlock.getLastInput();
    }

    /**
     * Returns the block's last token only when it is an input, such as a number, a time or a
     * sub-block; otherwise null.
     */
    private TokenInput getLastTokenIfInput()
    {
        Token lastToken = mCurrentBlock.getLastToken();
        if (null != lastToken && lastToken.isInput()) {
            return (lastToken.asInput());
        }
        return null;
    }

    /**
     * Returns the last token only when it is an operator, which tells callers that an operator is
     * waiting for its right operand.
     */
    private TokenOperator getLastTokenIfOperator()
    {
        Token lastToken = mCurrentBlock.getLastToken();
        if (null != lastToken && lastToken.isOperator()) {
            return (lastToken.asOperator());
        }
        return null;
    }
    /**
     * Label for the parenthesis key: "(" if a block can start, ")" if one can close, and "()" when
     * neither applies. Opening wins when both are possible.
     */
    public String getParenthesisString()
    {
        if (canStartBlock()) {
            return "(";
        }
        else if (canEndBlock()) {
            return ")";
        } else {
            return "()";
        }
    }

    /**
     * Uses the same priority as getParenthesisString: inside a sub-block with nothing typed, the
     * key opens a nested block rather than closing the current one.
     */
    private void addParenthesis()
    {
        if (canStartBlock()) {
            startBlock();
        } else if (canEndBlock()) {
            endBlock();
        }
    }

    public boolean isParenthesisEnabled()
    {
        return (canStartBlock() || canEndBlock());
    }

    /**
     * A block may not open right after a closed sub-block. Otherwise it may open when a result is
     * showing or when nothing is typed, so "12" followed by the key does not open one.
     */
    private boolean canStartBlock()
    {
        TokenInput lastToken = getLastTokenIfInput();

        // no new block directly after a closed one
        if (null != lastToken && lastToken.isBlock() && (lastToken.asBlock()).isClosed()) {
            return false;
        }

        if (null != mLastResult) {
            return true;
        } else if (mInputValid == false || mCurrentInput == "") {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Closing is allowed whenever a sub-block is open; nothing else is checked.
     */
    private boolean canEndBlock()
    {
        return isInSubBlock();
    }

    private void startBlock()
    {
        if (canStartBlock()) {
            // Drops the "0" shown after clear, so that the display does not keep the placeholder
            // once a parenthesis opens.
            if (mInputValid == false && mLastResult == null && mDisplayInput == "0") {
                mDisplayInput = "";
            }

            // After a finished operation, the parenthesis starts a new top block and archives the
            // old one before the sub-block is created inside it.
            if (mNeedNewTopBlock) {
                createNewTopBlock();
            }

            // Start a new sub-block
            mCurrentBlock = new TokenInputBlock(mCurrentBlock);
        }
    }

    /**
     * Pending text is flushed into the sub-block before it closes, so it becomes that block's last
     * operand; whatever close() returns becomes the current block again.
     */
    private void endBlock()
    {
        if (isInSubBlock()) {
            flushCurrentInput();

            mCurrentBlock = mCurrentBlock.close();
        }
    }

    /**
     * Identity check: while a parenthesis is open, mCurrentBlock is a different object from the
     * top block.
     */
    private boolean isInSubBlock()
    {
        return mCurrentBlock != mTopBlock;
    }

    /**
     * Any '.' counts, whether the input is a plain number or a fractional time such as "1.5H".
     */
    private boolean isInputAFloat()
    {
        char l_SeparatorChar = '.';

        return (mCurrentInput.contains(Character.toString(l_SeparatorChar)));
    }

    /**
     * User-unit markers are '$' for the plain unit and 'A', 'B', 'C' for the per-hour, per-minute
     * and per-second forms appended by the addUserUnit methods.
     */
    private boolean isInputAUserUnit()
    {
        if (mInputValid == false) {
            return false;
        }

        if (mCurrentInput.contains(Character.toString('$'))) {
            return true;
        }
        if (mCurrentInput.contains(Character.toString('A'))) {
            return true;
        }
        if (mCurrentInput.contains(Character.toString('B'))) {
            return true;
        }
        if (mCurrentInput.contains(Character.toString('C'))) {
            return true;
        }
        return false;
    }

    private boolean isInputATime()
    {
        return(isInputASemicolumnTime() || isInputALetterTime());
    }

    /**
     * Any ':' in valid pending text makes it a colon-style time, for example "8:30".
     */
    private boolean isInputASemicolumnTime()
    {
        if (mInputValid == false) {
            return false;
        }

        int countTime = countStringInInput(':');
        if (countTime >= 1) {
            return true;
        }

        return false;
    }

    /**
     * Lowercase h, m and s mark whole time parts; uppercase H, M and S are the fractional forms
     * that addChar writes after a decimal point.
     */
    private boolean isInputALetterTime()
    {
        if (mInputValid == false) {
            return false;
        }

        if (mCurrentInput.contains(Character.toString('h'))) {
            return true;
        }
        if (mCurrentInput.contains(Character.toString('m'))) {
            return true;
        }
        if (mCurrentInput.contains(Character.toString('s'))) {
            return true;
        }
        if (mCurrentInput.contains(Character.toString('H'))) {
            return true;
        }
        if (mCurrentInput.contains(Character.toString('M'))) {
            return true;
        }
        if (mCurrentInput.contains(Character.toString('S'))) {
            return true;
        }
        return false;
    }

    /**
     * A fractional duration such as "1.5H" has a '.' together with a time letter; such input takes
     * no further digits or time parts.
     */
    private boolean isInputAFloatTime()
    {
        if (mInputValid == false) {
            return (false);
        }

        if (mCurrentInput.contains(Character.toString('.')) && isInputALetterTime()) {
            return(true);
        }

        return false;
    }

    /**
     * Parses the pending text as an ABSOLUTE time only to ask the resulting token whether it could
     * take AM/PM. Fractional times and non-times return false without parsing.
     */
    private boolean isInputUSTimeCompatible()
    {
        boolean isUSCompat = false;

        if (mInputValid == false) {
            isUSCompat = false;
        }
        else if (isInputATime() && !isInputAFloatTime()) {
            TokenInput inputTime = TokenInput.createInput(mCurrentInput, USTimeMode.ABSOLUTE,MoneyTimeActivity.isTimeSeparatorMMSS());
            if (inputTime.isTime()) {
                isUSCompat = (inputTime.asTime()).isUSTimeCompatible();
            }
        }

        return(isUSCompat);
    }

    /**
     * The decimal point is allowed only in a plain number that does not yet have one; times and
     * user-unit amounts reject it. Empty input passes, and addChar then writes "0.".
     */
    public boolean isNumberSeparatorEnabled()
    {
        // Already one float separator

        if (isInputAFloat()) {
            return false;
        }

        // If HMS forbid float !
        if (isInputASemicolumnTime()) {
            return false;
        }

        if (isInputALetterTime()) {
            return false;
        }

        // If UserUnit forbid float !
        if (isInputAUserUnit()) {
            return false;
        }

        return true;
    }

    /**
     * Shared gate for the time keys. Time parts need typed digits, no result on display, no
     * fractional time and no unit. If an operator precedes, that operator must accept a time as
     * its right operand given its left operand.
     */
    private boolean isTimeEnabled()
    {
        // If Result forbid time !
        if (null != mLastResult) {
            return  false;
        }

        if (mInputValid == false) {
            return false;
        }

        // If Duration forbid time !
        if (isInputAFloatTime()) {
            return false;
        }

        // If UserUnit forbid time !
        if (isInputAUserUnit()) {
            return false;
        }

        if (null != getLastTokenIfOperator()) {
            // An operator has been pressed -> ensure a previous input has been typed !
            TokenInput prevInput = getPrevInput();
            // With no earlier input in the block, the pending text stands in as the left operand,
            // parsed with the current AM/PM mode and colon setting.
            if (null == prevInput && mInputValid) {
                prevInput = TokenInput.createInput(mCurrentInput, mUSTimeMode,MoneyTimeActivity.isTimeSeparatorMMSS());
            }

            if(!getLastTokenIfOperator().isSupportedIfRightIsTime(prevInput)) {
                return false;
            }
        }

        return true;
    }
    
    /**
     * With the minutes:seconds setting a time may hold two colons (h:mm:ss), otherwise one; letter
     * times, decimals and units exclude the colon. For example, "1:30" with the setting off
     * already has one colon, so the key is disabled.
     */
    public boolean isTimeSeparatorEnabled()
    {
        // If Double time forbid time !
        if (isInputALetterTime()) {
            return false;
        }

        // If Duration present, forbid time !
        if (isInputAFloat()) {
            return  false;
        }

        // If UserUnit forbid time !
        if (isInputAUserUnit()) {
            return false;
        }

        // If one HMS time has been already typed
        if (MoneyTimeActivity.isTimeSeparatorMMSS()) {
            int countTime = countStringInInput(':');
            if (countTime >= 2) {
                return false;
            }
        } else {
            int countTime = countStringInInput(':');
            if (countTime >= 1) {
                return false;
            }
        }

        return isTimeEnabled();
    }

    /**
     * Hours must come first: the key is off once any colon or time letter is present, so "1h"
     * followed by "30m" is the only order.
     */
    public boolean isTimeHourEnabled()
    {
        // If Time already exists, forbid time !
        if (isInputASemicolumnTime()) {
            return  false;
        }

        // If Hours present, forbid hour !
        if (mCurrentInput.contains(Character.toString('h'))) {
            return  false;
        }

        // If Minutes present, forbid hour !
        if (mCurrentInput.contains(Character.toString('m'))) {
            return false;
        }

        // If Seconds present, forbid hour !
        if (mCurrentInput.contains(Character.toString('s'))) {
            return false;
        }

        return isTimeEnabled();
    }

    /**
     * Minutes may follow hours, but not minutes or seconds.
     */
    public boolean isTimeMinuteEnabled()
    {
        // If Time already exists, forbid time !
        if (isInputASemicolumnTime()) {
            return  false;
        }

        // If Minutes present, forbid minutes !
        if (mCurrentInput.contains(Character.toString('m'))) {
            return  false;
        }

        // If Seconds present, forbid minutes !
        if (mCurrentInput.contains(Character.toString('s'))) {
            return false;
        }

        return isTimeEnabled();
    }

    /**
     * Seconds may follow hours or minutes, but only once.
     */
    public boolean isTimeSecondEnabled()
    {
        // If Time already exists, forbid time !
        if (isInputASemicolumnTime()) {
            return  false;
        }

        // If Seconds present, forbid seconds !
        if (mCurrentInput.contains(Character.toString('s'))) {
            return  false;
        }

        return isTimeEnabled();
    }

    private void setUSMode(USTimeMode l_USTimeMode)
    {
        mUSTimeMode = l_USTimeMode;
    }

    /**
     * The AM/PM keys apply only while typing a time that the token deems 12-hour compatible, and
     * never while a result is shown.
     */
    public boolean isUSModeEnabled()
    {
        // If Result forbid time !
        if (null != mLastResult) {
            return  false;
        }
        if (isInputUSTimeCompatible() == false) {
            return false;
        }

        return(true);
    }

    /**
     * Cycles ABSOLUTE to AM to PM; PM falls to the default case, which returns ABSOLUTE.
     */
    public USTimeMode getNextUSMode()
    {
        USTimeMode mode = USTimeMode.ABSOLUTE;

        switch (mUSTimeMode) {
            case ABSOLUTE:
                mode = USTimeMode.AM;
                break;
            case AM:
                mode = USTimeMode.PM;
                break;
            default:
                break;
        }

        return mode;
    }

    /**
     * A plain unit needs typed digits, no time, no '$' yet and, after an operator, an operator
     * that accepts a unit on its right. A per-time marker does not block it, so addUserUnit can
     * swap that marker for '$'.
     */
    public boolean isUserUnitEnabled()
    {
        // If Result forbid time !
        if (null != mLastResult) {
            return  false;
        }

        if (mInputValid == false) {
            return false;
        }

        // If Time already exists, forbid user unit !
        if (isInputATime()) {
            return  false;
        }

        // If UserUnit present, forbid another one !
        if (mCurrentInput.contains(Character.toString('$'))) {
            return false;
        }

        if (null != getLastTokenIfOperator()) {
            // An operator has been pressed -> ensure a previous input has been typed !
            TokenInput prevInput = getPrevInput();
            if (null == prevInput && mInputValid) {
                prevInput = TokenInput.createInput(mCurrentInput, mUSTimeMode,MoneyTimeActivity.isTimeSeparatorMMSS());
            }
            return getLastTokenIfOperator().isSupportedIfRightIsUserUnit(prevInput);
        }
        return true;
    }

    /**
     * Mirror of isUserUnitEnabled for the per-hour marker: any of 'A', 'B' or 'C' blocks it, but a
     * '$' does not, so the '$' can be swapped. An operator must accept a per-hour unit on its
     * right.
     */
    public boolean isUserUnitPerHourEnabled()
    {
        // If Result forbid time !
        if (null != mLastResult) {
            return  false;
        }

        if (mInputValid == false) {
            return false;
        }

        // If Time already exists, forbid user unit !
        if (isInputATime()) {
            return  false;
        }

        // If UserUnit present forbid another !
        if (mCurrentInput.contains(Character.toString('A'))) {
            return false;
        }
        if (mCurrentInput.contains(Character.toString('B'))) {
            return false;
        }
        if (mCurrentInput.contains(Character.toString('C'))) {
            return false;
        }

        if (null != getLastTokenIfOperator()) {
            // An operator has been pressed -> ensure a previous input has been typed !
            TokenInput prevInput = getPrevInput();
            if (null == prevInput && mInputValid) {
                prevInput = TokenInput.createInput(mCurrentInput, mUSTimeMode,MoneyTimeActivity.isTimeSeparatorMMSS());
            }
            return getLastTokenIfOperator().isSupportedIfRightIsUserUnitPerHour(prevInput);
        }
        return true;
    }

    /**
     * Drops a trailing unit marker first, so pressing a unit key after another one swaps the unit:
     * "12A" becomes "12$".
     */
    private void addUserUnit()
    {
        // if we type a UserUnit as a unit scale
        if (mCurrentInput.endsWith(Character.toString('A')) ||
            mCurrentInput.endsWith(Character.toString('B')) ||
            mCurrentInput.endsWith(Character.toString('C')) ||
            mCurrentInput.endsWith(Character.toString('$'))) {
            // remove the precedent unit in this case
            mCurrentInput = mCurrentInput.substring(0, mCurrentInput.length() -1);
        }
        addChar('$');
    }

    /**
     * Same swap as addUserUnit, ending with 'A': "12$" becomes "12A".
     */
    private void addUserUnitPerHour()
    {
        // if we type a UserUnit as a unit scale
        if (mCurrentInput.endsWith(Character.toString('A')) ||
                mCurrentInput.endsWith(Character.toString('B')) ||
                mCurrentInput.endsWith(Character.toString('C')) ||
                mCurrentInput.endsWith(Character.toString('$'))) {
            // remove the precedent unit in this case
            mCurrentInput = mCurrentInput.substring(0, mCurrentInput.length() -1);
        }
        addChar('A');
    }

    /**
     * Same swap, ending with 'B': "12A" becomes "12B".
     */
    private void addUserUnitPerMinute()
    {
        // if we type a UserUnit as a unit scale
        if (mCurrentInput.endsWith(Character.toString('A')) ||
                mCurrentInput.endsWith(Character.toString('B')) ||
                mCurrentInput.endsWith(Character.toString('C')) ||
                mCurrentInput.endsWith(Character.toString('$'))) {
            // remove the precedent unit in this case
            mCurrentInput = mCurrentInput.substring(0, mCurrentInput.length() -1);
        }
        addChar('B');
    }

    /**
     * Same swap, ending with 'C': "12B" becomes "12C".
     */
    private void addUserUnitPerSecond()
    {
        // if we type a UserUnit as a unit scale
        if (mCurrentInput.endsWith(Character.toString('A')) ||
                mCurrentInput.endsWith(Character.toString('B')) ||
                mCurrentInput.endsWith(Character.toString('C')) ||
                mCurrentInput.endsWith(Character.toString('$'))) {
            // remove the precedent unit in this case
            mCurrentInput = mCurrentInput.substring(0, mCurrentInput.length() -1);
        }
        addChar('C');
    }

    /**
     * With a result shown, the conversion applies to a time result that is not already
     * seconds-only. Otherwise the pending text must be the block's first input and a time not
     * already converted to seconds. A bare seconds value such as "90s" is rejected, while "1h30s"
     * passes because it contains 'h'.
     */
    public boolean isConvertTimeToSecondsEnabled()
    {

        if (null != mLastResult) {
            // apply to result if valid time
            if (mLastResult.isTime() == false) {
                return false;
            }

            // forbid if seconds-only
            TokenInputTime inputTime = mLastResult.asTime();
            if (inputTime.isSecondsOnlyTime()) {
                return false;
            }
        } else {
            // forbid if a previous input exists
            TokenInput inputResult = getPrevInput();
            if (null != inputResult) {
                return false;
            }

            // forbid if not time
            if (isInputATime() == false) {
                return false;
            }

            // forbid if seconds time already
            if (mCurrentInput.contains(Character.toString('S'))) {
                return false;
            }

            // forbid if s is the last char and h, m not present
            int posS = mCurrentInput.indexOf('s');
            // indexOf finds the first 's', which sits at the last position only for a trailing
            // 's'; in "90s" it is at 2, equal to 3 - 1.
            if (posS == (mCurrentInput.length() - 1) &&
                mCurrentInput.contains(Character.toString('h')) == false &&
                mCurrentInput.contains(Character.toString('m')) == false
                ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same rules as the seconds check, with 'm' and 'M': "45m" is rejected, while "2h45m" passes.
     */
    public boolean isConvertTimeToMinutesEnabled()
    {

        if (null != mLastResult) {
            // apply to result if valid time
            if (mLastResult.isTime() == false) {
                return false;
            }

            // forbid if minutes-only
            TokenInputTime inputTime = mLastResult.asTime();
            if (inputTime.isMinutesOnlyTime()) {
                return false;
            }
        } else {
            // forbid if a previous input exists
            TokenInput inputResult = getPrevInput();
            if (null != inputResult) {
                return false;
            }

            // forbid if not time
            if (isInputATime() == false) {
                return false;
            }

            // forbid if minutes time already
            if (mCurrentInput.contains(Character.toString('M'))) {
                return false;
            }

            // forbid if m is the last char and h, s not present
            int posM = mCurrentInput.indexOf('m');
            if (posM == (mCurrentInput.length() - 1) &&
                mCurrentInput.contains(Character.toString('h')) == false &&
                mCurrentInput.contains(Character.toString('s')) == false
                ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same rules with 'h' and 'H': "3h" is rejected, while "3h20m" passes.
     */
    public boolean isConvertTimeToHoursEnabled()
    {

        if (null != mLastResult) {
            // apply to result if valid time
            if (mLastResult.isTime() == false) {
                return false;
            }

            // forbid if hours-only
            TokenInputTime inputTime = mLastResult.asTime();
            if (inputTime.isHoursOnlyTime()) {
                return false;
            }
        } else {
            // forbid if a previous input exists
            TokenInput inputResult = getPrevInput();
            if (null != inputResult) {
                return false;
            }

            // forbid if not time
            if (isInputATime() == false) {
                return false;
            }

            // forbid if hours time already
            if (mCurrentInput.contains(Character.toString('H'))) {
                return false;
            }

            // forbid if h is the last char and m, s not present
            int posH = mCurrentInput.indexOf('h');
            if (posH == (mCurrentInput.length() - 1) &&
                mCurrentInput.contains(Character.toString('m')) == false &&
                mCurrentInput.contains(Character.toString('s')) == false
                ) {
                return false;
            }
        }

        return true;
    }

    /**
     * HMS conversion takes a time result that is not already a regular time, or a pending time of
     * any form that is the block's first input.
     */
    public boolean isConvertTimeToHMSEnabled()
    {

        if (null != mLastResult) {
            // apply to result if valid time
            if (mLastResult.isTime() == false) {
                return false;
            }

            // forbid if regular-time
            TokenInputTime inputTime = mLastResult.asTime();
            if (inputTime.isRegularTime()) {
                return false;
            }
        } else {
            // forbid if a previous input exists
            TokenInput inputResult = getPrevInput();
            if (null != inputResult) {
                return false;
            }

            // forbid if not time
            if (isInputATime() == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only into empty input, matching the guard in addTimeNow.
     */
    public boolean isTimeNowEnabled()
    {
        return(mCurrentInput.isEmpty());
    }

    /**
     * Modulo-day needs a time result, or a pending time with no earlier input in the block.
     */
    public boolean isTimeModuloEnabled()
    {

        if (null != mLastResult) {
            // apply to result if valid time
            if (mLastResult.isTime() == false) {
                return false;
            }
        } else {
            // forbid if a previous input exists
            TokenInput inputResult = getPrevInput();
            if (null != inputResult) {
                return false;
            }

            // forbid if not time
            if (isInputATime() == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * Operator-specific checks run first: '+' and '-' are accepted outright when a sign can start
     * the block, and the conversion and modulo keys can be vetoed. The general rules below then
     * apply to every operator, including '*', '/' and '='.
     */
    public boolean isOperatorEnabled(int l_Operator)
    {
        switch(l_Operator){
            // Operators
            case TCE_OP_PLUS:
            case TCE_OP_MINUS:
            {
                if (canUseSignOperator()) {
                    return true;
                }
                break;
            }

            case TCE_OP_MODULO_DAY:
            {
                if (false == isTimeModuloEnabled()) {
                    return false;
                }
                break;
            }

            case TCE_OP_TO_HOURS:
            {
                if (false == isConvertTimeToHoursEnabled()) {
                    return false;
                }
                break;
            }
            case TCE_OP_TO_MINUTES:
            {
                if (false == isConvertTimeToMinutesEnabled()) {
                    return false;
                }
                break;
            }
            case TCE_OP_TO_SECONDS:
            {
                if (false == isConvertTimeToSecondsEnabled()) {
                    return false;
                }
                break;
            }
            case TCE_OP_TO_HMS:
            {
                if (false == isConvertTimeToHMSEnabled()) {
                    return false;
                }
                break;
            }

            default:
                break;
        }

        // After an operator with nothing typed, another operator is allowed; once a sign has been
        // entered (hidden operand first), only '+' and '-' may follow.
        if (null != getLastTokenIfOperator() && false == mInputValid) {
            // An operator has been already pressed and no new input typed:
            // after a sign only signed operators (i.e. '+' and '-') are allowed
            if (null != getPrevInput() && getPrevInput().isHidden()
                    && l_Operator != TCE_OP_PLUS && l_Operator != TCE_OP_MINUS) {
                return false;
            }
            return true;
        }

        // Forbid operator as first token
        if (null == getLastTokenIfInput() && false == mInputValid && null == mLastResult) {
            return false;
        }

        // A shown result accepts an operator only if it evaluated to a valid value.
        if (null != mLastResult) {
            return (mLastResult.isValid());
        }

        return true;
    }

    /**
     * Clears the pending input and the result but not the block tree. It also cancels a pending
     * new top block, so addOperator sets mNeedNewTopBlock again after calling it.
     */
    private void resetInput()
    {
        mInputValid = false;
        mUSTimeMode = USTimeMode.ABSOLUTE;
        mCurrentInput = "";
        mDisplayInput = "";
        mLastResult = null;
        mNeedNewTopBlock = false;
    }

    /**
     * resetInput sets the display to "", which is then overridden with "0"; createNewTopBlock
     * archives the old top block if it holds an equal operator.
     */
    private void clear()
    {
        resetInput();
        mDisplayInput = "0";
        setUSMode(USTimeMode.ABSOLUTE);
        createNewTopBlock();
    }

    /**
     * Undoes one step. While an operation is being built it drops, in order of priority, a shown
     * result, the last typed character, the last remaining character, or the block's last token.
     * With no operation in progress it only edits the typed text or clears.
     */
    private void backspace()
    {
        // False right after evaluation because mNeedNewTopBlock is set; with no typed text the
        // else branch then clears the shown result and starts a new operation.
        if (!mNeedNewTopBlock && !mTopBlock.isEmpty()) {
            // An operation is in progress

            if (null != mLastResult) {
                // drop the displayed result
                mLastResult = null;
                mDisplayInput = "";
                setUSMode(USTimeMode.ABSOLUTE);
            } else if (mInputValid && mCurrentInput.length() >= 2) {
                // remove one char
                mCurrentInput = mCurrentInput.substring(0, mCurrentInput.length() -1);
                mDisplayInput = mCurrentInput;

                // keep the AM/PM mode only for a 12-hour time
                if (isTimeSeparatorEnabled() || !MoneyTimeActivity.is12HoursTimeFormat()) {
                    setUSMode(USTimeMode.ABSOLUTE);
                }

            } else if (mInputValid && mCurrentInput.length() == 1) {
                // remove last char -> no more current input
                mDisplayInput = "";
                mCurrentInput = "";
                setUSMode(USTimeMode.ABSOLUTE);
                mInputValid = false;
            }
            else {
                // remove the whole current input
                resetInput();

                // and go back to the previous token
                TokenInputBlock.LastTokenPopper popper = mCurrentBlock.new LastTokenPopper(mCurrentBlock);
                // The popper removes the last token, reporting it in editedToken and the block to
                // continue in as currentBlock.
                popper.pop();

                final Token poppedToken = popper.editedToken;
                mCurrentBlock = popper.currentBlock;

                if (null != poppedToken && poppedToken.isInput()) {
                    final TokenInput tokenInput = poppedToken.asInput();
                    // A hidden sign operand is turned into a one-character valid input and
                    // backspace runs again, so the length-one path, or clear() on an empty top
                    // block, removes it in the same key press.
                    if (tokenInput.isHidden()) {
                        mCurrentInput = "0";
                        mInputValid = true;
                        mDisplayInput = "";
                        setUSMode(USTimeMode.ABSOLUTE);
                        backspace();
                    } else {
                        // A popped number or time becomes editable text again; for example, a
                        // popped "12" returns to the input line.
                        if (tokenInput.isTime() || tokenInput.isNumber()) {
                            mCurrentInput = tokenInput.toString();
                            setUSMode(USTimeMode.ABSOLUTE);

                            // In 12-hour format the token's text marks AM or PM with 'a' or 'p',
                            // and the mode is restored from that letter.
                            if (!isTimeSeparatorEnabled() && MoneyTimeActivity.is12HoursTimeFormat()) {
                                int shortMode = mCurrentInput.indexOf('a');
                                if (shortMode >= 0) {
                                    setUSMode(USTimeMode.AM);
                                } else {
                                    shortMode = mCurrentInput.indexOf('p');
                                    if (shortMode >= 0) {
                                        setUSMode(USTimeMode.PM);
                                    }
                                }
                            }

                            // The letters are stripped in every case, so the editable text holds
                            // only the internal time characters.
                            mCurrentInput = mCurrentInput.replace(
                                    String.valueOf('a'), "");
                            mCurrentInput = mCurrentInput.replace(
                                    String.valueOf('p'), "");

                            mInputValid = true;
                            mDisplayInput = mCurrentInput;
                        }
                    }
                } else if (null == poppedToken ||
                        (null != poppedToken && !poppedToken.isOperator())) {
                    // Back to Top -> clear, only if current Block and Top
                    if (mCurrentBlock.isEmpty() && mCurrentBlock == mTopBlock) {
                        clear();
                    }
                }
            }
        } else {
            // check if there is a current input
            if (mInputValid && mCurrentInput.length() >= 2) {
                // remove one char
                mCurrentInput = mCurrentInput.substring(0, mCurrentInput.length() -1);
                mDisplayInput = mCurrentInput;

                // keep the AM/PM mode only for a 12-hour time
                if (isTimeSeparatorEnabled() || !MoneyTimeActivity.is12HoursTimeFormat()) {
                    setUSMode(USTimeMode.ABSOLUTE);
                }

            } else {
                // clear
                clear();
            }
        }
    }

    /**
     * Digits are refused after a fractional time or a trailing 's', such as "1.5H" or "30s". A
     * shown result or empty input accepts one, which starts new text.
     */
    public boolean isNumEnabled()
    {
        if (isInputAFloatTime()) {
            return(false);
        }

        if (null !=  mLastResult) {
            return true;
        }

        if (false == mInputValid) {
            return true;
        }

        int posS = mCurrentInput.indexOf('s');
        if (posS == (mCurrentInput.length() - 1)) {
            // no number after 's'
            return(false);
        }

        return true;
    }

    /**
     * Clears the pending-new flag first, so checkNewInput does not repeat the switch. The
     * add-then-trim order keeps at most 1000 entries, and blocks that containsEqualOperator
     * rejects are not archived.
     */
    private void createNewTopBlock()
    {
        // Save last completed operation if it is a fully valid operation
        mNeedNewTopBlock = false;
        if (null != mTopBlock) {
            if (mTopBlock.containsEqualOperator()) {
                mHistory.add(mTopBlock);
                if (mHistory.size() > MAX_HISTORY_SIZE) {
                    mHistory.remove(0);
                }
            }
        }

        // Then create a new block
        mTopBlock= new TokenInputBlock();
        mCurrentBlock = mTopBlock;
    }

    /**
     * Called before input is added, so a finished operation is archived and replaced before the
     * new text or token lands in it.
     */
    private void checkNewInput()
    {
        if (mNeedNewTopBlock) {
            createNewTopBlock();
        }
    }

    /**
     * Fills empty input with the clock time written in the internal time letters, and sets the
     * AM/PM mode from the formatted marker.
     */
    private void addTimeNow()
    {
        if (mCurrentInput.isEmpty()) {

            mLastResult = null;

            checkNewInput();

            // ':', ';' and ',' mark the end of hours, minutes and seconds;
            // they are replaced by the time letters after formatting

            Date now = new Date();

            String fmtUS = "h:mm;";
            String fmtASCII = "H:mm;";

            if (true == MoneyTimeActivity.isTimeSeparatorMMSS()) {
                fmtUS = "h:mm;ss,";
                fmtASCII = "H:mm;ss,";
            }

            String fmt = fmtASCII;
            // 12-hour format appends the AM/PM pattern letter, whose output is read back below.
            // With seconds at 2:05:09 PM, "2:05;09,PM" becomes "2h05m09sPM", which gives mode PM
            // and text "2h05m09s".
            if (true == MoneyTimeActivity.is12HoursTimeFormat()) {
                fmt = fmtUS + "a";
            }

            SimpleDateFormat fmtDate = new SimpleDateFormat(fmt, Locale.getDefault());
            String strD = fmtDate.format(now);

            // Example in 24-hour format without seconds at 14:05: "H:mm;" formats to "14:05;",
            // which becomes "14h05m".
            strD = strD.replace(':', 'h');
            strD = strD.replace(';', 'm');
            strD = strD.replace(',', 's');

            String strMode = "";
            // Only the literal markers "AM" and "PM" set a mode; the formatter uses the default
            // locale.
            int posAM = strD.indexOf("AM");
            if (posAM >= 0) {
                strMode = "AM";
            } else {
                int posPM = strD.indexOf("PM");
                if (posPM >= 0) {
                    strMode = "PM";
                }
            }

            if (strMode == "AM") {
                setUSMode(USTimeMode.AM);
            } else if (strMode == "PM") {
                setUSMode(USTimeMode.PM);
            } else {
                setUSMode(USTimeMode.ABSOLUTE);
            }

            strD = strD.replace("AM", "");
            strD = strD.replace("PM", "");

            // Append to current input
            mCurrentInput += strD;

            mDisplayInput = mCurrentInput;
            mInputValid = true;
        }
    }

    /**
     * Appends one internal character to the pending text and clears any shown result, so typing
     * after "=" starts new input, in a new top block via checkNewInput.
     */
    private void addChar(char l_Char)
    {
        mLastResult = null;

        checkNewInput();

        // Starting with a separator, time letter or unit marker prefixes "0": '.' gives "0.", and
        // 'h' gives "0h". Digits start the text directly, since resetInput left it empty.
        if (mInputValid == false) {
            if (l_Char == '.') {
                mCurrentInput = "0";
            }else if (l_Char== 'h') {
                mCurrentInput = "0";
            }else if (l_Char== 'H') {
                mCurrentInput = "0";
            }else if (l_Char== 'm') {
                mCurrentInput = "0";
            }else if (l_Char== 'M') {
                mCurrentInput = "0";
            }else if (l_Char== 's') {
                mCurrentInput = "0";
            }else if (l_Char== 'S') {
                mCurrentInput = "0";
            } else if (l_Char == ':') {
                mCurrentInput = "0";
            }else if (l_Char== '$') {
                mCurrentInput = "0";
            }else if (l_Char == 'A') {
                mCurrentInput = "0";
            }else if (l_Char == 'B') {
                mCurrentInput = "0";
            }else if (l_Char == 'C') {
                mCurrentInput = "0";
            }

        } else {
            // a separator typed right after another one: insert "00" between them
            if (l_Char == ':' && mCurrentInput.charAt(mCurrentInput.length()-1) == ':') {
                // For example, "1:" plus ':' becomes "1:00:".
                mCurrentInput = mCurrentInput + "00";
            }

            // minutes typed right after hours: insert "00"
            else if (l_Char == 'm' && mCurrentInput.charAt(mCurrentInput.length()-1) == 'h') {
                // For example, "2h" plus 'm' becomes "2h00m".
                mCurrentInput = mCurrentInput + "00";
            }
            // seconds typed right after hours or minutes: insert "00"
            else if (l_Char == 's' && (mCurrentInput.charAt(mCurrentInput.length()-1) == 'h' || mCurrentInput.charAt(mCurrentInput.length()-1) == 'm')) {
                mCurrentInput = mCurrentInput + "00";
            }
            // simplify '00000000000000...' input to '0'
            else if (mCurrentInput.equals("0") && l_Char=='0') {
                // Returning early leaves the single "0" and the display unchanged.
                return;
            }
        }

        // After a decimal point, time letters become their fractional forms: "1.5" plus 'h' gives
        // "1.5H", which isInputAFloatTime then recognises. The '.' itself is appended unchanged,
        // since this test runs before it is added.
        if (isInputAFloat()) {
            if (l_Char== 'h') {
                l_Char = 'H';
            }else if (l_Char== 'm') {
                l_Char = 'M';
            }else if (l_Char== 's') {
                l_Char = 'S';
            }
        }

        // Append one char
        mCurrentInput += l_Char;
        mDisplayInput = mCurrentInput;
        mInputValid = true;
    }

    /**
     * A leading sign is possible only in an empty current block with nothing typed and no result
     * showing.
     */
    private boolean canUseSignOperator()
    {
        return (((null == mLastResult) && (mInputValid == false) && mCurrentBlock.isEmpty()));
    }

    /**
     * Adds an operator to the current block after flushing the pending operand; result operators
     * then evaluate the whole top block.
     */
    private void addOperator(TokenOperator l_TokenOp)
    {
        // An operator typed right after a sign replaces that sign
        if (null != getLastTokenIfOperator() && mInputValid == false && null != getPrevInput() && getPrevInput().isHidden() ) {

            // For example, '-' then '+' in an empty block: the hidden operand and '-' are both
            // popped, so the sign path below records the '+' afresh.
            TokenInputBlock.LastTokenPopper popper;

            // Pop the 2 last added items, i.e hiddenNumber + operator
            popper = mCurrentBlock.new LastTokenPopper(mCurrentBlock);
            // 1 - remove operator
            popper.pop();
            // 2 - remove hidden operand
            popper.pop();
            resetInput();
        }
        // Add a numbered shortcut operator, i.e.: +5, *2, etc.
        if (canUseSignOperator()) {
            // A sign at the block start is stored as a hidden operand placeholder followed by the
            // operator, so "-5" is held as hidden, '-', 5.
            if (l_TokenOp == TokenOperator.OP_ADDITION) {
                TokenInput hiddenToken = new TokenInputNumberHidden();
                mCurrentBlock.add(hiddenToken);
                resetInput();
            } else if (l_TokenOp == TokenOperator.OP_SUBTRACTION) {
                TokenInput hiddenToken = new TokenInputNumberHidden();
                mCurrentBlock.add(hiddenToken);
                resetInput();
            }
        }

        // Must run before flushing, so that a shown result is inserted into the new top block,
        // where it becomes the first operand of the next operation.
        checkNewInput();

        // Finish current Input if any
        flushCurrentInput();

        // If it is an equal or result operator
        if (l_TokenOp.isResultOperator()) {
            // Go back to top block
            mCurrentBlock = mTopBlock;
        }

        // Add last operator
        mCurrentBlock.add(l_TokenOp);

        // If it is an equal or result operator
        if (l_TokenOp.isResultOperator()) {
            // resetInput clears mNeedNewTopBlock, so the flag is set only after it; the display
            // then shows the evaluated result.
            resetInput();
            mLastResult = mCurrentBlock.evaluate();
            mNeedNewTopBlock = true;

            mDisplayInput = mLastResult.toString();
        }
    }

    /**
     * Turns a shown result, or else the pending text, into a token of the current block, parsed
     * with the current AM/PM mode and colon setting. With neither, only the input state is reset.
     */
    private void flushCurrentInput()
    {
        if (null != mLastResult) {
            mCurrentBlock.add(mLastResult);
        } else if (mInputValid) {
            TokenInput tokenInput = TokenInput.createInput(mCurrentInput, mUSTimeMode,MoneyTimeActivity.isTimeSeparatorMMSS());
            mCurrentBlock.add(tokenInput);
        }

        resetInput();
    }

    /**
     * Counts occurrences by restarting indexOf one past each hit: "1:02:03" with ':' gives 2, and
     * empty input gives 0.
     */
    private int countStringInInput(char c)
    {
        // time count ...
        int pos = 0;
        int countTime = 0;
        do {
            pos = mCurrentInput.indexOf(c, pos);
            if (pos >= 0) {
                countTime++;
                pos++;
            }
        }while(pos >= 0);

        return countTime;
    }

    /**
     * Enabled when archived operations exist or the current top block holds tokens.
     */
    public boolean isCopyHistoryEnabled()
    {
        if (null == mHistory || mHistory.isEmpty()) {
            if (null == mTopBlock || mTopBlock.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true; copyOperation falls back to the input line when the top block is empty.
     */
    public boolean isCopyOperationEnabled()
    {
        return true;
    }

    public boolean isCopyResultEnabled()
    {
        if (null == mLastResult) {
            return false;
        }
        return true;
    }

    private String getLineSeparator()
    {
        return System.getProperty("line.separator");
    }

    /**
     * Rewrites the internal markers as readable text. '_' becomes '-', result markers become " =
     * ", and '%' becomes " Mod24h = ". Fractional time letters become "Hr", "Min" and "Sec", 'a'
     * and 'p' become "am" and "pm", and unit markers become the activity's unit symbol. Null input
     * is returned as is.
     */
    private String stringToClipboard(final String l_String)
    {
        String strClip = l_String;

        if (null != strClip) {
            // replace symbols by valid parsed chars
            strClip = strClip.replace('/', '/');
            strClip = strClip.replace('*', '*');
            strClip = strClip.replace('+', '+');
            strClip = strClip.replace('_', '-');

            // add space around equal sign
            strClip = strClip.replaceAll(Character.toString('='), " = ");
            // replaceAll takes a regular expression; none of the characters used in these calls
            // has a special meaning there.
            strClip = strClip.replaceAll(Character.toString('"'), " = ");
            strClip = strClip.replaceAll(Character.toString('O'), " = ");
            strClip = strClip.replaceAll(Character.toString('I'), " = ");
            strClip = strClip.replaceAll(Character.toString('E'), " = ");

            // replace symbols by valid parsed chars
            strClip = strClip.replace('(', '(');
            strClip = strClip.replace(')', ')');
            strClip = strClip.replace(':', ':');
            strClip = strClip.replace('.', '.');

            // replace symbols by word characters
            strClip = strClip.replaceAll(Character.toString('h'), "h");
            strClip = strClip.replaceAll(Character.toString('m'), "m");
            strClip = strClip.replaceAll(Character.toString('s'), "s");
            strClip = strClip.replaceAll(Character.toString('H'), "Hr");
            strClip = strClip.replaceAll(Character.toString('M'), "Min");
            strClip = strClip.replaceAll(Character.toString('S'), "Sec");

            strClip= strClip.replaceAll(Character.toString('%'), " Mod24h = ");

            strClip = strClip.replaceAll(Character.toString('a'), "am");
            strClip = strClip.replaceAll(Character.toString('p'), "pm");

            // Unit markers are replaced last, so letters inside the inserted unit symbol are not
            // rewritten by the earlier passes; each of 'A', 'B' and 'C' gets the symbol followed
            // by its own fixed text.
            strClip = strClip.replace(Character.toString('A'), mActivity.getUserUnitSymbol() + "2131492953");
            strClip = strClip.replace(Character.toString('B'), mActivity.getUserUnitSymbol() + "2131492954");
            strClip = strClip.replace(Character.toString('C'), mActivity.getUserUnitSymbol() + "2131492955");
            strClip = strClip.replace(Character.toString('$'), mActivity.getUserUnitSymbol());
        }

        return strClip;
    }

    /**
     * Joins archived operations with the platform line separator, then adds the current operation:
     * as is when it already holds a result marker, otherwise followed by the pending input text.
     */
    public void copyHistory() {
        String clipboard = "";

        // add history
        int i;
        if (null != mHistory) {
            for (i = 0; i < mHistory.size(); i++) {
                TokenInputBlock block = mHistory.elementAt(i);

                if (i > 0) {
                    clipboard += getLineSeparator();
                }
                clipboard += block.toString();
            }
        }

        if (null != mTopBlock && false == mTopBlock.isEmpty()) {
            boolean bAddLine = false;
            if (null != mHistory) {
                if (mHistory.isEmpty() == false) {
                    bAddLine = true;
                }
            }

            if (bAddLine) {
                clipboard += getLineSeparator();
            }

            // a finished operation is copied as is, otherwise the pending input is appended
            if (isFinalResult()) {
                clipboard += mTopBlock.toString();
            } else {
                clipboard += mTopBlock.toString() + mDisplayInput;
            }
        }

        copyStringToClipboard(clipboard);
    }

    /**
     * With an empty top block only the input line is copied, for example "0" after clear.
     */
    public void copyOperation() {
        if (null != mTopBlock && false == mTopBlock.isEmpty()) {
            String clipboard;
            // a finished operation is copied as is, otherwise the pending input is appended
            if (isFinalResult()) {
                clipboard = mTopBlock.toString();
            } else {
                clipboard = mTopBlock.toString() + mDisplayInput;
            }

            copyStringToClipboard(clipboard);
        } else if (null != mTopBlock) {
            String input = mDisplayInput;

            copyStringToClipboard(input);
        }
    }

    /**
     * Copies only while a result is shown.
     */
    public void copyResult() {
        if (null != mLastResult) {
            String clipboard = mLastResult.toString();
            copyStringToClipboard(clipboard);
        }
    }

    /**
     * Empty strings are skipped. The text goes through stringToClipboard and then onto the text
     * clipboard obtained from the shared activity, when that service is available.
     */
    private void copyStringToClipboard(final String l_String)
    {
        int stringLength = l_String.length();
        if (stringLength > 0) {
            // filter symbols
            String strClip = stringToClipboard(l_String);

            // copy to clipboard
            ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (null != clipboard) {
                clipboard.setText(strClip);
            }
        }
    }

    /**
     * Returns the clipboard's plain text, or "" when there is no clipboard service or no text.
     */
    public String getClipboard()
    {
        // get clipboard
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (null != clipboard) {
            CharSequence clipText = clipboard.getText();
            if (null == clipText) {
                return("");
            }
            String strClip = clipText.toString();
            return(strClip);
        }
        return("");
    }

    /**
     * Unit symbols are read from the shared activity on each call.
     */
    public String getUserUnitSymbol()
    {
        return (mActivity.getUserUnitSymbol());
    }

    public String getUserUnitPerHourSymbol()
    {
        return (mActivity.getUserUnitPerHourSymbol());
    }

    public String getUserUnitPerMinuteSymbol()
    {
        return (mActivity.getUserUnitPerMinuteSymbol());
    }

    public String getUserUnitPerSecondSymbol()
    {
        return (mActivity.getUserUnitPerSecondSymbol());
    }

    public void dump()
    {
    }

    /**
     * Readable names for key codes; digit codes map to their digit, and any unmapped code gives
     * "Unknown Key".
     */
    public String getBtnName(int l_Operator)
    {
        switch(l_Operator){
            case TCE_0:
                return("0");
            case TCE_1:
                return("1");
            case TCE_2:
                return("2");
            case TCE_3:
                return("3");
            case TCE_4:
                return("4");
            case TCE_5:
                return("5");
            case TCE_6:
                return("6");
            case TCE_7:
                return("7");
            case TCE_8:
                return("8");
            case TCE_9:
                return("9");

            // Operators
            case TCE_OP_PLUS:
                return("+");
            case TCE_OP_MINUS:
                return("-");
            case TCE_OP_DIVIDE:
                return("/");
            case TCE_OP_MULTIPLY:
                return("*");

            case TCE_OP_MODULO_DAY:
                return("mod");
            case TCE_OP_TO_HOURS:
                return("->Hours");
            case TCE_OP_TO_MINUTES:
                return("->Minutes");
            case TCE_OP_TO_SECONDS:
                return("->Seconds");
            case TCE_OP_TO_HMS:
                return("->HMS");

            case TCE_OP_EQUAL:
                return("=");

            // Other characters
            case TCE_NUMBER_SEPARATOR:
                return("NUM_SEPARATOR");
            case TCE_TIME_SEPARATOR:
                return("TIME_SEPARATOR");

            case TCE_CLEAR:
                return("CLEAR");
            case TCE_BACKSPACE:
                return("BACKSPACE");

            case TCE_PARENTHESIS:
                return("PARENTHESIS");

            case TCE_TIME_HOURS:
                return("Hr");
            case TCE_TIME_MINUTES:
                return("Min");
            case TCE_TIME_SECONDS:
                return("Sec");
            case TCE_TIME_ABSOLUTE:
                return("TimeAbs");

            case TCE_TIME_AM:
                return("Am");
            case TCE_TIME_PM:
                return("Pm");

            case TCE_OP_NONE:
                return("OP_NONE");

            case TCE_USER_UNIT:
                return("UserUnit");
            case TCE_USER_UNIT_PER_HOUR:
                return("UserUnitPerHour");
            case TCE_USER_UNIT_PER_MINUTE:
                return("UserUnitPerMinute");
            case TCE_USER_UNIT_PER_SECOND:
                return("UserUnitPerSecond");

            default:
                break;
        }

        return("Unknown Key");
    }

    /**
     * Backspace and clear stay enabled in every state; backspace itself falls back to clear() when
     * nothing is left to remove.
     */
    public boolean isBackspaceEnabled()
    {
        return true;
    }

    public boolean isClearEnabled()
    {
        return true;
    }
}
