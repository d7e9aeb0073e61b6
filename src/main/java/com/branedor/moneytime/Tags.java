/*
 * Single-character codes for each calculator key in the expression text, plus the backspace label.
 * TokenInput reads them to classify text: ':' and h, m, s, H, M, S mark a time, and the four user
 * unit codes mark a user unit.
 */
package com.branedor.moneytime;

public final class Tags {
	public final static char CODE_DOT = '.';

	public final static char CODE_SEMICOLUMN = ':';

	public final static char CODE_H = 'h';
	public final static char CODE_M = 'm';
	public final static char CODE_S = 's';
	/**
	 * The 'a' and 'p' codes are not among the time separators that TokenInput checks.
	 */
	public final static char CODE_AM = 'a';
	public final static char CODE_PM = 'p';

	public final static char CODE_HOURS = 'H';
	public final static char CODE_MINUTES = 'M';
	public final static char CODE_SECONDS = 'S';

	public final static char CODE_USER_UNIT = '$';
	public final static char CODE_USER_UNIT_PER_SECOND = 'C';
	public final static char CODE_USER_UNIT_PER_MINUTE = 'B';
	public final static char CODE_USER_UNIT_PER_HOUR = 'A';

	public final static char CODE_OPERATOR_PLUS = '+';
	public final static char CODE_OPERATOR_MINUS = '_';
	public final static char CODE_OPERATOR_MULTIPLY = '*';
	public final static char CODE_OPERATOR_DIVIDE = '/';
	public final static char CODE_OPERATOR_MODULO = '%';
	
	public final static char CODE_OPERATOR_EQUAL = '=';

	public final static char CODE_OPERATOR_TO_HMS = '"';
	public final static char CODE_OPERATOR_TO_SECONDS = 'E';
	public final static char CODE_OPERATOR_TO_MINUTES = 'I';
	public final static char CODE_OPERATOR_TO_HOURS = 'O';
	
	public final static char CODE_PARENTHESIS_OPEN = '(';
	public final static char CODE_PARENTHESIS_CLOSE = ')';

	/**
	 * Unlike the others, this is a String label rather than a char code.
	 */
	public final static String BTN_BACKSPACE = "Back";


}
