/*
 * Builds a time from a count of hours, stored as seconds (1.5 hours gives 5400). It marks itself
 * as hours-only and prints in the HOURS format.
 */
package com.branedor.moneytime;

public class TokenInputTimeHours extends TokenInputTime {
	public TokenInputTimeHours (double hours) {
		// Going through the one-argument constructor computes the in-day flag from the seconds and
		// leaves the HMS flag false.
		super (hours * 3600); // 3600 = seconds in an hour
	} // TokenInputTimeHours

	public TokenInputTimeHours (TokenInputTime hours) {
		super (hours);
	} // TokenInputTimeHours
	
	public boolean isHoursOnlyTime () {
		return true;
	} // isHoursOnlyTime
	
	public String toString () {
		return TokenInputConverter.TimeToString (this, 
				TimeFormat.HOURS, 
				MoneyTimeActivity.isTimeSeparatorMMSS ());
	} // toString ()
} // TokenInputTimeHours
