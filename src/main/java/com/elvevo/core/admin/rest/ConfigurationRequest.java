package com.elvevo.core.admin.rest;

/**
 * Asks for the terminal's configuration: the account and the temporary key.
 */
public class ConfigurationRequest extends ProtectedMethod
{
}
