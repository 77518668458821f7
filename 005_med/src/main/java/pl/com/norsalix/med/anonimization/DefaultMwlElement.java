/*
 * Configuration element that supplies defaults to other elements' binded fields instead of binding
 * fields itself. Its createBindedDbFields reads only the first binded field, taking its condition
 * operator, which is required, and its ignore flags. It then returns null, so this element has no
 * fields of its own. DbField copies these values when it is built with this element as its
 * default.
 */
package pl.com.norsalix.med.anonimization;

import java.util.List;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import pl.com.norsalix.exhibeon.configuration.jaxb.MwlElementType;

public class DefaultMwlElement extends MwlXmlElement {
	private static Logger logger=Logger.getLogger(DefaultMwlElement.class.getName());

	private String conditionOperator;
	private boolean ignoreRequest;
	private boolean ignoreCondition;

	public DefaultMwlElement(MwlElementType elem, String aliasSeparator) throws SAXException {
		super(elem, aliasSeparator);
	}
	
	@Override
	protected BindedDbFields createBindedDbFields(List<MwlElementType.BindedDbField> list, String aliasSeparator, DefaultMwlElement defaultElement) throws SAXException {
		if (list==null || list.size()==0) {
			return null;
		}
		int len=list.size();
		if(len>1)
			logger.warn("defaultMwlElement should contains only one bindedDbField (this contains "+len+")");
		// Extra entries only trigger a warning; their settings are not read.
		MwlElementType.BindedDbField dbFiled=list.get(0);
		if(dbFiled.getConditionOperator()==null)
			throw new SAXException("Condition operator in defaultMwlElement not found");
		conditionOperator=dbFiled.getConditionOperator().trim();
		if(dbFiled.isIgnoreRequest()!=null)
			ignoreRequest=dbFiled.isIgnoreRequest();
		if(dbFiled.isIgnoreCondition()!=null)
			ignoreCondition=dbFiled.isIgnoreCondition();

		return null;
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

	@Override
	public void appendToString(StringBuilder sb, String prefix, boolean asCriteria, boolean onlyBinded) {
		super.appendToString(sb, prefix, asCriteria, onlyBinded);
			// Appends the default operator and flags after the text built by MwlXmlElement.
			sb.append(", DEFOP="+conditionOperator);
			sb.append(", IR="+ignoreRequest);
			sb.append(", IC="+ignoreCondition);
	}
}
