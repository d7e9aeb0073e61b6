/*
 * Holds a time value in seconds, plus two flags: whether it lies within one day and whether it
 * prints as hours-minutes-seconds. Subclasses for hours-only, minutes-only and seconds-only input
 * override one of the matching predicates and their own toString. The base class answers false to
 * all three predicates, so isRegularTime is true only for the base kind.
 */
package com.branedor.moneytime;

public class TokenInputTime extends TokenInputBasic {
	private double mValue; // In seconds
	private boolean mIsTimeInDay;
	private boolean mIsHMS;
	
	/**
	 * 86400 seconds; isTimeInDay accepts the half-open range 0 up to but not including this value.
	 */
	private static final int DAY = 60 * 60 * 24; 
	
	public TokenInputTime () {
		mValue = 0;
		mIsTimeInDay = true; // By default, a 0 is a 0:00
		mIsHMS = false;
	} // TokenInputTime ()	
	
	public TokenInputTime (double value) {
		mValue = value;
		// The in-day flag is derived from the value, e.g. 90000 seconds (25 hours) gives false and
		// -60 gives false.
		mIsTimeInDay = isTimeInDay (mValue);
		mIsHMS = false;
	} // TokenInputTime (d)
	
	public TokenInputTime (double value, boolean is_hms, boolean time_in_day) {
		mValue = value;
		mIsTimeInDay = time_in_day;
		mIsHMS = is_hms;
	} // TokenInputTime (d, b, b)
	
	public TokenInputTime (TokenInputTime t) {
		mValue = t.mValue;
		mIsTimeInDay = t.mIsTimeInDay;
		mIsHMS = t.mIsHMS;
	} // TokenInputTime (TokenInputTime)
	
	/**
	 * The number carries the raw seconds, so 1:30 becomes 5400.
	 */
	public TokenInputNumber asNumber () {
		return new TokenInputNumber (mValue);
	} // asNumber
	
	public TokenInputTime asTime () {
		return this;
	} // asTime
	
	public boolean isTime () {
		return true;
	} // isTime
	
	public boolean isHoursOnlyTime () {
		return false;
	} // isHoursOnlyTime
	
	public boolean isMinutesOnlyTime () {
		return false;
	} // isMinutesOnlyTime
	
	public boolean isSecondsOnlyTime () {
		return false;
	} // isSecondsOnlyTime
	
	public boolean isRegularTime () {
		return ! isHoursOnlyTime () 
				&& ! isMinutesOnlyTime () 
				&& ! isSecondsOnlyTime ();
	} // isRegularTime
	
	public String toString () {
		TimeFormat format = TimeFormat.SEMICOLUMN;
		
		// The HMS flag picks between the hours-minutes-seconds form and the forced colon form.
		if (mIsHMS)
			format = TimeFormat.HR_MIN_SEC;
		else
			format = TimeFormat.FORCED_SEMICOLUMN;
		
		return TokenInputConverter.TimeToString (this, 
				format, 
				MoneyTimeActivity.isTimeSeparatorMMSS ());
	} // toString ()
	
	public double toSeconds () {
		return mValue;
	} // toSeconds
	
	public boolean isTimeInDay () {
		return mIsTimeInDay;
	} // isTimeInDay
	
	public boolean isHMS () {
		return mIsHMS;
	} // isHMS
	
	public static boolean isTimeInDay (double timeInSeconds) {
		return (timeInSeconds >= 0) && (timeInSeconds < DAY);
	} // isTimeInDay
	
	public static boolean isUSTimeCompatible (double timeInSeconds) {
		// Accepts 3600 up to but not including 46800 seconds, i.e. from 1:00 to just before 13:00.
		return (timeInSeconds >= 60*60) && (timeInSeconds < 60*60*13);
	}
	
	public boolean isUSTimeCompatible () {
		return isUSTimeCompatible (toSeconds ());
	}
	
} // TokenInputTime
