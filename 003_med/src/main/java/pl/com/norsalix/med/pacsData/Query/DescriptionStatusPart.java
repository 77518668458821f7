/*
 * Mutable holder of string fields, a list dl and a tag-keyed map. DescriptionStatusEntry uses pk
 * to tell these parts apart.
 */
package pl.com.norsalix.med.pacsData.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DescriptionStatusPart {
	public String pk;
	public String idZ;
	public String db;
	public String dt;
	public String st;
	public List<String> dl = new ArrayList<String>();
	private Map<Integer, String> datasetDcm;
	@Override
	public String toString() {
		return "RestResponsePart [pk=" + pk + ", idZ=" + idZ + ", db=" + db
				+ ", dt=" + dt + ", st=" + st + ", dl=" + dl + "]";
	}
	public DescriptionStatusPart() {}
	public Map<Integer, String> getDatasetDcm() {
		return datasetDcm;
	}
	public void setDatasetDcm(Map<Integer, String> datasetDcm) {
		this.datasetDcm = datasetDcm;
	}
}
