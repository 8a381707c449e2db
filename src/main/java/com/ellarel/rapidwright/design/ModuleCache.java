package com.ellarel.rapidwright.design;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.HashMap;
import java.util.Map;

/**
 * Saves and restores the module hierarchy of a design: its module instances, the module each one
 * instantiates, and the site instances and nets that belong to each. Site instances and nets are
 * saved by name and found by name in the design they are read into.
 */
public class ModuleCache {

	/**
	 * Writes the design's module instances, then flushes the stream without closing it.
	 * Layout: the count of module instances, then for each its name, its module's name (null if
	 * none), the count and names of its site instances, the count and names of its nets.
	 * @param design The design whose hierarchy is written.
	 * @param out The stream to write to.
	 */
	public static void writeDesignHierarchy(Design design, Output out) {
		// Counts are written as variable-length positive ints; the reader must read them with
		// readInt(true) in the same order.
		out.writeInt(design.getModuleInsts().size(), true);
		for(ModuleInst mi : design.getModuleInsts()) {
			out.writeString(mi.getName());
			// writeString accepts null, and readString gives null back, which marks an instance
			// with no module.
			out.writeString(mi.getModule() == null ? null : mi.getModule().getName());
			out.writeInt(mi.getSiteInsts().size(), true);
			for(SiteInst si : mi.getSiteInsts()) {
				out.writeString(si.getName());
			}
			out.writeInt(mi.getNets().size(), true);
			for(Net net : mi.getNets()) {
				out.writeString(net.getName());
			}
		}
		// Flushes so that all buffered bytes reach the underlying stream while it stays open for
		// the caller's further writes.
		out.flush();
	}

	/**
	 * Reads the module instances written by {@link #writeDesignHierarchy(Design, Output)} and adds
	 * them to the design. Instances of the same module name share one module, which holds only
	 * its name and the design's device. Site instances and nets that the design lacks (as when a
	 * checkpoint is read without its placement and routing) are left out.
	 * @param design The design holding the site instances and nets named in the stream.
	 * @param in The stream to read from.
	 */
	public static void readDesignHierarchy(Design design, Input in) {
		// Modules are shared only between instances read in this one call.
		Map<String,Module> modules = new HashMap<>();
		int count = in.readInt(true);
		for(int i=0; i < count; i++) {
			// Reads must follow the written order exactly: instance name, module name, site
			// instances, then nets.
			ModuleInst mi = new ModuleInst(in.readString(), design);
			String moduleName = in.readString();
			if(moduleName != null) {
				mi.setModule(modules.computeIfAbsent(moduleName, n -> {
					Module m = new Module();
					m.setName(n);
					m.setDevice(design.getDevice());
					return m;
				}));
			}
			int siteInstCount = in.readInt(true);
			for(int j=0; j < siteInstCount; j++) {
				// Every name is read even when the design lacks it, so the stream stays aligned
				// for the next record.
				SiteInst si = design.getSiteInst(in.readString());
				if(si != null) mi.addInst(si);
			}
			int netCount = in.readInt(true);
			for(int j=0; j < netCount; j++) {
				Net net = design.getNet(in.readString());
				if(net != null) mi.addNet(net);
			}
			// The instance is added even when none of its site instances or nets were found.
			design.addModuleInst(mi);
		}
	}
}
