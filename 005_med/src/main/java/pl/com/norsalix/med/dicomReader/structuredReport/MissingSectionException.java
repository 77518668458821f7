/*
 * Checked exception for an absent required section of a structured report, declared by the
 * CodeSequence, ContentItem and StructuredReport constructors.
 */
package pl.com.norsalix.med.dicomReader.structuredReport;

public class MissingSectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public MissingSectionException() {
		super();
	}

	public MissingSectionException(String message) {
		super(message);
	}

	public MissingSectionException(Throwable cause) {
		super(cause);
	}

	public MissingSectionException(String message, Throwable cause) {
		super(message, cause);
	}

}
