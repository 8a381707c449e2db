package com.ellarel.rapidwright.device;

/**
 * A programmable connection inside a site: one input of a routing BEL to its output.
 */
public final class SitePIP {
	private final BELPin inputPin;

	private final BELPin outputPin;

	SitePIP(BELPin inputPin, BELPin outputPin) {
		this.inputPin = inputPin;
		this.outputPin = outputPin;
	}

	/**
	 * SitePIP has no equals, so index lookups in Site2 match only the very object Site2 created.
	 * The input and output pins belong to the same BEL.
	 */
	public BEL getBEL() {
		return inputPin.getBEL();
	}

	public String getBELName() {
		return inputPin.getBEL().getName();
	}

	public BELPin getInputPin() {
		return inputPin;
	}

	public BELPin getOutputPin() {
		return outputPin;
	}

	public String getInputPinName() {
		return inputPin.getName();
	}

	public String getOutputPinName() {
		return outputPin.getName();
	}
}
