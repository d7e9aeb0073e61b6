/*
 * A number token fixed at zero that reports itself hidden and prints as empty text.
 */
package com.branedor.moneytime;

public class TokenInputNumberHidden extends	TokenInputNumber
{

	public TokenInputNumberHidden()
	{
		super(0);
	}

	public boolean 	isHidden() { return true; }
	
	// overrides
	public String	toString()
	{
		return "";
	}
}
