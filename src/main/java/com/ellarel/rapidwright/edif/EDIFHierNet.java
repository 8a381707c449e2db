package com.ellarel.rapidwright.edif;

/**
 * A net together with the hierarchical name of the instance whose cell holds it.
 */
public class EDIFHierNet {

	private final String parentHierName;

	private final EDIFNet net;

	/** @param parentHierName Hierarchical name of the parent instance, "" for the top cell. */
	public EDIFHierNet(String parentHierName, EDIFNet net) {
		// parentHierName must not be null, because hashCode and equals read it.
		this.parentHierName = parentHierName;
		this.net = net;
	}

	public EDIFNet getNet() {
		return net;
	}

	public String getParentHierName() {
		return parentHierName;
	}

	public String getHierarchicalNetName() {
		return EDIFTools.join(parentHierName, net.getName());
	}

	@Override
	public int hashCode() {
		// Nets compare by identity, so the hash uses identityHashCode to match ==. Same-named nets
		// in different cells stay distinct.
		return parentHierName.hashCode() * 31 + System.identityHashCode(net);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof EDIFHierNet && net == ((EDIFHierNet) obj).net
				&& parentHierName.equals(((EDIFHierNet) obj).parentHierName);
	}
}
