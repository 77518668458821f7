package pl.com.norsalix.med.utils.cls.events;

import java.util.EventObject;

/**
 * Sent once before a progress run starts; like ProgressEvent it carries only its source.
 */
public class ProgressPrepareEvent extends EventObject {
	private static final long serialVersionUID = 3604473398245906627L;
		public ProgressPrepareEvent(Object source) {
			super(source);
		}
}
