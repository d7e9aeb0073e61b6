package com.branedor.moneytime;

public class TokenInputUserUnit extends TokenInputBasic {
	private double mValue;
	private boolean mPerTime;
	private UserTimeUnit mTimeUnit;
	
	public TokenInputUserUnit () {
		mValue = 0;
		mPerTime = false;
		mTimeUnit = UserTimeUnit.PER_HOUR;
	} // TokenInputUserUnit
	
	public TokenInputUserUnit (double value) {
		mValue = value;
		mPerTime = false;
		mTimeUnit = UserTimeUnit.PER_HOUR;
	} // TokenInputUserUnit (value)
	
	public TokenInputUserUnit (double value, UserTimeUnit tu) {
		mValue = value;
		mPerTime = true;
		mTimeUnit = tu;
	} // TokenInputUserUnit (value, time_unit)

	public TokenInputNumber asNumber () {
		return new TokenInputNumber (mValue);
	} // asNumber
	
	public TokenInputTime asTime () {
		// The raw value is taken as seconds, with no per-unit conversion.
		return new TokenInputTime (mValue);
	} // asTime
	
	public TokenInputUserUnit asUserUnit () {
		return this;
	} // asUserUnit

	public boolean isUserUnit () {
		return true;
	} // isUserUnit
	
	public String toString () {
		return TokenInputConverter.UserUnitToString (this);
	} // toString ()
	
	public double toDouble () {
		return mValue;
	} // toDouble
	
	public double toDoublePerSecond () {
		// A plain value is returned unscaled.
		if (! isPerTime ())
			return mValue;
		
		switch (mTimeUnit) {
		case PER_HOUR :
			// Example: 120 per hour gives 120 / 3600, about 0.0333 per second; 120 per minute
			// gives 2.
			return mValue / (60 * 60);
		case PER_MINUTE :
			return mValue / (60);
		// Any other unit returns the value unchanged.
		default:
			return mValue;
		} // switch time unit
	} // toDoublePerSecond
	
	public boolean isPerTime () {
		return mPerTime;
	} // isPerTime
	
	public UserTimeUnit getTimeUnit () {
		return mTimeUnit;
	} // getTimeUnit
} // TokenInputUserUnit
