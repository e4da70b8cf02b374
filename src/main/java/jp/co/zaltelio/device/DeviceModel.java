/*
 * Translates the running device's model string, Build.MODEL, into a small integer id by testing it
 * against a fixed list of exact strings in one else-if chain. The first branch whose string equals
 * the model decides the result, and if none does the result is -1. Ids run from 0 to 197 and
 * mostly rise by one per branch, but several different strings share one id, so an id names a
 * group rather than one string. Nothing is cached, so each call walks the chain again.
 */
package jp.co.zaltelio.device;

/**
 * Has only a static method and no fields, so there is nothing to construct or initialise before
 * calling getDeviceId.
 */
public class DeviceModel {

	// Maps Build.MODEL to a numeric device id, or -1 for unknown models.
	public static int getDeviceId() {
		// Left without an initial value because every branch, including the final else, assigns
		// it; the compiler would reject the return if a newly added branch forgot to.
		int device;
		
		// String.equals needs an exact, case-sensitive match of the whole string, so a lower-case
		// form of this code, or the same code with a trailing space, does not match here and ends
		// at -1.
		if (android.os.Build.MODEL.equals("SO-01B")) {
			device = 0;
		}
		else if (android.os.Build.MODEL.equals("SC-02B")) {
	    	device = 1;
		}
		else if (android.os.Build.MODEL.equals("Galaxy")) {
	    	device = 1;
		}
		else if (android.os.Build.MODEL.equals("SC-01C")) {
	    	device = 2;
		}
		else if (android.os.Build.MODEL.equals("SH-03C")) {
	    	device = 3;
		}
		else if (android.os.Build.MODEL.equals("T-01C")) {
	    	device = 4;
		}
		else if (android.os.Build.MODEL.equals("IS03")) {
    		device = 5;
		}
		else if (android.os.Build.MODEL.equals("IS06")) {
        	device = 6;
		}
		else if (android.os.Build.MODEL.equals("X06HT")) {
        	device = 7;
		}
		else if (android.os.Build.MODEL.equals("HTC Desire")) {
    		device = 7;
		}
		else if (android.os.Build.MODEL.equals("001HT")) {
    		device = 8;
		}
		else if (android.os.Build.MODEL.equals("Desire HD")) {
    		device = 8;
		}
		else if (android.os.Build.MODEL.equals("SBM003SH")) {
    		device = 9;
		}
		else if (android.os.Build.MODEL.equals("001DL")) {
    		device = 10;
		}
		else if (android.os.Build.MODEL.equals("Dell Streak")) {
    		device = 10;
		}
		else if (android.os.Build.MODEL.equals("SBM005SH")) {
    		device = 11;
		}
		else if (android.os.Build.MODEL.equals("Nexus S")) {
    		device = 12;
		}
		else if (android.os.Build.MODEL.equals("SO-01C")) {
    		device = 13;
		}
		else if (android.os.Build.MODEL.equals("PC36100")) {
    		device = 14;
		}
		else if (android.os.Build.MODEL.equals("N-04C")) {
    		device = 15;
		}
		else if (android.os.Build.MODEL.equals("IS04")) {
    		device = 16;
		}
		else if (android.os.Build.MODEL.equals("IS05")) {
    		device = 17;
		}
		else if (android.os.Build.MODEL.equals("L-06C")) {
    		device = 18;
		}
		else if (android.os.Build.MODEL.equals("SH-13C")) {
    		device = 19;
		}
		else if (android.os.Build.MODEL.equals("F-12C")) {
    		device = 20;
		}
		else if (android.os.Build.MODEL.equals("P-07C")) {
    		device = 21;
		}
		else if (android.os.Build.MODEL.equals("SBM009SH")) {
    		device = 22;
		}
		else if (android.os.Build.MODEL.equals("SO-03C")) {
    		device = 23;
		}
		else if (android.os.Build.MODEL.equals("N-06C")) {
    		device = 24;
		}
		else if (android.os.Build.MODEL.equals("SH-12C")) {
    		device = 25;
		}
		else if (android.os.Build.MODEL.equals("SO-02C")) {
    		device = 26;
		}
		else if (android.os.Build.MODEL.equals("SO-01C")) {
    		device = 27;
		}
		else if (android.os.Build.MODEL.equals("L-07C")) {
	    	device = 28;
		}
		else if (android.os.Build.MODEL.equals("SC-02C")) {
	    	device = 29;
		}
		else if (android.os.Build.MODEL.equals("IS11S")) {
	    	device = 30;
		}
		else if (android.os.Build.MODEL.equals("IS12SH")) {
	    	device = 31;
		}
		else if (android.os.Build.MODEL.equals("DM009SH")) {
	    	device = 32;
		}
		else if (android.os.Build.MODEL.equals("IS11SH")) {
	    	device = 33;
		}
		else if (android.os.Build.MODEL.equals("INFOBAR A01")) {
	    	device = 34;
		}
		else if (android.os.Build.MODEL.equals("IS11CA")) {
	    	device = 35;
		}
		else if (android.os.Build.MODEL.equals("SBM006SH")) {
	    	device = 36;
		}
		else if (android.os.Build.MODEL.equals("IS11T")) {
	    	device = 37;
		}
		else if (android.os.Build.MODEL.equals("007HW")) {
	    	device = 38;
		}
		else if (android.os.Build.MODEL.equals("IS11PT")) {
	    	device = 39;
		}
		else if (android.os.Build.MODEL.equals("SBM007SH")) {
	    	device = 40;
		}
		else if (android.os.Build.MODEL.equals("003P")) {
	    	device = 41;
		}
		else if (android.os.Build.MODEL.equals("008Z")) {
	    	device = 42;
		}
		else if (android.os.Build.MODEL.equals("SBM009SHY")) {
	    	device = 43;
		}
		else if (android.os.Build.MODEL.equals("SBM007SHK")) {
	    	device = 44;
		}
		else if (android.os.Build.MODEL.equals("SBM007SHK")) {
	    	device = 44;
		}
		else if (android.os.Build.MODEL.equals("ISW11M")) {
	    	device = 45;
		}
		else if (android.os.Build.MODEL.equals("ISW12HT")) {
	    	device = 46;
		}
		else if (android.os.Build.MODEL.equals("DM010SH")) {
	    	device = 47;
		}
		else if (android.os.Build.MODEL.equals("P-01D")) {
	    	device = 48;
		}
		else if (android.os.Build.MODEL.equals("T-01D")) {
	    	device = 49;
		}
		else if (android.os.Build.MODEL.equals("IS13SH")) {
	    	device = 50;
		}
		else if (android.os.Build.MODEL.equals("SBM101SH")) {
	    	device = 51;
		}
		else if (android.os.Build.MODEL.equals("SC-03D")) {
	    	device = 52;
		}
		else if (android.os.Build.MODEL.equals("F-03D")) {
	    	device = 53;
		}
		else if (android.os.Build.MODEL.equals("ISW11K")) {
	    	device = 54;
		}
		else if (android.os.Build.MODEL.equals("Galaxy Nexus")) {
	    	device = 55;
		}
		else if (android.os.Build.MODEL.equals("SH-01D")) {
	    	device = 56;
		}
		else if (android.os.Build.MODEL.equals("SO-01D")) {
	    	device = 57;
		}
		else if (android.os.Build.MODEL.equals("SH-02D")) {
	    	device = 58;
		}
		else if (android.os.Build.MODEL.equals("N-01D")) {
	    	device = 59;
		}
		else if (android.os.Build.MODEL.equals("L-01D")) {
	    	device = 60;
		}
		else if (android.os.Build.MODEL.equals("SBM102SH")) {
	    	device = 61;
		}
		else if (android.os.Build.MODEL.equals("ISW11F")) {
	    	device = 62;
		}
		else if (android.os.Build.MODEL.equals("F-05D")) {
	    	device = 63;
		}
		else if (android.os.Build.MODEL.equals("P-02D")) {
	    	device = 64;
		}
		else if (android.os.Build.MODEL.equals("IS11N")) {
	    	device = 65;
		}
		else if (android.os.Build.MODEL.equals("IS12F")) {
	    	device = 66;
		}
		else if (android.os.Build.MODEL.equals("009Z")) {
	    	device = 67;
		}
		else if (android.os.Build.MODEL.equals("IS14SH")) {
	    	device = 68;
		}
		else if (android.os.Build.MODEL.equals("101P")) {
	    	device = 69;
		}
		else if (android.os.Build.MODEL.equals("SBM103SH")) {
	    	device = 70;
		}
		else if (android.os.Build.MODEL.equals("101N")) {
	    	device = 71;
		}
		else if (android.os.Build.MODEL.equals("ISW11SC")) {
	    	device = 72;
		}
		else if (android.os.Build.MODEL.equals("IS11LG")) {
	    	device = 73;
		}
		else if (android.os.Build.MODEL.equals("DM011SH")) {
	    	device = 74;
		}
		else if (android.os.Build.MODEL.equals("L-02D")) {
	    	device = 75;
		}
		else if (android.os.Build.MODEL.equals("101K")) {
	    	device = 76;
		}
		else if (android.os.Build.MODEL.equals("INFOBAR C01")) {
	    	device = 77;
		}
		else if (android.os.Build.MODEL.equals("SH-04D")) {
	    	device = 78;
		}
		else if (android.os.Build.MODEL.equals("N-04D")) {
	    	device = 79;
		}
		else if (android.os.Build.MODEL.equals("DM012SH")) {
	    	device = 80;
		}
		else if (android.os.Build.MODEL.equals("F-08D")) {
	    	device = 81;
		}
		else if (android.os.Build.MODEL.equals("SO-02D")) {
	    	device = 82;
		}
		else if (android.os.Build.MODEL.equals("SBM104SH")) {
	    	device = 83;
		}
		else if (android.os.Build.MODEL.equals("N-05D")) {
	    	device = 84;
		}
		else if (android.os.Build.MODEL.equals("IS12M")) {
	    	device = 85;
		}
		else if (android.os.Build.MODEL.equals("101DL")) {
	    	device = 86;
		}
		else if (android.os.Build.MODEL.equals("IS12S")) {
	    	device = 87;
		}
		else if (android.os.Build.MODEL.equals("SO-03D")) {
	    	device = 88;
		}
		else if (android.os.Build.MODEL.equals("P-05D")) {
	    	device = 89;
		}
		else if (android.os.Build.MODEL.equals("SH-06D")) {
	    	device = 90;
		}
		else if (android.os.Build.MODEL.equals("102P")) {
	    	device = 91;
		}
		else if (android.os.Build.MODEL.equals("P-04D")) {
	    	device = 92;
		}
		else if (android.os.Build.MODEL.equals("SC-05D")) {
	    	device = 93;
		}
		else if (android.os.Build.MODEL.equals("ISW13HT")) {
	    	device = 94;
		}
		else if (android.os.Build.MODEL.equals("URBANO PROGRESSO")) {
	    	device = 95;
		}
		else if (android.os.Build.MODEL.equals("SH-07D")) {
	    	device = 96;
		}
		else if (android.os.Build.MODEL.equals("F-09D")) {
	    	device = 97;
		}
		else if (android.os.Build.MODEL.equals("SC-06D")) {
	    	device = 98;
		}
		else if (android.os.Build.MODEL.equals("ISW16SH")) {
	    	device = 99;
		}
		else if (android.os.Build.MODEL.equals("SH-06DNERV")) {
	    	device = 100;
		}
		else if (android.os.Build.MODEL.equals("L-05D")) {
	    	device = 101;
		}
		else if (android.os.Build.MODEL.equals("SH-09D")) {
	    	device = 102;
		}
		else if (android.os.Build.MODEL.equals("IS15SH")) {
	    	device = 103;
		}
		else if (android.os.Build.MODEL.equals("SBM106SH")) {
	    	device = 104;
		}
		else if (android.os.Build.MODEL.equals("P-06D")) {
	    	device = 105;
		}
		else if (android.os.Build.MODEL.equals("N-07D")) {
	    	device = 106;
		}
		else if (android.os.Build.MODEL.equals("SBM102SH2")) {
	    	device = 107;
		}
		else if (android.os.Build.MODEL.equals("SBM107SH")) {
	    	device = 108;
		}
		else if (android.os.Build.MODEL.equals("F-10D")) {
	    	device = 109;
		}
		else if (android.os.Build.MODEL.equals("ISW13F")) {
	    	device = 110;
		}
		else if (android.os.Build.MODEL.equals("IS17SH")) {
	    	device = 111;
		}
		else if (android.os.Build.MODEL.equals("T-02D")) {
	    	device = 112;
		}
		else if (android.os.Build.MODEL.equals("101F")) {
	    	device = 113;
		}
		else if (android.os.Build.MODEL.equals("F-12D")) {
	    	device = 114;
		}
		else if (android.os.Build.MODEL.equals("L-06D")) {
	    	device = 115;
		}
		else if (android.os.Build.MODEL.equals("SO-04D")) {
	    	device = 116;
		}
		else if (android.os.Build.MODEL.equals("P-07D")) {
	    	device = 117;
		}
		else if (android.os.Build.MODEL.equals("SO-05D")) {
	    	device = 118;
		}
		else if (android.os.Build.MODEL.equals("F-11D")) {
	    	device = 119;
		}
		else if (android.os.Build.MODEL.equals("SH-10D")) {
	    	device = 120;
		}
		else if (android.os.Build.MODEL.equals("L-06DJOJO")) {
	    	device = 121;
		}
		else if (android.os.Build.MODEL.equals("SBM107SHB")) {
	    	device = 122;
		}
		else if (android.os.Build.MODEL.equals("WX04K")) {
	    	device = 123;
		}
		else if (android.os.Build.MODEL.equals("SH-01E")) {
	    	device = 124;
		}
		else if (android.os.Build.MODEL.equals("201HW")) {
	    	device = 125;
		}
		else if (android.os.Build.MODEL.equals("L-01E")) {
	    	device = 126;
		}
		else if (android.os.Build.MODEL.equals("201M")) {
	    	device = 127;
		}
		else if (android.os.Build.MODEL.equals("LGL21")) {
	    	device = 128;
		}
		else if (android.os.Build.MODEL.equals("PTL21")) {
	    	device = 129;
		}
		else if (android.os.Build.MODEL.equals("SOL21")) {
	    	device = 130;
		}
		else if (android.os.Build.MODEL.equals("SHL21")) {
	    	device = 131;
		}
		else if (android.os.Build.MODEL.equals("CAL21")) {
	    	device = 132;
		}
		else if (android.os.Build.MODEL.equals("FJL21")) {
	    	device = 133;
		}
		else if (android.os.Build.MODEL.equals("SCL21")) {
	    	device = 134;
		}
		else if (android.os.Build.MODEL.equals("KYL21")) {
	    	device = 135;
		}
		else if (android.os.Build.MODEL.equals("SO-01E")) {
	    	device = 136;
		}
		else if (android.os.Build.MODEL.equals("SC-02E")) {
	    	device = 137;
		}
		else if (android.os.Build.MODEL.equals("HW-01E")) {
	    	device = 138;
		}
		else if (android.os.Build.MODEL.equals("F-04E")) {
	    	device = 139;
		}
		else if (android.os.Build.MODEL.equals("SH-02E")) {
	    	device = 140;
		}
		else if (android.os.Build.MODEL.equals("N-02E")) {
	    	device = 141;
		}
		else if (android.os.Build.MODEL.equals("SC-03E")) {
	    	device = 142;
		}
		else if (android.os.Build.MODEL.equals("SH-01EVW")) {
	    	device = 143;
		}
		else if (android.os.Build.MODEL.equals("HTL21")) {
	    	device = 144;
		}
		else if (android.os.Build.MODEL.equals("N-03E")) {
	    	device = 145;
		}
		else if (android.os.Build.MODEL.equals("DM013SH")) {
	    	device = 146;
		}
		else if (android.os.Build.MODEL.equals("L-02E")) {
	    	device = 147;
		}
		else if (android.os.Build.MODEL.equals("F-03E")) {
	    	device = 148;
		}
		else if (android.os.Build.MODEL.equals("SBM200SH")) {
	    	device = 149;
		}
		else if (android.os.Build.MODEL.equals("PadFone 2")) {
	    	device = 150;
		}
		else if (android.os.Build.MODEL.equals("SH-04E")) {
	    	device = 151;
		}
		else if (android.os.Build.MODEL.equals("201K")) {
	    	device = 152;
		}
		else if (android.os.Build.MODEL.equals("P-02E")) {
	    	device = 153;
		}
		else if (android.os.Build.MODEL.equals("SO-02E")) {
	    	device = 154;
		}
		else if (android.os.Build.MODEL.equals("HTX21")) {
	    	device = 155;
		}
		else if (android.os.Build.MODEL.equals("201F")) {
	    	device = 156;
		}
		else if (android.os.Build.MODEL.equals("F-02E")) {
	    	device = 157;
		}
		else if (android.os.Build.MODEL.equals("N-04E")) {
	    	device = 158;
		}
		else if (android.os.Build.MODEL.equals("DM014SH")) {
	    	device = 159;
		}
		else if (android.os.Build.MODEL.equals("SBM203SH")) {
	    	device = 160;
		}
		else if (android.os.Build.MODEL.equals("L-04E")) {
	    	device = 161;
		}
		else if (android.os.Build.MODEL.equals("N-05E")) {
	    	device = 162;
		}
		else if (android.os.Build.MODEL.equals("SO-04E")) {
	    	device = 163;
		}
		else if (android.os.Build.MODEL.equals("HW-03E")) {
	    	device = 164;
		}
		else if (android.os.Build.MODEL.equals("SC-04E")) {
	    	device = 165;
		}
		else if (android.os.Build.MODEL.equals("SH-06E")) {
	    	device = 166;
		}
		else if (android.os.Build.MODEL.equals("SOL22")) {
	    	device = 167;
		}
		else if (android.os.Build.MODEL.equals("HTL22")) {
	    	device = 168;
		}
		else if (android.os.Build.MODEL.equals("F-06E")) {
	    	device = 169;
		}
		else if (android.os.Build.MODEL.equals("P-03E")) {
	    	device = 170;
		}
		else if (android.os.Build.MODEL.equals("N-06E")) {
	    	device = 171;
		}
		else if (android.os.Build.MODEL.equals("SH-07E")) {
	    	device = 172;
		}
		else if (android.os.Build.MODEL.equals("L-05E")) {
	    	device = 173;
		}
		else if (android.os.Build.MODEL.equals("KYY21")) {
	    	device = 174;
		}
		else if (android.os.Build.MODEL.equals("SBM205SH")) {
	    	device = 175;
		}
		else if (android.os.Build.MODEL.equals("SBM206SH")) {
	    	device = 176;
		}
		else if (android.os.Build.MODEL.equals("202F")) {
	    	device = 177;
		}
		else if (android.os.Build.MODEL.equals("202K")) {
	    	device = 178;
		}
		else if (android.os.Build.MODEL.equals("SHL22")) {
	    	device = 179;
		}
		else if (android.os.Build.MODEL.equals("F-07E")) {
	    	device = 180;
		}
		else if (android.os.Build.MODEL.equals("DM015K")) {
	    	device = 181;
		}
		else if (android.os.Build.MODEL.equals("F-09E")) {
	    	device = 182;
		}
		else if (android.os.Build.MODEL.equals("L-01F")) {
	    	device = 183;
		}
		else if (android.os.Build.MODEL.equals("SC-01F")) {
	    	device = 184;
		}
		else if (android.os.Build.MODEL.equals("SCL22")) {
	    	device = 185;
		}
		else if (android.os.Build.MODEL.equals("SOL23")) {
	    	device = 186;
		}
		else if (android.os.Build.MODEL.equals("SO-01F")) {
	    	device = 187;
		}
		else if (android.os.Build.MODEL.equals("F-01F")) {
	    	device = 188;
		}
		else if (android.os.Build.MODEL.equals("SC-02F")) {
	    	device = 189;
		}
		else if (android.os.Build.MODEL.equals("SH-01F")) {
	    	device = 190;
		}
		else if (android.os.Build.MODEL.equals("SHL23")) {
	    	device = 191;
		}
		else if (android.os.Build.MODEL.equals("FJL22")) {
	    	device = 192;
		}
		else if (android.os.Build.MODEL.equals("KYL22")) {
	    	device = 193;
		}
		else if (android.os.Build.MODEL.equals("LGL22")) {
	    	device = 194;
		}
		else if (android.os.Build.MODEL.equals("SBM302SH")) {
	    	device = 195;
		}
		else if (android.os.Build.MODEL.equals("301F")) {
	    	device = 196;
		}
		else if (android.os.Build.MODEL.equals("SH-01FDQ")) {
			device = 197;
		}
		else {
	    	device = -1;
		}
		
		// Always one of the assigned values: an id from 0 to 197, or -1.
		return device;
	}
}
