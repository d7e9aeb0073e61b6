/*
 * Wraps a value already in seconds, so no scaling is applied. It reports seconds-only and prints
 * in the SECONDS format.
 */
package com.branedor.moneytime;

public class TokenInputTimeSeconds extends TokenInputTime {
	public TokenInputTimeSeconds (double seconds) {
		super (seconds); 
	} // TokenInputTimeSeconds
	
	public TokenInputTimeSeconds (TokenInputTime seconds) {
		// Copies seconds and both flags from another time unchanged.
		super (seconds);
	} // TokenInputTimeSeconds
	
	public boolean isSecondsOnlyTime () {
		return true;
	} // isSecondsOnlyTime
	
	public String toString () {
		return TokenInputConverter.TimeToString (this, 
				TimeFormat.SECONDS, 
				MoneyTimeActivity.isTimeSeparatorMMSS ());
	} // toString ()
} // TokenInputTimeSeconds
