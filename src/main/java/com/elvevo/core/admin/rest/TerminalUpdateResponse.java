package com.elvevo.core.admin.rest;

/**
 * The terminal's configuration after an update.
 */
public class TerminalUpdateResponse extends TerminalConfiguration
{
}
