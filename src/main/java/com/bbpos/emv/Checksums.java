/*
 * Provides the package's checksum helpers and a shared four-byte header. checksum8 folds a byte
 * array through a fixed 256-entry lookup table one byte at a time, giving a one-byte result.
 * checksum runs the private table-driven crc16 twice over the same bytes with two different seeds,
 * adds the two results and folds the sum into a value from 0 to 255. Both tables are written out
 * as literal entries and never computed at run time.
 */
package com.bbpos.emv;

/**
 * All members are static and there is no instance state; the only field written anywhere is
 * lookupTable, and only inside the static block below.
 */
final class Checksums
{
	//========================================CRC8===========================================================
	
	
	private static final char[] lookupTable = new char[256];
	
	
	
	/**
	 * Fills the checksum8 table once when the class loads. Entry 0 is never assigned and keeps
	 * Java's default of 0, so a running value of 0 meeting a zero byte stays 0. Every stored value
	 * fits in 8 bits, which keeps every later index within 0 to 255.
	 */
	static 
	{
		lookupTable[1] = 0x07;
		lookupTable[2] = 0x0E;
		lookupTable[3] = 0x09;
		lookupTable[4] = 0x1C;
		lookupTable[5] = 0x1B;
		lookupTable[6] = 0x12;
		lookupTable[7] = 0x15;
		lookupTable[8] = 0x38;
		lookupTable[9] = 0x3F;
		lookupTable[10] = 0x36;
		lookupTable[11] = 0x31;
		lookupTable[12] = 0x24;
		lookupTable[13] = 0x23;
		lookupTable[14] = 0x2A;
		lookupTable[15] = 0x2D;
		lookupTable[16] = 0x70;
		lookupTable[17] = 0x77;
		lookupTable[18] = 0x7E;
		lookupTable[19] = 0x79;
		lookupTable[20] = 0x6C;
		lookupTable[21] = 0x6B;
		lookupTable[22] = 0x62;
		lookupTable[23] = 0x65;
		lookupTable[24] = 0x48;
		lookupTable[25] = 0x4F;
		lookupTable[26] = 0x46;
		lookupTable[27] = 0x41;
		lookupTable[28] = 0x54;
		lookupTable[29] = 0x53;
		lookupTable[30] = 0x5A;
		lookupTable[31] = 0x5D;
		lookupTable[32] = 0xE0;
		lookupTable[33] = 0xE7;
		lookupTable[34] = 0xEE;
		lookupTable[35] = 0xE9;
		lookupTable[36] = 0xFC;
		lookupTable[37] = 0xFB;
		lookupTable[38] = 0xF2;
		lookupTable[39] = 0xF5;
		lookupTable[40] = 0xD8;
		lookupTable[41] = 0xDF;
		lookupTable[42] = 0xD6;
		lookupTable[43] = 0xD1;
		lookupTable[44] = 0xC4;
		lookupTable[45] = 0xC3;
		lookupTable[46] = 0xCA;
		lookupTable[47] = 0xCD;
		lookupTable[48] = 0x90;
		lookupTable[49] = 0x97;
		lookupTable[50] = 0x9E;
		lookupTable[51] = 0x99;
		lookupTable[52] = 0x8C;
		lookupTable[53] = 0x8B;
		lookupTable[54] = 0x82;
		lookupTable[55] = 0x85;
		lookupTable[56] = 0xA8;
		lookupTable[57] = 0xAF;
		lookupTable[58] = 0xA6;
		lookupTable[59] = 0xA1;
		lookupTable[60] = 0xB4;
		lookupTable[61] = 0xB3;
		lookupTable[62] = 0xBA;
		lookupTable[63] = 0xBD;
		lookupTable[64] = 0xC7;
		lookupTable[65] = 0xC0;
		lookupTable[66] = 0xC9;
		lookupTable[67] = 0xCE;
		lookupTable[68] = 0xDB;
		lookupTable[69] = 0xDC;
		lookupTable[70] = 0xD5;
		lookupTable[71] = 0xD2;
		lookupTable[72] = 0xFF;
		lookupTable[73] = 0xF8;
		lookupTable[74] = 0xF1;
		lookupTable[75] = 0xF6;
		lookupTable[76] = 0xE3;
		lookupTable[77] = 0xE4;
		lookupTable[78] = 0xED;
		lookupTable[79] = 0xEA;
		lookupTable[80] = 0xB7;
		lookupTable[81] = 0xB0;
		lookupTable[82] = 0xB9;
		lookupTable[83] = 0xBE;
		lookupTable[84] = 0xAB;
		lookupTable[85] = 0xAC;
		lookupTable[86] = 0xA5;
		lookupTable[87] = 0xA2;
		lookupTable[88] = 0x8F;
		lookupTable[89] = 0x88;
		lookupTable[90] = 0x81;
		lookupTable[91] = 0x86;
		lookupTable[92] = 0x93;
		lookupTable[93] = 0x94;
		lookupTable[94] = 0x9D;
		lookupTable[95] = 0x9A;
		lookupTable[96] = 0x27;
		lookupTable[97] = 0x20;
		lookupTable[98] = 0x29;
		lookupTable[99] = 0x2E;
		lookupTable[100] = 0x3B;
		lookupTable[101] = 0x3C;
		lookupTable[102] = 0x35;
		lookupTable[103] = 0x32;
		lookupTable[104] = 0x1F;
		lookupTable[105] = 0x18;
		lookupTable[106] = 0x11;
		lookupTable[107] = 0x16;
		lookupTable[108] = 0x03;
		lookupTable[109] = 0x04;
		lookupTable[110] = 0x0D;
		lookupTable[111] = 0x0A;
		lookupTable[112] = 0x57;
		lookupTable[113] = 0x50;
		lookupTable[114] = 0x59;
		lookupTable[115] = 0x5E;
		lookupTable[116] = 0x4B;
		lookupTable[117] = 0x4C;
		lookupTable[118] = 0x45;
		lookupTable[119] = 0x42;
		lookupTable[120] = 0x6F;
		lookupTable[121] = 0x68;
		lookupTable[122] = 0x61;
		lookupTable[123] = 0x66;
		lookupTable[124] = 0x73;
		lookupTable[125] = 0x74;
		lookupTable[126] = 0x7D;
		lookupTable[127] = 0x7A;
		lookupTable[128] = 0x89;
		lookupTable[129] = 0x8E;
		lookupTable[130] = 0x87;
		lookupTable[131] = 0x80;
		lookupTable[132] = 0x95;
		lookupTable[133] = 0x92;
		lookupTable[134] = 0x9B;
		lookupTable[135] = 0x9C;
		lookupTable[136] = 0xB1;
		lookupTable[137] = 0xB6;
		lookupTable[138] = 0xBF;
		lookupTable[139] = 0xB8;
		lookupTable[140] = 0xAD;
		lookupTable[141] = 0xAA;
		lookupTable[142] = 0xA3;
		lookupTable[143] = 0xA4;
		lookupTable[144] = 0xF9;
		lookupTable[145] = 0xFE;
		lookupTable[146] = 0xF7;
		lookupTable[147] = 0xF0;
		lookupTable[148] = 0xE5;
		lookupTable[149] = 0xE2;
		lookupTable[150] = 0xEB;
		lookupTable[151] = 0xEC;
		lookupTable[152] = 0xC1;
		lookupTable[153] = 0xC6;
		lookupTable[154] = 0xCF;
		lookupTable[155] = 0xC8;
		lookupTable[156] = 0xDD;
		lookupTable[157] = 0xDA;
		lookupTable[158] = 0xD3;
		lookupTable[159] = 0xD4;
		lookupTable[160] = 0x69;
		lookupTable[161] = 0x6E;
		lookupTable[162] = 0x67;
		lookupTable[163] = 0x60;
		lookupTable[164] = 0x75;
		lookupTable[165] = 0x72;
		lookupTable[166] = 0x7B;
		lookupTable[167] = 0x7C;
		lookupTable[168] = 0x51;
		lookupTable[169] = 0x56;
		lookupTable[170] = 0x5F;
		lookupTable[171] = 0x58;
		lookupTable[172] = 0x4D;
		lookupTable[173] = 0x4A;
		lookupTable[174] = 0x43;
		lookupTable[175] = 0x44;
		lookupTable[176] = 0x19;
		lookupTable[177] = 0x1E;
		lookupTable[178] = 0x17;
		lookupTable[179] = 0x10;
		lookupTable[180] = 0x05;
		lookupTable[181] = 0x02;
		lookupTable[182] = 0x0B;
		lookupTable[183] = 0x0C;
		lookupTable[184] = 0x21;
		lookupTable[185] = 0x26;
		lookupTable[186] = 0x2F;
		lookupTable[187] = 0x28;
		lookupTable[188] = 0x3D;
		lookupTable[189] = 0x3A;
		lookupTable[190] = 0x33;
		lookupTable[191] = 0x34;
		lookupTable[192] = 0x4E;
		lookupTable[193] = 0x49;
		lookupTable[194] = 0x40;
		lookupTable[195] = 0x47;
		lookupTable[196] = 0x52;
		lookupTable[197] = 0x55;
		lookupTable[198] = 0x5C;
		lookupTable[199] = 0x5B;
		lookupTable[200] = 0x76;
		lookupTable[201] = 0x71;
		lookupTable[202] = 0x78;
		lookupTable[203] = 0x7F;
		lookupTable[204] = 0x6A;
		lookupTable[205] = 0x6D;
		lookupTable[206] = 0x64;
		lookupTable[207] = 0x63;
		lookupTable[208] = 0x3E;
		lookupTable[209] = 0x39;
		lookupTable[210] = 0x30;
		lookupTable[211] = 0x37;
		lookupTable[212] = 0x22;
		lookupTable[213] = 0x25;
		lookupTable[214] = 0x2C;
		lookupTable[215] = 0x2B;
		lookupTable[216] = 0x06;
		lookupTable[217] = 0x01;
		lookupTable[218] = 0x08;
		lookupTable[219] = 0x0F;
		lookupTable[220] = 0x1A;
		lookupTable[221] = 0x1D;
		lookupTable[222] = 0x14;
		lookupTable[223] = 0x13;
		lookupTable[224] = 0xAE;
		lookupTable[225] = 0xA9;
		lookupTable[226] = 0xA0;
		lookupTable[227] = 0xA7;
		lookupTable[228] = 0xB2;
		lookupTable[229] = 0xB5;
		lookupTable[230] = 0xBC;
		lookupTable[231] = 0xBB;
		lookupTable[232] = 0x96;
		lookupTable[233] = 0x91;
		lookupTable[234] = 0x98;
		lookupTable[235] = 0x9F;
		lookupTable[236] = 0x8A;
		lookupTable[237] = 0x8D;
		lookupTable[238] = 0x84;
		lookupTable[239] = 0x83;
		lookupTable[240] = 0xDE;
		lookupTable[241] = 0xD9;
		lookupTable[242] = 0xD0;
		lookupTable[243] = 0xD7;
		lookupTable[244] = 0xC2;
		lookupTable[245] = 0xC5;
		lookupTable[246] = 0xCC;
		lookupTable[247] = 0xCB;
		lookupTable[248] = 0xE6;
		lookupTable[249] = 0xE1;
		lookupTable[250] = 0xE8;
		lookupTable[251] = 0xEF;
		lookupTable[252] = 0xFA;
		lookupTable[253] = 0xFD;
		lookupTable[254] = 0xF4;
		lookupTable[255] = 0xF3;
	}
	
	
	
	/**
	 * Returns the one-byte table checksum of all bytes. An empty array returns 0, and a null array
	 * throws NullPointerException at bytes.length.
	 */
	protected static byte checksum8(
			byte[] bytes)
	{
		// The running value starts at 0 and is held in a char, which is unsigned, so no sign bits
		// leak into the next index.
		char sum = 0;
		
		
		// One lookup per byte and the result depends on byte order: {0x02, 0x01} gives table[0x0E
		// ^ 0x01] = 0x2D, unlike the 0x1B that {0x01, 0x02} gives.
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF turns a negative Java byte such as (byte) 0x80 back into 128, so
			// the index is never negative.
			int data = bytes[i] & 0x000000FF;
			
			// Both operands are below 256, so the XOR is always a valid index. Example: for {0x01,
			// 0x02} the first step gives table[1] = 0x07, the second table[0x07 ^ 0x02] = table[5]
			// = 0x1B, which is returned.
			int index = sum ^ data;
			sum = lookupTable[index];
		}
		
		// The cast keeps the low 8 bits, so values 0x80 and up come back as negative bytes, e.g.
		// 0xF3 as -13.
		return (byte) sum;
	}
	
	
	
	//========================================CRC16===========================================================
	
	
	
	private static int crc16(
			byte[] bytes, 
			int seed)
	{
		// The table is a local array filled on every call, separate from the checksum8 table.
		// Entry 0 keeps Java's default 0, and every entry is below 65536, so each fits in 16 bits.
		int table[] = new int[256];
		
		table[1] = 4129;
		table[2] = 8258;
		table[3] = 12387;
		table[4] = 16516;
		table[5] = 20645;
		table[6] = 24774;
		table[7] = 28903;
		table[8] = 33032;
		table[9] = 37161;
		table[10] = 41290;
		table[11] = 45419;
		table[12] = 49548;
		table[13] = 53677;
		table[14] = 57806;
		table[15] = 61935;
		table[16] = 4657;
		table[17] = 528;
		table[18] = 12915;
		table[19] = 8786;
		table[20] = 21173;
		table[21] = 17044;
		table[22] = 29431;
		table[23] = 25302;
		table[24] = 37689;
		table[25] = 33560;
		table[26] = 45947;
		table[27] = 41818;
		table[28] = 54205;
		table[29] = 50076;
		table[30] = 62463;
		table[31] = 58334;
		table[32] = 9314;
		table[33] = 13379;
		table[34] = 1056;
		table[35] = 5121;
		table[36] = 25830;
		table[37] = 29895;
		table[38] = 17572;
		table[39] = 21637;
		table[40] = 42346;
		table[41] = 46411;
		table[42] = 34088;
		table[43] = 38153;
		table[44] = 58862;
		table[45] = 62927;
		table[46] = 50604;
		table[47] = 54669;
		table[48] = 13907;
		table[49] = 9842;
		table[50] = 5649;
		table[51] = 1584;
		table[52] = 30423;
		table[53] = 26358;
		table[54] = 22165;
		table[55] = 18100;
		table[56] = 46939;
		table[57] = 42874;
		table[58] = 38681;
		table[59] = 34616;
		table[60] = 63455;
		table[61] = 59390;
		table[62] = 55197;
		table[63] = 51132;
		table[64] = 18628;
		table[65] = 22757;
		table[66] = 26758;
		table[67] = 30887;
		table[68] = 2112;
		table[69] = 6241;
		table[70] = 10242;
		table[71] = 14371;
		table[72] = 51660;
		table[73] = 55789;
		table[74] = 59790;
		table[75] = 63919;
		table[76] = 35144;
		table[77] = 39273;
		table[78] = 43274;
		table[79] = 47403;
		table[80] = 23285;
		table[81] = 19156;
		table[82] = 31415;
		table[83] = 27286;
		table[84] = 6769;
		table[85] = 2640;
		table[86] = 14899;
		table[87] = 10770;
		table[88] = 56317;
		table[89] = 52188;
		table[90] = 64447;
		table[91] = 60318;
		table[92] = 39801;
		table[93] = 35672;
		table[94] = 47931;
		table[95] = 43802;
		table[96] = 27814;
		table[97] = 31879;
		table[98] = 19684;
		table[99] = 23749;
		table[100] = 11298;
		table[101] = 15363;
		table[102] = 3168;
		table[103] = 7233;
		table[104] = 60846;
		table[105] = 64911;
		table[106] = 52716;
		table[107] = 56781;
		table[108] = 44330;
		table[109] = 48395;
		table[110] = 36200;
		table[111] = 40265;
		table[112] = 32407;
		table[113] = 28342;
		table[114] = 24277;
		table[115] = 20212;
		table[116] = 15891;
		table[117] = 11826;
		table[118] = 7761;
		table[119] = 3696;
		table[120] = 65439;
		table[121] = 61374;
		table[122] = 57309;
		table[123] = 53244;
		table[124] = 48923;
		table[125] = 44858;
		table[126] = 40793;
		table[127] = 36728;
		table[128] = 37256;
		table[129] = 33193;
		table[130] = 45514;
		table[131] = 41451;
		table[132] = 53516;
		table[133] = 49453;
		table[134] = 61774;
		table[135] = 57711;
		table[136] = 4224;
		table[137] = 161;
		table[138] = 12482;
		table[139] = 8419;
		table[140] = 20484;
		table[141] = 16421;
		table[142] = 28742;
		table[143] = 24679;
		table[144] = 33721;
		table[145] = 37784;
		table[146] = 41979;
		table[147] = 46042;
		table[148] = 49981;
		table[149] = 54044;
		table[150] = 58239;
		table[151] = 62302;
		table[152] = 689;
		table[153] = 4752;
		table[154] = 8947;
		table[155] = 13010;
		table[156] = 16949;
		table[157] = 21012;
		table[158] = 25207;
		table[159] = 29270;
		table[160] = 46570;
		table[161] = 42443;
		table[162] = 38312;
		table[163] = 34185;
		table[164] = 62830;
		table[165] = 58703;
		table[166] = 54572;
		table[167] = 50445;
		table[168] = 13538;
		table[169] = 9411;
		table[170] = 5280;
		table[171] = 1153;
		table[172] = 29798;
		table[173] = 25671;
		table[174] = 21540;
		table[175] = 17413;
		table[176] = 42971;
		table[177] = 47098;
		table[178] = 34713;
		table[179] = 38840;
		table[180] = 59231;
		table[181] = 63358;
		table[182] = 50973;
		table[183] = 55100;
		table[184] = 9939;
		table[185] = 14066;
		table[186] = 1681;
		table[187] = 5808;
		table[188] = 26199;
		table[189] = 30326;
		table[190] = 17941;
		table[191] = 22068;
		table[192] = 55628;
		table[193] = 51565;
		table[194] = 63758;
		table[195] = 59695;
		table[196] = 39368;
		table[197] = 35305;
		table[198] = 47498;
		table[199] = 43435;
		table[200] = 22596;
		table[201] = 18533;
		table[202] = 30726;
		table[203] = 26663;
		table[204] = 6336;
		table[205] = 2273;
		table[206] = 14466;
		table[207] = 10403;
		table[208] = 52093;
		table[209] = 56156;
		table[210] = 60223;
		table[211] = 64286;
		table[212] = 35833;
		table[213] = 39896;
		table[214] = 43963;
		table[215] = 48026;
		table[216] = 19061;
		table[217] = 23124;
		table[218] = 27191;
		table[219] = 31254;
		table[220] = 2801;
		table[221] = 6864;
		table[222] = 10931;
		table[223] = 14994;
		table[224] = 64814;
		table[225] = 60687;
		table[226] = 56684;
		table[227] = 52557;
		table[228] = 48554;
		table[229] = 44427;
		table[230] = 40424;
		table[231] = 36297;
		table[232] = 31782;
		table[233] = 27655;
		table[234] = 23652;
		table[235] = 19525;
		table[236] = 15522;
		table[237] = 11395;
		table[238] = 7392;
		table[239] = 3265;
		table[240] = 61215;
		table[241] = 65342;
		table[242] = 53085;
		table[243] = 57212;
		table[244] = 44955;
		table[245] = 49082;
		table[246] = 36825;
		table[247] = 40952;
		table[248] = 28183;
		table[249] = 32310;
		table[250] = 20053;
		table[251] = 24180;
		table[252] = 11923;
		table[253] = 16050;
		table[254] = 3793;
		table[255] = 7920;
		

		// Each step XORs the seed's second-lowest byte with the input byte to get the table index,
		// then shifts the seed left by 8 and XORs in the entry. The seed is never masked, so bits
		// above 16 pile up and later shift out of the int. Bits 0 to 15 still depend only on the
		// previous low 16 bits. Example: byte 0x00 with seed 0x1234 gives index 0x12 and entry
		// 12915 (0x3273), so the new seed is 0x123400 ^ 0x3273 = 0x120673.
		for (int i = 0; i < bytes.length; i++) 
		{
			// The & 0xFF after the XOR drops both the seed's upper bits and the sign extension of
			// a negative byte, keeping the index within 0 to 255.
			int index = (((seed >> 8) ^ bytes[i]) & 0xFF);
			seed = (seed << 8) ^ table[index];
		}
		
		
		// The returned int can carry bits above 16, so a caller that wants a 16-bit value has to
		// mask it; checksum only ever reads the low two bytes of its sum.
		return seed;
	}
	
	
	
	/**
	 * Combines two crc16 passes, seeded 0x1234 and 0x5678, into one value between 0 and 255.
	 * Example: for {0x00} the passes give 0x120673 and 0x564233, the sum is 0x6848A6, and 0xA6 ^
	 * 0x48 yields 0xEE. An empty array skips both loops, so the sum is 0x1234 + 0x5678 = 0x68AC
	 * and the result is 0xAC ^ 0x68 = 0xC4. A null array throws NullPointerException.
	 */
	protected static int checksum(
			byte[] bytes)
	{		
		// Carries in an addition only move upward, so bits above 16 in either pass never change
		// the low 16 bits of the sum that the next line reads.
		int crc = crc16(bytes, 0x1234) + crc16(bytes, 0x5678);
		// XORs the low byte with the second byte. The >> is arithmetic, but each & 0xFF discards
		// any sign bits, so the result is never negative.
		crc = (crc & 0xFF) ^ ((crc >> 8) & 0xFF);
		return crc;
	}
	
	
	
	//========================================Header===============================================
	
	
	protected static final byte[] header = new byte[]{(byte) 0x5B, (byte) 0xDA, (byte) 0x5B, (byte) 0x45};
}
