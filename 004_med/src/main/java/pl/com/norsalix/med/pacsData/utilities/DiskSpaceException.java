/*
 * Unchecked exception reporting too little free disk space.
 */
package pl.com.norsalix.med.pacsData.utilities;

public class DiskSpaceException extends RuntimeException {
	private static final long serialVersionUID = 6561177617329687087L;

	DiskSpaceException(String msg) {
		super(msg);
	}
}
