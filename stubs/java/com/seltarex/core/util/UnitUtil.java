/*
 * Replacement for the maker's own utility library, which is not served anywhere: written from
 * this project's callers, with only the members they call.
 */
package com.seltarex.core.util;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Kubernetes quantities: binary suffixes (Ki Mi Gi Ti Pi Ei), decimal ones (k M G T P E) and
 * milli (m).
 */
public class UnitUtil {

    private static final Pattern QUANTITY = Pattern.compile("\\s*([-+]?[0-9.]+(?:[eE][-+]?[0-9]+)?)\\s*([a-zA-Z]*)\\s*");

    /**
     * "512Mi" gives 536870912; "250m" gives 0.25.
     */
    public static double convertToBytes(String amountWithUnit) {
        Matcher matcher = QUANTITY.matcher(amountWithUnit);
        if (!matcher.matches()) {
            throw new NumberFormatException("Not a quantity: " + amountWithUnit);
        }
        return convertToBytes(matcher.group(1), matcher.group(2));
    }

    public static double convertToBytes(String number, String unit) {
        return Double.parseDouble(number.trim()) * factor(unit);
    }

    /**
     * Writes the amount in the given unit, with no decimal point for a whole number:
     * 268435456 in "Mi" gives "256Mi". An amount that is not whole in that unit is written in
     * milli, rounded, as Kubernetes writes fractions: 0.25 gives "250m".
     */
    public static String convertToString(double bytes, String unit) {
        BigDecimal value = BigDecimal.valueOf(bytes / factor(unit));
        if (value.signum() == 0 || value.stripTrailingZeros().scale() <= 0) {
            return value.setScale(0).toPlainString() + unit;
        }
        return Math.round(bytes * 1000) + "m";
    }

    private static double factor(String unit) {
        switch (unit == null ? "" : unit.trim()) {
            case "": return 1D;
            case "m": return 1E-3;
            case "k": return 1E3;
            case "M": return 1E6;
            case "G": return 1E9;
            case "T": return 1E12;
            case "P": return 1E15;
            case "E": return 1E18;
            case "Ki": return 1024D;
            case "Mi": return Math.pow(1024, 2);
            case "Gi": return Math.pow(1024, 3);
            case "Ti": return Math.pow(1024, 4);
            case "Pi": return Math.pow(1024, 5);
            case "Ei": return Math.pow(1024, 6);
            default: throw new NumberFormatException("Unknown unit: " + unit);
        }
    }
}
