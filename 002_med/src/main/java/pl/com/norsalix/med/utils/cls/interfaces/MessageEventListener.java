/*
 * Callback interface through which a MessageEvent is handed to a receiver for showing.
 */
package pl.com.norsalix.med.utils.cls.interfaces;

import java.util.EventListener;

import pl.com.norsalix.med.utils.cls.events.MessageEvent;

public interface MessageEventListener extends EventListener {
	public void onShowMessage(MessageEvent e);

}
