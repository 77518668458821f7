/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package pl.com.norsalix.med.pacsData.exception;

public class MissingContentDateTimeException extends Exception {
	private static final long serialVersionUID = -9083216882360188022L;
	public MissingContentDateTimeException(String message){
		super(message);
	}
}
