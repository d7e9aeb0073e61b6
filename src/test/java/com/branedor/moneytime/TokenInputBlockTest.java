/*
 * Checks how TokenInputBlock parses, evaluates and edits expressions that TokenInputConverter
 * builds from text in ABSOLUTE time mode. The cases cover operator precedence and groups, a
 * trailing operator with no right operand, errors that become the whole result, and
 * LastTokenPopper taking tokens back one at a time, reopening a closed group on the way.
 */
package com.branedor.moneytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of an operation, on blocks parsed from text as TokenInputConverter parses them.
 */
public class TokenInputBlockTest {

    private static TokenInputBlock parse(String text) {
        return TokenInputConverter.StringToBlock(text, USTimeMode.ABSOLUTE);
    }

    @Test
    public void parsesGroupsAndFinishedOperations() {
        assertEquals("(1+2)*3=9", parse("(1+2)*3=").toString());
        // Multiplication binds first, so 2+12-1 gives 13; a minus appears as an underscore in the
        // block's text.
        assertEquals("2+3*4_1=13", parse("2+3*4-1=").toString());
        assertTrue(parse("(1+2)*3=").containsEqualOperator());
        assertFalse(parse("1+2").containsEqualOperator());
        // a negative time under an hour, as the display writes it in h:mm
        assertEquals("30m", parse("-0:30+1h=").evaluate().toString());
    }

    @Test
    public void leavesOutAnOperatorWithNoRightOperand() {
        assertEquals("12", parse("12+").evaluate().toString());
        assertEquals("12", parse("12*").evaluate().toString());
        // The dangling * is dropped and 1+2 is evaluated.
        assertEquals("3", parse("1+2*").evaluate().toString());
    }

    @Test
    public void anErrorOrNoValueIsTheValue() {
        assertTrue(parse("5+1/0*2").evaluate().isError());
        // A division by zero makes the whole value an error wherever it sits.
        assertTrue(parse("1/0+5").evaluate().isError());
        assertTrue(new TokenInputBlock().evaluate().isError());
        assertTrue(parse("2$=").evaluate().isUserUnit());
        // A user-unit amount times hours gives an error.
        assertTrue(parse("2$*3h=").evaluate().isError());
    }

    @Test
    public void popperTakesBackTokensAcrossParentheses() {
        TokenInputBlock top = parse("(1+2)");
        TokenInputBlock.LastTokenPopper popper = top.new LastTokenPopper(top);
        // The first pop drops the closing parenthesis and takes back 2, leaving the group open as
        // currentBlock.
        popper.pop();
        assertEquals("2", popper.editedToken.toString());
        TokenInputBlock sub = popper.currentBlock;
        assertFalse(sub.isClosed());
        assertSame(top, sub.getTopBlock());
        assertEquals("(1+", top.toString());
        assertEquals("1", sub.getLastInput().toString());

        popper.pop();
        popper.pop();
        assertEquals("(", top.toString());
        // With only the opening parenthesis left, this pop removes it, returns no edited token and
        // goes back to the top block.
        popper.pop();
        assertNull(popper.editedToken);
        assertSame(top, popper.currentBlock);
        assertTrue(top.isEmpty());
        assertNull(top.getLastToken());
    }
}
