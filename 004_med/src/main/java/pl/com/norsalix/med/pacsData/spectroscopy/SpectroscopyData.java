/*
 * Serializable holder for the analyzer's CSV result text and fit-plot text, built and cached by
 * SpectroscopyAnalyzer, with no setters.
 */
package pl.com.norsalix.med.pacsData.spectroscopy;

import java.io.Serializable;

public class SpectroscopyData implements Serializable{
	private static final long serialVersionUID = 5713336292181061745L;
	private String results;
	private String plot;

	public SpectroscopyData(String results, String plot) {
		this.results = results;
		this.plot = plot;
	}

	public String getResults() {
		return results;
	}

	public String getPlot() {
		return plot;
	}
	
}
