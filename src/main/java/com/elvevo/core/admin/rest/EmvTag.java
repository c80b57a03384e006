/*
 * One EMV data element, as the parser reads it from hex TLV or writes it back.
 */
package com.elvevo.core.admin.rest;

/**
 * An EMV tag: its number (decimal), description and hex value.
 */
public class EmvTag
{
    /**
     * The tag bytes read as one number, e.g. 9F02 is 40706.
     */
    private Integer decimal;
    private String description;
    /**
     * Hex, two characters per byte.
     */
    private String value;

    public Integer getDecimal ()
    {
        return decimal;
    }

    public void setDecimal (Integer decimal)
    {
        this.decimal = decimal;
    }

    public void setDescription (String description)
    {
        this.description = description;
    }

    public String getValue ()
    {
        return value;
    }

    public void setValue (String value)
    {
        this.value = value;
    }
}
