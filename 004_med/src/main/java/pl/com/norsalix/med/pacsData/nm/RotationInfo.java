/*
 * A serializable type that declares no state of its own.
 */
package pl.com.norsalix.med.pacsData.nm;

import java.io.Serializable;

public class RotationInfo implements Serializable {

	private static final long serialVersionUID = 1L;

}
