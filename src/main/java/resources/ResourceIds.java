/*
 * Maps Java field names to int values for other classes to read, in two blocks. The first block
 * names literal numbers by a letter, either uppercase A to Z or resLowerA to resLowerZ, plus an
 * optional digit from 0 to 5, and its values follow one fixed rising order across those names. The
 * second block gives each field the value of an R.string field from the imported R class, so those
 * numbers come from that class and not from this file. There is no mutable state and no method, so
 * callers may read any field in any order.
 */
package resources;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

/**
 * Holder of int constants only. It is final with a private constructor, so it can neither be
 * instantiated nor subclassed. Every field is a static final int set from a literal or an R.string constant, which makes
 * it a compile-time constant. Java copies such values into each class that reads them. Editing a
 * number here therefore has no effect on a dependent class until that class is recompiled too.
 * Renaming or removing a field breaks the build of every class that names it.
 */
public final class ResourceIds {
    /**
     * Each uppercase letter has a base field and then suffixed fields, listed in that order, and
     * within one letter the values rise with the suffix. For A, resA is 2131755122, resA0 is
     * 2131755174 and resA1 is 2131755333, up to resA5 at 2131756348. Source order is by letter,
     * not by value, so the next larger number after resA is resB at 2131755123, not resA0.
     */
    public static final int resA = 2131755122;
    /**
     * The suffix-0 fields form one unbroken run. resLowerA0 through resLowerZ0 take 2131755148 to
     * 2131755173, and resA0 through resZ0 take 2131755174 to 2131755199. That is 52 consecutive
     * values with no gap or repeat. The base uppercase fields resA through resZ also rise by
     * exactly one per letter, from 2131755122 to 2131755147, which ends one below resLowerA0.
     */
    public static final int resA0 = 2131755174;
    /**
     * Unlike suffix 0, the suffix-1 values leave gaps. resA1 at 2131755333, resB1 at 2131755334
     * and resC1 at 2131755335 are adjacent, but resD1 jumps to 2131755360. A value here cannot be
     * derived from its neighbour by adding one, so each must be read from its own line.
     */
    public static final int resA1 = 2131755333;
    /**
     * The uppercase suffix-2 run goes from resA2 at 2131755705 to resZ2 at 2131755903. It skips
     * 2131755706 between resA2 and resB2. resLowerA3 then begins at 2131755904, right after resZ2,
     * so the suffix-3 numbers pick up where suffix 2 leaves off.
     */
    public static final int resA2 = 2131755705;
    /**
     * resLowerZ3 is 2131755936 and resA3 is 2131755937, so for suffix 3 the lowercase and
     * uppercase runs meet with no gap. For suffix 1 they do not meet: resLowerZ1 is 2131755331 and
     * resA1 is 2131755333. For suffix 2 they are four apart, with resLowerZ2 at 2131755701 and
     * resA2 at 2131755705.
     */
    public static final int resA3 = 2131755937;
    public static final int resA4 = 2131756006;
    /**
     * The suffix-5 fields hold the largest numbers in the first block, and resU5 at 2131756416 is
     * the largest of them. Among uppercase letters only A through U carry a suffix-5 field, so
     * resU5 is the last uppercase one.
     */
    public static final int resA5 = 2131756348;
    public static final int resB = 2131755123;
    public static final int resB0 = 2131755175;
    public static final int resB1 = 2131755334;
    public static final int resB2 = 2131755707;
    public static final int resB3 = 2131755938;
    public static final int resB4 = 2131756012;
    public static final int resB5 = 2131756349;
    public static final int resC = 2131755124;
    public static final int resC0 = 2131755176;
    public static final int resC1 = 2131755335;
    public static final int resC2 = 2131755708;
    public static final int resC3 = 2131755939;
    public static final int resC4 = 2131756038;
    public static final int resC5 = 2131756352;
    public static final int resD = 2131755125;
    public static final int resD0 = 2131755177;
    public static final int resD1 = 2131755360;
    public static final int resD2 = 2131755709;
    public static final int resD3 = 2131755940;
    public static final int resD4 = 2131756039;
    public static final int resD5 = 2131756357;
    public static final int resE = 2131755126;
    public static final int resE0 = 2131755178;
    public static final int resE1 = 2131755361;
    public static final int resE2 = 2131755710;
    public static final int resE3 = 2131755941;
    public static final int resE4 = 2131756040;
    public static final int resE5 = 2131756359;
    public static final int resF = 2131755127;
    public static final int resF0 = 2131755179;
    public static final int resF1 = 2131755362;
    public static final int resF2 = 2131755718;
    public static final int resF3 = 2131755942;
    public static final int resF4 = 2131756042;
    public static final int resF5 = 2131756367;
    public static final int resG = 2131755128;
    public static final int resG0 = 2131755180;
    public static final int resG1 = 2131755363;
    public static final int resG2 = 2131755765;
    public static final int resG3 = 2131755943;
    public static final int resG4 = 2131756045;
    public static final int resG5 = 2131756373;
    public static final int resH = 2131755129;
    public static final int resH0 = 2131755181;
    public static final int resH1 = 2131755364;
    public static final int resH2 = 2131755766;
    public static final int resH3 = 2131755944;
    public static final int resH4 = 2131756047;
    public static final int resH5 = 2131756385;
    public static final int resI = 2131755130;
    public static final int resI0 = 2131755182;
    public static final int resI1 = 2131755365;
    public static final int resI2 = 2131755767;
    public static final int resI3 = 2131755945;
    public static final int resI4 = 2131756048;
    public static final int resI5 = 2131756387;
    public static final int resJ = 2131755131;
    public static final int resJ0 = 2131755183;
    public static final int resJ1 = 2131755381;
    public static final int resJ2 = 2131755768;
    public static final int resJ3 = 2131755946;
    public static final int resJ4 = 2131756160;
    public static final int resJ5 = 2131756392;
    public static final int resK = 2131755132;
    public static final int resK0 = 2131755184;
    public static final int resK1 = 2131755392;
    public static final int resK2 = 2131755796;
    public static final int resK3 = 2131755947;
    public static final int resK4 = 2131756161;
    public static final int resK5 = 2131756393;
    public static final int resL = 2131755133;
    public static final int resL0 = 2131755185;
    public static final int resL1 = 2131755397;
    public static final int resL2 = 2131755797;
    public static final int resL3 = 2131755948;
    public static final int resL4 = 2131756162;
    public static final int resL5 = 2131756394;
    public static final int resM = 2131755134;
    public static final int resM0 = 2131755186;
    public static final int resM1 = 2131755448;
    public static final int resM2 = 2131755798;
    public static final int resM3 = 2131755949;
    public static final int resM4 = 2131756163;
    
    public static final int resM5 = 2131756395;
    
    public static final int resN = 2131755135;
    public static final int resN0 = 2131755187;
    public static final int resN1 = 2131755449;
    public static final int resN2 = 2131755799;
    public static final int resN3 = 2131755950;
    public static final int resN4 = 2131756164;
    public static final int resN5 = 2131756399;
    public static final int resO = 2131755136;
    public static final int resO0 = 2131755188;
    public static final int resO1 = 2131755450;
    public static final int resO2 = 2131755834;
    public static final int resO3 = 2131755951;
    public static final int resO4 = 2131756168;
    public static final int resO5 = 2131756401;
    public static final int resP = 2131755137;
    public static final int resP0 = 2131755189;
    public static final int resP1 = 2131755451;
    public static final int resP2 = 2131755881;
    
    public static final int resP3 = 2131755952;
    
    public static final int resP4 = 2131756169;
    
    public static final int resP5 = 2131756402;
    
    
    /**
     * The suffix-1 column jumps here as well. resP1 is 2131755451 and resQ1 is 2131755521, a step
     * of 70, although the base resP and resQ differ by one, at 2131755137 and 2131755138.
     */
    public static final int resQ = 2131755138;
    public static final int resQ0 = 2131755190;
    public static final int resQ1 = 2131755521;
    public static final int resQ2 = 2131755882;
    public static final int resQ3 = 2131755953;
    public static final int resQ4 = 2131756172;
    public static final int resQ5 = 2131756403;
    public static final int resR = 2131755139;
    public static final int resR0 = 2131755191;
    public static final int resR1 = 2131755522;
    public static final int resR2 = 2131755883;
    public static final int resR3 = 2131755954;
    public static final int resR4 = 2131756174;
    public static final int resR5 = 2131756408;
    public static final int resS = 2131755140;
    public static final int resS0 = 2131755192;
    public static final int resS1 = 2131755523;
    public static final int resS2 = 2131755884;
    public static final int resS3 = 2131755955;
    public static final int resS4 = 2131756175;
    public static final int resS5 = 2131756414;
    public static final int resT = 2131755141;
    public static final int resT0 = 2131755193;
    public static final int resT1 = 2131755532;
    public static final int resT2 = 2131755885;
    public static final int resT3 = 2131755959;
    public static final int resT4 = 2131756178;
    public static final int resT5 = 2131756415;
    public static final int resU = 2131755142;
    public static final int resU0 = 2131755194;
    public static final int resU1 = 2131755536;
    public static final int resU2 = 2131755886;
    
    public static final int resU3 = 2131755960;
    
    public static final int resU4 = 2131756213;
    
    public static final int resU5 = 2131756416;
    
    /**
     * From V onward each uppercase letter stops at suffix 4. resV, resW, resX, resY and resZ each
     * have a base field and suffixes 0 to 4, which gives 21 uppercase suffix-5 fields. All 26
     * lowercase letters reach suffix 5, and a reference to a name such as resV5 does not compile.
     */
    public static final int resV = 2131755143;
    public static final int resV0 = 2131755195;
    public static final int resV1 = 2131755537;
    public static final int resV2 = 2131755899;
    
    public static final int resV3 = 2131755961;
    
    public static final int resV4 = 2131756218;
    
    /**
     * resW1 at 2131755584 is 47 above resV1 at 2131755537, and resX1, resY1 and resZ1 then rise by
     * one each up to 2131755587. That is one below resLowerA2 at 2131755588.
     */
    public static final int resW = 2131755144;
    public static final int resW0 = 2131755196;
    public static final int resW1 = 2131755584;
    public static final int resW2 = 2131755900;
    
    public static final int resW3 = 2131755962;
    
    public static final int resW4 = 2131756220;
    public static final int resX = 2131755145;
    public static final int resX0 = 2131755197;
    public static final int resX1 = 2131755585;
    public static final int resX2 = 2131755901;
    
    public static final int resX3 = 2131755963;
    
    public static final int resX4 = 2131756221;
    public static final int resY = 2131755146;
    public static final int resY0 = 2131755198;
    public static final int resY1 = 2131755586;
    public static final int resY2 = 2131755902;
    
    public static final int resY3 = 2131755964;
    
    public static final int resY4 = 2131756222;
    public static final int resZ = 2131755147;
    public static final int resZ0 = 2131755199;
    public static final int resZ1 = 2131755587;
    public static final int resZ2 = 2131755903;
    
    public static final int resZ3 = 2131755965;
    
    public static final int resZ4 = 2131756238;
    /**
     * The lowercase block mirrors the uppercase one, but each lowercase field lies below the
     * uppercase field with the same suffix: resLowerA is 2131755047, while resA is 2131755122.
     * Read the names in this order: base lowercase, base uppercase, suffix-0 lowercase, suffix-0
     * uppercase, and so on up to suffix 5. In that order every value is larger than the one
     * before, so no two fields in this block share a number. For example, resZ at 2131755147 is
     * just below resLowerA0 at 2131755148.
     */
    public static final int resLowerA = 2131755047;
    public static final int resLowerA0 = 2131755148;
    public static final int resLowerA1 = 2131755200;
    public static final int resLowerA2 = 2131755588;
    
    public static final int resLowerA3 = 2131755904;
    
    public static final int resLowerA4 = 2131755966;
    
    /**
     * resLowerA5 at 2131756241 is the smallest suffix-5 value. It is three above resZ4 at
     * 2131756238, the largest suffix-4 value, so the suffix-4 and suffix-5 ranges do not overlap.
     */
    public static final int resLowerA5 = 2131756241;
    
    public static final int resLowerB = 2131755048;
    
    
    public static final int resLowerB0 = 2131755149;
    
    public static final int resLowerB1 = 2131755201;
    public static final int resLowerB2 = 2131755627;
    
    public static final int resLowerB3 = 2131755905;
    
    public static final int resLowerB4 = 2131755968;
    
    public static final int resLowerB5 = 2131756253;
    
    /**
     * The lowercase base values are not consecutive. resLowerB is 2131755048 and resLowerC jumps
     * to 2131755060, and resLowerD is a further 13 on at 2131755073.
     */
    public static final int resLowerC = 2131755060;
    public static final int resLowerC0 = 2131755150;
    public static final int resLowerC1 = 2131755202;
    public static final int resLowerC2 = 2131755628;
    public static final int resLowerC3 = 2131755906;
    public static final int resLowerC4 = 2131755969;
    public static final int resLowerC5 = 2131756254;
    public static final int resLowerD = 2131755073;
    public static final int resLowerD0 = 2131755151;
    public static final int resLowerD1 = 2131755203;
    public static final int resLowerD2 = 2131755668;
    
    public static final int resLowerD3 = 2131755907;
    public static final int resLowerD4 = 2131755970;
    public static final int resLowerD5 = 2131756255;
    public static final int resLowerE = 2131755074;
    public static final int resLowerE0 = 2131755152;
    public static final int resLowerE1 = 2131755204;
    public static final int resLowerE2 = 2131755669;
    public static final int resLowerE3 = 2131755908;
    public static final int resLowerE4 = 2131755971;
    public static final int resLowerE5 = 2131756256;
    public static final int resLowerF = 2131755076;
    public static final int resLowerF0 = 2131755153;
    public static final int resLowerF1 = 2131755205;
    public static final int resLowerF2 = 2131755670;
    public static final int resLowerF3 = 2131755909;
    public static final int resLowerF4 = 2131755981;
    public static final int resLowerF5 = 2131756257;
    public static final int resLowerG = 2131755079;
    public static final int resLowerG0 = 2131755154;
    public static final int resLowerG1 = 2131755206;
    public static final int resLowerG2 = 2131755671;
    public static final int resLowerG3 = 2131755910;
    public static final int resLowerG4 = 2131755982;
    public static final int resLowerG5 = 2131756286;
    public static final int resLowerH = 2131755080;
    public static final int resLowerH0 = 2131755155;
    public static final int resLowerH1 = 2131755207;
    public static final int resLowerH2 = 2131755672;
    public static final int resLowerH3 = 2131755911;
    public static final int resLowerH4 = 2131755983;
    public static final int resLowerH5 = 2131756288;
    public static final int resLowerI = 2131755090;
    public static final int resLowerI0 = 2131755156;
    public static final int resLowerI1 = 2131755208;
    public static final int resLowerI2 = 2131755673;
    public static final int resLowerI3 = 2131755912;
    public static final int resLowerI4 = 2131755984;
    public static final int resLowerI5 = 2131756306;
    public static final int resLowerJ = 2131755091;
    public static final int resLowerJ0 = 2131755157;
    public static final int resLowerJ1 = 2131755209;
    public static final int resLowerJ2 = 2131755674;
    public static final int resLowerJ3 = 2131755913;
    public static final int resLowerJ4 = 2131755986;
    public static final int resLowerJ5 = 2131756308;
    public static final int resLowerK = 2131755092;
    public static final int resLowerK0 = 2131755158;
    public static final int resLowerK1 = 2131755226;
    public static final int resLowerK2 = 2131755686;
    public static final int resLowerK3 = 2131755914;
    public static final int resLowerK4 = 2131755987;
    public static final int resLowerK5 = 2131756310;
    public static final int resLowerL = 2131755093;
    public static final int resLowerL0 = 2131755159;
    public static final int resLowerL1 = 2131755235;
    public static final int resLowerL2 = 2131755687;
    public static final int resLowerL3 = 2131755915;
    public static final int resLowerL4 = 2131755988;
    public static final int resLowerL5 = 2131756311;
    public static final int resLowerM = 2131755094;
    public static final int resLowerM0 = 2131755160;
    public static final int resLowerM1 = 2131755249;
    public static final int resLowerM2 = 2131755688;
    public static final int resLowerM3 = 2131755916;
    public static final int resLowerM4 = 2131755989;
    public static final int resLowerM5 = 2131756312;
    public static final int resLowerN = 2131755095;
    public static final int resLowerN0 = 2131755161;
    public static final int resLowerN1 = 2131755262;
    public static final int resLowerN2 = 2131755689;
    public static final int resLowerN3 = 2131755917;
    public static final int resLowerN4 = 2131755990;
    public static final int resLowerN5 = 2131756314;
    public static final int resLowerO = 2131755097;
    public static final int resLowerO0 = 2131755162;
    public static final int resLowerO1 = 2131755267;
    public static final int resLowerO2 = 2131755690;
    public static final int resLowerO3 = 2131755918;
    public static final int resLowerO4 = 2131755991;
    public static final int resLowerO5 = 2131756319;
    public static final int resLowerP = 2131755098;
    public static final int resLowerP0 = 2131755163;
    public static final int resLowerP1 = 2131755268;
    public static final int resLowerP2 = 2131755691;
    public static final int resLowerP3 = 2131755923;
    public static final int resLowerP4 = 2131755992;
    public static final int resLowerP5 = 2131756327;
    /**
     * From resLowerQ at 2131755112 through resLowerZ at 2131755121, the base values rise by
     * exactly one per letter. This comes after a step of 14 from resLowerP at 2131755098.
     * resLowerZ is one below resA, so the lowercase and uppercase base runs join.
     */
    public static final int resLowerQ = 2131755112;
    public static final int resLowerQ0 = 2131755164;
    
    public static final int resLowerQ1 = 2131755269;
    public static final int resLowerQ2 = 2131755692;
    public static final int resLowerQ3 = 2131755924;
    
    public static final int resLowerQ4 = 2131755993;
    public static final int resLowerQ5 = 2131756328;
    public static final int resLowerR = 2131755113;
    public static final int resLowerR0 = 2131755165;
    public static final int resLowerR1 = 2131755270;
    public static final int resLowerR2 = 2131755693;
    public static final int resLowerR3 = 2131755928;
    public static final int resLowerR4 = 2131755994;
    public static final int resLowerR5 = 2131756329;
    public static final int resLowerS = 2131755114;
    public static final int resLowerS0 = 2131755166;
    public static final int resLowerS1 = 2131755278;
    public static final int resLowerS2 = 2131755694;
    public static final int resLowerS3 = 2131755929;
    public static final int resLowerS4 = 2131755995;
    public static final int resLowerS5 = 2131756330;
    public static final int resLowerT = 2131755115;
    public static final int resLowerT0 = 2131755167;
    public static final int resLowerT1 = 2131755284;
    public static final int resLowerT2 = 2131755695;
    public static final int resLowerT3 = 2131755930;
    public static final int resLowerT4 = 2131755996;
    public static final int resLowerT5 = 2131756334;
    public static final int resLowerU = 2131755116;
    public static final int resLowerU0 = 2131755168;
    public static final int resLowerU1 = 2131755285;
    public static final int resLowerU2 = 2131755696;
    public static final int resLowerU3 = 2131755931;
    public static final int resLowerU4 = 2131755997;
    public static final int resLowerU5 = 2131756335;
    public static final int resLowerV = 2131755117;
    public static final int resLowerV0 = 2131755169;
    public static final int resLowerV1 = 2131755286;
    public static final int resLowerV2 = 2131755697;
    public static final int resLowerV3 = 2131755932;
    public static final int resLowerV4 = 2131755998;
    public static final int resLowerV5 = 2131756340;
    public static final int resLowerW = 2131755118;
    public static final int resLowerW0 = 2131755170;
    public static final int resLowerW1 = 2131755288;
    public static final int resLowerW2 = 2131755698;
    public static final int resLowerW3 = 2131755933;
    public static final int resLowerW4 = 2131755999;
    public static final int resLowerW5 = 2131756341;
    public static final int resLowerX = 2131755119;
    public static final int resLowerX0 = 2131755171;
    public static final int resLowerX1 = 2131755309;
    public static final int resLowerX2 = 2131755699;
    public static final int resLowerX3 = 2131755934;
    public static final int resLowerX4 = 2131756000;
    public static final int resLowerX5 = 2131756343;
    public static final int resLowerY = 2131755120;
    public static final int resLowerY0 = 2131755172;
    public static final int resLowerY1 = 2131755312;
    public static final int resLowerY2 = 2131755700;
    public static final int resLowerY3 = 2131755935;
    public static final int resLowerY4 = 2131756001;
    public static final int resLowerY5 = 2131756345;
    public static final int resLowerZ = 2131755121;
    public static final int resLowerZ0 = 2131755173;
    public static final int resLowerZ1 = 2131755331;
    
    public static final int resLowerZ2 = 2131755701;
    public static final int resLowerZ3 = 2131755936;
    /**
     * resLowerZ4 at 2131756005 and resA4 at 2131756006 are adjacent, so the suffix-4 runs meet
     * with no gap. The lowercase suffix-4 run itself skips from resLowerY4 at 2131756001 to
     * 2131756005.
     */
    public static final int resLowerZ4 = 2131756005;
    /**
     * resLowerZ5 at 2131756347 is one below resA5 at 2131756348, so the suffix-5 runs also meet
     * with no gap.
     */
    public static final int resLowerZ5 = 2131756347;
    /**
     * Strings of the app's screens, notifications and settings, named by the code that reads them.
     * Each is the R.string of the same meaning; several names may share one string.
     */
    public static final int a11yShortcutWarning = R.string.a11y_shortcut_warning;
    /**
     * Field names in this block do not always follow the R.string name on the same line. baseUrlId
     * reads service_base_url, errorMessage reads feedback_error_message, pid reads product_id and
     * vid reads vendor_id. To learn which string a name stands for, read its own line; do not
     * derive the R.string name from the field name. The names mix camelCase, snake_case and
     * all-capitals styles, so the style of a name tells nothing about its kind.
     */
    public static final int a11yShortcutWarningFollowUp = R.string.a11y_shortcut_warning_follow_up;
    public static final int accessibilityPermissionText = R.string.accessibility_permission_text;
    public static final int accessibilityServiceText = R.string.accessibility_service_text;
    public static final int adwareTitle = R.string.adware_title;
    public static final int alert_title = R.string.alert_title;
    public static final int alternateServiceName = R.string.alternate_service_name;
    public static final int apiHost = R.string.api_host;
    public static final int app_already_uninstalled = R.string.app_already_uninstalled;
    public static final int appBuildType = R.string.app_build_type;
    public static final int appKey = R.string.app_key;
    public static final int appLocale = R.string.app_locale;
    public static final int appName = R.string.app_name;
    public static final int appSecret = R.string.app_secret;
    public static final int baseUrlId = R.string.service_base_url;
    public static final int blockListTitle = R.string.block_list_title;
    public static final int blockPageUrl = R.string.block_page_url;
    public static final int cancel = R.string.cancel;
    public static final int cannotOpenMessage = R.string.cannot_open_message;
    public static final int close = R.string.close;
    public static final int confirmUninstallMessage = R.string.confirm_uninstall_message;
    public static final int confirmUninstallMessageSecondary = R.string.confirm_uninstall_message_secondary;
    /**
     * Like every field in this block, this holds an R.string field's value, not a day, an hour, a
     * size or a boolean. The same goes for cycleHourOfDay, uploadSize and rateAppEnabled.
     * Comparing any of them with a number such as 1 or 31 tests the identifier itself, not the
     * setting its string holds.
     */
    public static final int cycleDayOfMonth = R.string.cycle_day_of_month;
    public static final int cycleHourOfDay = R.string.cycle_hour_of_day;
    public static final int DEFAULT_CONNECTION_NAME = R.string.default_connection_name;
    public static final int default_notification_text = R.string.default_notification_text;
    public static final int disabled_features_text = R.string.disabled_features_text;
    public static final int error_dialog_title = R.string.error_dialog_title;
    public static final int errorMessage = R.string.feedback_error_message;
    public static final int errorTitle = R.string.feedback_error_title;
    public static final int eula_text = R.string.eula_text;
    public static final int expired_text = R.string.expired_text;
    public static final int fake_app_action = R.string.fake_app_action;
    public static final int fake_app_dismiss = R.string.fake_app_dismiss;
    public static final int fake_app_message = R.string.fake_app_message;
    public static final int fake_app_title = R.string.fake_app_title;
    public static final int fake_app_uninstall = R.string.fake_app_uninstall;
    public static final int fake_app_uninstalled_title = R.string.fake_app_uninstalled_title;
    public static final int featureEvriVo = R.string.feature_evrivo_status;
    public static final int featurePrivacyScan = R.string.feature_privacy_scan_status;
    public static final int featureSurfSecurity = R.string.feature_surf_security_status;
    public static final int featureThreatScan = R.string.feature_threat_scan_status;
    public static final int feedbackTitle = R.string.feedback_title;
    public static final int feedbackUrlFormat = R.string.feedback_url_format;
    /**
     * The block is sorted alphabetically by field name, ignoring case, with an underscore placed
     * before letters. So fifthAlertText, firstAlertText and fourthAlertText appear in that order,
     * and secondAlertText and thirdAlertText sit far below them. In the same way,
     * error_dialog_title precedes errorMessage, and notification_title precedes notificationTitle.
     * A new field keeps this order only if it is placed by the same rule.
     */
    public static final int fifthAlertText = R.string.fifth_alert_text;
    public static final int firstAlertText = R.string.first_alert_text;
    public static final int fourthAlertText = R.string.fourth_alert_text;
    public static final int freeTrialAfterExpire = R.string.free_trial_after_expire;
    public static final int freeTrialDaysLeft = R.string.free_trial_days_left;
    public static final int freeTrialDefault = R.string.free_trial_default;
    public static final int freeTrialOneDayLeft = R.string.free_trial_one_day_left;
    public static final int helpTitle = R.string.help_title;
    public static final int helpUrlFormat = R.string.help_url_format;
    public static final int hostNameId = R.string.service_host_name;
    public static final int loading = R.string.loading;
    public static final int loadingMessage = R.string.loading_message;
    public static final int locationLabel = R.string.location_label;
    public static final int LOG_HISTORY_TITLE = R.string.log_history_title;
    public static final int LOG_TOKEN_PREFIX = R.string.log_token_prefix;
    public static final int loginCanceledMessage = R.string.login_canceled_message;
    public static final int main_ui_disabled_text = R.string.main_ui_disabled_text;
    public static final int market_app_package = R.string.market_app_package;
    public static final int messageStringId = R.string.service_message;
    public static final int multiple_url_summary = R.string.multiple_url_summary;
    public static final int multiple_url_title = R.string.multiple_url_title;
    public static final int new_eula_text = R.string.new_eula_text;
    public static final int new_eula_title = R.string.new_eula_title;
    public static final int noAppToOpenLinkMessage = R.string.no_app_to_open_link_message;
    public static final int noBrowserMessage = R.string.no_browser_message;
    /**
     * This field and notificationTitle on the next line both take R.string.notification_title, so
     * they always hold equal values. Either name can replace the other. If both were used as case
     * labels in one switch, the compiler would reject the repeated label.
     */
    public static final int notification_title = R.string.notification_title;
    public static final int notificationTitle = R.string.notification_title;
    public static final int oemName = R.string.oem_name;
    public static final int ok = R.string.ok;
    public static final int ongoing_text = R.string.ongoing_text;
    public static final int onlineFaqUrl = R.string.online_faq_url;
    public static final int original_app_link = R.string.original_app_link;
    public static final int otherTypeName = R.string.other_type_name;
    public static final int overlay_button_unknown = R.string.overlay_button_unknown;
    public static final int overlay_desc_format = R.string.overlay_desc_format;
    public static final int overlay_label_format = R.string.overlay_label_format;
    public static final int overlay_title_unknown = R.string.overlay_title_unknown;
    public static final int pageLoadError = R.string.page_load_error;
    public static final int pathLabel = R.string.path_label;
    public static final int pid = R.string.product_id;
    public static final int primaryServiceName = R.string.primary_service_name;
    public static final int protected_text = R.string.protected_text;
    public static final int rateAppEnabled = R.string.rate_app_enabled;
    public static final int realtimeScanAlertText = R.string.realtime_scan_alert_text;
    /**
     * The numerals after resStatus are 0, 1, 3, 5 and 7 only. resStatusDefault is the one name in
     * this group without a numeral, and it reads update_status_failed. A lookup that builds one of
     * these names from a number finds no field for 2, 4 or 6.
     */
    public static final int resStatus0 = R.string.update_status_updated;
    public static final int resStatus1 = R.string.update_status_up_to_date;
    public static final int resStatus3 = R.string.update_status_cancelled;
    public static final int resStatus5 = R.string.update_status_no_space;
    public static final int resStatus7 = R.string.update_status_network_error;
    public static final int resStatusDefault = R.string.update_status_failed;
    public static final int SAFE_ICON_TOAST_MESSAGE = R.string.safe_icon_toast_message;
    public static final int SAFE_TOAST_MESSAGE = R.string.safe_toast_message;
    public static final int scanAlertText = R.string.scan_alert_text;
    public static final int scanCompleteAltText = R.string.scan_complete_alt_text;
    public static final int scanCompleteText = R.string.scan_complete_text;
    public static final int scanEndedText = R.string.scan_ended_text;
    public static final int scanningAltText = R.string.scanning_alt_text;
    public static final int scanningText = R.string.scanning_text;
    public static final int secondAlertText = R.string.second_alert_text;
    /**
     * These three names drop the soap_ prefix that their R.string names carry: server_host reads
     * soap_server_host, server_url reads soap_server_url and service_path reads soap_service_path.
     * hostNameId, tmmsHostNameId, tmmsPathId and tpnPathId point at different R.string fields, so
     * each host or path must be picked by its exact field name.
     */
    public static final int server_host = R.string.soap_server_host;
    public static final int server_url = R.string.soap_server_url;
    public static final int service_path = R.string.soap_service_path;
    public static final int single_url_summary = R.string.single_url_summary;
    public static final int single_url_title = R.string.single_url_title;
    public static final int smartPassReportText = R.string.smart_pass_report_text;
    public static final int smartPassReportTitle = R.string.smart_pass_report_title;
    public static final int soap_action_base = R.string.soap_action_base;
    public static final int store_open_failed = R.string.store_open_failed;
    public static final int thirdAlertText = R.string.third_alert_text;
    public static final int threatTitle = R.string.threat_title;
    public static final int threatTitleSuffix = R.string.threat_title_suffix;
    public static final int titleStringId = R.string.service_title;
    public static final int tmmsHostNameId = R.string.tmms_host_name;
    public static final int tmmsPathId = R.string.tmms_path;
    public static final int tokenToastFormat = R.string.token_toast_format;
    public static final int tpnPathId = R.string.tpn_path;
    public static final int uninstall = R.string.uninstall;
    public static final int unsafe_network_action = R.string.unsafe_network_action;
    public static final int unsafe_network_continue = R.string.unsafe_network_continue;
    public static final int unsafe_network_message = R.string.unsafe_network_message;
    public static final int unsafe_network_switch = R.string.unsafe_network_switch;
    public static final int unsafe_network_title = R.string.unsafe_network_title;
    public static final int unsafe_wifi_action = R.string.unsafe_wifi_action;
    /**
     * The upload group, from uploadAccountId through uploadSize, reads six distinct R.string
     * fields. Each upload field name matches its R.string name apart from case style, unlike
     * several names earlier in the block.
     */
    public static final int uploadAccountId = R.string.upload_account_id;
    public static final int uploadBaseFolder = R.string.upload_base_folder;
    public static final int uploadItemName = R.string.upload_item_name;
    public static final int uploadMimeType = R.string.upload_mime_type;
    public static final int uploadRemotePath = R.string.upload_remote_path;
    public static final int uploadSize = R.string.upload_size;
    public static final int vid = R.string.vendor_id;
    public static final int whatsNewDescription = R.string.whats_new_description;
    public static final int whatsNewHeader = R.string.whats_new_header;
    public static final int whatsNewNotificationText = R.string.whats_new_notification_text;
    public static final int whatsNewNotificationTitle = R.string.whats_new_notification_title;
    public static final int whatsNewToggle = R.string.whats_new_toggle;
    public static final int wifiMissingPasswordText = R.string.wifi_missing_password_text;
    public static final int wifiStatusLinkFormat = R.string.wifi_status_link_format;
    public static final int wifiSuspiciousText = R.string.wifi_suspicious_text;
    public static final int wifiWeakEncryptionText = R.string.wifi_weak_encryption_text;

    /**
     * The class has no instance state, so this empty body needs nothing to initialise. Its only
     * effect is that no constructor of this class can be called from outside it.
     */
    private ResourceIds() {
    }

}
