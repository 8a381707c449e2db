/*
 * Checks that PartNameTools turns part names into Part objects with the expected device, package,
 * speed grade, family, architecture and series. Alternate spellings of a name must give the same
 * Part instance, and an unknown name gives null.
 */
package com.ellarel.rapidwright.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PartNameToolsTest {

	/**
	 * Joins all fields into one space-separated string so that one comparison checks a whole part.
	 * A null field would show up as "null".
	 */
	private static String fields(Part p) {
		return String.join(" ", p.getName(), p.getDevice(), p.getPkg(), p.getSpeedGrade(), p.getFamily().name(),
				p.getArchitecture().name(), p.getSeries().name());
	}

	@Test
	void knownPartNames() {
		// Speed grades come in two forms: "1" for the Zynq part, but "2-e" and "2-i", with a
		// suffix, for the UltraScale parts.
		assertEquals("xc7z020clg400-1 xc7z020 clg400 1 ZYNQ ARTIX7 Series7", fields(PartNameTools.getPart(Device.PYNQ_Z1)));
		assertEquals("xcku040-ffva1156-2-e xcku040 ffva1156 2-e KINTEXU KINTEXU UltraScale",
				fields(PartNameTools.getPart(Device.KCU105)));
		Part aws = PartNameTools.getPart(Device.AWS_F1);
		assertEquals("xcvu9p-flgb2104-2-i xcvu9p flgb2104 2-i VIRTEXUPLUS VIRTEXUPLUS UltraScalePlus", fields(aws));
		assertTrue(PartNameTools.getPart(Device.PYNQ_Z1).isSeries7());
		assertFalse(aws.isSeries7());
		assertFalse(aws.isVersal());
	}

	@Test
	void otherNameFormsGiveTheSamePart() {
		Part pynq = PartNameTools.getPart(Device.PYNQ_Z1);
		// device name (as Device.getFamilyType looks it up) and bitstream header form (no xc, no speed grade)
		assertSame(pynq, PartNameTools.getPart("xc7z020"));
		assertSame(pynq, PartNameTools.getPart("7z020clg400"));
		// Lookup ignores case, since the upper-case spelling resolves to the same Part.
		assertSame(pynq, PartNameTools.getPart("XC7Z020CLG400-1"));
	}

	@Test
	void unknownPartNameGivesNull() {
		assertNull(PartNameTools.getPart("xc7z999clg400-1"));
	}
}
