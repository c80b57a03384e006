/*
 * Holds a static controller reference and turns hex text into bytes via HexUtil.
 */
package com.bbpos.emv;

final class Utils
{
	static EmvSwipeController controller;

	static byte[] hexToBytes(String hex)
	{
		return HexUtil.toBytes(hex);
	}
}
