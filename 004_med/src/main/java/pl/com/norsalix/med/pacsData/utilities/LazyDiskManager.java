package pl.com.norsalix.med.pacsData.utilities;

/**
 * DiskManager with default fields whose deleteStudiesIfNeeded does nothing, so no cleanup runs.
 */
public class LazyDiskManager extends DiskManager {

	public LazyDiskManager() throws FilePathGenerator.InvalidServerTempDirException {
		// defaults
	}

	/**
	 * Does nothing
	 */
	@Override
	public void deleteStudiesIfNeeded() {
	}
}
