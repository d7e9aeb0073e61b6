/*
 * Converts between text typed into the calculator and input tokens, in both directions.
 * StringToBlock removes spaces, and parseBlock then walks the expression recursively, cutting it
 * at operators and parentheses. Operands go to TokenInput.createInput and operators are added to
 * nested TokenInputBlock objects. StringToTime, StringToUserUnit and StringToNumber read single
 * operands, accept a comma as the decimal separator and fall back to 0 when parsing fails; times
 * become seconds through convertHMSToSeconds. UserUnitToString, TimeToString and doubleToString
 * turn tokens back into text, and the static mPreviousIsHMS flag carries state from one
 * StringToTime call to the next.
 */
package com.branedor.moneytime;

public class TokenInputConverter
{
	/**
	 * Records whether the last StringToTime call read h/m/s or H/M/S letters, or inherited that
	 * state; a plain number such as "90" reuses it. It is static, so every caller shares it.
	 */
	private static boolean		mPreviousIsHMS	= false;

	public static TokenInput StringToUserUnit(String inputText)
	{
		UserTimeUnit	timeUnit = UserTimeUnit.PER_HOUR;

		boolean	isPerTime = true;
		double		value = 0.0;

		// The unit comes from the first marker found, in this order: 'A' per hour, else 'B' per
		// minute, else 'C' per second, else '$' for a plain amount with isPerTime false. The
		// digits before the marker are the value, so "12,5B" gives 12.5 per minute.
		int indexOfUSPerH = inputText.indexOf(Character.toString('A'));

		if (indexOfUSPerH >= 0)
		{
			timeUnit = UserTimeUnit.PER_HOUR;
		}
		else
		{
			int indexOfUSPerM = inputText.indexOf(Character.toString('B'));

			if (indexOfUSPerM >= 0)
			{
				indexOfUSPerH = indexOfUSPerM;
				timeUnit = UserTimeUnit.PER_MINUTE;
			}
			else
			{
				int indexOfUSPerS = inputText.indexOf(Character.toString('C'));

				if (indexOfUSPerS >= 0)
				{
					indexOfUSPerH = indexOfUSPerS;
					timeUnit = UserTimeUnit.PER_SECOND;
				}
				else
				{
					indexOfUSPerH = inputText.indexOf(Character.toString('$'));
					isPerTime = false;
				}
			}
		}

		// With no marker at all the index stays -1 and the value stays 0; any text after the
		// marker is ignored.
		if (indexOfUSPerH >= 0)
		{
			String valueText = inputText.substring(0, indexOfUSPerH);

			// A marker at position 0 leaves an empty value text and so 0; digits that cannot be
			// parsed are caught and also give 0.
			if (valueText != null && !valueText.equals(""))
			{
				try
				{
					value = Double.valueOf(updateDigitSeparator(valueText));
				}
				catch(Exception e)
				{
					value = 0.0;
				}
			}
		}
		
		if (isPerTime)
			return new TokenInputUserUnit(value, timeUnit);

		return new TokenInputUserUnit(value);
	}

	public static TokenInputTime StringToTime(String inputText, USTimeMode timeMode, boolean isTimeSeparatorMMSS)
	{
		double	value = 0.0;
		TokenInputTime	time = null;
		boolean	isHrMinSecFormat = false;
		boolean	isHrFormat = false;
		boolean	isMinFormat = false;
		boolean	isSecFormat = false;

		inputText = updateDigitSeparator(inputText);

		if (inputText != null && !inputText.equals(""))
		{
			try
			{
				// A colon takes priority over unit letters.
				if (inputText.contains(Character.toString(':')))
				{
					value = parseSemicolumn(inputText, timeMode, isTimeSeparatorMMSS);
				}
				else if (inputText.contains(Character.toString('h')) || inputText.contains(Character.toString('m'))
								|| inputText.contains(Character.toString('s')) || inputText.contains(Character.toString('H'))
								|| inputText.contains(Character.toString('M')) || inputText.contains(Character.toString('S')))
				{
					isHrMinSecFormat = true;
					value = parseHrMinSec(inputText, timeMode);
					// The subtype is picked from the letters: "2h" ('h' last) or any 'H' means
					// hours, "90m" with no 'h' or any 'M' means minutes, and "45s" with no 'h' or
					// 'm' or any 'S' means seconds. A mixed form such as "1h30m" sets none of
					// them.
					isHrFormat =
						(inputText.indexOf(Character.toString('h')) == inputText.length() - 1 || inputText.contains(Character.toString('H')));
					isMinFormat =
						((!inputText.contains(Character.toString('h')) && inputText.indexOf(Character.toString('m')) == inputText.length() - 1) || inputText.contains(Character
										.toString('M')));
					isSecFormat =
						((!inputText.contains(Character.toString('h')) && !inputText.contains(Character.toString('m')) && inputText.indexOf(Character
										.toString('s')) == inputText.length() - 1) || inputText.contains(Character.toString('S')));
				}
				else
				{
					// a plain number keeps the format of the previous input
					isHrMinSecFormat = mPreviousIsHMS;
					value = Double.valueOf(inputText);
				}
			}
			catch(Exception e)
			{
			}
		}

		boolean	isOutOf12FrameFormat = false;

		// The flag can be true only for values that TokenInputTime.isTimeInDay accepts. In 12-hour
		// display mode such a value also needs an explicit AM or PM mode; otherwise it is set to
		// true.
		if (TokenInputTime.isTimeInDay(value))
		{
			isOutOf12FrameFormat = MoneyTimeActivity.is12HoursTimeFormat() ? (timeMode == USTimeMode.AM || timeMode == USTimeMode.PM) : true;
		}

		// The flag is stored before the token is built, so the next plain-number input inherits
		// it.
		mPreviousIsHMS = isHrMinSecFormat;
		time = new TokenInputTime(value, mPreviousIsHMS, isOutOf12FrameFormat);

		// With AM or PM the plain time token is returned, which skips the unit subtypes even for
		// "3h".
		if (timeMode == USTimeMode.AM || timeMode == USTimeMode.PM)
			return time;

		if (isHrFormat)
			return new TokenInputTimeHours(time);

		if (isMinFormat)
			return new TokenInputTimeMinutes(time);
		
		if (isSecFormat)
			return new TokenInputTimeSeconds(time);

		return time;
	}

	public static TokenInputNumber StringToNumber(String inputText)
	{
		double	value = 0.0;

		// Null, empty or unparsable text yields a token of 0, and "2,5" reads as 2.5.
		if (inputText != null && !inputText.equals(""))
		{
			try
			{
				value = Double.valueOf(updateDigitSeparator(inputText));
			}
			catch(Exception e)
			{
			}
		}

		return new TokenInputNumber(value);
	}

	public static TokenInputBlock StringToBlock(String inputText, USTimeMode timeMode)
	{
		TokenInputBlock block = new TokenInputBlock();

		if (inputText != null)
		{
			// Spaces are removed first so that operands and operators can be split by position; a
			// null text gives an empty block. close() is then called on the block created here.
			inputText = inputText.replace(" ", "");
			parseBlock(block, inputText, timeMode);
			block.close();
		}

		return block;
	}

	public static String updateDigitSeparator(String valueText)
	{
		// Only commas change, so "1,5" becomes "1.5".
		return valueText.replace(',', '.');
	}

	public static int countStringInInput(String input, char letter)
	{
		// Counts each hit by restarting the search one past it, so "1:2:3" with ':' gives 2.
		int count = 0, fromIndex = 0;

		while ((fromIndex = input.indexOf(letter, fromIndex)) >= 0)
		{
			count++;
			fromIndex++;
		}

		return count;
	}

	private static double parseHrMinSec(String convert, USTimeMode timeMode)
	{
		// Each unit letter is looked up in lowercase first, then in uppercase; only its first
		// occurrence counts.
		int	indexOfHr = convert.indexOf(Character.toString('h'));

		if (indexOfHr < 0)
			indexOfHr = convert.indexOf(Character.toString('H'));
		
		int	indexOfMin = convert.indexOf(Character.toString('m'));

		if (indexOfMin < 0)
			indexOfMin = convert.indexOf(Character.toString('M'));
		
		int	indexOfSec = convert.indexOf(Character.toString('s'));

		if (indexOfSec < 0)
			indexOfSec = convert.indexOf(Character.toString('S'));

		int startIndex = 0;
		double hour = 0.0;
		double min = 0.0;
		double sec = 0.0;

		// Units are consumed in h, m, s order from startIndex, so each number is the text between
		// the previous unit letter and the next one. "1h30m15s" gives hour 1, min 30 and sec 15,
		// and a letter with no digits before it adds 0.
		if (indexOfHr >= 0)
		{
			String hrStr;

			hrStr = convert.substring(0, indexOfHr);

			if (hrStr.length() > 0)
				hour = Double.parseDouble(hrStr);

			startIndex = indexOfHr + 1;
		}

		if (indexOfMin >= 0)
		{
			String minStr;

			minStr = convert.substring(startIndex, indexOfMin);

			if (minStr.length() > 0)
				min = Double.parseDouble(minStr);

			startIndex = indexOfMin + 1;
		}

		if (indexOfSec >= 0)
		{
			String secStr;

			secStr = convert.substring(startIndex, indexOfSec);

			if (secStr.length() > 0)
				sec = Double.parseDouble(secStr);

			startIndex = indexOfSec + 1;
		}

		// For "1h30" startIndex is 2, so the trailing "30" becomes minutes and the result is 5400
		// seconds. A trailing number after a seconds letter is dropped.
		if (startIndex < convert.length())
		{
			double doubleValue = Double.parseDouble(convert.substring(startIndex));

			// a trailing value without unit follows the last given unit
			if (indexOfHr >= 0 && indexOfMin < 0 && indexOfSec < 0)
				min = doubleValue;
			else if (indexOfMin >= 0 && indexOfSec < 0)
				sec = doubleValue;
		}

		return convertHMSToSeconds(hour, min, sec, timeMode);
	}

	private static double parseSemicolumn(String convert, USTimeMode timeMode, boolean isTimeSeparatorMMSS)
	{
		// String.split drops trailing empty pieces, so "1:" yields one part although it has one
		// colon. The padding below rebuilds the count from the colons, giving ["1", ""].
		String[] parts = convert.split(Character.toString(':'));
		int nbColumn = countStringInInput(convert, ':');
		int partCount = nbColumn + 1;

		if (partCount > parts.length)
		{
			int i;
			String[] paddedParts = new String[partCount];

			for (i = 0; i < parts.length; i++)
			{
				paddedParts[i] = parts[i];
			}

			for (; i < paddedParts.length; i++)
			{
				paddedParts[i] = "";
			}

			parts = paddedParts;
		}

		double hour = 0.0;
		double min = 0.0;
		double sec = 0.0;

		// More than three parts match no case and leave every field at 0.
		switch (parts.length)
		{
			case 1:
			{
				if (isTimeSeparatorMMSS)
				{
					if (parts[0] != null && !parts[0].equals(""))
					{
						sec = Double.parseDouble(parts[0]);
					}
				}
				else
				{
					if (parts[0] != null && !parts[0].equals(""))
						min = Double.parseDouble(parts[0]);
				}

				break;
			}

			// Two parts are min:sec when isTimeSeparatorMMSS, else hour:min; e.g. "1:30" gives 90
			// or 5400 seconds.
			case 2:
			{
				if (isTimeSeparatorMMSS)
				{
					if (parts[0] != null && !parts[0].equals(""))
					{
						min = Double.parseDouble(parts[0]);
					}

					if (parts[1] != null && !parts[1].equals(""))
					{
						sec = Double.parseDouble(parts[1]);
					}
				}
				else
				{
					if (parts[0] != null && !parts[0].equals(""))
					{
						hour = Double.parseDouble(parts[0]);
					}

					if (parts[1] != null && !parts[1].equals(""))
					{
						min = Double.parseDouble(parts[1]);
					}
				}

				break;
			}

			// Three parts are read as hour:min:sec whatever the separator setting, so "1:02:03"
			// gives 3723 seconds.
			case 3:
			{
				if (parts[0] != null && !parts[0].equals(""))
				{
					hour = Double.parseDouble(parts[0]);
				}

				if (parts[1] != null && !parts[1].equals(""))
				{
					min = Double.parseDouble(parts[1]);
				}

				if (parts[2] != null && !parts[2].equals(""))
				{
					sec = Double.parseDouble(parts[2]);
				}

				break;
			}
		}

		return convertHMSToSeconds(hour, min, sec, timeMode);
	}

	private static double convertHMSToSeconds(double hour, double min, double sec, USTimeMode timeMode)
	{
		// the sign of the leading part applies to the following parts, "-0" included
		if (Double.compare(hour, 0.0) < 0)
		{
			// For example, "-1:30" gives hour -1 and min -30, so the result is -5400 seconds
			// rather than -3600 + 1800.
			min = -min;
			sec = -sec;
		}
		else if (hour == 0.0)
		{
			if (Double.compare(min, 0.0) < 0)
			{
				sec = -sec;
			}
		}

		// The AM/PM change applies only to a plausible clock time: 12 AM becomes hour 0, and
		// "3:15" PM read as hour:min becomes 15:15, or 54900 seconds. Other values are converted
		// unchanged.
		if (isValidUSTimeFormat(hour, min, sec))
		{
			if (timeMode == USTimeMode.AM)
			{
				if (hour == 12.0)
					hour = 0.0;
			}
			else if (timeMode == USTimeMode.PM)
			{
				if (hour < 12.0)
					hour += 12.0;
			}
		}

		double time = (((hour * 60.0) + min) * 60.0) + sec;

		return time;
	}

	/**
	 * Consumes the text one token per recursion level. '(' starts a child block of the current
	 * one, ')' calls close() and continues in the block it returns, and '=' moves to the top block
	 * before adding OP_EQUAL. Operator characters count as operators only when the current block
	 * already holds something; otherwise they fall through to the operand branch.
	 */
	private static void parseBlock(TokenInputBlock block, String stringValue, USTimeMode timeMode)
	{
		if (stringValue != null && !stringValue.equals("") && block != null)
		{
			if (stringValue.startsWith("("))
			{
				TokenInputBlock newBlock = new TokenInputBlock(block);

				parseBlock(newBlock, stringValue.substring(1), timeMode);
			}
			else if (stringValue.startsWith(")"))
			{
				parseBlock(block.close(), stringValue.substring(1), timeMode);
			}
			else if (stringValue.startsWith("+") && !block.isEmpty())
			{
				block.add(TokenOperator.OP_ADDITION);
				parseBlock(block, stringValue.substring(1), timeMode);
			}
			else if (stringValue.startsWith("-") && !block.isEmpty())
			{
				block.add(TokenOperator.OP_SUBTRACTION);
				parseBlock(block, stringValue.substring(1), timeMode);
			}
			else if (stringValue.startsWith("*") && !block.isEmpty())
			{
				block.add(TokenOperator.OP_MULTIPLICATION);
				parseBlock(block, stringValue.substring(1), timeMode);
			}
			else if (stringValue.startsWith("/") && !block.isEmpty())
			{
				block.add(TokenOperator.OP_DIVISION);
				parseBlock(block, stringValue.substring(1), timeMode);
			}
			else if (stringValue.startsWith("%") && !block.isEmpty())
			{
				block.add(TokenOperator.OP_MODULO_DAY);
				parseBlock(block, stringValue.substring(1), timeMode);
			}
			else if (stringValue.startsWith("=") && !block.isEmpty())
			{
				block = block.getTopBlock();
				block.add(TokenOperator.OP_EQUAL);
				parseBlock(block, stringValue.substring(1), timeMode);
			}
			else
			{
				// An operand runs up to the first operator or the first parenthesis, whichever
				// comes first, or to the end. "12+3" adds operand "12" and recurses on "+3", and
				// "2h)" adds "2h" and then handles ")".
				int firstOperatorIndex = getFirstOperatorIndex(stringValue);
				int firstParenthesisIndex = getFirstParenthesisIndex(stringValue);
				int inputLength = stringValue.length();

				if (firstOperatorIndex < 0 || firstOperatorIndex >= inputLength)
					firstOperatorIndex = inputLength;

				if (firstParenthesisIndex >= 0 && firstParenthesisIndex < firstOperatorIndex)
					firstOperatorIndex = firstParenthesisIndex;

				// Index 0 means the text starts with an operator that the block could not take,
				// because the block is still empty. That character is skipped, so a leading "*" is
				// discarded; for '-', indexOfFirstMinusOperator decides whether a leading sign
				// counts as an operator.
				if (firstOperatorIndex < 1)
				{
					parseBlock(block, stringValue.substring(1), timeMode);
					return;
				}

				// Each operand becomes a token through TokenInput.createInput, which also receives
				// the current time-separator setting.
				block.add(TokenInput.createInput(stringValue.substring(0, firstOperatorIndex), timeMode,
														MoneyTimeActivity.isTimeSeparatorMMSS()));

				parseBlock(block, stringValue.substring(firstOperatorIndex), timeMode);
			}
		}
	}

	/**
	 * Returns the index of the first '(' or ')', or -1 when there is neither; the input length
	 * marks "not found" during the search.
	 */
	private static int getFirstParenthesisIndex(String stringValue)
	{
		int firstParenthesisIndex;
		int openIndex, closeIndex;
		int inputLength = stringValue.length();

		firstParenthesisIndex = inputLength;

		openIndex = stringValue.indexOf("(");
		if (openIndex >= 0 && openIndex < firstParenthesisIndex)
			firstParenthesisIndex = openIndex;

		closeIndex = stringValue.indexOf(")");
		if (closeIndex >= 0 && closeIndex < firstParenthesisIndex)
			firstParenthesisIndex = closeIndex;

		if (firstParenthesisIndex >= stringValue.length())
		{
			firstParenthesisIndex = -1;
		}

		return firstParenthesisIndex;
	}

	/**
	 * Returns the smallest index among '+', '-', '*', '/', '%' and '=', or -1 when none occurs.
	 * The minus position comes from TokenInput.indexOfFirstMinusOperator rather than a plain
	 * search.
	 */
	private static int getFirstOperatorIndex(String stringValue)
	{
		int minimumIndex;
		int addOp, subOp, mulOp, divOp, modOp, eqOp;
		int inputLength = stringValue.length();

		minimumIndex = inputLength;

		addOp = stringValue.indexOf("+");
		if (addOp >= 0 && addOp < minimumIndex)
			minimumIndex = addOp;

		subOp = TokenInput.indexOfFirstMinusOperator(stringValue);
		if (subOp >= 0 && subOp < minimumIndex)
			minimumIndex = subOp;

		mulOp = stringValue.indexOf("*");
		if (mulOp >= 0 && mulOp < minimumIndex)
			minimumIndex = mulOp;

		divOp = stringValue.indexOf("/");
		if (divOp >= 0 && divOp < minimumIndex)
			minimumIndex = divOp;

		modOp = stringValue.indexOf("%");
		if (modOp >= 0 && modOp < minimumIndex)
			minimumIndex = modOp;

		eqOp = stringValue.indexOf("=");
		if (eqOp >= 0 && eqOp < minimumIndex)
			minimumIndex = eqOp;

		if (minimumIndex >= stringValue.length())
		{
			minimumIndex = -1;
		}

		return minimumIndex;
	}

	public static String UserUnitToString(TokenInputUserUnit value)
	{
		// Formats the value with two decimals in the default locale and appends the marker that
		// StringToUserUnit reads back. So 12.5 per minute becomes "12.50B" and a plain amount
		// "12.50$"; a comma locale gives "12,50B", which StringToUserUnit still accepts.
		String displayString = String.format("%.2f", value.toDouble());

		if (value.isPerTime())
		{
			switch (value.getTimeUnit())
			{
				case PER_HOUR:
					displayString += "A";
					break;
				case PER_MINUTE:
					displayString += "B";
					break;
				case PER_SECOND:
					displayString += "C";
					break;
			}
		}
		else
			displayString += "$";

		return displayString;
	}

	public static String TimeToString(TokenInputTime time, TimeFormat format, boolean forceTimeDisplay)
	{
		String displayString = "";
		double timeInSeconds;
		double timeInMin;
		double timeInHr;
		boolean	isNegative;

		timeInSeconds = time.toSeconds();
		timeInMin = time.toSeconds() / 60.0;
		timeInHr = time.toSeconds() / 3600.0;
		isNegative = time.toSeconds() < 0.0;

		// The display fields use the truncated whole seconds of the absolute value, with the sign
		// added back as a prefix, so 5430.7 seconds gives 1 hour, 30 minutes and 30 seconds. The
		// SECONDS, MINUTES and HOURS formats use the signed values with their fractions instead.
		long absSeconds = (long) Math.abs(time.toSeconds());

		long seconds = absSeconds % 60;
		long minutes = (absSeconds / 60) % 60;
		long hours = absSeconds / 3600;
		String timeOfDay = "";

		// In 12-hour mode a time of day is wrapped into 0 to 23 hours and gets an 'a' or 'p'
		// suffix. Hour 0 is shown as 12 and hours 13 to 23 are shifted down, so 13:05 becomes
		// "1:05p".
		if (time.isTimeInDay() && MoneyTimeActivity.is12HoursTimeFormat())
		{
			for (; hours < 0; hours += 24)
				;

			for (; hours >= 24; hours -= 24)
				;

			if (hours < 12)
			{
				timeOfDay = Character.toString('a');
			}
			else
				timeOfDay = Character.toString('p');

			if (hours == 0)
				hours = 12;
			else if (hours > 12 && hours < 24)
				hours -= 12;
		}

		switch (format)
		{
			case FORCED_SEMICOLUMN:
			{
				if (forceTimeDisplay)
				{
					displayString = String.format("%d%c%02d%c%02d", hours, ':', minutes, ':', seconds);
				}
				else
				{
					displayString = String.format("%d%c%02d", hours, ':', minutes);
				}

				if (isNegative)
				{
					displayString = "-" + displayString;
				}

				displayString += timeOfDay;
				break;
			}

			// SEMICOLUMN drops leading zero fields. With forceTimeDisplay, 45 seconds shows "45"
			// and 90 seconds "1:30"; without it only hours:minutes or bare minutes appear, so
			// under a minute leaves just the sign and the suffix.
			case SEMICOLUMN:
			{
				if (forceTimeDisplay)
				{
					if (hours != 0)
					{
						displayString = String.format("%d%c%02d%c%02d", hours, ':', minutes, ':', seconds);
					}
					else if (minutes != 0)
					{
						displayString = String.format("%d%c%02d", minutes, ':', seconds);
					}
					else
					{
						displayString = String.format("%d", seconds);
					}
				}
				else if (hours != 0)
				{
					displayString = String.format("%d%c%02d", hours, ':', minutes);
				}
				else if (minutes != 0)
				{
					displayString = String.format("%d", minutes);
				}

				if (isNegative)
				{
					displayString = "-" + displayString;
				}

				displayString += timeOfDay;
				break;
			}

			// HR_MIN_SEC omits trailing zero fields, so 5400 seconds gives "1h30m" and 3605 gives
			// "1h00m05s".
			case HR_MIN_SEC:
			{
				if (hours != 0)
				{
					if (seconds != 0)
					{
						displayString = String.format("%d%c%02d%c%02d%c", hours, 'h', minutes, 'm', seconds, 's');
					}
					else if (minutes != 0)
					{
						displayString = String.format("%d%c%02d%c", hours, 'h', minutes, 'm');
					}
					else
					{
						displayString = String.format("%d%c", hours, 'h');
					}
				}
				else if (minutes != 0)
				{
					if (seconds != 0)
					{
						displayString = String.format("%d%c%02d%c", minutes, 'm', seconds, 's');
					}
					else
					{
						displayString = String.format("%d%c", minutes, 'm');
					}
				}
				else
				{
					displayString = String.format("%d%c", seconds, 's');
				}

				if (isNegative)
				{
					displayString = "-" + displayString;
				}

				displayString += timeOfDay;
				break;
			}

			case SECONDS:
			{
				// Unit formats keep fractions: 5400 seconds in HOURS is 1.5, formatted as "1.500"
				// and then trimmed to "1.5H".
				displayString = String.format("%s%c", doubleToString(timeInSeconds, timeInSeconds != (int) timeInSeconds, true), 'S');
				break;
			}

			case MINUTES:
			{
				displayString = String.format("%s%c", doubleToString(timeInMin, timeInMin != (int) timeInMin, true), 'M');
				break;
			}

			case HOURS:
			{
				displayString = String.format("%s%c", doubleToString(timeInHr, timeInHr != (int) timeInHr, true), 'H');
				break;
			}
		}

		// Turns any comma from the locale into a dot.
		return updateDigitSeparator(displayString);
	}
	
	/**
	 * floatingPoint selects three decimals (truncate) or nine, otherwise two or nine. Trailing
	 * zeros and a bare trailing dot are then removed, so 1.500 becomes "1.5" and 2.00 becomes "2".
	 */
	public static String doubleToString(double value, boolean floatingPoint, boolean truncate)
	{
		String result;
		
		if (floatingPoint)
			result = truncate ? String.format("%02.3f", value) : String.format("%02.9f", value);
		else
			result = truncate ? String.format("%.2f", value) : String.format("%.9f", value);
		
		result = updateDigitSeparator(result);

		if (result.contains(Character.toString('.'))) // floating point
		{
			int length = result.length() - 1;

			for (; length >= 0 && result.charAt(length) == '0'; length--)
				;

			// length ends on the last non-zero character and moves one past it, unless that
			// character is the dot, so the dot is cut off as well.
			if (length < 0 || result.charAt(length) != '.')
				length++;

			result = result.substring(0, length);
		}
		
		return result;
	}
	
	/**
	 * True only for an hour strictly between 0 and 13 with minutes and seconds from 0 to 59, so
	 * 0:30 and 13:00 are not treated as AM/PM clock times.
	 */
	public static boolean isValidUSTimeFormat(double hour, double min, double sec)
	{
		if (hour <= 0.0 || hour >= 13.0 || min < 0.0 || min > 59.0 || sec < 0.0 || sec > 59.0)
		{
			return false;
		}

		return true;
	}
}
