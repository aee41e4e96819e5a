/*
 * Maps AIM-style symbology identifiers, a "]" followed by two characters, to integer ids through a
 * fixed table filled once when the class loads. Lookup is exact and case-sensitive, so "]e0" and
 * "]E0" are separate entries. Any string absent from the table, including null, yields -1.
 */
package com.elmeno.nquire350main.utils;

import java.util.HashMap;
import java.util.Map;

public class NqBarcodeIdHelper {
    /**
     * Many identifiers share one id: "]E0" and "]E3" both give 8, and "]z0" through "]zC" all give
     * 260. An id therefore cannot be turned back into a single identifier.
     */
    private static Map<String, Integer> nquireScannerAimIdMap = new HashMap<>();

    static {
        // Entries are added only here, during class initialization, and the private map is not
        // changed anywhere else in the class, so every read sees the full table.
        nquireScannerAimIdMap.put("]C0", 2);
        nquireScannerAimIdMap.put("]C1", 3);
        nquireScannerAimIdMap.put("]C2", 4);
        nquireScannerAimIdMap.put("]C4", 6);
        nquireScannerAimIdMap.put("]E4", 7);
        nquireScannerAimIdMap.put("]E0", 8);
        nquireScannerAimIdMap.put("]E3", 8);
        nquireScannerAimIdMap.put("]X5", 12);
        nquireScannerAimIdMap.put("]X4", 11);
        nquireScannerAimIdMap.put("]I0", 17);
        nquireScannerAimIdMap.put("]I1", 18);
        nquireScannerAimIdMap.put("]I3", 18);
        // "]X0" maps to 0, a valid id distinct from the -1 used for unknown identifiers.
        nquireScannerAimIdMap.put("]X0", 0);
        nquireScannerAimIdMap.put("]X1", 24);
        nquireScannerAimIdMap.put("]X2", 24);
        nquireScannerAimIdMap.put("]X3", 24);
        nquireScannerAimIdMap.put("]S0", 25);
        nquireScannerAimIdMap.put("]R0", 23);
        nquireScannerAimIdMap.put("]R8", 23);
        nquireScannerAimIdMap.put("]R9", 23);
        nquireScannerAimIdMap.put("]A0", 13);
        nquireScannerAimIdMap.put("]A1", 13);
        nquireScannerAimIdMap.put("]A3", 13);
        nquireScannerAimIdMap.put("]A4", 13);
        nquireScannerAimIdMap.put("]A5", 13);
        nquireScannerAimIdMap.put("]A7", 13);
        nquireScannerAimIdMap.put("]F0", 16);
        nquireScannerAimIdMap.put("]F1", 16);
        nquireScannerAimIdMap.put("]F2", 16);
        nquireScannerAimIdMap.put("]F4", 16);
        nquireScannerAimIdMap.put("]G0", 14);
        nquireScannerAimIdMap.put("]H0", 27);
        nquireScannerAimIdMap.put("]H1", 27);
        nquireScannerAimIdMap.put("]H3", 27);
        nquireScannerAimIdMap.put("]H8", 27);
        nquireScannerAimIdMap.put("]H9", 27);
        nquireScannerAimIdMap.put("]P0", 29);
        nquireScannerAimIdMap.put("]M0", 28);
        nquireScannerAimIdMap.put("]M1", 28);
        nquireScannerAimIdMap.put("]M7", 28);
        nquireScannerAimIdMap.put("]M8", 28);
        nquireScannerAimIdMap.put("]M9", 28);
        nquireScannerAimIdMap.put("]e0", 30);
        nquireScannerAimIdMap.put("]e1", 30);
        nquireScannerAimIdMap.put("]e2", 30);
        nquireScannerAimIdMap.put("]e3", 30);
        nquireScannerAimIdMap.put("]L0", 256);
        nquireScannerAimIdMap.put("]d0", 261);
        nquireScannerAimIdMap.put("]d1", 261);
        nquireScannerAimIdMap.put("]d2", 261);
        nquireScannerAimIdMap.put("]d3", 261);
        nquireScannerAimIdMap.put("]d4", 261);
        nquireScannerAimIdMap.put("]d5", 261);
        nquireScannerAimIdMap.put("]d6", 261);
        nquireScannerAimIdMap.put("]Q0", 258);
        nquireScannerAimIdMap.put("]Q1", 258);
        nquireScannerAimIdMap.put("]Q2", 258);
        nquireScannerAimIdMap.put("]Q3", 258);
        nquireScannerAimIdMap.put("]Q4", 258);
        nquireScannerAimIdMap.put("]Q5", 258);
        nquireScannerAimIdMap.put("]Q6", 258);
        nquireScannerAimIdMap.put("]z0", 260);
        nquireScannerAimIdMap.put("]z1", 260);
        nquireScannerAimIdMap.put("]z2", 260);
        nquireScannerAimIdMap.put("]z3", 260);
        nquireScannerAimIdMap.put("]z4", 260);
        nquireScannerAimIdMap.put("]z5", 260);
        nquireScannerAimIdMap.put("]z6", 260);
        nquireScannerAimIdMap.put("]z7", 260);
        nquireScannerAimIdMap.put("]z8", 260);
        nquireScannerAimIdMap.put("]z9", 260);
        nquireScannerAimIdMap.put("]zA", 260);
        nquireScannerAimIdMap.put("]zB", 260);
        nquireScannerAimIdMap.put("]zC", 260);
    }

    public static int getElmenoU3Id(String aimId) {
        Integer u3Id = nquireScannerAimIdMap.get(aimId);
        // HashMap returns null both for a missing key and for a null aimId, and either case
        // becomes -1. For example, "]C1" gives 3, while "]C3" is not in the table and gives -1.
        return (u3Id != null) ? u3Id : -1;
    }
}
