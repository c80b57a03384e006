/*
 * Package-private connection kinds, visible only inside com.bbpos.core.
 */
package com.bbpos.core;

enum ConnectionType {
	GENERAL, GPRS, WIFI
}
