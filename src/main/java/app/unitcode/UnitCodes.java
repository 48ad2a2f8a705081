/*
 * Translates small integer unit selections between three numbering schemes.
 */
package app.unitcode;

public class UnitCodes {
    public static int toUnitCode(int atUnit) {
        // Inputs 1 to 5 map to 10 to 14; anything else gives 0.
        return atUnit != 1 ? atUnit != 2 ? atUnit != 3 ? atUnit != 4 ? atUnit != 5 ? 0 : 14 : 13 : 12 : 11 : 10;
    }

    public static int toUnitFlag(int deviceUnit) {
        if (deviceUnit == 0) {
            return 1;
        }
        if (deviceUnit == 1) {
            return 2;
        }
        if (deviceUnit != 2) {
            // Inputs 0 to 4 map to 1, 2, 4, 8 and 16; other values pass through unchanged.
            return deviceUnit != 3 ? deviceUnit != 4 ? deviceUnit : 16 : 8;
        }
        return 4;
    }

    public static int toIndex(int atUnit) {
        if (atUnit != 1) {
            if (atUnit == 2) {
                return 1;
            }
            if (atUnit == 3) {
                return 2;
            }
            if (atUnit == 4) {
                return 3;
            }
        }
        // Inputs 1 to 4 map to 0 to 3, and every other value also gives 0.
        return 0;
    }
}
