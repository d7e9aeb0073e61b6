/*
 * Token root: isX/asX pairs test and downcast, defaulting to false and null.
 */
package com.branedor.moneytime;

public abstract class Token
{
	public boolean isInput() {  return false; }
	public TokenInput asInput() { return null; }	
	public boolean isOperator() { return false; }
	public TokenOperator asOperator() { return null; }

	public abstract String toDebugString();
}
