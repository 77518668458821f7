/*
 * Handles a file received by a C-STORE on a retrieve association. It reads the file's header up to
 * the pixel data and checks it against the image size. It then either aborts the association on a
 * pending cancellation or moves the file to the path that the matching QuerySource generates. The
 * shared canceledStudies map is read and consumed per study UID, and the listener list is notified
 * for each stored file that IgnoringUtils does not mark as ignored. Every step runs synchronously
 * on the caller's thread, and any failure is recorded on the QuerySource and answered with a
 * failure C-STORE response.
 */
package pl.com.norsalix.med.pacsData.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.StopTagInputHandler;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.com.norsalix.med.dicomReader.dicomData.Dcm4cheDataset;
import pl.com.norsalix.med.epc.cstore_listener.DicomFileArrivedEvent;
import pl.com.norsalix.med.epc.cstore_listener.DicomFileArrivedListener;
import pl.com.norsalix.med.pacsData.statusMonitor.QueryRetrieveMonitor;
import pl.com.norsalix.med.pacsData.utilities.FilePathGenerator;

public class RcvBufFileMover {
	private static final Logger LOGGER = LoggerFactory.getLogger(RcvBufFileMover.class);
	
	/**
	 * Pending cancellations keyed by study instance UID or by the literal key "AnyStudy"; a
	 * matched entry is removed, so each entry cancels the retrieve for one incoming file.
	 */
	private final Map<String, Date> canceledStudies;
	private final List<DicomFileArrivedListener> dicomFileArrivedListeners;
	
	public RcvBufFileMover(Map<String, Date> canceledStudies, List<DicomFileArrivedListener> dicomFileArrivedListeners) {
		super();
		this.canceledStudies = canceledStudies;
		this.dicomFileArrivedListeners = dicomFileArrivedListeners;
	}
	
	/**
	 * rq and pcid are used only to build and send the failure response; loadDicomAfterCStore
	 * additionally queues the stored path on queryPack for loading.
	 */
	public void move(final File dicomFile, final Association as, final QueryPack queryPack, final DicomObject rq, final int pcid, final boolean loadDicomAfterCStore) {
		RcvBufFileMoverExecutor.executeInCurrentThread(new Runnable() {
			@Override
			public void run() {
				String fileInProcess = dicomFile.getAbsolutePath();
				DicomInputStream dicomInputStream = null;
				try {
					dicomInputStream = new DicomInputStream(new FileInputStream(dicomFile));
					// Parsing stops at PixelData so only the header is read; the whole file is
					// parsed only by checkFileSize, when the file looks too small.
					dicomInputStream.setHandler(new StopTagInputHandler(Tag.PixelData));
					BasicDicomObject dcm = new BasicDicomObject(dicomInputStream.readDicomObject());
					
					checkFileSize(dcm, dicomFile, dicomInputStream);
					
					Dcm4cheDataset datasetReader = new Dcm4cheDataset(dcm);
					QuerySource qs = queryPack.findSourceByAssociation(as);
					String stuInsUID = datasetReader.getStringValueForElement(Tag.StudyInstanceUID);

					// Short-circuit: a match on the study UID consumes that entry and leaves any
					// AnyStudy entry in place for a later file. On cancel, the received file stays
					// at its buffer path.
					if (shouldBeCancel(stuInsUID) || shouldBeCancel("AnyStudy")) {
						LOGGER.debug("Retrieve cancelled, sending abort " + as.toString());
						qs.setRetrieveWasCanceled(true);
						as.abort();
						dicomInputStream.close();
						return;
					}

					// Reset so that a source cancelled earlier is treated as active again once a
					// file passes the check.
					qs.setRetrieveWasCanceled(false);

					// Closed before the rename, because an open stream on the source file can make
					// the rename fail on some platforms.
					dicomInputStream.close();
					String fileName = qs.generateFilePath(datasetReader, qs.isWithoutPixelData());
					File file = new File(fileName);
					file.getParentFile().mkdirs();
					// Any file already at the target is deleted first, because File.renameTo can
					// fail when the destination exists; a failed delete is only logged.
					if (file.exists()) {
						if (file.delete()) {
							if (LOGGER.isInfoEnabled()) LOGGER.info("File deleted: " + file.getAbsolutePath());
						} else {
							if (LOGGER.isInfoEnabled()) LOGGER.info("Could not delete file: " + file.getAbsolutePath());
						}
					}
					// When the rename fails but a non-empty file already sits at the target, that
					// file is kept and the buffered source is dropped. An empty or absent target
					// leaves the source in place with a warning, and processing continues with the
					// target path either way.
					if (!dicomFile.renameTo(file.getAbsoluteFile())) {
						if (file.exists() && file.length() > 0) {
							if (LOGGER.isDebugEnabled()) LOGGER.debug("Fail to move file from: " + dicomFile.getAbsolutePath() + 
									" to: " + file.getAbsolutePath() + ", destination file exist so try to delete source file.");
							dicomFile.delete();
						} else {
							LOGGER.warn("Fail to move file from: " + dicomFile.getAbsolutePath() + " to: " + file.getAbsolutePath());
						}
					}
					
					updateItemInCacheDirectoryTime(datasetReader, qs, file, qs.isWithoutPixelData());
					// From here on, errors are logged against the destination path instead of the
					// buffer path.
					fileInProcess = file.getAbsolutePath();
					LOGGER.info("Saved file in CStoreRQ from '" + as.toString() + "': " + file.getAbsolutePath());
					// Ignored datasets stay on disk but are not loaded, counted, announced to
					// listeners or reported to the monitor.
					boolean ignore = IgnoringUtils.checkIfIgnored(datasetReader);
					if (loadDicomAfterCStore && !ignore) {
						queryPack.addFile(as, fileName);
					}
					if (!ignore) {
						qs.incrementFilesStoredByRetrieve();
						dicomFileArrived(datasetReader, new File(fileName), as);
						
						QueryRetrieveMonitor retrieveMonitor = queryPack.getQueryRetrieveMonitor();
						if (retrieveMonitor != null) {
							retrieveMonitor.fileRetrieved(queryPack.getMainProgressId(), queryPack.getSubProgressId());
						}
					}
					// Checked after the file is stored, so the file just received is kept and only
					// later transfers on this association are cut off.
					if (qs.isJustStopped(stuInsUID)) {
						LOGGER.info("Aborting association because related QS is JustStopped: as=" + as + ", qs=" + qs + ", stuInsUID=" + stuInsUID);
						as.abort();
					}
				} catch (Throwable e) {
					LOGGER.error("Error in processCStoreRQ, currentFlile: " + fileInProcess, e);
					if (dicomInputStream != null) {
						try {
							dicomInputStream.close();
						} catch (IOException closeException) {
							LOGGER.error("Can't close stream " + dicomInputStream, closeException);
						}
					}
					// Non-Exception throwables such as Errors are wrapped so that handleStoreError
					// can record them on the source.
					if (e instanceof Exception) {
						handleStoreError((Exception) e, as, queryPack);
					} else {
						handleStoreError(new Exception(e.getLocalizedMessage(), e), as, queryPack);
					}
					// 272 = 0x0110, processing failure
					DicomObject rsp = CommandUtils.mkRSP(rq, 272);
					try {
						as.writeDimseRSP(pcid, rsp, null);
					} catch (IOException ioException) {
						LOGGER.error("Error in writing dimseRSP for handling of error: " + e.getMessage(), ioException);
					}
				}
			}
		});
	}
	
	/**
	 * Treats a file as suspect when its byte length is below rows*cols/3; for example, 512x512
	 * gives a threshold of 87381 bytes. A missing tag defaults to -1, which makes the product
	 * negative or 1/3 = 0, so the check is skipped. A suspect file is parsed in full and accepted
	 * if that succeeds; otherwise the caller's stream is closed, the file gets an _incorrect
	 * suffix, and an IOException carries the failure to move's catch block.
	 */
	private void checkFileSize(BasicDicomObject dcm, File dicomFile, DicomInputStream externaleDicomInputStream) throws IOException {
		int rows = dcm.getInt(Tag.Rows, -1);
		int cols = dcm.getInt(Tag.Columns, -1);
		if (dicomFile.length() < rows * cols / 3) {
			DicomInputStream dicomInputStream = null;
			try {
				dicomInputStream = new DicomInputStream(new FileInputStream(dicomFile));
				dicomInputStream.readDicomObject();
				return;
			}
			catch (Exception e) {
				try {
					externaleDicomInputStream.close();
					dicomFile.renameTo(new File(dicomFile.getParentFile(), dicomFile.getName() + "_incorrect"));
				} catch (Exception e2) {
					LOGGER.error("Can't close external stream or rename file.", e2);
				}
				throw new IOException("Invalid file after c_store "
						+ dicomFile.getAbsolutePath() + " current size " + dicomFile.length(), e);
			}
			finally {
				try {
					dicomInputStream.close();
				} catch (Exception e) {
					LOGGER.error("Can't close stream " + dicomInputStream, e);
				}
			}
		}
	}
	
	/**
	 * Returns whether the key was pending and removes it, so each cancel entry takes effect once.
	 */
	private boolean shouldBeCancel(String studyInstanceUId) {
		boolean containsKey = canceledStudies.containsKey(studyInstanceUId);
		if (containsKey)
			canceledStudies.remove(studyInstanceUId);
		return containsKey;
	}
	
	/**
	 * Runs only when FilePathGenerator enables it: copies the stored file's modification time onto
	 * the item's path under the source base directory and ID, so that path's timestamp follows the
	 * latest arrival.
	 */
	private void updateItemInCacheDirectoryTime(Dcm4cheDataset datasetReader, QuerySource qs, File file, boolean isWithoutPixelData) throws IOException {
		if (FilePathGenerator.isUpdateItemInCacheDirectoryTime()) {
			File inSourceDirectory = new File(FilePathGenerator.generateItemInSourcePath(datasetReader, qs.getBaseDir(), qs.getID()));
			inSourceDirectory.setLastModified(file.lastModified());
		}
	}
	
	/**
	 * One event instance is shared by all listeners, which are called in list order on the current
	 * thread; an exception from a listener propagates to move's catch block.
	 */
	private void dicomFileArrived(Dcm4cheDataset datasetReader, File file, Association as) {
		DicomFileArrivedEvent dfae = new DicomFileArrivedEvent(datasetReader, file, as);
		for (int i = 0; i < dicomFileArrivedListeners.size(); i++) {
			dicomFileArrivedListeners.get(i).onDicomFileArrived(dfae);
		}
	}
	
	/**
	 * Lookup or recording failures are logged and swallowed, so move still sends the failure
	 * response.
	 */
	private void handleStoreError(Exception e, Association as, QueryPack queryPack) {
		try {
			QuerySource qs = queryPack.findSourceByAssociation(as);
			qs.addRetrieveException(e);
		} catch (Exception e1) {
			LOGGER.error("Exception when showing error message: " + e.toString(), e1);
		}
	}
	
}
