// Stand-in for Sun's jai-imageio com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageReader (written from the project's callers).
package com.sun.media.imageioimpl.plugins.jpeg2000;

import javax.imageio.spi.ImageReaderSpi;

/**
 * The ImageIO JPEG 2000 reader under its old Sun name. Decoding is handed on to jai-imageio-jpeg2000's
 * reader, which reads a bare codestream or a JP2 file from its input.
 */
public class J2KImageReader extends com.github.jaiimageio.jpeg2000.impl.J2KImageReader {

    public J2KImageReader(ImageReaderSpi originator) {
        super(originator);
    }
}
