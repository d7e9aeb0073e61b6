/*
 * Represents a failed calculation as an input token. It holds one of three error kinds and reports
 * itself as an error and not valid. Its text comes from TimeCalcEngine.getString, where
 * OPERATION_NOT_SUPPORTED and INVALID_OP_TIME_USER_UNIT share the time_nan resource.
 */
package com.branedor.moneytime;

public class TokenInputError extends TokenInputBasic{

	public static enum Error {DIVIDE_BY_0, OPERATION_NOT_SUPPORTED, INVALID_OP_TIME_USER_UNIT};
	
	private Error	mError;
	
	public TokenInputError(Error error)
	{
		mError = error;
	}
	
	@Override
	public String toString()
	{
		switch(mError)
		{
		case DIVIDE_BY_0:
			return TimeCalcEngine.getString(R.string.time_divide0, "NAN");
		case OPERATION_NOT_SUPPORTED:
			return TimeCalcEngine.getString(R.string.time_nan, "NAN");
		case INVALID_OP_TIME_USER_UNIT:
			return TimeCalcEngine.getString(R.string.time_nan, "NAN");
		}
		
		return "NAN";
	}
	
	@Override
	public TokenInputError		asError()	{ return this; }
	
	@Override
	public boolean 		isError() { return true; }
	
	@Override
	public boolean 		isValid() { return false; }
}
