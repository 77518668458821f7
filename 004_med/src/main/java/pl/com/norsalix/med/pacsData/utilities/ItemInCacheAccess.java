/*
 * Optionally records access to cached items by bumping the modification time of an existing item
 * directory under a source directory. create returns an object only while recording is on. record
 * stores the item once, touches that directory if it exists, and always returns the item name so
 * it can be used inline while a path is built. The instance name is a global value.
 */
package pl.com.norsalix.med.pacsData.utilities;

import java.io.File;

public class ItemInCacheAccess {
	private static Boolean recordItemInCacheAccessTime = false;
	private static String instanceName;
	private String directoryForSourcePath;
	private String itemName;

	private ItemInCacheAccess(String directoryForSourcePath) {
		this.directoryForSourcePath = directoryForSourcePath;
	}

	public static ItemInCacheAccess create(StringBuilder filePath) {
		if (recordItemInCacheAccessTime) {
			return new ItemInCacheAccess(filePath.toString());
		} else {
			return null;
		}
	}

	public static boolean isRecordItemInCacheAccessTime() {
		return recordItemInCacheAccessTime;
	}

	public static void setRecordItemInCacheAccessTime(Boolean updateItemInCacheDirectoryTime) {
		recordItemInCacheAccessTime = updateItemInCacheDirectoryTime != null && updateItemInCacheDirectoryTime;
	}

	public static String record(ItemInCacheAccess itemInCacheAccess, String item) {
		if (recordItemInCacheAccessTime && itemInCacheAccess != null && itemInCacheAccess.itemName == null) {
			itemInCacheAccess.itemName = item;
			File sourceDirectory = new File(itemInCacheAccess.directoryForSourcePath, itemInCacheAccess.itemName);
			if (sourceDirectory.isDirectory()) {
				sourceDirectory.setLastModified(System.currentTimeMillis());
			}
		}
		return item;
	}

	/**
	 * Stores the name only while none is held; later calls leave it unchanged but still return
	 * their own argument.
	 */
	public static String rememberInstanceName(String instanceName) {
		if (ItemInCacheAccess.instanceName == null) {
			ItemInCacheAccess.instanceName = instanceName;
		}
		return instanceName;
	}

	public static String getInstanceName() {
		return instanceName;
	}
}
