/*
 * Stand-in for dcm4che 2.x (org.dcm4che2.net.NetworkApplicationEntity), written from the
 * project's callers; not the library's code.
 */
package org.dcm4che2.net;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Executor;

/**
 * A DICOM application entity: its AE title, its network connection, what it may do
 * (initiate, accept) and its transfer capabilities. The local AE {@link #connect}s to a
 * remote one; an accepting AE {@link #register}s the handler that serves incoming C-STORE
 * requests. Timeouts in milliseconds, 0 = none.
 */
public class NetworkApplicationEntity {

    /** Maximum P-DATA-TF variable field length this AE receives (user information item 51H). */
    static final int MAX_PDU_LENGTH_RECEIVE = 16384;

    private String aet;
    private NetworkConnection[] conns = {};
    private Device device;
    private boolean installed = true;
    private boolean associationInitiator;
    private boolean associationAcceptor;
    private int dimseRspTimeout = 60000;
    private int retrieveRspTimeout = 600000;
    private int idleTimeout;
    private int maxOpsInvoked = 1;
    private int maxOpsPerformed = 1;
    private String[] reuseAssocationToAETitle = {};
    private String[] reuseAssocationFromAETitle = {};
    private TransferCapability[] transferCapability = {};
    private UserIdentity userIdentity;
    private CStoreSCP cstoreSCP;

    public String getAETitle() {
        return aet;
    }

    public void setAETitle(String aet) {
        this.aet = aet;
    }

    public void setNetworkConnection(NetworkConnection conn) {
        this.conns = new NetworkConnection[] { conn };
    }

    public void setNetworkConnection(NetworkConnection[] conns) {
        this.conns = conns.clone();
    }

    NetworkConnection getNetworkConnection() {
        return conns.length > 0 ? conns[0] : null;
    }

    void setDevice(Device device) {
        this.device = device;
    }

    Device getDevice() {
        return device;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public void setAssociationInitiator(boolean associationInitiator) {
        this.associationInitiator = associationInitiator;
    }

    public void setAssociationAcceptor(boolean associationAcceptor) {
        this.associationAcceptor = associationAcceptor;
    }

    boolean isAssociationAcceptor() {
        return associationAcceptor && installed;
    }

    /** How long to wait for each response to a C-ECHO, C-FIND or C-STORE before aborting. */
    public void setDimseRspTimeout(int dimseRspTimeout) {
        this.dimseRspTimeout = dimseRspTimeout;
    }

    /** How long to wait for each response to a C-MOVE before aborting. */
    public void setRetrieveRspTimeout(int retrieveRspTimeout) {
        this.retrieveRspTimeout = retrieveRspTimeout;
    }

    /** An association with nothing outstanding for this long is released. */
    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    int getDimseRspTimeout() {
        return dimseRspTimeout;
    }

    int getRetrieveRspTimeout() {
        return retrieveRspTimeout;
    }

    int getIdleTimeout() {
        return idleTimeout;
    }

    /** Asynchronous operations window proposed (1 and 1 = synchronous, nothing proposed). */
    public void setMaxOpsInvoked(int maxOpsInvoked) {
        this.maxOpsInvoked = maxOpsInvoked;
    }

    public void setMaxOpsPerformed(int maxOpsPerformed) {
        this.maxOpsPerformed = maxOpsPerformed;
    }

    int getMaxOpsInvoked() {
        return maxOpsInvoked;
    }

    int getMaxOpsPerformed() {
        return maxOpsPerformed;
    }

    /** Kept for configuration only: every {@link #connect} opens a new association. */
    public void setReuseAssocationToAETitle(String[] aets) {
        this.reuseAssocationToAETitle = aets.clone();
    }

    /** Kept for configuration only: every {@link #connect} opens a new association. */
    public void setReuseAssocationFromAETitle(String[] aets) {
        this.reuseAssocationFromAETitle = aets.clone();
    }

    public void setTransferCapability(TransferCapability[] tcs) {
        this.transferCapability = tcs.clone();
    }

    TransferCapability[] getTransferCapability() {
        return transferCapability;
    }

    /** The user identity proposed by {@link #connect} (null = none). */
    public void setUserIdentity(UserIdentity userIdentity) {
        this.userIdentity = userIdentity;
    }

    UserIdentity getUserIdentity() {
        return userIdentity;
    }

    /**
     * The handler of C-STORE requests on associations this AE accepts. Without one, a C-STORE-RQ
     * is answered with status 0x0211 (unrecognized operation).
     */
    public void register(CStoreSCP cstoreSCP) {
        this.cstoreSCP = cstoreSCP;
    }

    CStoreSCP getCStoreSCP() {
        return cstoreSCP;
    }

    /**
     * Opens an association to the remote AE (through its network connection, with TLS when
     * that connection asks for it), proposing one presentation context per SCU transfer
     * capability of this AE. Returns once the association is accepted; its responses are read
     * on a thread of the executor.
     * @throws org.dcm4che2.net.pdu.AAssociateRJ when the remote AE rejects the association
     * @throws ConfigurationException when this AE may not initiate, the remote AE may not
     *         accept, no connection/host/port is set, nothing is proposed, or TLS is not set up
     */
    public Association connect(NetworkApplicationEntity remoteAE, Executor executor)
            throws ConfigurationException, IOException, InterruptedException {
        if (!associationInitiator || !installed)
            throw new ConfigurationException(aet + " is not an installed association initiator");
        if (!remoteAE.isAssociationAcceptor())
            throw new ConfigurationException(remoteAE.aet
                    + " is not an installed association acceptor");
        NetworkConnection remoteConn = remoteAE.getNetworkConnection();
        if (remoteConn == null)
            throw new ConfigurationException(remoteAE.aet + " has no network connection");
        if (aet == null || remoteAE.aet == null)
            throw new ConfigurationException("AE title missing");
        boolean any = false;
        for (TransferCapability tc : transferCapability)
            any |= tc.isSCU();
        if (!any)
            throw new ConfigurationException(aet + " has no SCU transfer capability to propose");
        NetworkConnection local = getNetworkConnection();
        Socket s = remoteConn.connect(local);
        return Association.request(s, this, remoteAE, local, remoteConn, executor);
    }

    @Override
    public String toString() {
        return "AE[" + aet + "@" + Arrays.toString(conns) + "]";
    }
}
