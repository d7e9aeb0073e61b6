/*
 * Three ways a time can be read: absolute, AM or PM.
 */
package com.branedor.moneytime;

public enum USTimeMode {
    ABSOLUTE,
    AM,
    PM;

}
