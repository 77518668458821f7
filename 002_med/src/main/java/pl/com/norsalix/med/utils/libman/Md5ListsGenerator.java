/*
 * Command-line tool that writes one "name=value" line for each entry of a directory whose name
 * does not start with a dot. The value is the BigInteger from Md5.calculateMd5Sum, appended in
 * decimal; the tool then prints the count.
 */
package pl.com.norsalix.med.utils.libman;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;

import pl.com.norsalix.med.utils.Md5;

public class Md5ListsGenerator {
	public static void main(String[] args) throws NoSuchAlgorithmException, FileNotFoundException, IOException {

		if (args.length < 2) {
			System.out.println("Uzycie: katalogZBibliotekami plikDocelowyNaListeBibliotek");
			return;
		}
		File libDir = new File(args[0]);
		// This does not recurse, and the first argument must name an existing directory, because
		// listFiles returns null otherwise.
		File[] listFiles = libDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return !file.getName().startsWith(".");
			}
		});
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < listFiles.length; i++) {
			BigInteger md5 = Md5.calculateMd5Sum(listFiles[i]);
			sb.append(listFiles[i].getName()).append("=").append(md5).append("\n");

		}
		File listFile = new File(args[1]);
		// Creates any missing parent directories so the output can go to a new path.
		listFile.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(listFile);
		fos.write(sb.toString().getBytes());
		fos.close();
		System.out.println("Zapisano " + listFiles.length + " wpisow w " + listFile.getAbsolutePath());
	}

}
