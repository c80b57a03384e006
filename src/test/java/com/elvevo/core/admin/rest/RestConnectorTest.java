/*
 * Exercises RestConnector end to end against a PaymentGateway started once on a free local port
 * for the whole class, so every test shares its terminals, keys, tokens and recorded transactions.
 * The helpers build terminals pointed at that gateway. withCurrency adds the currency read from
 * the terminal's settings, and signedIn also follows the login URL through the sign-in page's
 * redirect to get a token. Each request builder draws a fresh order id from a static counter,
 * because the gateway refuses an order id already approved on the same terminal. Failures are
 * checked through error(), which turns a CoreException into its CoreError and fails the test on
 * anything else.
 */
package com.elvevo.core.admin.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import com.elvevo.core.CoreTransactionFilter;
import com.elvevo.core.CoreTransactionSummary;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.CoreUpdate;
import com.elvevo.core.common.CoreException;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreTransactionState;
import com.elvevo.core.common.enums.TipType;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import gateway.PaymentGateway;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith (RobolectricTestRunner.class)
public class RestConnectorTest
{
    // The gateway loads both terminals from its terminals.json. The tests expect ID to be USD with
    // keyed sales, taxes and unreferenced refunds allowed, and ID2 to be EUR with none of those
    // flags set.
    private static final String ID = "2995001";
    private static final String SECRET = "GatewayStandInSecret1";
    private static final String ID2 = "2995002";
    private static final String SECRET2 = "GatewayStandInSecret2";

    // Shared by all tests. The gateway keeps every transaction in memory until stop, so a
    // transaction one test records can show up in another test's transaction list.
    private static PaymentGateway gateway;
    // Counter behind order(). It is static so ids stay unique across every test of the class: the
    // first call gives ORD1, the next ORD2.
    private static int orders;

    @BeforeClass
    public static void startGateway () throws Exception
    {
        // Port 0 lets the system pick a free port. Terminals take their URLs from getBaseUrl and
        // getAuthorizationUrl, so they follow whatever port was chosen.
        gateway = PaymentGateway.start (0);
    }

    @AfterClass
    public static void stopGateway ()
    {
        gateway.stop ();
    }

    // Sends one keyed sale with a tax and a tip and one chip sale, then checks the totals the
    // responses report and that only the chip sale gets EMV data back.
    @Test
    public void sendSaleOfKeyedAndChipCards () throws Exception
    {
        CoreTerminal t = withCurrency (ID, SECRET);
        CoreSaleKeyed sale = keyed ("10.00");
        CoreTax tax = new CoreTax ();
        tax.setName ("VAT");
        tax.setPercentage (new BigDecimal ("8.25"));
        sale.addTax (tax);
        sale.addTipWithAmount (new BigDecimal ("1.50"));

        CoreSaleResponse response = RestConnector.sendSale (sale, t);

        assertTrue (response.isApproved ());
        // 10.00 + tip 1.50 + 8.25 % tax 0.825, rounded half even to 0.82
        assertEquals (new BigDecimal ("12.32"), response.getAmount ());
        // The response carries the order id the request was built with, an ORDn value from
        // order().
        assertEquals (sale.getOrderId (), response.getOrderId ());
        // A keyed sale sends no EMV data, so no EMV answer is expected.
        assertNull (response.getEmvResponse ());

        // a chip card: its TLV (5A and 9F02 inside the constructed E1) goes out, the issuer's 8A comes back
        CoreSale chip = new CoreSale (new BigDecimal ("4.00"), order ());
        chip.setEmvData ("E1135A0841111111111111119F0206000000000400");
        CoreSaleResponse chipResponse = RestConnector.sendSale (chip, t);
        assertTrue (chipResponse.isApproved ());
        // The gateway answers an approved EMV sale with tag 8A valued 3030 and a declined one with
        // 3531. An amount of 4.00 does not end in .51, so approval is expected.
        assertEquals ("8A023030", chipResponse.getEmvResponse ());
        // Every recorded transaction takes the next UR number from the gateway's sequence, so two
        // sales never share a unique ref.
        assertNotEquals (response.getUniqueRef (), chipResponse.getUniqueRef ());
    }

    // Refunds need a token, hence signedIn. The test refunds part of a sale by its unique ref,
    // then makes an unreferenced refund against a keyed card.
    @Test
    public void requestReferencedAndUnreferencedRefunds () throws Exception
    {
        CoreTerminal t = signedIn (ID, SECRET);
        CoreSaleResponse sale = RestConnector.sendSale (keyed ("20.00"), t);
        CoreRefund refund = new CoreRefund (new BigDecimal ("5.00"));
        refund.setUniqueRef (sale.getUniqueRef ());
        refund.setReason ("damaged");

        // Refunds 5.00 of the 20.00 sale. The gateway allows up to the sale amount less what is
        // already refunded, so 15.00 remains refundable after this.
        CoreRefundResponse referenced = RestConnector.requestReferencedRefund (refund, t);

        assertTrue (referenced.isApproved ());
        assertEquals (new BigDecimal ("5.00"), referenced.getAmount ());
        // The refund is recorded under the sale's order id, not a new one.
        assertEquals (sale.getOrderId (), referenced.getOrderId ());

        CoreUnreferencedRefund unreferencedRefund = unreferenced ("7.00", "4111111111111111");
        // Allowed only because ID's configuration enables unreferenced refunds. The same call on
        // ID2 is expected to fail in processExceptionMapsErrorBodiesAndExceptions.
        CoreRefundResponse unreferenced = RestConnector.requestUnreferencedRefund (unreferencedRefund, t);
        assertTrue (unreferenced.isApproved ());
        assertEquals (unreferencedRefund.getOrderId (), unreferenced.getOrderId ());
    }

    // A reversal undoes the whole sale: the amount comes back as the sale's 9.00, under a unique
    // ref of its own.
    @Test
    public void requestReversal () throws Exception
    {
        CoreTerminal t = withCurrency (ID, SECRET);
        CoreSaleResponse sale = RestConnector.sendSale (keyed ("9.00"), t);

        CoreResponse reversal = RestConnector.requestReversal (new CoreReversal (sale.getUniqueRef ()), t);

        assertTrue (reversal.isApproved ());
        assertEquals (new BigDecimal ("9.00"), reversal.getAmount ());
        assertNotEquals (sale.getUniqueRef (), reversal.getUniqueRef ());
    }

    // Checks that the login URL carries a SHA-512 digest the test can rebuild from the URL's own
    // query values plus the secret, without the secret itself appearing. It also checks that
    // following the URL yields a token that has not yet expired.
    @Test
    public void loginUrlIsSignedAndSignInRedirectsWithToken () throws Exception
    {
        String url = RestConnector.login ("app://signed", terminal (ID, SECRET));

        // The terminal id and the request key must be the first two parameters, in that order.
        assertTrue (url.startsWith (gateway.getAuthorizationUrl () + "?terminalId=" + ID + "&authenticationRequestKey="));
        Map<String, String> q = query (url);
        assertEquals ("SHA_512", q.get ("messageDigestAlgorithm"));
        // query() URL-decodes each value, so the digest is compared over decoded strings. The
        // leading ':' is part of the signed text.
        assertEquals (sha512 (":" + ID + ":" + q.get ("authenticationRequestKey") + ":app://signed:" + q.get ("dateTime") + ":" + SECRET),
                      q.get ("digest"));
        assertFalse (url.contains (SECRET));

        // The gateway removes the request key once it is used, so this URL signs in only once.
        Map<String, String> back = signIn (url);
        assertTrue (back.get ("authenticationToken").length () > 0);
        Date validUntil = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).parse (back.get ("validUntil"));
        // The gateway sets validUntil eight hours after the sign-in.
        assertTrue (validUntil.after (new Date ()));
    }

    // Settings need neither a token nor a currency, so plain terminal() objects are enough here.
    @Test
    public void requestSettingsFillsMissingFlagsWithDefaults () throws Exception
    {
        CoreSettings settings = RestConnector.requestSettings (terminal (ID, SECRET));

        assertEquals ("USD", settings.getCurrency ());
        assertTrue (settings.isAllowKeyed () && settings.isAllowTax () && settings.isAllowUnreferenced ());
        assertTrue (settings.getTaxes ().stream ().anyMatch (tax -> "Sales tax".equals (tax.getName ())));
        assertEquals (TipType.PERCENTAGE, settings.getTips ().get (0).getTipType ());

        // the second terminal's configuration has no flags: MSR fallback defaults to allowed, the others to not allowed
        CoreSettings defaults = RestConnector.requestSettings (terminal (ID2, SECRET2));
        assertEquals ("EUR", defaults.getCurrency ());
        assertTrue (defaults.isAllowMsrFallback ());
        assertFalse (defaults.isAllowKeyed () || defaults.isAllowTax () || defaults.isAllowUnreferenced ());
    }

    // Two ID2 sales made today are paged one per page: page 1 holds the newer sale and page 2 the
    // older. This holds only while they are ID2's two newest open transactions of the day, so no
    // other test may record a newer one on ID2.
    @Test
    public void requestTransactionListPagesNewestFirst () throws Exception
    {
        CoreTerminal t = signedIn (ID2, SECRET2);
        CoreSaleResponse first = RestConnector.sendSale (keyed ("3.00"), t);
        CoreSaleResponse second = RestConnector.sendSale (keyed ("4.00"), t);
        // Start and end are both today's midnight. The gateway adds a day to the end date, so the
        // range spans the whole of today.
        String today = new SimpleDateFormat ("dd-MM-yyyy:00:00:00:000", Locale.ENGLISH).format (new Date ());
        CoreTransactionFilter filter = new CoreTransactionFilter ();
        filter.setResultsPerPage (1);
        // The gateway marks a transaction OPEN only on the day it was made.
        filter.setState (CoreTransactionState.OPEN);
        filter.setStartDate (today);
        filter.setEndDate (today);

        ArrayList<CoreTransactionSummary> page1 = RestConnector.requestTransactionList (filter, 1, t);
        ArrayList<CoreTransactionSummary> page2 = RestConnector.requestTransactionList (filter, 2, t);

        assertEquals (second.getUniqueRef (), page1.get (0).getUniqueRef ());
        assertEquals (1, page2.size ());
        assertEquals (first.getUniqueRef (), page2.get (0).getUniqueRef ());
        assertEquals ("SALE", page2.get (0).getTransactionType ());
        assertEquals (new BigDecimal ("3.00"), page2.get (0).getAmount ());
        assertEquals (CoreTransactionState.OPEN, page2.get (0).getState ());

        // Today's transactions are OPEN, never CLOSED, so the same range filtered by CLOSED is
        // expected to be empty.
        filter.setState (CoreTransactionState.CLOSED);
        assertTrue (RestConnector.requestTransactionList (filter, 1, t).isEmpty ());
    }

    // Creates a City tax, changes its percentage through its uid, then deletes it, reading the
    // settings back after each step. Deleting it at the end leaves the shared terminal ID with no
    // City tax for later tests.
    @Test
    public void updateTerminalCreatesUpdatesAndDeletesTaxes () throws Exception
    {
        CoreTerminal t = signedIn (ID, SECRET);
        // No uid is given because the gateway assigns a fresh uid to each created setting, so
        // cityTax must read it back.
        CoreTax tax = tax (null, "City tax", "2");
        CoreTerminalUpdate create = new CoreTerminalUpdate ();
        create.setSettingCreate (new ArrayList<CoreSetting> (Arrays.asList (tax)));

        assertTrue (RestConnector.updateTerminal (create, t));

        CoreTax created = cityTax (t);
        CoreTerminalUpdate update = new CoreTerminalUpdate ();
        update.setSettingUpdate (new ArrayList<CoreSetting> (Arrays.asList (tax (created.getUid (), "City tax", "3"))));
        assertTrue (RestConnector.updateTerminal (update, t));
        // BigDecimal.equals compares scale too, so the stored value must come back as 3, not 3.00.
        assertEquals (new BigDecimal ("3"), cityTax (t).getPercentage ());

        CoreTerminalUpdate delete = new CoreTerminalUpdate ();
        // Deletion goes by uid alone, so the name and percentage stay null.
        delete.setSettingDelete (new ArrayList<CoreSetting> (Arrays.asList (tax (created.getUid (), null, null))));
        assertTrue (RestConnector.updateTerminal (delete, t));
        assertNull (cityTax (t));
    }

    // Updates the keyed sale just made with a customer email and an issuer script result, passed
    // as a map of scriptResult, decimal and description.
    @Test
    public void updateTransactionSendsCustomerAndScriptResult () throws Exception
    {
        CoreTerminal t = withCurrency (ID, SECRET);
        CoreSaleResponse sale = RestConnector.sendSale (keyed ("6.00"), t);
        HashMap<String, Object> values = new HashMap<String, Object> ();
        values.put ("scriptResult", "2000000000");
        values.put ("decimal", 0x9F5B);
        values.put ("description", "Issuer script results");

        // the gateway refuses issuer script results without tags
        assertTrue (RestConnector.updateTransaction (new CoreUpdate (sale.getUniqueRef (), "a@b.example", ""), t, values));
    }

    // Walks through the error paths in turn. Each uses a fresh request with its own order id,
    // except again, which reuses keyedSale's order id on purpose.
    @Test
    public void processExceptionMapsErrorBodiesAndExceptions () throws Exception
    {
        CoreTerminal t = signedIn (ID, SECRET);
        CoreSaleKeyed keyedSale = keyed ("30.00");
        CoreSaleResponse sale = RestConnector.sendSale (keyedSale, t);
        // One cent more than the 30.00 that can still be refunded.
        CoreRefund tooMuch = new CoreRefund (new BigDecimal ("30.01"));
        tooMuch.setUniqueRef (sale.getUniqueRef ());
        assertEquals (CoreError.INVALID_REFUND_AMOUNT, error (() -> RestConnector.requestReferencedRefund (tooMuch, t)));
        CoreRefund unknown = new CoreRefund (BigDecimal.ONE);
        unknown.setUniqueRef ("none");
        assertEquals (CoreError.CANT_REFUND_TRANSACTION, error (() -> RestConnector.requestReferencedRefund (unknown, t)));
        // Same order id as the approved keyedSale above, so the gateway refuses the order as
        // already processed.
        CoreSaleKeyed again = new CoreSaleKeyed (BigDecimal.TEN, keyedSale.getOrderId ());
        again.setCardNumber ("4111111111111111");
        again.setExpiryDate ("1230");
        assertEquals (CoreError.ERROR_ORDER_ALREADY_PROCESSED, error (() -> RestConnector.sendSale (again, t)));
        CoreSaleKeyed zeroTip = keyed ("5.00");
        // A zero tip here, and a zero percent tax below, both give an amount of 0, which the
        // gateway rejects as not greater than 0.
        zeroTip.addTipWithAmount (new BigDecimal ("0.00"));
        assertEquals (CoreError.TIP_AMOUNT_MUST_BE_GREATER_THAN_ZERO, error (() -> RestConnector.sendSale (zeroTip, t)));
        CoreSaleKeyed zeroTax = keyed ("5.00");
        zeroTax.addTax (tax (null, "None", "0"));
        assertEquals (CoreError.TAX_AMOUNT_MUST_BE_GREATER_THAN_ZERO, error (() -> RestConnector.sendSale (zeroTax, t)));
        // No transaction has the unique ref none, so the reversal is refused.
        assertEquals (CoreError.ERROR_TRANSACTION, error (() -> RestConnector.requestReversal (new CoreReversal ("none"), t)));
        // t's currency came from ID's settings. GBP differs from it, and so does null in the next
        // step.
        t.setCurrency ("GBP");
        assertEquals (CoreError.ERROR_CURRENCY_NOT_SUPPORTED, error (() -> RestConnector.sendSale (keyed ("5.00"), t)));
        t.setCurrency (null);
        assertEquals (CoreError.ERROR_CURRENCY_NOT_SUPPORTED, error (() -> RestConnector.sendSale (keyed ("5.00"), t)));

        CoreTerminal t2 = signedIn (ID2, SECRET2);
        // ID2's configuration has no unreferenced flag, so the gateway refuses before it looks at
        // the card.
        assertEquals (CoreError.UNREFERENCED_REFUND_SHOULD_BE_ENABLED,
                      error (() -> RestConnector.requestUnreferencedRefund (unreferenced ("1.00", "4111111111111111"), t2)));
        // no token: refused before sending; a token of another terminal: refused by the gateway
        t2.setToken (null);
        assertEquals (CoreError.ERROR_AUTHENTICATION_TOKEN, error (() -> RestConnector.requestTransactionList (new CoreTransactionFilter (), 1, t2)));
        // A token signed in for ID is valid, but the gateway checks that the token's terminal
        // matches the request's terminal.
        t2.setToken (signIn (RestConnector.login ("app://signed", terminal (ID, SECRET))).get ("authenticationToken"));
        assertEquals (CoreError.ERROR_AUTHENTICATION_TOKEN, error (() -> RestConnector.requestTransactionList (new CoreTransactionFilter (), 1, t2)));

        // bad terminal or secret: a code, read as terminal or secret in settings only
        assertEquals (CoreError.INCORRECT_SETTINGS_TERMINAL, error (() -> RestConnector.requestSettings (terminal ("404", SECRET))));
        assertEquals (CoreError.INCORRECT_SETTINGS_TERMINAL, error (() -> RestConnector.login ("app://signed", terminal ("404", SECRET))));
        assertEquals (CoreError.INCORRECT_SETTINGS_SECRET, error (() -> RestConnector.requestSettings (terminal (ID, "wrong"))));
        // The currency is fetched while the secret is still right, and only then is the secret
        // changed, so the sale fails on its hash rather than on currency.
        CoreTerminal wrongSecret = withCurrency (ID, SECRET);
        wrongSecret.setSecret ("wrong");
        assertEquals (CoreError.ERROR_SERVER, error (() -> RestConnector.sendSale (keyed ("5.00"), wrongSecret)));

        // no server: no error body, read as a connection error in settings only
        CoreTerminal nowhere = withCurrency (ID, SECRET);
        // Binds a free port and closes it as soon as the try block ends, so nothing listens there
        // when the requests are sent.
        try (ServerSocket socket = new ServerSocket (0))
        {
            nowhere.setTerminalUrl ("http://127.0.0.1:" + socket.getLocalPort () + "/");
        }
        assertEquals (CoreError.ERROR_CONNECTION, error (() -> RestConnector.requestSettings (nowhere)));
        assertEquals (CoreError.ERROR_SERVER, error (() -> RestConnector.sendSale (keyed ("5.00"), nowhere)));
        // a server that takes the call and never answers: a timeout, after the 30 seconds the connector waits
        try (ServerSocket silent = new ServerSocket (0))
        {
            // Unlike the socket above, this one stays open during the call: the system accepts the
            // connection into its backlog, but nothing ever reads or answers.
            nowhere.setTerminalUrl ("http://127.0.0.1:" + silent.getLocalPort () + "/");
            assertEquals (CoreError.ERROR_TIMEOUT, error (() -> RestConnector.sendSale (keyed ("5.00"), nowhere)));
        }
    }

    // Each case is expected to end in VALIDATION_ERROR: an empty card number, no expiry date, a
    // zero amount, a sale with neither card nor EMV data, a TLV string whose 5A length is longer
    // than the data given, a refund without a unique ref, an unreferenced refund without an order
    // id, and a reversal without a unique ref.
    @Test
    public void parserRejectsRequestsThatCantBeSent () throws Exception
    {
        CoreTerminal t = withCurrency (ID, SECRET);
        CoreSaleKeyed noNumber = keyed ("5.00");
        noNumber.setCardNumber ("");
        CoreSaleKeyed noExpiry = keyed ("5.00");
        noExpiry.setExpiryDate (null);
        CoreSale noCard = new CoreSale (new BigDecimal ("5.00"), order ());
        CoreSale badTlv = new CoreSale (new BigDecimal ("5.00"), order ());
        badTlv.setEmvData ("5A0841111111");
        CoreRefund noReference = new CoreRefund (BigDecimal.ONE);
        CoreUnreferencedRefund noOrder = new CoreUnreferencedRefund (BigDecimal.ONE, null);
        noOrder.setCardNumber ("4111111111111111");
        noOrder.setExpiryDate ("1230");

        for (Callable<?> call : Arrays.<Callable<?>> asList (
                () -> RestConnector.sendSale (noNumber, t),
                () -> RestConnector.sendSale (noExpiry, t),
                () -> RestConnector.sendSale (keyed ("0.00"), t),
                () -> RestConnector.sendSale (noCard, t),
                () -> RestConnector.sendSale (badTlv, t),
                () -> RestConnector.requestReferencedRefund (noReference, t),
                () -> RestConnector.requestUnreferencedRefund (noOrder, t),
                () -> RestConnector.requestReversal (new CoreReversal (null), t)))
        {
            // error() also fails if a call returns without throwing a CoreException, so every
            // listed call must throw.
            assertEquals (CoreError.VALIDATION_ERROR, error (call));
        }
    }

    // The connector is expected to overwrite the card number and CVV of the request object itself
    // once the request is sent.
    @Test
    public void cardNumberIsMaskedAfterTheRequest () throws Exception
    {
        CoreTerminal t = signedIn (ID, SECRET);
        CoreSaleKeyed sale = keyed ("8.00");

        assertTrue (RestConnector.sendSale (sale, t).isApproved ());

        // For 16 digits the first four and last four stay, and the eight between become stars.
        assertEquals ("4111********1111", sale.getCardNumber ());
        assertEquals ("***", sale.getCardCvv ());

        // the mask is 16 long: of a 13-digit number it keeps the first four and the 13th
        CoreUnreferencedRefund refund = unreferenced ("2.00", "4222222222222");
        assertTrue (RestConnector.requestUnreferencedRefund (refund, t).isApproved ());
        assertEquals ("4222********2", refund.getCardNumber ());
    }

    // A terminal pointed at the shared gateway with no currency and no token, which is enough for
    // settings and login, since they need neither.
    private static CoreTerminal terminal (String id, String secret)
    {
        CoreTerminal t = new CoreTerminal ();
        t.setTerminalUrl (gateway.getBaseUrl ());
        t.setAuthorizationUrl (gateway.getAuthorizationUrl ());
        t.setTerminalId (id);
        t.setSecret (secret);
        t.setTerminalType ("ANDROID");
        return t;
    }

    private static CoreTerminal withCurrency (String id, String secret) throws Exception
    {
        CoreTerminal t = terminal (id, secret);
        // The gateway checks sales and refunds against the terminal's configured currency, so the
        // currency is taken from the settings.
        t.setCurrency (RestConnector.requestSettings (t).getCurrency ());
        return t;
    }

    /*
     * Signs in as the app does: the login URL, the sign-in page, the token of its redirect.
     */
    private static CoreTerminal signedIn (String id, String secret) throws Exception
    {
        CoreTerminal t = withCurrency (id, secret);
        t.setToken (signIn (RestConnector.login ("app://signed", t)).get ("authenticationToken"));
        return t;
    }

    private static Map<String, String> signIn (String url) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL (url).openConnection ();
        // Redirects are left unfollowed so that getResponseCode returns the 302 itself and its
        // Location header can be read.
        connection.setInstanceFollowRedirects (false);
        assertEquals (302, connection.getResponseCode ());
        String location = connection.getHeaderField ("Location");
        assertTrue (location.startsWith ("app://signed?"));
        return query (location);
    }

    private static Map<String, String> query (String url) throws Exception
    {
        Map<String, String> query = new HashMap<String, String> ();
        // Everything after the first '?' is split on '&', and each pair must contain '=' or
        // substring throws. A URL without '?' is parsed whole, since indexOf gives -1 and the
        // substring starts at 0.
        for (String pair : url.substring (url.indexOf ('?') + 1).split ("&"))
        {
            query.put (pair.substring (0, pair.indexOf ('=')), URLDecoder.decode (pair.substring (pair.indexOf ('=') + 1), "UTF-8"));
        }
        return query;
    }

    private static String sha512 (String text) throws Exception
    {
        StringBuilder sb = new StringBuilder ();
        for (byte b : MessageDigest.getInstance ("SHA-512").digest (text.getBytes ("UTF-8")))
        {
            // Writes two lower-case hex digits per byte, 128 characters in all, the same form the
            // gateway builds its digest in.
            sb.append (String.format ("%02x", b));
        }
        return sb.toString ();
    }

    // Runs call and returns the CoreError of the CoreException it throws. Any other exception
    // fails the test as an AssertionError that carries it as the cause.
    private static CoreError error (Callable<?> call)
    {
        try
        {
            call.call ();
        }
        catch (CoreException e)
        {
            return e.getError ();
        }
        catch (Exception e)
        {
            throw new AssertionError (e);
        }
        // fail always throws, so null is never returned.
        fail ("no CoreException");
        return null;
    }

    private static String order ()
    {
        // Pre-increment, so the first id is ORD1.
        return "ORD" + (++orders);
    }

    // Builds a complete keyed sale with a 16-digit card, a CVV and an expiry under a fresh order
    // id; the tests blank out one field to provoke errors.
    private static CoreSaleKeyed keyed (String amount)
    {
        CoreSaleKeyed sale = new CoreSaleKeyed (new BigDecimal (amount), order ());
        sale.setCardHolderName ("A Cardholder");
        sale.setCardNumber ("4111111111111111");
        sale.setCardCvv ("123");
        sale.setCardType ("VISA");
        sale.setExpiryDate ("1230");
        return sale;
    }

    private static CoreUnreferencedRefund unreferenced (String amount, String cardNumber)
    {
        // Takes the card number from the caller so the masking test can use a 13-digit one.
        CoreUnreferencedRefund refund = new CoreUnreferencedRefund (new BigDecimal (amount), order ());
        refund.setCardNumber (cardNumber);
        refund.setExpiryDate ("1230");
        refund.setCardCvv ("123");
        refund.setReason ("goodwill");
        return refund;
    }

    private static CoreTax tax (String uid, String name, String percentage)
    {
        CoreTax tax = new CoreTax ();
        tax.setUid (uid);
        tax.setName (name);
        // A null percentage stays null, because a delete request carries only the uid.
        tax.setPercentage (percentage == null ? null : new BigDecimal (percentage));
        return tax;
    }

    // Reads the settings afresh on each call and returns the first tax named City tax, or null
    // when none is left.
    private static CoreTax cityTax (CoreTerminal t) throws Exception
    {
        List<CoreTax> taxes = RestConnector.requestSettings (t).getTaxes ();
        return taxes.stream ().filter (tax -> "City tax".equals (tax.getName ())).findFirst ().orElse (null);
    }
}
