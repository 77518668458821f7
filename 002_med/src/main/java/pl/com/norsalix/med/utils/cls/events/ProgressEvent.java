/*
 * Event with only a source, delivered to progress listeners for increment and finish
 * notifications.
 */
package pl.com.norsalix.med.utils.cls.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject{
	private static final long serialVersionUID = -9220652483241768914L;
		public ProgressEvent(Object source) {
			super(source);
		}
}
