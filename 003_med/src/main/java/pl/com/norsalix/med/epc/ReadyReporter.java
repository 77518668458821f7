/*
 * Declares a single readiness check that implementers answer with a boolean.
 */
package pl.com.norsalix.med.epc;

public interface ReadyReporter {
	public boolean isReady();
}
