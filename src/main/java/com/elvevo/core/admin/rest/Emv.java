package com.elvevo.core.admin.rest;

/**
 * EMV data, as a list of tags.
 */
public class Emv
{
    private WNArray<EmvTag> emvTags;

    public WNArray<EmvTag> getEmvTags ()
    {
        return emvTags;
    }

    public void setEmvTags (WNArray<EmvTag> emvTags)
    {
        this.emvTags = emvTags;
    }
}
