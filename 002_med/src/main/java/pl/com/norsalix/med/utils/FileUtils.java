package pl.com.norsalix.med.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import org.apache.log4j.Logger;

public class FileUtils {

	public static Logger logger = Logger.getLogger(FileUtils.class.getName());

	public final static int MAXDIRDEPTH = 20;

	/**
	 * Generacja listy plikow i wszystkich podkatalogow (MAX MAXDIRDEPTH
	 * zagniezdzen)
	 */

	public static void appendFiles(File[] listOfFiles, Vector<File> myvector,
			int level, boolean recursively) {
		// This sorts the caller's array in place, because multifiles is the same array; File
		// orders by pathname.
		File[] multifiles = listOfFiles;
		Arrays.sort(multifiles);

		for (int i = 0; i < multifiles.length; i++) {
			// A directory is descended only when recursively is true and level is below
			// MAXDIRDEPTH (20); otherwise it is skipped, not added.
			if (multifiles[i].isDirectory() && (level < MAXDIRDEPTH)
					&& recursively) {
				File[] children = multifiles[i].listFiles();
				if (children != null)
					appendFiles(children, myvector, level + 1, recursively);
			} else if (multifiles[i].isFile()) {
				myvector.add(multifiles[i]);
			}
		}
	}

	/** generowanie listy plikow ze wskazana lista plikow/katalogow */
	public static Vector<File> createFilesList(File[] listOfFiles,
			boolean recursively) {
		Vector<File> myvector = new Vector<File>();

		long on = System.currentTimeMillis();
		// The elapsed time of the whole walk is logged together with the file count.
		appendFiles(listOfFiles, myvector, 0, recursively);
		long off = System.currentTimeMillis();
		logger.info("Lista " + myvector.size() + " plikow przygotowana w "
				+ (off - on) + "ms");
		return myvector;
	}

	public static Vector<File> createFilesList(Vector<File> listOfFiles,
			boolean recursively) {
		return createFilesList(
				listOfFiles.toArray(new File[listOfFiles.size()]), recursively);
	}

	/**
	 * A plain file yields a one-element list. A directory yields its files only when recursively
	 * is true, and an empty list otherwise.
	 */
	public static Vector<File> createFilesList(File fileOrDir, boolean recursively) {
		return createFilesList(new File[] { fileOrDir }, recursively);
	}

	public static Vector<File> createFilesList(String dirName, boolean recursively) {
		return createFilesList(new File(dirName), recursively);
	}

	public static void appendUrlFilesRecursively(URL[] urls,
			Vector<URL> myvector, int level) {

		// For each URL, its subdirectories are collected first, then its own files.
		for (int i = 0; i < urls.length; i++) {
			// search for subdirs
			if (level < MAXDIRDEPTH) {
				URL[] dirURLs = getDirURLsFromURL(urls[i]);
				if (dirURLs != null)
					appendUrlFilesRecursively(dirURLs, myvector, level + 1);
			}

			// adding files from this dir
			URL[] files = FileUtils.getFilesFromURLDir(urls[i]);
			for (int j = 0; files != null && j < files.length; j++)
				myvector.add(files[j]);
		}
	}

	public static Vector<URL> createUrlFileList(URL[] urls) {
		Vector<URL> myvector = new Vector<URL>();
		appendUrlFilesRecursively(urls, myvector, 0);
		return myvector;
	}

	/**
	 * Search given URL for files to process. URL may lead to Apache HTTP directory listing.
	 * @param url
	 * @return
	 */
	public static URL[] getFilesFromURLDir(URL url) {
		URL[] files = null;
		String name;
		String toConv;
		String path = url.getPath();
		String protocol = url.getProtocol();
		String host = url.getAuthority();
		// Query and fragment are dropped. Names are appended directly, so a path without a
		// trailing '/' joins the name onto its last segment.
		String urlDomainPath = protocol + "://" + host + path;

		int maxLen = 0;

		// Two passes - first counts the entries,
		// second fills the array of file URLs
		try {

			int len = 0;

			// Both passes fetch the page, and the second must see the same entries as the first,
			// because the array is sized from the first count.
			for (int k = 0; k < 2; k++) {
				BufferedReader in;
				in = new BufferedReader(new InputStreamReader(url.openStream()));
				try {

				String urlOfFile = "";
				String line;

				if (k == 1) {
					files = new URL[maxLen];
					// Starts at -1 so the pre-increment below stores the first entry at index 0.
					len = -1;
				}

				// Go through Apache HTTP webstie dir list with filenames
				while ((line = in.readLine()) != null) {

					// If we have href=" in line
					if (((line.indexOf("<a href=")) >= 0)
							|| (line.indexOf("<A HREF=") >= 0)) {

						// should we omit such entry?
						boolean hasName = line.indexOf("Name") >= 0;
						// Lines containing Name, modified, opis.txt, Opis.txt or DIR anywhere are
						// skipped, so file names containing these strings are skipped too.
						boolean hasModified = line.indexOf("modified") >= 0;
						boolean hasOpisTxt = line.indexOf("opis.txt") >= 0;
						boolean hasOpisTxtCapital = line.indexOf("Opis.txt") >= 0;
						boolean isDir = line.indexOf("DIR") >= 0;

						int pos = (line.indexOf("<A HREF="));
						if (pos < 0) {
							pos = (line.indexOf("<a href="));
						}

						// if not website naginging line
						if (!hasName && !hasModified && !hasOpisTxt && !hasOpisTxtCapital
								&& !isDir && pos >= 0) {
							// retrieving filename from url
							toConv = line.substring(pos + 1);
							// The name is the link text between the first '>' after the href and
							// the next '<'.
							name = toConv.substring(toConv.indexOf(">") + 1);
							name = name.substring(0, name.indexOf("<"));

							// Entries whose text contains Parent are not counted.
							if (name.indexOf("Parent") < 0) {
								len++;
								if (files != null) {
									urlOfFile = urlDomainPath + name;
									files[len] = new URL(urlOfFile);
								}
							}
							name += "\r\n";
						}
					}
				}
				} finally {
					in.close();
				}
				maxLen = len;
			}

		} catch (MalformedURLException e) {
			logger.error("!!! Bad URL string while parsing dir listing HTML - Files search");
		} catch (IOException e) {
			logger.error("!!!" + e.toString());
		}
		// On an I/O or URL error this is null, or only partly filled if the error came during the
		// second pass.
		return files;
	}

	/**
	 * Zwrocic liste podfolderow wskazanego URL
	 * @param url
	 * @return
	 */
	public static URL[] getDirURLsFromURL(URL url) {
		URL[] dirUrls = null;
		String name;
		String toConv;
		String path = url.getPath();
		String protocol = url.getProtocol();
		String host = url.getAuthority();
		String urlDomainPath = protocol + "://" + host + path;

		int maxLen = 0;

		// Two passes - first counts the entries,
		// second fills the array of dir URLs
		try {

			int len = 0;

			for (int k = 0; k < 2; k++) {
				BufferedReader in;
				in = new BufferedReader(new InputStreamReader(url.openStream()));
				try {

				String urlOfFile = "";
				String line;

				if (k == 1) {
					dirUrls = new URL[maxLen];
					len = -1;
				}

				// Go through Apache HTTP webstie dir list with filenames
				while ((line = in.readLine()) != null) {

					// Check for "DIR" string at first
					int pos = (line.indexOf("DIR"));
					// Any line containing DIR or dir is a candidate, before the href is looked
					// for.
					int pos2 = (line.indexOf("dir"));

					// If we have "DIR" (or "dir") - look for the
					// "href=" part (or "HREF=").
					if (pos >= 0 || pos2 >= 0) {
						pos = (line.indexOf("<a href="));
						if (pos < 0) {
							pos = (line.indexOf("<A HREF="));
						}

						// The name is the href value: 9 skips "<a href=" plus the opening quote,
						// and the end stops before the closing quote. Example: <a
						// href="sub/">sub/</a> gives toConv sub/">sub/</a> and name sub/.
						if (pos >= 0) {

							// should we omit such entry?
							boolean hasName = line.indexOf("Name") >= 0;
							boolean hasModified = line.indexOf("modified") >= 0;
							boolean hasOpisTxt = line.indexOf("opis.txt") >= 0;
							boolean hasOpisTxtCapital = line.indexOf("Opis.txt") >= 0;

							// if not website naginging line
							if (!hasName && !hasModified && !hasOpisTxt && !hasOpisTxtCapital) {
								// retrieving dirname from url
								toConv = line.substring(pos + 9); // 9 for
																	// getting
																	// after
				// "<a href=\""
				name = toConv.substring(0, toConv.indexOf(">") - 1);

				int index = name.indexOf("<");
			if (index >= 0) {
				name = name.substring(0, index);
			}

				if (line.indexOf("Parent") < 0) {
						len++;
						if (dirUrls != null) {
								urlOfFile = urlDomainPath + name; 
								dirUrls[len] = new URL(urlOfFile);
						}
					}

					name += "\r\n";

					}
				}
				}
			}
				} finally {
					in.close();
				}
			maxLen = len;
		}

	} catch (MalformedURLException e) {
		logger.error("!!! Bad URL string while parsing dir listing HTML - Sub dir search");
	} catch (IOException e) {
		// Unlike the file search, an I/O error here is logged only at debug level.
		logger.debug("!!!" + e.toString());
	}
	return dirUrls;
}

/**
 * Copy file
 *
 * @param src    - source file
 * @param dst    - destination file
 * @throws IOException
 */
public static void copyFile(String src, String dst) throws IOException {
	final int BUFFER_SIZE = 4096;
	File srcf = new File(src);
	File dstf = new File(dst);
	InputStream in = new FileInputStream(srcf);
	try {
	// An existing destination file is overwritten.
	OutputStream out = new FileOutputStream(dstf);
	try {

	// Transfer bytes from in to out
	byte[] buf = new byte[BUFFER_SIZE];
	int len;
	// read returns -1 only at end of stream.
	while ((len = in.read(buf)) >= 0) {
		out.write(buf, 0, len);
	}
	} finally {
	out.close();
	}
	} finally {
	in.close();
	}
}

/**
 * Deletes a file or a directory together with its contents.
 *
 * @param dir
 * @return true if the given file or directory itself was deleted
 */
public static boolean deleteFile(File dir) {
    File arrWolumenow[] = null;
    // Contents are deleted first because File.delete fails on a non-empty directory.
    if (dir.exists() && dir.isDirectory()) {
	arrWolumenow = dir.listFiles();
	for (int i = 0; i < arrWolumenow.length; i++) {

	    if(arrWolumenow[i].isDirectory()){
		    deleteFile(arrWolumenow[i]);
	    } else{
		    if (arrWolumenow[i].delete()) {
			logger.debug("Skasowano: " + arrWolumenow[i].getAbsolutePath());
			} else {
			logger.warn("NIE skasowano: " + arrWolumenow[i].getAbsolutePath());
		    }
	    }
	}
    }
    // Failures on children are only logged. The result covers this file or directory alone, so it
    // is false if any child remained.
    boolean result = dir.delete();
    if (result) {
	logger.debug("Skasowano: " + dir.getAbsolutePath());
	} else {
	logger.warn("NIE skasowano: " + dir.getAbsolutePath());
    }
    return result;
}
}
