/*
 * Gets the default Bluetooth adapter, reports its state to a ConnectionListener, and opens an
 * RFCOMM socket to a chosen device on a worker thread. The listener must be set before initAdapter
 * or connect, since both call it without a null check. initAdapter must run before
 * getBondedDevices, and before connect can succeed. The adapter and current socket are shared
 * between the caller's thread and the worker, and stopDiscovery and closeSocket release them.
 */
package com.app.network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class BluetoothConnector
{
	private Handler handler;
	private BluetoothAdapter adapter;
	private BluetoothSocket socket;
	private ConnectionListener listener;

	public void stopDiscovery() {
		if (adapter != null) {
			adapter.cancelDiscovery();
			adapter = null;
		}
	}

	/**
	 * Closes the socket and then its output stream, printing any IOException. socket is cleared
	 * either way, so a later connect opens a fresh one.
	 */
	public void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
				socket.getOutputStream().close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			socket = null;
		}
	}

	public interface ConnectionListener
	{
		void onAdapterReady(BluetoothAdapter adapter);

		void onAdapterUnavailable();

		void onBluetoothDisabled();

		void onConnecting();

		void onConnected(BluetoothSocket socket);

		void onConnectionFailed(BluetoothDevice device, IOException e);
	}

	/**
	 * Reuses the current socket only when it is connected to a device with the same address, and
	 * then reports onConnected at once. Otherwise it reports onConnecting and connects off the
	 * main thread.
	 */
	public void connect(final BluetoothDevice device) {
		if (socket != null && socket.getRemoteDevice().getAddress().equals(device.getAddress()) && socket.isConnected()) {
			listener.onConnected(socket);
		}
		else {
			listener.onConnecting();
			// Success is posted through a main-looper handler, so onConnected runs on the main
			// thread. onConnectionFailed, by contrast, is called straight from the worker thread.
			handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					listener.onConnected(socket);
				}
			};

			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (socket != null) {
							if (socket.isConnected()) socket.close();
						}

						socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
						// Discovery is cancelled before connect() because an active scan slows
						// down or breaks RFCOMM connections. With no adapter (initAdapter never
						// ran, or stopDiscovery let it go) the connect fails.
						BluetoothAdapter current = adapter;
						if (current == null) throw new IOException("Bluetooth adapter released");
						current.cancelDiscovery();
						socket.connect();
						handler.sendEmptyMessage(0);
					} catch (IOException e) {
						listener.onConnectionFailed(device, e);
					}
				}
			});
			th.start();
		}
	}

	public BluetoothAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Copies the bonded set into a new list. adapter must be non-null here, so initAdapter must
	 * have found one and stopDiscovery must not have run since.
	 */
	public ArrayList<BluetoothDevice> getBondedDevices(){
		return new ArrayList<>(adapter.getBondedDevices());
	}

	public void initAdapter(){
		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			listener.onAdapterUnavailable();
		}
		else {
			if (!adapter.isEnabled()) {
				listener.onBluetoothDisabled();
			}
			else {
				listener.onAdapterReady(adapter);
			}
		}
	}

	public void setListener(ConnectionListener listener) {
		this.listener = listener;
	}

	/**
	 * ESC/POS command byte sequences, starting with 27 (0x1B, ESC) or 29 (0x1D, GS). The ESC 33 mode byte is
	 * replaced as a whole, so SIZE_DOUBLE_HEIGHT and FONT_B cannot be combined by sending both.
	 */
	public static class PrinterCommands
	{
		// @formatter:off
		public static final byte[] ALIGN_LEFT 			= new byte[]{27, 97, 0};
		public static final byte[] ALIGN_CENTER 		= new byte[]{27, 97, 1};
		public static final byte[] SIZE_NORMAL 			= new byte[]{27, 33, 0};
		public static final byte[] SIZE_DOUBLE_HEIGHT 	= new byte[]{27, 33, 0x10};
		public static final byte[] BOLD_OFF 			= new byte[]{27, 69, 0};
		public static final byte[] BOLD_ON 				= new byte[]{27, 69, 1};
		public static final byte[] RESET 				= new byte[]{27, 64};
		// GS B n: white on black printing.
		public static final byte[] HIGHLIGHT_ON 		= new byte[]{29, 66, 1};
		public static final byte[] HIGHLIGHT_OFF 		= new byte[]{29, 66, 0};
		   /**
		    * Carries the same three bytes as SIZE_NORMAL, written in hex.
		    */
		   public static final byte[] SIZE_NORMAL_ALT = {0x1B, 0x21, (byte) 0x00};  // Normal text
    public static final byte[] FONT_B = {0x1B, 0x21, (byte) 0x01};  // Font B
		// @formatter:on
	}
}
