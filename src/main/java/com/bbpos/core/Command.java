/*
 * Sent by constant name, as UTF-8 text, in the 42 executeCommand frame.
 */
package com.bbpos.core;

public enum Command {
}
