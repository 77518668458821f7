/*
 * Turns a DICOM file, or an already decoded frame, into an ordinary raster image. A frame is read
 * through DicomImageReaderFactory and cropped to a region given either as fractions of the image
 * or in millimetres. The crop is then corrected for non-square pixels, scaled to fit a box with
 * its aspect ratio kept, and given a window/level as its min and max. Finally a LookUpTable,
 * optionally with the file's VOI LUT, is built and the result comes out as a BufferedImage, an AWT
 * Image or an ImageByteResult. Cropped and resized processors are shared through two static LRU
 * caches keyed by image ID, rectangle, dataKey and interpolation flag. The pipeline entry points
 * that touch these caches are synchronized on the class, so one caller's min/max stays in place
 * until its LUT has read it.
 */
package pl.com.norsalix.med.dicomDecoder;

import ij.ImagePlus;
import pl.com.norsalix.med.dicomReader.FileInfo;
import ij.measure.Calibration;
import pl.com.norsalix.med.dicomDecoder.ProcessorOps.ImageByteResult;
import ij.process.ImageProcessor;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.WLTools.WLTools;
import pl.com.norsalix.med.WLTools.WindowLevel;
import pl.com.norsalix.med.WLTools.WLTools.WlMode;
import pl.com.norsalix.med.pacsData.Frame;
import pl.com.norsalix.med.utils.LRUCache;
import pl.com.norsalix.med.utils.RoiUtils;
import pl.com.norsalix.med.utils.lut.LookUpTable;
import pl.com.norsalix.med.utils.lut.VoiLut;

/**
 * Uniwersalna klasa do konwersji plików DICOM do zwykłych formatów obrazkowych.
 * Obsługuje też skalowanie obrazu - zachowywane są proporcje obrazu.
 * 
 */
public class DicomConverterImpl implements Runnable, DicomConverter {
    private static final Logger LOGGER = Logger.getLogger(DicomConverterImpl.class.getName());
    /**
     * Timing logger: when its debug level is on, pipeline stages are measured with System.nanoTime
     * and logged in milliseconds.
     */
    private static final Logger PERF = Logger.getLogger("perfLogger");

    /**
     * Read by findWriter: while false, image writers whose simple class name starts with "CLib"
     * are skipped. The static block below only ever assigns false.
     */
    private static boolean cLibAvailable = false;
    static {

    	String osName    		= System.getProperty("os.name");
        String jvmArch 			= System.getProperty("sun.arch.data.model");
        
		if(jvmArch.contains("64") && osName.toLowerCase().contains("windows")) {
			System.out.println("CLib not available");
			cLibAvailable = false; 
        } else {
            System.out.println("CLib writer should work, but not work - disabled. Tested on win7x64: java32, java64 and linux x64: java64");
        }
    }

    /**
     * Capacity passed to both LRU caches below.
     */
    private static final int sizeCache = 4;

    // LRUCache - najmniej ostatnio unsed w cache
    private static final Map<String, ImageProcessor> ipCropCache
        = LRUCache.<String, ImageProcessor>createInstance(sizeCache);

    /**
     * Holds resized processors; its keys extend the crop key with the crop's own width and height.
     * ipCropCache holds the cropped processors that these are made from.
     */
    private static final Map<String, ImageProcessor> ipCache
        = LRUCache.<String, ImageProcessor>createInstance(sizeCache);

    /**
     * In the corner form (x0, y0, x1, y1) that createRoiRectangle reads, these values taken as
     * fractions span the whole image.
     */
    public static final double[] ROI_WHOLE_IMAGE = {0, 0, 1, 1};
    
    /**
     * Inputs stored by the full constructor and read by run. resultString holds run's outcome:
     * empty on success, otherwise an error message.
     */
    String resultString, srcFilePath, dstFilePath, format;
    int maxW, maxH;
    WindowLevel wl;
    String dataKey;

    private double[] roiMm;
    private static final String INTERPOLATION_LINEAR = "linear";
    
    /**
     * The tolerance is inclusive; updateWl uses 0.001 to detect a window that has collapsed to a
     * single value.
     */
    public static boolean doubleEquals(double value1, double value2, double precision) {
        return Math.abs(value1 - value2) <= precision;
    }

    /**
     * Captures every argument for a later run, so the conversion can be handed to a thread as a
     * Runnable or done at once through convert().
     */
    public DicomConverterImpl(String srcFilePath, String dstFilePath, String format, WindowLevel wl, 
            int maxW, int maxH, String dataKey, double[] roiMm) {

        this.srcFilePath = srcFilePath;
        this.dstFilePath = dstFilePath;
        this.format = format;
        this.maxW = maxW;
        this.maxH = maxH;
        this.wl = wl;
        this.dataKey = dataKey;
        this.roiMm = roiMm;
    }
    
    /**
     * Leaves maxW and maxH at 0, so run on such an instance returns the invalid-size message
     * unless the fields are set first.
     */
    public DicomConverterImpl() {
    }

    /**
     * Runs the conversion on the calling thread and returns the outcome string set by run.
     */
    public String convert() {
        run();
        return resultString;
    }
    
    @Override
    public void run() {
        this.resultString = convertDicomFile(srcFilePath, dstFilePath, format, wl, maxW, maxH, roiMm, dataKey);
    }
    
    /**
     * Reports failure as a returned message rather than an exception; IOExceptions become text,
     * while runtime exceptions still propagate. A non-positive box is rejected here, whereas
     * prepareProcessor would treat it as "no scaling".
     */
    public String convertDicomFile(String srcFilePath, String dstFilePath,
        String format, WindowLevel wl, int maxW, int maxH, double[] roiMm,
        String dataKey) {
    	

        if (!(maxW > 0) || !(maxH > 0)) {
            return "Invalid destination size: " + maxW + "x" + maxH;
        }
        
        try {
            BufferedImage bImg = extractImage(srcFilePath, 0, wl, maxW, maxH, roiMm, dataKey);

            File dstFile = new File(dstFilePath);
            File parentDir = dstFile.getParentFile();
            // getParentFile is null for a bare file name. mkdirs' result is ignored, so a
            // directory that cannot be made only shows up as an IOException from the write.
            if (parentDir != null) {
                parentDir.mkdirs();
            }
            // ImageIO.write returns false, not an exception, when no writer exists for the format
            // name.
            if (!ImageIO.write(bImg, format, dstFile)) {
                return "No image writer for format: " + format;
            }

            LOGGER.debug("Successfully saved " + srcFilePath + " to file: " + dstFilePath);
            return "";

        } catch (FileNotFoundException ex) {
            // This catch sits before the IOException one because FileNotFoundException is its
            // subclass.
            return "File not found: " + ex.toString();
        } catch (IOException ex) {
            return "Unable to read/write file: " + ex.toString();
        }
    }
    
	/**
	 * Decodes one frame and renders it through getFlatImage with the VOI LUT on. The reader's
	 * stream is closed on each path, both success and failure, before the method returns or
	 * throws.
	 */
	public static BufferedImage extractImage(String srcFilePath, int frameIndex, WindowLevel wl,
            int maxW, int maxH, double[] roiMm, String dataKey)
            throws FileNotFoundException, IOException {

        DicomImageReaderImpl ir = DicomImageReaderFactory.getDicomImageReader(srcFilePath);

        // Podaj index ramki do pobrania
        ImagePlus imp;
        try {
            // A missing or not-ready reader yields a null ImagePlus, which is handled below
            // instead of throwing here.
            imp = (ir == null || !ir.isReady()) ? null : ir.getFrameUncaught(frameIndex);
        } catch (Throwable e) {
            // Only the reader's own calls can throw inside this try, so ir is non-null here.
            ir.closeDicomStream();
            throw new IOException("Unable to decode file: " + srcFilePath, e);
        }
        // A file that cannot be read or decoded is reported as an IOException naming it.
        if (imp == null) {
            if (ir != null) {
                ir.closeDicomStream();
            }
            throw new IOException("Unable to decode file: " + srcFilePath);
        }
        ir.closeDicomStream();

        return getFlatImage(imp, wl, maxW, maxH, roiMm, dataKey);
    }

    // TODO refactor
    /**
     * Zwraca mozliwe skopiowany i przeskalowany obrazek ze zdjecia
     *
     */
    public static BufferedImage getFlatImage(ImagePlus imagePlus, WindowLevel wl,
            int maxWidth, int maxHeight, double[] roiMM, String dataKey) {
        // Uses interpolation null, which shouldInterpolate treats as interpolation on; a fresh
        // LookUpTable is made and no subtraction mask is applied.
        boolean useVoiLut = true;
        return getFlatBufferedImage(imagePlus, wl, maxWidth, maxHeight, roiMM, useVoiLut, null, dataKey, null, null, null);
    }

    // TODO refactor
    /**
     * Zwraca mozliwe skopiowany i przeskalowany obrazek ze zdjecia
     *
     */
    public static BufferedImage getFlatImage(ImagePlus imagePlus, WindowLevel wl,
            int maxWidth, int maxHeight, double[] roiMM, String dataKey, String interpolation) {
        // Same as the overload above, but the caller picks the interpolation; only "nearest" turns
        // it off.
        boolean useVoiLut = true;
        return getFlatBufferedImage(imagePlus, wl, maxWidth, maxHeight, roiMM, useVoiLut, null, dataKey, null, null, interpolation);
    }
    // TODO refactor
    public static synchronized BufferedImage getFlatBufferedImage(ImagePlus imagePlus, WindowLevel wl, int maxWidth,
                int maxHeight, double[]roiMm, boolean useVoiLut, LookUpTable lut, String dataKey,
                ImagePlus imagePlusMask, String dataMaskKey, String interpolation) {
    	
        // Returns null for a null image rather than throwing.
        if (imagePlus == null) {
            return null;
        }
        
        // The processor returned already has its min/max set from the window/level. createVoiLut
        // reads that range, so these two steps must stay in this order inside the synchronized
        // block.
        ImageProcessor ip = createImageProcessor(imagePlus, wl, maxWidth, maxHeight, roiMm, dataKey, imagePlusMask, dataMaskKey, shouldInterpolate(interpolation));
        
        lut = createVoiLut(imagePlus, useVoiLut, lut, ip);
        return ProcessorOps.createBufferedImage(ip, lut);
    }

/**
 * Utworzenie podstawowej tablicy wyszukiwania, do obrabiania danych
 * @see prepareProcessor
 * 
 * @param imagePlus
 * @param useVoiLut
 * @param lut
 * @param ip
 * @return
 */
    private static LookUpTable createVoiLut(ImagePlus imagePlus, boolean useVoiLut,
                            LookUpTable lut, ImageProcessor ip) {
        // Null when useVoiLut is false, otherwise whatever the file's FileInfo supplies.
        VoiLut voiLut = prepareVioLut(imagePlus, useVoiLut);

        if (lut == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("getFlatImage called with lut=null. Making new 8bit lut");
            }
            lut = new LookUpTable();
        }

        // A LUT passed in is updated in place and returned. Its range is the processor's min/max,
        // which updateWl has just set, so the window takes effect through this table.
        FileInfo fileInfo = FileInfo.of(imagePlus);
        //do tego momentu nie robimy zadnych manipulacji okien (brak zmiany wl)
        lut.update(ip.getMin(), ip.getMax(), ProcessorOps.getLutSize(ip, voiLut),fileInfo.whiteIsZero, voiLut);
        return lut;
    }
    
    /**
     * Element mający za zadanie zwracanie ImageProcessora po nałożeniu DSA (Digital subtraction angiography)
     * 
     */
    private static ImageProcessor createImageProcessor(ImagePlus imagePlus, WindowLevel wl,
                        int maxWidth, int maxHeight, double[]roiMm, String dataKey,
                        ImagePlus imagePlusMask, String dataMaskKey, boolean interpolate) {
        // The main image's FileInfo is also used when preparing the DSA mask, so both are windowed
        // with the same header values.
        FileInfo fileInfo = FileInfo.of(imagePlus);

        // Przygotuj (przetworzony) processor obrazka
        ImageProcessor ip = prepareProcessor(imagePlus, wl, maxWidth, maxHeight, roiMm,
        		fileInfo, dataKey, interpolate);
        return ifDSA(wl, maxWidth, maxHeight, roiMm, imagePlusMask, fileInfo, ip, dataMaskKey);
    }

    /**
     * Służy do zwracania odpowiednich wartości dla obrazu Digital subtraction angiography
     * 
     */
	private static synchronized Image getFlatImage(ImagePlus imagePlus, WindowLevel wl, int maxWidth, int maxHeight, double[] roiMm,
			boolean useVoiLut, LookUpTable lut, String dataKey, ImagePlus imagePlusMask,
			String dataMaskKey, boolean interpolate) {
		
        // Matches getFlatBufferedImage step for step, but takes the interpolation as a boolean and
        // returns an AWT Image from ProcessorOps.createImage.
        if (imagePlus == null) {
            return null;
        }

		ImageProcessor ip = createImageProcessor(imagePlus, wl, maxWidth, maxHeight, roiMm, 
				dataKey, imagePlusMask, dataMaskKey, interpolate);

        lut = createVoiLut(imagePlus, useVoiLut, lut, ip);
        return ProcessorOps.createImage(ip, lut);
	}

	private static ImageProcessor ifDSA(WindowLevel wl, int maxWidth, int maxHeight, double[] roiMm, 
			ImagePlus imagePlusMask, FileInfo fileInfo, ImageProcessor ip, String dataMaskKey) {
		
		// The mask is prepared with the main processor's interpolate flag, so both go through the
		// same scaling mode.
		boolean interpolate = ip.getInterpolate();

		// With no mask, the processor comes back unchanged. With a mask, the mask is cropped,
		// scaled and windowed with the same box, ROI and window/level, then subtracted.
		if (imagePlusMask != null) {
        	// TODO refactor
        	ImageProcessor ipMask = prepareProcessor(imagePlusMask, wl, maxWidth, maxHeight, roiMm,
        	                        fileInfo, dataMaskKey, interpolate);
        	
        	ImageProcessor imageProcessorTemp = ProcessorOps.DSA(ip, ipMask,fileInfo.whiteIsZero,imagePlusMask);
			// When ProcessorOps.DSA returns null, the unsubtracted image is kept.
			if(imageProcessorTemp != null){
        		ip = imageProcessorTemp;	
        	}
            // Reapplied because the processor may now be the one returned by DSA.
            ip.setInterpolate(interpolate);
        }
		return ip;
	}

    /**
     * Uses the default LookUpTable, no mask and linear interpolation.
     */
    public static ImageByteResult getFlatImageBytes(ImagePlus imagePlus, WindowLevel wl,
    		Dimension dim, double[] roiMm, boolean useVoiLut, String dataKey) {
        return getFlatImageBytes(imagePlus, wl, dim, roiMm, useVoiLut, null, dataKey, null, null);
    }

    public static ImageByteResult getFlatImageBytes(ImagePlus imagePlus, WindowLevel wl,
    		Dimension dim, double[] roiMm, boolean useVoiLut, LookUpTable lut, String dataKey, 
    		ImagePlus imagePlusMask, String dataMaskKey){
    	// Any string other than "nearest" enables interpolation; "linear" is passed for clarity.
    	return getFlatImageBytes(imagePlus, wl, dim, roiMm, useVoiLut, lut, dataKey, 
    			imagePlusMask, dataMaskKey, INTERPOLATION_LINEAR);
    }
        
    /**
     * aby wymusic interpolation pixele==bytes w result
     * @param imagePlus
     * @param wl
     * @param dim
     * @param roiMm
     * @param useVoiLut
     * @param dataKey
     * @return
     */
    public static synchronized ImageByteResult getFlatImageBytes(ImagePlus imagePlus, WindowLevel wl,
            Dimension dim, double[] roiMm, boolean useVoiLut, LookUpTable lut, String dataKey, 
            ImagePlus imagePlusMask, String dataMaskKey, String interpolation){

    	// Unlike the BufferedImage path, this does not check imagePlus for null before use.
    	FileInfo fileInfo = FileInfo.of(imagePlus);
    	
    	long startTime = 0;
    	
        boolean interpolate = shouldInterpolate(interpolation);
        
    	ImageProcessor ip = prepareProcessor(imagePlus, wl, dim.width, dim.height,
    										roiMm, fileInfo, dataKey, interpolate);
   		ip = ifDSA(wl, dim.width, dim.height, roiMm, imagePlusMask, fileInfo, ip, dataMaskKey);

   		// The caller's Dimension is overwritten with the actual output size. For example, a
   		// 512x512 image fitted into 800x600 gives srcAspRatio 1 < 1.333, so dstH=600 and dstW=600,
   		// and dim becomes 600x600.
   		dim.width = ip.getWidth();
    	dim.height = ip.getHeight();
    	
    	if (PERF.isDebugEnabled()) {
            startTime = System.nanoTime();
        }
    	
        VoiLut voiLut = prepareVioLut(imagePlus, useVoiLut);
        
        if (lut == null) {
            lut = new LookUpTable();
        }

        // wlasciwe przygotowanie lut do tworzenia obrazu z pliku na podstawie aktualnych rozmiarow
        lut.update(ip.getMin(), ip.getMax(), ProcessorOps.getLutSize(ip, voiLut), fileInfo.whiteIsZero, voiLut);
        
	if (PERF.isDebugEnabled()) {
           long endTime = System.nanoTime();
           PERF.debug(String.format("Czas writeFrameImage->dicomConverter.convertWithInfo->getFlatImage->lut.update: %.4f ms", (endTime-startTime)*1e-6));
           startTime = System.nanoTime();
        }
    
        ImageByteResult res = ProcessorOps.createImageBytes(ip, lut);
        // Records whether a VOI LUT was part of the mapping, so consumers of the bytes can tell.
        res.setUseVoiLut(voiLut != null);
        
       if (PERF.isDebugEnabled()) {
           long endTime = System.nanoTime();
          PERF.debug(String.format("Czas writeFrameImage->dicomConverter.convertWithInfo->getFlatImage->ip.createImage(lut): %.4f ms", (endTime-startTime)*1e-6));
           startTime = System.nanoTime();
        }
       return res;
    }


    /**
     * Only the exact, case-sensitive string "nearest" disables interpolation; null, "linear" or
     * any other value enables it.
     */
    private static boolean shouldInterpolate(String interpolation) {
    	return !"nearest".equals(interpolation);
    }

    /**
     * Returns null when the VOI LUT is switched off; otherwise it returns what FileInfo.getVoiLut
     * gives for this image.
     */
    private static VoiLut prepareVioLut(ImagePlus imagePlus, boolean useVoiLut) {
        VoiLut voiLut = null;
        if (useVoiLut) {
            voiLut = FileInfo.of(imagePlus).getVoiLut();
        }
        return voiLut;
    }

    /**
     * Convenience overload with interpolation on.
     */
    private static ImageProcessor prepareProcessor(ImagePlus imagePlus, WindowLevel wl,
            int maxWidth, int maxHeight, double[] roiMm, FileInfo fileInfo, String dataKey) {
    	
    	  boolean interpolate = true;
    	  return prepareProcessor(imagePlus, wl, maxWidth, maxHeight, roiMm, fileInfo, 
    			  dataKey, interpolate);
    }
    
    /**
     * Crops to the ROI, then corrects for the pixel aspect, then scales to fit the box, and
     * finally sets the window as min/max. Crops and resizes are taken from or put into the static
     * caches when dataKey is non-null.
     */
    private static ImageProcessor prepareProcessor(ImagePlus imagePlus, WindowLevel wl,
            int maxWidth, int maxHeight, double[] roiMm, FileInfo fileInfo, String dataKey,
            boolean interpolate) {
    	
        // Pobierz ImageProcessor, nie wyświetlając imagePlus
        ImageProcessor ip = imagePlus.getProcessor();

        boolean croppChanged = false;
        long startTime = 0;
        
        // The rectangle is computed against the full, uncropped processor, so fractions and
        // millimetres refer to the whole frame.
        Rectangle roiRectangle =  createRoiRectangle(imagePlus, ip, roiMm);
        
        if (PERF.isDebugEnabled()) {
            startTime = System.nanoTime();
        }
        // Zrob RoiCrop, wrzuc do cache cropIP
        ImageProcessorContainer imageProcessorContainer = handleProcesorCrop(imagePlus, ip, roiRectangle, ipCropCache, dataKey, interpolate);
        // croppChanged is true only when the crop was freshly made, which tells the resize step
        // that a cached resized copy may not match the current crop.
        ip = imageProcessorContainer.imageProcessor;
        croppChanged = imageProcessorContainer.croppChanged;
        
        
        if (PERF.isDebugEnabled()) {
            long endTime = System.nanoTime();
            PERF.debug(String.format("Czas writeFrameImage->dicomConverter.convertWithInfo->getFlatImage->imagePlus.handleProcesorCrop: %.4f ms", (endTime-startTime)*1e-6));
            startTime = System.nanoTime();
        }

        //zeby oryginalnie to wyslygladalo nalezy zrobic:
        //first aspect ratio. i.e. we should force the imagePlus to pixel size 1:1
        double pixW = imagePlus.getCalibration().pixelWidth;
        double pixH = imagePlus.getCalibration().pixelHeight;
        
        // Throws only when both spacings are zero.
        if(pixW == 0 && pixH == 0){
        	throw new RuntimeException("pixW == pixH == 0, check if roi is proportional");	
        }
        
        // Used to stretch one side so that each pixel covers equal width and height.
        double pixAspect = pixW / pixH;
        
        int srcW = ip.getWidth();
        int srcH = ip.getHeight();

        // The smaller-spacing side is never shrunk; the other side is enlarged instead. With pixW
        // 0.5 and pixH 1 the aspect is 0.5, so a 200x100 crop counts as 200x200. With pixW 1 and
        // pixH 0.5 the aspect is 2, so it counts as 400x100.
        if (pixAspect < 1) {
           srcH = (int)(srcH / pixAspect);  
        } else {
           srcW = (int)(srcW * pixAspect);  
        }
        
        // Without a positive box, no scaling happens at all, so the processor keeps its cropped
        // size even when the pixels are not square.
        if (!(maxWidth > 0) || !(maxHeight > 0)) {
            // Bez rozmiaru docelowego - bez skalowania
        } else {
            // Fits the corrected size inside the box. For example, 400x200 (ratio 2) into 300x300
            // (ratio 1) is wider, so dstW=300 and dstH=round(300/2)=150.
            double srcAspRatio = (double)srcW / (double)srcH;
            double dstAspRatio = (double)maxWidth / (double)maxHeight;

            int dstW, dstH;
            if (srcAspRatio > dstAspRatio) {
                // Szerszy
                dstW = maxWidth;
                dstH = (int)Math.round((double)dstW / srcAspRatio);
            } else {
                // Wyzszy
                dstH = maxHeight;
                dstW = (int)Math.round((double)dstH * srcAspRatio);
            }

            // This compares against the stored size, so non-square pixels force a resize even
            // when the box matches the aspect-corrected size.
            if (ip.getWidth() != dstW || ip.getHeight() != dstH) {

                if (PERF.isDebugEnabled()) {
                    startTime = System.nanoTime();
                }
                // The flag is also part of both cache keys, so the linear and nearest results for
                // the same region are cached separately.
                ip.setInterpolate(interpolate);
                // The crop origin is passed so that the resize cache key distinguishes regions of
                // the same size taken from different places.
                ip = handleProcesorResize(imagePlus, ip, dstW, dstH, ipCache, dataKey,
                    (int)Math.round(roiRectangle.getX()), (int)Math.round(roiRectangle.getY()), croppChanged, interpolate);
                
                if (PERF.isDebugEnabled()) {
                    long endTime = System.nanoTime();
                    PERF.debug(String.format("Czas writeFrameImage->dicomConverter.convertWithInfo->getFlatImage->imagePlus.Resize: %.4f ms", (endTime-startTime)*1e-6));
                    startTime = System.nanoTime();
                }
            }
        }

        // The window is set on every call, including when the processor came from a cache, because
        // cached processors are shared and keep whatever min and max the previous caller set. The
        // callers are synchronized so that no other thread sets them before the LUT reads them.
        updateWl(ip, fileInfo, wl);

        return ip;
    }


    /**
     * A cached copy is reused only when it exists, has the same processor class, is not flagged by
     * ProcessorOps, has the target size and the crop was not just rebuilt.
     */
    private static ImageProcessor handleProcesorResize(ImagePlus imagePlus, ImageProcessor ip, int dstW, int dstH, Map<String, ImageProcessor> ipCache, 
    		String dataKey, int x, int y, boolean croppChanged, boolean interpolate){
        if (ip == null) {
        	return null;
        }

        boolean shouldCreateResizedImagePlus = false;
        ImageProcessor resizedImagePlus = null;
        String key = null;
        
        // With a null dataKey, the key stays null, nothing is looked up or stored, and every call
        // resizes again.
        if (dataKey != null) {
        	Rectangle rectangle = new Rectangle(x, y, dstW, dstH);
        	// the crop's size belongs to the key too: two crops from one corner can fill one box
        	key = getRoiKey(rectangle, imagePlus.getID(), dataKey, interpolate) + "_" + ip.getWidth() + "_" + ip.getHeight();
        	resizedImagePlus = ipCache.get(key);
        }

        if(resizedImagePlus == null) {
            shouldCreateResizedImagePlus = true;
        } else if (!resizedImagePlus.getClass().getName().equals(ip.getClass().getName())) {
            shouldCreateResizedImagePlus = true;
        } else if (ProcessorOps.isShouldCreateResizedImagePlus(resizedImagePlus)) {
            shouldCreateResizedImagePlus = true;
        } else if (resizedImagePlus.getWidth() != dstW || resizedImagePlus.getHeight() != dstH) {
            shouldCreateResizedImagePlus = true;
        }

        // The fresh resize passes null as the last argument, while the stale-crop path below hands
        // the cached processor to ProcessorOps.resize.
        if (shouldCreateResizedImagePlus) {
        // Nie ma w cache
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(Locale.US,"Resize from %dx%d to %dx%d ",
                    ip.getWidth(), ip.getHeight(), dstW, dstH));
            }
            // Zrob skalowanie i wrzuc do cache
            ip = ProcessorOps.resize(ip, dstW, dstH, null);
            putImageProcessorInCache(ip, ipCache, key);
        } else {
        	// A newly made crop means the cached resized copy came from earlier crop pixels, so it
        	// is resized again and the cache entry is replaced under the same key.
        	if (croppChanged) {
        		 ip = ProcessorOps.resize(ip, dstW, dstH, resizedImagePlus);
                 putImageProcessorInCache(ip, ipCache, key);
        	} else {
        		// Jest w cache, pobierz
                 ip = resizedImagePlus;
            }
        }
        return ip;
    }
    
    /**
     * A null key means the caller gave no dataKey, so the processor is not cached.
     */
    private static void putImageProcessorInCache(ImageProcessor ip, Map<String, ImageProcessor> cache, String key){
        if (key != null) {
            cache.put(key, ip);
        }
    }
    
    /**
     * Returns the crop processor together with a flag telling whether it was just made (true) or
     * taken from ipCropCache (false).
     */
    private static ImageProcessorContainer handleProcesorCrop(ImagePlus imagePlus, ImageProcessor ip, Rectangle rectangle, Map<String, ImageProcessor> ipCache, 
    		String dataKey, boolean interpolate){
    	boolean croppChanged = false;
        if (ip == null) {
        	return null;	
        }

        boolean shouldCreateCropedImagePlus = false;
        String key = null;
        ImageProcessor cropIP = null;
        if (dataKey != null) {
            key = getRoiKey(rectangle, imagePlus.getID(), dataKey, interpolate);
            cropIP = ipCache.get(key);
        }

        // A cached crop of a different processor class, such as a different bit depth under the
        // same key, is rebuilt instead of reused.
        if (cropIP == null) {
            shouldCreateCropedImagePlus = true;
        } else if (!cropIP.getClass().getName().equals(ip.getClass().getName())) {
            shouldCreateCropedImagePlus = true;
        }

        if (shouldCreateCropedImagePlus) {
        // Nie ma w cache
            // Zrob RoiCrop, wrzuc do cache cropIP
            ip = ProcessorOps.roiAndCropSynchronized(ip, rectangle);
            putImageProcessorInCache(ip, ipCache, key);
            croppChanged = true;
        } else {
            // Jest w cache, pobierz roiCropIP
            ip = cropIP;
        }
        return new ImageProcessorContainer(ip, croppChanged);
    }
    
    /**
     * Przygotowuje prostokat rect wraz z parametrami określającymi jego wielkposc
     * 
     */
    private static Rectangle createRoiRectangle(ImagePlus imagePlus, ImageProcessor ip,
			double[] roiMm) {
		// Handles two ROI forms, both read as corners (x0, y0, x1, y1). As fractions, 512x512 with
		// {0.25, 0.25, 0.75, 0.75} gives x=128, y=128, w=256, h=256. In millimetres with 0.5 mm
		// spacing, {10, 20, 60, 70} becomes {20, 40, 120, 140}, giving x=20, y=40, w=100, h=100.
		Calibration calibration = imagePlus.getCalibration();

        int x,y,w,h;
        if (RoiUtils.isRoiProportional(roiMm)) {
        	double width = ip.getWidth();
        	double height = ip.getHeight();
			x = (int) Math.round(width * roiMm[0]);
            y = (int) Math.round(height * roiMm[1]);
            w = (int) Math.round(width * (roiMm[2] - roiMm[0]));
            h = (int) Math.round(height * (roiMm[3] - roiMm[1]));
		} else {
			// The caller's array is copied so it is not changed. Millimetre values are divided by
			// the pixel width on the x axis and by the pixel height on the y axis.
			double roiMmTemp[] = Arrays.copyOf(roiMm, roiMm.length);
			for(int i = 0; i<roiMm.length; i++){
				roiMmTemp[i] = roiMmTemp[i] / (i % 2 == 0 ? calibration.pixelWidth : calibration.pixelHeight);	
			}
			x = (int) Math.round(roiMmTemp[0]);
            y = (int) Math.round(roiMmTemp[1]);
            w = (int) Math.round(roiMmTemp[2] - roiMmTemp[0]);
            h = (int) Math.round(roiMmTemp[3] - roiMmTemp[1]);
		}
		
		return new Rectangle(x, y, w, h);
	}
    
    /**
     * Wykorzystywane przez LRU byczają tym kluczem docelową tablicę
     * 
     * @param cropRectangle
     * @param imagePlusId
     * @param dataKey
     * @return
     */
    private static String getRoiKey(Rectangle cropRectangle, int imagePlusId, String dataKey, boolean interpolate) {
        // Builds keys such as "7_128_128_256_256_<dataKey>_true" from the image ID, the crop
        // rectangle, dataKey and the interpolation flag. removeImageProcessors later matches these
        // keys by substring.
        StringBuffer key = new StringBuffer();
        key.append(imagePlusId); key.append("_");
        key.append(cropRectangle.x); key.append("_");
        key.append(cropRectangle.y); key.append("_");
        key.append(cropRectangle.width); key.append("_");
        key.append(cropRectangle.height); key.append("_");
        key.append(dataKey); key.append("_");
        key.append(interpolate); 
        return key.toString();
    }

    /**
     * Stores the window in raw pixel units. For example, window 400 and level 40 with slope 1 and
     * intercept -1024 give a level of (40+1024)/1 = 1064, so min is 864 and max is 1264.
     */
    private static void updateWl(ImageProcessor ip, FileInfo fi, WindowLevel wl) {
        // The header's window center and width are used only when both are present; otherwise the
        // window is computed from the pixels. No window counts as DEFUALT; AUTO always takes the
        // pixels.
        if (wl == null || wl.getWlMode() != WlMode.CUSTOM) {
            if (fi.windowCenter != null && fi.windowWidth != null && (wl == null || wl.getWlMode() == WlMode.DEFUALT)) {
                wl = new WindowLevel(fi.windowWidth, fi.windowCenter);
            } else {
                wl = getAutoWl(ip, fi.rescaleIntercept, fi.rescaleSlope, fi.fileType);
            }
        }

        // A CUSTOM window is used exactly as given; the other modes have been replaced above.
        double window = wl.getWindow();
        double level = wl.getLevel();

        // A slope of 0 skips the conversion, and the values are then applied unscaled.
        if (fi.rescaleSlope != 0) {
            // The width is a span, so only the slope applies to it.
            window = window / fi.rescaleSlope;
            level = (level - fi.rescaleIntercept) / fi.rescaleSlope;
        }

        double half = window / 2;
        // Signed 16-bit images are stored by ImageJ shifted up by 32768, so the window is shifted
        // by the same amount.
        int offset = (fi.fileType == FileInfo.GRAY16_SIGNED) ? 32768 : 0;
        double min = level - half + offset;
        double max = level + half + offset;

        // A zero-width range is widened by one unit, so min and max never coincide.
        ip.setMinAndMax(min, doubleEquals(min, max, 0.001) ? max + 1 : max);
    }
    /**
     * Thin delegate to WLTools, computing a window/level from the pixels, rescale values and file
     * type.
     */
    public static WindowLevel getAutoWl(ImageProcessor ip, double intercept, double slope, int fileType) {
    	return WLTools.getAutoWl(ip, intercept, slope, fileType);
    }

    /**
     * Converts the whole image by passing the full fractional ROI {0, 0, 1, 1}.
     */
    @Override
    public void convert(String srcFilePath, String formatName, int quality,
            WindowLevel wl, int maxW, int maxH, OutputStream output, String dataKey)
                throws FileNotFoundException, IOException {

        convert(srcFilePath, formatName, quality, wl, maxW, maxH, new double[]{0, 0, 1, 1}, output, dataKey);
    }

    @Override
    public void convert(String srcFilePath, String formatName,
            OutputStream output, String dataKey) throws FileNotFoundException, IOException {
        // A quality of -1 keeps the writer's default quality, -1 sizes skip scaling, and a null
        // window lets updateWl take the header window or compute one from the pixels.
        convert(srcFilePath, formatName, -1, null, -1, -1, new double[]{0, 0, 1, 1}, output, dataKey);
    }

    @Override
    public void convert(String srcFilePath, OutputStream output, String dataKey)
                throws FileNotFoundException, IOException {
        // Same as above, with the output format fixed to "JPG".
        convert(srcFilePath, "JPG", -1, null, -1, -1, new double[]{0, 0, 1, 1}, output, dataKey);
    }

    @Override
    public void convert(String srcFilePath, String formatName, int quality,
            WindowLevel wl, int maxW, int maxH, double[]roiMm, OutputStream output, String dataKey)
                throws FileNotFoundException, IOException {
        // Always renders frame 0 of the file.
        BufferedImage img = extractImage(srcFilePath, 0, wl, maxW, maxH, roiMm, dataKey);
        imgWriter(img, formatName, quality, output);
    }

    /**
     * Wypełnienie nagłówka informacjami dotyczącymi obrazka
     * @param imageInfo
     * @param res
     * @param wl2
     * @param img
     */
    public void writeImageInfoToHttpHeader(Map<ImageHeader, String> imageInfo, Object res, WindowLevel wl2, BufferedImage img) {
        // Uses reflection, so res may be any object with a public addHeader(String, String). Any
        // failure, including a missing method, is logged and not thrown. Absent map entries are
        // sent as the text "null".
        try {
            Method addHeaderMethod = res.getClass().getMethod("addHeader",
                        new Class[]{String.class, String.class});

            String hOryginal = ImageHeader.heightOryginal.name();
            addHeaderMethod.invoke(res, new Object[]{hOryginal, "" + imageInfo.get(ImageHeader.heightOryginal)});

            String wOryginal = ImageHeader.widthOryginal.name();
            addHeaderMethod.invoke(res, new Object[]{wOryginal, "" + imageInfo.get(ImageHeader.widthOryginal)});

            String h = ImageHeader.height.name();
            addHeaderMethod.invoke(res, new Object[]{h, "" + img.getHeight()});

            String w = ImageHeader.width.name();
            addHeaderMethod.invoke(res, new Object[]{w, "" + img.getWidth()});

            LOGGER.debug("\tWL: " + wl2);
            // Window and level headers are added only when a window is supplied.
            if (wl2 != null) {
                String wind = ImageHeader.window.name();
                addHeaderMethod.invoke(res, new Object[]{wind, "" + wl2.getWindow()});
                String lev = ImageHeader.level.name();
                addHeaderMethod.invoke(res, new Object[]{lev, "" + wl2.getLevel()});
            }
        } catch (Exception e) {
            LOGGER.error("Blad przy wypelnianiu naglowka danymi obrazka", e);
        }

    }

    /**
     * Writes with the first writer that findWriter selects for formatName. When no writer exists,
     * the stream is closed, nothing is written and no exception is raised. The caller's
     * OutputStream is flushed but not closed by this method.
     */
    public static void imgWriter(BufferedImage img, String formatName,
            int quality, OutputStream output) throws IOException, IIOException {

        ImageOutputStream out;
        try {
            out = ImageIO.createImageOutputStream(output);
        } catch (IOException e) {
            throw new IIOException("Can't create output stream!", e);
        }

        Iterator<ImageWriter> imageWriters = ImageIO.getImageWritersByFormatName(formatName);
        if (imageWriters.hasNext()) {
            ImageWriter writer = findWriter(imageWriters);
            ImageWriteParam writeParams = writer.getDefaultWriteParam();

            // Quality applies only to writers that support compression. Negative quality keeps the
            // writer's default, values above 100 become 1, and otherwise quality is divided by
            // 100, so 85 becomes 0.85.
            if (writeParams.canWriteCompressed()) {
                writeParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

                if (writeParams.getCompressionType() != null) {
                    try {
                        float q;
                        if (quality < 0) {
                            q = writeParams.getCompressionQuality();
                        } else if (quality > 100) {
                            q = 1;
                        } else {
                            q = (float)quality / 100.0F;
                        }
                        writeParams.setCompressionQuality(q);
                    } catch (Exception e) {
                        // If the writer rejects the explicit quality, compression falls back to
                        // the writer's default mode.
                        writeParams.setCompressionMode(ImageWriteParam.MODE_DEFAULT);
                    }
                } else {
                	writeParams.setCompressionMode(ImageWriteParam.MODE_DEFAULT);
                }
            }

            writer.setOutput(out);
            try {
                // The finally block disposes of the writer and closes the image stream even if
                // writing fails.
                writer.write(null, new IIOImage(img, null, null), writeParams);
            } finally {
                writer.dispose();
                out.close();
                output.flush();
            }
        } else {
            out.close();
        }
    }

    /**
     * Returns the first writer whose class name does not start with "CLib", or null when every
     * writer's does.
     */
    private static ImageWriter findWriter(Iterator<ImageWriter> imageWriters) {

        ImageWriter writer = null;
        if(!cLibAvailable){

            while (imageWriters.hasNext()) {
                ImageWriter writerTmp = imageWriters.next();
                if(writerTmp.getClass().getSimpleName().startsWith("CLib")){
                    continue;
                }
                writer = writerTmp;
                break;
            }
        } else {
            writer = imageWriters.next();
        }
        return writer;
    }

    /**
     * Renders with the VOI LUT on and writes the image to the stream.
     */
    public void convert(ImagePlus imagePlus, String formatName, int quality,
            WindowLevel wl, int maxW, int maxH, double[]roiMm, OutputStream output, String dataKey)
                throws IIOException, IOException {

        BufferedImage flatImage = getFlatImage(imagePlus, wl, maxW, maxH, roiMm, dataKey);
        imgWriter(flatImage, formatName, quality, output);
    }

    public void convert(Frame frame, String formatName, int quality,
                WindowLevel wl, int maxW, int maxH, double[]roiMm,
                OutputStream output, String dataKey) throws IIOException, IOException {

        // The frame's instance gets its reader here, where a frame's image is first needed.
        if (frame.getParent().getImageReader() == null) {
            // Attached once per parent; later frames of the same instance reuse the same reader.
            frame.getParent().setImageDecoder(DicomImageReaderFactory.getDicomImageReader(frame.getParent().getFilePath()));
        }
        ImagePlus imagePlus = frame.getImagePlus();
        
        if (wl == null) {
            // With no window given, one is chosen from the frame's processor, its parent and its
            // FileInfo before rendering.
            wl = WLTools.getWL(imagePlus.getProcessor(), frame.getParent(), frame.getFileInfo());
        }

        convert(imagePlus, formatName, quality, wl, maxW, maxH, roiMm, output, dataKey);
    }

    /**
     * Clears both caches of every entry whose key contains the given string anywhere, including
     * within the numeric parts of the key.
     */
    public static void removeImageProcessors(String stuInsUid){
        removeImageProcessors(stuInsUid, ipCache);
        removeImageProcessors(stuInsUid, ipCropCache);
    }
    
    private static void removeImageProcessors(String stuInsUid, Map<String, ImageProcessor> map){
        // Removal goes through the iterator, so the key set can shrink while it is being walked
        // without a ConcurrentModificationException.
        Iterator<String> iterator = map.keySet().iterator();
        while(iterator.hasNext()){
            String key = iterator.next();
            if(key.contains(stuInsUid)){
                iterator.remove();
            }
        }
    }
}
