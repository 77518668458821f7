/*
 * Abstract subclass of DicomData that reports ROOT as its query level and PATIENT as its retrieve
 * level, shows "PACK" as its thumbnail text, has no parent study and ignores updateInfo. Several
 * inherited operations, such as addChild, getParentSource and isValid, throw
 * UnsupportedOperationException, so callers must not treat it as an ordinary tree node. Subclasses
 * supply the sources, which Jackson serializes as a property. Subclasses also decide how retrieve
 * resolution is narrowed to chosen studies and later restored.
 */
package pl.com.norsalix.med.pacsData;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.pacsData.pattern.PatternPatient;

public abstract class Pack extends DicomData {

    private static final long serialVersionUID = 2337809395423552402L;

    public Pack() {
        // Every pack is built by passing null to the DicomData constructor.
        super(null);
    }

    @JsonProperty
    public abstract Collection<Source> getSources();

    @Override
    public void addChild(DatasetReader parentDs, PatternPatient pp) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PatternPatient createPatternPatient(int queryRetrieve) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Hashtable<Integer, String> getSearchPatternDefault() {
        // Returns a new empty table on each call, so a caller that fills one does not affect the
        // next caller.
        return new Hashtable<Integer, String>();
    }

    @Override
    protected String createThumbDescription() {
        return "PACK";
    }

    @Override
    public Source getParentSource() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getPopupMenuString(String menuString) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PatientDataLevelType getQueryLevel() {
        return PatientDataLevelType.ROOT;
    }

    @Override
    public Study getRelatedStudy() {
        throw new UnsupportedOperationException();
    }

    @Override
    public PatientDataLevelType getRetrieveLevel() {
        return PatientDataLevelType.PATIENT;
    }

    @Override
    public DicomData getScrollableObject() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Study getParentStudy() {
        return null;
    }

    @Override
    public boolean isValid() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void updateInfo(DicomData sourceObject) {
        // do not change anything
    }

    public abstract void adjustRetrieveResolution(
            List<String> selectedStudiesUid, PatientDataLevelType retrieveLevel);

    public abstract void restoreDefaultRetrieveResolution();

}
