/*
 * Parses one clause of a skip condition and evaluates it numerically against a tag value read from
 * a file. TextTagCondition reuses this parsing and overrides logicalVal with string comparisons.
 */
package pl.com.norsalix.med.dcm_eliminator;

import org.apache.log4j.Logger;

public class SimpleCondition
{
	private final static Logger logger = Logger.getLogger(SimpleCondition.class);

	private String tagNum;
	protected String operator;
	private String comparedValue;
	private String hexTagNum;
	private Integer integerTagNum;
	private String connectingOperator = "";

	/**
	 * For "|tag[00280010]>=512": connector "|", tagNum "00280010", operator ">=", value "512",
	 * integerTagNum 0x280010 = 2621456. The last path segment is read as hex.
	 */
	public SimpleCondition(String con)
	{
		if(!con.startsWith("tag["))
		{
			// The connector is whatever precedes the first "tag[", such as "|" or "&". A clause
			// that starts with "tag[" keeps the empty connector.
			connectingOperator = con.split("tag\\[")[0];
		}
		
		String con1 = con.replace(connectingOperator + "tag[","tag[");
		
		String[] t1 = con1.split("]");
		tagNum = t1[0].replace("tag[", "");

		String[] path = tagNum.split("/");
		// Only the last path segment counts as the tag number. A non-hex segment makes the
		// constructor throw NumberFormatException.
		hexTagNum = Integer.toHexString(Integer.parseInt(path[path.length - 1], 16));
		integerTagNum = Integer.parseInt(path[path.length - 1], 16);

		// The operator is always the two characters after "]", so comparisons are written ">>" and
		// "<<", not ">" and "<".
		operator = t1[1].substring(0, 2);
		comparedValue = t1[1].substring(2, t1[1].length());
		logger.debug("tag: " + tagNum + " operator: " + operator + " comparedValue: " + comparedValue + " connectingOperator " + connectingOperator);
	}

	public boolean logicalVal(String curent) throws DicomsEliminatorException
	{
		// A missing or empty value makes every operator return false, "!=" included.
		if (curent == null || curent.length() == 0)
		{
			return false;
		}
		logger.debug("logicalVal " + curent);
		// Non-numeric tag values throw NumberFormatException. "==" and "!=" compare the doubles
		// exactly.
		double currentD = Double.parseDouble(curent);
		double comparedValueD = Double.parseDouble(comparedValue);

		if (operator.equals(">>"))
		{
			return currentD > comparedValueD;
		}
		else if (operator.equals("<<"))
		{
			return currentD < comparedValueD;
		}
		else if (operator.equals("=="))
		{
			return currentD == comparedValueD;
		}
		else if (operator.equals(">="))
		{
			return currentD >= comparedValueD;
		}
		else if (operator.equals("<="))
		{
			return currentD <= comparedValueD;
		}
		else if (operator.equals("!="))
		{
			return currentD != comparedValueD;
		}
		else
		{
			throw new DicomsEliminatorException("Nie obsluguje tego operatora: " + operator + " dozwolone operatory <<, >>, ==, >=, <=, !=");
		}
	}

	public String getTagNum()
	{
		return tagNum;
	}
	public String getHexTagNum()
	{
		System.out.println("hexTagNum "+hexTagNum);
		return hexTagNum;
	}
	public Integer getIntegerTagNum()
	{
		return integerTagNum;
	}

	public String getComparedValue()
	{
		return comparedValue;
	}

	public String getConnectingOperator()
	{
		return connectingOperator;
	}

	
}
