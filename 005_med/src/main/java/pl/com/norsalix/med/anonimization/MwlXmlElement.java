/*
 * Builds an MwlElement from a JAXB MwlElementType. Values from the optional default element are
 * copied first, then the tag is parsed and its VR is looked up in the dcm4che tag dictionary,
 * falling back to LO, and maxLen is taken from the VR. An element with a sub-dataset gets a nested
 * MwlXmlDataset and stops there; any other element reads its bound database fields and the
 * per-element settings that are present. processValue returns null, so processing leaves the value
 * unchanged and never adds an extra element.
 */
package pl.com.norsalix.med.anonimization;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;
import org.dcm4che.dict.TagDictionary;
import org.dcm4che2.data.VR;
import org.dcm4cheri.dict.DictionaryFactoryImpl;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import pl.com.norsalix.exhibeon.configuration.jaxb.MwlDatasetType;
import pl.com.norsalix.exhibeon.configuration.jaxb.MwlElementType;
import pl.com.norsalix.med.dicomReader.utils.DicomUtils;

public class MwlXmlElement extends MwlElement {
	private static Logger logger = Logger.getLogger(MwlXmlElement.class
			.getName());
	private static TagDictionary tagDictionary = DictionaryFactoryImpl
			.getInstance().getDefaultTagDictionary();

	@Override
	public MwlElement processValue() throws OperationNotSupportedException {
		return null;
	}

	/**
	 * Packs up to four characters big-endian, one character per byte. For example, "LO" gives
	 * 'L'<<8 plus 'O', which is 76*256+79 = 19535. An empty string gives 0, and null or a string
	 * longer than four characters gives -1.
	 */
	public static int string2int(String s) {
		if (s == null) {
			return -1;
		}

		int len = s.length();
		if (len > 4) {
			return -1;
		}
		int val = 0;
		for (int i = 0; i < len; i++) {
			int tempVal = (int) s.charAt(i);
			val += (tempVal << ((len - i - 1) * 8));
		}
		return val;
	}

	public MwlXmlElement(MwlElementType mwlElem, String aliasSeparator)
			throws SAXException {
		this(mwlElem, aliasSeparator, null);
	}

	public MwlXmlElement(MwlElementType mwlElem, String aliasSeparator,
			DefaultMwlElement defaultElement) throws SAXException {
		// Defaults are copied first, so the XML settings below overwrite only the attributes that
		// are actually present.
		if (defaultElement != null) {
			this.copyValues(defaultElement);
		}
		Node lastNode = null;
		NodeList nodeList = null;
		try {
			String tagStr = mwlElem.getTag();
			try {
				this.tag = DicomUtils.parseTagString(tagStr);
			} catch (Exception ex) {
				throw new SAXException(
						"Unparsable mandatory attribute: tag: " + ex.toString());
			}
			try {
				TagDictionary.Entry e = tagDictionary.lookup(tag);
				if (e == null) {
					throw new InvalidParameterException("tag " + tag + " ["
							+ tagStr + "] not found in tagDictionary - vr will be empty");
				}

				vr = VR.valueOf(string2int(e.vr));
			} catch (Exception ex) {
				this.vr = VR.LO;
				logger.warn(ex.getMessage());
			}

			maxLen = VRs.getMaxLen(vr.code());

			subDataset = createSubDataset(mwlElem, aliasSeparator,
					defaultElement);

			// Elements with a sub-dataset keep whatever the default element supplied for the
			// remaining fields.
			if (subDataset != null) {
				// jesli mamy subdataset to juz się nie zagladamy dalej
				return;
			}

			// regular values
			lastNode = null;
			// This is assigned unconditionally, so an empty or missing list replaces any bound
			// fields copied from the default element with null.
			bindedDbFields = createBindedDbFields(mwlElem.getBindedDbField(),
					aliasSeparator, defaultElement);

			if (mwlElem.getResultValuesSeparator() != null) {
				resultValuesSeparator = mwlElem.getResultValuesSeparator();
			}
			if (mwlElem.getDefaultValue() != null) {
				defaultValue = mwlElem.getDefaultValue();
			}

			if (mwlElem.getMaxLen() != null) {
				maxLen = mwlElem.getMaxLen().intValue();
			}
			// A configured maxLen of zero or less means no limit.
			if (maxLen <= 0) {
				maxLen = Integer.MAX_VALUE;
			}

			if (mwlElem.getPrefix() != null) {
				prefix = mwlElem.getPrefix();
			}
			if (mwlElem.getPostfix() != null) {
				postfix = mwlElem.getPostfix();
			}

			if (mwlElem.getDicToDbConvName() != null) {
				dicToDbConvName = mwlElem.getDicToDbConvName().trim();
			}
			if (mwlElem.getDicToDbConvParam() != null
					&& mwlElem.getDicToDbConvParam().size() > 0) {
				dicToDbConvParams = new ArrayList<String>();
				for (String param : mwlElem.getDicToDbConvParam()) {
					dicToDbConvParams.add(param.trim());
				}
			}

			if (mwlElem.getDbToDicConvName() != null) {
				dbToDicConvName = mwlElem.getDbToDicConvName().trim();
			}
			if (mwlElem.getDbToDicConvParam() != null
					&& mwlElem.getDbToDicConvParam().size() > 0) {
				dbToDicConvParams = new ArrayList<String>();
				for (String param : mwlElem.getDbToDicConvParam()) {
					dbToDicConvParams.add(param.trim());
				}
			}

			if (mwlElem.isForceDefault() != null) {
				forceDefault = mwlElem.isForceDefault().booleanValue();
			}

			// if true -> send element even if not present
			if (mwlElem.isForceSend() != null) {
				forceSend = mwlElem.isForceSend().booleanValue();
			}
		} catch (Exception ex) {
			// Any failure while filling is logged and rethrown as SAXException, which makes
			// MwlXmlDataset skip this element.
			String msg = "Error while filling values from xmlElement: [";
			msg += this.toString() + "] ";
			if (lastNode != null) {
				msg += "[" + lastNode.getNodeName() + "]="
						+ lastNode.getTextContent() + " - ";
			} else {
				msg += " [lastNode = null] - ";
			}
			msg += ex.toString();

			logger.warn(msg);
			throw new SAXException(msg);
		}
	}

	protected BindedDbFields createBindedDbFields(List<MwlElementType.BindedDbField> list, String aliasSeparator,
			DefaultMwlElement defaultElement) throws SAXException {
		if (list == null || list.size() == 0) {
			return null;
		}

		return new BindedDbFields(list, aliasSeparator, defaultElement);
	}

	/**
	 * Returns null when there is no sub-dataset configured or when building it fails. In both
	 * cases the caller treats the element as a regular value.
	 */
	private MwlXmlDataset createSubDataset(MwlElementType mwlElem,
			String aliasSeparator, DefaultMwlElement defaultElement)
			throws SAXException {
		MwlDatasetType subDataset = mwlElem.getSubDataset();
		if (subDataset == null) {
			// no logging here, it is 'normal' behaviour
			return null;
		}
		try {
			return createProperMwlDatasetObject(
					subDataset, aliasSeparator, defaultElement);
		} catch (Exception ex) {
			logger.warn("Error while creating MwlDataset: " + ex.toString());
			return null;
		}
	}

	protected MwlXmlDataset createProperMwlDatasetObject(
			MwlDatasetType dataset, String aliasSeparator,
			DefaultMwlElement defaultElement) throws SAXException {
		return new MwlXmlDataset(dataset, aliasSeparator, defaultElement);
	}

	@Override
	public MwlXmlDataset getSubDataset() {
		return (MwlXmlDataset) super.getSubDataset();
	}

	/**
	 * True only when a sub-dataset exists and contains elements that force sending.
	 */
	public boolean hasForceSend() {
		return subDataset != null && getSubDataset().hasForceSend();
	}

}
