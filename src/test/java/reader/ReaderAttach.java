// Attaches the card reader stand-in (stubs/reader/CardReader) to the Android shadows under Robolectric, for the tests
// and the run example; it needs Robolectric, so it lives beside the tests.
package reader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

public final class ReaderAttach {
	private ReaderAttach() {
	}

	/**
	 * Makes a bonded Bluetooth device with this name in range and links the reader to its RFCOMM socket (Robolectric
	 * hands out one such socket per process, whatever the device or service, so each attach clears it for a fresh one).
	 */
	public static BluetoothDevice bluetooth(CardReader reader, String name, String address) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		ShadowBluetoothSocket shadow = shadowOf(socket);
		reader.connect(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
		return device;
	}

	/** Plugs the audio reader into the jack: what the phone plays reaches the reader, what the reader says is recorded. */
	public static void audio(CardReader reader, Context context) {
		reader.connectAudio();
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> reader.hear(pcm));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
				return reader.speak(buffer, offset, size);
			}
		});
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
	}
}
