package com.branedor.moneytime;

import java.util.Vector;

/**
 * One operation, or a parenthesised group inside one: its tokens in the order they were typed. A
 * sub-block is itself an input of its parent block.
 */
public class TokenInputBlock extends TokenInput {
	private Vector<Token> mTokens = new Vector<Token>();
	private TokenInputBlock mParent = null;
	private boolean mClosed = false;

	public TokenInputBlock() {
	}

	/**
	 * An open sub-block, put at once into its parent as an input.
	 */
	public TokenInputBlock(TokenInputBlock parent) {
		parent.add(this);
	}

	public TokenInputBlock(String text, USTimeMode mode) {
		TokenInputBlock parsed = TokenInputConverter.StringToBlock(text, mode);
		for (Token token : parsed.mTokens)
			add(token);
		mClosed = parsed.mClosed;
	}

	public void add(Token token) {
		if (token.isInput() && token.asInput().isBlock())
			token.asInput().asBlock().mParent = this;
		mTokens.add(token);
	}

	public boolean isEmpty() {
		return mTokens.isEmpty();
	}

	public Token getLastToken() {
		return mTokens.isEmpty() ? null : mTokens.lastElement();
	}

	/**
	 * The last input, past a trailing operator: the left operand of the operator just typed.
	 */
	public TokenInput getLastInput() {
		for (int i = mTokens.size() - 1; i >= 0; i--) {
			if (mTokens.get(i).isInput())
				return mTokens.get(i).asInput();
		}
		return null;
	}

	public TokenInputBlock getTopBlock() {
		return (mParent == null) ? this : mParent.getTopBlock();
	}

	/**
	 * Returns the parent, which becomes the current block again.
	 */
	public TokenInputBlock close() {
		mClosed = true;
		return mParent;
	}

	public boolean isClosed() {
		return mClosed;
	}

	/**
	 * A result operator (=, %, ", O, I or E) finishes an operation, which then goes to the history.
	 */
	public boolean containsEqualOperator() {
		for (Token token : mTokens) {
			if (token.isOperator() && token.asOperator().isResultOperator())
				return true;
		}
		return false;
	}

	@Override
	public boolean isBlock() { return true; }

	@Override
	public TokenInputBlock asBlock() { return this; }

	@Override
	public TokenInputBasic evaluate() {
		return evaluate(null);
	}

	/**
	 * "12+3=" reads "12+3=15": each result operator is followed by its result. '_' is the minus.
	 */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		evaluate(text);
		return text.toString();
	}

	/**
	 * Each step is computed by TokenOperator.processOp: * and / before + and -, otherwise left to
	 * right. A result operator applies to the value of all that stands before it. An operator with
	 * no right operand yet is left out. With text not null, the tokens are written to it on the
	 * way, each sub-block between parentheses.
	 */
	private TokenInputBasic evaluate(StringBuilder text) {
		TokenInputBasic sum = null;
		TokenOperator sumOp = null;
		TokenInputBasic term = null;
		TokenOperator termOp = null;

		for (Token token : mTokens) {
			if (token.isOperator()) {
				TokenOperator op = token.asOperator();
				if (text != null)
					text.append(op.toString());
				if (op.isResultOperator()) {
					term = op.processOp(value(sum, sumOp, term), null);
					if (term == null)
						term = new TokenInputError(TokenInputError.Error.OPERATION_NOT_SUPPORTED);
					sum = null;
					sumOp = null;
					termOp = null;
					if (text != null)
						text.append(term.toString());
				} else if (op == TokenOperator.OP_MULTIPLICATION || op == TokenOperator.OP_DIVISION) {
					termOp = op;
				} else {
					sum = value(sum, sumOp, term);
					sumOp = op;
					term = null;
				}
			} else {
				TokenInputBasic input;
				if (token.asInput().isBlock()) {
					TokenInputBlock block = token.asInput().asBlock();
					if (text != null)
						text.append('(');
					input = block.evaluate(text);
					if (text != null && block.isClosed())
						text.append(')');
				} else {
					input = token.asInput().evaluate();
					if (text != null)
						text.append(token.toString());
				}
				term = (term != null && termOp != null) ? termOp.processOp(term, input) : input;
				termOp = null;
			}
		}

		TokenInputBasic value = value(sum, sumOp, term);
		return (value == null) ? new TokenInputError(TokenInputError.Error.OPERATION_NOT_SUPPORTED) : value;
	}

	private static TokenInputBasic value(TokenInputBasic sum, TokenOperator sumOp, TokenInputBasic term) {
		if (term == null)
			return sum;
		if (sum == null || sumOp == null)
			return term;
		return sumOp.processOp(sum, term);
	}

	/**
	 * Takes back the last token typed: pop() leaves it in editedToken, and in currentBlock the block
	 * that is current after it.
	 */
	public class LastTokenPopper {
		public TokenInputBlock currentBlock;
		public Token editedToken = null;

		public LastTokenPopper(TokenInputBlock block) {
			currentBlock = block;
		}

		public void pop() {
			editedToken = null;
			Token last = currentBlock.getLastToken();
			if (last == null) {
				// An empty sub-block goes, and its parent becomes current
				if (currentBlock.mParent != null) {
					currentBlock.mParent.mTokens.remove(currentBlock);
					currentBlock = currentBlock.mParent;
				}
			} else if (last.isInput() && last.asInput().isBlock() && last.asInput().asBlock().isClosed()) {
				// A closed sub-block is opened again, and the pop goes on inside it
				currentBlock = last.asInput().asBlock();
				currentBlock.mClosed = false;
				pop();
			} else {
				currentBlock.mTokens.remove(currentBlock.mTokens.size() - 1);
				editedToken = last;
			}
		}
	}
}
