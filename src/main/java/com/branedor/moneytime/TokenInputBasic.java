/*
 * Base for tokens that are already values: evaluate returns the token itself.
 */
package com.branedor.moneytime;

public abstract class TokenInputBasic extends TokenInput
{
	@Override
	public TokenInputBasic evaluate() { return this; }
}
