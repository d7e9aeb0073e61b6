/*
 * Time units for user rates, each with a fixed integer code; fromInt maps 0, 1 and 2 back to their
 * units and any other code to PER_HOUR.
 */
package com.branedor.moneytime;

public enum UserTimeUnit {
    PER_HOUR(0),
    PER_MINUTE(1),
    PER_SECOND(2);
    
    private final int mValue;
    private UserTimeUnit(int pValue) {
        mValue = pValue;
    }
    int toInt() { return mValue; }
    static UserTimeUnit fromInt(int pValue) { 
        switch(pValue) {
        default:
        case 0:
        return PER_HOUR;
        case 1:
        return PER_MINUTE;
        case 2:
        return PER_SECOND;
        }
    }
 }
