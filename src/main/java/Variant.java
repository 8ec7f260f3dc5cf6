/**
 * One alt base at a location of a chromosome, as listed for one sample, with the filter flag it
 * was read with ("passed", "failed", "IF", or "n/a" for variants given by the user).
 */
public class Variant {

	private int location;
	private char alt;
	private String chrom;
	/**
	 * The flag is only read back through its getter; neither equality check below looks at it.
	 */
	private String flag;
	/**
	 * Sample is the only field that separates equals from equalsWithoutSample.
	 */
	private String sample;

	public Variant(int location, char alt, String chrom, String flag, String sample) {
		this.location = location;
		this.alt = alt;
		this.chrom = chrom;
		this.flag = flag;
		this.sample = sample;
	}

	public int getLocation() {
		return location;
	}

	public char getAlt() {
		return alt;
	}

	public String getChrom() {
		return chrom;
	}

	public String getFlag() {
		return flag;
	}

	public String getSample() {
		return sample;
	}

	/**
	 * True when both name the same alt base at the same location of the same chromosome, whatever
	 * their samples.
	 */
	public boolean equalsWithoutSample(Variant other) {
		// A null chrom on this side throws NullPointerException, and so does a null argument.
		return location == other.getLocation() && alt == other.getAlt() && chrom.equals(other.getChrom());
	}

	/**
	 * Two variants are equal when chromosome, location, alt and sample are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false instead of throwing.
		if (!(obj instanceof Variant)) {
			return false;
		}
		Variant other = (Variant) obj;
		// The sample check comes after the location, alt and chromosome check, so it runs only
		// when those already match.
		return equalsWithoutSample(other) && sample.equals(other.getSample());
	}

}
