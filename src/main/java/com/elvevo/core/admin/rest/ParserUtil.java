/*
 * Converts between the SDK's Core types and the gateway's wire model. Outgoing sales, refunds and
 * reversals are first given the terminal's account and secret, then checked field by field; the
 * first missing or bad value throws a ValidationException with a readable message. Answers,
 * configuration and transaction lists are copied by a JSON round trip through one shared Gson, so
 * fields match by JSON name. EMV data moves between hex TLV strings and tag lists.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.CoreRefund;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreReversal;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleKeyed;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSetting;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreTax;
import com.elvevo.core.CoreTerminal;
import com.elvevo.core.CoreTerminalUpdate;
import com.elvevo.core.CoreTip;
import com.elvevo.core.CoreTransactionSummary;
import com.elvevo.core.CoreUnreferencedRefund;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Turns the SDK's requests into the gateway's wire model, checking that they can be sent, and the
 * gateway's answers into the SDK's responses (the answers share their JSON names with them).
 */
public class ParserUtil
{
    /**
     * Gson instances are thread-safe, so this one instance serves every static method.
     */
    private static final Gson gson = new Gson ();

    /**
     * Builds a sale: a keyed sale needs card number and expiry date, a device sale EMV or track data.
     */
    public static Sale parse (CoreSale request, CoreTerminal terminal) throws ValidationException
    {
        Sale sale = new Sale ();
        sign (sale, terminal);
        // Null, zero or negative amounts fail here, before any tip or tax is applied.
        sale.setAmount (positive (request.getAmount ()));
        sale.setOrderId (required (request.getOrderId (), "Order id"));
        // The currency always comes from the terminal, never from the request.
        sale.setCurrency (terminal.getCurrency ());
        // The tip and each tax get the request's amount; BigDecimal is immutable, so the sale's
        // amount set above stays as it was.
        if (request.getTip () != null)
        {
            request.getTip ().applyTo (request.getAmount ());
        }
        for (CoreTax tax : request.getTaxes ())
        {
            tax.applyTo (request.getAmount ());
        }
        sale.setTip (request.getTip ());
        // With no taxes the field stays null, and Gson leaves it out of the JSON.
        if (!request.getTaxes ().isEmpty ())
        {
            sale.setTaxes (request.getTaxes ());
        }
        // Keyed data wins over EMV, and EMV wins over track data, so exactly one card source is
        // set.
        if (request instanceof CoreSaleKeyed)
        {
            CoreSaleKeyed keyed = (CoreSaleKeyed) request;
            sale.setCardDetails (card (keyed.getCardHolderName (), keyed.getCardNumber (), keyed.getCardCvv (),
                                       keyed.getExpiryDate (), keyed.getCardType ()));
        }
        else if (request.getEmvData () != null)
        {
            // Reached only when the EMV hex is non-null; malformed hex becomes a
            // ValidationException.
            sale.setEmv (parseTlv (request.getEmvData ()));
        }
        else
        {
            // Neither keyed nor EMV means a swipe, and its track data must not be blank.
            CardDetails card = new CardDetails ();
            card.setTrackData (required (request.getTrackData (), "Card data"));
            sale.setCardDetails (card);
        }
        return sale;
    }

    /**
     * Builds a refund: a referenced one needs the sale's unique reference, an unreferenced one an
     * order id and the card's number and expiry date.
     */
    public static Refund parse (CoreRefund request, CoreTerminal terminal) throws ValidationException
    {
        Refund refund = new Refund ();
        sign (refund, terminal);
        refund.setAmount (positive (request.getAmount ()));
        refund.setCurrency (terminal.getCurrency ());
        refund.setReason (request.getReason ());
        Refund.RefundMethod method = new Refund.RefundMethod ();
        // An unreferenced refund carries its own order id and card; any other refund points at the
        // sale by its unique reference.
        if (request instanceof CoreUnreferencedRefund)
        {
            CoreUnreferencedRefund u = (CoreUnreferencedRefund) request;
            Refund.Unreferenced unreferenced = new Refund.Unreferenced ();
            unreferenced.setOrderId (required (u.getOrderId (), "Order id"));
            unreferenced.setCardDetails (card (u.getCardHolderName (), u.getCardNumber (), u.getCardCvv (),
                                               u.getExpiryDate (), u.getCardType ()));
            method.setUnreferenced (unreferenced);
        }
        else
        {
            method.setUniqueRef (required (request.getUniqueRef (), "Unique reference"));
        }
        // Only one of uniqueRef or unreferenced is set, so Gson writes just that one.
        refund.setRefundMethod (method);
        return refund;
    }

    /**
     * Builds a reversal of the sale of a unique reference.
     */
    public static Reversal parse (CoreReversal request, CoreTerminal terminal) throws ValidationException
    {
        Reversal reversal = new Reversal ();
        sign (reversal, terminal);
        reversal.setUniqueRef (required (request.getUniqueRef (), "Unique reference"));
        return reversal;
    }

    /**
     * Builds the response to a sale (with the issuer's EMV data as TLV for the reader), a refund or a reversal.
     */
    public static CoreResponse parse (ProtectedMethod request, TransactionResponse response)
    {
        // The request's class picks the response type: a sale gets CoreSaleResponse, a refund
        // CoreRefundResponse, and anything else the base CoreResponse.
        if (request instanceof Sale)
        {
            CoreSaleResponse saleResponse = convert (response, CoreSaleResponse.class);
            if (response.getEmv () != null)
            {
                // The issuer's tags go back to the reader as one hex TLV string, e.g. tag 40706
                // with value 000000001000 gives 9F0206000000001000.
                saleResponse.setEmvResponse (toTlv (response.getEmv ()));
            }
            return saleResponse;
        }
        Class<? extends CoreResponse> type = request instanceof Refund ? CoreRefundResponse.class : CoreResponse.class;
        return convert (response, type);
    }

    /**
     * Builds the settings from the terminal's configuration.
     */
    public static CoreSettings parse (TerminalConfiguration configuration)
    {
        return convert (configuration, CoreSettings.class);
    }

    /**
     * Builds the transaction list.
     */
    public static ArrayList<CoreTransactionSummary> parse (ArrayList<TransactionList.TransactionSummary> summaries)
    {
        // The TypeToken keeps the element type, which erasure would lose, so Gson builds
        // CoreTransactionSummary objects and not maps.
        return gson.fromJson (gson.toJsonTree (summaries), new TypeToken<ArrayList<CoreTransactionSummary>> () {}.getType ());
    }

    /**
     * Fills a terminal update with the taxes and tips to create, update and delete.
     */
    public static void parse (TerminalUpdate update, CoreTerminalUpdate request)
    {
        update.setSettingCreate (split (request.getSettingCreate ()));
        update.setSettingUpdate (split (request.getSettingUpdate ()));
        update.setSettingDelete (split (request.getSettingDelete ()));
    }

    private static <T> T convert (Object from, Class<T> to)
    {
        // Round trip through a JSON tree: fields are matched by JSON name, and any the target
        // lacks are dropped.
        return gson.fromJson (gson.toJsonTree (from), to);
    }

    private static TerminalUpdate.Settings split (ArrayList<CoreSetting> settings)
    {
        if (settings == null)
        {
            return null;
        }
        TerminalUpdate.Settings split = new TerminalUpdate.Settings ();
        // Settings that are neither a tax nor a tip are skipped.
        for (CoreSetting setting : settings)
        {
            if (setting instanceof CoreTax)
            {
                split.getTaxes ().add ((CoreTax) setting);
            }
            else if (setting instanceof CoreTip)
            {
                split.getTips ().add ((CoreTip) setting);
            }
        }
        return split;
    }

    private static void sign (ProtectedMethod method, CoreTerminal terminal)
    {
        Account account = new Account ();
        account.setTerminalId (terminal.getTerminalId ());
        account.setTerminalType (terminal.getTerminalType ());
        method.setAccount (account);
        // The secret is kept only to compute the hash; the field is transient, so Gson never
        // writes it.
        method.setSecret (terminal.getSecret ());
    }

    private static CardDetails card (String holder, String number, String cvv, String expiry, String type) throws ValidationException
    {
        CardDetails card = new CardDetails ();
        card.setCardHolderName (holder);
        // Holder, CVV and type may be null. Number and expiry are checked in that order, so a card
        // missing both reports the card number.
        card.setCardNumber (required (number, "Card number"));
        card.setCvv (cvv);
        card.setExpiryDate (required (expiry, "Expiry date"));
        card.setCardType (type);
        return card;
    }

    private static String required (String value, String name) throws ValidationException
    {
        // A whitespace-only value counts as missing, but the value is returned untrimmed; e.g. the
        // name Order id gives the message Order id is required.
        if (value == null || value.trim ().isEmpty ())
        {
            throw new ValidationException (name + " is required.");
        }
        return value;
    }

    private static BigDecimal positive (BigDecimal amount) throws ValidationException
    {
        // Zero has signum 0, so 0.00 is refused as well.
        if (amount == null || amount.signum () <= 0)
        {
            throw new ValidationException ("Amount must be greater than zero.");
        }
        return amount;
    }

    /*
     * Reads hex TLV (BER tags, the tags of constructed ones flattened) into EMV tags.
     */
    private static Emv parseTlv (String hex) throws ValidationException
    {
        WNArray<EmvTag> tags = new WNArray<EmvTag> ();
        try
        {
            // Upper case makes lower-case hex parse the same way. A bad hex digit, or a length
            // that runs past the end, throws an unchecked exception, which is caught below.
            readTlv (hex.toUpperCase (), tags);
        }
        catch (RuntimeException e)
        {
            throw new ValidationException ("Invalid EMV data.");
        }
        Emv emv = new Emv ();
        emv.setEmvTags (tags);
        return emv;
    }

    private static void readTlv (String hex, WNArray<EmvTag> tags)
    {
        int i = 0;
        while (i < hex.length ())
        {
            int start = i;
            int first = Integer.parseInt (hex.substring (i, i += 2), 16);
            // a tag goes on while its next byte has bit 8 set
            boolean more = (first & 0x1F) == 0x1F;
            // Example 9F02: the low five bits of 0x9F are 11111, so another byte follows; 0x02
            // lacks bit 8, which ends the tag at 9F02, read as 40706.
            while (more)
            {
                more = (Integer.parseInt (hex.substring (i, i += 2), 16) & 0x80) != 0;
            }
            int tag = Integer.parseInt (hex.substring (start, i), 16);
            int length = Integer.parseInt (hex.substring (i, i += 2), 16);
            // Long form, e.g. 81 90: 0x81 & 0x7F gives 1 byte, read as 2 hex characters, so the
            // length is 0x90 = 144 bytes.
            if (length > 0x80)
            {
                int bytes = (length & 0x7F) * 2;
                length = Integer.parseInt (hex.substring (i, i += bytes), 16);
            }
            // The length counts bytes, so the value takes twice that many hex characters.
            String value = hex.substring (i, i += length * 2);
            // Bit 6 of the first tag byte marks a constructed tag such as 70. Its value is read as
            // nested TLV, and the 70 tag itself is not kept.
            if ((first & 0x20) != 0)
            {
                readTlv (value, tags);
            }
            else
            {
                EmvTag emvTag = new EmvTag ();
                emvTag.setDecimal (tag);
                emvTag.setValue (value);
                tags.add (emvTag);
            }
        }
    }

    /*
     * Writes EMV tags as hex TLV.
     */
    private static String toTlv (Emv emv)
    {
        StringBuilder tlv = new StringBuilder ();
        for (EmvTag tag : emv.getEmvTags ())
        {
            // The length in bytes is half the length of the hex value, e.g. 12 hex characters give
            // 06.
            int length = tag.getValue ().length () / 2;
            // The tag is written from its number as upper-case hex, e.g. 40706 becomes 9F02. A
            // length over 127 gets the 81 prefix, e.g. 200 becomes 81C8.
            tlv.append (Integer.toHexString (tag.getDecimal ()).toUpperCase ())
               .append (length > 127 ? "81" : "").append (String.format ("%02X", length)).append (tag.getValue ());
        }
        return tlv.toString ();
    }
}
