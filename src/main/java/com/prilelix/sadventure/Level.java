/*
 * Serves the seed string for a level: thirty fixed seeds are held as constants, and getLevel maps
 * a zero-based index to one of them, logs it and returns it. A demo flag, off by default and
 * switched by setToDemo and setToLicensed, limits which indexes yield a seed, so the flag should
 * be set before levels are requested. Any index outside the served range comes back as an empty
 * string rather than an error.
 */
package com.prilelix.sadventure;

import android.util.Log;

public class Level {
	
private final String DEMO_SEED = 	"4bgehacdfihdiegfcabcfadibgehfcgbehidai"
		 							+"bdgcaehfaehifdbcggabfdehicehfcbiagddi"
					 				+"cahgfbe";
/**
 * Mutable and per instance, so each Level object keeps its own mode; while false, every index from
 * 0 to 29 is served.
 */
private boolean DEMO = false;
	
/**
 * Constants are numbered from one while getLevel counts from zero, so LEVEL_1 answers index 0 and
 * LEVEL_30 answers index 29.
 */
private final String LEVEL_1 = 		"2a00bghe000b0c00a0h000d00gb0fchab00ei0"
									+"0ehdf0c0d0b0c000a0d0fibh00he0gacidb0ig"
									+"0h0c00";
	
private final String LEVEL_2 = 		"200g0be0i00h0d0ief0b00ca0000ebdfhgac0h"
			 						+"0a00cd00g0ib0a0he0afe00b0ddeh0cbi0f0000"
			 						+"0d0ec";
	
private final String LEVEL_3 = 	"2fd0000gc000ha00df0agi00fbh00bfg0a0i0chg"
	 								+"00d0a00a0cbhfdgbed0ac000hf0000000giahde"
	 								+"c00";
		
private final String LEVEL_4 =  "20eg0fa00b00hei00a0ibad0hc0000cfa0gbd00"	
									+"0bhc0fa00fg000hc00b0c00g0fcia0g00ha0eh0"
									+"0fci";
	
private final String LEVEL_5 = 		"200ga0hfdif0000ia0babif0d0ec0c0ide00f0"
									+"g000ai00id0gfbch000bhi00000f00egbia00e0"
									+"afd00";

/**
 * First seed beyond the demo range: getLevel returns it for index 5 only when the demo flag is
 * off.
 */
private final String LEVEL_6 =		"4bdga000c0ea0000000hciebg0d00ghciebfd00"
									+"000ba000eb0f0cg0c00b0hd0g0b00g0ha0g0000"
									+"00bc";

private final String LEVEL_7 =		"2bf0g00aei0000000fh00i00fd00000ig0h0cai"
									+"0fh0bdeh0b00afiggbhdfi0c0f0ecb00hdi00ha"
									+"e000";
		
private final String LEVEL_8 =		"20ef0ghacigc000000hb0ia0fegdc000e0h00ea0"
									+"hd00b00ih00ad0g000d0ciaeaf0ih0g0bi0eg00"
									+"00c";

private final String LEVEL_9 =		"20ae0000ibdbh00eg00g00a0bd000h000f0dgbef"
									+"gd0ia0cgd0ai00hecib0g00dh0gic00f0a000ed"
									+"c00";
	
private final String LEVEL_10 = 	"3bd00c00f00a0bd000000h0000e000d0h0c0g0f0c"
									+"00i000000a00b0h0c0000000000000cai00000g0"
									+"e";

private final String LEVEL_11 = 	"20e0g0a0c00bg0e0a0d000cf0gebg0beif0h00fh"
									+"bdc0age0c00h0if000dh0fge00diae000b0ef000"
									+"d0";
	
private final String LEVEL_12 = 	"300000h0000b0a0i000i0hfe00000000000bh0ag0"
									+"be0f00c000000dci0d0g0000ge000c00f0000000"
									+"0";
	
private final String LEVEL_13 = 	"300bd000h0e000ci0000i0f0e00dhe0000000000"
									+"0h00000000da0e000e000hi000d0g0a00bg0000"
									+"f00";

private final String LEVEL_14 =		"300ga0000f0e0000bd0d000h0ec0000h0if000cf"
									+"000d0000000b0a00a000d0h0e0c000000000c0a"
									+"000";
	
private final String LEVEL_15 = 	"30dcef00h000000hbc000b0dc0af00a000igb000"
									+"d000ec0ge00ia0000d00f0b0i0000a00ee00bg0"
									+"ci0";
	
private final String LEVEL_16 = 	"2ad0c0hi0ec00eb00f0bhei0dac00f000i00bd00"
									+"hcefi0i0hb0f00cf0bae0c0hge0f00b000000ibg"
									+"0f";
	
private final String LEVEL_17 = 	"3a0d00hic0c00f000gb0000c0000000e00bhdf00"
									+"h00g000a000000e000g0000ah0000a00000000id"
									+"00";
	
private final String LEVEL_18 = 	"3e0fdb00000c000i00g0b00000000g0b0h0d0h0"
									+"0000000000000i000000f000e000i0c0gda0de0"
									+"0h0f";
	
private final String LEVEL_19 = 	"40d00bhia000hd0a000aic00000000fbc0hia0eb"
									+"gai000c0ifh000g0cd000agie000g0cdbib00d0"
									+"000";

private final String LEVEL_20 =		"3eb0dafg00000eh000bd0ib00e0ab000000ie0d0"
									+"0b0hcf000h0c0a00e00000gh0g0c0000d0f000ba"
									+"0c";
	
private final String LEVEL_21 =		"300de0g0000f000000000000000bi00000d00ca0"
									+"d0h0if00bc00h0000g0f00c00h00e00g0000000i"
									+"fd";
	
private final String LEVEL_22 =		"3g00a00c0000i0000e0c00di00000b00000h00f0"
									+"0ah000e000d0ba00000g00b000g0e0d0000000ig"
									+"0c";

private final String LEVEL_23 =		"300d0000b0000ic00g00000000f0g0bc00000000"
									+"b0fc00d0000a0i0h0ae0i000i00g00e000e000h0"
									+"0d";

private final String LEVEL_24 =		"300b0e0h0a00000ic000icgf00000h000000d00"
									+"fh00000c0g00000000hb00000000000dc0g000if"
									+"ea0";

private final String LEVEL_25 = 	"20g00hcdiffh00d00ab0dig0fce0a0h000eg0cf0"
									+"ige0b0gbe000fd0d0gfb0ic00e0000a0000fa0db"
									+"h0";
	
private final String LEVEL_26 =		"3000a0000f0000bi000b00g00ehcg00h0c0a0eh"
									+"00ag0000000000d0d00i00f000000000000i0"
									+"0cf00a";

private final String LEVEL_27 =		"300g000000ah000000000i00cf0be0a000h0000b"
									+"h00000000if0d000000000g0h0f00i0c0ba00c00"
									+"fe";
	
private final String LEVEL_28 =		"300000hia000a00ef0gb0i000e00000h000000cf"
									+"0000e0ad00cb00h00be0f0000f000a0000000i00"
									+"00";
	
private final String LEVEL_29 =		"3000hg00af00ga00000h0ide00c000000agf000h"
									+"00000ie0b000000i00b0000000c00e00000000"
									+"c0dh";
	
private final String LEVEL_30 =		"4a0000bc0000cg0ib0000i0000000a0bg0hifb0"
									+"g00f00ci0fh0d0bg0i0fbg0ca0fb0dai0h0da0he"
									+"000";

public boolean isDemo() {
		return DEMO;
	}
	
	/**
	 * After this, getLevel gives an empty string for indexes 5 to 29; indexes 0 to 4 are
	 * unaffected.
	 */
	public void setToDemo() {
		DEMO = true;
	}
	
	/**
	 * Restores access to every seed from index 0 to 29.
	 */
	public void setToLicensed() {
		DEMO = false;
	}
		
	/**
	 * Picks the seed through a chain of equality tests on the index, one per constant, so the
	 * result depends on the demo flag at call time. Example: theLevel 5 with the flag set fails
	 * both parts of the guard and returns an empty string; with the flag clear it returns LEVEL_6.
	 */
	public String getLevel(int theLevel) {
		// The caller gets this empty default for a blocked index, for a negative index (which
		// passes the demo guard but matches no branch) and for any index of 30 or more.
		String currentSeed = "";
		
		// in demo mode only the first five levels are available
		if ((theLevel <= 4)||(!DEMO)) {
			if (theLevel == 0) {
				currentSeed = LEVEL_1;
			}
			else if (theLevel == 1) {
				currentSeed = LEVEL_2;
			}
			else if (theLevel == 2) {
				currentSeed = LEVEL_3;
			}
			else if (theLevel == 3) {
				currentSeed = LEVEL_4;
			}
			else if (theLevel == 4) {
				// Index 4 is the last one the demo guard admits, since the test is theLevel <= 4.
				currentSeed = LEVEL_5;
			}
			else if (theLevel == 5) {
				currentSeed = LEVEL_6;
			}
			else if (theLevel == 6) {
				currentSeed = LEVEL_7;
			}
			else if (theLevel == 7) {
				currentSeed = LEVEL_8;
			}
			else if (theLevel == 8) {
				currentSeed = LEVEL_9;
			}
			else if (theLevel == 9) {
				currentSeed = LEVEL_10;
			}
			else if (theLevel == 10) {
				currentSeed = LEVEL_11;
			}
			else if (theLevel == 11) {
				currentSeed = LEVEL_12;
			}
			else if (theLevel == 12) {
				currentSeed = LEVEL_13;
			}
			else if (theLevel == 13) {
				currentSeed = LEVEL_14;
			}
			else if (theLevel == 14) {
				currentSeed = LEVEL_15;
			}
			else if (theLevel == 15) {
				currentSeed = LEVEL_16;
			}
			else if (theLevel == 16) {
				currentSeed = LEVEL_17;
			}
			else if (theLevel == 17) {
				currentSeed = LEVEL_18;
			}
			else if (theLevel == 18) {
				currentSeed = LEVEL_19;
			}
			else if (theLevel == 19) {
				currentSeed = LEVEL_20;
			}
			else if (theLevel == 20) {
				currentSeed = LEVEL_21;
			}
			else if (theLevel == 21) {
				currentSeed = LEVEL_22;
			}
			else if (theLevel == 22) {
				currentSeed = LEVEL_23;
			}
			else if (theLevel == 23) {
				currentSeed = LEVEL_24;
			}
			else if (theLevel == 24) {
				currentSeed = LEVEL_25;
			}
			else if (theLevel == 25) {
				currentSeed = LEVEL_26;
			}
			else if (theLevel == 26) {
				currentSeed = LEVEL_27;
			}
			else if (theLevel == 27) {
				currentSeed = LEVEL_28;
			}
			else if (theLevel == 28) {
				currentSeed = LEVEL_29;
			}
			else if (theLevel == 29) {
				currentSeed = LEVEL_30;
			}
		}
		
		// Logged on every call under the tag Sudoku, including when the result is empty, which
		// shows as Level= with nothing after it.
		Log.i("Sudoku","Level="+currentSeed);
		// Never null: the caller gets either one of the thirty constants or the empty string.
		return currentSeed;
	}
}
