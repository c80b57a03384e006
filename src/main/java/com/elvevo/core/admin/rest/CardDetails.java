/*
 * Carries the card of a sale or unreferenced refund: keyed cards fill number and expiry, plus an
 * optional holder, CVV and type, while a swiped card sets only the track data.
 */
package com.elvevo.core.admin.rest;

/**
 * A card: keyed details, or the track 2 data of a swipe.
 */
public class CardDetails
{
    private String cardHolderName;
    private String cardNumber;
    private String cvv;
    private String expiryDate;
    private String cardType;
    /**
     * Set on its own for a swipe, and only after the parser has checked that it is not blank.
     */
    private String trackData;

    public void setCardHolderName (String cardHolderName)
    {
        this.cardHolderName = cardHolderName;
    }

    public String getCardNumber ()
    {
        return cardNumber;
    }

    public void setCardNumber (String cardNumber)
    {
        this.cardNumber = cardNumber;
    }

    public void setCvv (String cvv)
    {
        this.cvv = cvv;
    }

    public void setExpiryDate (String expiryDate)
    {
        this.expiryDate = expiryDate;
    }

    public void setCardType (String cardType)
    {
        this.cardType = cardType;
    }

    public String getTrackData ()
    {
        return trackData;
    }

    public void setTrackData (String trackData)
    {
        this.trackData = trackData;
    }
}
