/*
 * Holds a measured numeric value together with its unit code, read from (0040,A30A) and the unit
 * sequence (0040,08EA). When written, the unit sequence goes out first with its code items nested
 * in the sequence element's sub data set, followed by the number. An optional sequence delimiter
 * then closes the unit sequence.
 */
package pl.com.norsalix.med.dicomReader.structuredReport.ItemValue;

import javax.naming.OperationNotSupportedException;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.dicomReader.structuredReport.CodeSequence;
import pl.com.norsalix.med.dicomReader.structuredReport.MissingSectionException;
import pl.com.norsalix.med.dicomReader.structuredReport.Writable;

public class ValueMeasured implements Writable {

    private CodeSequence measurementUnit;

    private Double value;

    public ValueMeasured(DicomDataSet parent) throws MissingSectionException {
        // (0040,08EA) : Measurement Units Code Sequence
        DicomDataElement measurementUnitSQ = parent.findElement(4196586);
        // The unit sequence element found here is wrapped in a CodeSequence, which writes and
        // prints the unit code later.
        this.measurementUnit = new CodeSequence(measurementUnitSQ);

        // The numeric value is kept as a Double, so write and toString format it from the parsed
        // number, not from the original text.
        this.value = parent.getDoubleValueForElement(4236042); // (0040,A30A) : Numeric Value

    }

    @Override
    public void write(DicomDataSet ds, boolean putItemDelims, boolean putSeqDelims) throws OperationNotSupportedException {
        // write Measurement Units Sequence SQ Tag/Len
        DicomDataElement measElem = ds.put(4196586);
        // The unit codes go into the sub data set of the new sequence element, not into ds, so
        // they are nested under (0040,08EA).
        measurementUnit.write(measElem.getSubDataSet(), putItemDelims, putSeqDelims);

        // write Numeric Value Tag
        String valString = value.toString();
        // Whole numbers lose the trailing ".0": 12.0 is written as "12", while 12.5 stays "12.5".
        if (valString.endsWith(".0")) {
            valString = valString.substring(0, valString.length() - 2);
        }
        ds.put(4236042, valString);

        // The delimiter (FFFE,E0DD) is put into the sequence's own sub data set, so it ends the
        // unit sequence and not the outer data set.
        if (putSeqDelims) { // write end of sequence of this CodeSequence (FFFE,E0DD)
            measElem.getSubDataSet().put(-73507);
        }

    }

    public void toString(StringBuilder sb, String prefix) {
        // Unlike write, the ".0" is kept here, so 12.0 prints as "12.0" followed by a space and
        // the unit.
        sb.append(value.toString());
        sb.append(" ");
        measurementUnit.toString(sb, "");
    }

}
