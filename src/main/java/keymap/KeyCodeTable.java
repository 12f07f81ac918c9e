/*
 * Fills two static int tables once, when the class is first initialized: primaryKeys with 99
 * values from ResourceIds in a fixed order and secondaryKeys with four. A value's position comes
 * only from its place in the initializer, because a single counter is post-incremented on every
 * assignment. Both arrays are public and mutable, and every user of the class shares them.
 */
package keymap;

import app.parentalcontrol.ParentalControlPrefs;
import resources.ResourceIds;

public class KeyCodeTable {
    /**
     * Sized by ParentalControlPrefs.maxLevel, but the initializer writes indices 0 through 98.
     * maxLevel must therefore be at least 99, or class initialization fails with
     * ArrayIndexOutOfBoundsException, which surfaces as ExceptionInInitializerError. Any slots
     * past 98 stay 0.
     */
    public static int[] primaryKeys = new int[ParentalControlPrefs.maxLevel];
    /**
     * Fixed at four slots, exactly matching the four values assigned below.
     */
    public static int[] secondaryKeys = new int[4];

    static {
        // Shared write cursor. Inserting, removing or reordering an assignment shifts every later
        // index. The trailing index comments are not checked against the counter, so they must be
        // updated by hand.
        int i = 0;
        // Indices 0 to 9 do not follow the alphabetical runs used by the later blocks; each value
        // here is left out of its own run below.
        primaryKeys[i++] = ResourceIds.resLowerQ;//0
        primaryKeys[i++] = ResourceIds.resLowerR;//1
        primaryKeys[i++] = ResourceIds.resC;
        primaryKeys[i++] = ResourceIds.resN;
        primaryKeys[i++] = ResourceIds.resY;
        primaryKeys[i++] = ResourceIds.resLowerJ0;//5
        primaryKeys[i++] = ResourceIds.resLowerU0;//6
        primaryKeys[i++] = ResourceIds.resE0;
        primaryKeys[i++] = ResourceIds.resP0;
        primaryKeys[i++] = ResourceIds.resLowerA1;//9

        // Indices 10 to 17 hold the lower-case names S through Z.
        primaryKeys[i++] = ResourceIds.resLowerS;//10
        primaryKeys[i++] = ResourceIds.resLowerT;//11
        primaryKeys[i++] = ResourceIds.resLowerU;//12
        primaryKeys[i++] = ResourceIds.resLowerV;//13
        primaryKeys[i++] = ResourceIds.resLowerW;//14
        primaryKeys[i++] = ResourceIds.resLowerX;//15
        primaryKeys[i++] = ResourceIds.resLowerY;//16
        primaryKeys[i++] = ResourceIds.resLowerZ;//17

        // Indices 18 to 40 hold the upper-case single-letter names in alphabetical order. C, N and
        // Y do not appear here because they sit at indices 2 to 4.
        primaryKeys[i++] = ResourceIds.resA;//18
        primaryKeys[i++] = ResourceIds.resB;//19
        primaryKeys[i++] = ResourceIds.resD;//20
        primaryKeys[i++] = ResourceIds.resE;//21
        primaryKeys[i++] = ResourceIds.resF;//22
        primaryKeys[i++] = ResourceIds.resG;//23
        primaryKeys[i++] = ResourceIds.resH;//24
        primaryKeys[i++] = ResourceIds.resI;//25
        primaryKeys[i++] = ResourceIds.resJ;//26
        primaryKeys[i++] = ResourceIds.resK;//27
        primaryKeys[i++] = ResourceIds.resL;//28
        primaryKeys[i++] = ResourceIds.resM;//29
        primaryKeys[i++] = ResourceIds.resO;//30
        primaryKeys[i++] = ResourceIds.resP;//31
        primaryKeys[i++] = ResourceIds.resQ;//32
        primaryKeys[i++] = ResourceIds.resR;//33
        primaryKeys[i++] = ResourceIds.resS;//34
        primaryKeys[i++] = ResourceIds.resT;//35
        primaryKeys[i++] = ResourceIds.resU;//36
        primaryKeys[i++] = ResourceIds.resV;//37
        primaryKeys[i++] = ResourceIds.resW;//38
        primaryKeys[i++] = ResourceIds.resX;//39
        primaryKeys[i++] = ResourceIds.resZ;//40

        // Indices 41 to 65 hold the lower-case 0-suffixed names. J0 and U0 are absent because they
        // sit at indices 5 and 6.
        primaryKeys[i++] = ResourceIds.resLowerA0;//41
        primaryKeys[i++] = ResourceIds.resLowerB0;//42
        primaryKeys[i++] = ResourceIds.resLowerC0;//43
        primaryKeys[i++] = ResourceIds.resLowerD0;//44
        primaryKeys[i++] = ResourceIds.resLowerE0;//45
        primaryKeys[i++] = ResourceIds.resLowerF0;//46
        primaryKeys[i++] = ResourceIds.resLowerG0;//47
        primaryKeys[i++] = ResourceIds.resLowerH0;//48
        primaryKeys[i++] = ResourceIds.resLowerI0;//49
        primaryKeys[i++] = ResourceIds.resLowerK0;//50
        primaryKeys[i++] = ResourceIds.resLowerL0;//51
        primaryKeys[i++] = ResourceIds.resLowerM0;//52
        primaryKeys[i++] = ResourceIds.resLowerN0;//53
        primaryKeys[i++] = ResourceIds.resLowerO0;//54
        primaryKeys[i++] = ResourceIds.resLowerP0;//55
        primaryKeys[i++] = ResourceIds.resLowerQ0;//56
        primaryKeys[i++] = ResourceIds.resLowerR0;//57
        primaryKeys[i++] = ResourceIds.resLowerS0;//58
        primaryKeys[i++] = ResourceIds.resLowerT0;//59
        primaryKeys[i++] = ResourceIds.resLowerV0;//60
        primaryKeys[i++] = ResourceIds.resLowerW0;//61
        primaryKeys[i++] = ResourceIds.resLowerQ;//62, same value as index 0
        primaryKeys[i++] = ResourceIds.resLowerX0;//63
        primaryKeys[i++] = ResourceIds.resLowerY0;//64
        primaryKeys[i++] = ResourceIds.resLowerZ0;//65

        // Indices 66 to 89 hold the upper-case 0-suffixed names except E0 and P0, which sit at
        // indices 7 and 8.
        primaryKeys[i++] = ResourceIds.resA0;//66
        primaryKeys[i++] = ResourceIds.resB0;//67
        primaryKeys[i++] = ResourceIds.resC0;//68
        primaryKeys[i++] = ResourceIds.resD0;//69
        primaryKeys[i++] = ResourceIds.resF0;//70
        primaryKeys[i++] = ResourceIds.resG0;//71
        primaryKeys[i++] = ResourceIds.resH0;//72
        primaryKeys[i++] = ResourceIds.resI0;//73
        primaryKeys[i++] = ResourceIds.resJ0;//74
        primaryKeys[i++] = ResourceIds.resK0;//75
        primaryKeys[i++] = ResourceIds.resL0;//76
        primaryKeys[i++] = ResourceIds.resM0;//77
        primaryKeys[i++] = ResourceIds.resN0;//78
        primaryKeys[i++] = ResourceIds.resO0;//79
        primaryKeys[i++] = ResourceIds.resQ0;//80
        primaryKeys[i++] = ResourceIds.resR0;//81
        primaryKeys[i++] = ResourceIds.resS0;//82
        primaryKeys[i++] = ResourceIds.resT0;//83
        primaryKeys[i++] = ResourceIds.resU0;//84
        primaryKeys[i++] = ResourceIds.resV0;//85
        primaryKeys[i++] = ResourceIds.resW0;//86
        primaryKeys[i++] = ResourceIds.resX0;//87
        primaryKeys[i++] = ResourceIds.resY0;//88
        primaryKeys[i++] = ResourceIds.resZ0;//89

        // Indices 90 to 98 hold the lower-case 1-suffixed names B1 to J1; A1 is at index 9. Index
        // 98 is the last write, which makes 99 entries.
        primaryKeys[i++] = ResourceIds.resLowerB1;//90
        primaryKeys[i++] = ResourceIds.resLowerC1;//91
        primaryKeys[i++] = ResourceIds.resLowerD1;//92
        primaryKeys[i++] = ResourceIds.resLowerE1;//93
        primaryKeys[i++] = ResourceIds.resLowerF1;//94
        primaryKeys[i++] = ResourceIds.resLowerG1;//95
        primaryKeys[i++] = ResourceIds.resLowerH1;//96
        primaryKeys[i++] = ResourceIds.resLowerI1;//97
        primaryKeys[i++] = ResourceIds.resLowerJ1;//98

        // The counter is reset so secondaryKeys fills from index 0. Its four writes match its
        // length exactly, so a fifth would throw.
        i = 0;
        secondaryKeys[i++] = ResourceIds.resJ4;
        secondaryKeys[i++] = ResourceIds.resK4;
        secondaryKeys[i++] = ResourceIds.resL4;
        secondaryKeys[i++] = ResourceIds.resM4;
    }
}
