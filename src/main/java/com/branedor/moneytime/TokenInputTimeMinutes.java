/*
 * Builds a time from a count of minutes, stored as seconds (2.5 minutes gives 150). It reports
 * minutes-only and prints in the MINUTES format.
 */
package com.branedor.moneytime;

public class TokenInputTimeMinutes extends TokenInputTime {
	public TokenInputTimeMinutes (double minutes) {
		super (minutes * 60); // 60 = seconds in a minute
	} // TokenInputTimeMinutes
	
	public TokenInputTimeMinutes (TokenInputTime minutes) {
		// Copies seconds and both flags from another time unchanged.
		super (minutes);
	} // TokenInputTimeMinutes
	
	public boolean isMinutesOnlyTime () {
		return true;
	} // isMinutesOnlyTime
	
	public String toString () {
		return TokenInputConverter.TimeToString (this, 
				TimeFormat.MINUTES, 
				MoneyTimeActivity.isTimeSeparatorMMSS ());
	} // toString ()
} // TokenInputTimeMinutes
