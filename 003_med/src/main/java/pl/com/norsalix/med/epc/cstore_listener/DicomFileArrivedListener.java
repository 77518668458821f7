/*
 * Declares the callback that receives each DicomFileArrivedEvent.
 */
package pl.com.norsalix.med.epc.cstore_listener;

public interface DicomFileArrivedListener {

	public void onDicomFileArrived(DicomFileArrivedEvent event);
	
}
