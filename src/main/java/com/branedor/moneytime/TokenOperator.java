/*
 * Applies the calculator's operators to operand tokens and returns the result as a new token. Ten
 * shared constants, each holding one Operation, stand for the operators. processOp is the entry
 * point: EQUAL evaluates the left operand, the conversion operators go to processTimeConversion,
 * and the four arithmetic ones go to processArithmeticOp, which picks one of nine typed process
 * overloads from the kinds of both operands. Most failures come back as TokenInputError values,
 * but some paths return null. Two settings read from MoneyTimeActivity, the time separator and the
 * 12-hour format, change how a bare number mixes with a time and whether subtraction wraps into
 * the previous day.
 */
package com.branedor.moneytime;

public class TokenOperator extends Token {
    /**
     * Only the arithmetic group reads a right operand; EQUAL and the conversion group act on the
     * left operand alone.
     */
    private enum Operation {
        ADDITION,  //+
        SUBTRACTION,  //-
        MULTIPLICATION, //*
        DIVISION, // /
        EQUAL, // =
        TO_HOURS, // O (lettre O)
        TO_MINUTES, // I (lettre i)
        TO_SECONDS, // E (lettre e)
        TO_HMS, // "
        MODULO_DAY, // %
    }
    
    /**
     * The constructor is private, so these ten are the only instances this class creates.
     */
    public static TokenOperator OP_ADDITION = new TokenOperator(Operation.ADDITION);
    public static TokenOperator OP_SUBTRACTION = new TokenOperator(Operation.SUBTRACTION);
    public static TokenOperator OP_MULTIPLICATION = new TokenOperator(Operation.MULTIPLICATION);
    public static TokenOperator OP_DIVISION = new TokenOperator(Operation.DIVISION);
    public static TokenOperator OP_EQUAL = new TokenOperator(Operation.EQUAL);
    public static TokenOperator OP_TO_HOURS = new TokenOperator(Operation.TO_HOURS);
    public static TokenOperator OP_TO_MINUTES = new TokenOperator(Operation.TO_MINUTES);
    public static TokenOperator OP_TO_SECONDS = new TokenOperator(Operation.TO_SECONDS);
    public static TokenOperator OP_TO_HMS = new TokenOperator(Operation.TO_HMS);
    public static TokenOperator OP_MODULO_DAY = new TokenOperator(Operation.MODULO_DAY);
    
    /**
     * Set once by the constructor and never reassigned; every method here switches on it.
     */
    private Operation mOperation = null;
    private TokenOperator(Operation pOperation) {
        mOperation = pOperation;
    }

    /**
     * Gives the operator's one-character key; it matches toDebugString except that subtraction
     * prints as an underscore here and as a minus sign there.
     */
    @Override
    public String toString() {
        // not translate!!
        switch(mOperation) {
        case ADDITION:
            return Character.toString('+');
        case SUBTRACTION:
            return Character.toString('_');
        case MULTIPLICATION:
            return Character.toString('*');
        case DIVISION:
            return Character.toString('/');
        case EQUAL:
            return Character.toString('=');
        case TO_HOURS:
            return Character.toString('O');
        case TO_MINUTES:
            return Character.toString('I');
        case TO_SECONDS:
            return Character.toString('E');
        case TO_HMS:
            return Character.toString('"');
        case MODULO_DAY:
            return Character.toString('%');
        }
        return "";
    }

    @Override
    public String toDebugString() {
    	// not translate!!
        switch(mOperation) {
        case ADDITION:
            return "+";
        case SUBTRACTION:
            return "-";
        case MULTIPLICATION:
            return "*";
        case DIVISION:
            return "/";
        case EQUAL:
            return "=";
        case TO_HOURS:
            return Character.toString('O');
        case TO_MINUTES:
            return Character.toString('I');
        case TO_SECONDS:
            return Character.toString('E');
        case TO_HMS:
            return Character.toString('"');
        case MODULO_DAY:
            return Character.toString('%');
        }
        return "";
    }
    
    /**
     * Checks whether this operator can be applied by running the real computation with a sample
     * right operand of the same kind and testing the result's validity; EQUAL is accepted whatever
     * the operands.
     */
    public boolean isSupported(TokenInput pLeft, TokenInput pRight) {
        if (mOperation == Operation.EQUAL )
            return true;
        // With no right operand the conversions can still succeed, because they ignore it, while
        // arithmetic gets an OPERATION_NOT_SUPPORTED token from processArithmeticOp.
        if (pRight == null)
            return isSupportedIfRightIsNull(pLeft);
        // An invalid right operand is refused before any probing.
        if (pRight.isValid() == false)
            return false;
        if (pRight.isNumber())
            return isSupportedIfRightIsNumber(pLeft);
        if (pRight.isTime())
            return isSupportedIfRightIsTime(pLeft);
        // A right operand that is neither a number nor a time is reported unsupported here.
        return false;
    }
    public boolean isSupportedIfRightIsNull(TokenInput pLeft) {
        TokenInputBasic res = processOp(pLeft, null);
        // A null result, such as a conversion whose left operand is missing or is neither a time
        // nor a number, counts as unsupported.
        if (res != null) return res.isValid();
        return false;
    }
    
    public boolean isSupportedIfRightIsNumber(TokenInput pLeft) {
        // Only the kind of the sample matters; 1.1 is non-zero, so division is not stopped by the
        // DIVIDE_BY_0 check.
        TokenInputBasic res = processOp(pLeft, new TokenInputNumber(1.1f));
        if (res != null) return res.isValid();
        return false;
    }
    
    public boolean isSupportedIfRightIsTime(TokenInput pLeft) {
        // The sample time is non-zero for the same reason.
        TokenInputBasic res = processOp(pLeft, new TokenInputTime(1.0));
        if (res != null) return res.isValid();
        return false;
    } 
    public boolean isSupportedIfRightIsUserUnit(TokenInput pLeft) {
        // The sample here is a plain amount, while the next method probes with a per-hour rate,
        // because several user-unit rules differ between the two.
        TokenInputBasic res = processOp(pLeft, new TokenInputUserUnit(1.0));
        if (res != null) return res.isValid();
        return false;
    }
    
    public boolean isSupportedIfRightIsUserUnitPerHour(TokenInput pLeft) {
        TokenInputBasic res = processOp(pLeft, new TokenInputUserUnit(1.0, UserTimeUnit.PER_HOUR));
        if (res != null) return res.isValid();
        return false;
    }
    
    @Override
    public TokenOperator asOperator() {
        return this;
    }

    @Override
    public boolean isOperator() {
        return true;
    }
    
    /**
     * These five act on the left operand only and ignore any right operand.
     */
    public boolean isTimeConversionOperator() {
        return mOperation == Operation.TO_HOURS || 
               mOperation == Operation.TO_MINUTES ||
               mOperation == Operation.TO_SECONDS ||
               mOperation == Operation.TO_HMS ||
               mOperation == Operation.MODULO_DAY;
    }

    /**
     * Only these four reach processArithmeticOp.
     */
    public boolean isArithmeticOperator() {
        return mOperation == Operation.ADDITION ||
               mOperation == Operation.SUBTRACTION ||
               mOperation == Operation.DIVISION ||
               mOperation == Operation.MULTIPLICATION;
    }
    
    /**
     * EQUAL together with every conversion operator; the four arithmetic operators are the only
     * ones left out.
     */
    public boolean isResultOperator() {
        return mOperation == Operation.EQUAL ||
               mOperation == Operation.TO_HOURS ||
               mOperation == Operation.TO_MINUTES ||
               mOperation == Operation.TO_SECONDS ||
               mOperation == Operation.TO_HMS ||
               mOperation == Operation.MODULO_DAY;
    }
    
    /**
     * Returns the computed token, an error token or null; null comes from EQUAL with no left
     * operand or from a conversion that cannot read its left operand.
     */
    public TokenInputBasic processOp(TokenInput pLeft, TokenInput pRight) {
        // EQUAL simply evaluates the left side and ignores pRight.
        if (mOperation == Operation.EQUAL) {
            if (pLeft != null)
                return pLeft.evaluate();
            else
                return null;
        }
        if (isTimeConversionOperator()) {
            return processTimeConversion(pLeft);
        }
        else if (isArithmeticOperator()) {
            return processArithmeticOp(pLeft, pRight);
        }    
        return null;
    }

    /**
     * Evaluates the left operand and rebuilds it as a time of the requested form; numbers are
     * accepted too and read through asTime.
     */
    private TokenInputBasic processTimeConversion(TokenInput pLeft) {
        if (pLeft == null)
            return null;
        TokenInputBasic in = pLeft.evaluate();
        if (in == null)
            return null;
        
        if (in.isTime() == false && in.isNumber() == false)
            return null;
        
        // TO_HMS returns a plain TokenInputTime, dropping any hours-, minutes- or seconds-only
        // form, while the other three choose that form.
        switch(mOperation) {
        case TO_HOURS:
            return new TokenInputTimeHours(in.asTime());
        case TO_MINUTES:
            return new TokenInputTimeMinutes(in.asTime());
        case TO_SECONDS:
            return new TokenInputTimeSeconds(in.asTime());
        case TO_HMS:
            return new TokenInputTime(in.asTime());
        case MODULO_DAY: {
           // The flags are read before wrapping, so the result keeps the input's HMS display and
           // single-unit form.
           boolean bHMS = in.asTime().isHMS();
           boolean bIsHours = in.asTime().isHoursOnlyTime();
           boolean bIsMinutes = in.asTime().isMinutesOnlyTime();
           boolean bIsSeconds = in.asTime().isSecondsOnlyTime();
           // The cast drops fractional seconds toward zero.
           long seconds = (long)in.asTime().toSeconds();
           // Modulo for positive and negative values
           long moduloSeconds = seconds >= 0 ? seconds % 86400 : (86400 - (-seconds % 86400)) % 86400;           
           // For -3600 s the negative branch gives (86400 - 3600) % 86400 = 82800, that is 23:00;
           // the outer % maps -86400 to 0 rather than 86400, and 90000 s gives 3600. The third
           // argument marks the result as a time in the day, the place where the other calls pass
           // bInDay.
           TokenInputTime res = new TokenInputTime(moduloSeconds, bHMS, true);
           if (bIsHours)
               return new TokenInputTimeHours(res);
           else if (bIsMinutes)
               return new TokenInputTimeMinutes(res);
           else if (bIsSeconds)
               return new TokenInputTimeSeconds(res);
           return res;
        } 
        }
        return null;
    }

    /**
     * Checks both operands, then dispatches on the pair of kinds; the as...() casts fix which
     * process overload Java selects.
     */
    private TokenInputBasic processArithmeticOp(TokenInput pLeft,
            TokenInput pRight) {
        // Only the left operand is unwrapped from a block here; the right one is used as passed.
        if (pLeft != null && pLeft.isBlock())
            pLeft = pLeft.asBlock().evaluate();
        // A missing operand yields an error token rather than null, so the isSupported probes see
        // an invalid result.
        if (pLeft == null || pRight == null) 
            return new TokenInputError(TokenInputError.Error.OPERATION_NOT_SUPPORTED);
        // An invalid operand is returned evaluated, so its own error travels up instead of a new
        // one.
        if (pLeft.isValid() == false)
            return pLeft.evaluate();
        if (pRight.isValid() == false)
            return pRight.evaluate();
        TokenInputBasic res;
        if (pLeft.isNumber()) {
            if (pRight.isNumber())
                res = process(pLeft.asNumber(), pRight.asNumber());
            else if (pRight.isTime()) {
                res = process(pLeft.asNumber(), pRight.asTime());
            } else if (pRight.isUserUnit()) {
                res = process(pLeft.asNumber(), pRight.asUserUnit());
            } else {
                res = new TokenInputError(TokenInputError.Error.OPERATION_NOT_SUPPORTED); 
            }
        } else if (pLeft.isTime()) {
            if (pRight.isNumber()) {
                res = process(pLeft.asTime(), pRight.asNumber());
            } else if (pRight.isTime()) {
                res = process(pLeft.asTime(), pRight.asTime());
            } else if (pRight.isUserUnit()) {
                res = process(pLeft.asTime(), pRight.asUserUnit());
            } else {
                res = new TokenInputError(TokenInputError.Error.OPERATION_NOT_SUPPORTED); 
            }
        }
        else if (pLeft.isUserUnit()) {
            if (pRight.isNumber()) {
                res = process(pLeft.asUserUnit(), pRight.asNumber());
            } else if (pRight.isTime()) {
                res = process(pLeft.asUserUnit(), pRight.asTime());
            } else if (pRight.isUserUnit()) {
                res = process(pLeft.asUserUnit(), pRight.asUserUnit());        
            } else {
                res = new TokenInputError(TokenInputError.Error.OPERATION_NOT_SUPPORTED); 
            }
        } else {
        	// A left operand of any other kind is unsupported.
        	res = new TokenInputError(TokenInputError.Error.OPERATION_NOT_SUPPORTED);
        }
          
        return res;
    }

    /**
     * Ajuste le temps (le format hh:mm:ss est correctement calculé)
     *    "24"    => "24:00:00"
     * pas de regression en mode sexagésimal 
     *    "15:50" => "15:50:00"
     */
    TokenInputTime getTimeForNumber(TokenInputNumber pNumber, TokenInputTime pTimeRef) {
        // The reference time sets the unit a bare number is read in; a single-unit reference makes
        // the number count in that same unit.
        if (pTimeRef.asTime().isHoursOnlyTime()) {
            return new TokenInputTimeHours(pNumber.toDouble());
        } else if (pTimeRef.asTime().isMinutesOnlyTime()) {
            return new TokenInputTimeMinutes(pNumber.toDouble());
        } else if (pTimeRef.asTime().isSecondsOnlyTime()) {
            return new TokenInputTimeSeconds(pNumber.toDouble());
        } else if (pTimeRef.isHMS()) {
            // For an HMS reference the number takes the largest unit the reference exceeds:
            // against 15:50 (57000 s) 2 becomes 7200 s, against 00:05:00 (300 s) it becomes 120 s,
            // and against 00:00:45 it stays 2 s; exactly 3600 s falls to the minutes case.
            if (pTimeRef.toSeconds() > 3600)
                return new TokenInputTime(pNumber.toDouble() * 3600.0);
            else if (pTimeRef.toSeconds() > 60)
                return new TokenInputTime(pNumber.toDouble() * 60.0);
            return new TokenInputTime(pNumber.toDouble());
        } else {
            // Otherwise the separator setting decides: when isTimeSeparatorMMSS() is true the
            // number is used as is, else it is multiplied by 60.
            if (MoneyTimeActivity.isTimeSeparatorMMSS())
                return new TokenInputTime(pNumber.toDouble());
            else
                return new TokenInputTime(pNumber.toDouble() * 60.0f); // convertir en minutes
        }
    }
    
    /**
     * Plain arithmetic between two numbers; division by zero is the only error.
     */
    private TokenInputBasic process(TokenInputNumber pLeft, TokenInputNumber pRight) {
        double res = 0;
        switch(mOperation) {
        case ADDITION:
            res = pLeft.toDouble() + pRight.toDouble();
            break;
        case SUBTRACTION:
            res = pLeft.toDouble() - pRight.toDouble();
            break;
        case MULTIPLICATION:
            res = pLeft.toDouble() * pRight.toDouble();
            break;
        case DIVISION:
            if (pRight.toDouble() != 0)
                res = pLeft.toDouble() / pRight.toDouble();
            else
                return new TokenInputError(TokenInputError.Error.DIVIDE_BY_0);
            break;
        }

        return new TokenInputNumber(res);
    }

    /**
     * Number on the left of a time; the time's flags decide the result's display and form.
     */
    private TokenInputBasic process(TokenInputNumber pLeft, TokenInputTime pRight) {
        boolean bHMS = pRight.isHMS();
        boolean bInDay = pRight.isTimeInDay();
        boolean bIsHours = pRight.isHoursOnlyTime();
        boolean bIsMinutes = pRight.isMinutesOnlyTime();
        boolean bIsSeconds = pRight.isSecondsOnlyTime();
        double res = 0;
        switch(mOperation) {
        case ADDITION:
            // For addition and subtraction the number is first scaled by getTimeForNumber against
            // the time, so 2 + an HMS 1:30:00 gives 7200 + 5400 = 12600 s.
            res = getTimeForNumber(pLeft, pRight).toSeconds() + pRight.toSeconds();
            break;
        case SUBTRACTION:
            res = getTimeForNumber(pLeft, pRight).toSeconds() - pRight.toSeconds();
            break;
        case MULTIPLICATION:
            // Multiplication scales the seconds by the raw number without that conversion: 2 *
            // 1:30:00 gives 10800 s.
            res = pLeft.toDouble() *  pRight.toSeconds();
            break;
        case DIVISION:
            {
                // Division returns a plain number, the ratio of the scaled number to the time, and
                // skips the wrapping below.
                TokenInputTime leftTime = getTimeForNumber(pLeft, pRight);
                if (pRight.toSeconds() != 0)
                    return new TokenInputNumber(leftTime.toSeconds() / pRight.toSeconds());
                else
                    return new TokenInputError(TokenInputError.Error.DIVIDE_BY_0);
            }
        }

        // The result stays a time in the day only if the operand was one and the new value still
        // lies in the day range according to TokenInputTime.isTimeInDay.
        TokenInputTime resultTime = new TokenInputTime(res, bHMS, bInDay & TokenInputTime.isTimeInDay(res));

        // Rewraps the result so that a single-unit operand gives a result in the same unit.
        if (bIsHours)
            return new TokenInputTimeHours(resultTime);
        else if (bIsMinutes)
            return new TokenInputTimeMinutes(resultTime);
        else if (bIsSeconds)
            return new TokenInputTimeSeconds(resultTime);
        return resultTime;
    }

    /**
     * A number combined with a user unit gives a user unit that keeps the right operand's per-time
     * unit, except for division, which returns the plain ratio.
     */
    private TokenInputBasic process(TokenInputNumber pLeft, TokenInputUserUnit pRight) {
        double res = 0;
        switch(mOperation) {
        case ADDITION:
            res = pLeft.toDouble() + pRight.toDouble();
            break;
        case SUBTRACTION:
            res = pLeft.toDouble() - pRight.toDouble();
            break;
        case MULTIPLICATION:
            res = pLeft.toDouble() * pRight.toDouble();
            break;
        case DIVISION:
            if (pRight.toDouble() != 0)
                return new TokenInputNumber(pLeft.toDouble() / pRight.toDouble());
            else
                return new TokenInputError(TokenInputError.Error.DIVIDE_BY_0);
        }

        if (pRight.isPerTime())
        	return new TokenInputUserUnit(res, pRight.getTimeUnit());
        else
        	return new TokenInputUserUnit(res);
    }

    /**
     * True only for a time in the day while the 12-hour format setting is on; the subtraction
     * paths then wrap negative results into the previous day.
     */
    private boolean needConvertToShiftTime(TokenInputTime pTime) {
    	if (pTime.isTimeInDay()) {
    		if (MoneyTimeActivity.is12HoursTimeFormat())
    			return true;
    	}
    	return false;
    	
    }
    /**
     * Time on the left of a number; the time's flags shape the result.
     */
    private TokenInputBasic process(TokenInputTime pLeft, TokenInputNumber pRight) {
        boolean bHMS = pLeft.isHMS();
        boolean bInDay = pLeft.isTimeInDay();
        boolean bIsHours = pLeft.isHoursOnlyTime();
        boolean bIsMinutes = pLeft.isMinutesOnlyTime();
        boolean bIsSeconds = pLeft.isSecondsOnlyTime();
        
        double res = 0;
        switch(mOperation) {
        case ADDITION: {
        	TokenInputTime rightTime = getTimeForNumber(pRight, pLeft);
        	res = pLeft.toSeconds() + rightTime.toSeconds();
            break;
        }
        case SUBTRACTION: 
        	{
	        	// The number is scaled against the left time, so in 01:00:00 - 2 the 2 is read as
	        	// hours.
	        	TokenInputTime rightTime = getTimeForNumber(pRight, pLeft);
	            res = pLeft.toSeconds() - rightTime.toSeconds();
	            //si passage mode 12H valid on enlève 24h
	            if (needConvertToShiftTime(pLeft)) {
	            	// Each pass adds one day: 3600 - 7200 = -3600 becomes 82800 (23:00). Without
	            	// the 12-hour condition the negative result is kept.
	            	while (res < 0) {
	         		 	res += 86400;
	         	   }
	            }
            }
            break;
        case MULTIPLICATION:
            // Multiplication and division scale the seconds by the raw number, so 01:30:00 / 2
            // gives 2700 s.
            res = pLeft.toSeconds() * pRight.toDouble();
            break;
        case DIVISION:
            if (pRight.toDouble() != 0)
                res = pLeft.toSeconds() / pRight.toDouble();
            else
                return new TokenInputError(TokenInputError.Error.DIVIDE_BY_0);
            break;
        }
        
        TokenInputTime resultTime = new TokenInputTime(res, bHMS, bInDay & TokenInputTime.isTimeInDay(res)); 

        if (bIsHours)
            return new TokenInputTimeHours(resultTime);
        else if (bIsMinutes)
            return new TokenInputTimeMinutes(resultTime);
        else if (bIsSeconds)
            return new TokenInputTimeSeconds(resultTime);
        return resultTime;
    }

    private TokenInputBasic process(TokenInputTime pLeft, TokenInputTime pRight) {
        // The result has HMS display if either operand has it, and a single-unit form only when
        // both operands share that form.
        boolean bHMS = pLeft.isHMS() || pRight.isHMS();
        boolean bIsHours = pLeft.isHoursOnlyTime() && pRight.isHoursOnlyTime();
        boolean bIsMinutes = pLeft.isMinutesOnlyTime() && pRight.isMinutesOnlyTime();
        boolean bIsSeconds = pLeft.isSecondsOnlyTime() && pRight.isSecondsOnlyTime();
        boolean bInDay = false;
        double res = 0;
        switch(mOperation) {
        case ADDITION:
            res = pLeft.toSeconds() + pRight.toSeconds();
            // The sum is a time in the day when exactly one operand is one, for example a clock
            // time plus a duration; two clock times or two durations give a duration.
            if (pLeft.isTimeInDay()) {
                if (pRight.isTimeInDay() == false)
                    bInDay = true;
            } else {
                if (pRight.isTimeInDay())
                    bInDay = true;
            }
            break;
        case SUBTRACTION:
            res = pLeft.toSeconds() - pRight.toSeconds();
            // A difference is a time in the day only for a clock time minus a duration; two clock
            // times give a duration.
            if (pLeft.isTimeInDay()) {
                if (pRight.isTimeInDay() == false)
                    bInDay = true;
            }
            //si passage mode 12H valid on enlève 24h
            if (needConvertToShiftTime(pLeft)) {
            	while (res < 0) {
         		 	res += 86400;
         	   }
            }
            break;
        case MULTIPLICATION:
        {
            // The product is a plain number: for two hours-only times it is counted in hours, so 2
            // h * 3 h gives 6; for two minutes-only times it is counted in minutes; otherwise it
            // is the product of the seconds.
            res = pLeft.toSeconds() * pRight.toSeconds();
            if (bIsHours)
                res = (pLeft.toSeconds() / 3600.0) * (pRight.toSeconds() / 3600.0);
            else if (bIsMinutes)
                res = (pLeft.toSeconds() / 60.0) * (pRight.toSeconds() / 60.0);
        	return new TokenInputNumber(res);
        }
        case DIVISION:
            if (pRight.toSeconds() != 0) {
                // Division gives the dimensionless ratio of the two times.
                res = pLeft.toSeconds() / pRight.toSeconds(); 
                return new TokenInputNumber(res);
            } else
                return new TokenInputError(TokenInputError.Error.DIVIDE_BY_0);
        }
        
        TokenInputTime resultTime = new TokenInputTime(res, bHMS, bInDay); 

        if (bIsHours)
            return new TokenInputTimeHours(resultTime);
        else if (bIsMinutes)
            return new TokenInputTimeMinutes(resultTime);
        else if (bIsSeconds)
            return new TokenInputTimeSeconds(resultTime);
        return resultTime;
    }
    
    /**
     * A time can only be multiplied by a rate; the rate per second times the seconds gives a plain
     * amount with no per-time unit.
     */
    private TokenInputBasic process(TokenInputTime pLeft, TokenInputUserUnit pRight) {
        double res = 0;
        switch(mOperation) {
        case ADDITION: 
        	return new TokenInputError(TokenInputError.Error.INVALID_OP_TIME_USER_UNIT);
        case SUBTRACTION:
        	return new TokenInputError(TokenInputError.Error.INVALID_OP_TIME_USER_UNIT);
        case MULTIPLICATION:
        	if (pRight.isPerTime())
        		res = pLeft.toSeconds() * pRight.toDoublePerSecond();
        	else
        		return new TokenInputError(TokenInputError.Error.INVALID_OP_TIME_USER_UNIT);
        	break;
        case DIVISION:
        	return new TokenInputError(TokenInputError.Error.INVALID_OP_TIME_USER_UNIT);
        }
        
        return new TokenInputUserUnit(res);
    }
    
    /**
     * The result keeps the left operand's per-time unit, so a rate scaled by a number stays a
     * rate.
     */
    private TokenInputBasic process(TokenInputUserUnit pLeft, TokenInputNumber pRight) {
        double res = 0;
        switch(mOperation) {
        case ADDITION:
            res = pLeft.toDouble() + pRight.toDouble();
            break;
        case SUBTRACTION:
            res = pLeft.toDouble() - pRight.toDouble();
            break;
        case MULTIPLICATION:
            res = pLeft.toDouble() * pRight.toDouble();
            break;
        case DIVISION:
            if (pRight.toDouble() != 0)
                res = pLeft.toDouble() / pRight.toDouble();
            else
                return new TokenInputError(TokenInputError.Error.DIVIDE_BY_0);
            break;
        }
        
        if (pLeft.isPerTime())
        	return new TokenInputUserUnit(res, pLeft.getTimeUnit());
        else
        	return new TokenInputUserUnit(res);
    }
    
    private TokenInputBasic process(TokenInputUserUnit pLeft, TokenInputTime pRight) {
        double res = 0;
        switch(mOperation) {
        case ADDITION:
        	return new TokenInputError(TokenInputError.Error.INVALID_OP_TIME_USER_UNIT);
        case SUBTRACTION:
        	return new TokenInputError(TokenInputError.Error.INVALID_OP_TIME_USER_UNIT);
        case MULTIPLICATION:
        		// Rate times duration uses the per-second value of the rate and gives a plain
        		// amount.
        		if (pLeft.isPerTime())
        			res = pLeft.toDoublePerSecond() * pRight.toSeconds();
        		else
        			return new TokenInputError(TokenInputError.Error.INVALID_OP_TIME_USER_UNIT);
        	break;
        case DIVISION:
        	// An amount divided by a time gives a per-hour rate: 90 over 5400 s is 90 / 1.5 hours,
        	// so 60 per hour. A rate divided by a time is refused.
        	if (pLeft.isPerTime() == false) {
	            if (pRight.toSeconds() != 0) {
	            	double hours = pRight.toSeconds() / 3600.0f;
	            	res = pLeft.toDouble() / hours;
	            } else
	                return new TokenInputError(TokenInputError.Error.DIVIDE_BY_0);
        	} else {
        		return new TokenInputError(TokenInputError.Error.INVALID_OP_TIME_USER_UNIT);
        	}
        	return new TokenInputUserUnit(res, UserTimeUnit.PER_HOUR);
        }
        
        return new TokenInputUserUnit(res);
    }
    
    
    private TokenInputBasic process(TokenInputUserUnit pLeft, TokenInputUserUnit pRight) {
        
        // Rates are turned into per-second values, so rates in different time units can be added,
        // subtracted or divided.
        double valLeft = pLeft.toDouble();
        if (pLeft.isPerTime())
        	valLeft = pLeft.toDoublePerSecond();
        
        double valRight = pRight.toDouble();
        if (pRight.isPerTime())
        	valRight = pRight.toDoublePerSecond();
        
        switch(mOperation) {
        case ADDITION:
        	// Adding requires both operands to be rates or both to be amounts.
        	if (pLeft.isPerTime() == pRight.isPerTime()) {
        		double res = valLeft + valRight;
        		
        		if (pLeft.isPerTime()) {
        			switch(pLeft.getTimeUnit()) {
                        case PER_HOUR:
        					// The per-second sum goes back into the left operand's unit, times
        					// 3600 for per hour or times 60 for per minute, so the result is in
        					// the left's unit whatever the right's was.
        					return new TokenInputUserUnit(res*3600, pLeft.getTimeUnit());
                        case PER_MINUTE:
        					return new TokenInputUserUnit(res*60, pLeft.getTimeUnit());
                        case PER_SECOND:
        					return new TokenInputUserUnit(res, pLeft.getTimeUnit());
                        default:
        					return new TokenInputUserUnit(res, pLeft.getTimeUnit());
        			}
        		} else {
        			return new TokenInputUserUnit(res);
        		}
        	} else {
				return new TokenInputError(TokenInputError.Error.INVALID_OP_TIME_USER_UNIT);
			}
        case SUBTRACTION:
        	// Uses the same rules and conversion as addition.
        	if (pLeft.isPerTime() == pRight.isPerTime()) {
        		double res = valLeft - valRight;
        		
        		if (pLeft.isPerTime()) {
        			switch(pLeft.getTimeUnit()) {
                        case PER_HOUR:
        					return new TokenInputUserUnit(res*3600, pLeft.getTimeUnit());
                        case PER_MINUTE:
        					return new TokenInputUserUnit(res*60, pLeft.getTimeUnit());
                        case PER_SECOND:
        					return new TokenInputUserUnit(res, pLeft.getTimeUnit());
                        default:
        					return new TokenInputUserUnit(res, pLeft.getTimeUnit());
        			}
        		} else {
        			return new TokenInputUserUnit(res);
        		}
        	} else {
				return new TokenInputError(TokenInputError.Error.INVALID_OP_TIME_USER_UNIT);
			}
        case MULTIPLICATION:
	       	// Two user units cannot be multiplied.
	       	return new TokenInputError(TokenInputError.Error.INVALID_OP_TIME_USER_UNIT);
        case DIVISION:
            // An amount over a rate uses the raw values; two rates are divided per second.
            if (pRight.toDouble() != 0) {
                double res = pLeft.toDouble() / pRight.toDouble();
                
                if (pLeft.isPerTime() == pRight.isPerTime()) {
                	// Two rates or two amounts give a plain number.
                	return new TokenInputNumber(valLeft / valRight);
                } else {
                	// An amount over a rate gives a time in the rate's unit, so 120 over 30 per
                	// hour gives 4 as hours; a rate over an amount is refused.
                	if (pRight.isPerTime()) {
                		switch(pRight.getTimeUnit()) {
                            case PER_HOUR:
                            	return new TokenInputTimeHours(res);
                            case PER_MINUTE:
                            	return new TokenInputTimeMinutes(res);
                            case PER_SECOND:
                            	return new TokenInputTimeSeconds(res);
                            default:
                            	return new TokenInputTimeHours(res);
                    	}
                	} else {
        				return new TokenInputError(TokenInputError.Error.INVALID_OP_TIME_USER_UNIT);
        			}
                }
            } else
                return new TokenInputError(TokenInputError.Error.DIVIDE_BY_0);
        }
        return new TokenInputUserUnit(0.0, pLeft.getTimeUnit());
    }

}
