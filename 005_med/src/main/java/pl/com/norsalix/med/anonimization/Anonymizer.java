/*
 * Holds an anonymization dataset read from an XML driver and applies it to the tags of one DICOM
 * reader. Each configured element takes the current tag value as its base, computes a new value
 * and writes it back, and then the observer gets the patient name. An empty anonymizer has no
 * dataset and changes nothing.
 */
package pl.com.norsalix.med.anonimization;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import javax.naming.OperationNotSupportedException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

import pl.com.norsalix.exhibeon.configuration.jaxb.AnonymizeDriver;
import pl.com.norsalix.med.dicomReader.DicomTagReader;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;

public class Anonymizer {

	private static Logger logger=Logger.getLogger(Anonymizer.class.getName());
			
	public static final String emptyAnonymizerName = "Brak";

	protected MwlXmlDataset anonymizeDataset;

	private String name;

	private QueryPacs queryPacs;

	protected AnonymizationObserver exportParam=new LazyAnonymizationObserver();

	private Anonymizer() {
		
	}

	public static Anonymizer createEmptyAnonymizer() {
		return new Anonymizer();
	}

	public Anonymizer(InputStream is) throws IOException  {
		try {
		    JAXBContext context=JAXBContext.newInstance(AnonymizeDriver.class);
		    Unmarshaller unmarshaller=context.createUnmarshaller();
		    // Any parsing or dataset error is rethrown as IOException; the stream is not closed
		    // here.
		    AnonymizeDriver cfg=(AnonymizeDriver)unmarshaller.unmarshal(is);	

			name=cfg.getDescription();
			anonymizeDataset=new AnonyXmlDataset(cfg.getMwlDataset());
		}catch(Exception ex) {
			throw new IOException("Anonymizer configuration error: "+ex.toString());
		}
	}

	protected int anonymize(DicomTagReader tr) throws NoSuchAlgorithmException, OperationNotSupportedException  {
		// Without a dataset nothing is changed and the observer is not notified.
		if(anonymizeDataset==null)
			return 0;
		int changedCounter=0;

		StringBuilder sb=new StringBuilder();
		sb.append("Values changed for file: "+tr.getPath());

		for(MwlElement mwlElem: anonymizeDataset.values()) {
			DicomDataElement d=tr.findElement(mwlElem.getTag());
			// A forced element is created with a single space when the tag is missing or has no
			// value, so it is always written. Other elements are skipped when missing or empty.
			if(mwlElem.isForceSend()) {
				if(d==null || d.getValue()==null) {
					tr.removeElement(mwlElem.getTag());
					d=tr.put(mwlElem.getTag()," ");
				}
			} else if(d==null || d.getValue()==null || d.getValue().length()==0) {
				continue;
			}
			String oldVal=d.getValue();
			mwlElem.setBaseValue(oldVal);
			mwlElem.processValueSafe();
			String newVal=mwlElem.getValue();
			d.setValue(newVal);

			sb.append("\n\t'");
			sb.append(oldVal);
			sb.append("' -> '");
			sb.append(tr.findElement(mwlElem.getTag()).getValue());
			sb.append("' ("+mwlElem.getName()+")");
			// Counts every processed element, including one whose new value equals the old one.
			changedCounter++;
		}
		logger.debug(sb.toString());
		if(exportParam!=null)
			exportParam.notifySummaryStudyExported(tr.getStringValueForElement(0x00100010)); //notify after anonymization
		return changedCounter;
	}

	public String getName() {
		return name;
	}

	public QueryPacs getQueryPacs() {
		return queryPacs;
	}

	public void setQueryPacs(QueryPacs queryPacs) {
		this.queryPacs=queryPacs;
	}
	
	public void setExportTool(AnonymizationObserver exportParam) {
		this.exportParam=exportParam;
	}		
}
