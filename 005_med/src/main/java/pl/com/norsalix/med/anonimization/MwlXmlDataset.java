/*
 * Builds an MwlDataset from a JAXB MwlDatasetType. Each configured element becomes an
 * MwlXmlElement through the overridable createMwlElement and is inserted with put. Elements that
 * force sending, either themselves or through their sub-dataset, are also inserted into a separate
 * forceSendDataset. An element that fails to build is logged and skipped, so one bad entry does
 * not stop the whole dataset.
 */
package pl.com.norsalix.med.anonimization;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import pl.com.norsalix.exhibeon.configuration.jaxb.MwlDatasetType;
import pl.com.norsalix.exhibeon.configuration.jaxb.MwlElementType;

public class MwlXmlDataset extends MwlDataset {
	private static Logger logger = Logger.getLogger(MwlXmlDataset.class
			.getName());
	private MwlXmlDataset forceSendDataset;

	/**
	 * An instance made with this constructor has no forceSendDataset until fillFromChildElements
	 * runs.
	 */
	protected MwlXmlDataset() {
		super();
	}

	public MwlXmlDataset(MwlDatasetType dataset, String aliasSeparator)
			throws SAXException {
		this(dataset, aliasSeparator, null);
	}

	public MwlXmlDataset(MwlDatasetType dataset, String aliasSeparator,
			DefaultMwlElement defaultElement) throws SAXException {
		super();
		fillFromChildElements(dataset, aliasSeparator, defaultElement);
	}

	protected MwlXmlElement createMwlElement(MwlElementType elem,
			String aliasSeparator, DefaultMwlElement defaultElement)
			throws SAXException {
		return new MwlXmlElement(elem, aliasSeparator, defaultElement);
	}

	protected void fillFromChildElements(MwlDatasetType dataset,
			String aliasSeparator, DefaultMwlElement defaultElement)
			throws SAXException {
		// A fresh forceSendDataset is created on each fill, replacing any earlier one.
		forceSendDataset = new MwlXmlDataset();
		
		for (MwlElementType e : dataset.getMwlElement()) {
			try {
				MwlXmlElement xmlElement = createMwlElement(e, aliasSeparator,
						defaultElement);
				put(xmlElement);
				if (xmlElement.isForceSend() || xmlElement.hasForceSend()) {
					// The same element object is stored in both maps, and this second put
					// processes its value again.
					forceSendDataset.put(xmlElement);
				}
				
			} catch (Exception ex) {
				logger.warn("Error when creating xmlElement: " + ex.toString());
			}
		}
	}

	/**
	 * The cast assumes every stored value is an MwlXmlElement, which holds for values inserted by
	 * fillFromChildElements.
	 */
	public MwlXmlElement get(int key) {
		return (MwlXmlElement) super.get(key);
	}

	public boolean hasForceSend() {
		return forceSendDataset.size()>0;
	}

	public MwlXmlDataset getForceSendDataset() {
		return forceSendDataset;
	}
}
