package com.ellarel.rapidwright.device;

/**
 * The device series (generations of devices that share an architecture family).
 */
public enum Series {
    /**
     * PartNameTools maps the table's series column to these constants by exact, case-sensitive
     * name.
     */
    Series7,
    UltraScale,
    UltraScalePlus,
    Versal;
}
