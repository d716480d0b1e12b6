/*
 * Runs a Bluetooth RFCOMM server for the scoreboard activity, with up to seven remote clients, one
 * per slot, that exchange comma-separated text commands with it. A slot's listener thread accepts
 * one client, hands the socket to a ConnectionThread and closes its server socket. That
 * connection's first step on the UI thread marks the slot connected and starts the listener for
 * the next free slot. Incoming text goes through messageHandler, which applies team names and
 * colors and calls the activity's score, timeout and buzzer methods; outgoing state goes through
 * sendToConnected once a client has sent init_status. The pending and connected flags, the
 * listener fields and the connections array are shared by worker threads and the UI thread, and
 * resetFlags, closeAllConnections and closeAllListeners clear them when Bluetooth turns off and in
 * stopAll and release.
 */
package com.belvabex.digitimer11;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Holds a reference to the activity and reads and writes its fields directly. The constructor
 * registers stateReceiver only when an adapter exists; stopAll and release unregister it.
 */
public class BluetoothConnector {

    /**
     * Every listener registers its service record under this same UUID, so clients must connect
     * with it to reach any slot.
     */
    protected static final UUID SERVICE_UUID = UUID.fromString("12345678-0001-0001-0001-117ee74174e7");

    /**
     * pendingN is set by listener N right after accept and before its ConnectionThread starts, and
     * cleared on the UI thread when a connection claims it; it decides which slot number the new
     * connection announces.
     */
    protected boolean pending1;
    protected boolean pending2;
    protected boolean pending3;
    protected boolean pending4;
    protected boolean pending5;
    protected boolean pending6;
    protected boolean pending7;
    /**
     * connectedN is true once slot N's connection has been announced. sendToConnected and
     * sendToAll write only to slots whose flag is set, so connections[N-1] is expected to be
     * non-null while it is true.
     */
    protected boolean connected1;
    protected boolean connected2;
    protected boolean connected3;
    protected boolean connected4;
    protected boolean connected5;
    protected boolean connected6;
    protected boolean connected7;
    /**
     * At most one listener object per slot. startNextListener fills the first null field, and
     * closeSlot or closeAllListeners null them again. A listener whose thread has finished stays
     * in its field until closed, so its slot still counts as taken.
     */
    protected Listener1 listener1;
    protected Listener2 listener2;
    protected Listener3 listener3;
    protected Listener4 listener4;
    protected Listener5 listener5;
    protected Listener6 listener6;
    protected Listener7 listener7;
    /**
     * Set by a listener constructor when its server socket cannot be opened; release and stopAll
     * then turn the adapter off and clear the flag.
     */
    protected boolean listenFailed = false;
    /**
     * False until a client sends init_status, and set back to false each time a new connection is
     * announced; while false, sendToConnected writes nothing.
     */
    protected boolean initialized;
    private final Digitimer11 activity;
    BluetoothAdapter adapter = null;
    /**
     * Index i holds the connection accepted by listener i+1. When that listener accepts again, the
     * old connection in the slot is closed before being replaced.
     */
    protected ConnectionThread[] connections = new ConnectionThread[7];
    /**
     * Bound to the looper of the thread that builds this object; listener and connection threads
     * post their toasts and flag changes through it rather than touching the UI themselves.
     */
    protected final Handler uiHandler = new Handler();
    /**
     * Follows adapter state changes: on STATE_ON, requestEnable now finds the adapter enabled and
     * starts listening; on STATE_OFF every connection and listener is torn down.
     */
    protected final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // Intermediate states such as turning on or turning off fall through both checks
                // and are ignored.
                int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                if (state == BluetoothAdapter.STATE_ON) {
                    requestEnable();
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    handleBluetoothOff();
                }
            }
        }
    };

    /**
     * Starts with every flag false and initialized false, then looks up the default adapter. With
     * an adapter present it registers stateReceiver and either asks the user to enable Bluetooth
     * or starts the first listener.
     */
    public BluetoothConnector(Digitimer11 activityRef) {
        this.activity = activityRef;
        initialized = false;
        resetFlags();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the Bluetooth preference is turned off and saved synchronously with
        // commit(), so the option does not stay enabled, and nothing is set up.
        if (adapter == null) {
            showToast(R.string.message_bluetooth_fail);
            SharedPreferences.Editor editor = Digitimer11.prefs.edit();
            editor.putBoolean("pref_bluetooth", false);
            editor.commit();
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        activity.registerReceiver(stateReceiver, filter);
        // If Bluetooth is off and the user agrees to turn it on, the resulting STATE_ON broadcast
        // reaches stateReceiver, which calls requestEnable again and this time starts the first
        // listener.
        requestEnable();
    }

    /**
     * Leaves remote mode and redraws the layout first, then resets the flags so that
     * sendToConnected skips every slot, and only after that closes the sockets and server sockets.
     */
    public void handleBluetoothOff() {
        activity.bluetoothConnected = false;
        activity.remoteMode = false;
        activity.applyLayout();
        resetFlags();
        closeAllConnections();
        closeAllListeners();
        showToast(R.string.message_bluetooth_finish);
    }

    /**
     * slot is zero-based: 0 pairs connections[0] with listener1, up to 6 with listener7. The array
     * access comes first, so slot must be 0 to 6. Both the slot's connection and its listener are
     * closed and nulled so startNextListener can reuse the slot.
     */
    public void closeSlot(int slot) {
        if (connections[slot] != null) {
            connections[slot].close();
            connections[slot] = null;
        }
        switch (slot) {
            case 0:
                if (listener1 != null) {
                    listener1.close();
                    listener1 = null;
                }
                break;
            case 1:
                if (listener2 != null) {
                    listener2.close();
                    listener2 = null;
                }
                break;
            case 2:
                if (listener3 != null) {
                    listener3.close();
                    listener3 = null;
                }
                break;
            case 3:
                if (listener4 != null) {
                    listener4.close();
                    listener4 = null;
                }
                break;
            case 4:
                if (listener5 != null) {
                    listener5.close();
                    listener5 = null;
                }
                break;
            case 5:
                if (listener6 != null) {
                    listener6.close();
                    listener6 = null;
                }
                break;
            case 6:
                if (listener7 != null) {
                    listener7.close();
                    listener7 = null;
                }
                break;
            default:
                break;
        }
        // A new listener is started only when none is still waiting for a client, as when all
        // seven slots were taken. startNextListener then fills the first free field.
        if ((listener1 == null || !listener1.isAlive()) && (listener2 == null || !listener2.isAlive()) &&
                (listener3 == null || !listener3.isAlive()) && (listener4 == null || !listener4.isAlive()) &&
                (listener5 == null || !listener5.isAlive()) && (listener6 == null || !listener6.isAlive()) &&
                (listener7 == null || !listener7.isAlive())) {
            // Example: slots 1 to 3 are connected and listener4 is waiting. If slot 2 drops,
            // listener2 becomes null but listener4 is alive, so nothing starts here; when
            // listener4 accepts, startNextListener refills listener2. If instead all seven were
            // connected and slot 3 drops, no listener is alive and listener3 is created at once.
            startNextListener();
        }
    }

    /**
     * Writes the same text to every connected slot, but only after some client has sent
     * init_status. getBytes uses the platform default charset, which on Android is UTF-8, matching
     * how ConnectionThread decodes reads.
     */
    public void sendToConnected(String message) {
        if (initialized) {
            if (connected1) {
                connections[0].write(message.getBytes());
            }
            if (connected2) {
                connections[1].write(message.getBytes());
            }
            if (connected3) {
                connections[2].write(message.getBytes());
            }
            if (connected4) {
                connections[3].write(message.getBytes());
            }
            if (connected5) {
                connections[4].write(message.getBytes());
            }
            if (connected6) {
                connections[5].write(message.getBytes());
            }
            if (connected7) {
                connections[6].write(message.getBytes());
            }
        }
    }

    /**
     * If Bluetooth is off, opens the system enable dialog with request code 1, and listening
     * starts later through stateReceiver. If it is already on, starts the first free listener and
     * sets the activity's bluetoothConnected flag, though no client may have connected yet.
     */
    public void requestEnable() {
        if (!adapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, 1);
        } else {
            startNextListener();
            activity.bluetoothConnected = true;
        }
    }

    /**
     * Toasts are shown on the calling thread, so worker threads reach this through uiHandler.
     */
    public void showToast(int message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Unlike sendToConnected this ignores initialized, so the connect announcement from
     * ConnectionThread reaches every connected slot even before the new client has sent
     * init_status.
     */
    public void sendToAll(String message) {
        if (connected1) {
            connections[0].write(message.getBytes());
        }
        if (connected2) {
            connections[1].write(message.getBytes());
        }
        if (connected3) {
            connections[2].write(message.getBytes());
        }
        if (connected4) {
            connections[3].write(message.getBytes());
        }
        if (connected5) {
            connections[4].write(message.getBytes());
        }
        if (connected6) {
            connections[5].write(message.getBytes());
        }
        if (connected7) {
            connections[6].write(message.getBytes());
        }
    }

    /**
     * Closing a socket makes that ConnectionThread's blocked read throw, which ends its read loop
     * and the thread.
     */
    public void closeAllConnections() {
        if (connections[0] != null) {
            connections[0].close();
            connections[0] = null;
        }
        if (connections[1] != null) {
            connections[1].close();
            connections[1] = null;
        }
        if (connections[2] != null) {
            connections[2].close();
            connections[2] = null;
        }
        if (connections[3] != null) {
            connections[3].close();
            connections[3] = null;
        }
        if (connections[4] != null) {
            connections[4].close();
            connections[4] = null;
        }
        if (connections[5] != null) {
            connections[5].close();
            connections[5] = null;
        }
        if (connections[6] != null) {
            connections[6].close();
            connections[6] = null;
        }
    }

    /**
     * Closing a server socket makes a blocked accept in that listener throw, so its run loop
     * breaks and the thread ends.
     */
    public void closeAllListeners() {
        if (listener1 != null) {
            listener1.close();
            listener1 = null;
        }
        if (listener2 != null) {
            listener2.close();
            listener2 = null;
        }
        if (listener3 != null) {
            listener3.close();
            listener3 = null;
        }
        if (listener4 != null) {
            listener4.close();
            listener4 = null;
        }
        if (listener5 != null) {
            listener5.close();
            listener5 = null;
        }
        if (listener6 != null) {
            listener6.close();
            listener6 = null;
        }
        if (listener7 != null) {
            listener7.close();
            listener7 = null;
        }
    }

    /**
     * Sends the whole state as separate messages, each a comma, a five-letter key and a value:
     * maxSets, the setPoint flag, the timeout text and the timeoutRunning flag, the period, then
     * the same score, name, timeout and set fields that sendMirrorState sends, and finally the
     * colors.
     */
    public void sendSettings() {
        sendToConnected(",setse" + String.valueOf(activity.maxSets));

        if (activity.setPoint) {
            sendToConnected(",setpotrue");
        } else {
            sendToConnected(",setpofalse");
        }

        sendToConnected(",timeo" + Digitimer11.timeoutText.getText());

        if (activity.timeoutRunning) {
            sendToConnected(",tiovitrue");
        } else {
            sendToConnected(",tiovifalse");
        }

        sendToConnected(",perio" + Digitimer11.periodText.getText());
        sendToConnected(",lefsc" + Digitimer11.leftScore.getText().toString());
        sendToConnected(",rigsc" + Digitimer11.rightScore.getText().toString());
        sendToConnected(",lefse" + Digitimer11.leftSet.getText().toString());
        sendToConnected(",rigse" + Digitimer11.rightSet.getText().toString());
        sendToConnected(",lefna" + Digitimer11.leftTeam.getText());
        sendToConnected(",rigna" + Digitimer11.rightTeam.getText());
        sendToConnected(",lefti" + Digitimer11.leftTimeout.getText());
        sendToConnected(",rigti" + Digitimer11.rightTimeout.getText());

        // Sets from the current period onward are sent as 00 for both sides, and earlier sets send
        // their view text. Example: with period 3, sets 1 and 2 carry their scores and sets 3
        // upward read 00.
        for (int i = 0; i < Digitimer11.setLeftViews.length; i++) {
            if (i + 1 >= activity.period) {
                sendToConnected(",set" + String.valueOf(i + 1) + "l" + "00");
                sendToConnected(",set" + String.valueOf(i + 1) + "r" + "00");
            } else {
                sendToConnected(",set" + String.valueOf(i + 1) + "l" + Digitimer11.setLeftViews[i].getText().toString());
                sendToConnected(",set" + String.valueOf(i + 1) + "r" + Digitimer11.setRightViews[i].getText().toString());
            }
        }
        sendColors();
    }

    /**
     * Same teardown as stopAll except that applyLayout is not called, so the layout is left as it
     * is.
     */
    public void release() {

        // Turns the adapter off only if a listener failed to open its server socket, and clears
        // listenFailed so this happens only once per failure.
        if (listenFailed && adapter.isEnabled()) {
            adapter.disable();
            listenFailed = false;
        }
        activity.unregisterReceiver(stateReceiver);
        activity.bluetoothConnected = false;
        activity.remoteMode = false;
        resetFlags();
        closeAllConnections();
        closeAllListeners();
    }

    /**
     * Unregisters stateReceiver before anything else, so later adapter broadcasts no longer call
     * back into this object, then leaves remote mode, redraws and closes every slot.
     */
    public void stopAll() {

        if (listenFailed && adapter.isEnabled()) {
            adapter.disable();
            listenFailed = false;
        }
        activity.unregisterReceiver(stateReceiver);
        activity.bluetoothConnected = false;
        activity.remoteMode = false;
        activity.applyLayout();
        resetFlags();
        closeAllConnections();
        closeAllListeners();
    }

    /**
     * Sends both team colors, then the score cell colors, then three colors for each set row.
     * While not in deuce and once either side reaches pointsToWin, the side with more points gets
     * white and the other keeps its team color. Example: pointsToWin 25, left 25 and right 20
     * sends lsccowhite and the right team color for rscco. A tie at or above pointsToWin takes the
     * else branch, so the right cell goes white.
     */
    public void sendColors() {

        sendToConnected(",lefco" + Digitimer11.leftTeamColor);
        sendToConnected(",rigco" + Digitimer11.rightTeamColor);

        if (!activity.deuce && (activity.leftPoints >= activity.pointsToWin ||
                activity.rightPoints >= activity.pointsToWin)) {
            if (activity.leftPoints > activity.rightPoints) {
                sendToConnected(",lsccowhite");
                sendToConnected(",rscco" + Digitimer11.rightTeamColor);
            } else {
                sendToConnected(",lscco" + Digitimer11.leftTeamColor);
                sendToConnected(",rsccowhite");
            }
        } else {
            sendToConnected(",lscco" + Digitimer11.leftTeamColor);
            sendToConnected(",rscco" + Digitimer11.rightTeamColor);
        }

        for (int i = 0; i < Digitimer11.setLeftViews.length; i++) {

            // Sets from the current period onward are gray in all three cells. Example: with
            // period 2, set 1 gets result colors and sets 2 upward are sent gray.
            if (i >= activity.period - 1) {
                sendToConnected(",ls" + String.valueOf(i + 1) + "cogray");
                sendToConnected(",rs" + String.valueOf(i + 1) + "cogray");
                sendToConnected(",cs" + String.valueOf(i + 1) + "cogray");
            } else if (i < activity.period - 1) {
                // The winning side's cell and the middle cell go white and the losing side keeps
                // its team color. A finished set with equal scores matches neither branch and
                // sends nothing for that row.
                if (activity.leftSetScores[i] > activity.rightSetScores[i]) {
                    sendToConnected(",ls" + String.valueOf(i + 1) + "cowhite");
                    sendToConnected(",rs" + String.valueOf(i + 1) + "co" + Digitimer11.rightTeamColor);
                    sendToConnected(",cs" + String.valueOf(i + 1) + "cowhite");
                } else if (activity.leftSetScores[i] < activity.rightSetScores[i]) {
                    sendToConnected(",ls" + String.valueOf(i + 1) + "co" + Digitimer11.leftTeamColor);
                    sendToConnected(",rs" + String.valueOf(i + 1) + "cowhite");
                    sendToConnected(",cs" + String.valueOf(i + 1) + "cowhite");
                }
            }
        }
    }

    /**
     * Clears only the connected and pending flags; sockets and listener objects stay until
     * closeAllConnections, closeAllListeners or closeSlot close them.
     */
    public void resetFlags() {
        connected1 = false;
        connected2 = false;
        connected3 = false;
        connected4 = false;
        connected5 = false;
        connected6 = false;
        connected7 = false;
        pending1 = false;
        pending2 = false;
        pending3 = false;
        pending4 = false;
        pending5 = false;
        pending6 = false;
        pending7 = false;
    }

    /**
     * Sends the scores, set counts, names, timeout counts, per-set scores and colors, the same as
     * the later part of sendSettings, without maxSets, the setPoint flag, the timeout fields or
     * the period. messageHandler calls this when a client sends reset_mirror.
     */
    public void sendMirrorState() {
        sendToConnected(",lefsc" + Digitimer11.leftScore.getText().toString());
        sendToConnected(",rigsc" + Digitimer11.rightScore.getText().toString());
        sendToConnected(",lefse" + Digitimer11.leftSet.getText().toString());
        sendToConnected(",rigse" + Digitimer11.rightSet.getText().toString());
        sendToConnected(",lefna" + Digitimer11.leftTeam.getText());
        sendToConnected(",rigna" + Digitimer11.rightTeam.getText());
        sendToConnected(",lefti" + Digitimer11.leftTimeout.getText());
        sendToConnected(",rigti" + Digitimer11.rightTimeout.getText());

        for (int i = 0; i < Digitimer11.setLeftViews.length; i++) {
            if (i + 1 >= activity.period) {
                sendToConnected(",set" + String.valueOf(i + 1) + "l" + "00");
                sendToConnected(",set" + String.valueOf(i + 1) + "r" + "00");
            } else {
                sendToConnected(",set" + String.valueOf(i + 1) + "l" + Digitimer11.setLeftViews[i].getText().toString());
                sendToConnected(",set" + String.valueOf(i + 1) + "r" + Digitimer11.setRightViews[i].getText().toString());
            }
        }
        sendColors();
    }

    /**
     * Only the first switch into remote mode redraws the layout; later connections find remoteMode
     * already set and change nothing.
     */
    public void enterRemoteMode() {
        if (!activity.remoteMode) {
            activity.remoteMode = true;
            activity.applyLayout();
        }
    }

    // Starts a listener on the first free of the seven slots
    public void startNextListener() {
        // Creates at most one listener per call. The next slot gets a listener only when a
        // connection on this one is announced or when closeSlot runs. The field is set before the
        // thread starts, so closeSlot and closeAllListeners can already find and close it.
        Thread thread;
        if (listener1 == null) {
            listener1 = new Listener1();
            thread = listener1;
        } else if (listener2 == null) {
            listener2 = new Listener2();
            thread = listener2;
        } else if (listener3 == null) {
            listener3 = new Listener3();
            thread = listener3;
        } else if (listener4 == null) {
            listener4 = new Listener4();
            thread = listener4;
        } else if (listener5 == null) {
            listener5 = new Listener5();
            thread = listener5;
        } else if (listener6 == null) {
            listener6 = new Listener6();
            thread = listener6;
        } else if (listener7 == null) {
            listener7 = new Listener7();
            thread = listener7;
        } else {
            // All seven fields hold a listener, even if some have already finished, so no further
            // client is accepted until closeSlot frees one.
            showToast(R.string.message_server_full);
            return;
        }
        thread.start();
    }

    /**
     * Asks the system to make the device discoverable for 300 seconds, unless it is already both
     * connectable and discoverable.
     */
    public void requestDiscoverable() {
        if (adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            activity.startActivity(discoverableIntent);
        }
    }

    /**
     * Listener for slot 1, feeding connections[0] and pending1; Listener2 to Listener7 run the
     * same steps for their own slot, flag and array index.
     */
    protected class Listener1 extends Thread {

        protected final BluetoothServerSocket serverSocket;

        public Listener1() {
            BluetoothServerSocket tmp = null;
            try {
                // The server socket is opened in the constructor on the calling thread. On failure
                // it stays null and listenFailed is set, but the object is still stored in its
                // field, so the slot counts as taken.
                tmp = adapter.listenUsingRfcommWithServiceRecord("Digitimer11", SERVICE_UUID);
            } catch (IOException ex) {
                listenFailed = true;
            }
            serverSocket = tmp;
        }

        public void close() {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
            }
        }

        @Override
        public void run() {
            // A null server socket means the listen failed; the thread ends at once without a
            // toast or a connection.
            if (serverSocket != null) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        showToast(R.string.message_server1);
                    }
                });
                while (true) {
                    BluetoothSocket socket;
                    try {
                        // accept blocks until a client connects, and the loop repeats if it
                        // returns null. Any exception, including the one from close() shutting the
                        // server socket, ends the thread without touching any flag.
                        do {
                            socket = serverSocket.accept();
                        } while (null == socket);
                    } catch (Exception catchedException) {
                        break;
                    }
                    // The pending flag must be set before the ConnectionThread starts, because
                    // that thread's first UI step reads the pending flags to choose which slot it
                    // announces.
                    pending1 = true;
                    // An older connection still held in this slot is closed first, which also ends
                    // its read loop.
                    if (connections[0] != null) {
                        connections[0].close();
                        connections[0] = null;
                    }
                    connections[0] = new ConnectionThread(socket);
                    connections[0].start();
                    try {
                        // The server socket is closed after one client, so each listener serves
                        // exactly one connection and the while loop never runs a second time.
                        serverSocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Slot 2 listener: sets pending2 and fills connections[1], with the same steps and failure
     * handling as Listener1.
     */
    protected class Listener2 extends Thread {

        protected BluetoothServerSocket serverSocket;

        public Listener2() {
            BluetoothServerSocket tmp = null;
            try {
                tmp = adapter.listenUsingRfcommWithServiceRecord("Digitimer11", SERVICE_UUID);
            } catch (IOException ex) {
                listenFailed = true;
            }
            serverSocket = tmp;
        }

        public void close() {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
            }
        }

        @Override
        public void run() {
            if (serverSocket != null) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        showToast(R.string.message_server2);
                    }
                });
                while (true) {
                    BluetoothSocket socket;
                    try {
                        do {
                            socket = serverSocket.accept();
                        } while (null == socket);
                    } catch (Exception catchedException) {
                        break;
                    }
                    pending2 = true;
                    if (connections[1] != null) {
                        connections[1].close();
                        connections[1] = null;
                    }
                    connections[1] = new ConnectionThread(socket);
                    connections[1].start();
                    try {
                        serverSocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Slot 3 listener: sets pending3 and fills connections[2], with the same steps as Listener1.
     */
    protected class Listener3 extends Thread {

        protected BluetoothServerSocket serverSocket;

        public Listener3() {
            BluetoothServerSocket tmp = null;
            try {
                tmp = adapter.listenUsingRfcommWithServiceRecord("Digitimer11", SERVICE_UUID);
            } catch (IOException ex) {
                listenFailed = true;
            }
            serverSocket = tmp;
        }

        public void close() {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
            }
        }

        @Override
        public void run() {
            if (serverSocket != null) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        showToast(R.string.message_server3);
                    }
                });
                while (true) {
                    BluetoothSocket socket;
                    try {
                        do {
                            socket = serverSocket.accept();
                        } while (null == socket);
                    } catch (Exception catchedException) {
                        break;
                    }
                    pending3 = true;
                    if (connections[2] != null) {
                        connections[2].close();
                        connections[2] = null;
                    }
                    connections[2] = new ConnectionThread(socket);
                    connections[2].start();
                    try {
                        serverSocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Slot 4 listener: sets pending4 and fills connections[3], with the same steps as Listener1.
     */
    protected class Listener4 extends Thread {

        protected BluetoothServerSocket serverSocket;

        public Listener4() {
            BluetoothServerSocket tmp = null;
            try {
                tmp = adapter.listenUsingRfcommWithServiceRecord("Digitimer11", SERVICE_UUID);
            } catch (IOException ex) {
                listenFailed = true;
            }
            serverSocket = tmp;
        }

        public void close() {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
            }
        }

        @Override
        public void run() {
            if (serverSocket != null) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        showToast(R.string.message_server4);
                    }
                });
                while (true) {
                    BluetoothSocket socket;
                    try {
                        do {
                            socket = serverSocket.accept();
                        } while (null == socket);
                    } catch (Exception catchedException) {
                        break;
                    }
                    pending4 = true;
                    if (connections[3] != null) {
                        connections[3].close();
                        connections[3] = null;
                    }
                    connections[3] = new ConnectionThread(socket);
                    connections[3].start();
                    try {
                        serverSocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Slot 5 listener: sets pending5 and fills connections[4], with the same steps as Listener1.
     */
    protected class Listener5 extends Thread {

        protected BluetoothServerSocket serverSocket;

        public Listener5() {
            BluetoothServerSocket tmp = null;
            try {
                tmp = adapter.listenUsingRfcommWithServiceRecord("Digitimer11", SERVICE_UUID);
            } catch (IOException ex) {
                listenFailed = true;
            }
            serverSocket = tmp;
        }

        public void close() {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
            }
        }

        @Override
        public void run() {
            if (serverSocket != null) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        showToast(R.string.message_server5);
                    }
                });
                while (true) {
                    BluetoothSocket socket;
                    try {
                        do {
                            socket = serverSocket.accept();
                        } while (null == socket);
                    } catch (Exception catchedException) {
                        break;
                    }
                    pending5 = true;
                    if (connections[4] != null) {
                        connections[4].close();
                        connections[4] = null;
                    }
                    connections[4] = new ConnectionThread(socket);
                    connections[4].start();
                    try {
                        serverSocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Slot 6 listener: sets pending6 and fills connections[5], with the same steps as Listener1.
     */
    protected class Listener6 extends Thread {

        protected BluetoothServerSocket serverSocket;

        public Listener6() {
            BluetoothServerSocket tmp = null;
            try {
                tmp = adapter.listenUsingRfcommWithServiceRecord("Digitimer11", SERVICE_UUID);
            } catch (IOException ex) {
                listenFailed = true;
            }
            serverSocket = tmp;
        }

        public void close() {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
            }
        }

        @Override
        public void run() {
            if (serverSocket != null) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        showToast(R.string.message_server6);
                    }
                });
                while (true) {
                    BluetoothSocket socket;
                    try {
                        do {
                            socket = serverSocket.accept();
                        } while (null == socket);
                    } catch (Exception catchedException) {
                        break;
                    }
                    pending6 = true;
                    if (connections[5] != null) {
                        connections[5].close();
                        connections[5] = null;
                    }
                    connections[5] = new ConnectionThread(socket);
                    connections[5].start();
                    try {
                        serverSocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Slot 7 listener: sets pending7 and fills connections[6]. Its announced connection calls
     * startNextListener, which shows the server-full toast if the other six fields are still set.
     */
    protected class Listener7 extends Thread {

        protected BluetoothServerSocket serverSocket;

        public Listener7() {
            BluetoothServerSocket tmp = null;
            try {
                tmp = adapter.listenUsingRfcommWithServiceRecord("Digitimer11", SERVICE_UUID);
            } catch (IOException ex) {
                listenFailed = true;
            }
            serverSocket = tmp;
        }

        public void close() {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
            }
        }

        @Override
        public void run() {
            if (serverSocket != null) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        showToast(R.string.message_server7);
                    }
                });
                while (true) {
                    BluetoothSocket socket;
                    try {
                        do {
                            socket = serverSocket.accept();
                        } while (null == socket);
                    } catch (Exception catchedException) {
                        break;
                    }
                    pending7 = true;
                    if (connections[6] != null) {
                        connections[6].close();
                        connections[6] = null;
                    }
                    connections[6] = new ConnectionThread(socket);
                    connections[6].start();
                    try {
                        serverSocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Owns one client socket. run first posts the connect announcement to the UI thread, then
     * reads on this thread until the stream ends or fails and forwards each chunk to
     * messageHandler. write sends on the caller's thread.
     */
    protected class ConnectionThread extends Thread {

        protected final BluetoothSocket socket;
        protected final OutputStream output;
        protected final InputStream input;
        protected String connectTag;

        public ConnectionThread(BluetoothSocket socketRef) {
            socket = socketRef;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
            }
            input = tmpIn;
            output = tmpOut;
        }

        /**
         * Closing the socket also ends a blocked read in run, so this stops the thread as well.
         */
        public void close() {
            try {
                socket.close();
            } catch (IOException ex) {
            }
        }

        /**
         * On an IOException the cleanup is posted to the UI thread, where connectTag picks the
         * slot to mark disconnected, announce with a toast and free with closeSlot. connectTag is
         * only set in the announcement step, so a write that fails before then matches no branch.
         */
        public void write(byte[] bytes) {
            try {
                output.write(bytes);
            } catch (IOException e) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (connectTag == "connect1") {
                            connected1 = false;
                            showToast(R.string.message_disconnect1);
                            closeSlot(0);
                        } else if (connectTag == "connect2") {
                            connected2 = false;
                            showToast(R.string.message_disconnect2);
                            closeSlot(1);
                        } else if (connectTag == "connect3") {
                            connected3 = false;
                            showToast(R.string.message_disconnect3);
                            closeSlot(2);
                        } else if (connectTag == "connect4") {
                            connected4 = false;
                            showToast(R.string.message_disconnect4);
                            closeSlot(3);
                        } else if (connectTag == "connect5") {
                            connected5 = false;
                            showToast(R.string.message_disconnect5);
                            closeSlot(4);
                        } else if (connectTag == "connect6") {
                            connected6 = false;
                            showToast(R.string.message_disconnect6);
                            closeSlot(5);
                        } else if (connectTag == "connect7") {
                            connected7 = false;
                            showToast(R.string.message_disconnect7);
                            closeSlot(6);
                        }
                    }
                });
            }
        }

        @Override
        public void run() {
            // Runs on the UI thread: clears initialized so sendToConnected stays silent until a
            // client sends init_status, claims the first set pending flag, checked from 1 to 7,
            // marks that slot connected, tells every connected client which slot joined, then
            // enters remote mode and starts listening for the next client.
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    initialized = false;
                    if (pending1) {
                        pending1 = false;
                        showToast(R.string.message_connect1);
                        connected1 = true;
                        // Example: a connection accepted by listener3 makes every connected
                        // client, itself included, receive mod11 ads connect3.
                        sendToAll("mod11 ads connect1");
                        connectTag = "connect1";
                    } else if (pending2) {
                        pending2 = false;
                        showToast(R.string.message_connect2);
                        connected2 = true;
                        sendToAll("mod11 ads connect2");
                        connectTag = "connect2";
                    } else if (pending3) {
                        pending3 = false;
                        showToast(R.string.message_connect3);
                        connected3 = true;
                        sendToAll("mod11 ads connect3");
                        connectTag = "connect3";
                    } else if (pending4) {
                        pending4 = false;
                        showToast(R.string.message_connect4);
                        connected4 = true;
                        sendToAll("mod11 ads connect4");
                        connectTag = "connect4";
                    } else if (pending5) {
                        pending5 = false;
                        showToast(R.string.message_connect5);
                        connected5 = true;
                        sendToAll("mod11 ads connect5");
                        connectTag = "connect5";
                    } else if (pending6) {
                        pending6 = false;
                        showToast(R.string.message_connect6);
                        connected6 = true;
                        sendToAll("mod11 ads connect6");
                        connectTag = "connect6";
                    } else if (pending7) {
                        pending7 = false;
                        showToast(R.string.message_connect7);
                        connected7 = true;
                        sendToAll("mod11 ads connect7");
                        connectTag = "connect7";
                    }
                    enterRemoteMode();
                    startNextListener();
                }
            });
            // Each read returns whatever has arrived, up to 1024 bytes, so one chunk may hold
            // several commands, and handleMessage works on the chunk as it is.
            byte[] buffer = new byte[1024];
            int read;
            while (true) {
                try {
                    read = input.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    // The chunk is handed over as a Message, so parsing and every activity call
                    // made from it run on messageHandler's thread, not on this reader thread.
                    String msg = new String(buffer, 0, read, "UTF-8");
                    Message message = Message.obtain();
                    message.obj = msg;
                    messageHandler.sendMessage(message);
                } catch (IOException e) {
                    // An IOException, as when the socket is closed, ends the read loop and the
                    // thread, and so does the end of the stream. The socket is then closed.
                    break;
                }
            }
            // Ending the loop closes only the socket; the slot's connected flag and listener are
            // changed only by write's failure path, by closeSlot or by a full teardown.
            close();
        }
    }

    // Fields after the first comma carry a five-letter key followed by a value
    final Handler messageHandler = new Handler() {

        // Makes two passes over the same text. First, the comma fields set team colors and names
        // and echo them back to initialized clients. Then independent substring checks, run in a
        // fixed order, call activity actions, so one chunk can trigger several of them.
        @Override
        public void handleMessage(Message message) {
            String str = (String) message.obj;
            String[] temp;
            // Fields from index 1 onward are read, so text before the first comma is ignored and
            // text without a comma skips this loop. Example: ",lefnaTigers" splits into an empty
            // field and "lefnaTigers", and substring(5) gives Tigers.
            temp = str.split(",");
            for (int i = 1; i < temp.length; i++) {
                // contains is used, so the key may sit anywhere in the field, but substring(5)
                // still drops exactly the first five characters. Only the first matching key in
                // this order applies to a field.
                if (temp[i].contains("lefco")) {
                    Digitimer11.leftTeamColor = temp[i].substring(5);
                    activity.setTeamColor();
                    sendToConnected(",lefco" + Digitimer11.leftTeamColor);
                } else if (temp[i].contains("rigco")) {
                    Digitimer11.rightTeamColor = temp[i].substring(5);
                    activity.setTeamColor();
                    sendToConnected(",rigco" + Digitimer11.rightTeamColor);
                } else if (temp[i].contains("lefna")) {
                    Digitimer11.leftTeam.setText(temp[i].substring(5));
                    // Names longer than 11 characters are sized with fitTextSizeShort, and shorter
                    // ones with fitTextSize.
                    if (Digitimer11.leftTeam.getText().length() > 11) {
                        activity.fitTextSizeShort(Digitimer11.leftTeam);
                    } else {
                        activity.fitTextSize(Digitimer11.leftTeam);
                    }
                    sendToConnected(",lefna" + Digitimer11.leftTeam.getText());
                } else if (temp[i].contains("rigna")) {
                    Digitimer11.rightTeam.setText(temp[i].substring(5));
                    if (Digitimer11.rightTeam.getText().length() > 11) {
                        activity.fitTextSizeShort(Digitimer11.rightTeam);
                    } else {
                        activity.fitTextSize(Digitimer11.rightTeam);
                    }
                    sendToConnected(",rigna" + Digitimer11.rightTeam.getText());
                }
            }

            // Each check tests the whole chunk once, so a command repeated within one chunk runs
            // only once.
            if (str.contains("left_up")) {
                activity.leftScoreUp();
            }

            if (str.contains("left_down")) {
                activity.leftScoreDown();
            }

            if (str.contains("right_up")) {
                activity.rightScoreUp();
            }

            if (str.contains("right_down")) {
                activity.rightScoreDown();
            }

            if (str.contains("reset_score")) {
                activity.resetScores();
            }

            if (str.contains("reset_all")) {
                activity.resetGame(1);
            }

            if (str.contains("change_score")) {
                activity.teamReverse();
            }

            if (str.contains("buzzer_button_action_down")) {
                activity.startBuzzer();
            }

            if (str.contains("buzzer_button_action_up")) {
                activity.pauseBuzzer();
            }

            if (str.contains("next_period")) {
                activity.startNextPeriod(1);
            }

            if (str.contains("left_timeout_30")) {
                // timeoutMillis is set before startTimeout so that the 30 or 60 second length is
                // in place when it starts. Left commands pass 1, right commands pass 2 and start
                // commands pass 3.
                Digitimer11.timeoutMillis = 30000;
                activity.startTimeout(1);
            }

            if (str.contains("left_timeout_60")) {
                Digitimer11.timeoutMillis = 60000;
                activity.startTimeout(1);
            }

            if (str.contains("left_timeout_reset")) {
                activity.resetLeftTimeouts();
            }

            if (str.contains("right_timeout_30")) {
                Digitimer11.timeoutMillis = 30000;
                activity.startTimeout(2);
            }

            if (str.contains("right_timeout_60")) {
                Digitimer11.timeoutMillis = 60000;
                activity.startTimeout(2);
            }

            if (str.contains("right_timeout_reset")) {
                activity.resetRightTimeouts();
            }

            if (str.contains("start_timeout_30")) {
                Digitimer11.timeoutMillis = 30000;
                activity.startTimeout(3);
            }

            if (str.contains("start_timeout_60")) {
                Digitimer11.timeoutMillis = 60000;
                activity.startTimeout(3);
            }

            if (str.contains("left_timeout_plus")) {
                activity.leftTimeoutUp();
            }

            if (str.contains("left_timeout_minus")) {
                activity.leftTimeoutDown();
            }

            if (str.contains("right_timeout_plus")) {
                activity.rightTimeoutUp();
            }

            if (str.contains("right_timeout_minus")) {
                activity.rightTimeoutDown();
            }

            if (str.contains("finish_timeout")) {
                activity.finishTimeout(1);
            }

            // Lets a client ask for the current scores and colors again without resending the
            // settings.
            if (str.contains("reset_mirror")) {
                sendMirrorState();
            }

            // initialized is shared by all slots, so one client's init_status turns sending back
            // on for every connected client. The full state is then sent to all of them, and the
            // layout is built if the activity reports it is not ready.
            if (str.contains("init_status")) {
                initialized = true;
                sendSettings();
                if (!activity.layoutReady) {
                    activity.initLayout();
                }
            }
        }
    };
}
