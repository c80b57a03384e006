// Stands in for the WisePad reader SDK (not served by any registry). This app never connects a
// WisePad, so the stand-in holds no link: commands send nothing and setAmount reports false.
package com.bbpos.wisepad;

import android.content.Context;

import java.util.Hashtable;

public class WisePadController {

	public enum CheckCardMode {
		SWIPE, INSERT, TAP, SWIPE_OR_INSERT, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP
	}

	public enum ConnectionMode {
		BLUETOOTH_2, BLUETOOTH_4
	}

	/** Same constants as com.bbpos.core.CurrencyCharacterInput, which maps to these by name. */
	public enum CurrencyCharacter {
		A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, SPACE, DOLLAR, EURO, POUND, YEN
	}

	public enum EmvOption {
		START, START_WITH_FORCE_ONLINE
	}

	public enum TransactionType {
		GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL
	}

	/** Null while no WisePad is connected. */
	private ConnectionMode connectionMode;

	public WisePadController(Context context) {
	}

	public ConnectionMode getConnectionMode() {
		return connectionMode;
	}

	public void disconnect() {
		connectionMode = null;
	}

	public void checkCard(Hashtable<String, Object> params) {
	}

	public void cancelCheckCard() {
	}

	public void startGetPhoneNumber() {
	}

	public void cancelGetPhoneNumber() {
	}

	public void selectApplication(int index) {
	}

	public void cancelSelectApplication() {
	}

	public boolean setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType, CurrencyCharacter[] currencyCharacters) {
		return false;
	}

	public void cancelSetAmount() {
	}

	public void enableInputAmount(Hashtable<String, Object> params) {
	}

	public void disableInputAmount() {
	}

	public void getDeviceInfo() {
	}

	public void getEmvCardData() {
	}

	public void getEmvCardNumber() {
	}

	public void encryptData(String data) {
	}

	public void sendVerifyIDResult(boolean verified) {
	}

	public void readTerminalSetting(String terminalSetting) {
	}

	public void updateTerminalSetting(String terminalSetting) {
	}

	public void sendOnlineProcessResult(String result) {
	}

	public void sendTerminalTime(String terminalTime) {
	}

	public void sendFinalConfirmResult(boolean confirmed) {
	}

	public void startEmv(Hashtable<String, Object> params) {
	}

	public void startPinEntry(Hashtable<String, Object> params) {
	}

	public void startPrinting(int numOfReceipt, int reprintTimeout) {
	}

	public void sendPrintData(byte[] data) {
	}
}
