/*
 * Base for input tokens, which are values that evaluate to a TokenInputBasic, with isX/asX pairs
 * for each input kind. The static createInput factory classifies raw key text by the separator
 * characters it contains and passes it to TokenInputBlock or TokenInputConverter. Block separators
 * are checked first, so any text with an operator or parenthesis becomes a block before unit or
 * time characters are considered.
 */
package com.branedor.moneytime;

public abstract class TokenInput extends Token
{
	// Infos
	public boolean isError() {  return false; }
	public TokenInputError asError() { return null; }

	public boolean isValid() { return true; }
	
	public boolean isHidden() { return false; }

	public boolean isInput() {  return true; }
	public TokenInput asInput() { return this; }

	public abstract TokenInputBasic evaluate();
	
	public boolean isTime() { return false; }
	public TokenInputTime asTime() { return null; }

	public boolean isNumber() { return false; }
	public TokenInputNumber asNumber() { return null; }

	public boolean isBlock() { return false; }
	public TokenInputBlock asBlock() { return null; }
	
	public boolean isUserUnit() { return false; }
	public TokenInputUserUnit asUserUnit() { return null; }

	@Override
	public abstract String toString();
	
	@Override
	public String toDebugString() {
		return toString();
	}
	
	// Factories
	public static TokenInput createInput(String text, USTimeMode mode, boolean asHms) {
		// The order matters: block, then user unit, then text without time separators as a number,
		// then time. '2h+3' is a block, '5$' a user unit, '12' a number and '1:30' a time; a block
		// always gets ABSOLUTE and ignores mode.
		return (isBlock(text)) ? new TokenInputBlock(text, USTimeMode.ABSOLUTE) :
			   (isUserUnit(text)) ? TokenInputConverter.StringToUserUnit(text) :
			   (isTimeOrNumber(text)) ? TokenInputConverter.StringToNumber(text) :
			   (isTimeOnly(text)) ? TokenInputConverter.StringToTime(text, mode, asHms) :
			   TokenInputConverter.StringToNumber(text);
	}
	
	public static boolean isTimeOrNumber(String text) {
		return !doContainTimeSeparator(text);
	}
	
	public static boolean isTimeOnly(String text) {
		return doContainTimeSeparator(text);
	}
	
	public static boolean isUserUnit(String text) {
		return doContainUserUnitSeparator(text);
	}
	
	public static boolean isBlock(String text) {
		return doContainBlockSeparator(text);
	}
	
	public static int indexOfFirstMinusOperator(String text) {
		// The search starts at index 1 so a leading sign is not an operator, and a '-' right after
		// ':' or '(' is skipped as a sign. '5-3' gives 1; '-3', '(-3)' and '1:-30' give -1.
		int minusIndex = text.indexOf('-', 1);
		while (minusIndex > 0) {
			char prevChar = text.charAt(minusIndex-1);
			
			if (prevChar != Tags.CODE_SEMICOLUMN &&
				minusIndex != 0 &&
				prevChar != Tags.CODE_PARENTHESIS_OPEN)
				break;
			minusIndex = text.indexOf('-', minusIndex+1);
		}
		
		return minusIndex;
	}

	public static boolean doContainBlockSeparator(String text)
	{
		return 
			text.contains("(") ||
			text.contains(")") ||
			text.contains("+") ||
			indexOfFirstMinusOperator(text) >= 0 ||
			text.contains("*") ||
			text.contains("/") ||
			text.contains("=");
	}

	/**
	 * Both letter cases of h, m and s count, as does ':'.
	 */
	public static boolean doContainTimeSeparator(String text)
	{
		return text.contains(Character.toString(Tags.CODE_SEMICOLUMN)) ||
			   text.contains(Character.toString(Tags.CODE_H)) ||
			   text.contains(Character.toString(Tags.CODE_M)) ||
			   text.contains(Character.toString(Tags.CODE_S)) ||
			   text.contains(Character.toString(Tags.CODE_HOURS)) ||
			   text.contains(Character.toString(Tags.CODE_MINUTES)) ||
			   text.contains(Character.toString(Tags.CODE_SECONDS));
	}

	public static boolean doContainUserUnitSeparator(String text)
	{
		return text.contains(Character.toString(Tags.CODE_USER_UNIT)) ||
			   text.contains(Character.toString(Tags.CODE_USER_UNIT_PER_HOUR)) ||
			   text.contains(Character.toString(Tags.CODE_USER_UNIT_PER_MINUTE)) ||
			   text.contains(Character.toString(Tags.CODE_USER_UNIT_PER_SECOND));
	}
	
}
