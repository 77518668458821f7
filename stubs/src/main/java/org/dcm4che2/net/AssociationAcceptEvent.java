/*
 * Stand-in for dcm4che 2.x (org.dcm4che2.net.AssociationAcceptEvent), written from the
 * project's callers; not the library's code.
 */
package org.dcm4che2.net;

import java.util.EventObject;

/**
 * An association this device accepted (the project's AssociationAcceptedListener takes it).
 */
public class AssociationAcceptEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public AssociationAcceptEvent(Association association) {
        super(association);
    }
}
