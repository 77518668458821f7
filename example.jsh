import ij.ImagePlus;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import pl.com.norsalix.med.WLTools.WindowLevel;
import pl.com.norsalix.med.dicomDecoder.*;

DicomImageReaderImpl reader = DicomImageReaderFactory.getDicomImageReader("001_pl/src/test/resources/convert/ct.dcm");
ImagePlus frame = reader.getFrame(0);
reader.closeDicomStream();
BufferedImage image = DicomConverterImpl.getFlatImage(frame, new WindowLevel(400.0, 40.0), 512, 512,
        DicomConverterImpl.ROI_WHOLE_IMAGE, null);   // fitted into 512x512
ImageIO.write(image, "png", new File("ct.png"));
/exit
