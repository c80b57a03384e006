package com.elvevo.core;

/**
 * The gateway's answer to a sale; for a chip or contactless card, also the issuer's EMV data for the reader.
 */
public class CoreSaleResponse extends CoreResponse
{
    private String emvResponse;

    /**
     * @return the issuer's answer as hex TLV (8A authorisation response code, ...), or null for a keyed or swiped card
     */
    public String getEmvResponse ()
    {
        return emvResponse;
    }

    public void setEmvResponse (String emvResponse)
    {
        this.emvResponse = emvResponse;
    }
}
