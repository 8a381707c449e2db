package com.ellarel.rapidwright.device;

/**
 * A part: a device in a package at a speed grade, with its family, architecture and series.
 * Parts come from {@link PartNameTools#getPart(String)}.
 */
public class Part {

	private String name;

	private String device;

	private String pkg;

	private String speedGrade;

	private FamilyType family;

	/**
	 * The architecture is stored apart from the family and is read from its own column of the part
	 * table.
	 */
	private FamilyType architecture;

	private Series series;

	/**
	 * Only classes in this package build parts; PartNameTools builds them from the part table.
	 */
	Part(String name, String device, String pkg, String speedGrade, FamilyType family,
			FamilyType architecture, Series series) {
		this.name = name;
		this.device = device;
		this.pkg = pkg;
		this.speedGrade = speedGrade;
		this.family = family;
		this.architecture = architecture;
		this.series = series;
	}

	/** @return The full part name, e.g. xc7z020clg400-1. */
	public String getName() {
		return name;
	}

	/** @return The device name, e.g. xc7z020. */
	public String getDevice() {
		return device;
	}

	/** @return The package name, e.g. clg400. */
	public String getPkg() {
		return pkg;
	}

	/** @return The speed grade, e.g. 1 or 2-e. */
	public String getSpeedGrade() {
		return speedGrade;
	}

	public FamilyType getFamily() {
		return family;
	}

	public FamilyType getArchitecture() {
		return architecture;
	}

	public Series getSeries() {
		return series;
	}

	public boolean isSeries7() {
		// Series values are compared by identity, so the table's series column must name a
		// constant exactly.
		return series == Series.Series7;
	}

	public boolean isVersal() {
		return series == Series.Versal;
	}
}
