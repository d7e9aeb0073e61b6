/*
 * Names of the time display modes; the enum has no behaviour.
 */
package com.branedor.moneytime;

public enum TimeFormat {
	FORCED_SEMICOLUMN, SEMICOLUMN, HR_MIN_SEC, SECONDS, MINUTES, HOURS
}
