/*
 * Caches one NetworkApplicationEntity per called AE title so that associations to that destination
 * can be reused. provideNetworkApplicationEntity is synchronized on the class and returns any
 * cached entity. Otherwise it builds a new one, which is cached only when the config's reuse flag
 * is true.
 */
package pl.com.norsalix.med.pacsData.Query;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;

import pl.com.norsalix.med.epc.PacsConfigTypeValidated;

/**
 * class introduced to reuse associations to various destinations
 * */
public class ReusableConnections {
  private static final Logger LOGGER = Logger.getLogger(ReusableConnections.class);
  
  public static Map<String, NetworkApplicationEntity> pool = new HashMap<String, NetworkApplicationEntity>();
  
  public synchronized static NetworkApplicationEntity provideNetworkApplicationEntity(String calledAET,
      PacsConfigTypeValidated cfg, NetworkConnection conn, String callingAet) {
    
    // The lookup uses calledAET alone, so a cached entity is returned even when cfg, conn or
    // callingAet differ from the call that created it.
    NetworkApplicationEntity existing = pool.get(calledAET);
    if (existing != null) {
      if (LOGGER.isDebugEnabled()) {
       LOGGER.debug("Return existing connection to " + calledAET + " #" + existing.hashCode());
      }
      return existing;
    }
    
    NetworkApplicationEntity ae = createNAE(cfg, conn, callingAet);
    
    // A null reuse flag counts as false; such entities are built fresh on every call and never
    // cached.
    if (cfg.getReuseAssocation() != null && cfg.getReuseAssocation()) {
      if (LOGGER.isDebugEnabled()) LOGGER.debug("Adding to pool for calledAET " + calledAET);
      String[] reuseAssocationCalledAetTab = {calledAET};
      ae.setReuseAssocationToAETitle(reuseAssocationCalledAetTab);
      ae.setReuseAssocationFromAETitle(reuseAssocationCalledAetTab);
      NetworkApplicationEntity prev = pool.put(calledAET, ae);
      
      if (prev != null) {
        LOGGER.warn("Found previous connection to " + calledAET);
      }
    }
    
    return ae;
  }

  private static NetworkApplicationEntity createNAE(PacsConfigTypeValidated cfg, NetworkConnection conn,
      String callingAet) {
    NetworkApplicationEntity ae = new NetworkApplicationEntity();
    ae.setNetworkConnection(conn);

    ae.setAETitle(callingAet);
    ae.setAssociationInitiator(true);
    // The one DIMSE timeout from the config also serves as the retrieve-response and idle
    // timeouts.
    ae.setDimseRspTimeout(cfg.getDimseTimeout());
    ae.setRetrieveRspTimeout(cfg.getDimseTimeout());
    ae.setIdleTimeout(cfg.getDimseTimeout());
    // Allows one outstanding operation in each direction on the association.
    ae.setMaxOpsInvoked(1);
    ae.setMaxOpsPerformed(1);
    return ae;
  }

}
