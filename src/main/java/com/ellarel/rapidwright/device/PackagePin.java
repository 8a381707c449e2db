package com.ellarel.rapidwright.device;

/**
 * A pin of a package, with the site and BEL it is bound to (if any) and its I/O bank.
 */
public class PackagePin {

	private String name;

	private Site site;

	private BEL bel;

	private String vccaux;

	private String function;

	private String bank;

	private int index;

	/**
	 * -1 means the row index has not been set.
	 */
	private int rowIndex = -1;

	/**
	 * -1 means the column index has not been set.
	 */
	private int columnIndex = -1;

	/**
	 * Pins are created through Package.createPin, which also registers them by name.
	 */
	PackagePin(String name, Site site, BEL bel, String vccaux) {
		this.name = name;
		this.site = site;
		this.bel = bel;
		this.vccaux = vccaux;
	}

	public Site getSite() {
		return site;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public void setBank(String bank) {
		this.bank = bank;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}
}
