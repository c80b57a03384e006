package com.elvevo.core.admin.rest;

import java.util.ArrayList;

/**
 * A JSON array of the wire model.
 */
public class WNArray<T> extends ArrayList<T>
{
}
