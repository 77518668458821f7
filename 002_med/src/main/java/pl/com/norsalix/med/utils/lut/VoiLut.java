/*
 * Holds a VOI lookup table whose data becomes short entries read as unsigned, with an offset taken
 * from the descriptor. LookUpTable.readValue applies getValue before the window, clamping inputs
 * outside the data to the first or last entry.
 */
package pl.com.norsalix.med.utils.lut;

import org.apache.log4j.Logger;
import org.dcm4che2.data.VR;

import pl.com.norsalix.med.utils.Converter;

public class VoiLut {

	private static Logger logger = Logger.getLogger(VoiLut.class);
	private String name;
	private short[] data;
	private int min;
	private int max;
	private int first;
	private int last;
	private int offset;
	
	@Deprecated
	public VoiLut(String name, byte[] data, byte[] lutDescriptor) {
		this(name, data, lutDescriptor, VR.SS.code());
	}

	/**
	 * The data must have at least one entry. The descriptor holds the declared size, the offset
	 * and the bit count. A mismatch only warns, and if parsing fails, offset keeps whatever was
	 * read, or 0 if nothing was.
	 */
	public VoiLut(String name, byte[] data, byte[] lutDescriptor, final int vr) {
		this.name = name;
		this.data = Converter.convertBytesToShorts(data);
		updateMinAndMax();
		this.first = this.data[0] & 0xffff;
		this.last = this.data[this.data.length - 1] & 0xffff;
		if (lutDescriptor != null) {
			try {
				short[] lutDesc = Converter.convertBytesToShorts(lutDescriptor);
				int voiLutSize = useLutDescriptorVr(lutDesc[0], vr);
				if (voiLutSize != this.data.length) {
					logger.warn("Declared VoiLutSize=" + voiLutSize + " differs from lutDataSize=" + this.data.length);
				}
				offset = useLutDescriptorVr(lutDesc[1], vr);
				int bits = useLutDescriptorVr(lutDesc[2], vr);

				if (bits != 16) {
					logger.warn("Declared VoiLutBits =" + bits + " (different than assumed 16)");
				}
			} catch (Exception e) {
				logger.warn("Unable to parse lutDescriptor: " + Converter.arrayToString(lutDescriptor));
			}
		}
	}

	/**
	 * US reads the value as unsigned and SS as signed, so the short -1 gives 65535 or -1. Any
	 * other VR logs a warning and is read as signed.
	 */
	private int useLutDescriptorVr(short value, int vr) {
		if (vr == VR.US.code()) {
			return value & 0xffff;
		} else if (vr == VR.SS.code()) {
			return value;
		} else {
			logger.warn("Unexpected VR code " + vr);
			return value;
		}
	}

	private void updateMinAndMax() {
		if (data == null) {
			return;
		}
		int tmpMin = Integer.MAX_VALUE;
		int tmpMax = Integer.MIN_VALUE;
		for (int i = 0; i < data.length; i++) {
			int v = data[i] & 0xffff;
			if (tmpMin > v) {
				tmpMin = v;
			}
			if (tmpMax < v) {
				tmpMax = v;
			}
		}
		this.min = tmpMin;
		this.max = tmpMax;
	}

	/**
	 * For example, with offset 100 and 4096 entries, input 50 gives first, 150 gives entry 50 and
	 * 4200 gives last.
	 */
	public int getValue(int i) {
		int indexInData = i - offset;
		if (indexInData < 0) {
			return first;
		} else if (indexInData >= data.length) {
			return last;
		} else {
			return data[indexInData] & 0xffff;
		}
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public int getSize() {
		return data.length;
	}

	public boolean containsPixelInVoiLut(int i) {
		if(i>=offset && i<offset+getSize()){
			return true;
		}else{
			return false;
		}
	}
}
