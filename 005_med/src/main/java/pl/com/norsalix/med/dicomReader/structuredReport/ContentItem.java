/*
 * Represents one node of a structured report content tree: a typed value, its relationship to the
 * parent and a concept name code. A node is either built by the two factories for person-name and
 * text items or parsed from a DICOM data set. When parsing, the value type string picks which
 * ItemValue subclass reads the rest. write() puts the concept name sequence, type, relationship
 * and continuity attributes into a data set and then lets the value add its own elements. toString
 * and toHtml render the node with an indent prefix.
 */
package pl.com.norsalix.med.dicomReader.structuredReport;

import javax.activation.UnsupportedDataTypeException;
import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.dicomReader.structuredReport.ItemValue.ItemValue;
import pl.com.norsalix.med.dicomReader.structuredReport.ItemValue.ItemValueCode;
import pl.com.norsalix.med.dicomReader.structuredReport.ItemValue.ItemValueContainer;
import pl.com.norsalix.med.dicomReader.structuredReport.ItemValue.ItemValueDate;
import pl.com.norsalix.med.dicomReader.structuredReport.ItemValue.ItemValueImage;
import pl.com.norsalix.med.dicomReader.structuredReport.ItemValue.ItemValueNum;
import pl.com.norsalix.med.dicomReader.structuredReport.ItemValue.ItemValuePName;
import pl.com.norsalix.med.dicomReader.structuredReport.ItemValue.ItemValueText;
import pl.com.norsalix.med.dicomReader.structuredReport.ItemValue.ItemValueUnknown;

public class ContentItem implements Writable {

	public enum ContentType{
		TEXT, CODE, DATETIME, DATE, TIME, UIDREF, PNAME, COMPOSITE, IMAGE, WAVEFORM, CONTAINER, NUM, SCOORD, TCOORD, SCOORD3D
	}

	private static final Logger LOGGER = Logger.getLogger(ContentItem.class.getName());
	protected ContentType valueType;
	protected String relationshipType;
	protected CodeSequence conceptNameCode;
	protected ItemValue value;
	protected StructuredReport.ContinuityOfContent continuityOfContent;


	protected ContentItem() {

	}


	/**
	 * Person-name items are tied to the parent with HAS OBS CONTEXT and get a concept name built
	 * from the given code value and meaning.
	 */
	public static ContentItem createPNameContentItem(String pname,String codeValue,String codeMeaning){
		ContentItem contentItem = new ContentItem();
		contentItem.valueType = ContentType.PNAME;
		contentItem.relationshipType = "HAS OBS CONTEXT";
		contentItem.value = new ItemValuePName(pname);
		contentItem.conceptNameCode = new CodeSequence(codeValue,codeMeaning);
		return contentItem;
	}

	/**
	 * Text items use CONTAINS as the relationship; continuity of content stays null.
	 */
	public static ContentItem createTextContentItem(String text, String codeValue, String codeMeaning) {
		ContentItem contentItem = new ContentItem();
		contentItem.valueType = ContentType.TEXT;
		contentItem.relationshipType = "CONTAINS";
		contentItem.value = new ItemValueText(text);
		contentItem.conceptNameCode = new CodeSequence(codeValue,codeMeaning);
		return contentItem;
	}

	public ContentItem(DicomDataSet ds) throws UnsupportedDataTypeException, MissingSectionException {
		//(0040,A043) Concept Name Code Sequence
		DicomDataElement conceptNameCodeSeq = ds.findElement(0x0040A043);
		if (conceptNameCodeSeq != null) {
			conceptNameCode = new CodeSequence(conceptNameCodeSeq);
		}

		try {
			//(0040,A040) Value Type
			String valueTypeString = ds.getStringValueForElement(0x0040A040, null);
			if (valueTypeString != null && !valueTypeString.isEmpty())
				valueType = ContentType.valueOf(valueTypeString);

		} catch (Exception e) {
			LOGGER.error("", e);
		}
		//(0040,A010) Relationship Type
		relationshipType = ds.getStringValueForElement(0x0040A010, null);
		try {
			//(0040,A050) Continuity Of Content
			String coc = ds.getStringValueForElement(0x0040A050, null);
			if (coc != null && !coc.isEmpty())
				continuityOfContent = StructuredReport.ContinuityOfContent.valueOf(coc);

		} catch (Exception e) {
			LOGGER.error("", e);
		}

        // Only seven types have dedicated readers. The others, including SCOORD and WAVEFORM,
        // share ItemValueUnknown with a missing type.
        if (valueType == null) {
            value = new ItemValueUnknown(ds);
        } else {
            switch (valueType) {
                case CONTAINER:
                    value = new ItemValueContainer(ds);
                    break;
                case PNAME:
                    value = new ItemValuePName(ds);
                    break;
                case TEXT:
                    value = new ItemValueText(ds);
                    break;
                case NUM:
                    value = new ItemValueNum(ds);
                    break;
                case CODE:
                    value = new ItemValueCode(ds);
                    break;
                case IMAGE:
                    value = new ItemValueImage(ds);
                    break;
                case DATE:
                    value = new ItemValueDate(ds);
                    break;
                case COMPOSITE:
                case DATETIME:
                case TIME:
                case UIDREF:
                case WAVEFORM:
                case SCOORD:
                case SCOORD3D:
                case TCOORD:
                default:
                    value = new ItemValueUnknown(ds);
                    break;

            }
        }

    }

	@Override
	public void write(DicomDataSet ds, boolean putItemDelims, boolean putSeqDelims) throws OperationNotSupportedException {
		if (conceptNameCode != null) {
			DicomDataElement conceptNameDde = ds.put(0x0040A043);
			DicomDataSet conceptNameDs = conceptNameDde.getSubDataSet();
			conceptNameCode.write(conceptNameDs,putItemDelims,putSeqDelims);
			// The code item is written first. When putSeqDelims is set, a sequence delimiter then
			// closes the concept name sequence.
			if(putSeqDelims){
				//(FFFE,E0DD) Sequence Delimitation Item
				conceptNameDs.put(0xFFFEE0DD);
			}
		}

		// A missing value type is written as an empty string instead of being skipped.
		ds.put(0x0040A040, valueType!=null?valueType.toString():"");
		ds.put(0x0040A010, relationshipType, true);
		ds.put(0x0040A050, continuityOfContent, true);
		if (value !=null) {
			value.write(ds,putItemDelims,putSeqDelims);
		}
	}

	public String toString(){
		StringBuilder sb = new StringBuilder();
		toString(sb,"\t");
		return sb.toString();
	}

	/**
	 * Produces one line: [TYPE], relationship, concept as Meaning(code), then the value, skipping
	 * each part whose field is null. The prefix is passed on to the value for deeper indentation.
	 */
	public void toString(StringBuilder sb,String prefix){
		sb.append("\n"+prefix);
		if (valueType != null) {
			sb.append("[");
			sb.append(valueType);
			sb.append("]");
			sb.append("\t");
		}
		if (relationshipType != null) {
			sb.append(relationshipType);
			sb.append(":\t");
		}
		if (conceptNameCode != null) {
			conceptNameCode.toString(sb, "");
		}
		if (value != null) {
			sb.append(": ");
			value.toString(sb, prefix);
		}
	}

	public String toHtml(){
		StringBuilder sb = new StringBuilder();
		toHtml(sb,"\t");
		return sb.toString();
	}

	/**
	 * Unlike the text form, the HTML form shows only the bold concept meaning and the value,
	 * without type or relationship.
	 */
	public void toHtml(StringBuilder sb,String prefix){
		sb.append("\n"+prefix);
		if (conceptNameCode != null) {
			conceptNameCode.toHtml(sb, "");
		}
		if (value != null) {
			sb.append(": ");
			value.toHtml(sb, prefix);
		}
	}

}
