/*
 * An abstract DICOM data element that carries mapping configuration: bound database fields, a
 * default value, force flags, converter names and parameters, prefix, postfix, maximum length and
 * an optional nested MwlDataset. Subclasses supply processValue. processValueSafe resets the value
 * to a stored base value before each call, so repeated processing always starts from the same
 * input, and it turns any failure into a null result. addToResponseDataset writes the value, or a
 * sequence built from the nested dataset, into a dcm4che Dataset. appendToString, addBindedString,
 * addConditions and addValues feed a builder or collection and then recurse into the nested
 * dataset.
 */
package pl.com.norsalix.med.anonimization;

import java.util.AbstractCollection;
import java.util.Collection;

import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che2.data.VR;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;

public abstract class MwlElement extends DicomDataElement {
	private static Logger logger = Logger.getLogger(MwlElement.class.getName());

	protected BindedDbFields bindedDbFields;
	protected String resultValuesSeparator;
	protected String defaultValue;
	protected boolean forceDefault;
	protected boolean forceSend;
	protected String dicToDbConvName;
	protected AbstractCollection<String> dicToDbConvParams;
	protected String dbToDicConvName;
	protected AbstractCollection<String> dbToDicConvParams;
	protected String prefix;
	protected String postfix;
	/**
	 * Integer.MAX_VALUE means no limit, and appendToString prints MAX only when the value is below
	 * it.
	 */
	protected int maxLen = Integer.MAX_VALUE;
	/**
	 * The input that processValueSafe restores before each run. It is captured on the first run or
	 * set from outside through setBaseValue.
	 */
	private String baseValue;
	protected MwlDataset subDataset;

	/**
	 * bindedDbFields is cloned, but the converter parameter collections are assigned by reference,
	 * so both elements share them. baseValue and subDataset are not copied.
	 */
	public void copyValues(MwlElement e) {
		super.copyValues(e);
		if (e.bindedDbFields != null) {
			bindedDbFields = e.bindedDbFields.clone();
		}
		resultValuesSeparator = e.resultValuesSeparator;
		defaultValue = e.defaultValue;
		forceDefault = e.forceDefault;
		forceSend = e.forceSend;
		dicToDbConvName = e.dicToDbConvName;
		dicToDbConvParams = e.dicToDbConvParams;
		dbToDicConvName = e.dbToDicConvName;
		dbToDicConvParams = e.dbToDicConvParams;
		prefix = e.prefix;
		postfix = e.postfix;
		maxLen = e.maxLen;
	}

	public MwlDataset getSubDataset() {
		return subDataset;
	}

	protected abstract MwlElement processValue()
			throws OperationNotSupportedException;

	/**
	 * This method is safe, it will not throw exceptions - all exceptions will
	 * be catched and exception msg will be logged
	 * 
	 * @return result of process operation (new mwl element) or null if no
	 *         'additional' element was created
	 */
	public MwlElement processValueSafe() {
		try {
			// On the first run the current value becomes the base. On later runs the value is
			// reset to that base, so the result does not compound on an earlier result.
			if (baseValue == null) {
				baseValue = this.getValue();
			} else { // returning to base value, hiding changes done by previous
						// processing
				this.setValue(baseValue);
			}
			return this.processValue();
		} catch (Exception ex) {
			logger.error("Error while processing value '" + this.getValue()
					+ "' for mwlElement '" + this.toString() + "': "
					+ ex.toString());
			return null;
		}
	}

	public void setBaseValue(String newVal) {
		baseValue = newVal;
	}

	/**
	 * 
	 * @return true if value can be used in select
	 */
	public boolean isValued() {
		// A value is rejected if it is null, empty, or the text "null" in any letter case (for
		// example "NULL"). A single space has length 1 and counts as valued.
		if (this.getValue() == null) {
			return false;
		}
		if (this.getValue().length() == 0) {
			return false;
		}
		if (this.getValue().equalsIgnoreCase("null")) {
			return false;
		}
		return true;
	}

	private boolean isBinded() {
		return bindedDbFields != null && bindedDbFields.hasBinded();
	}

	public boolean isRequested() {
		return bindedDbFields != null && bindedDbFields.hasRequested();
	}

	/**
	 * True only for a valued element whose bound fields exist, have at least one bound entry and
	 * have a conditioned entry.
	 */
	public boolean isConditioned() {
		if (!isValued()) {
			return false;
		}
		if (isBinded() && bindedDbFields.hasConditioned()) {
			return true;
		}
		return false;
	}

	/**
	 * The only case that returns false is when the other element is valued and this one is not.
	 * Two unvalued elements, or two valued ones, let the newer element win.
	 */
	protected boolean isBetterThan(MwlElement other) {
		if (other == null) {
			return true;
		}

		if (other.isValued() && (!this.isValued())) {
			// other is valued, this has value which is unvalued -> other has
			// priority
			return false;
		}
		return true;
	}

	public void addToResponseDataset(Dataset ds) {
		// An element whose bindedDbFields exist but bind nothing is skipped. An element with no
		// bindedDbFields at all is still written.
		if (bindedDbFields != null && !bindedDbFields.hasBinded()) {
			return;
		}

		if (vr == VR.SQ) {
			addAsSQToResponseDataset(ds);
		} else {
			putValueIntoDataset(ds, this.getValue());
		}
	}

	private void addAsSQToResponseDataset(Dataset ds) {
		// The sequence element is put into the dataset before the nested dataset is checked, so a
		// missing nested dataset still leaves an empty sequence under this tag.
		DcmElement sqElement = ds.putSQ(tag);
		if (subDataset == null) {
			// no logging here, it is 'normal' behaviour
			return;
		}

		// This local variable hides the field of the same name. From here on, "subDataset" means
		// the built dcm4che Dataset.
		Dataset subDataset = this.subDataset.createDcm4cheDataset();
		if (subDataset == null) {
			// no logging here, it is 'normal' behaviour
			return;
		}

		sqElement.addItem(subDataset);
	}

	/**
	 * VR UN values are stored as bytes in the platform default charset, and every other VR goes
	 * through putXX. If that put fails, for example because the value is null, the default value
	 * is put using this element's VR code, and a second failure is only logged.
	 */
	private void putValueIntoDataset(Dataset dataset, String valueToPut) {
		try {
			if (this.vr == VR.UN) {
				dataset.putUN(tag, valueToPut.getBytes());
			} else {
				dataset.putXX(tag, valueToPut);
			}
		} catch (Exception ex) {
			logger.warn(String.format(
					"!!!Error when putting values to dataset: %s,%s=[%s],(%s): %s. "
							+ "Will put default '%s'",
					getTagAsString(), getVrAsString(), valueToPut, getName(),
					ex.toString(), defaultValue));
			valueToPut = this.defaultValue;
			try {
				dataset.putXX(tag, vr.code(), valueToPut);
			} catch (Exception ex2) {
				logger.warn(String.format(
						"!!!Error when putting DEFAULT value to dataset: %s,%s=[%s],(%s): %s",
						getTagAsString(), getVrAsString(), valueToPut,
						getName(), ex2.toString()));
			}
		}
	}

	public void appendToString(StringBuilder sb, String prefix,
			boolean asCriteria, boolean onlyBinded) {
		// With onlyBinded set, elements without bound fields print nothing themselves. The nested
		// dataset below is still walked, with "\t>" added to the prefix at each level.
		if (!onlyBinded || this.isBinded()) {
			if (!asCriteria) {
				sb.append("\n");
				sb.append(prefix);
				sb.append(getTagAsString());
				sb.append(" ");
				sb.append(this.getVrAsString());
				sb.append(", ");
				sb.append(this.getName());
				if (bindedDbFields != null) {
					bindedDbFields.appendToString(sb);
				}
				if (resultValuesSeparator != null
						&& resultValuesSeparator.length() > 0) {
					sb.append(", SEP='" + resultValuesSeparator + "'");
				}
				if (this.getValue() != null) {
					sb.append(", VAL=" + getValue());
				}
				if (defaultValue != null && defaultValue.length() > 0) {
					sb.append(", DEF='" + defaultValue + "'");
				}
				if (forceDefault) {
					sb.append(", FD");
				}
				if (forceSend) {
					sb.append(", FS");
				}
				if (dbToDicConvName != null && dbToDicConvName.length() > 0) {
					sb.append(", DbToDict=" + dbToDicConvName);
				}
				if (dicToDbConvName != null && dicToDbConvName.length() > 0) {
					sb.append(", DicToDb=" + dicToDbConvName);
				}
				if (this.prefix != null && this.prefix.length() > 0) {
					sb.append(", PRE='" + this.prefix + "'");
				}
				if (postfix != null && postfix.length() > 0) {
					sb.append(", POST='" + postfix + "'");
				}
				if (maxLen < Integer.MAX_VALUE) {
					sb.append(", MAX=" + maxLen);
				}
			} else {
				// criteria - produce compact output
				if (this.isValued()) {
					// Criteria mode prints only valued elements, in the form [PatientName]='X',
					// with a trailing comma and space after each one.
					sb.append("[");
					sb.append(this.getName());
					sb.append("]");
					sb.append("='" + getValue());
					sb.append("', ");
				}
			}
		}
		if (subDataset != null) {
			subDataset.appendToString(sb, prefix + "\t>", asCriteria, onlyBinded);
		}
	}

	public boolean isForceSend() {
		return this.forceSend;
	}

	public void addBindedString(Collection<String> col) {
		if (bindedDbFields != null) {
			bindedDbFields.addBindedString(col);
		}
		if (subDataset != null) {
			subDataset.addBindedStrings(col);
		}
	}

	public void addConditions(Collection<String> col,
			String conditionOrSeparator, boolean appendBracket) {
		// The condition uses the trimmed value, so a value of " A " is passed as "A".
		if (bindedDbFields != null && this.isValued()) {
			// hint: isValued() check - condition is equal to value
			bindedDbFields.addCondition(col, conditionOrSeparator, getValue()
					.trim(), appendBracket);
		}
		if (subDataset != null) {
			subDataset.addConditions(col, conditionOrSeparator, appendBracket);
		}
	}

	public void addValues(Collection<String> col) {
		if (this.isValued()) {
			// Each valued element adds its value as " 'value' ", quoted and padded with spaces.
			// Nested values are added after it.
			col.add(" '" + this.getValue() + "' ");
		}
		if (subDataset != null) {
			subDataset.addValues(col);
		}
	}
}
