package com.branedor.moneytime;

/**
 * A time unit word, drawn in the time unit colour.
 */
class ViewResultHMSSubItem extends ViewResultSubItem {

    public ViewResultHMSSubItem(StringType type, String txt) {
        super(type);
        mTxt = txt;
    }

    @Override
    public int getColor(StringType type) {
        return super.getColor(StringType.HMS);
    }

    /**
     * These items keep no size settings, so there is nothing to reset.
     */
    public static void resetSizeSettings() {
    }
}
