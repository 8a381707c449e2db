/*
 * Checks the routing graph of the xc7z020 device. It covers how a node groups wires across tiles
 * and takes its name from its base wire, how wires of tiles without node data still reach their
 * node, how PIPs parse from and print back to strings, and how a node's PIP index and xdef words
 * are packed. All tests share one Device; several set Device.QUIET_MESSAGE before asking for
 * nodes.
 */
package com.ellarel.rapidwright.device;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/** Nodes, wires and PIPs on the stand-in device. */
class RoutingGraphTest {

	private static final Device dev = Device.getDevice(Device.PYNQ_Z1);

	@Test
	void nodeSpansTilesAndIsKeyedOnItsBaseWire() {
		Node node = dev.getNode("INT_L_X1Y0/EE1END0");
		// Either end of the node yields an equal node, and its string form names the base wire in
		// INT_L_X0Y0.
		assertEquals(dev.getNode("INT_L_X0Y0/EE1BEG0"), node);
		assertEquals("INT_L_X0Y0/EE1BEG0", node.toString());
		assertArrayEquals(new Wire[] {dev.getWire("INT_L_X0Y0/EE1BEG0"), dev.getWire("INT_L_X1Y0/EE1END0")},
				node.getAllWiresInNode());
		assertEquals(dev.getWire("INT_L_X0Y0/EE1BEG0"), dev.getWire("INT_L_X1Y0/EE1END0").getStartWire());
	}

	@Test
	void nodeOfASiteTileWireReachesItsSitePin() {
		// CLB tiles carry no node information of their own; their wires are found through the wire->node cache
		Device.QUIET_MESSAGE = true;
		Node node = dev.getWire("CLBLM_L_X0Y0/CLBLM_M_A1").getNode();
		assertEquals("INT_L_X0Y0/IMUX0", node.toString());
		SitePin pin = node.getSitePin();
		assertEquals("SLICE_X0Y0", pin.getSite().getName());
		assertEquals("A1", pin.getPinName());
	}

	@Test
	void wireWithoutNodeDataIsANodeOfItsOwn() {
		Device.QUIET_MESSAGE = true;
		// the east-going wire of the last INT column leaves the device
		Node node = dev.getNode("INT_L_X2Y0/EE1BEG0");
		assertArrayEquals(new Wire[] {dev.getWire("INT_L_X2Y0/EE1BEG0")}, node.getAllWiresInNode());
	}

	@Test
	void pipParsedFromItsString() {
		PIP pip = dev.getPIP("INT_L_X1Y0/EE1END0->IMUX0");
		assertEquals("INT_L_X1Y0", pip.getTile().getName());
		assertEquals("EE1END0", pip.getStartWireName());
		assertEquals("IMUX0", pip.getEndWireName());
		// toString must produce the same form that getPIP parses, so the round trip gives an equal
		// PIP.
		assertEquals(pip, dev.getPIP(pip.toString()));
		assertEquals(dev.getNode("INT_L_X0Y0/EE1BEG0"), pip.getStartNode());
		assertFalse(pip.isBidirectional());
		// Differing only in the start wire number is enough to make two PIPs unequal.
		assertNotEquals(pip, dev.getPIP("INT_L_X1Y0/EE1END1->IMUX0"));
	}

	@Test
	void pipIndexCountsTheUphillPIPsOfTheNodeAsTheXdefReaderDoes() {
		Device.QUIET_MESSAGE = true;
		Wire imux = dev.getWire("INT_L_X1Y0/IMUX0");
		Node node = imux.getNode();
		Wire2[] uphill = imux.getTile().getBackwardTilePIPs(imux.getWireIndex());
		// Each uphill PIP's index is its position in the end wire's getBackwardTilePIPs list: the
		// first is 0, the next 1, and so on. A PIP that does not drive this node gives -1.
		for (int i = 0; i < uphill.length; i++) {
			assertEquals(i, node.getPIPIndex(new PIP(imux, uphill[i], false)));
		}
		assertEquals(-1, node.getPIPIndex(dev.getPIP("INT_L_X1Y0/LOGIC_OUTS0->EE1BEG0")));
	}

	@Test
	void xdefWordsFollowTheReadersLayout() {
		Node node = dev.getNode("INT_L_X0Y0/EE1BEG0");
		// The same flat tile index as Device.getTile(int): row times column count plus column.
		int tileIndex = node.getTile().getRow() * dev.getColumns() + node.getTile().getColumn();
		int wire = node.getWire();
		node.setFixed();
		node.setPIPIndex(5);
		// Traced: for entry 0 with the fixed flag set, word 1 is bit 28 plus the tile index, and
		// word 2 is the wire in the upper 16 bits with PIP index 5 in the low 16. For entry 1,
		// word 1 is bit 28 plus the PIP index 5, and word 2 is the wire alone.
		assertEquals(1 << 28 | tileIndex, node.getXdefWord1(0));
		assertEquals(wire << 16 | 5, node.getXdefWord2(0));
		assertEquals(1 << 28 | 5, node.getXdefWord1(1));
		assertEquals(wire, node.getXdefWord2(1));
		assertEquals(tileIndex, node.getXdefTileIndex());

		// A delay node has no tile. Word 1 is 0x3fffff, the low 22 bits all set, and word 2 holds
		// delay index 3 above the fixed low value 0xFFFC.
		Node delay = new Node(null, 0);
		delay.markAsDelay();
		delay.setDelayIndex(3);
		assertEquals(0x3fffff, delay.getXdefWord1(0));
		assertEquals(3 << 16 | 0xFFFC, delay.getXdefWord2(0));

		// The constant-high gap node adds bit 27 to that same word 1, and its word 2 is 0xFFFE
		// with nothing above it.
		Node high = Node.getConstantGapNode(true);
		assertEquals(1 << 27 | 0x3fffff, high.getXdefWord1(0));
		assertEquals(0xFFFE, high.getXdefWord2(0));
	}
}
