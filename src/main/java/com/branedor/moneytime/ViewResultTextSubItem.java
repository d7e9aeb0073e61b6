/*
 * Plain text piece drawn by the base draw; its constructors set the text from a String or a char,
 * and addChar lets splitString grow one run.
 */
package com.branedor.moneytime;

class ViewResultTextSubItem extends ViewResultSubItem {
    public ViewResultTextSubItem(StringType type) {
        super(type);
        mTxt = "";    
    }

    public ViewResultTextSubItem(StringType type, String  txt) {
        super(type);
        mTxt = txt;    
    }

    public ViewResultTextSubItem(StringType type, char c) {
        super(type);
        mTxt = Character.toString(c);    
    }
    
    public void addChar(char c) {
        mTxt += c;
    }

    public static void resetSizeSettings() {
    }
    

}
