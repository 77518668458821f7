/*
 * One bound database column parsed from configuration: its field name, alias, comparison operator,
 * and flags that exclude it from the selected columns or from the WHERE clause. Values come first
 * from the default element, or LIKE% without one, and the field's own settings override them. The
 * constructor splits the alias from the field name. It also turns a leading or trailing % on the
 * operator into flags, which addCondition later applies to the value.
 */
package pl.com.norsalix.med.anonimization;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractCollection;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import pl.com.norsalix.exhibeon.configuration.jaxb.MwlElementType;

public class DbField {
	private static Logger logger=Logger.getLogger(DbField.class.getName());

	private String bindedString;
	private String fieldName;
	private String alias;

	private String conditionOperator;
	private boolean forcePrefix;
	private boolean forcePostfix;

	private boolean ignoreRequest;
	private boolean ignoreCondition;

	public DbField(MwlElementType.BindedDbField f, String aliasSeparator, DefaultMwlElement defaultElement) throws SAXException {
		if(defaultElement!=null) {
			conditionOperator=defaultElement.getConditionOperator();	
			ignoreRequest=defaultElement.isIgnoreRequest();
			ignoreCondition=defaultElement.isIgnoreCondition();
		} else {
			conditionOperator="LIKE%";
		}
		
		if (f.getBindedString()!=null)
			bindedString=f.getBindedString().trim();
	
		// A field with no text can be neither selected nor compared, so the configuration is
		// rejected.
		if (bindedString==null|| bindedString.length()==0)
			throw new SAXException("Cant make dbField with empty bindedString");
		
		if(f.getConditionOperator()!=null)
			conditionOperator=f.getConditionOperator().trim();
		if(conditionOperator==null)
			conditionOperator="LIKE%";
		
		if(f.isIgnoreRequest()!=null)
			ignoreRequest=f.isIgnoreRequest();
		if(f.isIgnoreCondition()!=null)
			ignoreCondition=f.isIgnoreCondition();
		
		String bindedStringToLower=bindedString.toLowerCase();
		int asPos=bindedStringToLower.indexOf(aliasSeparator.toLowerCase());
		// The search ignores case, and only a separator after the start counts. With separator "
		// AS ", "p.name as pn" gives field p.name and alias pn, while text without the separator
		// uses the whole string for both.
		if(asPos>0) {
			fieldName=bindedString.substring(0, asPos).trim();
			alias=bindedString.substring(asPos+aliasSeparator.length()).trim();
		} else {
			fieldName=alias=bindedString;		
		}

		if (conditionOperator.charAt(0)=='%')
			forcePrefix=true; 
		
		if (conditionOperator.charAt(conditionOperator.length()-1)=='%')
			forcePostfix=true;
		
		// For example, LIKE% becomes the operator LIKE with forcePostfix set.
		conditionOperator=conditionOperator.replace("%","");
	}

	public void appendValueFromResultSet(StringBuilder sb, ResultSet resultSet) {
		String v=null;
		try {
			// Columns are read by alias, so the alias must match a column name in the result set;
			// an SQL error is logged and adds nothing.
			v=resultSet.getString(alias);
		} catch(SQLException ex) {
			logger.error("!!!Exception when getting string value from resultSet for column '"+fieldName+"': "+ex.toString());
		}			
		if(v!=null) {
			sb.append(v);
		}		
	}

	public void appendBindedString(StringBuilder sb) {
		sb.append(bindedString);
	}

	public void addBindedString(Collection<String> col) {
		if(ignoreRequest)
			return;
			
		col.add(bindedString);
	}

	public void addCondition(AbstractCollection<String> col, String value) {
		if(ignoreCondition)
			return;

		StringBuilder sb=new StringBuilder();
		if (forcePrefix)
			value="%"+value;
		
		if (forcePostfix)
			value=value+"%";

		// Asterisks become SQL wildcards and runs of % collapse into one. For example, ab* with
		// LIKE% becomes ab*%, then ab%%, then ab%, giving p.name LIKE 'ab%' .
		value=value.replaceAll("\\*+","%");
		value=value.replaceAll("\\%+","%");
		// escape quotes so the value stays inside the SQL string literal
		value=value.replace("'","''");
		sb.append(fieldName);
		sb.append(" ");
		sb.append(conditionOperator);
		sb.append(" '");
		sb.append(value);
		sb.append("' ");

		col.add(sb.toString());
	}

	public String toString() {
		StringBuilder sb=new StringBuilder();
		appendToString(sb);
		return sb.toString();
	}

	public void appendToString(StringBuilder sb) {
		if(ignoreRequest)
			sb.append("IR ");
		if(ignoreCondition)
		sb.append("IC ");
			
		if(forcePrefix)
			sb.append("%");

		sb.append(conditionOperator);

		if(forcePostfix)
			sb.append("%");
		
		sb.append(" ");
		sb.append(fieldName);
	}

	public String getConditionOperator() {
		return conditionOperator;
	}

	public boolean isIgnoreCondition() {
		return ignoreCondition;
	}

	public boolean isIgnoreRequest() {
		return ignoreRequest;
	}
}
