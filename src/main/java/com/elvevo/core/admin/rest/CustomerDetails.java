/*
 * Customer contact details sent with a transaction update.
 */
package com.elvevo.core.admin.rest;

import com.google.gson.annotations.SerializedName;

/**
 * The customer's e-mail and mobile number.
 */
public class CustomerDetails
{
    /**
     * Written and read under the JSON name email, not the field's Java name.
     */
    @SerializedName ("email")
    private String eMail;
    private String mobileNumber;

    public void setEMail (String eMail)
    {
        this.eMail = eMail;
    }

    public void setMobileNumber (String mobileNumber)
    {
        this.mobileNumber = mobileNumber;
    }
}
