/*
 * Decodes lossless JPEG streams, in which Huffman-coded differences are added to per-pixel
 * predictions, into BufferedImages through the ImageIO reader interface. read runs readHeader,
 * which primes a 4096-byte read buffer, checks SOI, processes segments up to the start-of-frame
 * marker and parses the frame header. readInternal then allocates an image whose type follows the
 * component count and precision, and decodes the scans into its raster. Decoding shares mutable
 * state across methods: the bit window temp/index, the latched marker and marker_index, the
 * position x, y, num, the predictions and the buffer cursor, so decode calls on one instance must
 * not overlap. setInput must come before read, and DHT segments must define a table before a scan
 * decodes with it.
 */
package com.ralvato;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOException;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * ImageIO reader for lossless JPEG images.
 */
public class LosslessReader extends ImageReader {

    /**
     * When true, readInternal logs the frame size, sampling factors, precision and predictor reset
     * value before decoding starts.
     */
    private boolean debug = false;
    /**
     * Source stream set by setInput; initBuffer, get8, fillBuffer and the inlined byte reads in
     * innerDecodeOneComp all read from it.
     */
    private ImageInputStream in = null;
    /**
     * Size of each block read from the stream; get8 handles the slot at BUFFER_LENGTH_MINUS_ONE so
     * that bufferCursor never reaches BUFFER_LENGTH.
     */
    private static final int BUFFER_LENGTH = 4096;
    private static final int BUFFER_LENGTH_MINUS_ONE = 4095;
    /**
     * Current block of stream bytes; the valid bytes run from bufferCursor up to currentReadBytes.
     */
    private byte[] readBuffer = new byte[BUFFER_LENGTH];
    /**
     * Index passed to readHeader, kept for processImageStarted; it is -1 until a header has been
     * read.
     */
    private int currentImage = -1;

    /**
     * Allocated by readInternal and handed out by read, which clears it afterwards.
     */
    protected BufferedImage image = null;
    /**
     * Raster of image; every decoding path writes its samples here.
     */
    private WritableRaster target = null;

    //lossless --------------------------------------------------------------
    private static final int MSB = 0x80000000;
    /**
     * A root-table entry with the MSB flag set points to a second-level subtable whose number is
     * in its low byte; each table in HuffTab holds MAX_HUFFMAN_SUBTREE blocks of 256 entries,
     * block 0 being the root.
     */
    private static final int MAX_HUFFMAN_SUBTREE = 50;
    /**
     * Number of components in the current scan (Ns from the scan header).
     */
    private int nComp;
    /**
     * Per scan component: the DC lookup table chosen by the component's Td, and the number of
     * differences (H times V) decoded for it per call of decode_Sample.
     */
    private int[][] dcTab = new int[10][];
    private int[] nBlock = new int[10];
    private int Xsize;
    private int Ysize;
    /**
     * marker holds the byte read after an 0xFF. marker_index is set to 8 when that byte is a
     * marker code rather than a stuffed 0x00, meaning the low 8 bits of the bit window are the
     * 0xFF and not data; a read that would consume them reports the marker instead.
     */
    private int marker;
    private int marker_index = 0;
    /**
     * Restart interval from a DRI segment, counted in samples; 0 means the scan is decoded as one
     * run without restart markers.
     */
    private int Ri = 0;
    /**
     * Initial prediction, set by FrameHeader.get and loaded at the start of a scan and after each
     * restart marker.
     */
    private int resetPrediction = 0;

    /**
     * First sample of the current row, per component; it becomes the prediction for the first
     * sample of the next row, which has only the sample above it.
     */
    private int[] firstInLine = new int[3];
    private int x = 0; // position of the next pixel
    private int y = 0; //  which have to be decoded
    /**
     * Count of positions passed; in innerDecodeOneComp it is also the row-major index y * Xsize +
     * x of the next sample in decodedSamples.
     */
    private int num = 0; //number of pixels decoded

    /**
     * Parsers for frame, scan and table segments; they read through this reader's get8 and get16
     * and keep the results in their fields.
     */
    protected FrameHeader FH = new FrameHeader();
    protected ScanHeader SH = new ScanHeader();
    protected HuffmanTable HT = new HuffmanTable();

    public LosslessReader(ImageReaderSpi originatingProvider) {
        super(originatingProvider);
    }

    /**
     * Keeps the input as the stream used by every later read; an input that is not an
     * ImageInputStream makes the cast throw ClassCastException.
     */
    @Override
    public void setInput(final Object input, final boolean seekForwardOnly) {
        in = (ImageInputStream) input;
        this.seekForwardOnly = seekForwardOnly;
    }

    /**
     * Same as the two-argument form, also storing ignoreMetadata.
     */
    @Override
    public void setInput(final Object input, final boolean seekForwardOnly,
            final boolean ignoreMetadata) {
        in = (ImageInputStream) input;
        this.seekForwardOnly = seekForwardOnly;
        this.ignoreMetadata = ignoreMetadata;
    }

    /**
     * Metadata and raw-type queries are not supported and throw UnsupportedOperationException.
     */
    @Override
    public ImageTypeSpecifier getRawImageType(final int imageIndex) throws IOException {
        //TODO we should use a specific metadata reader in order to implement it
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public IIOMetadata getStreamMetadata() throws IOException {
        //TODO we should use a specific metadata reader in order to implement it
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public IIOMetadata getImageMetadata(final int imageIndex) throws IOException {
        //TODO we should use a specific metadata reader in order to implement it
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Decodes through readInternal and returns the image, clearing the field. readInternal detects
     * an unsupported format by finding image still null, which holds only because the field is
     * cleared here.
     */
    @Override
    public BufferedImage read(final int imageIndex, final ImageReadParam param)
            throws IOException {
        readInternal(imageIndex);
        final BufferedImage ret = image;
        image = null;
        return ret;
    }

    @Override
    public int getNumImages(final boolean allowSearch) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Reads the header, allocates image to match component count and precision, decodes into its
     * raster and returns that raster. Three components always get an 8-bit sRGB byte raster. One
     * component gets byte gray for P 8, a custom USHORT gray model with P significant bits for 12
     * and 14, and USHORT gray for 16.
     */
    protected Raster readInternal(final int imageIndex) throws IOException {
        readHeader(imageIndex);

        // Width and height come straight from the frame header; zero or negative values are
        // rejected before any raster is allocated.
        if (FH.X <= 0 || FH.Y <= 0) {
            throw new IIOException("Invalid image size " + FH.X + "x" + FH.Y);
        }

        // Three components are stored interleaved, one byte per band, whatever FH.P says.
        if (FH.Nf == 3) {
            //standard RGB ColorSpace creation
            final ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
            final int[] bits = new int[3];
            bits[2] = 8;
            bits[1] = 8;
            bits[0] = 8;
            //handle 8 bits depth images
            final ColorModel cm = new ComponentColorModel(cs, bits, false, false, ComponentColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
            //create a raster
            final Raster tempRaster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, FH.X, FH.Y, 3, null);
            // createInterleavedRaster returns a WritableRaster, so the cast only undoes the Raster
            // declaration.
            image = new BufferedImage(cm, (WritableRaster) tempRaster, false, null);

        } else if (FH.Nf == 1) {

            //check on precision
            switch (FH.P) {
                case 8:
                    image = new BufferedImage(FH.X, FH.Y, BufferedImage.TYPE_BYTE_GRAY);
                    break;
                // 12- and 14-bit data get a USHORT raster with a gray model declaring P bits, so
                // the model's range matches the data, e.g. 0..4095 for P 12.
                case 12:
                case 14: {
                    //create a color model this image
                    final ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
                    final int[] bits = new int[1];
                    bits[0] = FH.P;
                    final ColorModel colorModel = new ComponentColorModel(cs, bits, false, false, ComponentColorModel.OPAQUE, DataBuffer.TYPE_USHORT);
                    //create a raster
                    final Raster tempRaster = Raster.createInterleavedRaster(DataBuffer.TYPE_USHORT, FH.X, FH.Y, 1, null);
                    //create a buffered image, everything will be updated after
                    image = new BufferedImage(colorModel, (WritableRaster) tempRaster, false, null);
                    break;
                }
                case 16:
                    image = new BufferedImage(FH.X, FH.Y, BufferedImage.TYPE_USHORT_GRAY);
                    break;
            }
        }

        // Component counts other than 1 and 3, or a single-component precision other than 8, 12,
        // 14 or 16, leave image null and end here.
        if (image == null) {
            throw new IIOException("Unsupported image: " + FH.Nf + " components, precision " + FH.P);
        }

        // All decoding paths write into this raster through the target field.
        target = image.getRaster();

        if (debug) {
            Logger logger = Logger.getLogger(this.getClass().getSimpleName());
            logger.log(Level.INFO, "**** DEBUG *****");
            //size
            logger.log(Level.INFO, "Width : " + this.FH.X);
            logger.log(Level.INFO, "Height : " + this.FH.Y);
            for (int i = 1; i <= this.FH.Nf; i++) {
                logger.log(Level.INFO, "HORIZONTAL SAMPLING FACTOR in comp aliased to " + this.FH.compAlias[i] + " is " + this.FH.Comp[i].H);
                logger.log(Level.INFO, "VERTICAL SAMPLING FACTOR in comp aliased to " + this.FH.compAlias[i] + " is " + this.FH.Comp[i].V);
            }
            //color depth
            logger.log(Level.INFO, "Precision is " + this.FH.P);
            //prediction values
            logger.log(Level.INFO, "Prediction reset value is " + resetPrediction);
        }

        // Listeners are told the index stored by readHeader. Single-component images take the
        // dedicated path, whose no-restart case collects samples in an int array first.
        processImageStarted(currentImage);
        if (FH.Nf == 1) {
            // we have to work in Gray Scale
            readImageOneComponent();
        } else {
            readImage();
        }

        return target;
    }

    @Override
    public int getWidth(final int imageIndex) {
        return FH.X;
    }

    @Override
    public int getHeight(final int imageIndex) {
        return FH.Y;
    }

    @Override
    public boolean canReadRaster() {
        throw new UnsupportedOperationException("readRaster not supported yet.");
    }

    @Override
    public Raster readRaster(final int imageIndex, final ImageReadParam param)
            throws IOException {
        throw new UnsupportedOperationException("readRaster not supported yet.");
    }

    /**
     * Starts a fresh read buffer with the first block of the stream. With an empty stream
     * currentReadBytes is -1, so the first get8 goes to fillBuffer, which supplies zero bytes, and
     * the SOI check then fails on 0x0000.
     */
    protected void initBuffer() throws IOException {

        readBuffer = new byte[BUFFER_LENGTH];
        currentReadBytes = in.read(readBuffer, 0, BUFFER_LENGTH);
        bufferCursor = 0;
        streamEnded = false;

    }

    //JPEG-Lossless --------------------------------------------------------------
    /**
     * reads header.
     *
     * @param imageIndex the index of the image for which the header is read
     * @throws IOException
     */
    protected void readHeader(final int imageIndex) throws IOException {
        // The buffer is primed first because get16 reads from readBuffer; the position counters
        // are reset so that each image starts at pixel (0,0).
        this.initBuffer();
        if (in == null) {
            return;
        }

        x = 0;
        y = 0;
        num = 0;

        int current = get16();
        if (current != 0xFFD8) { // SOI
            throw new IIOException("Not a JPEG-LOSSLESS file, start was " + current);
        }

        // Segments are processed until a code in 0xFFC0..0xFFCF other than DHT appears: 0xFFC3 >>
        // 4 == 0xFFC ends the loop, while 0xFFC4 keeps it going. Codes not in the switch are
        // passed over two bytes at a time, without reading a segment length.
        current = get16();
        // skip markers until a start-of-frame marker (DHT shares the 0xFFCx range)
        while ((current >> 4 != 0xFFC) || (current == 0xFFC4))
        {
            switch (current) {
                case 0xFFC4: // DHT
                    this.HT.get();
                    break;
                case 0xFFE0: // APP0
                    readJFIF();
                    break;
                case 0xFFEF: // APP15
                    readApp();
                    break;
                case 0xFFFE: // COM
                    readComment();
                    break;
                case 0xFFDD: // DRI
                    Ri = readNumber();
                    break;
            }
            current = get16();
        }
        // Only SOF0..SOF7 are accepted; the loop above can also stop at 0xFFC8..0xFFCF, and those
        // codes end here.
        if (current < 0xFFC0 || current > 0xFFC7) {
            throw new IIOException("ERROR: could not handle arithmetic code!");
        }
        // Stores P, X, Y and the component specs, and sets resetPrediction.
        this.FH.get(current);
        this.currentImage = imageIndex;
    }

    /**
     * decodes the image after header was read by the readHeader() method.
     */
    protected void readImage() throws IOException {
        // Multi-component decoder. It walks the markers after the frame header; for each SOS it
        // binds a table and a sampling count to every scan component, then decodes samples into
        // PRED and writes them with output. PRED keeps one running prediction per scan component,
        // with ten slots to match dcTab and nBlock.
        int scan_num = 0;
        int current;
        final int[] PRED = new int[10];

        current = get16();
        while (true) {
            if (current == 0xFFDA) { // SOS
                SH.get();
                nComp = SH.Ns;
                // Each scan selector is matched to its frame component by alias; ScanHeader.get
                // has already rejected selectors with no match, so currentIndex is always set
                // here.
                for (int i = 0; i < nComp; i++) {
                    final int CompN = SH.Comp[i].Cs;
                    int currentIndex = -1;
                    for (int j = 1; j <= FH.Nf; j++) {
                        if (FH.compAlias[j] == CompN) {
                            currentIndex = j;
                            break;
                        }
                    }
                    nBlock[i] = FH.Comp[currentIndex].V * FH.Comp[currentIndex].H;
                    // Only class 0 (DC) tables are used. The array is the one inside HuffTab, so a
                    // later DHT rebuild changes what this scan reads.
                    dcTab[i] = HuffTab[SH.Comp[i].Td][0];
                }

                // Xsize and Ysize bound the writes done in output.
                Xsize = FH.X;
                Ysize = FH.Y;

                scan_num++;
                int RST_num = 0; //restart interval is not used yet
                while (true) {
                    // temp and index form the bit window, passed by reference as one-element
                    // arrays; creating new ones on each pass drops any bits left over before a
                    // restart marker.
                    int[] temp = new int[1];
                    int[] index = new int[1];
                    temp[0] = 0;
                    index[0] = 0;
                    // reset the predictors
                    for (int i = 0; i < 10; i++) {
                        // Every component prediction restarts at 2^(P-1), e.g. 128 for 8-bit data.
                        PRED[i] = resetPrediction;
                    }
                    //one non-interleaved scan (nice and simple)
                    if (Ri == 0) {
                        //handling color
                        current = decode_Sample(PRED, temp, index);
                        // Each decoded sample is written and the next prediction formed; the loop
                        // stops at the first marker (nonzero current) or once the position leaves
                        // the image, and the scan then ends.
                        while ((current == 0) && ((x < FH.X) && (y < FH.Y))) {
                            output(PRED);
                            current = decode_Sample(PRED, temp, index);
                        }
                        break;
                    }
                    //if restart interval is set
                    for (int MCU_num = 0; MCU_num < Ri; MCU_num++) {
                        // Exactly Ri samples are decoded between restart markers, unless a marker
                        // shows up in the bit stream first.
                        current = decode_Sample(PRED, temp, index);
                        output(PRED);
                        //find marker or end of [MCU_num]MCU's including padding
                        if (current != 0) {
                            break; // break MCU_num
                        }
                    }
                    // When no marker was found in the data, use the one already latched in the bit
                    // window, or read the next two bytes as the marker.
                    if (current == 0) {
                        if (marker_index != 0) {
                            current = 0xff00 | marker;
                            marker_index = 0;
                        } else {
                            current = get16();
                        }
                    }
                    // A restart marker starts another interval with reset predictions; any other
                    // marker ends the scan and is handled below or by the outer loop.
                    if (current >= 0xFFD0 && current <= 0xFFD7) { // RST0..RST7
                        RST_num++;
                    } else {
                        break;
                    }
                }
            } else {
                // Table and parameter segments between scans; codes not listed are passed over two
                // bytes at a time.
                switch (current) {
                    case 0xFFC4: // DHT
                        HT.get();
                        break;
                    case 0xFFCC: // DAC
                        // error only logs a warning, so decoding carries on after an
                        // arithmetic-coding table.
                        error("Program doesn't support arithmetic coding. (format error)");
                        break;
                    case 0xFFDD: // DRI
                        Ri = readNumber();
                        break;
                    case 0xFFEF: // APP15
                        readApp();
                        break;
                    case 0xFFFE: // COM
                        readComment();
                        break;
                    default:
                        break;
                }
                current = get16();
                continue;
            }

            // A DNL segment is read only after the first scan, and its line count is discarded;
            // the height stays the Y from the frame header.
            if (current == 0xFFDC && scan_num == 1) // DNL after the first scan
            {
                readNumber();
                current = get16();
            }

            // Decoding stops at EOI or once every pixel position has been passed; otherwise
            // current holds the next marker, e.g. another SOS.
            if (current == 0xFFD9) // EOI
            {
                break;
            } else if ((x >= FH.X) || (y >= FH.Y)) {
                break;
            }
        }
    }

    /**
     * decodes the image after header was read by the readHeader() method Only
     * for 1 component image
     */
    private void readImageOneComponent() throws IOException {
        // Single-component counterpart of readImage, with the same scan-header handling; decoding
        // is delegated to innerDecodeOneComp, which returns the marker that ended the scan, or 0
        // after the last pixel.
        int scan_num = 0;
        int current;
        current = get16();

        while (true) {
            if (current == 0xFFDA) { // SOS
                SH.get();
                nComp = SH.Ns;
                for (int i = 0; i < nComp; i++) {
                    final int CompN = SH.Comp[i].Cs;
                    int currentIndex = -1;
                    for (int j = 1; j <= FH.Nf; j++) {
                        if (FH.compAlias[j] == CompN) {
                            currentIndex = j;
                            break;
                        }
                    }
                    nBlock[i] = FH.Comp[currentIndex].V * FH.Comp[currentIndex].H;
                    dcTab[i] = HuffTab[SH.Comp[i].Td][0];
                }

                Xsize = FH.X;
                Ysize = FH.Y;

                scan_num++;

                current = innerDecodeOneComp(current);

            } else {
                switch (current) {
                    case 0xFFC4: // DHT
                        HT.get();
                        break;
                    case 0xFFCC: // DAC
                        error("Program doesn't support arithmetic coding. (format error)");
                        break;
                    case 0xFFDD: // DRI
                        Ri = readNumber();
                        break;
                    case 0xFFEF: // APP15
                        readApp();
                        break;
                    case 0xFFFE: // COM
                        readComment();
                        break;
                    // Unlike readImage, a code not listed ends decoding; this includes the 0
                    // returned after the last pixel and an EOI that reaches this switch.
                    default:
                        return;
                }
                current = get16();
                continue;
            }

            if (current == 0xFFDC && scan_num == 1) // DNL after the first scan
            {
                readNumber();
                current = get16();
            }

            if (current == 0xFFD9) // EOI
            {
                break;
            }
        }
    }

    /**
     * Decodes one scan of a single-component image, updating PREDZERO, x, y and num, and returns
     * the marker that stopped it or 0. Without restarts, samples go into an int array, predictions
     * are read back from that array, and the raster is filled by one setSamples call. With
     * restarts, each interval is decoded sample by sample through decode_SampleOneComponent and
     * outputOneComponent.
     */
    private int innerDecodeOneComp(int current) throws IOException {
        int RST_num = 0; //restart interval is not used yet

        while (true) {
            int[] temp = new int[1];
            int[] index = new int[1];
            temp[0] = 0;
            // PREDZERO, the running prediction, is reset to 2^(P-1) at the scan start and after
            // each restart marker.
            index[0] = 0;
            // reset the predictor
            PREDZERO = resetPrediction;

            //one non-interleaved scan (nice and simple)
            if (Ri == 0) {
                // Optimized version
                int[] decodedSamples = new int[FH.X * FH.Y];
                // The first sample is decoded with the helper; every later one goes through the
                // inlined copy of HuffmanValue and getn below, which must keep the same bit and
                // marker handling as those methods.
                current = decode_SampleOneComponent(temp, index);

                final int mask = 0xFFFF;
                final int one = 1;
                final int n_one = -1;

                int flow = 0;
                // Each pass stores the sample just decoded at index num, forms the next
                // prediction, then decodes the next difference into PREDZERO; a marker (nonzero
                // current) ends the loop.
                while ((current == 0)) {
                    if ((x < Xsize) && (y < Ysize)) {
                        decodedSamples[num++] = PREDZERO;
                        if (x == 0) {
                            firstInLine[0] = PREDZERO;
                        }
                    }
                    // Stops right after the last pixel is stored, so no bits past the final sample
                    // are read.
                    if (x == Xsize - 1 && y == Ysize - 1) {
                        break;
                    }

                    // On a row wrap, the first sample of the new row is predicted from the sample
                    // above it, kept in firstInLine; on row 0 PREDZERO stays as the left sample.
                    x++;
                    if (x >= Xsize) {
                        y++;
                        x = 0;
                        PREDZERO = firstInLine[0];
                    } else if (y > 0) {
                        // num already points at the new position, so num - Xsize is the sample
                        // above and num - Xsize - 1 the one above-left; e.g. Xsize 4 and num 6 (x
                        // 2, y 1) give indices 2 and 1.
                        PREDZERO = predict(PREDZERO & 0xFFFF, decodedSamples[num - Xsize] & 0xFFFF, decodedSamples[num - Xsize - 1] & 0xFFFF);
                    }

                    // decode_SampleOneComponent() inlined
                    // decode the DC coefficent
                    // decode the difference
                    int value;

                    //** HuffmanValue() **//
                    //if index[0] is too low to decode value
                    if (index[0] < 8) {
                        //shift in another 8bits, update index
                        //to show the 8bits

                        temp[0] <<= 8;
                        // inlined get8()
                        if (bufferCursor == BUFFER_LENGTH_MINUS_ONE) {
                            // Inlined byte read: the byte in the last slot is taken and the next
                            // block read at once, so bufferCursor stays below BUFFER_LENGTH.
                            value = readBuffer[BUFFER_LENGTH_MINUS_ONE] & 0xFF;
                            currentReadBytes = in.read(readBuffer, 0, BUFFER_LENGTH);
                            bufferCursor = 0;
                        } else {
                            value = readBuffer[bufferCursor++] & 0xFF;
                        }

                        //check for markers
                        if (value == 0xFF) {
                            // inlined get8()
                            if (bufferCursor == BUFFER_LENGTH_MINUS_ONE) {
                                // After an 0xFF comes either a stuffed 0x00, standing for the data
                                // byte 0xFF, or a marker code.
                                marker = readBuffer[BUFFER_LENGTH_MINUS_ONE] & 0xFF;
                                currentReadBytes = in.read(readBuffer, 0, BUFFER_LENGTH);
                                bufferCursor = 0;
                            } else {
                                marker = readBuffer[bufferCursor++] & 0xFF;
                            }
                            //is it a stuffed 0?
                            if ((marker != 0x00) && (marker != 0xd9)) {
                                // Only a nonzero code other than 0xD9 arms marker_index, so the
                                // 0xFF left in the window is later reported as a marker instead of
                                // being decoded as data.
                                marker_index = 8;
                            }
                            if (marker == 0xd9) {
                                marker = 0x00;
                            }
                        }
                        // The window now holds index + 8 unread bits, and its top eight index the
                        // root table.
                        temp[0] |= value;
                    } else {
                        // With eight or more bits already buffered no byte is needed; lowering
                        // index by 8 makes temp >> index yield the next eight bits.
                        index[0] -= 8;
                    }
                    // get the same value in Huffman table back
                    int code = dcTab[0][temp[0] >> index[0]];

                    // A subtable pointer while a marker is pending means the code would run into
                    // the marker, so the marker is reported.
                    if (((code & MSB) != 0) && (marker_index != 0)) {
                        marker_index = 0;
                        current = 0xFF00 | marker;
                    } else {
                        // we get a code from the table..
                        if ((code & MSB) != 0) {
                            // Long code: keep only the unread bits, append a byte, and look up
                            // subtable (code & 0xFF) with the next eight bits; index grows by 8
                            // for the extra byte.
                            temp[0] &= mask >> 16 - index[0];
                            temp[0] <<= 8;

                            // inlined get8()
                            if (bufferCursor == BUFFER_LENGTH_MINUS_ONE) {
                                value = readBuffer[BUFFER_LENGTH_MINUS_ONE] & 0xFF;
                                currentReadBytes = in.read(readBuffer, 0, BUFFER_LENGTH);
                                bufferCursor = 0;
                            } else {
                                value = readBuffer[bufferCursor++] & 0xFF;
                            }

                            if (value == 0xFF) {
                                // inlined get8()
                                if (bufferCursor == BUFFER_LENGTH_MINUS_ONE) {
                                    marker = readBuffer[BUFFER_LENGTH_MINUS_ONE] & 0xFF;
                                    currentReadBytes = in.read(readBuffer, 0, BUFFER_LENGTH);
                                    bufferCursor = 0;
                                } else {
                                    marker = readBuffer[bufferCursor++] & 0xFF;
                                }

                                if (marker != 0x00) {
                                    marker_index = 8;
                                }
                            }
                            temp[0] |= value;
                            code = dcTab[0][(code & 0xFF) * 256 + (temp[0] >> index[0])];
                            index[0] += 8;
                        }
                        // Removes the code's length from the window, as in HuffmanValue; for
                        // lengths 9 to 16 the earlier +8 keeps the result in range.
                        index[0] += 8 - (code >> 8);
                        if (index[0] < 0) {
                            error("index=" + index[0] + " temp=" + temp[0] + " code=" + code + " in HuffmanValue()");
                        }
                        // prepare to interpret from a ffxx
                        if (index[0] < marker_index) {
                            // If the unread bits now reach into a pending marker's 0xFF, that
                            // marker ends the scan instead of the value.
                            marker_index = 0;
                            current = 0xFF00 | marker;
                        } else {
                            temp[0] &= mask >> 16 - index[0];
                            // The low byte is the category: the number of extra bits that carry
                            // the difference.
                            current = code & 0xFF;
                        }
                    }
                    // ** END HuffmanValue() **//

                    if (current < 0xFF00) {
                        // Category 0 means a zero difference, so PREDZERO already holds the
                        // sample.
                        if (current == 0) {
                            current = 0;
                        } else {
                            // Category 16 has no extra bits and means a difference of 32768. The
                            // sign is chosen opposite to PREDZERO's; both signs give the same low
                            // 16 bits, which later predictions mask to.
                            if (current == 16) {
                                if (PREDZERO >= 0) {
                                    PREDZERO -= 32768;
                                } else {
                                    PREDZERO += 32768;
                                }
                            } else {
                                // The category's extra bits are taken from the window; a negative
                                // index means more bytes must be read first.
                                index[0] -= current;
                                if ((index[0] >= 0) && (index[0] < marker_index)) {
                                    marker_index = 0;
                                    PREDZERO += (0xFF00 | marker) << 8;
                                } else {

                                    // /*** getn() inlined ***/
                                    // receive n bits from stream
                                    switch (0) {
                                        // A switch with a single case gives the inlined getn a
                                        // block that break can leave early, in place of getn's
                                        // return statements.
                                        case 0:
                                            int result;
                                            if (index[0] >= 0) {
                                                result = temp[0] >> index[0];
                                                temp[0] &= mask >> 16 - index[0];
                                            } else {

                                                // Too few bits are buffered: append one byte, and a
                                                // second one if still short, checking each 0xFF for
                                                // a marker as the other readers do.
                                                temp[0] <<= 8;
                                                int inputByte = get8();

                                                if (inputByte == 0xFF) {
                                                    marker = get8();

                                                    if (marker != 0) {
                                                        marker_index = 8;
                                                    }
                                                }

                                                temp[0] |= inputByte;
                                                index[0] += 8;
                                                if (index[0] < 0) {
                                                    if (marker_index != 0) {
                                                        marker_index = 0;
                                                        PREDZERO += (0xFF00 | marker) << 8;
                                                        break;
                                                    } else {

                                                        temp[0] <<= 8;
                                                        inputByte = get8();

                                                        if (inputByte == 0xFF) {
                                                            marker = get8();
                                                            if (marker != 0) {
                                                                marker_index = 8;
                                                            }
                                                        }

                                                        temp[0] |= inputByte;
                                                        index[0] += 8;
                                                    }
                                                }

                                                if (index[0] < 0) {
                                                    error("index=" + index[0] + " in getn()");
                                                }
                                                if (index[0] < marker_index) {
                                                    marker_index = 0;
                                                    PREDZERO += (0xFF00 | marker) << 8;
                                                    break;
                                                }

                                                result = temp[0] >> index[0];
                                                temp[0] &= mask >> 16 - index[0];
                                            }
                                            // JPEG sign extension: a value below 2^(current-1) is
                                            // negative, e.g. current 3 with bits 010 = 2 gives 2 -
                                            // 8 + 1 = -5, while 110 = 6 stays 6.
                                            if (result < (one << (current - 1))) {
                                                result += ((n_one << current) + 1);
                                            }
                                            PREDZERO += result;
                                            break;

                                        default:
                                            break;
                                    }
                                    // /*** END getn() ***/

                                }
                            }
                        }
                        // Reset so that the while loop continues; a marker value (0xFF00 or above)
                        // skips this and ends the loop.
                        current = 0;
                    }
                }

                // Writes every decoded sample into band 0 in row-major order; positions never
                // reached keep the 0 of the new array.
                target.setSamples(0, 0, FH.X, FH.Y, 0, decodedSamples);
                return current;

            } else {
                // With restarts, each sample of an interval is written as soon as it is decoded,
                // and predictions are read back from the raster.
                for (int MCU_num = 0; MCU_num < Ri; MCU_num++) {
                    current = decode_SampleOneComponent(temp, index);
                    outputOneComponent();
                    //find marker or end of [MCU_num]MCU's including padding
                    if (current != 0) {
                        break; // break MCU_num
                    }
                }
                if (current == 0) {
                    if (marker_index != 0) {
                        current = 0xFF00 | marker;
                        marker_index = 0;
                    } else {
                        current = get16();
                    }
                }
                // A restart marker is taken only while the last stream read did not report end of
                // stream; any other code is returned to the caller.
                if (currentReadBytes >= 0 && (current >= 0xFFD0 && current <= 0xFFD7)) { // RST0..RST7
                    RST_num++;
                } else {
                    return current;
                }
            }
        }
    }

    /**
     * Decodes one sample for every scan component, adding nBlock[Cs] differences to PrevDC[Cs].
     * Returns 0 on success, or the marker found: HuffmanValue reports one as 0xFF00 or above, and
     * getn reports EOI as 0xFFD9 << 8.
     */
    private int decode_Sample(final int[] PrevDC, final int[] temp, final int[] index) throws IOException {

        for (int Cs = 0; Cs < nComp; Cs++) {
            for (int i = 0; i < nBlock[Cs]; i++) {
                // decode the DC coefficent
                // decode the difference
                final int value = HuffmanValue(dcTab[Cs], temp, index);
                if (value >= 0xFF00) {
                    return value;
                }
                final int got = getn(value, temp, index);
                if (got == (0xFFD9 << 8)) { // EOI found while reading bits
                    return 0xFFD9;
                }
                PrevDC[Cs] += got;
            } // end block
        } // end component

        return 0;
    }

    /**
     * Single-component version: returns 0 after adding the difference to PREDZERO, or the marker.
     * getn shifts RST and EOI left by 8 to keep them apart from differences, and >> 8 undoes that,
     * e.g. 0xFFD900 >> 8 = 0xFFD9.
     */
    private int decode_SampleOneComponent(final int[] temp, final int[] index) throws IOException {

        // decode the difference
        final int value = HuffmanValue(dcTab[0], temp, index);
        if (value >= 0xFF00) {
            return value;
        }
        final int got = getn(value, temp, index);
        if ((got >= (0xFFD0 << 8) && got <= (0xFFD7 << 8)) || got == (0xFFD9 << 8)) { // RST0..RST7 or EOI found while reading bits
            return got >> 8;
        } else {
            PREDZERO += got;
        }
        //end block
        return 0;
    }

    /**
     * Reads the n extra bits that follow a Huffman category and turns them into a signed
     * difference. n 0 gives 0; n 16 gives 32768 with the sign opposite to PREDZERO's, even when
     * called for multi-component scans. A marker met while reading is returned as (0xFF00 |
     * marker) << 8, well beyond any difference, whose magnitude is at most 32768.
     */
    private int getn(final int n, final int[] temp, final int[] index) throws IOException {

        int result;

        final int one = 1;
        final int n_one = -1;
        final int mask = 0xFFFF;

        if (n == 0) {
            result = 0;
        } else if (n == 16) {
            if (PREDZERO >= 0) {
                result = -32768;
            } else {
                result = 32768;
            }

        } else {

            // receive n bits from stream
            index[0] -= n;
            // Enough bits are buffered: the top n of the unread bits form the value, unless they
            // overlap a pending marker's 0xFF.
            if (index[0] >= 0) {
                if (index[0] < marker_index) {
                    marker_index = 0;
                    return (0xFF00 | marker) << 8;
                }

                result = temp[0] >> index[0];
                temp[0] &= mask >> 16 - index[0];
            } else {
                // index went negative: append a byte; EOI after 0xFF returns at once, and a second
                // byte is read if one was not enough and no marker is pending.
                temp[0] <<= 8;
                int inputByte = get8();
                if (inputByte == 0xFF) {
                    marker = get8();

                    if (marker != 0x00 && marker != 0xd9) {
                        marker_index = 8;
                    }

                    if (marker == 0xd9) {
                        return (0xFF00 | marker) << 8;
                    }
                }
                temp[0] |= inputByte;
                index[0] += 8;
                if (index[0] < 0) {
                    if (marker_index != 0) {
                        marker_index = 0;
                        return (0xFF00 | marker) << 8;
                    } else {

                        temp[0] <<= 8;
                        inputByte = get8();
                        if (inputByte == 0xFF) {
                            marker = get8();
                            if (marker != 0) {
                                marker_index = 8;
                            }
                        }
                        temp[0] |= inputByte;
                        index[0] += 8;
                    }
                }

                if (index[0] < 0) {
                    error("index=" + index[0] + " in getn()");
                }
                if (index[0] < marker_index) {
                    marker_index = 0;
                    return (0xFF00 | marker) << 8;
                }

                result = temp[0] >> index[0];
                temp[0] &= mask >> 16 - index[0];
            }

            if (result < (one << (n - 1))) {
                result += ((n_one << n) + 1);
            }
        }

        return result;
    }

    /**
     * Decodes one Huffman code from the bit window and returns its value (the difference
     * category), or 0xFF00 | marker when the code would read into a pending marker. Between calls,
     * temp holds exactly index[0] unread bits in its low end. The table has a 256-entry root
     * indexed by the next eight bits, each entry packed as value | length << 8, plus subtables for
     * codes longer than eight bits.
     */
    private int HuffmanValue(final int[] table, final int[] temp, final int[] index) throws IOException {
        int value;
        final int mask = 0xFFFF;

        // With fewer than eight unread bits, a byte is appended so that at least eight are
        // available for the lookup.
        if (index[0] < 8) {

            temp[0] <<= 8;
            value = get8();

            if (value == 0xFF) {
                marker = get8();

                if (marker != 0x00 && marker != 0xd9) {
                    marker_index = 8;
                }
            }

            temp[0] |= value;
        } else {
            index[0] -= 8;
        }

        // temp >> index yields exactly the next eight bits.
        final int code = table[temp[0] >> index[0]];
        if (((code & MSB) != 0)) {
            if (marker_index != 0) {
                marker_index = 0;
                return 0xFF00 | marker;
            } else {
                temp[0] &= mask >> 16 - index[0];
                temp[0] <<= 8;
                value = get8();
                if (value == 0xFF) {
                    marker = get8();
                    if (marker != 0) {
                        marker_index = 8;
                    }
                }
                temp[0] |= value;

                // Subtable (code & 0xFF) is indexed by the following eight bits; the +8 accounts
                // for the extra byte appended.
                value = table[(code & 0xFF) * 256 + (temp[0] >> index[0])];
                index[0] += 8;
            }
        } else {
            value = code;
        }
        // value >> 8 is the code length, so this removes the code's bits: a 3-bit code read with
        // index 4 leaves 4 + 8 - 3 = 9 unread bits.
        index[0] += (8 - (value >> 8));
        if (index[0] < 0) {
            error("index=" + index[0] + " temp=" + temp[0] + " code=" + value + " in HuffmanValue()");
        }
        if (index[0] < marker_index) {
            marker_index = 0;
            return 0xFF00 | marker;
        } else {
            // Keeps only the unread bits: mask >> 16 - index with index 9 is 0x1FF.
            temp[0] &= mask >> 16 - index[0];
            return (value & 0xFF);
        }
    }

    /**
     * Writes the sample(s) in PRED at (x, y), advances the position and replaces PRED with the
     * next prediction. On row 0, PRED is left as the sample just written, the left neighbor. The
     * first sample of each later row takes firstInLine. Elsewhere predict gets the left value
     * masked to 16 bits, and the above and above-left samples read back from the raster.
     */
    private void output(final int[] PRED) //write one pixel into the raster
    {
        num++;
        if ((x < Xsize) && (y < Ysize)) {
            // Three components go in as one pixel; setPixel reads the first three entries of PRED.
            if (nComp == 1) {
                target.setSample(x, y, 0, PRED[0]);
            } else if (nComp == 3) {
                target.setPixel(x, y, PRED);
            }
            if (x == 0) {
                for (int i = 0; i < nComp; i++) {
                    firstInLine[i] = PRED[i];
                }
            }
        }
        x++;
        if (x >= Xsize) {
            y++;
            x = 0;
            for (int i = 0; i < nComp; i++) {
                PRED[i] = firstInLine[i];
            }
        } else if (y > 0) {
            for (int i = 0; i < nComp; i++) {
                PRED[i] = predict(PRED[i] & 0xFFFF, target.getSample(x, y - 1, i), target.getSample(x - 1, y - 1, i));
            }
        }
    }

    /**
     * Running prediction of the single-component paths; decode steps add differences to it, and
     * getn reads its sign for category 16.
     */
    private int PREDZERO;

    /**
     * Single-component version of output, using PREDZERO. It needs the previous row already in the
     * raster, which holds on this path because each sample is written as soon as it is decoded.
     */
    private void outputOneComponent() {
        num++;
        if ((x < Xsize) && (y < Ysize)) {
            target.setSample(x, y, 0, PREDZERO);
            if (x == 0) {
                firstInLine[0] = PREDZERO;
            }
        }
        x++;
        if (x >= Xsize) {
            y++;
            x = 0;
            PREDZERO = firstInLine[0];
        } else if (y > 0) {
            PREDZERO = predict(PREDZERO & 0xFFFF, target.getSample(x, y - 1, 0), target.getSample(x - 1, y - 1, 0));
        }
    }

    /**
     * predictor of the scan's selection value (SH.Ss) from the samples left (a), above (b) and
     * above left (c); the first line and the first column keep predictor 1 and 2.
     */
    private int predict(final int a, final int b, final int c) {
        // The selection value from the scan header picks the formula. With a = 100, b = 110, c =
        // 105: 4 gives 105, 5 gives 102, 6 gives 110 + (-5 >> 1) = 107, and 7 gives 105; 1 and any
        // other value return a.
        switch (SH.Ss) {
            case 2: return b;
            case 3: return c;
            case 4: return a + b - c;
            case 5: return a + ((b - c) >> 1);
            case 6: return b + ((a - c) >> 1);
            case 7: return (a + b) >> 1;
            default: return a;
        }
    }

    /**
     * reads number.
     */
    private int readNumber() throws IOException {
        // read member length indicator (should be 4)
        final int Ld = get16();
        // The segment length must be 4, two length bytes plus the 16-bit value; a mismatch only
        // logs, and the next two bytes are still returned.
        if (Ld != 4) {
            error("ERROR: Define number format error [Ld!=4]");
        }
        return get16();
    }

    /**
     * reads JFIF field.
     */
    private void readJFIF() throws IOException {
        // Skips the APP0 payload; the length counts its own two bytes.
        final int length = get16();
        final int remainingBytes = length - 2;

        for (int i = 0; i < remainingBytes; i++) {
            get8();
        }
    }

    /**
     * reads comment.
     */
    private String readComment() throws IOException {
        // Reads Lc - 2 bytes as characters, one byte per char; both callers discard the text.
        int count = 0;
        final StringBuffer sb = new StringBuffer();
        int i = 0;
        int Lc = get16();
        count += 2;

        while (count < Lc) {
            sb.append((char) get8());
            count++;
            i++;
        }
        return sb.toString();
    }

    /**
     * reads Application block (not used).
     */
    private int readApp() throws IOException {
        // Skips the segment's payload and returns its length.
        int count = 0;
        int Lp = get16();
        count += 2;

        while (count < Lp) {
            get8();
            count++;
        }
        return Lp;
    }

    //input stream utilities
    protected final int get8() throws IOException {

        // Refills when every valid byte has been used. At the final slot, the byte is taken and
        // the next block read at once, so bufferCursor never reaches BUFFER_LENGTH.
        if (bufferCursor >= currentReadBytes) {
            fillBuffer();
        }
        if (bufferCursor == BUFFER_LENGTH_MINUS_ONE) {
            final int last = readBuffer[BUFFER_LENGTH_MINUS_ONE] & 0xFF;
            currentReadBytes = in.read(readBuffer, 0, BUFFER_LENGTH);
            bufferCursor = 0;
            return last;
        }
        return readBuffer[bufferCursor++] & 0xFF;
    }
    /**
     * bufferCursor is the next byte to return. currentReadBytes is the count of valid bytes from
     * the last read, or -1 at end of stream. streamEnded is set once fillBuffer has supplied its
     * zero block.
     */
    private int bufferCursor = 0;
    private int currentReadBytes;
    private boolean streamEnded = false;

    // at the end of the stream one buffer of zero bytes is supplied, then reading fails
    private void fillBuffer() throws IOException {
        // Once the zero block has been used up, any further refill fails with EOFException.
        if (streamEnded) {
            throw new EOFException("Unexpected end of stream");
        }
        bufferCursor = 0;
        // Retries while a read returns no bytes.
        do {
            currentReadBytes = in.read(readBuffer, 0, BUFFER_LENGTH);
        } while (currentReadBytes == 0);
        // At end of stream the buffer becomes 4095 zero bytes, returned as data until the next
        // refill throws.
        if (currentReadBytes < 0) {
            streamEnded = true;
            Arrays.fill(readBuffer, (byte) 0);
            currentReadBytes = BUFFER_LENGTH_MINUS_ONE;
        }
    }

    /**
     * Big-endian: the first byte is the high byte, e.g. 0xFF then 0xD8 gives 0xFFD8.
     */
    private final int get16() throws IOException {
        int temp = get8();
        temp <<= 8;
        temp |= get8();
        return temp;
    }

    //error handling
    private void error(final String error) {
        // Only logs, so decoding continues after every format error reported this way.
        Logger.getLogger(this.getClass().getSimpleName()).log(Level.WARNING, "Error in Lossless Reader decoding, " + error);
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(final int imageIndex)
            throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Frame component fields; H and V come from the two nibbles of one byte and give nBlock = H *
     * V.
     */
    class ComponentSpec {

        int C; //Component identifier
        int H; //Horizontal sampling factor
        int V; //Vertical sampling factor
        int Tq; //Quantization table destination selector
    }

    /**
     * Frame header parsed at the SOF marker; the component arrays are indexed from 1 to Nf, and
     * slot 0 holds an empty spec.
     */
    protected class FrameHeader {

        int SOF; //Start-of-Frame
        int Lf; //Frame header length
        int P; //Sample precision
        int Y; //Number of lines
        int X; //Number of samples per line
        int Nf; //Number of image components in a frame
        ComponentSpec[] Comp; //Component specifications
        int[] compAlias; //component aliases

        /**
         * Reads the SOF segment, counting bytes to check against Lf, which should be 8 + 3 * Nf,
         * e.g. 11 for one component; mismatches only log.
         */
        public int get(final int sof) throws IOException {
            int c;
            int temp;
            int count = 0;

            SOF = sof;

            Lf = get16();
            count += 2;
            P = get8();
            //the manner in which LOSSLESS-JPEG handles the predictions
            //at image boundaries depends on the precision of the file
            //PREDICTION_RESET=2 ^(P-1)
            //where P is the precision
            resetPrediction = 1 << (P - 1);
            // e.g. P 12 gives 2048, P 16 gives 32768.
            count++;
            Y = get16();
            count += 2;
            X = get16();
            count += 2;
            Nf = get8();
            count++;

            // Nf + 1 entries let component i live at index i; the alias searches and the debug log
            // loop from 1.
            Comp = new ComponentSpec[Nf + 1];
            compAlias = new int[Nf + 1];
            for (int i = 0; i <= Nf; i++) {
                Comp[i] = new ComponentSpec();
            }
            for (int i = 1; i <= Nf; i++) {
                if (count > Lf) {
                    error("ERROR: frame format error");
                }
                c = get8();
                count++;
                compAlias[i] = c;
                Comp[i].C = c;
                temp = get8();
                count++;
                // High nibble is H and low nibble is V: 0x21 gives H 2, V 1.
                Comp[i].H = (temp >> 4);
                Comp[i].V = (temp & 0xF);
                Comp[i].Tq = get8();
                count++;
            }

            if (count != Lf) {
                error("ERROR: frame format error [Lf!=count]");
            }
            return 1;
        }
    }

    protected class ScanComponent {

        int Cs; /* Scan component selector */

        int Td; /* DC entropy coding table destination selector */
    }

    /**
     * Scan header parsed at SOS; Ss is the predictor selection read by predict.
     */
    protected class ScanHeader {

        int Ls; //Scan header length
        int Ns; //Number of image components in scan
        int Ss;
        int Se;
        int Ah;
        int Al;
        ScanComponent[] Comp; //Component specification

        /**
         * Reads the SOS segment and validates each selector so that the decoders' lookups cannot
         * fail: Ns must be 1..Nf, Td must name one of the four tables, and Cs must match a frame
         * alias. The byte count should be 6 + 2 * Ns, e.g. 8 for one component; a mismatch only
         * logs.
         */
        int get() throws IOException {
            int count = 0;

            Ls = get16();
            count += 2;
            Ns = get8();
            count++;
            if (Ns < 1 || Ns > FH.Nf) {
                throw new IIOException("Invalid number of scan components " + Ns);
            }
            Comp = new ScanComponent[Ns];
            int temp;
            for (int i = 0; i < Ns; i++) {
                Comp[i] = new ScanComponent();

                if (count > Ls) {
                    error("ERROR: scan header format error");
                }

                Comp[i].Cs = get8();
                count++;
                temp = get8();
                count++;
                // The high nibble selects the DC table; the low nibble is not kept.
                Comp[i].Td = (temp >> 4);

                if (Comp[i].Td >= HuffTab.length) {
                    throw new IIOException("Invalid Huffman table selector " + Comp[i].Td);
                }
                boolean known = false;
                for (int j = 1; j <= FH.Nf; j++) {
                    if (FH.compAlias[j] == Comp[i].Cs) {
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    throw new IIOException("Unknown scan component " + Comp[i].Cs);
                }
            }

            Ss = get8();
            count++;
            Se = get8();
            count++;
            temp = get8();
            count++;
            Ah = temp >> 4;
            Al = temp & 0x0F;

            if (count != Ls) {
                error("ERROR: scan header format error [count!=Ns]");
            }
            return 1;
        }
    }
    /**
     * Lookup tables indexed by [table id][class: 0 DC, 1 AC]; each has MAX_HUFFMAN_SUBTREE blocks
     * of 256 entries, with block 0 as the root.
     */
    private int[][][] HuffTab = new int[4][2][256 * MAX_HUFFMAN_SUBTREE];

    /**
     * Fills tab from the canonical code counts L and values V. Each code of length 1..8 covers
     * every 8-bit prefix that starts with it, 256 >> length root slots, e.g. 64 for a 2-bit code.
     * Root slots left after the short codes point, with MSB set, to subtables numbered 1, 2 and so
     * on. Codes of length 9..16 then fill those subtables in order, 256 >> (length - 8) slots
     * each: 128 for 9 bits, 1 for 16. Canonical order makes the nth free root prefix match the nth
     * subtable.
     */
    private void Build_HuffTab(final int[] tab, final int[] L, final int[][] V) {
        final int tableSize = 256;
        int current_table = 0;

        int k = 0;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < L[i]; j++) {
                for (int n = 0; n < (tableSize >> (i + 1)); n++) {
                    // i + 1 << 8 parses as (i + 1) << 8, packing the length above the value, e.g.
                    // value 5 with length 3 gives 0x305.
                    tab[k] = V[i][j] | (i + 1 << 8);
                    k++;
                }
            }
        }

        int i = 1;
        while (k < 256) {
            // Capping at MAX_HUFFMAN_SUBTREE - 1 keeps every subtable pointer inside tab.
            tab[k] = Math.min(i, MAX_HUFFMAN_SUBTREE - 1) | MSB; // unused codes share the last, empty subtable
            k++;
            i++;
        }

        current_table++;

        k = 0;
        for (i = 8; i < 16; i++) {
            for (int j = 0; j < L[i]; j++) {
                for (int n = 0; n < (tableSize >> (i - 7)); n++) {
                    tab[(current_table * 256) + k] = V[i][j] | (i + 1 << 8);
                    k++;
                }
                // A subtable is full after 256 slots; running past 256 only logs.
                if (k >= 256) {
                    if (k > 256) {
                        error("ERROR: Huffman table error(1)!");
                    }
                    k = 0;
                    current_table++;
                }
            }
        }
    }

    /**
     * Holds DHT contents per [id][class] and rebuilds HuffTab after each DHT segment.
     */
    protected class HuffmanTable {

        int Lh; //Huffman table definition length
        /**
         * Tc[t][c] becomes 1 once table t of class c has been defined, and only defined tables are
         * rebuilt; Th[t] marks id t.
         */
        int[][] Tc = new int[4][2]; //Table class table destination identifier
        int[] Th = new int[4];

        /**
         * L counts the codes of each length 1..16; V holds up to 200 values per length, the limit
         * that get checks.
         */
        int[][][] L = new int[4][2][16]; //Number of Huffman codes of length 1<=i<=16

        int[][][][] V = new int[4][2][16][200]; //Value associated with each Huffman code

        public HuffmanTable() {
            Tc[0][0] = 0;
            Tc[1][0] = 0;
            Tc[2][0] = 0;
            Tc[3][0] = 0;
            Tc[0][1] = 0;
            Tc[1][1] = 0;
            Tc[2][1] = 0;
            Tc[3][1] = 0;
            Th[0] = 0;
            Th[1] = 0;
            Th[2] = 0;
            Th[3] = 0;
        }

        /**
         * Parses a DHT segment, which may define several tables in a row, each as a class/id byte,
         * 16 counts and then the values.
         */
        int get() throws IOException {
            int temp;
            int count = 0;

            int i, j, t, c;

            Lh = get16();
            count += 2;
            while (count < Lh) {
                temp = get8();
                count++;
                // The low nibble is the table id (0..3) and the high nibble is the class (0 DC, 1
                // AC).
                t = temp & 0x0F;

                if (t > 3) {
                    throw new IIOException("Huffman table ID > 3");
                }
                c = temp >> 4;

                if (c > 1) {
                    throw new IIOException("Huffman table [Table class > 1 ]");
                }

                // Counts are read into a local array and checked before any stored table changes.
                final int[] lengths = new int[16];
                int codeSpace = 0;
                int secondLevel = 0;
                for (i = 0; i < 16; i++) {
                    lengths[i] = get8();
                    count++;
                    if (lengths[i] > V[t][c][i].length) {
                        throw new IIOException("Huffman table format error [too many codes of length " + (i + 1) + "]");
                    }
                    // Code space is counted in units of 2^-16: a code of length i + 1 uses 2^(15 -
                    // i) units, e.g. 32768 for length 1. The total may not exceed 65536, and codes
                    // of length 9..16 may not need more than 49 subtables of 256 units; three
                    // 9-bit codes, for example, use 384 units, one and a half subtables.
                    codeSpace += lengths[i] << (15 - i);
                    if (i >= 8) {
                        secondLevel += lengths[i] << (15 - i);
                    }
                }
                if (codeSpace > (1 << 16) || secondLevel > (MAX_HUFFMAN_SUBTREE - 1) * 256) {
                    throw new IIOException("Huffman table format error [invalid code lengths]");
                }
                Th[t] = 1;
                Tc[t][c] = 1;
                System.arraycopy(lengths, 0, L[t][c], 0, 16);
                for (i = 0; i < 16; i++) {
                    for (j = 0; j < L[t][c][i]; j++) {
                        if (count > Lh) {
                            error("ERROR: Huffman table format error [count>Lh]");
                        }
                        V[t][c][i][j] = get8();
                        count++;
                    }
                }
            }

            if (count != Lh) {
                error("ERROR: Huffman table format error [count!=Lf]");
            }

            // Rebuilds every defined table, not only those in this segment, in place, into the
            // arrays that dcTab may already reference.
            for (i = 0; i < 4; i++) {
                for (j = 0; j < 2; j++) {
                    if (Tc[i][j] != 0) {
                        Build_HuffTab(HuffTab[i][j], L[i][j], V[i][j]);
                    }
                }
            }

            return 1;
        }
    }
}
