package com.elvevo.core.admin.rest;

/**
 * Asks for the key that the sign-in page takes: the account and the temporary key.
 */
public class AuthenticationRequest extends ProtectedMethod
{
}
