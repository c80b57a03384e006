/*
 * Sends sale, refund, reversal, login, settings, reporting and update requests to a terminal's
 * REST server, and turns the replies or failures into core types. Each public method builds a wire
 * object, either by hand or through ParserUtil, and sends it through doPost or doGet. Those calls
 * hash the body, attach a token only for certain paths, run the HTTP exchange in doHttpRequest and
 * reject error-shaped JSON. Gson then parses the raw reply into the expected type. Six of the nine
 * public methods run validateTerminal before their try block. Every exception inside a try block
 * goes to processException, which always throws a CoreException carrying a CoreError.
 */
package com.elvevo.core.admin.rest;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.elvevo.core.CoreRefund;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreReversal;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleKeyed;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreTerminal;
import com.elvevo.core.CoreTerminalUpdate;
import com.elvevo.core.CoreTransactionFilter;
import com.elvevo.core.CoreTransactionSummary;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.CoreUpdate;
import com.elvevo.core.admin.AdminLogger;
import com.elvevo.core.common.CoreException;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreTransactionState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 *
 * All the communication with the server is done through a RESTful API. This Class contains the logic needed to connect to the servers in order to do the Http requests.
 *
 */
public class RestConnector
{

    /**
     * One shared instance serializes every request object and parses every reply, including the
     * error JSON built here in doHttpRequest and checkRequiredToken.
     */
    private static Gson gson = new Gson();

    /**
     * 
     * Sends a Sale Request
     *
     * @param request
     * @param coreTerminal
     * @return
     * @throws CoreException
     */
    public static CoreSaleResponse sendSale (CoreSale request, CoreTerminal coreTerminal) throws CoreException
    {

        // Validation runs before the try block, so its CoreException reaches the caller directly
        // and skips processException. A null terminal, or a missing currency, secret, id or type,
        // fails before any network call.
        validateTerminal (coreTerminal);

        CoreSaleResponse saleResponse = null;

        try
        {
            
            Sale sale = ParserUtil.parse (request, coreTerminal);

            // doTransaction posts to payment/sale. An error-shaped reply throws inside doPost, so
            // control never reaches the masking below.
            TransactionResponse transactionResponse = doTransaction (coreTerminal, sale);
            
            // Masking runs only after the sale has been posted, so the server received the full
            // number. It rewrites the caller's own request object: 4111111111111111 becomes
            // 4111********1111 and the CVV becomes ***.
            if (request instanceof CoreSaleKeyed)
            {
                ((CoreSaleKeyed) request).setCardNumber (maskCardNumber(((CoreSaleKeyed) request).getCardNumber(),"####********####"));
                ((CoreSaleKeyed) request).setCardCvv("***");
            }
            

            // The response is built from the wire Sale and the reply, not from the masked request.
            saleResponse = (CoreSaleResponse) ParserUtil.parse (sale, transactionResponse);
        }
        catch (Exception e)
        {
            // processException always throws, so a failure never returns. The initial null comes
            // back only if the parse itself yields null.
            processException (e, false);
        }

        return saleResponse;

    }

    /**
     * 
     * Requests an Unreferenced Refund. 
     *
     * @param refundData
     * @param coreTerminal
     * @return
     * @throws CoreException
     */
    public static CoreRefundResponse requestUnreferencedRefund (CoreUnreferencedRefund refundData, CoreTerminal coreTerminal) throws CoreException
    {

        validateTerminal (coreTerminal);

        CoreRefundResponse refundResponse = null;

        try
        {
            Refund refund = ParserUtil.parse (refundData, coreTerminal);

            // payment/refund is one of the paths that need a token. Without a non-empty terminal
            // token, checkRequiredToken throws before any connection is opened, and this surfaces
            // as ERROR_AUTHENTICATION_TOKEN.
            TransactionResponse transactionResponse = doRefund (coreTerminal, refund);

            // Masking happens only when the refund carries an unreferenced method and the caller
            // supplied a number. The masked value is taken from the refund's card details and
            // written back into refundData.
            if(refund.getRefundMethod().getUnreferenced() != null && refundData.getCardNumber() != null  )
            {
                refundData.setCardNumber(maskCardNumber(refund.getRefundMethod().getUnreferenced().getCardDetails().getCardNumber(),"####********####" ));
            }

            refundResponse = (CoreRefundResponse) ParserUtil.parse (refund, transactionResponse);
        }
        catch (Exception e)
        {
            processException (e, false);
        }

        return refundResponse;

    }

    /**
     * 
     * Requests a Referenced Refund
     *
     * @param request
     * @param coreTerminal
     * @return
     * @throws CoreException
     */
    public static CoreRefundResponse requestReferencedRefund (CoreRefund request, CoreTerminal coreTerminal) throws CoreException
    {

        validateTerminal (coreTerminal);

        CoreRefundResponse refundResponse = null;

        try
        {
            Refund refund = ParserUtil.parse (request, coreTerminal);

            // Same path as the unreferenced refund, including the token requirement of
            // payment/refund, but with no card data to mask.
            TransactionResponse transactionResponse = doRefund (coreTerminal, refund);

            refundResponse = (CoreRefundResponse) ParserUtil.parse (refund, transactionResponse);
        }
        catch (Exception e)
        {
            processException (e, false);
        }

        return refundResponse;
    }

    /**
     * 
     * Requests a Reversal Transaction
     *
     * @param reversalRequest
     * @param coreTerminal
     * @return
     * @throws CoreException
     */
    public static CoreResponse requestReversal (CoreReversal reversalRequest, CoreTerminal coreTerminal) throws CoreException
    {
        validateTerminal (coreTerminal);

        CoreResponse reversalResponse = null;

        try
        {
            Reversal reversal = ParserUtil.parse (reversalRequest, coreTerminal);

            // payment/reversal is not on the token list, so no authentication-token header is sent
            // even if the terminal has one.
            TransactionResponse transactionResponse = doReversal (coreTerminal, reversal);

            reversalResponse = ParserUtil.parse (reversal, transactionResponse);
        }
        catch (Exception e)
        {
            processException (e, false);
        }

        return reversalResponse;
    }

    /**
     * 
     * Performs the login operation. Requests an authentication key and builds the signed URL of the Authentication Site.
     * It returns the URL of the site required to continue.
     * 
     * @param scheme
     * @param coreTerminal
     * @return
     * @throws CoreException
     */
    public static String login (String scheme, CoreTerminal coreTerminal) throws CoreException
    {

        String authUrl = null;

        // The currency check is skipped, since login carries no amount.
        validateTerminal (coreTerminal, true);

        try
        {
            AuthenticationRequest authRequest = new AuthenticationRequest ();
            Account account = new Account ();

            account.setTerminalId (coreTerminal.getTerminalId ());
            account.setTerminalType (coreTerminal.getTerminalType ());
            authRequest.setAccount (account);

            authRequest.setSecret (coreTerminal.getSecret ());
            // Fetching the API key is a separate GET to security/temporaryKey/<terminalId>. Login
            // therefore makes two round trips before it builds the URL.
            authRequest.setApiKey (getAPIKey (coreTerminal));

            // The key comes from a POST to security/authenticationRequest. It is embedded in the
            // URL and in the digest.
            AuthenticationRequestKey authKey = getAuthKey (coreTerminal, authRequest);

            // appendParam adds ? before the first parameter, or & if the authorization URL already
            // contains a ?.
            StringBuilder authUrlBuilder = new StringBuilder (coreTerminal.getAuthorizationUrl ());

            StringBuilder digestBuilder = new StringBuilder ();

            // The pattern has no zone, so the time is formatted in the JVM's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

            // Each of these four values goes into the URL and, in this order, into the digest
            // text, giving :<terminalId>:<key>:<scheme>:<dateTime>. Reordering or adding a
            // parameter here changes the digest.
            appendParam (authUrlBuilder, digestBuilder, "terminalId", coreTerminal.getTerminalId ());
            appendParam (authUrlBuilder, digestBuilder, "authenticationRequestKey", authKey.getKey ());
            appendParam (authUrlBuilder, digestBuilder, "redirectionURL", scheme);
            appendParam (authUrlBuilder, digestBuilder, "dateTime", sdf.format (new Date ()));

            // The secret is appended to the digest text only and never appears in the URL.
            digestBuilder.append (":").append (authRequest.getSecret ());

            // These two parameters pass a null buffer, so they stay out of the digest they
            // describe.
            appendParam (authUrlBuilder, null, "messageDigestAlgorithm", "SHA_512");
            // Produces 128 lowercase hex characters: the SHA-512 of the UTF-8 digest text.
            appendParam (authUrlBuilder, null, "digest", calcHashDigest (digestBuilder.toString (), "SHA-512"));

            authUrl = authUrlBuilder.toString ();

        }
        catch (Exception e)
        {
            processException (e, false);
        }

        return authUrl;

    }

    /**
     * 
     * Performs a Request Terminal Configuration Action and returns the CoreSettings object.
     *
     * @param coreTerminal
     * @return
     * @throws CoreException
     */
    public static CoreSettings requestSettings (CoreTerminal coreTerminal) throws CoreException
    {

        // No currency is needed to read the configuration.
        validateTerminal (coreTerminal, true);

        CoreSettings coreTerminalSettings = null;

        try
        {
            ConfigurationRequest request = new ConfigurationRequest ();
            Account account = new Account ();
            account.setTerminalId (coreTerminal.getTerminalId ());
            account.setTerminalType (coreTerminal.getTerminalType ());
            request.setAccount (account);
            request.setSecret (coreTerminal.getSecret ());

            // getSettings first fetches a fresh API key, then posts to settings/get, which sends
            // no token.
            TerminalConfiguration config = getSettings (coreTerminal, request);

            // A null configuration leaves the result null, with no defaults applied.
            if (config != null)
            {
                // Unset flags get defaults before conversion: MSR fallback is allowed, while keyed
                // entry, tax and unreferenced refunds are disallowed.
                if (config.isAllowMsrFallback () == null)
                {
                    config.setAllowMsrFallback (true);
                }

                if (config.isAllowKeyed () == null)
                {
                    config.setAllowKeyed (false);
                }

                if (config.isAllowTax () == null)
                {
                    config.setAllowTax (false);
                }

                if (config.isAllowUnreferenced () == null)
                {
                    config.setAllowUnreferenced (false);
                }

                coreTerminalSettings = ParserUtil.parse (config);
            }
        }
        catch (Exception e)
        {
            // Passing true makes server errors map to terminal, secret or settings errors instead
            // of transaction errors.
            processException (e, true);
        }
        return coreTerminalSettings;
    }

    /**
     * 
     * Performs a Request a List of transactions using a CoreTransactionFilter
     *
     * @param filter
     * @param page
     * @param coreTerminal
     * @return
     * @throws CoreException
     */
    public static ArrayList<CoreTransactionSummary> requestTransactionList (CoreTransactionFilter filter, int page, CoreTerminal coreTerminal) throws CoreException
    {

        ArrayList<CoreTransactionSummary> coreTransactionList = null;

        try
        {
            // The terminal is checked here only for a non-null id, inside listTransactions.
            // reporting/list also needs a non-empty token.
            TransactionList transactionList = listTransactions (coreTerminal, filter, page);

            if (transactionList != null)
            {
                // A null list object leaves the result null.
                coreTransactionList = ParserUtil.parse (transactionList.getTransactionSummary ());
            }
        }

        catch (Exception e)
        {

            processException (e, false);
        }

        return coreTransactionList;
    }

    /**
     * 
     * Performs an Update operation on a Terminal 
     * 
     * @param coreTerminalUpdate
     * @param coreTerminal
     * @return
     * @throws CoreException
     */
    public static boolean updateTerminal (CoreTerminalUpdate coreTerminalUpdate, CoreTerminal coreTerminal) throws CoreException
    {

        boolean updateOk = false;

        try
        {
            TerminalUpdate tu = new TerminalUpdate ();

            // The parse's return value is discarded, so only what it writes into tu matters. The
            // account and secret below are set after it.
            ParserUtil.parse (tu, coreTerminalUpdate);

            Account account = new Account ();
            account.setTerminalType (coreTerminal.getTerminalType ());
            account.setTerminalId (coreTerminal.getTerminalId ());
            tu.setAccount (account);

            tu.setSecret (coreTerminal.getSecret ());

            // Posts to settings/update, which needs a non-empty token.
            TerminalUpdateResponse response = updateTerminal (coreTerminal, tu);

            // Error replies have already thrown in doPost, so any non-null parsed reply counts as
            // success.
            if (response != null)
            {
                updateOk = true;
            }

        }
        catch (Exception e)
        {
            processException (e, false);
        }

        return updateOk;

    }

    /**
     * 
     * Performs a UpdateTransaction operation on a CoreTerminal
     *
     * @param coreUpdate
     * @param coreTerminal
     * @param updateValues
     * @return
     * @throws CoreException
     */
    public static boolean updateTransaction (CoreUpdate coreUpdate, CoreTerminal coreTerminal, HashMap<String, Object> updateValues   ) throws CoreException
    {

        boolean updateResult = false;

        try
        {

            TransactionUpdate updateRequest = new TransactionUpdate ();

            Account account = new Account ();

            account.setTerminalId (coreTerminal.getTerminalId ());
            account.setTerminalType (coreTerminal.getTerminalType ());
            
            // The map must not be null. A null map, or a deviceId that is not a String, throws an
            // exception that processException maps to ERROR_UNKNOWN.
            if( updateValues.get("deviceId") != null)
            {
                account.setDeviceId ((String) updateValues.get("deviceId"));
            
            }

            updateRequest.setAccount (account);
            updateRequest.setUniqueRef (coreUpdate.getUniqueRef ());

            CustomerDetails customerDetails = new CustomerDetails ();

            // Email and mobile must be non-null, but an empty string just leaves that field unset.
            // The CustomerDetails object is attached even when both are empty.
            if (!coreUpdate.getEmail ().isEmpty ())
            {
                customerDetails.setEMail (coreUpdate.getEmail ());
            }
            if (!coreUpdate.getMobile ().isEmpty ())
            {
                customerDetails.setMobileNumber (coreUpdate.getMobile ());
            }

            updateRequest.setCustomerDetails (customerDetails);

            updateRequest.setSecret (coreTerminal.getSecret ());
            
            // The EMV block is added only when scriptResult is present. decimal and description
            // are read without null checks, and a decimal that is not an Integer ends as
            // ERROR_UNKNOWN.
            if(updateValues.get("scriptResult") != null )
            {
                
                Emv emv = new Emv();
                // The Emv object is attached before its tags are filled. This works because the
                // request holds the same object that is filled below.
                updateRequest.setIssuerScriptResults(emv);
                
                WNArray<EmvTag> emvTags =new WNArray<EmvTag>( );
                
                EmvTag tag = new EmvTag();
                tag.setDecimal((Integer)updateValues.get("decimal"));
                tag.setDescription((String)updateValues.get("description"));
                tag.setValue((String)updateValues.get("scriptResult"));
                emvTags.add(tag);
                
                emv.setEmvTags(emvTags);
            }

            // Nothing of the reply is read beyond doPost's error check.
            updateTransaction (coreTerminal, updateRequest);

            // Reached only when the post threw nothing.
            updateResult = true;

        }
        catch (Exception e)
        {

            processException (e, false);

        }

        return updateResult;
    }

    /*
     * 
     * Calculates a Digest string with a digestType and a hashString
     *
     * @param hashString
     * @param digestType
     * @return
     */
    private static String calcHashDigest (String hashString, String digestType)
    {
        StringBuilder sb = new StringBuilder ();
        try
        {
            // digestType must be a standard algorithm name such as SHA-512.
            MessageDigest md = MessageDigest.getInstance (digestType);
            md.update (hashString.getBytes ("UTF-8"));
            byte []mdbytes = md.digest ();
            for (int i = 0; i < mdbytes.length; i++ )
            {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
                // every byte yields exactly two. For example, byte 0x0a gives 266, which is 10a,
                // which becomes 0a.
                sb.append (Integer.toString ( (mdbytes [i] & 0xff) + 0x100, 16).substring (1));
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace ();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace ();
        }

        return sb.toString ();
    }

    /* 
     *  @return the API Key
     */
    private static String getAPIKey (CoreTerminal coreTerminal) throws Exception
    {
        // security/temporaryKey is not on the token list, so no token is sent.
        String jsonString = doGet (coreTerminal, "security/temporaryKey/" + coreTerminal.getTerminalId ());
        JsonObject keyJson = gson.fromJson (jsonString, JsonObject.class);
        // The reply must contain a key member. Otherwise get returns null and getAsString throws a
        // NullPointerException, which surfaces as ERROR_UNKNOWN.
        return keyJson.get ("key").getAsString ();
    }
    
    /* 
    * return Object of terminals Settings
    */
    private static TerminalConfiguration getSettings (CoreTerminal coreTerminal, ConfigurationRequest request) throws Exception
    {
        String jsonString;
        // The key is set before doPost, so it is present when calcHash runs and the body is
        // serialized.
        request.setApiKey (getAPIKey (coreTerminal));
        jsonString = doPost (request, coreTerminal, "settings/get");
        return gson.fromJson (jsonString, TerminalConfiguration.class);
    }

    /* 
     * returns a object filled with the transaction response data
     */
    private static TransactionResponse doTransaction (CoreTerminal coreTerminal, Sale sale) throws Exception
    {
        String jsonString;

        jsonString = doPost (sale, coreTerminal, "payment/sale");
        // doPost has already rejected error replies, so this parses only approved or accepted
        // outcomes.
        return gson.fromJson (jsonString, TransactionResponse.class);
    }

    /*
     * returns TerminalUpdateResponse after performing an updateTerminal using a TerminalUpdate object.
     *  
     */
    private static TerminalUpdateResponse updateTerminal (CoreTerminal coreTerminal, TerminalUpdate tu) throws Exception
    {
        String jsonString;
        jsonString = doPost (tu, coreTerminal, "settings/update");
        return gson.fromJson (jsonString, TerminalUpdateResponse.class);
    }

    /*
     * returns a AuthenticationRequestKey after performing a doPost request.
     */
    private static AuthenticationRequestKey getAuthKey (CoreTerminal coreTerminal, AuthenticationRequest authRequest) throws Exception
    {
        String jsonString;
        jsonString = doPost (authRequest, coreTerminal, "security/authenticationRequest");
        return gson.fromJson (jsonString, AuthenticationRequestKey.class);
    }

    /*
     * Posts a transaction update request.
     */
    private static void updateTransaction (CoreTerminal coreTerminal, TransactionUpdate updateRequest) throws Exception
    {
        // Only the error check matters here; the reply string is discarded.
        doPost (updateRequest, coreTerminal, "payment/updateTransaction");
    }

    /*
     * Perform a transaction Reversal based on a Reversal Object. Uses this object to fill a transaction response and return it.
     */
    private static TransactionResponse doReversal (CoreTerminal coreTerminal, Reversal reversal) throws Exception
    {
        String jsonString;

        jsonString = doPost (reversal, coreTerminal, "payment/reversal");
        return gson.fromJson (jsonString, TransactionResponse.class);
    }

    /*
     * Fetches a list of transactions based on the parameters on the transaction filter.
     */
    private static TransactionList listTransactions (CoreTerminal coreTerminal, CoreTransactionFilter filter, int page) throws Exception
    {

        // This raises the same error code and message as validateTerminal's id check.
        if (coreTerminal.getTerminalId () == null)
        {

            throw new CoreException (CoreError.SETTINGS_MISSING, "TerminalId can not be null.");
        }

        // A page size of 20 on page 1 gives ?count=20&page=1. Without a page size the result is
        // ?count&page=1, which leaves the count key with no value.
        String query = "?";

        if (filter.getResultsPerPage () != null)
        {

            query = query + "count=" + filter.getResultsPerPage () + "&" + "page=" + page;
        }
        else
        {

            query = query + "count" + "&" + "page=" + page;
        }
        // ALL sends both flags true, OPEN and CLOSED send one flag each, and any other state, null
        // included, sends both false.
        if (filter.getState () == CoreTransactionState.ALL)
        {

            query = query + "&open=true&closed=true";
        }
        else if (filter.getState () == CoreTransactionState.OPEN)
        {

            query = query + "&open=true&closed=false";
        }

        else if (filter.getState () == CoreTransactionState.CLOSED)
        {

            query = query + "&open=false&closed=true";
        }
        else
        {

            query = query + "&open=false&closed=false";
        }

        // A null or empty date still sends the bare key. So OPEN with no dates ends as
        // ...&open=true&closed=false&startdate&enddate.
        if (filter.getStartDate () != null && !filter.getStartDate ().equals (""))
        {
            query = query + "&startdate=" + filter.getStartDate ();
        }
        else
        {
            query = query + "&startdate";
        }

        if (filter.getEndDate () != null && !filter.getEndDate ().equals (""))
        {
            query = query + "&enddate=" + filter.getEndDate ();
        }
        else
        {
            query = query + "&enddate";
        }

        String jsonString;

        // The path begins with reporting/list/, which makes checkRequiredToken demand a token.
        jsonString = doGet (coreTerminal, "reporting/list/" + coreTerminal.getTerminalId () + query);
        return gson.fromJson (jsonString, TransactionList.class);
    }

    /*
     * returns the TransactionResponse after performing a refund to a specific UniqueReference 
     */
    private static TransactionResponse doRefund (CoreTerminal coreTerminal, Refund refund) throws Exception
    {
        String jsonString;

        jsonString = doPost (refund, coreTerminal, "payment/refund");
        return gson.fromJson (jsonString, TransactionResponse.class);
    }

    /*
     * Throws an AdminException when the server response represents an error, otherwise returns the Json Object.
     */
    private static JsonObject processJsonErrors (JsonObject jObject) throws Exception
    {
        // A message member always means an error, and it takes precedence over any code member.
        if (jObject.has ("message"))
        {
            throw new AdminException (jObject);
        }

        else if (jObject.has ("code"))
        {

            String code = jObject.get ("code").getAsString ();

            // Only codes A, D, R and C pass. Any other code, PST02 for example, throws and is
            // mapped by processException. JSON with neither member passes unchanged.
            if (!code.equals ("A") && !code.equals ("D") && !code.equals ("R") && !code.equals ("C"))
            {
                throw new AdminException (jObject);
            }
        }

        return jObject;
    }

    /*
     *  Method to execute a HTTP doGet request based on a CoreTerminal and a url
     *  
     */
    private static String doGet (CoreTerminal coreTerminal, String uri) throws Exception
    {

        // The path is appended with no separator added, so the terminal URL must end with its own
        // slash.
        String url = coreTerminal.getTerminalUrl () + uri;

        AdminLogger.getInstance ().log ("doGet from " + url);

        // A null body makes doHttpRequest send a GET.
        String response = doHttpRequest (null, url, checkRequiredToken (uri, coreTerminal.getToken ()));

        // The reply is parsed here only to check for errors. The raw string is returned so that
        // each caller can parse it into its own type.
        JsonObject jsonObj = gson.fromJson (response, JsonObject.class);
        processJsonErrors (jsonObj);

        return response;
    }

    /*
     * Method to execute the HTTP Post request based on a ProtectedMethod Object 
     * 
     */
    private static String doPost (ProtectedMethod object, CoreTerminal coreTerminal, String uri) throws Exception
    {
        String url = coreTerminal.getTerminalUrl () + uri;

        AdminLogger.getInstance ().log ("doPost to " + url);

        // calcHash must run before toJson so that its result is part of the serialized body.
        // Reversing these two lines would post the object without it.
        object.calcHash ();
        String jsonObjectString = gson.toJson (object);

        // checkRequiredToken either returns the token or nulls it, depending on the path.
        String response = doHttpRequest (jsonObjectString, url, checkRequiredToken (uri, coreTerminal.getToken ()));

        JsonObject jsonObj = gson.fromJson (response, JsonObject.class);
        processJsonErrors (jsonObj);

        return response;

    }

    /*
     * Creates an HTTP or  HTTPS request.
     * Depending on the data in jsonToSend, it generates a doGet or a doPost.
     * Returns Response Data.
     */
    private static String doHttpRequest (String jsonToSend, String url, String token) throws Exception
    {

        // the request body carries secrets and card data, so it is not logged
        AdminLogger.getInstance ().log ("Request to " + url);

        // A malformed URL throws a MalformedURLException, which is an IOException and is reported
        // as ERROR_NETWORK.
        URL httpUrl = new URL (url);

        HttpURLConnection urlConnection;

        // The prefix test is case-sensitive, and only https URLs get the TLSv1.2 socket factory.
        if (url.startsWith ("https"))
        {
            urlConnection = (HttpsURLConnection) httpUrl.openConnection ();
            // Initializing with three nulls uses the default key managers, trust managers and
            // random source.
            SSLContext sslcontext = SSLContext.getInstance ("TLSv1.2");
            sslcontext.init (null, null, null);
            ((HttpsURLConnection) urlConnection).setSSLSocketFactory (sslcontext.getSocketFactory ());

            AdminLogger.getInstance ().log ("Using HTTPS Connection");

        }
        else
        {
            urlConnection = (HttpURLConnection) httpUrl.openConnection ();

            AdminLogger.getInstance ().log ("Using HTTP Connection");
        }

        // A null token means the authentication-token header is left off entirely.
        if (token != null)
        {
            urlConnection.setRequestProperty ("authentication-token", token);
        }
        
        // Both the connect and read timeouts are 30 seconds. Hitting either raises the
        // SocketTimeoutException handled below.
        urlConnection.setConnectTimeout(30000);
        urlConnection.setReadTimeout(30000);

        // With output enabled, HttpURLConnection switches the request from GET to POST. Without a
        // body the request stays a GET.
        if (jsonToSend != null)
        {
            urlConnection.setDoInput (true);
            urlConnection.setDoOutput (true);
        }

        urlConnection.setRequestProperty ("Accept", "application/json");
        urlConnection.setRequestProperty ("Content-Type", "application/json");

        StringBuilder result = new StringBuilder ();

        try
        {
            if (jsonToSend != null)
            {
                // The body is written as UTF-8.
                DataOutputStream wr = new DataOutputStream (urlConnection.getOutputStream ());

                BufferedWriter writer =
                        new BufferedWriter (new OutputStreamWriter (wr, "UTF-8"));
                
                writer.write (jsonToSend);
                wr.flush ();
                // Closing the BufferedWriter pushes its buffered text through to the connection
                // before the reply is read.
                writer.close ();
                wr.close ();
            }

            // getInputStream throws an IOException for an error status, which sends control to the
            // error-stream branch.
            InputStream is = urlConnection.getInputStream ();
            BufferedReader rd = new BufferedReader (new InputStreamReader (is));
            String line;

            // Lines are joined with no separators.
            while ( (line = rd.readLine ()) != null)
            {
                result.append (line);
            }

            AdminLogger.getInstance ().log ("Response from " + url + " json is: " + result.toString ());

        }
        catch (SocketTimeoutException ste)
        {
            
            // The timeout is rethrown with the message "Socket Timeout", so processException
            // reports it as ERROR_TIMEOUT. This catch has to stay ahead of the IOException catch,
            // because SocketTimeoutException is a subclass of it.
            throw new SocketTimeoutException ("Socket Timeout");
            
        }
        catch (IOException e)
        {

            // The error body is returned like a normal reply, and the caller's processJsonErrors
            // then decides what failed.
            InputStream is = urlConnection.getErrorStream ();
            if(is == null )
            {
                // When there is no error body, a synthetic server JSON is thrown instead.
                // processException maps it to ERROR_CONNECTION in settings mode and to
                // ERROR_SERVER otherwise.
                throw new AdminException (gson.fromJson("{\"server\":\"error\"}", JsonObject.class));
            }
            BufferedReader rd = new BufferedReader (new InputStreamReader (is));
            String line;

            while ( (line = rd.readLine ()) != null)
            {
                result.append (line);
            }

            AdminLogger.getInstance ().log ("Error Response from " + url + " json is: " + result.toString ());

        }
        finally
        {
            // Runs on success and on every failure path.
            urlConnection.disconnect ();
        }

        return result.toString ();
    }

    /* 
     *  Authentication Token is required for some services so don't use it when it 
     *  isn't necesary.
     */
    private static String checkRequiredToken (String url, String token) throws AdminException
    {
        // Only these three path prefixes need a token; reporting/list/ covers every
        // transaction-list query.
        if (url.startsWith ("payment/refund") || 
                url.startsWith ("reporting/list/") || 
                url.startsWith ("settings/update") )
        {
            if ((token == null) || (token.isEmpty ()))
            {
                // This message must match processException's text exactly, so that it maps to
                // ERROR_AUTHENTICATION_TOKEN.
                throw new AdminException (gson.fromJson ("{\"message\":\"Authentication token is invalid\"}", JsonObject.class));
            }
        }
        else
        {
            // All other paths never send a token, even if the terminal has one.
            token = null;
        }

        return token;
    }

    /* mask a card number
     * #=copy
     * *=replace
     */
    private static String maskCardNumber(String in, String maskStr)
    {
        
        // maskPos advances on every # and *, so with such masks it always equals i.
        int maskPos = 0;
        
        StringBuilder out = new StringBuilder();
        
        for( int i = 0 ; i < maskStr.length() ; i++  )
        {
            char mask = maskStr.charAt(i);
            
            if(mask=='#')
            {
                // The bounds check skips copies past the end of the input, while stars are always
                // added. A 12-digit input 411111111111 gives 4111********. Input characters past
                // position 15 never appear in the output.
                if(in.length()-1 >= i)
                {
                    out.append(in.charAt(maskPos));
                } 
                maskPos++;
            }
            else if(mask=='*')
            {
                out.append(mask);
                maskPos++;
            }
        }
        
        return out.toString();
    }
    
    
    /* 
     * Maps an exception to a CoreError and throws it as a CoreException
     */
    private static void processException (Exception e, boolean settings) throws CoreException
    {

        // Only the error and message entries of this map are used.
        HashMap<String, Object> params = new HashMap<String, Object> ();
        try
        {
            if (e instanceof AdminException)
            {
                JsonObject json = ( (AdminException) e).getJson ();

                // Settings mode ignores any message member and decides only by code or server.
                if (settings)
                {

                    if (json.has ("code"))
                    {

                        // ERROR or INVARGUMENT means the terminal was rejected; any other code is
                        // treated as a bad secret.
                        if (json.get ("code").getAsString().equals ("ERROR")
                                || json.get ("code").getAsString().equals ("INVARGUMENT"))
                        {
                            //Invalid Terminal
                            params.put ("error", CoreError.INCORRECT_SETTINGS_TERMINAL);
                        }
                        else
                        {
                            //Invalid Secret
                            params.put ("error", CoreError.INCORRECT_SETTINGS_SECRET);
                        }
                    }
                    else
                    {
                        
                        // The server member comes only from doHttpRequest's no-error-body case.
                        if(json.has ("server"))
                        {
                            // the server sent no error stream
                            params.put ("error", CoreError.ERROR_CONNECTION);
                            
                        }else{
                            params.put ("error", CoreError.INCORRECT_SETTINGS);
                        }
                        
                        
                        
                    }

                }
                else if (json.has ("message"))
                {
                    
                    // Comparisons are exact or case-insensitive depending on the branch, and two
                    // branches match by substring. Text that matches nothing falls back to
                    // ERROR_TRANSACTION.
                    String message = json.get ("message").getAsString ();
                    
                    if (message.equals ("Authentication token is invalid"))
                    {
                        
                        params.put ("error", CoreError.ERROR_AUTHENTICATION_TOKEN);
                        
                    }
                    else if (message.equals ("Currency not supported by terminal"))
                    {
                        params.put ("error", CoreError.ERROR_CURRENCY_NOT_SUPPORTED);
                        
                    }
                    else if (message.equalsIgnoreCase ("order already processed"))
                    {
                        params.put ("error", CoreError.ERROR_ORDER_ALREADY_PROCESSED);
                        
                    }
                    else if (message.equals ("Invalid account"))
                    {
                        params.put ("error", CoreError.INCORRECT_SETTINGS_TERMINAL);
                        
                    }
                    else if (message.equalsIgnoreCase ("emv tag processing failed"))
                    {
                        params.put ("error", CoreError.DECRYPTION_FAILED_DEVICE_NOT_REGISTERED);
                    }
                    else if (message.equalsIgnoreCase ("Can't refund transaction"))
                    {
                        params.put ("error", CoreError.CANT_REFUND_TRANSACTION);
                    }
                    else if (message.equalsIgnoreCase ("Terminal does not allow CHP"))
                    {
                        params.put ("error", CoreError.TERMINAL_DOES_NOT_ALLOW_CHP);
                    }
                    else if (message.equalsIgnoreCase ("Validation limit reached"))
                    {
                        params.put ("error", CoreError.VALIDATION_LIMIT_REACHED);
                    }
                    else if (message.equalsIgnoreCase ("Unreferenced refund should be enabled"))
                    {
                        params.put ("error", CoreError.UNREFERENCED_REFUND_SHOULD_BE_ENABLED);
                    }
                    else if (message.equalsIgnoreCase ("Invalid refund amount"))
                    {
                        params.put ("error", CoreError.INVALID_REFUND_AMOUNT);
                    }
                    
                    else if (message.contains ("Invalid 'sale.arg0.taxes[0].amount'"))
                    {
                        params.put ("error", CoreError.TAX_AMOUNT_MUST_BE_GREATER_THAN_ZERO);
                    }
                    else if (message.contains ("Invalid 'sale.arg0.tip.amount'"))
                    {
                        params.put ("error", CoreError.TIP_AMOUNT_MUST_BE_GREATER_THAN_ZERO);
                    }
                    
                    else if (message.equalsIgnoreCase ("User does not have the associated privilege"))
                    {
                        params.put ("error", CoreError.USER_DOESNT_HAVE_ASSOCIATED_PRIVILEGE );
                    
                    }
                    else
                    {
                        params.put ("error", CoreError.ERROR_TRANSACTION);
                    }

                    // The server's text becomes the message for every message branch.
                    params.put ("message", json.get ("message").getAsString ());
                    
                }
                else if (json.has ("code"))
                {
                    
                    // A substring check, so any code containing PST02 matches.
                    if(json.get ("code").getAsString().contains ("PST02"))
                    {
                        params.put ("error", CoreError.DECRYPTION_FAILED_DEVICE_NOT_REGISTERED);
                    }
                    else
                    {
                        params.put ("error", CoreError.ERROR_SERVER);
                        params.put ("message", "Unknown server error.");
                        
                    }
                    
                }
                
                else
                {
                    
                    params.put ("error", CoreError.ERROR_SERVER);
                    params.put ("message", "Unknown server error.");
                }
            }
            else if (e instanceof IOException)
            {
                // Timeouts keep the Socket Timeout text set in doHttpRequest; other IOExceptions
                // keep their own text.
                if (e instanceof SocketTimeoutException)
                {

                    params.put ("error", CoreError.ERROR_TIMEOUT);
                }
                else
                {

                    params.put ("error", CoreError.ERROR_NETWORK);
                }
                params.put ("message", e.getMessage ());
            }
            else if (e instanceof JsonIOException || e instanceof JsonParseException || e instanceof JsonSyntaxException)
            {
                // Gson's syntax and I/O exceptions are both subclasses of JsonParseException, so
                // this branch catches all three.
                params.put ("error", CoreError.ERROR_JSON);
                params.put ("message", e.getMessage ());
            }
            else if (e instanceof ValidationException)
            {
                params.put ("error", CoreError.VALIDATION_ERROR);
                params.put ("message", e.getMessage ());
            }
            else
            {
                params.put ("error", CoreError.ERROR_UNKNOWN);
                params.put ("message", e.getMessage ());
            }

            AdminLogger.getInstance ().log ("Error to send is: " + params.get ("error") + " message: " + params.get ("message"));

            // The throw is inside the try block and is caught just below, so it reaches the caller
            // unchanged.
            throw new CoreException ( (CoreError) params.get ("error"), (String) params.get ("message"));

        }
        catch (CoreException ce)
        {
            throw ce;
        }
        catch (Exception ex)
        {
            // Any failure while mapping falls back to ERROR_UNKNOWN. One example is a non-string
            // message member, which makes getAsString throw.
            params.put ("error", CoreError.ERROR_UNKNOWN);
            throw new CoreException (CoreError.ERROR_UNKNOWN, "ERROR_UNKNOWN");

        }

    }

    /*
     * Adds a param to the URL
     */
    private static void appendParam (StringBuilder url, StringBuilder digestBuffer, String paramKey, String paramValue)
    {
        // The whole URL is scanned each call, so a ? already in the base URL makes even the first
        // parameter start with &.
        if (!url.toString ().contains ("?"))
        {
            url.append ("?");
        }
        else
        {
            url.append ("&");
        }

        if (digestBuffer != null)
        {

            // Each call adds a colon and the value, so two calls with a and b leave :a:b.
            digestBuffer.append (":").append (paramValue);
        }

        // The value is inserted exactly as given.
        url.append (paramKey).append ("=").append (paramValue);
    }

    
    /*
     *  Validates a terminal that can or not have a currency
     */
    private static void validateTerminal (CoreTerminal coreTerminal, boolean ignoreCurrency) throws CoreException
    {
        // Checks run in this order, so only the first missing field is reported: terminal, then
        // currency unless skipped, then secret, id and type.
        if (coreTerminal == null)
        {
            throw new CoreException (CoreError.INCORRECT_SETTINGS_TERMINAL, "Terminal can not be null.");
        }

        if (!ignoreCurrency && (coreTerminal.getCurrency () == null))
        {
            throw new CoreException (CoreError.ERROR_CURRENCY_NOT_SUPPORTED, "Currency can not be null.");
        }

        if (coreTerminal.getSecret () == null)
        {
            throw new CoreException (CoreError.INCORRECT_SETTINGS_SECRET, "Secret can not be null.");
        }

        if (coreTerminal.getTerminalId () == null)
        {
            throw new CoreException (CoreError.SETTINGS_MISSING, "TerminalId can not be null.");
        }

        if (coreTerminal.getTerminalType () == null)
        {
            throw new CoreException (CoreError.SETTINGS_MISSING, "TerminalType can not be null.");
        }
    }

    /* 
     * Validates a terminal that have currency
     */
    private static void validateTerminal (CoreTerminal coreTerminal) throws CoreException
    {
        // This form is used by sale, refund and reversal, which need a currency.
        validateTerminal (coreTerminal, false);
    }

}
