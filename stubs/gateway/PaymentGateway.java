// Stands in for the payment gateway's REST API and its sign-in page, which can't be had here: plain HTTP on
// 127.0.0.1, speaking the JSON of the SDK's wire model (com.elvevo.core.admin.rest), terminals from terminals.json.
// Rule: a sale, refund or reversal whose amount (with tip and taxes) ends in .51 is declined (code D, issuer code 51,
// insufficient funds); any other is approved (code A, issuer code 00).
package gateway;

import com.elvevo.core.CoreSetting;
import com.elvevo.core.admin.rest.AuthenticationRequest;
import com.elvevo.core.admin.rest.AuthenticationRequestKey;
import com.elvevo.core.admin.rest.CardDetails;
import com.elvevo.core.admin.rest.ConfigurationRequest;
import com.elvevo.core.admin.rest.CustomerDetails;
import com.elvevo.core.admin.rest.Emv;
import com.elvevo.core.admin.rest.EmvTag;
import com.elvevo.core.admin.rest.ProtectedMethod;
import com.elvevo.core.admin.rest.Refund;
import com.elvevo.core.admin.rest.Reversal;
import com.elvevo.core.admin.rest.Sale;
import com.elvevo.core.admin.rest.TerminalConfiguration;
import com.elvevo.core.admin.rest.TerminalUpdate;
import com.elvevo.core.admin.rest.TransactionList;
import com.elvevo.core.admin.rest.TransactionResponse;
import com.elvevo.core.admin.rest.TransactionUpdate;
import com.elvevo.core.admin.rest.WNArray;
import com.elvevo.core.common.enums.CoreTransactionState;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The payment gateway stand-in. Paths (under the terminal URL {@link #getBaseUrl()}): security/temporaryKey/{id},
 * security/authenticationRequest, settings/get, settings/update, payment/sale, payment/refund, payment/reversal,
 * payment/updateTransaction, reporting/list/{id}; the sign-in page is {@link #getAuthorizationUrl()}. Posted requests
 * are checked by terminal id and hash (ProtectedMethod.calcHash with the terminal's secret); refunds, the list and
 * settings updates need a token from the sign-in page (header authentication-token), valid 8 hours.
 */
public class PaymentGateway
{
    private static final Gson gson = new Gson ();
    private static final long TOKEN_LIFE = 8 * 3600 * 1000L;

    private final HttpServer server;
    private final Map<String, Terminal> terminals = new HashMap<> ();
    // temporary keys and sign-in request keys, each good once, to their terminal id
    private final Map<String, String> apiKeys = new HashMap<> ();
    private final Map<String, String> authKeys = new HashMap<> ();
    private final Map<String, Token> tokens = new HashMap<> ();
    private final List<Txn> transactions = new ArrayList<> ();
    private int sequence = 100000;

    static class Terminal
    {
        String terminalId;
        String secret;
        TerminalConfiguration configuration;
    }

    static class Token
    {
        String terminalId;
        long validUntil;
    }

    static class Txn
    {
        String terminalId, uniqueRef, orderId, type, code, approvalCode, currency, cardNumber;
        BigDecimal amount, refunded = BigDecimal.ZERO;
        Date time = new Date ();
        boolean reversed;
        CustomerDetails customer;
        Emv scriptResults;
    }

    /** An answer other than 200, with its error body. */
    static class Refusal extends RuntimeException
    {
        final int status;
        final JsonObject body = new JsonObject ();

        Refusal (int status, String code, String message)
        {
            this.status = status;
            if (code != null)
            {
                body.addProperty ("code", code);
            }
            if (message != null)
            {
                body.addProperty ("message", message);
            }
        }
    }

    private PaymentGateway (int port) throws IOException
    {
        List<Terminal> list = gson.fromJson (new InputStreamReader (PaymentGateway.class.getResourceAsStream ("terminals.json"),
                StandardCharsets.UTF_8), new TypeToken<List<Terminal>> () {}.getType ());
        for (Terminal t : list)
        {
            terminals.put (t.terminalId, t);
        }
        server = HttpServer.create (new InetSocketAddress ("127.0.0.1", port), 0);
        server.createContext ("/", this::handle);
        server.start ();
    }

    /**
     * Starts a gateway on a port of 127.0.0.1 (0: a free one).
     */
    public static PaymentGateway start (int port) throws IOException
    {
        return new PaymentGateway (port);
    }

    /**
     * Runs the gateway on the port given (default 8080) until the process ends.
     */
    public static void main (String [] args) throws IOException
    {
        PaymentGateway gateway = start (args.length > 0 ? Integer.parseInt (args [0]) : 8080);
        System.out.println ("Terminal URL " + gateway.getBaseUrl () + ", authorization URL " + gateway.getAuthorizationUrl ());
    }

    /** @return the terminal URL, ending in '/' */
    public String getBaseUrl ()
    {
        return "http://127.0.0.1:" + server.getAddress ().getPort () + "/";
    }

    /** @return the URL of the sign-in page */
    public String getAuthorizationUrl ()
    {
        return getBaseUrl () + "signin";
    }

    public void stop ()
    {
        server.stop (0);
    }

    private void handle (HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI ().getPath ().substring (1);
        Map<String, String> query = query (exchange.getRequestURI ().getRawQuery ());
        int status = 200;
        String answer;
        try
        {
            String body = new String (exchange.getRequestBody ().readAllBytes (), StandardCharsets.UTF_8);
            if (path.equals ("signin"))
            {
                exchange.getResponseHeaders ().set ("Location", signIn (query));
                exchange.sendResponseHeaders (302, -1);
                exchange.close ();
                return;
            }
            answer = route (path, query, body, exchange.getRequestHeaders ().getFirst ("authentication-token"));
        }
        catch (Refusal r)
        {
            status = r.status;
            answer = r.body.toString ();
        }
        catch (Exception e)
        {
            status = 400;
            answer = new Refusal (400, null, "Malformed request: " + e.getMessage ()).body.toString ();
        }
        byte [] bytes = answer.getBytes (StandardCharsets.UTF_8);
        exchange.getResponseHeaders ().set ("Content-Type", "application/json");
        exchange.sendResponseHeaders (status, bytes.length);
        exchange.getResponseBody ().write (bytes);
        exchange.close ();
    }

    private String route (String path, Map<String, String> query, String body, String token) throws Exception
    {
        if (path.startsWith ("security/temporaryKey/"))
        {
            return key (apiKeys, terminal (path.substring (22)).terminalId);
        }
        if (path.startsWith ("reporting/list/"))
        {
            return gson.toJson (list (path.substring (15), query, token));
        }
        switch (path)
        {
            case "security/authenticationRequest":
                return key (authKeys, useApiKey (read (body, AuthenticationRequest.class)).terminalId);
            case "settings/get":
                return gson.toJson (useApiKey (read (body, ConfigurationRequest.class)).configuration);
            case "settings/update":
                return gson.toJson (update (read (body, TerminalUpdate.class), token));
            case "payment/sale":
                return gson.toJson (sale (read (body, Sale.class)));
            case "payment/refund":
                return gson.toJson (refund (read (body, Refund.class), token));
            case "payment/reversal":
                return gson.toJson (reversal (read (body, Reversal.class)));
            case "payment/updateTransaction":
                return gson.toJson (updateTransaction (read (body, TransactionUpdate.class)));
            default:
                throw new Refusal (404, null, "Unknown path " + path);
        }
    }

    /*
     * The sign-in page: checks the request key and the digest of
     * ":terminalId:authenticationRequestKey:redirectionURL:dateTime:secret", then sends the browser back to the app.
     */
    private String signIn (Map<String, String> q) throws Exception
    {
        Terminal t = terminal (q.get ("terminalId"));
        String key = q.get ("authenticationRequestKey");
        String redirect = q.get ("redirectionURL");
        String digest = sha512 (":" + t.terminalId + ":" + key + ":" + redirect + ":" + q.get ("dateTime") + ":" + t.secret);
        if (!t.terminalId.equals (authKeys.remove (key)) || !digest.equals (q.get ("digest")))
        {
            throw new Refusal (403, null, "Sign-in refused");
        }
        Token token = new Token ();
        token.terminalId = t.terminalId;
        token.validUntil = System.currentTimeMillis () + TOKEN_LIFE;
        String value = UUID.randomUUID ().toString ();
        tokens.put (value, token);
        return redirect + (redirect.contains ("?") ? "&" : "?") + "authenticationToken=" + value + "&validUntil="
                + new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format (new Date (token.validUntil));
    }

    private TerminalConfiguration update (TerminalUpdate u, String token)
    {
        Terminal t = terminal (u);
        checkToken (token, t);
        TerminalUpdate.Settings none = new TerminalUpdate.Settings ();
        TerminalUpdate.Settings create = u.getSettingCreate () != null ? u.getSettingCreate () : none;
        TerminalUpdate.Settings change = u.getSettingUpdate () != null ? u.getSettingUpdate () : none;
        TerminalUpdate.Settings delete = u.getSettingDelete () != null ? u.getSettingDelete () : none;
        apply (t.configuration.getTaxes (), create.getTaxes (), change.getTaxes (), delete.getTaxes ());
        apply (t.configuration.getTips (), create.getTips (), change.getTips (), delete.getTips ());
        return t.configuration;
    }

    private <T extends CoreSetting> void apply (List<T> settings, List<T> create, List<T> change, List<T> delete)
    {
        for (T s : delete)
        {
            settings.remove (index (settings, s.getUid ()));
        }
        for (T s : change)
        {
            settings.set (index (settings, s.getUid ()), s);
        }
        for (T s : create)
        {
            s.setUid (UUID.randomUUID ().toString ());
            settings.add (s);
        }
    }

    private static int index (List<? extends CoreSetting> settings, String uid)
    {
        for (int i = 0; i < settings.size (); i++)
        {
            if (settings.get (i).getUid ().equals (uid))
            {
                return i;
            }
        }
        throw new Refusal (400, null, "Invalid setting uid " + uid);
    }

    private TransactionResponse sale (Sale sale)
    {
        Terminal t = terminal (sale);
        checkCurrency (t, sale.getCurrency ());
        BigDecimal total = positive (sale.getAmount (), "sale.arg0.amount");
        if (sale.getTip () != null)
        {
            total = total.add (positive (sale.getTip ().getAmount (), "sale.arg0.tip.amount"));
        }
        for (int i = 0; sale.getTaxes () != null && i < sale.getTaxes ().size (); i++)
        {
            total = total.add (positive (sale.getTaxes ().get (i).getAmount (), "sale.arg0.taxes[" + i + "].amount"));
        }
        checkOrder (t, sale.getOrderId ());
        String card;
        if (sale.getEmv () != null)
        {
            if (sale.getEmv ().getEmvTags () == null || sale.getEmv ().getEmvTags ().isEmpty ())
            {
                throw new Refusal (400, null, "EMV tag processing failed");
            }
            card = emvCard (sale.getEmv ());
        }
        else
        {
            card = cardNumber (sale.getCardDetails ());
        }
        Txn x = record (t, "SALE", sale.getOrderId (), total, sale.getCurrency (), card);
        TransactionResponse answer = answer (x);
        if (sale.getEmv () != null)
        {
            // the issuer's authorisation response code, tag 8A, as the reader takes it
            EmvTag arc = new EmvTag ();
            arc.setDecimal (0x8A);
            arc.setValue ("A".equals (x.code) ? "3030" : "3531");
            Emv emv = new Emv ();
            emv.setEmvTags (new WNArray<EmvTag> ());
            emv.getEmvTags ().add (arc);
            answer.setEmv (emv);
        }
        return answer;
    }

    private TransactionResponse refund (Refund refund, String token)
    {
        Terminal t = terminal (refund);
        checkToken (token, t);
        BigDecimal amount = refund.getAmount ();
        Refund.Unreferenced unreferenced = refund.getRefundMethod ().getUnreferenced ();
        if (unreferenced != null)
        {
            if (!Boolean.TRUE.equals (t.configuration.isAllowUnreferenced ()))
            {
                throw new Refusal (400, null, "Unreferenced refund should be enabled");
            }
            checkCurrency (t, refund.getCurrency ());
            if (amount == null || amount.signum () <= 0)
            {
                throw new Refusal (400, null, "Invalid refund amount");
            }
            checkOrder (t, unreferenced.getOrderId ());
            String card = cardNumber (unreferenced.getCardDetails ());
            return answer (record (t, "REFUND", unreferenced.getOrderId (), amount, refund.getCurrency (), card));
        }
        Txn sale = find (t, refund.getRefundMethod ().getUniqueRef ());
        if (sale == null || !sale.type.equals ("SALE") || !sale.code.equals ("A") || sale.reversed)
        {
            throw new Refusal (400, null, "Can't refund transaction");
        }
        if (amount == null || amount.signum () <= 0 || amount.compareTo (sale.amount.subtract (sale.refunded)) > 0)
        {
            throw new Refusal (400, null, "Invalid refund amount");
        }
        Txn x = record (t, "REFUND", sale.orderId, amount, sale.currency, sale.cardNumber);
        if (x.code.equals ("A"))
        {
            sale.refunded = sale.refunded.add (amount);
        }
        return answer (x);
    }

    private TransactionResponse reversal (Reversal reversal)
    {
        Terminal t = terminal (reversal);
        Txn sale = find (t, reversal.getUniqueRef ());
        if (sale == null || !sale.type.equals ("SALE") || !sale.code.equals ("A") || sale.reversed || sale.refunded.signum () > 0)
        {
            throw new Refusal (400, null, "Transaction can't be reversed");
        }
        sale.reversed = true;
        return answer (record (t, "REVERSAL", sale.orderId, sale.amount, sale.currency, sale.cardNumber));
    }

    private TransactionResponse updateTransaction (TransactionUpdate u)
    {
        Txn x = find (terminal (u), u.getUniqueRef ());
        if (x == null)
        {
            throw new Refusal (400, null, "Invalid unique reference");
        }
        if (u.getCustomerDetails () != null)
        {
            x.customer = u.getCustomerDetails ();
        }
        if (u.getIssuerScriptResults () != null)
        {
            if (u.getIssuerScriptResults ().getEmvTags () == null || u.getIssuerScriptResults ().getEmvTags ().isEmpty ())
            {
                throw new Refusal (400, null, "EMV tag processing failed");
            }
            x.scriptResults = u.getIssuerScriptResults ();
        }
        return answer (x);
    }

    /*
     * The terminal's transactions, newest first: OPEN while the day they were made lasts, then CLOSED; dates
     * dd-MM-yyyy:HH:mm:ss:SSS, the end date taken to its day's end; pages of count from page 1.
     */
    private TransactionList list (String terminalId, Map<String, String> q, String token) throws Exception
    {
        Terminal t = terminal (terminalId);
        checkToken (token, t);
        SimpleDateFormat dates = new SimpleDateFormat ("dd-MM-yyyy:HH:mm:ss:SSS", Locale.ENGLISH);
        SimpleDateFormat day = new SimpleDateFormat ("yyyyMMdd", Locale.ENGLISH);
        String today = day.format (new Date ());
        Date start = q.get ("startdate").isEmpty () ? null : dates.parse (q.get ("startdate"));
        Date end = q.get ("enddate").isEmpty () ? null : new Date (dates.parse (q.get ("enddate")).getTime () + 24 * 3600 * 1000L);
        List<TransactionList.TransactionSummary> found = new ArrayList<> ();
        for (int i = transactions.size () - 1; i >= 0; i--)
        {
            Txn x = transactions.get (i);
            boolean open = day.format (x.time).equals (today);
            if (x.terminalId.equals (t.terminalId) && "true".equals (q.get (open ? "open" : "closed"))
                    && (start == null || !x.time.before (start)) && (end == null || x.time.before (end)))
            {
                found.add (new TransactionList.TransactionSummary (x.uniqueRef, x.orderId, x.type, x.amount, x.currency,
                        format (x.time), open ? CoreTransactionState.OPEN : CoreTransactionState.CLOSED, x.code, x.cardNumber));
            }
        }
        int count = q.get ("count").isEmpty () ? found.size () : Integer.parseInt (q.get ("count"));
        int from = Math.min (found.size (), Math.max (0, (Integer.parseInt (q.get ("page")) - 1) * count));
        TransactionList list = new TransactionList ();
        list.getTransactionSummary ().addAll (found.subList (from, Math.min (found.size (), from + count)));
        return list;
    }

    /*
     * Reads a posted request and checks its terminal and its hash.
     */
    private <T extends ProtectedMethod> T read (String body, Class<T> type) throws Exception
    {
        T request = gson.fromJson (body, type);
        String hash = request.getHash ();
        request.setSecret (terminal (request).secret);
        request.calcHash ();
        if (!request.getHash ().equals (hash))
        {
            throw new Refusal (400, "INVHASH", null);
        }
        return request;
    }

    private Terminal terminal (ProtectedMethod request)
    {
        return terminal (request.getAccount () == null ? null : request.getAccount ().getTerminalId ());
    }

    private Terminal terminal (String terminalId)
    {
        Terminal t = terminals.get (terminalId);
        if (t == null)
        {
            throw new Refusal (400, "INVARGUMENT", "Invalid account");
        }
        return t;
    }

    private Terminal useApiKey (ProtectedMethod request)
    {
        Terminal t = terminal (request);
        if (!t.terminalId.equals (apiKeys.remove (request.getApiKey ())))
        {
            throw new Refusal (400, null, "Invalid API key");
        }
        return t;
    }

    private void checkToken (String value, Terminal t)
    {
        Token token = tokens.get (value);
        if (token == null || token.validUntil < System.currentTimeMillis () || !token.terminalId.equals (t.terminalId))
        {
            throw new Refusal (401, null, "Authentication token is invalid");
        }
    }

    private static void checkCurrency (Terminal t, String currency)
    {
        if (!t.configuration.getCurrency ().equals (currency))
        {
            throw new Refusal (400, null, "Currency not supported by terminal");
        }
    }

    private void checkOrder (Terminal t, String orderId)
    {
        for (Txn x : transactions)
        {
            if (x.terminalId.equals (t.terminalId) && x.orderId.equals (orderId) && x.code.equals ("A") && !x.reversed
                    && !x.type.equals ("REVERSAL"))
            {
                throw new Refusal (400, null, "Order already processed");
            }
        }
    }

    private static BigDecimal positive (BigDecimal amount, String field)
    {
        if (amount == null || amount.signum () <= 0)
        {
            throw new Refusal (400, null, "Invalid '" + field + "': must be greater than 0");
        }
        return amount;
    }

    private Txn find (Terminal t, String uniqueRef)
    {
        for (Txn x : transactions)
        {
            if (x.terminalId.equals (t.terminalId) && x.uniqueRef.equals (uniqueRef))
            {
                return x;
            }
        }
        return null;
    }

    private Txn record (Terminal t, String type, String orderId, BigDecimal amount, String currency, String cardNumber)
    {
        Txn x = new Txn ();
        x.terminalId = t.terminalId;
        x.uniqueRef = "UR" + (++sequence);
        x.type = type;
        x.orderId = orderId;
        x.amount = amount;
        x.currency = currency;
        x.cardNumber = mask (cardNumber);
        x.code = amount.movePointRight (2).remainder (BigDecimal.valueOf (100)).intValue () == 51 ? "D" : "A";
        x.approvalCode = x.code.equals ("A") ? String.format ("%06d", sequence % 1000000) : null;
        transactions.add (x);
        return x;
    }

    private static TransactionResponse answer (Txn x)
    {
        TransactionResponse r = new TransactionResponse ();
        r.setUniqueRef (x.uniqueRef);
        r.setOrderId (x.orderId);
        r.setCode (x.code);
        r.setResponseText (x.code.equals ("A") ? "APPROVED" : "DECLINED");
        r.setApprovalCode (x.approvalCode);
        r.setDateTime (format (x.time));
        r.setAmount (x.amount);
        r.setCurrency (x.currency);
        return r;
    }

    /*
     * The card number of keyed details, or of swiped track 2 data (before '=').
     */
    private static String cardNumber (CardDetails card)
    {
        String number = card == null ? null : card.getCardNumber () != null ? card.getCardNumber ()
                : card.getTrackData () != null ? card.getTrackData ().replaceAll ("^;?(\\d+).*", "$1") : null;
        if (number == null || !number.matches ("\\d{12,19}"))
        {
            throw new Refusal (400, null, "Invalid card");
        }
        return number;
    }

    /*
     * The card number of EMV data: tag 5A, else tag 57 (track 2 equivalent) before its 'D'.
     */
    private static String emvCard (Emv emv)
    {
        String number = "";
        for (EmvTag tag : emv.getEmvTags ())
        {
            if (tag.getDecimal () == 0x5A || (tag.getDecimal () == 0x57 && number.isEmpty ()))
            {
                number = tag.getValue ().toUpperCase ().replaceAll ("[DF].*", "");
            }
        }
        return number;
    }

    private static String mask (String number)
    {
        return number.length () < 4 ? number : number.substring (0, number.length () - 4).replaceAll (".", "*")
                + number.substring (number.length () - 4);
    }

    private static String format (Date time)
    {
        return new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format (time);
    }

    private static String sha512 (String text) throws Exception
    {
        StringBuilder sb = new StringBuilder ();
        for (byte b : MessageDigest.getInstance ("SHA-512").digest (text.getBytes (StandardCharsets.UTF_8)))
        {
            sb.append (String.format ("%02x", b));
        }
        return sb.toString ();
    }

    private static String key (Map<String, String> keys, String terminalId)
    {
        String key = UUID.randomUUID ().toString ();
        keys.put (key, terminalId);
        AuthenticationRequestKey answer = new AuthenticationRequestKey ();
        answer.setKey (key);
        return gson.toJson (answer);
    }

    private static Map<String, String> query (String raw) throws IOException
    {
        Map<String, String> query = new HashMap<> ();
        for (String pair : raw == null ? new String [0] : raw.split ("&"))
        {
            int eq = pair.indexOf ('=');
            query.put (eq < 0 ? pair : pair.substring (0, eq), eq < 0 ? "" : URLDecoder.decode (pair.substring (eq + 1), "UTF-8"));
        }
        return query;
    }
}
