/*
 * Collects the repeating overlay groups (6000, 6002, …) of an image into OverlayXX objects, then
 * picks the overlays that apply to a given frame. initOverlay must run before
 * findOverlaysForFrame, which only reads the list it fills. The static enable flag is shared by
 * all instances and is only stored and returned here.
 */
package pl.com.norsalix.med.dicomReader.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.dicomReader.DatasetReader;

public class Overlay implements Serializable {

    private static final long serialVersionUID = 1L;

    private static boolean overlaysEnabled = true;

    private List<OverlayXX> overlaysForFrames = new ArrayList<OverlayXX>();

    private static final Logger logger = Logger.getLogger(Overlay.class);

    // overlay groups 60xx are read one after another until Overlay Rows (60xx,0010) is missing
    public void initOverlay(DatasetReader datasetReader) {

        int rows = -1;
        int index = 0;
        int index0 = 0;
        // The loop stops at the first group whose Overlay Rows is absent, reported as -1. Each
        // pass reads the same elements shifted by index.
        while ((rows = datasetReader.getIntValueForElement(0x60000010 + index, -1)) != -1) {
            OverlayXX ov = new OverlayXX();
            ov.setOverlayRows(rows);
            ov.setOverlayBitPosition(datasetReader.getIntValueForElement(0x60000102 + index, -1));
            ov.setOverlayBitsAllocated(datasetReader.getIntValueForElement(0x60000100 + index, -1));
            ov.setOverlayData(datasetReader.getBytesForElement(0x60003000 + index, null));
            ov.setImageFrameOrigin(datasetReader.getIntValueForElement(0x60000051 + index, -1));
            // An absent frame count defaults to 1, and an absent Image Frame Origin stays -1.
            ov.setNumberOfFramesInOverlay(datasetReader.getIntValueForElement(0x60000015 + index, 1));
            ov.setOverlayOrigin(datasetReader.getStringValueForElement(0x60000050 + index));
            ov.setOverlayDescription(datasetReader.getStringValueForElement(0x60000022 + index));
            ov.setOverlayLabel(datasetReader.getStringValueForElement(0x60001500 + index));
            ov.setOverlayColumns(datasetReader.getIntValueForElement(0x60000011 + index, -1));

            overlaysForFrames.add(ov);
            index0++;
            // Adding 0x20000 moves to the next even group: 6000 becomes 6002, then 6004, so
            // (6002,0010) is read on the second pass.
            index += 0x20000;
            logger.info("next 60xx tag number: " + Integer.toHexString(0x60000010 + index) + " index: " + Integer.toHexString(index));
        }
    }

    public List<OverlayXX> findOverlaysForFrame(int frameIndex) {
        List<OverlayXX> ret = new ArrayList<OverlayXX>();

        for (int i = 0; i < overlaysForFrames.size(); i++) {
            int imgFrOr = overlaysForFrames.get(i).getImageFrameOrigin();
            // frameIndex is zero-based while Image Frame Origin is one-based. An overlay with
            // origin 3 and 2 frames matches frames 2 and 3, and origin -1 matches every frame.
            if (imgFrOr - 1 <= frameIndex && frameIndex < imgFrOr - 1 + overlaysForFrames.get(i).getNumberOfFramesInOverlay() || imgFrOr == -1) {
                ret.add(overlaysForFrames.get(i));
            }
        }
        return ret;
    }

    public static boolean isOverlaysEnabled() {
        return overlaysEnabled;
    }

    public static void setOverlaysEnabled(boolean overlaysEnabled) {
        Overlay.overlaysEnabled = overlaysEnabled;
    }
}
