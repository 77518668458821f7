/*
 * A callback interface, notified either of one added file by its three UIDs or of a list of added
 * instances.
 */
package pl.com.norsalix.med.pacsData.listeners;

import java.util.List;

import pl.com.norsalix.med.pacsData.Instance;

public interface AddFileListener {
	void onAddFile(String studyInstanceUID, String seriesInstanceUID, String sopInstanceUID);
	void onAddFiles(List<Instance> instances);
}
