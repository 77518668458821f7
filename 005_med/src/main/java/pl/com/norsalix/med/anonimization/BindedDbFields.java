/*
 * Ordered list of the database fields bound to one element, built from configuration. It produces
 * the selected column list, the WHERE conditions and the combined value read from a result row.
 * The two counters record how many fields skip the request or the condition, so hasRequested and
 * hasConditioned are true while at least one field still takes part.
 */
package pl.com.norsalix.med.anonimization;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.xml.sax.SAXException;

import pl.com.norsalix.exhibeon.configuration.jaxb.MwlElementType;

public class BindedDbFields extends Vector<DbField> {
	private int ignoredRequestCounter;
	private int ignoredConditionCounter;

	public BindedDbFields(List<MwlElementType.BindedDbField> list, String aliasSeparator, DefaultMwlElement defaultElement) throws SAXException {
		for(MwlElementType.BindedDbField f: list) {
			DbField dbField=new DbField(f, aliasSeparator, defaultElement);
			if(dbField.isIgnoreCondition())
				ignoredConditionCounter++;
			if(dbField.isIgnoreRequest())
				ignoredRequestCounter++;
			add(dbField);
		}
	}

	@Override
	public BindedDbFields clone() {
		// Vector.clone copies the list but shares the DbField objects; the counters are copied
		// along with it.
		return (BindedDbFields)super.clone();
	}

	public void appendToString(StringBuilder sb) {
		sb.append(" -> [");
		for(int i=0; i<size(); i++) {
			get(i).appendToString(sb);
			if(i<size()-1)
				sb.append(", ");
		}
		sb.append("]");
	}

	public boolean hasBinded() {
		return size()>0;
	}

	public boolean hasRequested() {
		return size()>ignoredRequestCounter;
	}

	public boolean hasConditioned() {
		return size()>ignoredConditionCounter;
	}

	/**
	 * Joins the values of the requested fields with the separator: for fields a, b (ignoring
	 * request) and c with separator ^, the result is a^c. A null column adds nothing but keeps its
	 * separator.
	 */
	public String createValueFromResultSet(ResultSet resultSet, String resultValuesSeparator) {
		if(!hasBinded())
			return null;

		StringBuilder sb=new StringBuilder();
		Vector<DbField> requestedDbField=new Vector<DbField> (size());
		Iterator<DbField> it=iterator();
		while(it.hasNext()) {
			DbField dbField=it.next();
			if(!dbField.isIgnoreRequest()) 
				requestedDbField.add(dbField);
		}
		Iterator<DbField> rit=requestedDbField.iterator();
		while(rit.hasNext()) {
			rit.next().appendValueFromResultSet(sb, resultSet);
			if(rit.hasNext())
				sb.append(resultValuesSeparator);
		}
		return sb.toString();
	}	

	public void addBindedString(Collection<String> col) {
		Iterator<DbField> it=iterator();
		while(it.hasNext())
			it.next().addBindedString(col);
	}

	public void addCondition(Collection<String> col, String conditionOrSeparator, String value, boolean appendBracket) {
		String res=createConditionString(conditionOrSeparator, value, appendBracket);
		if(res!=null)
			col.add(res);
	}

	/**
	 * Returns null when every field ignores the condition. Otherwise the field conditions are
	 * joined by conditionOrSeparator and, when asked, wrapped as (...) with a trailing space.
	 */
	private String createConditionString(String conditionOrSeparator, String value, boolean appendBracket) {
		Vector<String> col=new Vector<String>(5);
		Iterator<DbField> it=iterator();
		while(it.hasNext())
			it.next().addCondition(col, value);

		if(col.size()==0)
			return null;

		StringBuilder sb=new StringBuilder();
		if(appendBracket)
			sb.append("(");

		Iterator<String> cit=col.iterator();
		while(cit.hasNext()) {
			sb.append(cit.next());
			if(cit.hasNext())
				sb.append(conditionOrSeparator);
		}

		if(appendBracket)
			sb.append(") ");

		return sb.toString();
	}
}
