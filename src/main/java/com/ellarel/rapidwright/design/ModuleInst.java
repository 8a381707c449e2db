package com.ellarel.rapidwright.design;

import java.util.ArrayList;
import java.util.List;

/**
 * An instance of a module in a design, made of the site instances copied from the module.
 */
public class ModuleInst {

	private String name;

	private Design design;

	/**
	 * Site instances and nets added here point back at this instance; the lists allow the same
	 * item twice.
	 */
	private List<SiteInst> instances = new ArrayList<>();

	/** The module this is an instance of */
	private Module module;

	private List<Net> nets = new ArrayList<>();

	public ModuleInst(String name, Design design) {
		this.name = name;
		this.design = design;
	}

	public String getName() {
		return name;
	}

	public Design getDesign() {
		return design;
	}

	public Module getModule() {
		return module;
	}

	public void setModule(Module module) {
		this.module = module;
	}

	/**
	 * Adds a site instance to this module instance and points it at this module instance.
	 * @param si The site instance to add.
	 */
	public void addInst(SiteInst si) {
		instances.add(si);
		// Keeps the site instance's back-pointer in step with the list.
		si.setModuleInst(this);
	}

	public List<SiteInst> getSiteInsts() {
		return instances;
	}

	/**
	 * Adds a net to this module instance and points it at this module instance.
	 * @param net The net to add.
	 */
	public void addNet(Net net) {
		nets.add(net);
		// Keeps the net's back-pointer in step with the list.
		net.setModuleInst(this);
	}

	public List<Net> getNets() {
		return nets;
	}

	/**
	 * Removes a site instance from this module instance.
	 * @param si The site instance to remove.
	 * @return True if it was part of this module instance.
	 */
	public boolean removeInst(SiteInst si) {
		// Removes only the first occurrence and leaves the site instance's own module instance
		// pointer unchanged.
		return instances.remove(si);
	}
}
