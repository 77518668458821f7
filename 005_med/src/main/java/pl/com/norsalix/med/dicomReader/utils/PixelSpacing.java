/*
 * Serializable pixel size with its unit, exposed to Jackson through the annotated public fields.
 * The two-argument constructor sets the unit to "mm". The private no-argument constructor gives
 * Jackson an instance to fill when reading JSON.
 */
package pl.com.norsalix.med.dicomReader.utils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class PixelSpacing implements Serializable {

    private static final long serialVersionUID = -1233923249601655105L;

    @JsonProperty
    public double pixelWidth;

    @JsonProperty
    public double pixelHeight;

    @JsonProperty
    public String unit;

    private PixelSpacing() {

    }

    public PixelSpacing(double pixelWidth, double pixelHeight) {
        this(pixelWidth, pixelHeight, "mm");
    }

    public PixelSpacing(double pixelWidth, double pixelHeight, String unit) {
        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
        this.unit = unit;
    }
}
