/*
 * Checked exception thrown while evaluating skip conditions, for example when a comparison
 * operator is not supported.
 */
package pl.com.norsalix.med.dcm_eliminator;

public class DicomsEliminatorException  extends Exception{
	private static final long serialVersionUID = 1L;

	public DicomsEliminatorException() {
		super();
	}
	public DicomsEliminatorException(String message, Throwable cause) {
		super(message, cause);
	}
	public DicomsEliminatorException(String message) {
		super(message);
	}
	public DicomsEliminatorException(Throwable cause) {
		super(cause);
	}

}
