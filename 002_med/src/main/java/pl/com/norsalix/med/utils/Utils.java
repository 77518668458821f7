/*
 * Static helpers shared across the application. They cover DICOM and display date formats, DICOM
 * transfer syntax UIDs, number and byte decoding, reflection-based merging and comparison of
 * config objects, directory walks, file copying, native library setup and image conversion. URL
 * walks start at createUrlFileList, which recurses through appendUrlFilesRecursively; each HTML
 * directory listing page is read twice by getDirURLsFromURL and getFilesFromURLDir, once to count
 * links and once to build URLs. copyResourcedDlls copies classpath libraries into java.io.tmpdir
 * through copyResourcedLibrary, copyFileToDir and copyStream, then registers that directory with
 * addDirToJavaLibraryPath. The formatters, dictionary and logger are static and shared by every
 * caller.
 */
package pl.com.norsalix.med.utils;

import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import pl.com.norsalix.med.utils.dicom.TransferSyntaxDictionary;

/**
 * 
 * System independent URL for dir comes from Apache folder listing
 * 
 * We are allowing pretty big dir structure - up to 20 nested dirs
 * 
 * 
 */

public class Utils {
	private static Logger logger = Logger.getLogger(Utils.class);

	/**
	 * The deprecated SimpleDateFormat and the Joda formatter below both use this pattern, so they
	 * read and write the same 14-digit year-to-second form.
	 */
	public static final String dicomDateTimePatternString = "yyyyMMddHHmmss"; 
	@Deprecated
	public static final SimpleDateFormat dicomDateTimeFormat = new SimpleDateFormat(dicomDateTimePatternString); 
	public static final DateTimeFormatter dicomDateTimePattern = DateTimeFormat.forPattern(dicomDateTimePatternString);
	
	public static final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
	
	/**
	 * SimpleDateFormat instances keep mutable state while parsing and formatting, so threads
	 * sharing these static instances must synchronize on their own; the Joda formatters here are
	 * immutable.
	 */
	public static final SimpleDateFormat dicomDateFormat = new SimpleDateFormat("yyyyMMdd");
	public static final SimpleDateFormat dicomTimeFormat = new SimpleDateFormat("HHmmss");
	public static final SimpleDateFormat dicomDateTimeMiliFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS"); 
	/**
	 * With a two-digit year, formatting keeps only the last two year digits, and parsing picks the
	 * century by SimpleDateFormat's window around the current date.
	 */
	public static final SimpleDateFormat dicomDateTimeSecFormat = new SimpleDateFormat("yyMMddHHmmss"); 
	
	public static final SimpleDateFormat chazonDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat chazonSingleMonthDateFormat = new SimpleDateFormat("yyyy-MM");
	public static final SimpleDateFormat chazonSingleYearDateFormat = new SimpleDateFormat("yyyy");
	/**
	 * The pattern has two spaces between the date and the time, so formatted output carries both
	 * spaces.
	 */
	public static final SimpleDateFormat chazonDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
	public static final SimpleDateFormat chazonTimeFormat = new SimpleDateFormat("HH:mm");
	public static final SimpleDateFormat chazonSingleHourTimeFormat = new SimpleDateFormat("HH");
	
	
	public static final SimpleDateFormat roboClickDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd(HH:mm)");
	
	public static TransferSyntaxDictionary transferSyntaxDictionary = new TransferSyntaxDictionary();
	
	/**
	 * Holds only constants, which callers read as Utils.TransferSyntaxes.X without any instance;
	 * Default holds the same UID string as ImplicitVRLittleEndian.
	 */
	public class TransferSyntaxes {
		public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
		public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
		public static final String ExplicitVRBigEndian = "1.2.840.10008.1.2.2"; //Exp. VR Big Endian (Retired) Uncommon; valid DICOM, encoding commonly mistaken for Big Endian
		public static final String Default = "1.2.840.10008.1.2";
		public static final String DeflatedExplicitVRLittleEndian = "1.2.840.10008.1.2.1.99"; // Expl. VR Little Endian (Deflated)
				
		// JPEG Baseline (Process 1): Default Transfer Syntax for Lossy JPEG 8 Bit Image Compression
		public static final String JPEGBaseline = "1.2.840.10008.1.2.4.50";
		
		// JPEG Extended (Process 2 & 4): Default Transfer Syntax for Lossy JPEG 12 Bit Image Compression (Process 4 only)
		public static final String JPEGExtended = "1.2.840.10008.1.2.4.51";
		
		//JPEG Lossless, Non-Hierarchical (Process 14): Default Transfer Syntax for Lossless JPEG Image Compression
		public static final String JPEGLossless = "1.2.840.10008.1.2.4.57";
		
		//JPEG Lossless, Non-Hierarchical, First-Order Prediction (Process 14 [Selection Value 1]): Default Transfer Syntax for Lossless JPEG Image Compression
		public static final String JPEGLosslessSV1 = "1.2.840.10008.1.2.4.70";
		
		//JPEG-LS Lossless Image Compression
		public static final String JPEGLS = "1.2.840.10008.1.2.4.80";
		
		//JPEG-LS Lossy (Near-Lossless) Image Compression
		public static final String JPEGNLS = "1.2.840.10008.1.2.4.81";
		
		//JPEG 2000 Lossless Image Compression
		public static final String JPEG2000Lossless = "1.2.840.10008.1.2.4.90";
		
		//JPEG 2000 Image Compression (Lossless or Lossy)
		public static final String JPEG2000 = "1.2.840.10008.1.2.4.91";
		
		//MPEG2 Main Profile * Main Level
		public static final String MPEG2MPML = "1.2.840.10008.1.2.4.100";
		
		public static final String RunLength = "1.2.840.10008.1.2.5"; //RLE Lossless
		
		
		//Bzip2 Least significant byte first (little endian) - explicit VR: transfer syntax that allows for the compression of large datasets and fast data access at the same time
		public static final String PixelMedBzip2ExplicitVRLittleEndian = "1.3.6.1.4.1.5962.300.1";
		
		//Encapsulated RLE-Bzip2 Least significant byte first (little endian) - explicit VR: stores pixel data as RLE, DICOM metadata as BZip2
		public static final String PixelMedEncapsulatedRawLittleEndian = "1.3.6.1.4.1.5962.300.2";
		
		//Print - Basic Film Session SOP Class, a dummy class to be used as classUID storing image polarity
		public static final String BasicFilmSessionSOPClass = "1.2.840.10008.5.1.1.1";
	}
	
	/**
	 * Serves as the default depth for createFilesList and as the fixed limit for URL directory
	 * walks.
	 */
	private static int MAXDIRDEPTH = 20;
	
	public static final int B = 1;
	public static final int KB = B * 1024; 	// or 1L << 10 // shift left
	public static final int MB = KB * 1024;  // 1L << 20
	
	/**
	 * Only ASCII digits count, so extractNumber never treats other Unicode digits as part of a
	 * number.
	 */
	public static final boolean isNumeric(char c) {
		if (c >= '0' && c <= '9') return true;
	    return false;
		
	}
	
	/**
	 * Get number from string, (- left sign) (, = .) (only first number from string)
	 * '-2,3' = -2.3
	 * '-2.2.2' = -2.2 
	 * 
	 * @param string
	 * @param decimalSeparator
	 * @return extracted number or 0 when no number was found
	 */	
	public static double extractNumber(String string, char decimalSeparator) {
		double value;
		
		// A zero separator skips normalization and leaves dots and commas as they are; otherwise
		// both '.' and ',' become the separator, so "-2,3" with '.' becomes "-2.3".
		if (decimalSeparator != 0) {
			string = string.replace('.', decimalSeparator).replace(',', decimalSeparator);	
		}
	
		char[] cString = string.toCharArray();
		
		// first stops at the first digit, or at the array length when there is none.
		int first = 0;
		for (first = 0; first < cString.length; first++) {
			if (isNumeric(cString[first])) break;
		}
			
		int last = first;
		boolean decimal = false;
		// The scan runs from the first digit and lets exactly one separator through; a second
		// separator or any other character ends the number. For "-2.2.2", first is 1 and last
		// stops at 4, the second dot.
		for (last = first; last < cString.length; last++) {
			if (!isNumeric(cString[last])) {
				if (!decimal && equalsCharAtPos(cString, last, decimalSeparator)) {
					decimal = true;
				} else { 
					break;
				}
			}
		}
		
		int sign = 1;
		// Only a minus sign directly before the first digit counts, so "- 5" yields 5 and "-5"
		// yields -5; when first is 0, the position -1 is out of range and simply gives false.
		if (!equalsCharAtPos(cString, first - 1, '-')) {
			sign = 1;
		} else {
			sign = -1;
		}
		
		// With no digits, first equals the length and so does last, and the result is 0. For
		// "-2.3", the substring from 1 to 4 is "2.3", and the result is -2.3.
		if (first < last) {
			// Double.valueOf understands only '.' as the decimal separator
			value = Double.valueOf(string.substring(first, last).replace(decimalSeparator, '.')) * sign;
		} else {
			value = 0d;
		}
			
		
		return value;
		
	}
	
	/**
	 * Out-of-range positions, including -1, return false instead of throwing, so callers can probe
	 * neighbours of the first or last character.
	 */
	public static final boolean equalsCharAtPos(char[] cString, int position, char character) {
		if (position >= 0 && position < cString.length) {
			if (cString[position] == character) return true;
		}
		
		return false;
		
	}
	
	/**
	 * Passes '.', so both '.' and ',' in the input are read as decimal points.
	 */
	public static double extractNumber(String string) {
		return extractNumber(string, '.');
	}
	
	/**
	 *@param bytes - bytes to check for not printable chars
	 *@return true when there are zero bytes in array
	 */

	public static boolean containsNotPrintableChars(byte[] bytes) {
		// Only a zero byte counts; tabs, other control characters and negative byte values do not
		// make this return true.
		for (byte b : bytes) {
			if (b == 0) return true;
		}	

		return false;
	}
	
	/**
	 * Calculate MD5 sum and then maps every byte of it to a char
	 * 
	 * @param text - IN text
	 * @param modulus - IN modulus
	 * @param offset - IN offset for chars 
	 * @return ASCII text
	 * @throws NoSuchAlgorithmException 
	 */
	public static String anonymize(String text, int modulus, int offset) throws NoSuchAlgorithmException {
		// Null or empty input returns null. The text is trimmed before hashing, so leading and
		// trailing spaces do not change the result.
		if (text == null || text.length() <= 0) return null;
		byte[] digest = Md5.calculateMd5Sum(text.trim());
		
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Each digest byte becomes one char: Math.abs maps it to 0..128, the modulus bounds it
			// and offset shifts it. With modulus 26 and offset 'a', byte -30 gives 30 % 26 = 4, so
			// 'e'. A modulus of 0 throws ArithmeticException.
			sb.append((char)((Math.abs(b) % modulus) + offset));
		}

		return sb.toString();
	}
	
	/**
	 * Uzupelnia wartosci nullowe w 'obj' wartosciami z 'defaultConfig'
	 * Dla parametrow ktore maja dzieci wywoluje funkcje rekurencyjnie 
	 * Kazdy element klasy ma getter/setter 
	 * 
	 * @param obj: object to update
	 * @param defaultConfig: object with default values
	 * @param recursion: get into element's children
	 * @return ile elementow zostalo skopiowane
	 */
	public static int copyMissingElementsFromNewToOld(Object obj, Object defaultConfig, boolean recursion) { 
		// Counts the setters actually invoked, including those made in nested calls.
		int updatedElements = 0;

		try {
			if (obj == null || defaultConfig == null) return 0;
			// Strings and Integers have no getters worth copying, so recursion stops at them.
			if (obj instanceof String) return 0;
			if (obj instanceof Integer) return 0;

			// For lists, the first element of the default list serves as the template for every
			// element of obj. Elements are not matched by index and none are added. A default that
			// is not an ArrayList throws ClassCastException, and the outer catch returns the count
			// so far.
			if (obj instanceof ArrayList<?>) {
				ArrayList objAl = (ArrayList) obj;
				ArrayList defaultConfigAl = (ArrayList) defaultConfig;

				if (defaultConfigAl.size() == 0) return 0;
				Object defaultConfigAlTemplate = defaultConfigAl.get(0);

				for (int i = 0; i < objAl.size(); i++) {
					Object objChild = objAl.get(i);
					updatedElements += copyMissingElementsFromNewToOld(objChild, defaultConfigAlTemplate, recursion);
				}

				return updatedElements;
			}

			Object[] methodParams = null;
			// Only methods declared directly on the default's class are scanned, so inherited
			// getters are ignored. Each getter is also invoked on obj; if obj is not an instance
			// of the declaring class, invoke throws and the inner catch moves on to the next
			// getter.
			for (Method method : defaultConfig.getClass().getDeclaredMethods()) {
				if (method.getName().startsWith("get")) {
					try {
						// pobieramy element z default config
						Object defaultValue = method.invoke(defaultConfig, methodParams); 

						if (defaultValue != null) {
							// sprawdz, czy trzeba updateowac
							Object objValue = method.invoke(obj, methodParams);
							if (objValue == null) {
								// zapisz nowa wartosc
								String methodName = method.getName().substring(3);
								String setterMethodName = "set" + methodName;
								
								// The setter must take exactly the runtime class of the default
								// value. A setter declared for a supertype or a primitive is not
								// found, getDeclaredMethod throws NoSuchMethodException, and the
								// inner catch logs it, leaving the field null.
								Method setterMethod = obj.getClass().getDeclaredMethod(setterMethodName, defaultValue.getClass());
								if (setterMethod != null) {
									// modyfikujemy tylko jak znajdziemy method ktora sa domyslne parametry
									setterMethod.invoke(obj, defaultValue);
									logger.debug("Updated config for field: " + methodName);
									updatedElements++;
								}
							} else {
								// rekurencja
								if (recursion) {
									// Existing non-null values are never overwritten; they are
									// only merged into further when recursion is set.
									updatedElements += copyMissingElementsFromNewToOld(objValue, defaultValue, recursion);
								}
							}
						}
					} catch (Exception e) {
						// A failure on one getter is logged, and the loop continues with the
						// remaining getters.
						logger.warn("Unable to update default value for object '" + obj.getClass() + "' in method '" + method.toString() + "'" + ": " + e.toString());						
					}
				}
			}
		} catch (Exception e) {
			logger.warn("General problem with copyMissingElementsFromNewToOld: " + e.toString());
			return updatedElements;
		}

		return updatedElements;
	}

	public static boolean equalsByReflection(Object obj1, Object obj2, boolean ignoreCaseStrings) {
		// Counts the getters compared; when there are none, the objects' own equals decides at the
		// end.
		int checkedGetMethods = 0;

		try {
			if (obj1 == null && obj2 == null) {
				return true;
			}

			if (obj1 == null || obj2 == null) {
				return false;
			}

			// Checks run from cheapest to most structural: equals, then exact class, then
			// type-specific rules, then getters.
			if (obj1.equals(obj2)) {
				return true;
			}

			// An exact class match is required, so a subclass instance never matches its parent
			// here unless equals already said so.
			if (!obj1.getClass().equals(obj2.getClass())) {
				return false;
			}

			if (obj1 instanceof Enum) {
				return obj2.equals(obj1);
			}

			if (obj1 instanceof Integer) {
				return obj1.equals(obj2);
			}

			// ignoreCaseStrings is passed down through lists and getters, so it applies to strings
			// at any depth.
			if (obj1 instanceof String) {
				if (ignoreCaseStrings) {
					return ((String)obj1).equalsIgnoreCase((String)obj2);
				} else {
					return obj1.equals(obj2);	
				}
			}

			// Lists must have the same size and equal elements in the same order.
			if (obj1 instanceof ArrayList<?>) {
				ArrayList obj1Al = (ArrayList) obj1;
				ArrayList obj2Al = (ArrayList) obj2;

				if (obj2Al.size() != obj1Al.size()) {
					return false; 
				}

				if (obj2Al.size() == 0) {
					return true;
				}

				for (int i = 0; i < obj1Al.size(); i++) {
					Object obj1Child = obj1Al.get(i);
					Object obj2Child = obj2Al.get(i);

					if (!equalsByReflection(obj1Child, obj2Child, ignoreCaseStrings)) {
						return false; 
					}
				}
				return true;
			}

			Object[] methodParams = null;
			// Getters declared on obj2's class are invoked on both objects, which share that class
			// by now. The first differing value, or any exception, makes the result false.
			for (Method method : obj2.getClass().getDeclaredMethods()) {
				if (method.getName().startsWith("get")) {
					try {
						checkedGetMethods++;

						Object obj2MembeValue = method.invoke(obj2, methodParams);
						Object obj1MembeValue = method.invoke(obj1, methodParams);

						if (!equalsByReflection(obj2MembeValue, obj1MembeValue, ignoreCaseStrings)) {
							logger.debug("Objects not equals at getter: " + method.getName() + " (" + obj2MembeValue + "!=" + obj1MembeValue + ")");
							return false;
						}
					} catch (Exception e) {
						logger.warn("Unable to verify equals for object '" + obj1.getClass() + "' in method '" + method.toString() + "'" + ": " + e.toString());
						return false;
					}
				}
			}

			// Without getters there is nothing to compare field by field, so equals decides.
			if (checkedGetMethods > 0) {
				return true;
			} else {
				boolean ret = obj2.equals(obj1);
				if (!ret) logger.debug("Objects not equals:" + obj2 + " != " + obj1);
				return ret;
			}		
		} catch (Exception e) {
			logger.warn("General problem with copyMissingElementsFromNewToOld (assuming objects not equals): " + e.toString());
			return false;
		}
	}
	
	/**
	 * Passes MAXDIRDEPTH, 20, as the depth limit.
	 */
	public static Vector<File> createFilesList(File[] file, boolean recursive) {
		return createFilesList(file, recursive, MAXDIRDEPTH);
	}

	public static Vector<File> createFilesList(File[] file, boolean recursive, int maxRecursionDepth) {
		long t1, t2;
		Vector<File> fileList = new Vector<File>();

		t1 = System.currentTimeMillis();

		// The timing covers only the walk, and the info log reports the file count and the elapsed
		// milliseconds.
		appendFiles(file, fileList, maxRecursionDepth, recursive);

		t2 = System.currentTimeMillis();
		logger.info("Lista " + fileList.size() + " plikow przygotowana w " + (t2 - t1) + "ms");

		return fileList;
	}

	public static Vector<URL> createUrlFileList (URL[] url) {
		int depthCounter = 0;
		Vector<URL> urlFileList = new Vector<URL>();
		// The walk starts at depth 0, and subdirectories are followed while the depth stays below
		// MAXDIRDEPTH.
		appendUrlFilesRecursively(url, urlFileList, depthCounter);

		return urlFileList;
	}

	private static void appendUrlFilesRecursively(URL[] url, Vector<URL> urlFileList, int depthCounter) {
		// For each URL, subdirectories are walked before its own files are added, so files from
		// deeper levels come first in the list. Each listing page is fetched up to four times:
		// twice for directories and twice for files.
		for (URL urlArrayElement : url) {								
			// recursive
			if (depthCounter < MAXDIRDEPTH) {
				URL[] urlDirs = getDirURLsFromURL(urlArrayElement);
				appendUrlFilesRecursively(urlDirs, urlFileList, depthCounter + 1);
			}

			URL[] urlFiles = getFilesFromURLDir(urlArrayElement);
			for (URL urlFileNode : urlFiles) {
				urlFileList.add(urlFileNode);
			}
		}
	}

	/*
	 * pobiera liste katalogow z katalogu na stronie servera Apache podanego w URL url
	 */
	public static URL[] getDirURLsFromURL(URL url) {
		URL[] urls = null;
		
		String path = url.getPath();
		String scheme = url.getProtocol();
		String host = url.getAuthority();
		
		// The base keeps protocol, host with its port, and path, so the listing URL must end with
		// '/' for the relative names to join into valid URLs.
		String urlPathSoFar = scheme + "://" + host + path;
		
		int count = 0;
		int i = 0;
		
		BufferedReader openReader = null;
		try {
			// Step 0 only counts matching links in i; step 1 allocates an array of that size and
			// fills it. Both reads must return the same listing for the indexes to fit the array.
			for (int step = 0; step < 2; step++) {
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

				String response = "";
				String currentFile = "";

				if (step == 1) {
					urls = new URL[count];
					i = -1;
				}
				
				openReader = in;
				while ((response = in.readLine()) != null) {

					//get sub folders links
					int dir1 = response.indexOf("DIR");
					int dir2 = response.indexOf("dir");

					// A line containing "DIR" or "dir" anywhere is treated as a directory row;
					// header rows, description files and parent links are filtered out below.
					if (dir1 >= 0 || dir2 >= 0) {
						int inputLinePos = response.indexOf("<a href=");
						if (inputLinePos < 0) inputLinePos = response.indexOf("<A HREF=");
						
						if (inputLinePos >= 0) {
							if (response.indexOf("Name") >= 0) continue;
							if (response.indexOf("modified") >= 0) continue;							
							if (response.indexOf("opis.txt") >= 0) continue;
							if (response.indexOf("Opis.txt") >= 0) continue;

							currentFile = response.substring(inputLinePos + 9);
							// The previous line skipped the 8 characters of "<a href=" plus the
							// opening quote; this one cuts one character before the first '>' to
							// drop the closing quote. For <a href="sub/">sub/</a>, the result is
							// "sub/".
							currentFile = currentFile.substring(0, currentFile.indexOf(">") - 1);
							
							int cutPos = currentFile.indexOf("<");
							if (cutPos >= 0) currentFile = currentFile.substring(0,cutPos);
							String linkText = response.substring(response.indexOf(">", inputLinePos) + 1);
							if (linkText.indexOf("<") >= 0) linkText = linkText.substring(0, linkText.indexOf("<"));
							// A parent-directory link is recognised by the word Parent in either
							// the href or the link text.
							if (currentFile.indexOf("Parent") >= 0 || linkText.indexOf("Parent") >= 0) continue;
							i++;

							if (urls != null) {
								// The href is appended to the page's own URL, so it only forms a
								// valid child URL when the listing URL ends with '/'.
								currentFile = urlPathSoFar + currentFile;
								urls[i] = new URL(currentFile);
							}
							
							currentFile = currentFile + "\r\n";
						}
					}
				}

				in.close();
				// After step 0, i equals the number of links because it started at 0; step 1
				// restarts at -1, so the first increment lands on index 0.
				count = i;
			}			
		} catch (MalformedURLException e) {
			// A malformed link here, or a read error below, replaces the whole result with an
			// empty array rather than a partial list.
			logger.error("!!! Bad URL string while parsing dir listing HTML - Sub dir search");
			urls = new URL[0];
		} catch (IOException e) {
			logger.debug("!!!" + e.toString());
			urls = new URL[0];
		} finally {
			// Closes the most recently opened reader. On the normal path it is already closed, and
			// a second close on a BufferedReader has no effect.
			closeQuietly(openReader);
		}

		
		return urls;
	}

	/*
	 * pobieramy liste plikow z katlogu na stronie servera Apache
	 */
	public static URL[] getFilesFromURLDir(URL url) {
		
		URL[] urls = null;

		String path = url.getPath();
		String scheme = url.getProtocol();
		String host = url.getAuthority();
		
		String urlPathSoFar = scheme + "://" + host + path;
		
		int count = 0;
		int i = 0;
		BufferedReader openReader = null;
		try {
			for (int step = 0; step < 2; step++) {			

				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

				String response = "";
				String currentFile = "";

				if (step == 1) {
					urls = new URL[count];
					i = -1;
				}

				openReader = in;
				while ((response = in.readLine()) != null) {

					// Any line with a link is a candidate; rows containing DIR are skipped just
					// below, so only file rows are collected.
					int inputLinePos = response.indexOf("<a href=");
					if (inputLinePos < 0) inputLinePos = response.indexOf("<A HREF=");							

					if (inputLinePos >= 0) {
						if (response.indexOf("Name") >= 0) continue;
						if (response.indexOf("modified") >= 0) continue;
						if (response.indexOf("opis.txt") >= 0) continue;
						if (response.indexOf("Opis.txt") >= 0) continue;

						//get sub folders links
						int dir1 = response.indexOf("DIR");
						if (dir1 >= 0) continue; // this not a file, next

						inputLinePos = response.indexOf("<A HREF=");
						if (inputLinePos < 0) inputLinePos = response.indexOf("<a href=");
						if (inputLinePos >= 0) {
							// found file -- now remove <a> tags etc...
							currentFile = response.substring(inputLinePos + 1);
							// Unlike the directory variant, the name comes from the link text
							// between '>' and the next '<', not from the href. For <a
							// href="x.dcm">x.dcm</a>, the result is "x.dcm".
							currentFile = currentFile.substring(currentFile.indexOf(">") + 1);
							currentFile = currentFile.substring(0,currentFile.indexOf("<"));
							
							if (currentFile.indexOf("Parent") >= 0) continue;
							
							i++;

							if (urls != null) {
								// The same join rule applies as for subdirectories: the listing
								// URL needs a trailing '/'.
								currentFile = urlPathSoFar + currentFile;
								urls[i] = new URL(currentFile);
							}

							currentFile = currentFile + "\r\n";
						}
					}
				}

				in.close();
				count = i;
			}			
		} catch (MalformedURLException e) {
			logger.error("!!! Bad URL string while parsing dir listing HTML - Files search");
			urls = new URL[0];
		} catch (IOException e) {
			logger.error("!!!" + e.toString());
			urls = new URL[0];
		} finally {
			closeQuietly(openReader);
		}


		return urls;
	}
	
	private static void appendFiles(File[] file, Vector<File> inputFileList, int maxRecursionDepth, boolean recursive) {
		// Sorts the caller's array in place, so entries at each level are added in File's natural
		// path order.
		Arrays.sort(file);

		// A directory is descended only while depth remains and recursion is on; otherwise it is
		// dropped and never added to the list. With depth 1, files directly inside the given
		// directories are listed, but directories nested in them are skipped.
		for (File node : file) {
			// recursive
			if (node.isDirectory() && maxRecursionDepth > 0 && recursive) { 
				File[] children = node.listFiles();
				// listFiles returns null for unreadable directories or I/O errors, and such
				// directories are skipped without a log entry.
				if (children != null) appendFiles(children, inputFileList, maxRecursionDepth - 1, recursive);
			} else if (node.isFile()){
				inputFileList.add(node);
			}
		}
	}

	private static void closeQuietly(BufferedReader reader) {
		if (reader == null) return;
		try {
			reader.close();
		} catch (IOException e) {
			logger.debug("!!!" + e.toString());
		}
	}

	public static void copyFile(String srFile, String dtFile) throws IOException {
		int bufSize = 4096;

		File f1 = new File(srFile);
		File f2 = new File(dtFile);
		
		// The input opens before the try, so a missing source throws before the destination is
		// created. After that, both streams are closed even if copying fails, output first. An
		// existing destination file is overwritten.
		InputStream inputStream = new FileInputStream(f1);
		OutputStream outputStream = null;
		try {
		outputStream = new FileOutputStream(f2);
		
		byte[] buf = new byte[bufSize];
		int len;
		
		while ((len = inputStream.read(buf)) >= 0) {
			outputStream.write(buf,0,len);
		}
		
		} finally {
			try {
				if (outputStream != null) outputStream.close();
			} finally {
				inputStream.close();
			}
		}
	}

	public static void copyResourcedDlls() {
		copyResourcedDlls("resources/dlls");
	}

	public static void copyResourcedDlls(String dllsDirectory) {
		String tmpDirectory = null;
		
		// Ensures the folder and the file names below join with a single slash.
		if (!dllsDirectory.endsWith("/")) {
			dllsDirectory = dllsDirectory.concat("/");
		}
		
		try {
			tmpDirectory = getAppTemporaryDirectory();

			if (tmpDirectory == null || tmpDirectory.length() == 0) {
				logger.warn("Empty 'java.io.tmpdir' - resourced dlls may not be loaded correctly.");
			}

			// Both library files are attempted on every platform. A missing one is only logged
			// inside copyResourcedLibrary, so the other is still copied and the path is still
			// extended.
			copyResourcedLibrary(dllsDirectory + "clib_jiio.dll", tmpDirectory);
			copyResourcedLibrary(dllsDirectory + "libclib_jiio.so", tmpDirectory);

			// Runs even when the copies failed and registers the same tmpdir.
			addDirToJavaLibraryPath(tmpDirectory);
			
			if (logger.isDebugEnabled()) logger.debug("java.library.path: " + System.getProperty("java.library.path"));
			
		} catch (Exception e) {
			logger.warn("Exception when copying resources dlls to '" + tmpDirectory + "' (java.io.tmpdir) directory:\n\t" + e.toString());
		}
	}

	public static String getAppTemporaryDirectory() {
		return System.getProperty("java.io.tmpdir");
	}

	public static void copyResourcedLibrary(String resourceName, String destDir) throws IOException, URISyntaxException {
		String origLibraryFile = resourceName;

		// origLibraryFile holds the resource name until copyFileToDir returns the bare file name,
		// so the warning names the resource if the copy fails earlier. Failures are logged here,
		// not thrown.
		try {
			Utils.class.getClassLoader().getResource("");
			URL inURL = Utils.class.getClassLoader().getResource(resourceName);

			if (inURL == null) {
				throw new IOException("Resource not found: " + resourceName);	
			}

			origLibraryFile = copyFileToDir(inURL, destDir);
		} catch (Exception e) {
			logger.warn("Unable to copy dll: " + origLibraryFile + " to " + destDir + "\n\t" +  e.toString());
		}
	}

	public static String copyFileToDir(URL inURL, String destDir) throws IOException, FileNotFoundException {
		InputStream inStream = inURL.openStream();
		String fullInputFileName = inURL.toString();
		// The file name is whatever follows the last '/' of the resource URL, so any folder
		// structure is flattened into destDir.
		String fileName = fullInputFileName.substring(fullInputFileName.lastIndexOf((int)'/') + 1);
		
		File fileInfo = new File(destDir + "/" + fileName);
		
		// An existing file is kept and its name returned without comparing contents; available()
		// gives only an estimate of the source size. Only files copied in this run are marked
		// deleteOnExit.
		if (fileInfo.exists()) {
			// check if file is different! -- hard task...
			logger.info("File " + fileName + " arleady exists, size " + fileInfo.length() + " source file size " + inStream.available());
			inStream.close();
			
			return fileName;
		}

		if (logger.isInfoEnabled()) logger.info("Copy " + inURL + " to " + fileInfo);
		copyStream(inStream, new FileOutputStream(fileInfo));
		
		fileInfo.deleteOnExit();
		return fileName;
	}

	public static void copyStream(InputStream inStream, OutputStream outStream) throws IOException {
		// A null input returns before either stream is touched. Otherwise this method closes both
		// streams, so callers must not reuse them.
		if (inStream == null) return;
		
		int bufSize = 4096;
		byte[] buf = new byte[bufSize];
		int len;
		
		try {
			while ((len = inStream.read(buf)) >= 0) {
				outStream.write(buf,0,len);
			}
		
		} finally {
			try {
				outStream.close();
			} finally {
				inStream.close();
			}
		}
	}

	public static void addDirToJavaLibraryPath2(String directory) throws IOException {
		String sysPathName = "java.library.path";
		String oldLibPath = System.getProperty(sysPathName);
		
		// The contains test matches any substring of the current path string; a match leaves the
		// property unchanged.
		if (!oldLibPath.contains(directory)) {
			System.setProperty(sysPathName, oldLibPath + File.pathSeparator + directory);
		}
	}
	
	public static void addDirToJavaLibraryPath(String directory) throws IOException {
		try {
			// ClassLoader reads native library search paths from its private static usr_paths
			// field, which is filled from java.library.path. Changing the property alone does not
			// reach that array, so this method edits the array directly.
			Field field = ClassLoader.class.getDeclaredField("usr_paths");
			field.setAccessible(true);
			
			String[] libPaths = (String[])field.get(null);
			
			for (String i : libPaths) {
				// Uses an exact string match; a directory already present returns early without
				// touching the system property either.
				if (directory.equals(i)) {
					return; //directory already exists on PATH
				}
			}
			
			// Builds an array one element longer and sets it in place of the old one, so existing
			// entries keep their earlier search order.
			String[] tmp = new String[libPaths.length + 1];
			System.arraycopy(libPaths, 0, tmp, 0, libPaths.length);
			tmp[libPaths.length] = directory;
			
			field.set(null,tmp);
			
			if (logger.isDebugEnabled()) logger.debug("usr_paths after adding directory: " + Arrays.toString((String[])field.get(null)));			

			addDirToJavaLibraryPath2(directory);
			
			logger.info(directory + " added to Java Library Path and usr_paths");
			
		} catch (IllegalAccessException e) {
			// Reflection failures are rethrown as IOException, which copyResourcedDlls catches and
			// logs.
			throw new IOException("Failed to get permissions to set library path");
		} catch (NoSuchFieldException e) {
			throw new IOException("Failed to get field handle to set library path");
		}
	}
	
    public static BufferedImage toBufferedImage(Image image) {
        // An image that is already a BufferedImage is returned as it is, not copied.
        if (image instanceof BufferedImage) {
          return (BufferedImage) image;
        }
    
        //    This code ensures that all the pixels in the image are loaded
        image = new ImageIcon(image).getImage();
    
        //    Transparency is not detected; the image is treated as opaque
        boolean hasAlpha = false; 
    
        //    Create a buffered image that does not support transparency
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        BufferedImage bimage = null;
        try {
                // The default screen configuration yields an image in a layout compatible with the
                // display. In a headless environment the call throws HeadlessException, and bimage
                // stays null.
                bimage = ge.getDefaultScreenDevice().getDefaultConfiguration().
                createCompatibleImage(image.getWidth(null), image.getHeight(null),
                    hasAlpha ? Transparency.BITMASK : Transparency.OPAQUE);
        } catch (HeadlessException e) {
                // no screen available - fall back to a plain buffered image below
        }
    
        if (bimage == null) {
          //    Create a buffered image using the default color model
          int type = BufferedImage.TYPE_INT_RGB;
          if (hasAlpha) {
                type = BufferedImage.TYPE_INT_ARGB;
          }
          // The fallback is TYPE_INT_RGB because hasAlpha is false; new pixels start at zero, so
          // transparent source pixels end up black.
          bimage = new BufferedImage(image.getWidth(null) , image.getHeight(null), type);
        }
    
        //    Copy image to buffered image
        Graphics g = bimage.createGraphics();
        //    Paint the image onto the buffered image
        g.drawImage(image, 0, 0, null);
        g.dispose();
    
        return bimage;
   }

	public static Charset createAndTestCharset(String strCharset) throws Exception {
		// Null or empty names fail with IOException before lookup. Charset.forName throws
		// IllegalCharsetNameException or UnsupportedCharsetException for bad names, and these
		// propagate to the caller.
		if (strCharset == null || strCharset.length() == 0) {
			throw new IOException("Charset element not found");
		}		

		Charset charset = Charset.forName(strCharset);
		if (charset == null) {
			throw new IOException("cant find charset for name: " + strCharset);
		}

		try {
			// Round-trips "abc" through the charset and rejects it if the decoded text differs.
			// The NoSuchMethodError catch covers runtimes lacking the Charset overloads of
			// getBytes and the String constructor.
			String testString = "abc";
			byte[] test = testString.getBytes(charset);

			String back = new String(test, charset);
			if (testString.equals(back) == false) {
				throw new Exception("test string conversion gave different result");
			}
		} catch(java.lang.NoSuchMethodError e)  {
			throw new IOException("invalid java version (needed at least 1.6)");
		}

		return charset;
	}

	public static String convertToHumanReadableFormat(long bytes) {
		return convertToHumanReadableFormat(bytes, 1);
	}
	
	public static String convertToHumanReadableFormat(long bytes, int precission) {
		// A negative precision is clamped to 0 decimal digits.
		if (precission < 0) {
			precission = 0;
		}
		
		String text;
		
		// Binary units apply: 500 gives "500B", 1536 with precision 1 gives "1.5KB", and 3145728
		// gives "3.0MB"; anything from 1 MB upward stays in MB. String.format uses the default
		// locale, so the decimal mark may be a comma.
		if (bytes < KB) {
			text = "" + bytes + "B";
		} else if (bytes < MB) {
			text = String.format("%." + precission + "fKB", (float)bytes / KB);
		} else {
			text = String.format("%." + precission + "fMB", (float)bytes / MB);			
		} 		
		
		return text;
	}
	
	public static String getKeyHttp(String key, int index) {
		// ("file", 3) gives "file3".
		return key + index;
	}
	
	public static int[] bytes2Ints(byte[] bytes) {
		// The input length must be a multiple of 4; otherwise the last partial group reads past
		// the array end and throws ArrayIndexOutOfBoundsException.
		int[] ret = new int[bytes.length / 4];
		int value;
		ByteBuffer bb;
		
		for(int i = 0; i < bytes.length; i+=4) {
			bb = ByteBuffer.allocate(4);
			// Bytes are read little-endian, so {1, 0, 0, 0} gives 1 and {0, 1, 0, 0} gives 256.
			bb.order(ByteOrder.LITTLE_ENDIAN);
		    bb.put(bytes[i]);
		    bb.put(bytes[i + 1]);
		    bb.put(bytes[i + 2]);
		    bb.put(bytes[i + 3]);
		    
		    value = bb.getInt(0);
		    ret[i / 4] = value;
		}
		
		return ret;
	}
	
	public static short[] bytes2Shorts(byte[] bytes) {
		// The same rule applies to pairs: an odd length throws, and {0x34, 0x12} gives 0x1234.
		short[] ret = new short[bytes.length / 2];
		short value;
		ByteBuffer bb;
		
		for(int i = 0; i < bytes.length; i+=2) {
			bb = ByteBuffer.allocate(2);
			bb.order(ByteOrder.LITTLE_ENDIAN);
		    bb.put(bytes[i]);
		    bb.put(bytes[i + 1]);
		    
		    value = bb.getShort(0);
		    ret[i / 2] = value;
		}
		
		return ret;
	}
	
	/**
	 * Decimal String (DS) values, at most 16 characters each and separated by backslashes:
	 * "0.004\1.5" gives {0.004, 1.5}.
	 */
	public static double[] bytes2Decimal16(byte[] bytes) {
		// Decoded as ASCII and trimmed, so padding spaces around the whole value are dropped;
		// blank input returns an empty array.
		String text = new String(bytes, java.nio.charset.StandardCharsets.US_ASCII).trim();
		if (text.isEmpty())
			return new double[0];
		// The regex "\\\\" matches one literal backslash, the separator between values. Each part
		// is trimmed and parsed, and a non-numeric part throws NumberFormatException.
		String[] values = text.split("\\\\");
		double[] ret = new double[values.length];
		
		for(int i = 0; i < values.length; i++) {
		    ret[i] = Double.parseDouble(values[i].trim());
		}
		
		return ret;
	}	
}
