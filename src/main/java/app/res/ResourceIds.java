/*
 * Holds forty-one fixed tables of attribute ids, plus named positions into them, so a caller can
 * pick one id out of a table by name instead of by a bare index. Each res_array_N_attr_K constant
 * equals K and is meant only as an index into res_array_N. For example,
 * res_array_4[res_array_4_attr_5] reads position 5 of res_array_4, which is 2130903509. The arrays
 * are filled once, in the static initializer, while the index constants are compile-time constants
 * whose reads do not start class initialization. The two kinds of field are tied together only by
 * name, so any change to a table's order or length must be matched in the constants that point
 * into it.
 */
package app.res;

/**
 * Styleable attribute tables: each array holds attribute ids, and each int holds the
 * position of one attribute inside the array whose number it carries.
 */
public final class ResourceIds {
    /**
     * Each table is assigned exactly once, in the static block below. final fixes only the
     * reference, so the elements can still be assigned by any code, and every reader shares the
     * same array object. Valid positions run from zero to length minus one, so each index constant
     * for a table of length n must stay below n.
     */
    public static final int[] res_array_1;
    public static final int[] res_array_2;
    public static final int[] res_array_3;
    /**
     * res_array_4 has twelve elements and a constant for every position from 0 to 11;
     * res_array_4_attr_5 selects 2130903509, its sixth element.
     */
    public static final int[] res_array_4;
    public static final int[] res_array_5;
    /**
     * res_array_6 holds thirteen ids, but only position 3 has a named constant,
     * res_array_6_attr_3, which selects 2130903168; the other positions are reachable only by a
     * bare index.
     */
    public static final int[] res_array_6;
    /**
     * res_array_7 has forty-two elements, positions 0 to 41; every position has a constant except
     * 38, which holds 2130903812.
     */
    public static final int[] res_array_7;
    public static final int[] res_array_8;
    public static final int[] res_array_9;
    public static final int[] res_array_10;
    public static final int[] res_array_11;
    public static final int[] res_array_12;
    public static final int[] res_array_13;
    /**
     * res_array_14 has seventeen elements; positions 13 and 14, holding 2130903809 and 2130903812,
     * have no constant, so its constants jump from res_array_14_attr_12 to res_array_14_attr_15
     * and res_array_14_attr_16.
     */
    public static final int[] res_array_14;
    public static final int[] res_array_15;
    public static final int[] res_array_16;
    public static final int[] res_array_17;
    public static final int[] res_array_18;
    public static final int[] res_array_19;
    /**
     * res_array_20 has twenty-one elements; its constants cover 0 to 16 and then 19 and 20,
     * leaving positions 17 and 18 unnamed.
     */
    public static final int[] res_array_20;
    public static final int[] res_array_21;
    /**
     * res_array_22 has nine elements, but its constants start at 1, so its first id, 16843277, has
     * no name.
     */
    public static final int[] res_array_22;
    public static final int[] res_array_23;
    /**
     * res_array_24 has twelve elements; its constants name 0 to 6, 10 and 11, so positions 7, 8
     * and 9 are unnamed.
     */
    public static final int[] res_array_24;
    /**
     * res_array_25 and res_array_26 are filled with the same two ids but are separate array
     * objects, so == between them is false while Arrays.equals is true, and a write to one does
     * not show in the other.
     */
    public static final int[] res_array_25;
    public static final int[] res_array_26;
    public static final int[] res_array_27;
    /**
     * res_array_28 and res_array_29 differ only at position 0; both hold 16844159 and 2130903605
     * at positions 1 and 2.
     */
    public static final int[] res_array_28;
    public static final int[] res_array_29;
    public static final int[] res_array_30;
    /**
     * res_array_31 has twenty-three elements; its constants cover 0 to 20, and the last two
     * positions, 21 and 22, have none.
     */
    public static final int[] res_array_31;
    public static final int[] res_array_32;
    public static final int[] res_array_33;
    public static final int[] res_array_34;
    public static final int[] res_array_35;
    public static final int[] res_array_36;
    public static final int[] res_array_37;
    /**
     * res_array_38 has sixteen elements; positions 11, 13 and 15 have no constant, while 12 and 14
     * do.
     */
    public static final int[] res_array_38;
    public static final int[] res_array_39;
    /**
     * res_array_40 is the largest table, with sixty-three elements; its constants cover 0 to 52
     * and 55 to 62, leaving 53 and 54 unnamed.
     */
    public static final int[] res_array_40;
    public static final int[] res_array_41;
    /**
     * Every index constant below is a compile-time constant, so Java copies its value into each
     * class that reads it, and a changed value reaches those classes only after they are
     * recompiled. The declarations are interleaved across tables, and their order has no effect:
     * the number in a name, not its place in this list, tells which table a constant indexes.
     */
    public static final int res_array_4_attr_5 = 5;
    public static final int res_array_7_attr_29 = 29;
    public static final int res_array_14_attr_2 = 2;
    /**
     * res_array_14_attr_2 and res_array_21_attr_2 are both 2, yet they select different ids:
     * res_array_14[2] is 2130903113, while res_array_21[2] is 2130903848, the last of
     * res_array_21's three elements. The compiler cannot tell them apart, so pairing a constant
     * with the wrong table still compiles and reads a different attribute.
     */
    public static final int res_array_21_attr_2 = 2;
    public static final int res_array_31_attr_1 = 1;
    public static final int res_array_37_attr_5 = 5;
    public static final int res_array_40_attr_15 = 15;
    public static final int res_array_4_attr_6 = 6;
    public static final int res_array_7_attr_30 = 30;
    public static final int res_array_14_attr_3 = 3;
    public static final int res_array_31_attr_2 = 2;
    public static final int res_array_37_attr_6 = 6;
    public static final int res_array_40_attr_16 = 16;
    public static final int res_array_4_attr_7 = 7;
    public static final int res_array_7_attr_31 = 31;
    public static final int res_array_14_attr_4 = 4;
    public static final int res_array_22_attr_1 = 1;
    public static final int res_array_31_attr_3 = 3;
    public static final int res_array_37_attr_7 = 7;
    public static final int res_array_40_attr_17 = 17;
    public static final int res_array_4_attr_8 = 8;
    public static final int res_array_7_attr_32 = 32;
    public static final int res_array_14_attr_5 = 5;
    public static final int res_array_22_attr_2 = 2;
    public static final int res_array_31_attr_4 = 4;
    public static final int res_array_37_attr_8 = 8;
    public static final int res_array_40_attr_18 = 18;
    public static final int res_array_4_attr_9 = 9;
    public static final int res_array_7_attr_33 = 33;
    public static final int res_array_14_attr_6 = 6;
    public static final int res_array_22_attr_3 = 3;
    public static final int res_array_31_attr_5 = 5;
    public static final int res_array_37_attr_9 = 9;
    public static final int res_array_40_attr_19 = 19;
    public static final int res_array_4_attr_10 = 10;
    public static final int res_array_7_attr_34 = 34;
    public static final int res_array_14_attr_7 = 7;
    public static final int res_array_22_attr_4 = 4;
    public static final int res_array_31_attr_6 = 6;
    public static final int res_array_37_attr_10 = 10;
    public static final int res_array_40_attr_20 = 20;
    public static final int res_array_4_attr_11 = 11;
    public static final int res_array_7_attr_35 = 35;
    public static final int res_array_14_attr_8 = 8;
    public static final int res_array_22_attr_5 = 5;
    public static final int res_array_31_attr_7 = 7;
    public static final int res_array_37_attr_11 = 11;
    public static final int res_array_40_attr_21 = 21;
    public static final int res_array_7_attr_36 = 36;
    public static final int res_array_14_attr_9 = 9;
    public static final int res_array_22_attr_6 = 6;
    public static final int res_array_31_attr_8 = 8;
    public static final int res_array_37_attr_12 = 12;
    public static final int res_array_40_attr_22 = 22;
    /**
     * res_array_5 has thirteen elements and constants for positions 0 to 11; position 12, holding
     * 2130903812, has none.
     */
    public static final int res_array_5_attr_0 = 0;
    public static final int res_array_7_attr_37 = 37;
    public static final int res_array_14_attr_10 = 10;
    public static final int res_array_22_attr_7 = 7;
    public static final int res_array_31_attr_9 = 9;
    public static final int res_array_37_attr_13 = 13;
    public static final int res_array_40_attr_23 = 23;
    public static final int res_array_5_attr_1 = 1;
    public static final int res_array_7_attr_39 = 39;
    public static final int res_array_14_attr_11 = 11;
    public static final int res_array_22_attr_8 = 8;
    public static final int res_array_31_attr_10 = 10;
    public static final int res_array_37_attr_14 = 14;
    public static final int res_array_40_attr_24 = 24;
    public static final int res_array_5_attr_2 = 2;
    public static final int res_array_7_attr_40 = 40;
    public static final int res_array_14_attr_12 = 12;
    public static final int res_array_31_attr_11 = 11;
    public static final int res_array_37_attr_15 = 15;
    public static final int res_array_40_attr_25 = 25;
    public static final int res_array_5_attr_3 = 3;
    public static final int res_array_7_attr_41 = 41;
    public static final int res_array_14_attr_15 = 15;
    public static final int res_array_23_attr_0 = 0;
    public static final int res_array_31_attr_12 = 12;
    public static final int res_array_37_attr_16 = 16;
    public static final int res_array_40_attr_26 = 26;
    public static final int res_array_5_attr_4 = 4;
    public static final int res_array_14_attr_16 = 16;
    public static final int res_array_23_attr_1 = 1;
    public static final int res_array_31_attr_13 = 13;
    public static final int res_array_37_attr_17 = 17;
    public static final int res_array_40_attr_27 = 27;
    public static final int res_array_5_attr_5 = 5;
    public static final int res_array_8_attr_0 = 0;
    public static final int res_array_23_attr_2 = 2;
    public static final int res_array_31_attr_14 = 14;
    public static final int res_array_37_attr_18 = 18;
    public static final int res_array_40_attr_28 = 28;
    public static final int res_array_5_attr_6 = 6;
    public static final int res_array_8_attr_1 = 1;
    public static final int res_array_15_attr_0 = 0;
    public static final int res_array_23_attr_3 = 3;
    public static final int res_array_31_attr_15 = 15;
    public static final int res_array_37_attr_19 = 19;
    public static final int res_array_40_attr_29 = 29;
    public static final int res_array_5_attr_7 = 7;
    public static final int res_array_8_attr_2 = 2;
    public static final int res_array_23_attr_4 = 4;
    public static final int res_array_31_attr_16 = 16;
    public static final int res_array_37_attr_20 = 20;
    public static final int res_array_40_attr_30 = 30;
    public static final int res_array_5_attr_8 = 8;
    public static final int res_array_8_attr_3 = 3;
    public static final int res_array_16_attr_0 = 0;
    public static final int res_array_23_attr_5 = 5;
    public static final int res_array_31_attr_17 = 17;
    public static final int res_array_37_attr_21 = 21;
    public static final int res_array_40_attr_31 = 31;
    public static final int res_array_5_attr_9 = 9;
    public static final int res_array_8_attr_4 = 4;
    public static final int res_array_16_attr_1 = 1;
    public static final int res_array_23_attr_6 = 6;
    public static final int res_array_31_attr_18 = 18;
    public static final int res_array_37_attr_22 = 22;
    public static final int res_array_40_attr_32 = 32;
    public static final int res_array_5_attr_10 = 10;
    public static final int res_array_8_attr_5 = 5;
    public static final int res_array_23_attr_7 = 7;
    public static final int res_array_31_attr_19 = 19;
    public static final int res_array_37_attr_23 = 23;
    public static final int res_array_40_attr_33 = 33;
    public static final int res_array_5_attr_11 = 11;
    public static final int res_array_8_attr_6 = 6;
    public static final int res_array_17_attr_0 = 0;
    public static final int res_array_23_attr_8 = 8;
    public static final int res_array_31_attr_20 = 20;
    public static final int res_array_37_attr_24 = 24;
    public static final int res_array_40_attr_34 = 34;
    public static final int res_array_17_attr_1 = 1;
    public static final int res_array_23_attr_9 = 9;
    public static final int res_array_40_attr_35 = 35;
    /**
     * This is the only named position of res_array_6. It selects the fourth id, 2130903168, and
     * stays correct only while res_array_6 keeps at least four elements in their present order.
     */
    public static final int res_array_6_attr_3 = 3;
    /**
     * res_array_9 has a single element, so 0 is its only valid index; any larger index throws
     * ArrayIndexOutOfBoundsException when it is used.
     */
    public static final int res_array_9_attr_0 = 0;
    public static final int res_array_17_attr_2 = 2;
    public static final int res_array_32_attr_0 = 0;
    public static final int res_array_38_attr_0 = 0;
    public static final int res_array_40_attr_36 = 36;
    public static final int res_array_24_attr_0 = 0;
    public static final int res_array_38_attr_1 = 1;
    public static final int res_array_40_attr_37 = 37;
    public static final int res_array_7_attr_0 = 0;
    public static final int res_array_10_attr_0 = 0;
    public static final int res_array_18_attr_0 = 0;
    public static final int res_array_24_attr_1 = 1;
    public static final int res_array_33_attr_0 = 0;
    public static final int res_array_38_attr_2 = 2;
    public static final int res_array_40_attr_38 = 38;
    public static final int res_array_7_attr_1 = 1;
    public static final int res_array_10_attr_1 = 1;
    public static final int res_array_18_attr_1 = 1;
    public static final int res_array_24_attr_2 = 2;
    public static final int res_array_38_attr_3 = 3;
    public static final int res_array_40_attr_39 = 39;
    public static final int res_array_7_attr_2 = 2;
    public static final int res_array_18_attr_2 = 2;
    public static final int res_array_24_attr_3 = 3;
    public static final int res_array_34_attr_0 = 0;
    public static final int res_array_38_attr_4 = 4;
    public static final int res_array_40_attr_40 = 40;
    public static final int res_array_7_attr_3 = 3;
    public static final int res_array_11_attr_0 = 0;
    public static final int res_array_18_attr_3 = 3;
    public static final int res_array_24_attr_4 = 4;
    public static final int res_array_38_attr_5 = 5;
    public static final int res_array_40_attr_41 = 41;
    public static final int res_array_1_attr_0 = 0;
    public static final int res_array_7_attr_4 = 4;
    public static final int res_array_11_attr_1 = 1;
    public static final int res_array_24_attr_5 = 5;
    public static final int res_array_35_attr_0 = 0;
    public static final int res_array_38_attr_6 = 6;
    public static final int res_array_40_attr_42 = 42;
    public static final int res_array_1_attr_1 = 1;
    public static final int res_array_7_attr_5 = 5;
    public static final int res_array_11_attr_2 = 2;
    public static final int res_array_19_attr_0 = 0;
    public static final int res_array_24_attr_6 = 6;
    public static final int res_array_35_attr_1 = 1;
    public static final int res_array_38_attr_7 = 7;
    public static final int res_array_40_attr_43 = 43;
    public static final int res_array_1_attr_2 = 2;
    public static final int res_array_7_attr_6 = 6;
    public static final int res_array_11_attr_3 = 3;
    public static final int res_array_24_attr_10 = 10;
    public static final int res_array_35_attr_2 = 2;
    public static final int res_array_38_attr_8 = 8;
    public static final int res_array_40_attr_44 = 44;
    /**
     * res_array_1_attr_3 selects 2130903360. The same id sits at position 1 of res_array_4 and
     * position 4 of res_array_14, so one table's constant cannot stand in for another's.
     */
    public static final int res_array_1_attr_3 = 3;
    public static final int res_array_7_attr_7 = 7;
    public static final int res_array_11_attr_4 = 4;
    public static final int res_array_20_attr_0 = 0;
    public static final int res_array_24_attr_11 = 11;
    public static final int res_array_35_attr_3 = 3;
    public static final int res_array_38_attr_9 = 9;
    public static final int res_array_40_attr_45 = 45;
    public static final int res_array_1_attr_4 = 4;
    public static final int res_array_7_attr_8 = 8;
    public static final int res_array_11_attr_5 = 5;
    public static final int res_array_20_attr_1 = 1;
    public static final int res_array_35_attr_4 = 4;
    public static final int res_array_38_attr_10 = 10;
    public static final int res_array_40_attr_46 = 46;
    public static final int res_array_1_attr_5 = 5;
    public static final int res_array_7_attr_9 = 9;
    public static final int res_array_11_attr_6 = 6;
    public static final int res_array_20_attr_2 = 2;
    public static final int res_array_25_attr_0 = 0;
    public static final int res_array_35_attr_5 = 5;
    public static final int res_array_38_attr_12 = 12;
    public static final int res_array_40_attr_47 = 47;
    public static final int res_array_1_attr_6 = 6;
    public static final int res_array_7_attr_10 = 10;
    public static final int res_array_11_attr_7 = 7;
    public static final int res_array_20_attr_3 = 3;
    public static final int res_array_25_attr_1 = 1;
    public static final int res_array_35_attr_6 = 6;
    public static final int res_array_38_attr_14 = 14;
    public static final int res_array_40_attr_48 = 48;
    public static final int res_array_1_attr_7 = 7;
    public static final int res_array_7_attr_11 = 11;
    public static final int res_array_11_attr_8 = 8;
    public static final int res_array_20_attr_4 = 4;
    public static final int res_array_35_attr_7 = 7;
    public static final int res_array_40_attr_49 = 49;
    public static final int res_array_7_attr_12 = 12;
    public static final int res_array_11_attr_9 = 9;
    public static final int res_array_20_attr_5 = 5;
    public static final int res_array_26_attr_0 = 0;
    public static final int res_array_35_attr_8 = 8;
    public static final int res_array_39_attr_0 = 0;
    public static final int res_array_40_attr_50 = 50;
    public static final int res_array_2_attr_0 = 0;
    public static final int res_array_7_attr_13 = 13;
    public static final int res_array_11_attr_10 = 10;
    public static final int res_array_20_attr_6 = 6;
    public static final int res_array_26_attr_1 = 1;
    public static final int res_array_35_attr_9 = 9;
    public static final int res_array_40_attr_51 = 51;
    public static final int res_array_2_attr_1 = 1;
    public static final int res_array_7_attr_14 = 14;
    public static final int res_array_11_attr_11 = 11;
    public static final int res_array_20_attr_7 = 7;
    public static final int res_array_40_attr_0 = 0;
    public static final int res_array_40_attr_52 = 52;
    public static final int res_array_7_attr_15 = 15;
    public static final int res_array_11_attr_12 = 12;
    public static final int res_array_20_attr_8 = 8;
    public static final int res_array_27_attr_0 = 0;
    public static final int res_array_36_attr_0 = 0;
    public static final int res_array_40_attr_1 = 1;
    public static final int res_array_40_attr_55 = 55;
    public static final int res_array_3_attr_0 = 0;
    public static final int res_array_7_attr_16 = 16;
    public static final int res_array_11_attr_13 = 13;
    public static final int res_array_20_attr_9 = 9;
    public static final int res_array_27_attr_1 = 1;
    public static final int res_array_36_attr_1 = 1;
    public static final int res_array_40_attr_2 = 2;
    public static final int res_array_40_attr_56 = 56;
    public static final int res_array_3_attr_1 = 1;
    public static final int res_array_7_attr_17 = 17;
    public static final int res_array_11_attr_14 = 14;
    public static final int res_array_20_attr_10 = 10;
    public static final int res_array_36_attr_2 = 2;
    public static final int res_array_40_attr_3 = 3;
    public static final int res_array_40_attr_57 = 57;
    public static final int res_array_3_attr_2 = 2;
    public static final int res_array_7_attr_18 = 18;
    public static final int res_array_11_attr_15 = 15;
    public static final int res_array_20_attr_11 = 11;
    public static final int res_array_28_attr_0 = 0;
    public static final int res_array_36_attr_3 = 3;
    public static final int res_array_40_attr_4 = 4;
    public static final int res_array_40_attr_58 = 58;
    public static final int res_array_3_attr_3 = 3;
    public static final int res_array_7_attr_19 = 19;
    public static final int res_array_11_attr_16 = 16;
    public static final int res_array_20_attr_12 = 12;
    public static final int res_array_28_attr_1 = 1;
    public static final int res_array_36_attr_4 = 4;
    public static final int res_array_40_attr_5 = 5;
    public static final int res_array_40_attr_59 = 59;
    public static final int res_array_3_attr_4 = 4;
    public static final int res_array_7_attr_20 = 20;
    public static final int res_array_20_attr_13 = 13;
    public static final int res_array_28_attr_2 = 2;
    public static final int res_array_36_attr_5 = 5;
    public static final int res_array_40_attr_6 = 6;
    public static final int res_array_40_attr_60 = 60;
    public static final int res_array_3_attr_5 = 5;
    public static final int res_array_7_attr_21 = 21;
    public static final int res_array_12_attr_0 = 0;
    public static final int res_array_20_attr_14 = 14;
    public static final int res_array_36_attr_6 = 6;
    public static final int res_array_40_attr_7 = 7;
    public static final int res_array_40_attr_61 = 61;
    public static final int res_array_3_attr_6 = 6;
    public static final int res_array_7_attr_22 = 22;
    public static final int res_array_12_attr_1 = 1;
    public static final int res_array_20_attr_15 = 15;
    public static final int res_array_29_attr_0 = 0;
    public static final int res_array_36_attr_7 = 7;
    public static final int res_array_40_attr_8 = 8;
    /**
     * 62 is the last valid position of res_array_40, whose sixty-three elements end with
     * 2130903890. Removing any element from that table makes this index throw
     * ArrayIndexOutOfBoundsException, and appending ids needs new constants.
     */
    public static final int res_array_40_attr_62 = 62;
    public static final int res_array_7_attr_23 = 23;
    public static final int res_array_20_attr_16 = 16;
    public static final int res_array_29_attr_1 = 1;
    public static final int res_array_40_attr_9 = 9;
    public static final int res_array_4_attr_0 = 0;
    public static final int res_array_7_attr_24 = 24;
    public static final int res_array_13_attr_0 = 0;
    /**
     * The constants for res_array_20 jump from 16 to 19 here: res_array_20[19] is 2130903880 and
     * res_array_20[20] is 2130903881.
     */
    public static final int res_array_20_attr_19 = 19;
    public static final int res_array_29_attr_2 = 2;
    public static final int res_array_37_attr_0 = 0;
    public static final int res_array_40_attr_10 = 10;
    public static final int res_array_41_attr_0 = 0;
    public static final int res_array_4_attr_1 = 1;
    public static final int res_array_7_attr_25 = 25;
    public static final int res_array_13_attr_1 = 1;
    public static final int res_array_20_attr_20 = 20;
    public static final int res_array_37_attr_1 = 1;
    public static final int res_array_40_attr_11 = 11;
    public static final int res_array_41_attr_1 = 1;
    public static final int res_array_4_attr_2 = 2;
    public static final int res_array_7_attr_26 = 26;
    public static final int res_array_30_attr_0 = 0;
    public static final int res_array_37_attr_2 = 2;
    public static final int res_array_40_attr_12 = 12;
    public static final int res_array_41_attr_2 = 2;
    public static final int res_array_4_attr_3 = 3;
    public static final int res_array_7_attr_27 = 27;
    public static final int res_array_14_attr_0 = 0;
    public static final int res_array_21_attr_0 = 0;
    public static final int res_array_37_attr_3 = 3;
    public static final int res_array_40_attr_13 = 13;
    public static final int res_array_4_attr_4 = 4;
    public static final int res_array_7_attr_28 = 28;
    public static final int res_array_14_attr_1 = 1;
    public static final int res_array_21_attr_1 = 1;
    public static final int res_array_31_attr_0 = 0;
    public static final int res_array_37_attr_4 = 4;
    public static final int res_array_40_attr_14 = 14;

    static {
        // Runs once, when the class is first initialized, and must assign each of the forty-one
        // final arrays exactly once, or the class does not compile. Reading an index constant
        // alone does not run this block, because those values are inlined; reading any array field
        // does.
        res_array_1 = new int[]{ 16842964, 16843919, 16844096, 2130903360, 2130903387, 2130903602, 2130903603,
                                 2130903878 };
        res_array_2 = new int[]{ 2130903600, 2130903601 };
        res_array_3 = new int[]{ 2130903104, 2130903114, 2130903116, 2130903469, 2130903655, 2130903692,
                                 2130904027 };
        // Each table's element order defines its positions, and the constants above depend on that
        // order, so inserting an id shifts every later position. For example, inserting an id at
        // position 5 here would make res_array_4_attr_5 read the new id, and 2130903509 would move
        // to position 6 with no constant pointing at it.
        res_array_4 = new int[]{ 2130903112, 2130903360, 2130903503, 2130903506, 2130903508, 2130903509,
                                 2130903512, 2130903524, 2130903525, 2130903526, 2130903533, 2130903662 };
        // With thirteen ids, res_array_5_attr_11 reads 2130903809 and res_array_5_attr_10 reads
        // 2130903449.
        res_array_5 = new int[]{ 16843840, 2130903112, 2130903123, 2130903124, 2130903125, 2130903126,
                                 2130903127, 2130903129, 2130903130, 2130903131, 2130903449, 2130903809,
                                 2130903812 };
        res_array_6 = new int[]{ 16843071, 16843072, 2130903167, 2130903168, 2130903169, 2130903171,
                                 2130903172, 2130903173, 2130903269, 2130903270, 2130903271, 2130903272,
                                 2130903273 };
        // The line breaks carry no meaning, so positions count straight across them. The first row
        // holds positions 0 to 6, and 2130903181 at the start of the second row is position 7,
        // matching res_array_7_attr_7.
        res_array_7 = new int[]{ 16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237,
                                 2130903181, 2130903182, 2130903185, 2130903186, 2130903188, 2130903189,
                                 2130903190, 2130903192, 2130903193, 2130903194, 2130903195, 2130903196,
                                 2130903197, 2130903198, 2130903203, 2130903204, 2130903205, 2130903207,
                                 2130903217, 2130903218, 2130903219, 2130903220, 2130903221, 2130903222,
                                 2130903223, 2130903375, 2130903460, 2130903472, 2130903477, 2130903786,
                                 2130903809, 2130903812, 2130903839, 2130903959, 2130903963 };
        res_array_8 = new int[]{ 2130903180, 2130903199, 2130903200, 2130903201, 2130903805, 2130903846,
                                 2130903848 };
        res_array_9 = new int[]{ 2130904025 };
        res_array_10 = new int[]{ 2130903649, 2130903806 };
        res_array_11 = new int[]{ 2130903228, 2130903229, 2130903274, 2130903389, 2130903390, 2130903391,
                                  2130903392, 2130903393, 2130903394, 2130903395, 2130903658, 2130903793,
                                  2130903795, 2130903879, 2130903984, 2130903985, 2130903995 };
        res_array_12 = new int[]{ 2130903544, 2130903545 };
        res_array_13 = new int[]{ 2130903121, 2130903122 };
        // Starts with 16842766 at position 0; res_array_14_attr_16 reads 2130904022, the last of
        // its seventeen ids.
        res_array_14 = new int[]{ 16842766, 2130903112, 2130903113, 2130903135, 2130903360, 2130903375,
                                  2130903403, 2130903404, 2130903460, 2130903470, 2130903657, 2130903768,
                                  2130903786, 2130903809, 2130903812, 2130903839, 2130904022 };
        // res_array_15 holds one id, 2130903121, which is also position 0 of res_array_13; they
        // remain two distinct arrays.
        res_array_15 = new int[]{ 2130903121 };
        res_array_16 = new int[]{ 2130903520, 2130903606 };
        res_array_17 = new int[]{ 16843017, 16843264, 2130903445 };
        res_array_18 = new int[]{ 2130903105, 2130903106, 2130903107, 2130903108 };
        res_array_19 = new int[]{ 16843296 };
        // The first row alone covers positions 0 to 6, so res_array_20_attr_6 reads 2130903112 and
        // res_array_20_attr_5 reads 16843237.
        res_array_20 = new int[]{ 16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130903112,
                                  2130903113, 2130903283, 2130903360, 2130903471, 2130903473, 2130903474,
                                  2130903475, 2130903478, 2130903479, 2130903786, 2130903809, 2130903812,
                                  2130903880, 2130903881 };
        res_array_21 = new int[]{ 2130903179, 2130903805, 2130903848 };
        res_array_22 = new int[]{ 16843277, 2130903307, 2130903308, 2130903309, 2130903310, 2130903775,
                                  2130904048, 2130904049, 2130904050 };
        res_array_23 = new int[]{ 16843191, 16843192, 16843193, 16843194, 2130903504, 2130903513, 2130903514,
                                  2130903521, 2130903522, 2130903526 };
        // res_array_24_attr_10 reads 2130903880 and res_array_24_attr_11 reads 2130903881, the
        // last two of its twelve ids.
        res_array_24 = new int[]{ 16843237, 2130903170, 2130903181, 2130903183, 2130903184, 2130903185,
                                  2130903786, 2130903809, 2130903812, 2130903874, 2130903880, 2130903881 };
        res_array_25 = new int[]{ 2130903165, 2130904023 };
        res_array_26 = new int[]{ 2130903165, 2130904023 };
        res_array_27 = new int[]{ 2130903809, 2130903812 };
        res_array_28 = new int[]{ 16843958, 16844159, 2130903605 };
        res_array_29 = new int[]{ 16842804, 16844159, 2130903605 };
        res_array_30 = new int[]{ 2130903687 };
        // Of its twenty-three ids, res_array_31_attr_20 reads 2130903662, the last named position;
        // 2130903809 and 2130903812 follow it.
        res_array_31 = new int[]{ 16842964, 16842973, 16843039, 2130903360, 2130903454, 2130903503,
                                  2130903505, 2130903507, 2130903508, 2130903509, 2130903510, 2130903513,
                                  2130903514, 2130903515, 2130903516, 2130903517, 2130903518, 2130903519,
                                  2130903523, 2130903526, 2130903662, 2130903809, 2130903812 };
        res_array_32 = new int[]{ 2130903649 };
        res_array_33 = new int[]{ 2130903498 };
        res_array_34 = new int[]{ 2130903128 };
        res_array_35 = new int[]{ 2130903278, 2130903279, 2130903280, 2130903281, 2130903282, 2130903284,
                                  2130903285, 2130903286, 2130903287, 2130903288 };
        res_array_36 = new int[]{ 16843039, 2130903072, 2130903089, 2130903109, 2130903112, 2130903113,
                                  2130903360, 2130903653 };
        // Twenty-five ids, with one constant per position from res_array_37_attr_0 to
        // res_array_37_attr_24; for example, res_array_37_attr_22 reads 2130903927 and
        // res_array_37_attr_21 reads 2130903925.
        res_array_37 = new int[]{ 2130903904, 2130903905, 2130903906, 2130903907, 2130903908, 2130903909,
                                  2130903910, 2130903911, 2130903912, 2130903913, 2130903914, 2130903915,
                                  2130903916, 2130903917, 2130903918, 2130903919, 2130903920, 2130903921,
                                  2130903922, 2130903923, 2130903924, 2130903925, 2130903927, 2130903928,
                                  2130903929 };
        // Of its sixteen ids, res_array_38_attr_12 reads 2130903434 and res_array_38_attr_14 reads
        // 2130903934.
        res_array_38 = new int[]{ 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105,
                                  16843106, 16843107, 16843108, 16843692, 16844165, 2130903434, 2130903443,
                                  2130903934, 2130903962 };
        res_array_39 = new int[]{ 2130903960 };
        // Every row holds six ids except the last, which holds three, so position n sits in row n
        // / 6 + 1 at column n % 6. For example, res_array_40_attr_55 falls in row 10, column 1,
        // which holds 2130903866.
        res_array_40 = new int[]{ 16842766, 16842906, 16843088, 2130903141, 2130903142, 2130903143,
                                  2130903144, 2130903145, 2130903146, 2130903147, 2130903148, 2130903149,
                                  2130903150, 2130903151, 2130903289, 2130903290, 2130903291, 2130903292,
                                  2130903293, 2130903294, 2130903367, 2130903368, 2130903369, 2130903370,
                                  2130903371, 2130903372, 2130903378, 2130903379, 2130903380, 2130903381,
                                  2130903382, 2130903383, 2130903384, 2130903388, 2130903456, 2130903457,
                                  2130903458, 2130903459, 2130903463, 2130903464, 2130903465, 2130903466,
                                  2130903714, 2130903715, 2130903716, 2130903717, 2130903718, 2130903746,
                                  2130903747, 2130903748, 2130903764, 2130903765, 2130903766, 2130903809,
                                  2130903812, 2130903866, 2130903867, 2130903868, 2130903869, 2130903870,
                                  2130903888, 2130903889, 2130903890 };
        // res_array_41_attr_0 to res_array_41_attr_2 read its three ids in order, ending with
        // 2130903374.
        res_array_41 = new int[]{ 16842804, 2130903373, 2130903374 };
    }
}
