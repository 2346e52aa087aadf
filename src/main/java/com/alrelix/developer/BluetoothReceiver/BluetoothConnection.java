/*
 * Keeps one Bluetooth RFCOMM link at a time and reports its life to the caller's Handler. start
 * opens a listening server socket and runs accept on its own thread, while connect makes a client
 * socket and runs dial on another thread. Whichever succeeds calls connected, which cancels the
 * other paths and starts a ConnectedThread that posts each read as a message. A failed dial or an
 * ended read loop calls failed, which toasts and calls start again, so the object falls back to
 * listening. Worker threads compare their own socket or thread with the current field under the
 * object's monitor before acting, so work that was cancelled reports nothing.
 */
package com.alrelix.developer.BluetoothReceiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alrelix.developer.BluetoothReceiver.storage.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * The serial-port link to the scale: listens for a device that connects in, dials a device, and
 * hands what it reads to the handler. States: 0 none, 1 listening, 2 connecting, 3 connected.
 * Handler messages: 1 state change (arg1 the state, obj the device on 3), 2 bytes read (arg1 the
 * count, obj the buffer), 4 device name ("device_name"), 5 toast text ("toast").
 * Only slot 0 is used.
 */
public class BluetoothConnection {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Taken once at construction: start uses it to open the server socket and dial uses it to stop
     * discovery.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler;
    /**
     * Assigned only in setState, so every change of state also reaches the handler.
     */
    private int state = 0;
    /**
     * The one device remembered for slot 0, compared by address in getDeviceSlot; it stays null
     * until setDeviceSlot is called with slot 0.
     */
    private BluetoothDevice slotDevice;
    private BluetoothServerSocket serverSocket;
    private Thread acceptThread;
    /**
     * The client socket of a dial in progress. dial clears it when it ends, and cancelConnect
     * closes it, which makes a blocked socket.connect() throw.
     */
    private BluetoothSocket connectSocket;
    private ConnectedThread connectedThread;

    public BluetoothConnection(Context context, Handler handler) {
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int newState, BluetoothDevice device) {
        Logger.debug("setState() " + state + " -> " + newState);
        state = newState;
        // The new state goes out in arg1 and the device in obj; obj is null for every state but 3.
        handler.obtainMessage(1, newState, -1, device).sendToTarget();
    }

    private void send(int what, String key, String text) {
        // The message's data Bundle carries one string under key: the device name for what 4, the
        // toast text for what 5.
        Message message = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /** Drops any connect or connected work and listens for a device that connects in. */
    public synchronized void start() {
        // Closing a pending dial and a live link first lets start serve both as the first listen
        // and as the reset after a failure.
        cancelConnect();
        cancelConnected();
        // A listener that is already running is kept, so repeated calls, such as those from
        // failed, open no second server socket.
        if (acceptThread == null) {
            try {
                serverSocket = adapter.listenUsingRfcommWithServiceRecord("BluetoothReceiver", SERIAL_PORT);
                acceptThread = new Thread(this::accept);
                acceptThread.start();
            } catch (IOException e) {
                // After this failure no accept thread exists, yet the state below still becomes 1.
                Logger.error("listen() failed: " + e);
            }
        }
        setState(1, null);
    }

    /** Dials the device on a thread. */
    public synchronized void connect(final BluetoothDevice device, int slot) {
        cancelConnect();
        cancelConnected();
        try {
            connectSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        } catch (IOException e) {
            Logger.error("create() failed: " + e);
            failed("Unable to connect device");
            return;
        }
        // A local copy, so the dial thread keeps the socket it was given even after connectSocket
        // is replaced or cleared.
        final BluetoothSocket socket = connectSocket;
        new Thread(() -> dial(socket, device)).start();
        setState(2, null);
    }

    private void dial(BluetoothSocket socket, BluetoothDevice device) {
        adapter.cancelDiscovery();
        try {
            socket.connect();
        } catch (IOException e) {
            synchronized (this) {
                // Only a dial whose socket is still current reports failure. A socket closed by
                // cancelConnect also fails here and is ignored, so cancelling a dial does not
                // restart listening.
                if (socket == connectSocket) {
                    close(socket);
                    connectSocket = null;
                    failed("Unable to connect device");
                }
            }
            return;
        }
        synchronized (this) {
            // A dial that succeeds after being replaced is left alone, because cancelConnect has
            // already closed its socket.
            if (socket == connectSocket) {
                connectSocket = null;
                connected(socket, device);
            }
        }
    }

    private void accept() {
        // Captured once so the loop can tell when start or cancelAccept has replaced or cleared
        // the field.
        BluetoothServerSocket server = serverSocket;
        while (true) {
            BluetoothSocket socket;
            try {
                // Blocks until a device connects. Closing the server socket in cancelAccept makes
                // it throw, which ends the thread.
                socket = server.accept();
            } catch (IOException e) {
                return;
            }
            synchronized (this) {
                // A listener whose server socket is no longer current drops the incoming socket
                // and exits.
                if (server != serverSocket) {
                    close(socket);
                    return;
                }
                // A device that connects in is taken while listening or dialling; otherwise it is
                // closed and the loop waits again.
                if (state == 1 || state == 2) {
                    connected(socket, socket.getRemoteDevice());
                } else {
                    close(socket);
                }
            }
        }
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // Cancelling all three paths leaves one live link. When accept calls this, its own server
        // socket is closed and its next accept() throws; when dial calls this, connectSocket is
        // already null.
        cancelConnect();
        cancelConnected();
        cancelAccept();
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
        // The name is sent before the state change, so the handler sees message 4 before message 1
        // with state 3.
        send(4, "device_name", device.getName());
        setState(3, device);
    }

    /** A failed connect or a lost connection: toast, then back to listening. */
    private synchronized void failed(String text) {
        send(5, "toast", text);
        // connected has already cancelled the accept thread, so start here opens a new server
        // socket.
        start();
    }

    public synchronized void write(byte[] bytes, int slot) {
        // Writes made while not connected, or for any slot but 0, are dropped.
        if (isConnected(slot)) {
            connectedThread.write(bytes);
        }
    }

    public synchronized boolean isConnected(int slot) {
        return slot == 0 && state == 3 && connectedThread != null;
    }

    public synchronized int getDeviceSlot(BluetoothDevice device) {
        // Returns 0 when the address matches the remembered device and -1 otherwise, including
        // when none is remembered.
        return slotDevice != null && slotDevice.getAddress().equals(device.getAddress()) ? 0 : -1;
    }

    public synchronized void setDeviceSlot(BluetoothDevice device, int slot) {
        if (slot == 0) {
            slotDevice = device;
        }
    }

    /** Ends every thread and socket. */
    public synchronized void stop() {
        cancelConnect();
        cancelConnected();
        cancelAccept();
        setState(0, null);
    }

    private void cancelConnect() {
        if (connectSocket != null) {
            close(connectSocket);
            connectSocket = null;
        }
    }

    private void cancelConnected() {
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    private void cancelAccept() {
        if (acceptThread != null) {
            // Closing the server socket makes the blocked accept() throw, so the thread returns.
            close(serverSocket);
            // A thread that waits in accept() is woken by the interrupt too.
            acceptThread.interrupt();
            acceptThread = null;
            serverSocket = null;
        }
    }

    /**
     * Close failures are only logged, so the cancel methods never throw.
     */
    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            Logger.error("close() failed: " + e);
        }
    }

    /** Reads from and writes to a connected device. */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                InputStream in = socket.getInputStream();
                while (true) {
                    // A new array for every read, because the handler receives this array and may
                    // read it after the next read has begun.
                    byte[] buffer = new byte[1024];
                    int bytes = in.read(buffer);
                    // -1 means the remote end closed the stream; that or an IOException ends the
                    // loop.
                    if (bytes < 0) {
                        break;
                    }
                    handler.obtainMessage(2, bytes, -1, buffer).sendToTarget();
                }
            } catch (IOException e) {
                Logger.debug("read() ended: " + e);
            }
            synchronized (BluetoothConnection.this) {
                // Only the current thread reports a loss. One ended by cancelConnected has already
                // been cleared or replaced, so it exits without a toast or a restart.
                if (connectedThread == this) {
                    connectedThread = null;
                    failed("Device connection was lost");
                }
            }
        }

        void write(byte[] bytes) {
            try {
                // A failed write is only logged; the read loop is what detects and reports a lost
                // link.
                socket.getOutputStream().write(bytes);
            } catch (IOException e) {
                Logger.error("write() failed: " + e);
            }
        }

        void cancel() {
            close(socket);
            // A thread that waits in read() is woken by the interrupt too.
            interrupt();
        }
    }
}
