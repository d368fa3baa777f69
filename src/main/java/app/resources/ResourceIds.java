/*
 * Collects attribute ids into plain int arrays, each with named position constants for reading
 * results by slot. A caller passes one STYLEABLE_n array as the set of attributes to look up, then
 * reads each result through a STYLEABLE_n_INDEX_k constant; in every case shown, that constant
 * equals k. The class has no methods and holds no state beyond these static arrays. The only link
 * between members is position: an index constant is valid only for its own array, and only while
 * that array keeps its current order.
 */
package app.resources;

// Styleable attribute arrays. Each STYLEABLE_n_INDEX_k constant is the position
// of an attribute within the array STYLEABLE_n.
public final class ResourceIds {
    /**
     * Eight entries, so positions run 0 to 7 and every position has a constant. Worked example:
     * STYLEABLE_1[STYLEABLE_1_INDEX_3] reads position 3 and gives 2130968942. The final modifier
     * fixes only the array reference. Elements can still be written through it, and such a write
     * would be seen by every reader of this shared static array.
     */
    public static final int[] STYLEABLE_1 = {16842964, 16843919, 16844096, 2130968942, 2130968968, 2130969193,
            2130969194, 2130969476};
    /**
     * Each index constant is a compile-time constant, so Java copies its value into every class
     * that uses it. After one is changed, those classes must be recompiled or they keep the old
     * number.
     */
    public static final int STYLEABLE_1_INDEX_0 = 0;
    public static final int STYLEABLE_1_INDEX_1 = 1;
    public static final int STYLEABLE_1_INDEX_2 = 2;
    public static final int STYLEABLE_1_INDEX_3 = 3;
    public static final int STYLEABLE_1_INDEX_4 = 4;
    public static final int STYLEABLE_1_INDEX_5 = 5;
    public static final int STYLEABLE_1_INDEX_6 = 6;
    public static final int STYLEABLE_1_INDEX_7 = 7;

    /**
     * Three entries, positions 0 to 2, all named. The ids happen to rise by one from entry to
     * entry, but nothing here relies on that; only their positions matter.
     */
    public static final int[] STYLEABLE_2 = {2130969189, 2130969190, 2130969191};
    public static final int STYLEABLE_2_INDEX_0 = 0;
    public static final int STYLEABLE_2_INDEX_1 = 1;
    public static final int STYLEABLE_2_INDEX_2 = 2;

    /**
     * Twelve entries, with a constant for each of positions 0 to 11. Inserting an id anywhere in
     * this list moves every later id up by one. Each constant past the insertion point would then
     * read its neighbour's slot, so the array and its constants must change together.
     */
    public static final int[] STYLEABLE_3 = {2130968649, 2130968659, 2130968660, 2130968662, 2130968663, 2130968664,
            2130969052, 2130969053, 2130969252, 2130969314, 2130969649, 2130969650};
    public static final int STYLEABLE_3_INDEX_0 = 0;
    public static final int STYLEABLE_3_INDEX_1 = 1;
    public static final int STYLEABLE_3_INDEX_2 = 2;
    public static final int STYLEABLE_3_INDEX_3 = 3;
    public static final int STYLEABLE_3_INDEX_4 = 4;
    public static final int STYLEABLE_3_INDEX_5 = 5;
    public static final int STYLEABLE_3_INDEX_6 = 6;
    public static final int STYLEABLE_3_INDEX_7 = 7;
    public static final int STYLEABLE_3_INDEX_8 = 8;
    public static final int STYLEABLE_3_INDEX_9 = 9;
    public static final int STYLEABLE_3_INDEX_10 = 10;
    public static final int STYLEABLE_3_INDEX_11 = 11;

    /**
     * Nine entries, positions 0 to 8. Constants exist only for 1 to 8, so the id at position 0,
     * 16843065, has no named index in this class.
     */
    public static final int[] STYLEABLE_4 = {16843065, 2130969041, 2130969074, 2130969264, 2130969429, 2130969432,
            2130969625, 2130969628, 2130969630};
    public static final int STYLEABLE_4_INDEX_1 = 1;
    public static final int STYLEABLE_4_INDEX_2 = 2;
    public static final int STYLEABLE_4_INDEX_3 = 3;
    public static final int STYLEABLE_4_INDEX_4 = 4;
    public static final int STYLEABLE_4_INDEX_5 = 5;
    public static final int STYLEABLE_4_INDEX_6 = 6;
    public static final int STYLEABLE_4_INDEX_7 = 7;
    public static final int STYLEABLE_4_INDEX_8 = 8;

    /**
     * Eighteen entries, positions 0 to 17. Constants cover 0 to 16, so the last id, 2130969425,
     * can only be reached by position 17. The pair 2130969422 and 2130969425 sits here at 16 and
     * 17, but in STYLEABLE_27 at 0 and 1. That is why an index constant belongs to one array and
     * gives a different id if used with another.
     */
    public static final int[] STYLEABLE_5 = {16843039, 16843840, 2130968657, 2130968676, 2130968677, 2130968678,
            2130968679, 2130968680, 2130968682, 2130968683, 2130968684, 2130969031, 2130969328, 2130969330,
            2130969331, 2130969334, 2130969422, 2130969425};
    public static final int STYLEABLE_5_INDEX_0 = 0;
    public static final int STYLEABLE_5_INDEX_1 = 1;
    public static final int STYLEABLE_5_INDEX_2 = 2;
    public static final int STYLEABLE_5_INDEX_3 = 3;
    public static final int STYLEABLE_5_INDEX_4 = 4;
    public static final int STYLEABLE_5_INDEX_5 = 5;
    public static final int STYLEABLE_5_INDEX_6 = 6;
    public static final int STYLEABLE_5_INDEX_7 = 7;
    public static final int STYLEABLE_5_INDEX_8 = 8;
    public static final int STYLEABLE_5_INDEX_9 = 9;
    public static final int STYLEABLE_5_INDEX_10 = 10;
    public static final int STYLEABLE_5_INDEX_11 = 11;
    public static final int STYLEABLE_5_INDEX_12 = 12;
    public static final int STYLEABLE_5_INDEX_13 = 13;
    public static final int STYLEABLE_5_INDEX_14 = 14;
    public static final int STYLEABLE_5_INDEX_15 = 15;
    public static final int STYLEABLE_5_INDEX_16 = 16;

    /**
     * Thirteen entries, of which only position 3 has a constant. STYLEABLE_6[STYLEABLE_6_INDEX_3]
     * gives 2130968723; the other twelve positions are reached by number alone.
     */
    public static final int[] STYLEABLE_6 = {16843071, 16843072, 2130968719, 2130968720, 2130968721, 2130968723,
            2130968724, 2130968725, 2130968840, 2130968841, 2130968843, 2130968844, 2130968846};
    public static final int STYLEABLE_6_INDEX_3 = 3;

    /**
     * Forty-two entries, positions 0 to 41. Constants run 0 to 37 and 39 to 41, so position 38,
     * holding 2130969425, has none. STYLEABLE_7_INDEX_41 picks the last element, 2130969575. Any
     * index of 42 or more would throw ArrayIndexOutOfBoundsException.
     */
    public static final int[] STYLEABLE_7 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237,
            2130968742, 2130968743, 2130968746, 2130968747, 2130968749, 2130968750, 2130968751, 2130968753,
            2130968754, 2130968755, 2130968756, 2130968757, 2130968758, 2130968759, 2130968764, 2130968765,
            2130968766, 2130968768, 2130968782, 2130968783, 2130968784, 2130968785, 2130968786, 2130968787,
            2130968788, 2130968957, 2130969042, 2130969056, 2130969061, 2130969400, 2130969422, 2130969425,
            2130969435, 2130969566, 2130969575};
    public static final int STYLEABLE_7_INDEX_0 = 0;
    public static final int STYLEABLE_7_INDEX_1 = 1;
    public static final int STYLEABLE_7_INDEX_2 = 2;
    public static final int STYLEABLE_7_INDEX_3 = 3;
    public static final int STYLEABLE_7_INDEX_4 = 4;
    public static final int STYLEABLE_7_INDEX_5 = 5;
    public static final int STYLEABLE_7_INDEX_6 = 6;
    public static final int STYLEABLE_7_INDEX_7 = 7;
    public static final int STYLEABLE_7_INDEX_8 = 8;
    public static final int STYLEABLE_7_INDEX_9 = 9;
    public static final int STYLEABLE_7_INDEX_10 = 10;
    public static final int STYLEABLE_7_INDEX_11 = 11;
    public static final int STYLEABLE_7_INDEX_12 = 12;
    public static final int STYLEABLE_7_INDEX_13 = 13;
    public static final int STYLEABLE_7_INDEX_14 = 14;
    public static final int STYLEABLE_7_INDEX_15 = 15;
    public static final int STYLEABLE_7_INDEX_16 = 16;
    public static final int STYLEABLE_7_INDEX_17 = 17;
    public static final int STYLEABLE_7_INDEX_18 = 18;
    public static final int STYLEABLE_7_INDEX_19 = 19;
    public static final int STYLEABLE_7_INDEX_20 = 20;
    public static final int STYLEABLE_7_INDEX_21 = 21;
    public static final int STYLEABLE_7_INDEX_22 = 22;
    public static final int STYLEABLE_7_INDEX_23 = 23;
    public static final int STYLEABLE_7_INDEX_24 = 24;
    public static final int STYLEABLE_7_INDEX_25 = 25;
    public static final int STYLEABLE_7_INDEX_26 = 26;
    public static final int STYLEABLE_7_INDEX_27 = 27;
    public static final int STYLEABLE_7_INDEX_28 = 28;
    public static final int STYLEABLE_7_INDEX_29 = 29;
    public static final int STYLEABLE_7_INDEX_30 = 30;
    public static final int STYLEABLE_7_INDEX_31 = 31;
    public static final int STYLEABLE_7_INDEX_32 = 32;
    public static final int STYLEABLE_7_INDEX_33 = 33;
    public static final int STYLEABLE_7_INDEX_34 = 34;
    public static final int STYLEABLE_7_INDEX_35 = 35;
    public static final int STYLEABLE_7_INDEX_36 = 36;
    public static final int STYLEABLE_7_INDEX_37 = 37;
    public static final int STYLEABLE_7_INDEX_39 = 39;
    public static final int STYLEABLE_7_INDEX_40 = 40;
    public static final int STYLEABLE_7_INDEX_41 = 41;

    /**
     * Seven entries, all positions 0 to 6 named. The ids 2130969419 and 2130969445, at positions 4
     * and 6 here, appear again in STYLEABLE_20 at positions 1 and 2. The same id therefore needs a
     * different constant in each array.
     */
    public static final int[] STYLEABLE_8 = {2130968741, 2130968760, 2130968761, 2130968762, 2130969419, 2130969443,
            2130969445};
    public static final int STYLEABLE_8_INDEX_0 = 0;
    public static final int STYLEABLE_8_INDEX_1 = 1;
    public static final int STYLEABLE_8_INDEX_2 = 2;
    public static final int STYLEABLE_8_INDEX_3 = 3;
    public static final int STYLEABLE_8_INDEX_4 = 4;
    public static final int STYLEABLE_8_INDEX_5 = 5;
    public static final int STYLEABLE_8_INDEX_6 = 6;

    /**
     * Three entries, all named. Its ids fall between and around the two in STYLEABLE_16, but the
     * two arrays share no id, so none of their constants overlap in meaning.
     */
    public static final int[] STYLEABLE_9 = {2130969075, 2130969077, 2130969078};
    public static final int STYLEABLE_9_INDEX_0 = 0;
    public static final int STYLEABLE_9_INDEX_1 = 1;
    public static final int STYLEABLE_9_INDEX_2 = 2;

    /**
     * Two entries, positions 0 and 1. STYLEABLE_10_INDEX_1 is the highest valid index because the
     * length is 2.
     */
    public static final int[] STYLEABLE_10 = {2130968778, 2130968781};
    public static final int STYLEABLE_10_INDEX_0 = 0;
    public static final int STYLEABLE_10_INDEX_1 = 1;

    /**
     * Three entries, positions 0 to 2. The middle id, 2130969242, is also the single entry of
     * STYLEABLE_31, where it sits at position 0 instead of 1.
     */
    public static final int[] STYLEABLE_11 = {2130968779, 2130969242, 2130969420};
    public static final int STYLEABLE_11_INDEX_0 = 0;
    public static final int STYLEABLE_11_INDEX_1 = 1;
    public static final int STYLEABLE_11_INDEX_2 = 2;

    public static final int[] STYLEABLE_12 = {2130968674, 2130968675};
    public static final int STYLEABLE_12_INDEX_0 = 0;
    public static final int STYLEABLE_12_INDEX_1 = 1;

    /**
     * The one id in STYLEABLE_13, 2130968674, is also the first entry of STYLEABLE_12. Index 0
     * therefore names the same id in both arrays, while index 1 exists only for STYLEABLE_12.
     */
    public static final int[] STYLEABLE_13 = {2130968674};
    public static final int STYLEABLE_13_INDEX_0 = 0;

    public static final int[] STYLEABLE_14 = {2130969105, 2130969197};
    public static final int STYLEABLE_14_INDEX_0 = 0;
    public static final int STYLEABLE_14_INDEX_1 = 1;

    /**
     * Three entries, positions 0 to 2, each with its own constant.
     */
    public static final int[] STYLEABLE_15 = {16843017, 16843264, 2130969027};
    public static final int STYLEABLE_15_INDEX_0 = 0;
    public static final int STYLEABLE_15_INDEX_1 = 1;
    public static final int STYLEABLE_15_INDEX_2 = 2;

    public static final int[] STYLEABLE_16 = {2130969072, 2130969076};
    public static final int STYLEABLE_16_INDEX_0 = 0;
    public static final int STYLEABLE_16_INDEX_1 = 1;

    /**
     * Four entries, each named. STYLEABLE_17_INDEX_3 is the highest valid index because the length
     * is 4.
     */
    public static final int[] STYLEABLE_17 = {2130968650, 2130968651, 2130968652, 2130968653};
    public static final int STYLEABLE_17_INDEX_0 = 0;
    public static final int STYLEABLE_17_INDEX_1 = 1;
    public static final int STYLEABLE_17_INDEX_2 = 2;
    public static final int STYLEABLE_17_INDEX_3 = 3;

    /**
     * Single entry; STYLEABLE_18_INDEX_0 is its only valid index.
     */
    public static final int[] STYLEABLE_18 = {16843296};
    public static final int STYLEABLE_18_INDEX_0 = 0;

    /**
     * Twenty-one entries, positions 0 to 20. Constants cover 0 to 16 plus 19 and 20, so positions
     * 17 and 18, holding 2130969422 and 2130969425, have none. In STYLEABLE_7 the same two ids sit
     * at 37 and 38, another case of one id taking a different position in each array.
     */
    public static final int[] STYLEABLE_19 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237,
            2130968657, 2130968658, 2130968856, 2130968942, 2130969055, 2130969057, 2130969058, 2130969059,
            2130969062, 2130969063, 2130969400, 2130969422, 2130969425, 2130969479, 2130969480};
    public static final int STYLEABLE_19_INDEX_0 = 0;
    public static final int STYLEABLE_19_INDEX_1 = 1;
    public static final int STYLEABLE_19_INDEX_2 = 2;
    public static final int STYLEABLE_19_INDEX_3 = 3;
    public static final int STYLEABLE_19_INDEX_4 = 4;
    public static final int STYLEABLE_19_INDEX_5 = 5;
    public static final int STYLEABLE_19_INDEX_6 = 6;
    public static final int STYLEABLE_19_INDEX_7 = 7;
    public static final int STYLEABLE_19_INDEX_8 = 8;
    public static final int STYLEABLE_19_INDEX_9 = 9;
    public static final int STYLEABLE_19_INDEX_10 = 10;
    public static final int STYLEABLE_19_INDEX_11 = 11;
    public static final int STYLEABLE_19_INDEX_12 = 12;
    public static final int STYLEABLE_19_INDEX_13 = 13;
    public static final int STYLEABLE_19_INDEX_14 = 14;
    public static final int STYLEABLE_19_INDEX_15 = 15;
    public static final int STYLEABLE_19_INDEX_16 = 16;
    public static final int STYLEABLE_19_INDEX_19 = 19;
    public static final int STYLEABLE_19_INDEX_20 = 20;

    /**
     * Three entries, all named. The last two match positions 4 and 6 of STYLEABLE_8 but are read
     * here as 1 and 2.
     */
    public static final int[] STYLEABLE_20 = {2130968740, 2130969419, 2130969445};
    public static final int STYLEABLE_20_INDEX_0 = 0;
    public static final int STYLEABLE_20_INDEX_1 = 1;
    public static final int STYLEABLE_20_INDEX_2 = 2;

    /**
     * Ten entries, positions 0 to 9. Constants exist for 1 to 4 and 6 to 9, leaving positions 0
     * and 5 without names.
     */
    public static final int[] STYLEABLE_21 = {16843277, 2130968883, 2130968884, 2130968885, 2130968886, 2130969313,
            2130969386, 2130969676, 2130969677, 2130969678};
    public static final int STYLEABLE_21_INDEX_1 = 1;
    public static final int STYLEABLE_21_INDEX_2 = 2;
    public static final int STYLEABLE_21_INDEX_3 = 3;
    public static final int STYLEABLE_21_INDEX_4 = 4;
    public static final int STYLEABLE_21_INDEX_6 = 6;
    public static final int STYLEABLE_21_INDEX_7 = 7;
    public static final int STYLEABLE_21_INDEX_8 = 8;
    public static final int STYLEABLE_21_INDEX_9 = 9;

    /**
     * Ten entries, all named 0 to 9. Its first four ids also appear at positions 1 to 4 of
     * STYLEABLE_19, shifted by one because STYLEABLE_19 starts with 16842964.
     */
    public static final int[] STYLEABLE_22 = {16843191, 16843192, 16843193, 16843194, 2130969087, 2130969098,
            2130969099, 2130969106, 2130969107, 2130969111};
    public static final int STYLEABLE_22_INDEX_0 = 0;
    public static final int STYLEABLE_22_INDEX_1 = 1;
    public static final int STYLEABLE_22_INDEX_2 = 2;
    public static final int STYLEABLE_22_INDEX_3 = 3;
    public static final int STYLEABLE_22_INDEX_4 = 4;
    public static final int STYLEABLE_22_INDEX_5 = 5;
    public static final int STYLEABLE_22_INDEX_6 = 6;
    public static final int STYLEABLE_22_INDEX_7 = 7;
    public static final int STYLEABLE_22_INDEX_8 = 8;
    public static final int STYLEABLE_22_INDEX_9 = 9;

    /**
     * Twelve entries. Constants cover 0 to 6 plus 10 and 11, leaving 7 to 9 unnamed. Worked
     * example: STYLEABLE_23[STYLEABLE_23_INDEX_10] gives 2130969479.
     */
    public static final int[] STYLEABLE_23 = {16843237, 2130968722, 2130968742, 2130968744, 2130968745, 2130968746,
            2130969400, 2130969422, 2130969425, 2130969472, 2130969479, 2130969480};
    public static final int STYLEABLE_23_INDEX_0 = 0;
    public static final int STYLEABLE_23_INDEX_1 = 1;
    public static final int STYLEABLE_23_INDEX_2 = 2;
    public static final int STYLEABLE_23_INDEX_3 = 3;
    public static final int STYLEABLE_23_INDEX_4 = 4;
    public static final int STYLEABLE_23_INDEX_5 = 5;
    public static final int STYLEABLE_23_INDEX_6 = 6;
    public static final int STYLEABLE_23_INDEX_10 = 10;
    public static final int STYLEABLE_23_INDEX_11 = 11;

    public static final int[] STYLEABLE_24 = {2130968717, 2130969646};
    public static final int STYLEABLE_24_INDEX_0 = 0;
    public static final int STYLEABLE_24_INDEX_1 = 1;

    /**
     * Four entries, positions 0 to 3, each named.
     */
    public static final int[] STYLEABLE_25 = {2130968906, 2130968908, 2130968909, 2130968911};
    public static final int STYLEABLE_25_INDEX_0 = 0;
    public static final int STYLEABLE_25_INDEX_1 = 1;
    public static final int STYLEABLE_25_INDEX_2 = 2;
    public static final int STYLEABLE_25_INDEX_3 = 3;

    /**
     * STYLEABLE_24 and STYLEABLE_26 list the same two ids in the same order but are separate array
     * objects. Comparing them with == gives false, while Arrays.equals gives true, and an element
     * written in one does not change the other.
     */
    public static final int[] STYLEABLE_26 = {2130968717, 2130969646};
    public static final int STYLEABLE_26_INDEX_0 = 0;
    public static final int STYLEABLE_26_INDEX_1 = 1;

    /**
     * Holds only the pair 2130969422 and 2130969425, which also appears in STYLEABLE_5, 7, 19, 23,
     * 34 and 41. Here it sits at positions 0 and 1.
     */
    public static final int[] STYLEABLE_27 = {2130969422, 2130969425};
    public static final int STYLEABLE_27_INDEX_0 = 0;
    public static final int STYLEABLE_27_INDEX_1 = 1;

    /**
     * Three entries, all named. STYLEABLE_28 and STYLEABLE_29 differ only at position 0 (16843958
     * against 16842804), so their INDEX_1 and INDEX_2 constants read matching ids in both arrays.
     */
    public static final int[] STYLEABLE_28 = {16843958, 16844159, 2130969196};
    public static final int STYLEABLE_28_INDEX_0 = 0;
    public static final int STYLEABLE_28_INDEX_1 = 1;
    public static final int STYLEABLE_28_INDEX_2 = 2;

    /**
     * Three entries, all named. Its first id, 16842804, also opens STYLEABLE_7, STYLEABLE_42 and
     * STYLEABLE_43.
     */
    public static final int[] STYLEABLE_29 = {16842804, 16844159, 2130969196};
    public static final int STYLEABLE_29_INDEX_0 = 0;
    public static final int STYLEABLE_29_INDEX_1 = 1;
    public static final int STYLEABLE_29_INDEX_2 = 2;

    /**
     * Three entries, positions 0 to 2, each with a constant.
     */
    public static final int[] STYLEABLE_30 = {2130969306, 2130969486, 2130969602};
    public static final int STYLEABLE_30_INDEX_0 = 0;
    public static final int STYLEABLE_30_INDEX_1 = 1;
    public static final int STYLEABLE_30_INDEX_2 = 2;

    /**
     * Single entry; index 0 is the only valid position.
     */
    public static final int[] STYLEABLE_31 = {2130969242};
    public static final int STYLEABLE_31_INDEX_0 = 0;

    /**
     * Single entry; index 0 is the only valid position.
     */
    public static final int[] STYLEABLE_32 = {2130968681};
    public static final int STYLEABLE_32_INDEX_0 = 0;

    /**
     * Ten entries with every position 0 to 9 named. The list runs from 2130968855 straight to
     * 2130968857. Positions therefore cannot be worked out by subtracting a base from an id; they
     * have to be read from the array.
     */
    public static final int[] STYLEABLE_33 = {2130968851, 2130968852, 2130968853, 2130968854, 2130968855, 2130968857,
            2130968858, 2130968859, 2130968860, 2130968861};
    public static final int STYLEABLE_33_INDEX_0 = 0;
    public static final int STYLEABLE_33_INDEX_1 = 1;
    public static final int STYLEABLE_33_INDEX_2 = 2;
    public static final int STYLEABLE_33_INDEX_3 = 3;
    public static final int STYLEABLE_33_INDEX_4 = 4;
    public static final int STYLEABLE_33_INDEX_5 = 5;
    public static final int STYLEABLE_33_INDEX_6 = 6;
    public static final int STYLEABLE_33_INDEX_7 = 7;
    public static final int STYLEABLE_33_INDEX_8 = 8;
    public static final int STYLEABLE_33_INDEX_9 = 9;

    /**
     * Eleven entries. Constants cover 0 to 6 plus 9 and 10, so positions 7 and 8, holding
     * 2130969422 and 2130969425, are unnamed.
     */
    public static final int[] STYLEABLE_34 = {2130968840, 2130968841, 2130968842, 2130968843, 2130968844, 2130968845,
            2130968846, 2130969422, 2130969425, 2130969479, 2130969480};
    public static final int STYLEABLE_34_INDEX_0 = 0;
    public static final int STYLEABLE_34_INDEX_1 = 1;
    public static final int STYLEABLE_34_INDEX_2 = 2;
    public static final int STYLEABLE_34_INDEX_3 = 3;
    public static final int STYLEABLE_34_INDEX_4 = 4;
    public static final int STYLEABLE_34_INDEX_5 = 5;
    public static final int STYLEABLE_34_INDEX_6 = 6;
    public static final int STYLEABLE_34_INDEX_9 = 9;
    public static final int STYLEABLE_34_INDEX_10 = 10;

    /**
     * Twenty-two entries. Constants cover 0 and 2 to 21, so position 1, holding 16842788, is
     * unnamed. STYLEABLE_35_INDEX_21 reads the last id, 2130969629.
     */
    public static final int[] STYLEABLE_35 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969033,
            2130969034, 2130969116, 2130969117, 2130969583, 2130969584, 2130969585, 2130969586, 2130969587,
            2130969591, 2130969592, 2130969593, 2130969597, 2130969625, 2130969626, 2130969627, 2130969629};
    public static final int STYLEABLE_35_INDEX_0 = 0;
    public static final int STYLEABLE_35_INDEX_2 = 2;
    public static final int STYLEABLE_35_INDEX_3 = 3;
    public static final int STYLEABLE_35_INDEX_4 = 4;
    public static final int STYLEABLE_35_INDEX_5 = 5;
    public static final int STYLEABLE_35_INDEX_6 = 6;
    public static final int STYLEABLE_35_INDEX_7 = 7;
    public static final int STYLEABLE_35_INDEX_8 = 8;
    public static final int STYLEABLE_35_INDEX_9 = 9;
    public static final int STYLEABLE_35_INDEX_10 = 10;
    public static final int STYLEABLE_35_INDEX_11 = 11;
    public static final int STYLEABLE_35_INDEX_12 = 12;
    public static final int STYLEABLE_35_INDEX_13 = 13;
    public static final int STYLEABLE_35_INDEX_14 = 14;
    public static final int STYLEABLE_35_INDEX_15 = 15;
    public static final int STYLEABLE_35_INDEX_16 = 16;
    public static final int STYLEABLE_35_INDEX_17 = 17;
    public static final int STYLEABLE_35_INDEX_18 = 18;
    public static final int STYLEABLE_35_INDEX_19 = 19;
    public static final int STYLEABLE_35_INDEX_20 = 20;
    public static final int STYLEABLE_35_INDEX_21 = 21;

    /**
     * Eight entries, all named 0 to 7. Like STYLEABLE_5 and STYLEABLE_19, it contains 2130968657,
     * here at position 4 rather than at 2 or 6.
     */
    public static final int[] STYLEABLE_36 = {16843039, 2130968613, 2130968633, 2130968654, 2130968657, 2130968658,
            2130968942, 2130969250};
    public static final int STYLEABLE_36_INDEX_0 = 0;
    public static final int STYLEABLE_36_INDEX_1 = 1;
    public static final int STYLEABLE_36_INDEX_2 = 2;
    public static final int STYLEABLE_36_INDEX_3 = 3;
    public static final int STYLEABLE_36_INDEX_4 = 4;
    public static final int STYLEABLE_36_INDEX_5 = 5;
    public static final int STYLEABLE_36_INDEX_6 = 6;
    public static final int STYLEABLE_36_INDEX_7 = 7;

    /**
     * Single entry; the same id is position 1 of STYLEABLE_24 and STYLEABLE_26.
     */
    public static final int[] STYLEABLE_37 = {2130969646};
    public static final int STYLEABLE_37_INDEX_0 = 0;

    /**
     * Twenty-six entries with every position 0 to 25 named, the longest fully named array in this
     * class. STYLEABLE_38[STYLEABLE_38_INDEX_25] gives 2130969531.
     */
    public static final int[] STYLEABLE_38 = {2130969505, 2130969506, 2130969507, 2130969508, 2130969509, 2130969510,
            2130969511, 2130969512, 2130969513, 2130969514, 2130969515, 2130969516, 2130969517, 2130969518,
            2130969519, 2130969520, 2130969521, 2130969522, 2130969523, 2130969524, 2130969525, 2130969526,
            2130969527, 2130969529, 2130969530, 2130969531};
    public static final int STYLEABLE_38_INDEX_0 = 0;
    public static final int STYLEABLE_38_INDEX_1 = 1;
    public static final int STYLEABLE_38_INDEX_2 = 2;
    public static final int STYLEABLE_38_INDEX_3 = 3;
    public static final int STYLEABLE_38_INDEX_4 = 4;
    public static final int STYLEABLE_38_INDEX_5 = 5;
    public static final int STYLEABLE_38_INDEX_6 = 6;
    public static final int STYLEABLE_38_INDEX_7 = 7;
    public static final int STYLEABLE_38_INDEX_8 = 8;
    public static final int STYLEABLE_38_INDEX_9 = 9;
    public static final int STYLEABLE_38_INDEX_10 = 10;
    public static final int STYLEABLE_38_INDEX_11 = 11;
    public static final int STYLEABLE_38_INDEX_12 = 12;
    public static final int STYLEABLE_38_INDEX_13 = 13;
    public static final int STYLEABLE_38_INDEX_14 = 14;
    public static final int STYLEABLE_38_INDEX_15 = 15;
    public static final int STYLEABLE_38_INDEX_16 = 16;
    public static final int STYLEABLE_38_INDEX_17 = 17;
    public static final int STYLEABLE_38_INDEX_18 = 18;
    public static final int STYLEABLE_38_INDEX_19 = 19;
    public static final int STYLEABLE_38_INDEX_20 = 20;
    public static final int STYLEABLE_38_INDEX_21 = 21;
    public static final int STYLEABLE_38_INDEX_22 = 22;
    public static final int STYLEABLE_38_INDEX_23 = 23;
    public static final int STYLEABLE_38_INDEX_24 = 24;
    public static final int STYLEABLE_38_INDEX_25 = 25;

    /**
     * Sixteen entries. Constants cover 0 to 10 plus 12 and 14, so positions 11, 13 and 15 are
     * unnamed. STYLEABLE_39_INDEX_12 reads 2130969015, the first id after the twelve smaller ones.
     */
    public static final int[] STYLEABLE_39 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105,
            16843106, 16843107, 16843108, 16843692, 16844165, 2130969015, 2130969024, 2130969536, 2130969570};
    public static final int STYLEABLE_39_INDEX_0 = 0;
    public static final int STYLEABLE_39_INDEX_1 = 1;
    public static final int STYLEABLE_39_INDEX_2 = 2;
    public static final int STYLEABLE_39_INDEX_3 = 3;
    public static final int STYLEABLE_39_INDEX_4 = 4;
    public static final int STYLEABLE_39_INDEX_5 = 5;
    public static final int STYLEABLE_39_INDEX_6 = 6;
    public static final int STYLEABLE_39_INDEX_7 = 7;
    public static final int STYLEABLE_39_INDEX_8 = 8;
    public static final int STYLEABLE_39_INDEX_9 = 9;
    public static final int STYLEABLE_39_INDEX_10 = 10;
    public static final int STYLEABLE_39_INDEX_12 = 12;
    public static final int STYLEABLE_39_INDEX_14 = 14;

    /**
     * Single entry; STYLEABLE_40_INDEX_0 is its only valid index.
     */
    public static final int[] STYLEABLE_40 = {2130969568};
    public static final int STYLEABLE_40_INDEX_0 = 0;

    /**
     * Sixty-five entries, positions 0 to 64, the longest array here. Constants run 0 to 54 and 57
     * to 64, so positions 55 and 56, holding 2130969422 and 2130969425, have none. Worked example:
     * STYLEABLE_41_INDEX_57 reads 2130969464, the id right after that pair.
     */
    public static final int[] STYLEABLE_41 = {16842766, 16842906, 16843039, 16843071, 16843088, 2130968694,
            2130968695, 2130968696, 2130968697, 2130968698, 2130968699, 2130968700, 2130968701, 2130968702,
            2130968703, 2130968704, 2130968862, 2130968863, 2130968864, 2130968865, 2130968866, 2130968867,
            2130968949, 2130968950, 2130968951, 2130968952, 2130968953, 2130968954, 2130968960, 2130968961,
            2130968962, 2130968963, 2130968964, 2130968965, 2130968966, 2130968969, 2130969037, 2130969038,
            2130969039, 2130969040, 2130969046, 2130969047, 2130969048, 2130969049, 2130969338, 2130969339,
            2130969340, 2130969341, 2130969342, 2130969352, 2130969353, 2130969354, 2130969371, 2130969372,
            2130969373, 2130969422, 2130969425, 2130969464, 2130969465, 2130969466, 2130969467, 2130969468,
            2130969490, 2130969491, 2130969492};
    public static final int STYLEABLE_41_INDEX_0 = 0;
    public static final int STYLEABLE_41_INDEX_1 = 1;
    public static final int STYLEABLE_41_INDEX_2 = 2;
    public static final int STYLEABLE_41_INDEX_3 = 3;
    public static final int STYLEABLE_41_INDEX_4 = 4;
    public static final int STYLEABLE_41_INDEX_5 = 5;
    public static final int STYLEABLE_41_INDEX_6 = 6;
    public static final int STYLEABLE_41_INDEX_7 = 7;
    public static final int STYLEABLE_41_INDEX_8 = 8;
    public static final int STYLEABLE_41_INDEX_9 = 9;
    public static final int STYLEABLE_41_INDEX_10 = 10;
    public static final int STYLEABLE_41_INDEX_11 = 11;
    public static final int STYLEABLE_41_INDEX_12 = 12;
    public static final int STYLEABLE_41_INDEX_13 = 13;
    public static final int STYLEABLE_41_INDEX_14 = 14;
    public static final int STYLEABLE_41_INDEX_15 = 15;
    public static final int STYLEABLE_41_INDEX_16 = 16;
    public static final int STYLEABLE_41_INDEX_17 = 17;
    public static final int STYLEABLE_41_INDEX_18 = 18;
    public static final int STYLEABLE_41_INDEX_19 = 19;
    public static final int STYLEABLE_41_INDEX_20 = 20;
    public static final int STYLEABLE_41_INDEX_21 = 21;
    public static final int STYLEABLE_41_INDEX_22 = 22;
    public static final int STYLEABLE_41_INDEX_23 = 23;
    public static final int STYLEABLE_41_INDEX_24 = 24;
    public static final int STYLEABLE_41_INDEX_25 = 25;
    public static final int STYLEABLE_41_INDEX_26 = 26;
    public static final int STYLEABLE_41_INDEX_27 = 27;
    public static final int STYLEABLE_41_INDEX_28 = 28;
    public static final int STYLEABLE_41_INDEX_29 = 29;
    public static final int STYLEABLE_41_INDEX_30 = 30;
    public static final int STYLEABLE_41_INDEX_31 = 31;
    public static final int STYLEABLE_41_INDEX_32 = 32;
    public static final int STYLEABLE_41_INDEX_33 = 33;
    public static final int STYLEABLE_41_INDEX_34 = 34;
    public static final int STYLEABLE_41_INDEX_35 = 35;
    public static final int STYLEABLE_41_INDEX_36 = 36;
    public static final int STYLEABLE_41_INDEX_37 = 37;
    public static final int STYLEABLE_41_INDEX_38 = 38;
    public static final int STYLEABLE_41_INDEX_39 = 39;
    public static final int STYLEABLE_41_INDEX_40 = 40;
    public static final int STYLEABLE_41_INDEX_41 = 41;
    public static final int STYLEABLE_41_INDEX_42 = 42;
    public static final int STYLEABLE_41_INDEX_43 = 43;
    public static final int STYLEABLE_41_INDEX_44 = 44;
    public static final int STYLEABLE_41_INDEX_45 = 45;
    public static final int STYLEABLE_41_INDEX_46 = 46;
    public static final int STYLEABLE_41_INDEX_47 = 47;
    public static final int STYLEABLE_41_INDEX_48 = 48;
    public static final int STYLEABLE_41_INDEX_49 = 49;
    public static final int STYLEABLE_41_INDEX_50 = 50;
    public static final int STYLEABLE_41_INDEX_51 = 51;
    public static final int STYLEABLE_41_INDEX_52 = 52;
    public static final int STYLEABLE_41_INDEX_53 = 53;
    public static final int STYLEABLE_41_INDEX_54 = 54;
    public static final int STYLEABLE_41_INDEX_57 = 57;
    public static final int STYLEABLE_41_INDEX_58 = 58;
    public static final int STYLEABLE_41_INDEX_59 = 59;
    public static final int STYLEABLE_41_INDEX_60 = 60;
    public static final int STYLEABLE_41_INDEX_61 = 61;
    public static final int STYLEABLE_41_INDEX_62 = 62;
    public static final int STYLEABLE_41_INDEX_63 = 63;
    public static final int STYLEABLE_41_INDEX_64 = 64;

    /**
     * Three entries, all named. Its first id, 16842804, also opens STYLEABLE_7, STYLEABLE_29 and
     * STYLEABLE_43.
     */
    public static final int[] STYLEABLE_42 = {16842804, 2130968955, 2130968956};
    public static final int STYLEABLE_42_INDEX_0 = 0;
    public static final int STYLEABLE_42_INDEX_1 = 1;
    public static final int STYLEABLE_42_INDEX_2 = 2;

    /**
     * Eight entries, but only positions 0 and 1 have constants; positions 2 to 7 are reached by
     * number alone. STYLEABLE_43[STYLEABLE_43_INDEX_1] gives 16842904.
     */
    public static final int[] STYLEABLE_43 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087,
            2130968657};
    public static final int STYLEABLE_43_INDEX_0 = 0;
    public static final int STYLEABLE_43_INDEX_1 = 1;
}
