/*
 * Dataset variant with the " AS " alias separator and no default element, whose createMwlElement
 * builds AnonyXmlElement, so element values go through anonymizing conversions.
 */
package pl.com.norsalix.med.anonimization;

import org.xml.sax.SAXException;

import pl.com.norsalix.exhibeon.configuration.jaxb.MwlDatasetType;
import pl.com.norsalix.exhibeon.configuration.jaxb.MwlElementType;

public class AnonyXmlDataset extends MwlXmlDataset {

	public AnonyXmlDataset(MwlDatasetType elem) throws SAXException {
		super(elem, " AS ", null);
	}

	@Override
	protected MwlXmlElement createMwlElement(MwlElementType elem, String aliasSeparator, DefaultMwlElement defaultElement) throws SAXException {
		return new AnonyXmlElement(elem);
	}

}
