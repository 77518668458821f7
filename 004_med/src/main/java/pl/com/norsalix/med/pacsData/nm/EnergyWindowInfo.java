/*
 * A fieldless serializable class; it declares nothing beyond its serialization version.
 */
package pl.com.norsalix.med.pacsData.nm;

import java.io.Serializable;

public class EnergyWindowInfo implements Serializable {

	private static final long serialVersionUID = 1L;

}
