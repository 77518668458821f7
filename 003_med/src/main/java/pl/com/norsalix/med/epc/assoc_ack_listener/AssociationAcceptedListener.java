/*
 * Declares one callback that receives a dcm4che AssociationAcceptEvent.
 */
package pl.com.norsalix.med.epc.assoc_ack_listener;

import org.dcm4che2.net.AssociationAcceptEvent;

public interface AssociationAcceptedListener {
	public void associationAccepted(AssociationAcceptEvent as);

}
