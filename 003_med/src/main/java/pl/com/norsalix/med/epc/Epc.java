package pl.com.norsalix.med.epc;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CStoreSCP;
import org.dcm4che2.net.Device;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.NewThreadExecutor;
import org.dcm4che2.net.PDVInputStream;
import org.dcm4che2.net.TransferCapability;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.com.norsalix.exhibeon.configuration.jaxb.DicomServerConfig;
import pl.com.norsalix.med.epc.cstore_listener.DicomFileArrivedListener;
import pl.com.norsalix.med.pacsData.Query.QueryPack;
import pl.com.norsalix.med.pacsData.Query.RcvBufFileMover;

/**
 * Settings of the PACS client shared by its sources, and the Storage SCP that receives the
 * results of C-MOVE: it listens under the configured calling AE title (the move destination the
 * sources name) on the given port, writes each received object into the receive buffer and hands
 * it to {@link RcvBufFileMover}, which moves it into the storage tree of the QueryPack it serves.
 * The receive buffer should lie on the file system of the storage tree, since the file is renamed
 * from there.
 */
public class Epc implements ReadyReporter {
	private static final Logger LOGGER = LoggerFactory.getLogger(Epc.class);

	/**
	 * When on, a local file found for a queried instance is compared with the tags the PACS
	 * returned (QuerySource.setTagsForCompare) before it is taken instead of a retrieve.
	 */
	private static volatile boolean verifyFilesUpToDate = false;

	public static boolean isVerifyFilesUpToDate() {
		return verifyFilesUpToDate;
	}

	public static void setVerifyFilesUpToDate(boolean verifyFilesUpToDate) {
		Epc.verifyFilesUpToDate = verifyFilesUpToDate;
	}

	private final String callingAet;
	private final File rcvBufDir;
	private final int port;
	/** Study UID (or "AnyStudy") to the time its retrieve was cancelled. */
	private final Map<String, Date> canceledStudies = new ConcurrentHashMap<String, Date>();
	private final List<DicomFileArrivedListener> dicomFileArrivedListeners = new CopyOnWriteArrayList<DicomFileArrivedListener>();
	private final RcvBufFileMover rcvBufFileMover = new RcvBufFileMover(canceledStudies, dicomFileArrivedListeners);
	private volatile QueryPack queryRoot;
	private Device device;

	/**
	 * @param config its calling AE title (the first of several separated by '\') is the title
	 *        the SCP answers to
	 * @param rcvBufDir the folder received objects are written to before they are moved
	 * @param port the port the SCP listens on
	 */
	public Epc(DicomServerConfig config, File rcvBufDir, int port) {
		this.callingAet = config.getCallingAET().split("\\\\")[0];
		this.rcvBufDir = rcvBufDir;
		this.port = port;
	}

	/**
	 * Starts the Storage SCP. Received objects join the tree of queryRoot, whose sources
	 * should have been built with this Epc as their ReadyReporter.
	 */
	public synchronized void start(QueryPack queryRoot) throws IOException {
		this.queryRoot = queryRoot;
		if (device != null)
			return;
		rcvBufDir.mkdirs();
		NetworkConnection conn = new NetworkConnection();
		conn.setPort(port);
		NetworkApplicationEntity ae = new NetworkApplicationEntity();
		ae.setNetworkConnection(conn);
		ae.setAETitle(callingAet);
		ae.setAssociationAcceptor(true);
		ae.setTransferCapability(new TransferCapability[] { new TransferCapability(TransferCapability.ANY_SOP_CLASS,
				new String[] { UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian,
						// the syntaxes that the decoders read; such files are stored as received
						UID.ExplicitVRBigEndian, UID.DeflatedExplicitVRLittleEndian, UID.RLELossless, UID.JPEGBaselineProcess1,
						UID.JPEGExtendedProcess24, UID.JPEGLosslessNonHierarchicalProcess14,
						UID.JPEGLosslessNonHierarchicalFirstOrderPredictionProcess14SelectionValue1, UID.JPEGLSLosslessImageCompression,
						UID.JPEGLSLossyNearLosslessImageCompression, UID.JPEG2000ImageCompressionLosslessOnly, UID.JPEG2000ImageCompression },
				TransferCapability.SCP) });
		ae.register(new CStoreSCP() {
			@Override
			public void onCStoreRQ(Association as, int pcid, DicomObject rq, PDVInputStream data, String tsuid,
					DicomObject rsp) throws IOException {
				File file = new File(rcvBufDir, new File(rq.getString(0x00001000 /* Affected SOP Instance UID */) + ".dcm").getName());
				data.saveToFile(file);
				// Answers a failure itself and aborts a cancelled transfer; otherwise rsp
				// (success) is sent on return.
				rcvBufFileMover.move(file, as, Epc.this.queryRoot, rq, pcid, true);
			}
		});
		Device d = new Device(callingAet);
		d.setNetworkApplicationEntity(ae);
		d.setNetworkConnection(conn);
		d.startListening(new NewThreadExecutor("StoreSCP-" + callingAet));
		device = d;
		LOGGER.info("Storage SCP " + callingAet + " listening on port " + port);
	}

	public synchronized void stop() {
		if (device != null) {
			device.stopListening();
			device = null;
		}
	}

	/** True while the Storage SCP listens, so a retrieve can deliver its files. */
	@Override
	public synchronized boolean isReady() {
		return device != null;
	}

	/**
	 * Put a study UID (or "AnyStudy") here to stop its transfer: the next object of it that
	 * arrives aborts the association.
	 */
	public Map<String, Date> getCanceledStudies() {
		return canceledStudies;
	}

	public List<DicomFileArrivedListener> getDicomFileArrivedListeners() {
		return dicomFileArrivedListeners;
	}
}
