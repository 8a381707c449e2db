package com.ellarel.rapidwright.design;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A port of a {@link Module}: a named connection point on the module's boundary, given by the site
 * pins it reaches, or by the names of the ports it passes through to.
 */
public class Port implements Serializable {

	private String name;

	/** Site pins of the module reached through this port; each pin points back at its port */
	private Set<SitePinInst> sitePinInsts = new HashSet<>();

	/** Names of the ports this port is logically connected to inside the module */
	private ArrayList<String> passThruPortNames = new ArrayList<>();

	/**
	 * Set by any output pin added; removing that pin does not clear it.
	 */
	private boolean outputPort;

	/** The clock kind of this port, null for a port that carries no clock */
	private PortType type;

	public Port(String name) {
		this.name = name;
	}

	/**
	 * Creates a port on one site pin. A null pin gives a port without pins; otherwise the port is
	 * an output when the pin is.
	 */
	public Port(String name, SitePinInst sitePinInst) {
		this(name);
		// A null pin leaves the port with no pins, so getNet gives null.
		if(sitePinInst != null) addSitePinInst(sitePinInst);
	}

	/**
	 * Creates a pass-through port, connected to the port passThruName and to no site pin.
	 */
	public Port(String name, boolean isOutput, String passThruName) {
		this(name);
		outputPort = isOutput;
		// A pass-through port has no site pins, so its net is always null.
		addPassThruPortName(passThruName);
	}

	/**
	 * Creates a port on several site pins, as when another port already reaches them.
	 */
	public Port(String name, Set<SitePinInst> sitePinInsts) {
		this(name);
		// Each pin is pointed at this port, replacing whatever port it pointed at before.
		for(SitePinInst p : sitePinInsts) {
			addSitePinInst(p);
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Gets the net of this port, the net on one of its site pins.
	 * @return The net of the port, or null when it has no pin or its pin has no net.
	 */
	public Net getNet() {
		// The set has no defined order, so if its pins carry different nets, any one of them may
		// be returned.
		for(SitePinInst p : sitePinInsts) {
			if(p.getNet() != null) return p.getNet();
		}
		return null;
	}

	public PortType getType() {
		return type;
	}

	public void setType(PortType type) {
		this.type = type;
	}

	public boolean isOutputPort() {
		return outputPort;
	}

	public void setOutputPort(boolean outputPort) {
		this.outputPort = outputPort;
	}

	public Set<SitePinInst> getSitePinInsts() {
		return sitePinInsts;
	}

	/**
	 * Adds a site pin to this port and points the pin at this port; an output pin makes this an
	 * output port.
	 */
	public void addSitePinInst(SitePinInst sitePinInst) {
		// Adding a pin twice keeps one copy, but still points the pin at this port again.
		sitePinInsts.add(sitePinInst);
		sitePinInst.setPort(this);
		if(sitePinInst.isOutPin()) outputPort = true;
	}

	public void removeSitePinInst(SitePinInst sitePinInst) {
		// The pin keeps pointing at this port: Module.removeSiteInst reads the port through the pin
		// after this call.
		sitePinInsts.remove(sitePinInst);
	}

	public ArrayList<String> getPassThruPortNames() {
		return passThruPortNames;
	}

	public void setPassThruPortNames(ArrayList<String> passThruPortNames) {
		// The given list is stored itself, so later changes to it show in this port.
		this.passThruPortNames = passThruPortNames;
	}

	public void addPassThruPortName(String portName) {
		passThruPortNames.add(portName);
	}
}
