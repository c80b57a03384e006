package com.bbpos.emv;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;


/**
 * Plays bytes out of the audio jack (AudioTrack on the music stream) and hears the reader's bytes
 * (AudioRecord on the microphone line). Both ways the same modulation: 16-bit mono PCM at
 * 44100 Hz, each bit held for 4 samples at +16000 (1) or -16000 (0), silence (0) when idle; a
 * byte is a start bit (0), 8 data bits (lowest first) and a stop bit (1), as on a UART line.
 */
public final class AudioPlayer implements Runnable {
	/** Receives the bytes heard, on the player's thread. */
	public interface Listener {
		void onAudioData(byte[] data, int length);
	}

	static final int RATE = 44100;
	static final int SAMPLES_PER_BIT = 4;
	static final int LEVEL = 16000;

	/** Sends since the owner last set it to 0. */
	public int retryCount = 0;
	private final Listener listener;
	private final EmvSwipeController controller;
	private AudioTrack track;
	private AudioRecord record;
	private volatile boolean running = false;
	// decoder state: samples since the start bit began, -1 while idle
	private int sampleIndex = -1;
	private int value;

	public AudioPlayer(Listener listener) {
		this.listener = listener;
		this.controller = null;
	}

	/** The bytes heard go to the controller as response bytes. */
	AudioPlayer(EmvSwipeController controller) {
		this.listener = null;
		this.controller = controller;
	}

	/** Opens both lines and starts hearing; throws when the audio hardware refuses. */
	public synchronized void start() {
		if (running) {
			return;
		}
		int outSize = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(outSize, 8192), AudioTrack.MODE_STREAM);
		int inSize = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(inSize, 8192));
		if (track.getState() != AudioTrack.STATE_INITIALIZED || record.getState() != AudioRecord.STATE_INITIALIZED) {
			release();
			throw new IllegalStateException("audio line not available");
		}
		track.play();
		record.startRecording();
		running = true;
		Thread thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	/** Modulates the bytes and plays them. */
	public void play(byte[] data) {
		retryCount++;
		byte[] pcm = new byte[(data.length * 10 + 2) * SAMPLES_PER_BIT * 2];
		int p = SAMPLES_PER_BIT * 2;
		for (byte b : data) {
			for (int bit = -1; bit <= 8; bit++) {
				boolean high = bit == 8 || (bit >= 0 && ((b >> bit) & 1) == 1);
				for (int s = 0; s < SAMPLES_PER_BIT; s++, p += 2) {
					int sample = high ? LEVEL : -LEVEL;
					pcm[p] = (byte) sample;
					pcm[p + 1] = (byte) (sample >> 8);
				}
			}
		}
		AudioTrack out = track;
		if (out != null) {
			out.write(pcm, 0, pcm.length);
		}
	}

	/** Hears samples until stopped and hands on each batch of decoded bytes. */
	@Override
	public void run() {
		byte[] pcm = new byte[2048];
		byte[] bytes = new byte[pcm.length / (SAMPLES_PER_BIT * 2) + 1];
		while (running) {
			AudioRecord in = record;
			int n = in == null ? -1 : in.read(pcm, 0, pcm.length);
			if (n < 0) {
				break;
			}
			int count = 0;
			for (int i = 0; i + 1 < n; i += 2) {
				int sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
				if (sampleIndex < 0) {
					if (sample < -LEVEL / 2) {
						sampleIndex = 0;
						value = 0;
					}
					continue;
				}
				sampleIndex++;
				int bit = sampleIndex / SAMPLES_PER_BIT - 1;
				if (sampleIndex % SAMPLES_PER_BIT == SAMPLES_PER_BIT / 2 && bit >= 0 && bit < 8 && sample > LEVEL / 2) {
					value |= 1 << bit;
				}
				if (sampleIndex == 9 * SAMPLES_PER_BIT) {
					bytes[count++] = (byte) value;
					sampleIndex = -1;
				}
			}
			if (count > 0 && listener != null) {
				listener.onAudioData(bytes, count);
			} else if (count > 0) {
				EmvSwipeController.responseReader.read(bytes, count);
			}
		}
	}

	/** Re-applies the track gain from the reader's volume level (0 to 100). */
	public void updateVolume() {
		AudioTrack out = track;
		if (out != null) {
			out.setVolume(Math.max(0, Math.min(100, SwipeSettings.volumeLevel)) / 100f);
		}
	}

	public synchronized void stop() {
		running = false;
		if (track != null) {
			track.stop();
		}
		if (record != null) {
			record.stop();
		}
	}

	public synchronized void release() {
		running = false;
		if (track != null) {
			track.release();
		}
		if (record != null) {
			record.release();
		}
		track = null;
		record = null;
	}
}
