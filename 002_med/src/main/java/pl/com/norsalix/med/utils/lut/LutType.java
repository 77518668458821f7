/*
 * Names the lookup-table variants and flags each one as a color palette or not; only PET,
 * PET_20_STEP and the two HOT types are flagged as color.
 */
package pl.com.norsalix.med.utils.lut;

public enum LutType {
	b8(false),
	b10(false),
	b11(false),
	fire(false),
	jet(false),
	b10n(false),
	b11n(false),
	none(false),
	PET(true),
	PET_20_STEP(true),
	HOT_METAL_BLUE(true),
	HOT_IRON(true);

	private boolean colorLut;

	private LutType(boolean colorLut) {
		setColorLut(colorLut);
	}

	public boolean isColorLut() {
		return colorLut;
	}

	public void setColorLut(boolean colorLut) {
		this.colorLut = colorLut;
	}

}
