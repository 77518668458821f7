/*
 * Stand-in for the vendor's spectroscopy analyzer program (analyzer.exe), which cannot be had.
 * Written from the project's caller (004 SpectroscopyAnalyzer): it takes the same arguments and
 * writes the same three files, computed plainly from the Spectroscopy Data (5600,0020) of the
 * input file. It does no spectral fitting.
 */
package standin.spectroscopy;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Usage: --input file.dcm --output_csv result.csv --output_fit plot.fit --output_txt info.txt
 * <p>
 * The data are complex points (real, imaginary) as 32-bit floats. The CSV lists the point count,
 * the peak point, its magnitude and the summed magnitude; the fit file holds "index magnitude"
 * per point; the text file describes the input.
 */
public class Analyzer {

	public static void main(String[] args) throws IOException {
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2)
			options.put(args[i], args[i + 1]);
		String input = options.get("--input");
		if (input == null || options.get("--output_csv") == null || options.get("--output_fit") == null
				|| options.get("--output_txt") == null) {
			System.err.println("usage: --input f --output_csv f --output_fit f --output_txt f");
			System.exit(2);
		}
		float[] data = readSpectroscopyData(Files.readAllBytes(new File(input).toPath()));
		if (data == null) {
			System.err.println("No Spectroscopy Data (5600,0020) in " + input);
			System.exit(1);
		}

		int points = data.length / 2;
		double[] magnitude = new double[points];
		int peak = 0;
		double area = 0;
		for (int i = 0; i < points; i++) {
			magnitude[i] = Math.hypot(data[2 * i], data[2 * i + 1]);
			area += magnitude[i];
			if (magnitude[i] > magnitude[peak])
				peak = i;
		}

		try (PrintWriter csv = new PrintWriter(options.get("--output_csv"), "UTF-8")) {
			csv.println("name,value");
			csv.println("points," + points);
			csv.println("peak_index," + peak);
			csv.println("peak_magnitude," + (points > 0 ? magnitude[peak] : 0));
			csv.println("area," + area);
		}
		try (PrintWriter fit = new PrintWriter(options.get("--output_fit"), "UTF-8")) {
			for (int i = 0; i < points; i++)
				fit.println(i + " " + magnitude[i]);
		}
		try (PrintWriter txt = new PrintWriter(options.get("--output_txt"), "UTF-8")) {
			txt.println("input: " + input);
			txt.println("complex points: " + points);
		}
	}

	/**
	 * Finds (5600,0020) in a little endian file, explicit VR (OF) or implicit, and reads its floats.
	 */
	static float[] readSpectroscopyData(byte[] file) {
		byte[] tag = { 0x00, 0x56, 0x20, 0x00 };
		for (int pos = 0; pos + 8 <= file.length; pos++) {
			if (file[pos] != tag[0] || file[pos + 1] != tag[1] || file[pos + 2] != tag[2] || file[pos + 3] != tag[3])
				continue;
			ByteBuffer bb = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
			int valuePos;
			long length;
			if (file[pos + 4] == 'O' && file[pos + 5] == 'F') {
				if (pos + 12 > file.length)
					return null;
				length = bb.getInt(pos + 8) & 0xFFFFFFFFL;
				valuePos = pos + 12;
			} else {
				length = bb.getInt(pos + 4) & 0xFFFFFFFFL;
				valuePos = pos + 8;
			}
			if (valuePos + length > file.length)
				return null;
			float[] values = new float[(int) (length / 4)];
			for (int i = 0; i < values.length; i++)
				values[i] = bb.getFloat(valuePos + 4 * i);
			return values;
		}
		return null;
	}

	/**
	 * Writes an executable launcher script at target (e.g. <dir>/spectroscopy/analyzer.exe) that
	 * runs this class with the current Java and the class path entry holding it.
	 */
	public static File writeLauncher(File target) throws IOException {
		String java = new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();
		String classPath;
		try {
			classPath = new File(Analyzer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
		} catch (Exception e) {
			throw new IOException("Cannot locate the stand-in's classes", e);
		}
		target.getParentFile().mkdirs();
		String script = "#!/bin/sh\nexec '" + java + "' -cp '" + classPath + "' " + Analyzer.class.getName() + " \"$@\"\n";
		Files.write(target.toPath(), script.getBytes(StandardCharsets.UTF_8));
		if (!target.setExecutable(true))
			throw new IOException("Cannot make " + target + " executable");
		return target;
	}
}
