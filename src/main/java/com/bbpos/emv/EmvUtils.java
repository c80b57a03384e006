package com.bbpos.emv;

import com.bbpos.core.CardCheckMode;

import java.util.Hashtable;

final class EmvUtils
{
	/** Decimals of each currency by its ISO 4217 number, padded to four digits ("0840"). */
	static final Hashtable currencyDecimals = new Hashtable();

	static
	{
		String[] codes = {
				"108 152 174 262 324 352 392 410 548 600 646 704 800 950 952 953",
				"008 012 032 036 044 050 051 052 060 068 072 084 090 096 104 116 124 132 136 144 156 170 188 191 192 203 208 214 222 "
						+ "230 238 242 270 292 320 328 332 340 344 348 356 360 364 376 388 398 404 408 417 418 422 426 430 446 454 458 "
						+ "462 480 484 496 498 504 516 524 532 533 554 558 566 578 586 590 598 604 608 634 643 654 682 690 694 702 706 "
						+ "710 748 752 756 760 764 776 780 784 807 818 826 834 840 858 860 882 886 901 928 929 930 933 934 936 941 943 "
						+ "944 946 949 951 967 968 969 971 972 973 975 976 977 978 980 981 985 986",
				"048 368 400 414 434 512 788" };
		int[] decimals = {0, 2, 3};
		for (int i = 0; i < codes.length; i++)
			for (String code : codes[i].split(" "))
				currencyDecimals.put("0" + code, decimals[i]);
	}

	/** True for hex digits only (also for ""). */
	static boolean isHexString(String s)
	{
		return s.matches("[0-9A-Fa-f]*");
	}

	/** The BER-TLV tag names written one after another, each as key and value. */
	static Hashtable parseTags(String tags)
	{
		Hashtable table = new Hashtable();
		for (int i = 0; i < tags.length(); )
		{
			int end = Capk.tagEnd(tags, i);
			table.put(tags.substring(i, end), tags.substring(i, end));
			i = end;
		}
		return table;
	}

	static CardCheckMode toDeviceCheckCardMode(EmvSwipeApi.CheckCardMode mode)
	{
		return mode == null ? null : CardCheckMode.valueOf(mode.name());
	}
}
