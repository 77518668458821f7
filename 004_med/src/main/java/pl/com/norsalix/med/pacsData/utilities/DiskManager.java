package pl.com.norsalix.med.pacsData.utilities;

import com.neppert.MultiTreeMap;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.utils.Converter;
import pl.com.norsalix.med.utils.FileUtils;

/**
 * Takes care of the disk space.
 * Please note that this does not delete series - it deletes studies, oldest first, once the used space exceeds the trigger percentage.
 * DiskManagers working on the same directory share one single-thread executor, so deleting never runs in two threads for one directory.
 * The static method isNoFreeDiskSpace() reports whether the last attempt could not free any space.
 */
public class DiskManager {
	/**
	 * Level is WARN or above, so this only reports failures. Also shared by all instances.
	 */
	private static final Logger LOGGER = Logger.getLogger(DiskManager.class);
	/**
	 * Keyed by absolute path. Guarded by the static synchronized createOrGetExecutorService, never
	 * accessed directly.
	 */
	private static final Map<String, ExecutorService> EXECUTOR_SERVICES = new HashMap<String, ExecutorService>();
	private ExecutorService executorService;
	private File baseDir; // location of study dirs
	private String extension; // extension of deletable files
	private int triggerPerc; // delete only if usedPerc is not lower than this
	private int targetPerc; // delete some files so that usedPerc drops to this
	/**
	 * Static, so one flag is shared by every DiskManager and directory. It is reset at the start
	 * of each deleteStudies run.
	 */
	private static volatile boolean noFreeDiskSpace = false;

	/**
	 * Leaves baseDir and executorService null. Subclasses using this must not reach deleteStudies.
	 */
	protected DiskManager() {
		// defaults
	}

	public DiskManager(String path, int triggerPerc, int targetPerc, String extension) throws FilePathGenerator.InvalidServerTempDirException {
		this.baseDir = new File(path);
		this.extension = extension;
		this.triggerPerc = triggerPerc;
		this.targetPerc = targetPerc;
		// Every manager built for the same absolute path gets the same single-thread executor, so
		// their jobs run one after another.
		this.executorService = createOrGetExecutorService(baseDir.getAbsolutePath());
	}

	/**
	 * Asynchronous: returns before anything is deleted. A DiskSpaceException from verifyFreeSpace
	 * is only logged, never seen by the caller.
	 */
	public void deleteStudiesIfNeeded() {
		final DiskManager instance = this;
		try {
			Runnable diskManagerJob = (new Runnable() {

				@Override
				public void run() {
					instance.deleteStudies();
					try {
						instance.verifyFreeSpace();
					} catch (Exception e) {
						LOGGER.error("", e);
					}
				}
			});

			executorService.execute(diskManagerJob);
		} catch (Exception e) {
			LOGGER.error(e.toString());
		}
	}

	private void deleteStudies() {
		// The executor is shared per directory, so this lock also serialises managers of the same
		// directory.
		synchronized (this.executorService) {
			try {
				noFreeDiskSpace = false;
				int usedSpacePerc = getUsedSpacePerc(baseDir);
				if (usedSpacePerc < triggerPerc) {
					LOGGER.debug("Will not delete studies: usedPerc < triggerPerc (" + usedSpacePerc + " < " + triggerPerc + ")");
					// device is not yet full - do nothing
					return;
				}

				// Converts the target used percentage into a free-space goal. Example: targetPerc
				// 80 on a 1000 GB disk gives 0.2, so 200 GB should be free.
				double freePerc = (100 - targetPerc) / 100d;
				long targetFreeBytes = (long) (getTotalSpace(baseDir) * freePerc);

				MultiTreeMap<Long, File> studyList = createSortedStudyList(baseDir);

				if (studyList.size() == 0) {
					noFreeDiskSpace = true;
					LOGGER.warn("No studies to delete in temp directory: " + baseDir.getAbsolutePath());
					return;
				}

				// Bytes still to free. With a 200 GB goal and 50 GB usable, 150 GB. A negative
				// value means the goal is already met.
				long bytesToFree = targetFreeBytes - getFreeSpace(baseDir);

				if (bytesToFree < 0)
					return;

				LOGGER.info("Deletable dirs: " + studyList.size() + ", bytes to delete: " + Converter.convertToHumanReadableFormat(bytesToFree));
				long capacityDeleted = 0;
				int totalDeleted = 0;

				// Relies on the map iterating in ascending key (last-modified) order, so the
				// oldest studies are deleted first. Stops as soon as enough bytes are counted.
				for (Iterator<Map.Entry<Long, File> > it = studyList.entrySet().iterator(); it.hasNext() && capacityDeleted < bytesToFree;) {
					Map.Entry<Long, File> entry = it.next();

					File f = entry.getValue();
					// If the oldest remaining study was touched in the last 15 s, all remaining
					// ones are new. Deleting them would remove data still being written, so the
					// run aborts. The outer catch logs the abort.
					if (System.currentTimeMillis() - f.lastModified() < 15000) {
						noFreeDiskSpace = true;
						throw new DiskSpaceException("Trying to delete file downloaded less than 15 seconds ago. Check free space on disk. " + entry.getValue().getAbsolutePath());
					}

					totalDeleted++;

					LOGGER.info("Will delete: modifiedDate=" + Utils.chazonDateTimeFormat.format(new Date(f.lastModified())) + ", dirName=" + f.getAbsolutePath());

					// Only files with the extension are counted, so the loop may go on past the
					// byte goal in terms of real disk usage.
					capacityDeleted += deleteFilesAndDirIfEmpty(entry, extension, baseDir);
				}

				StringBuilder msg = new StringBuilder();
				msg.append("Got " + getUsedSpacePerc(baseDir) + "% used space, ");
				msg.append("deleted " + totalDeleted + " dirs with total capacity " + Converter.convertToHumanReadableFormat(capacityDeleted));
				LOGGER.info(msg.toString());
			} catch (Throwable e) {
				LOGGER.error("Error when deleting studies: " + e.toString(), e);
			}
		}
	}

	private void verifyFreeSpace() throws FilePathGenerator.InvalidServerTempDirException {
		int usedSpacePerc = getUsedSpacePerc(baseDir);
		// Strictly greater, while deleteStudies uses "not lower". Usage exactly at triggerPerc
		// passes here.
		if (usedSpacePerc > triggerPerc) {
			throw new DiskSpaceException("To low free space on disk. Temp dir: " + baseDir);
		}
	}

	/**
	 * Deletes the files with the given extension inside the study directory and then removes the directories left empty.
	 *
	 * @return number of bytes deleted
	 */
	private static long deleteFilesAndDirIfEmpty(Map.Entry<Long, File> entry, String fileExtension, File dir) {
		long capacityDeleted = 0;
		File dirToDelete = entry.getValue();
		// When access times are recorded, the study is first moved into the base directory under
		// an instance-name prefix. The path built from its UIDs then no longer points at it. If
		// the rename fails but the directory still exists, it is cleaned in place.
		if (ItemInCacheAccess.isRecordItemInCacheAccessTime()) {
			File dirForRecentTime = new File(dir, ItemInCacheAccess.getInstanceName() + "_" + dirToDelete.getName());
			if (dirToDelete.renameTo(dirForRecentTime)) {
				dirToDelete = dirForRecentTime;
			} else if (!dirToDelete.isDirectory()) {
				LOGGER.warn("Directory " + dirToDelete.getAbsolutePath() + " was removed from outside.");
			}
		}
		Vector<File> fileList = FileUtils.createFilesList(dirToDelete, true);
		for (File f : fileList) {

			if (f.isHidden() || f.isDirectory()) {
				continue;
			}

			// The lowercased name is compared with the extension as given, so the extension must
			// be lower case to match anything.
			if (f.getName().toLowerCase().endsWith(fileExtension)) {
				capacityDeleted += f.length();
				f.delete();
			}

		}
		// Directories that still hold hidden or other-extension files remain, because deleting a
		// non-empty directory fails.
		deleteEmptyDirectories(dirToDelete);
		return capacityDeleted;
	}

	/**
	 * Expects baseDir/<level>/<study>. Only second-level directories are candidates, keyed by
	 * their last-modified time.
	 */
	private static MultiTreeMap<Long, File> createSortedStudyList(File baseDir) {
		File seriesOfLevels[];
		MultiTreeMap<Long, File> studyList = null;
		seriesOfLevels = baseDir.listFiles();
		studyList = new MultiTreeMap<Long, File>();
		for (File level : seriesOfLevels) {
			File[] levelFiles = level.listFiles();
			// plain files in the base directory have no children
			if (levelFiles == null) {
				continue;
			}
			for (File file : levelFiles) {

				if (file.isHidden()) {
					continue;
				}

				if (!file.isFile()) {
					studyList.put(file.lastModified(), file);
				}
			}
		}
		return studyList;
	}

	public static long getFreeSpace(File f) throws FilePathGenerator.InvalidServerTempDirException {
		// A total of 0 means the path names no partition, for example when it does not exist.
		if (f.getTotalSpace() == 0) {
			throw new FilePathGenerator.InvalidServerTempDirException("Invalid path: '" + f.getAbsolutePath() + "'");
		}
		long freeSpace = f.getFreeSpace();
		long usableSpace = f.getUsableSpace();
		if (freeSpace != usableSpace) {
			LOGGER.info("free space different than usable (free=" + freeSpace + ", usable=" + usableSpace + ")");
		}

		// Usable space is what this JVM can write, which may be less than raw free space.
		return f.getUsableSpace();
	}

	public static long getTotalSpace(File f) throws FilePathGenerator.InvalidServerTempDirException {
		if (f.getTotalSpace() == 0) {
			throw new FilePathGenerator.InvalidServerTempDirException("Invalid path: " + f.getAbsolutePath());
		}
		return f.getTotalSpace();
	}

	public static int getUsedSpacePerc(File f) throws FilePathGenerator.InvalidServerTempDirException {
		long totalSpace = getTotalSpace(f);
		// Truncated to int. Example: total 1000, usable 255 gives 74.5, reported as 74.
		return (int) (((totalSpace - getFreeSpace(f)) / (double) totalSpace) * 100);
	}

	/**
	 * Recursively deletes the empty subdirectories of the given directory and then the directory itself if it became empty.
	 *
	 * @param dir
	 *            The directory to clean up
	 * @return The number of deleted directories
	 */
	public static int deleteEmptyDirectories(File dir) {
		// sanity checks
		if (!dir.exists()) return 0;
		File[] files = dir.listFiles();
		if (files == null) return 0;

		int deletedDirectories = 0;
		for (File f : files) {
			if (f.isDirectory()) {
				// Depth-first: children are removed before their parent, so a tree of only empty
				// directories disappears completely.
				int removed = deleteEmptyDirectories(f);
				deletedDirectories += removed;
				// Usually fails because the recursive call already removed f. A directory is
				// therefore counted only once.
				if (f.delete()) {
					deletedDirectories++; // Dir is succesfully deleted
					LOGGER.debug("Deleted: " + f.getAbsolutePath());
				}

			}
		}

		if (dir.delete()) {
			deletedDirectories++;
			LOGGER.info("Deleted: " + dir.getAbsolutePath());
		}

		return deletedDirectories;
	}

	/**
	 * Synchronized so two managers created at once for one path cannot get two executors.
	 */
	private static synchronized ExecutorService createOrGetExecutorService(String baseDir) {
		if (!EXECUTOR_SERVICES.containsKey(baseDir)) {
			EXECUTOR_SERVICES.put(baseDir, Executors.newSingleThreadExecutor());
		}
		return EXECUTOR_SERVICES.get(baseDir);
	}

	public static boolean isNoFreeDiskSpace() {
		return noFreeDiskSpace;
	}

}
