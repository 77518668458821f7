/*
 * Listener with three progress callbacks: preparation takes a ProgressPrepareEvent, while
 * increment and completion take plain ProgressEvent objects.
 */
package pl.com.norsalix.med.utils.cls.interfaces;

import java.util.EventListener;

import pl.com.norsalix.med.utils.cls.events.ProgressEvent;
import pl.com.norsalix.med.utils.cls.events.ProgressPrepareEvent;

public interface ProgressEventListener extends EventListener {
	public void onProgressPrepare(ProgressPrepareEvent e);
	public void onProgressIncrement(ProgressEvent e);
	public void onProgressFinished(ProgressEvent e);
}
