/*
 * Wraps a plain double as a number token. asTime reinterprets the same value as a TokenInputTime,
 * and toString prints up to nine decimals with trailing zeros dropped, for example "2.5".
 */
package com.branedor.moneytime;

public class TokenInputNumber extends TokenInputBasic {

	private double		mValue = 0.0;

	public TokenInputNumber()
	{
		mValue =0;
	}
	
	public TokenInputNumber(double value)
	{
		mValue = value;
	}

	public TokenInputTime asTime()
	{
		return new TokenInputTime(mValue);
	}

	@Override
	public String toString()
	{
		return TokenInputConverter.doubleToString(mValue, false, false);
	}

	public double toDouble() { return mValue; }

	// overrides
	public TokenInputNumber	asNumber() 	{ return this; }

	public boolean 					isNumber() { return true; }

}
