/*
 * Decodes frame 0 of each reader in array order, typically on its own thread, and stores each
 * result in the matching images slot. The readers array is shared with whoever fills it: each slot
 * is polled until it is set, then cleared once its frame is decoded.
 */
package pl.com.norsalix.med.dicomDecoder.tools;

import ij.ImagePlus;

import java.io.IOException;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.dicomDecoder.DicomImageReaderImpl;

public class DecoderPerformance implements Runnable {

    public static Logger logger = Logger.getLogger(DecoderPerformance.class.getName());
    DicomImageReaderImpl[] readers;
    ImagePlus[] images;

    public DecoderPerformance(DicomImageReaderImpl[] readers, ImagePlus[] images) {
        this.readers = readers;
        this.images = images;
    }

    /**
     * Any error, including OutOfMemoryError, is logged and ends the run, and slots not yet reached
     * get no image.
     */
    @Override
    public void run() {
        try {
            decode();
        } catch (Exception ex) {
            logger.error("#DR003# (error :" + ex.toString() + ")");
        } catch (OutOfMemoryError ex) {
            logger.error(" (error :" + ex.toString() + ")");
        } catch (Throwable t) {
            logger.error(" (error :" + t.toString() + ")");
        }
    }

    public void decode() throws IOException, InterruptedException {

        int sleepTime = 20;
        for (int i = 0; i < readers.length; i++) {
            // wait until a reader is supplied for this slot
            do {
                // Polls every 20 ms; if a slot is never filled, this loop never ends and later
                // slots are not decoded.
                if (readers[i] == null) {
                    Thread.sleep(sleepTime);
                }
            } while (readers[i] == null);
            images[i] = readers[i].getFrame(0);
            readers[i] = null;
        }
    }
}
