// Stand-in for Sun's jai-imageio com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageReaderSpi (written from the project's callers).
package com.sun.media.imageioimpl.plugins.jpeg2000;

/**
 * The service provider of the JPEG 2000 reader under its old Sun name. Everything is handed on to
 * jai-imageio-jpeg2000's provider; the project only creates one to give it to a {@link J2KImageReader}.
 */
public class J2KImageReaderSpi extends com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi {

    public J2KImageReaderSpi() {
        super();
    }
}
