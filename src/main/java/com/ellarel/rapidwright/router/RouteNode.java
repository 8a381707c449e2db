package com.ellarel.rapidwright.router;

import com.ellarel.rapidwright.device.Node;
import com.ellarel.rapidwright.device.Tile;
import com.ellarel.rapidwright.device.Wire;

/**
 * A node of the routing graph as seen by a router: a tile wire, the node it came from and the
 * number of sinks it leads to.
 */
public class RouteNode {

	private Tile tile;

	private int wire;

	/**
	 * Null for a node made with the two-argument constructor.
	 */
	private RouteNode parent;

	/**
	 * Set by the caller; 0 with the two-argument constructor.
	 */
	private int sinkRnodes;

	public RouteNode(Tile tile, int wire) {
		this.tile = tile;
		this.wire = wire;
	}

	public RouteNode(Tile tile, int wire, RouteNode parent, int sinkRnodes) {
		this(tile, wire);
		this.parent = parent;
		this.sinkRnodes = sinkRnodes;
	}

	/**
	 * Gets all wires of the node that this tile wire belongs to.
	 * @return The wires of the node.
	 */
	public Wire[] getWiresInNode() {
		// A new Node is made on each call.
		return new Node(tile, wire).getAllWiresInNode();
	}
}
