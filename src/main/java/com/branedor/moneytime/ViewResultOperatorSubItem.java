package com.branedor.moneytime;

/**
 * An operator, drawn in the operator colour; the code letter is not kept.
 */
class ViewResultOperatorSubItem extends ViewResultSubItem {

    public ViewResultOperatorSubItem(StringType type, String txt, char c) {
        super(type);
        mTxt = txt;
    }

    @Override
    public int getColor(StringType type) {
        return super.getColor(StringType.OPERATOR);
    }

    /**
     * These items keep no size settings, so there is nothing to reset.
     */
    public static void resetSizeSettings() {
    }
}
