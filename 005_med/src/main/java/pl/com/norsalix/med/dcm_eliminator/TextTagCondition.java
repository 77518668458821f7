/*
 * Evaluates a clause by string comparison; DicomsEliminator uses it when the clause's value is not
 * a number. Parsing is inherited unchanged.
 */
package pl.com.norsalix.med.dcm_eliminator;

import org.apache.log4j.Logger;

public class TextTagCondition extends SimpleCondition
{
	private final static Logger logger = Logger.getLogger(TextTagCondition.class);

	public TextTagCondition(String con)
	{
		super(con);
	}
	
	/**
	 * Comparisons are exact and case-sensitive, and "ct" is a substring test. A missing or empty
	 * value returns false for every operator.
	 */
	public boolean logicalVal(String curent) throws DicomsEliminatorException
	{
		if (curent == null || curent.length() == 0)
		{
			return false;
		}
		logger.debug("logicalVal " + curent);
		String currentD = curent;
		String comparedValueD = getComparedValue();

		if (operator.equals("=="))
		{
			return currentD.equals(comparedValueD);
		}
		else if (operator.equals("!="))
		{
			return !currentD.equals(comparedValueD);
		}
		else if (operator.equals("ct"))
		{
			return currentD.contains(comparedValueD);
		}
		else
		{
			throw new DicomsEliminatorException("Nie obsluguje tego operatora: " + operator + " dozwolone operatory ==, !=, ct - dla tagow o wartosciach tekstowych");
		}
	}	
	
}
