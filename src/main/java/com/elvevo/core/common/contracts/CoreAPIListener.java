package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreTransactions;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.DeviceEnum;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives the results of the terminal's calls, on the main thread.
 */
public interface CoreAPIListener
{
    /** The terminal's configuration has been retrieved. */
    void onSettingsRetrieved (CoreSettings coreSettings);

    /** A reader is connected; details holds bluetoothID, bluetoothAddress, isSupportedNfc and msr where known. */
    void onDeviceConnected (DeviceEnum deviceEnum, HashMap<String, String> details);

    /** The reader is disconnected. */
    void onDeviceDisconnected (DeviceEnum deviceEnum);

    /** The card has several applications: one must be submitted. */
    void onSelectApplication (ArrayList<String> applicationList);

    /** Bluetooth devices found: one must be selected. */
    void onSelectBTDevice (ArrayList<String> devices);

    /** The reader could not be connected. */
    void onDeviceConnectionError ();

    /** Progress of the audio jack auto configuration, in percent. */
    void onAutoConfigProgressUpdate (String progress);

    /** A sale has been reversed. */
    void onReversalRetrieved (CoreResponse reversalResponse);

    /** A status message of the reader or of the gateway calls. */
    void onMessage (CoreMessage coreMessage);

    /** The gateway's answer to a sale. */
    void onSaleResponse (CoreSaleResponse coreSaleResponse);

    /** The gateway's answer to a refund. */
    void onRefundResponse (CoreRefundResponse coreRefundResponse);

    /** A page of the transaction list. */
    void onTransactionListResponse (CoreTransactions coreTransactions);

    /** The URL of the sign-in page to open. */
    void onLoginUrlRetrieved (String url);

    /** The cardholder must sign: draw on the signature and submit it. */
    void onSignatureRequired (CoreSignature signature);

    /** A gateway or SDK error. */
    void onError (CoreError coreError, String errorMessage);

    /** A reader error. */
    void onDeviceError (CoreDeviceError coreDeviceError, String errorMessage);
}
