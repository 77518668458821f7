/*
 * Event carrying a text message and a severity level, INFO or ERROR, from a source object; the
 * level stays INFO unless the three-argument constructor sets it.
 */
package pl.com.norsalix.med.utils.cls.events;

import java.util.EventObject;

public class MessageEvent extends EventObject {
      String message;
        MessageLevel level = MessageLevel.INFO;
        public MessageEvent(Object source) {
			super(source);
		}
        public MessageEvent(Object source, String message) {
			super(source);
			this.message = message;
		}
        public MessageEvent(Object source, String message, MessageLevel level) {
			super(source);
			this.message = message;
			this.level = level;
		}
	    enum MessageLevel {
	        INFO,
	        ERROR,
	    }
}
