package com.branedor.moneytime;

/**
 * The am or pm of a time of day, drawn in its own colour.
 */
class ViewResultAmPmSubItem extends ViewResultSubItem {

    public ViewResultAmPmSubItem(StringType type, String txt) {
        super(type);
        mTxt = txt;
    }

    @Override
    public int getColor(StringType type) {
        return super.getColor(StringType.AM_PM);
    }

    /**
     * These items keep no size settings, so there is nothing to reset.
     */
    public static void resetSizeSettings() {
    }
}
