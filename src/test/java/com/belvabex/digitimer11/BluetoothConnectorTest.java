/*
 * Tests the Bluetooth remote control end to end in Robolectric: each test puts pref_bluetooth on
 * and the adapter on, launches the board through Board, then connects Remote objects to the server
 * sockets of the connector's listeners. Remotes send plain commands or comma-led fields, and the
 * tests wait with waitFor until the board's worker threads and the main looper have applied them
 * and sent the new state back. Other tests cover denied and granted permissions, a missing or
 * switched-off adapter, disconnecting a chosen remote, the setting being turned off, activity
 * destruction and a full server of seven remotes.
 */
package com.belvabex.digitimer11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Remote phones connect through Robolectric's Bluetooth shadows, drive the board and mirror it. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectorTest {

    /**
     * grantAndLaunch grants all four before launch; the permission tests launch without them, so
     * the activity has to request them, and their result arrays follow this order.
     */
    static final String[] PERMISSIONS = {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_ADVERTISE",
            "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADMIN"};

    Digitimer11 activity;
    BluetoothAdapter adapter;

    /** A remote phone: what it sends reaches the board, and a thread keeps what the board sends it. */
    static class Remote {
        /**
         * Bytes written here show up on the input stream of the board's socket.
         */
        final OutputStream toBoard;
        /**
         * A StringBuffer, because the reader thread appends while the test thread reads it and
         * clears it with setLength.
         */
        final StringBuffer received = new StringBuffer();

        Remote(BluetoothServerSocket listening) throws IOException {
            // Makes a device connect to the board's listening server socket and returns the new
            // socket for the remote's side.
            BluetoothSocket socket = shadowOf(listening).deviceConnected(
                    BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
            // Feeder and sink come from the same shadow socket: the board reads what the feeder
            // gets and writes into what the sink gives back.
            toBoard = shadowOf(socket).getInputStreamFeeder();
            InputStream fromBoard = shadowOf(socket).getOutputStreamSink();
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[1024];
                try {
                    // Reads until end of stream; the IOException raised when the sink is closed
                    // also ends the thread, with nothing reported.
                    for (int n; (n = fromBoard.read(buffer)) != -1; ) {
                        // Chunks are appended in arrival order, so contains checks can match
                        // fields across several writes by the board.
                        received.append(new String(buffer, 0, n, "UTF-8"));
                    }
                } catch (IOException closed) {
                }
            });
            // A daemon thread, so a reader still blocked in read does not keep the test JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        void send(String command) throws IOException {
            toBoard.write(command.getBytes("UTF-8"));
            // Flushes so the command reaches the board now, not when the stream is closed.
            toBoard.flush();
        }
    }

    /** Runs the main thread until the worker threads have brought about the condition. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about five seconds; the assertion below then fails
        // with the condition still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs the work that the board's threads have posted to the main thread, which most
            // conditions need before they can become true.
            Board.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void enableBluetooth() {
        // Committed before launch, so the activity reads the setting as on and starts Bluetooth.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_bluetooth", true).commit();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts enabled; adapterOffAsksToEnableAndListensOnceOn turns it off again.
        shadowOf(adapter).setEnabled(true);
    }

    void grantAndLaunch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity = Board.launch();
    }

    @Test
    public void twoRemotesDriveAndMirrorTheBoard() throws Exception {
        grantAndLaunch();
        BluetoothConnector connector = activity.bluetooth;
        assertTrue(activity.bluetoothConnected);
        // The first listener is open once this toast shows, so its server socket can take a
        // remote.
        waitFor(() -> "Waiting for remote 1".equals(ShadowToast.getTextOfLatestToast()));

        Remote first = new Remote(connector.listener1.serverSocket);
        // Waits for listener2 as well, which the test needs before a second remote can connect.
        waitFor(() -> connector.connected1 && connector.listener2 != null);
        assertTrue(ShadowToast.showedToast("Remote 1 connected"));
        // The board greets the first remote with this text once it connects.
        waitFor(() -> first.received.toString().contains("mod11 ads connect1"));
        // With a remote connected the board switches to its remote layout: the display text shows,
        // the left button row is gone and the menu button is hidden.
        assertEquals(View.VISIBLE, Digitimer11.displayText.getVisibility());
        assertEquals(View.GONE, Digitimer11.leftButtonRow.getVisibility());
        assertEquals(View.INVISIBLE, Digitimer11.menuButton.getVisibility());

        Remote second = new Remote(connector.listener2.serverSocket);
        waitFor(() -> connector.connected2);

        // init_status asks for the whole board state, sent as comma-led fields.
        second.send("init_status");
        // Waits for this field to arrive, then checks that each expected field is somewhere in the
        // reply.
        waitFor(() -> second.received.toString().contains(",rs4cogray"));
        String state = second.received.toString();
        for (String field : new String[] {",setse5", ",setpofalse", ",timeo", ",perio1st", ",lefsc 0", ",rigsc 0",
                ",lefnaHOME", ",rignaGUEST", ",lefti", ",set1l00", ",lefcopink", ",rigcolightBlue"}) {
            assertTrue(field, state.contains(field));
        }

        second.send("left_up");
        // Score texts are space-padded, so a score of 1 reads " 1".
        waitFor(() -> " 1".equals(Digitimer11.leftScore.getText().toString()));
        second.send("left_up");
        // The first remote did not send anything, yet gets the new score: changes reach every
        // connected remote.
        waitFor(() -> first.received.toString().contains(",lefsc 2"));
        assertEquals(" 2", Digitimer11.leftScore.getText().toString());

        // A remote can send fields in the same form as the board's status, here a left team name
        // and a right colour.
        first.send(",lefnaEAGLES,rigcored");
        waitFor(() -> "EAGLES".contentEquals(Digitimer11.leftTeam.getText()));
        waitFor(() -> second.received.toString().contains(",rigcored"));
        // The colour field from the remote also sets the text colour of the right score view.
        assertEquals(Digitimer11.redColor, Digitimer11.rightScore.getCurrentTextColor());

        // In remote display mode the display text opens the menu; what it changes reaches the remotes.
        second.received.setLength(0);
        Board.tap(Digitimer11.displayText);
        Board.tap(ShadowDialog.getLatestDialog().findViewById(R.id.menu_reset_score));
        // received was cleared before the taps, so this field can only come from the reset and not
        // from the init_status reply, which already held it.
        waitFor(() -> second.received.toString().contains(",lefsc 0"));
        assertEquals(" 0", Digitimer11.leftScore.getText().toString());
    }

    @Test
    public void deniedPermissionTurnsTheSettingOff() throws Exception {
        activity = Board.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The second entry, BLUETOOTH_ADVERTISE, is denied; one denial is enough to switch the
        // setting off and leave no connector.
        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertFalse(Digitimer11.prefs.getBoolean("pref_bluetooth", true));
        assertFalse(activity.bluetoothEnabled);
        assertEquals(null, activity.bluetooth);
    }

    @Test
    public void grantedPermissionsStartTheServer() throws Exception {
        activity = Board.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // PERMISSION_GRANTED is 0, so a fresh int array reports every permission as granted.
        int[] results = new int[PERMISSIONS.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertTrue(activity.bluetoothConnected);
        assertTrue(activity.bluetooth.listener1 != null);

        Board.choose(activity, R.id.menu_bluetooth);
        Intent visible = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, visible.getAction());
        // The discoverable request asks for 300 seconds.
        assertEquals(300, visible.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
    }

    @Test
    public void noAdapterTurnsTheSettingOff() throws Exception {
        // With no adapter the board shows a toast and switches the setting off, even with
        // permissions granted.
        org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        grantAndLaunch();
        assertEquals("Bluetooth is not available on this device", ShadowToast.getTextOfLatestToast());
        assertFalse(Digitimer11.prefs.getBoolean("pref_bluetooth", true));
        assertFalse(activity.bluetoothConnected);
    }

    @Test
    public void adapterOffAsksToEnableAndListensOnceOn() throws Exception {
        shadowOf(adapter).setEnabled(false);
        grantAndLaunch();
        // With the adapter off the board asks the user to enable it and does not listen yet.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.bluetoothConnected);

        shadowOf(adapter).setEnabled(true);
        // The STATE_ON broadcast is what starts the listening, once idle has delivered it.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Board.idle();
        assertTrue(activity.bluetoothConnected);
        assertTrue(activity.bluetooth.listener1 != null);
    }

    @Test
    public void disconnectClosesTheChosenRemote() throws Exception {
        grantAndLaunch();
        BluetoothConnector connector = activity.bluetooth;
        Remote first = new Remote(connector.listener1.serverSocket);
        waitFor(() -> connector.connected1 && connector.listener2 != null);
        Remote second = new Remote(connector.listener2.serverSocket);
        // This toast shows after the second remote connects, so both remotes are in place before
        // the disconnect list is built.
        waitFor(() -> "Waiting for remote 3".equals(ShadowToast.getTextOfLatestToast()));
        first.send("init_status");
        waitFor(() -> connector.initialized);

        Board.tap(Digitimer11.displayText);
        Board.tap(ShadowDialog.getLatestDialog().findViewById(R.id.menu_disconnect));
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The list has one item for each connected remote, in slot order.
        assertEquals(2, list.getItems().length);
        assertEquals("Remote 2", list.getItems()[1].toString());
        // Item 0 is remote 1, so its connected flag drops and its slot in connections is emptied.
        list.clickOnItem(0);
        Board.idle();
        assertEquals("Remote 1 disconnected", ShadowToast.getTextOfLatestToast());
        assertFalse(connector.connected1);
        assertEquals(null, connector.connections[0]);

        // Only the remote still connected hears what follows.
        first.received.setLength(0);
        second.send("right_up");
        waitFor(() -> second.received.toString().contains(",rigsc 1"));
        assertFalse(first.received.toString().contains(",rigsc 1"));

        // A write that fails closes that remote's slot too.
        shadowOf(connector.connections[1].socket).getOutputStreamSink().close();
        second.send("right_up");
        waitFor(() -> !connector.connected2);
        assertEquals("Remote 2 disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals(null, connector.connections[1]);
    }

    @Test
    public void bluetoothOffRestoresTheBoard() throws Exception {
        grantAndLaunch();
        BluetoothConnector connector = activity.bluetooth;
        new Remote(connector.listener1.serverSocket);
        // Waits for remote mode, so the switch-off below has a remote layout to undo.
        waitFor(() -> activity.remoteMode && "Waiting for remote 2".equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(adapter).setEnabled(false);
        // STATE_OFF ends remote control: remotes and listeners are closed and the normal layout
        // returns.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Board.idle();
        assertEquals("Bluetooth remote control ended", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.bluetoothConnected);
        assertFalse(connector.connected1);
        assertEquals(null, connector.listener1);
        assertEquals(View.VISIBLE, Digitimer11.leftButtonRow.getVisibility());
        assertEquals(View.VISIBLE, Digitimer11.menuButton.getVisibility());
        assertEquals(View.INVISIBLE, Digitimer11.displayText.getVisibility());
    }

    @Test
    public void settingOffStopsTheConnectorAndDestroyReleasesIt() throws Exception {
        grantAndLaunch();
        BluetoothConnector connector = activity.bluetooth;
        Board.choose(activity, R.id.menu_settings);
        SettingsDialog settings = (SettingsDialog) activity.settingsDialog;
        // The box was checked because pref_bluetooth is on, so this click turns it off before
        // saving.
        settings.bluetoothCheck.performClick();
        Board.tap(settings.saveButton);
        assertFalse(activity.bluetoothConnected);
        assertEquals(null, connector.listener1);
        // Stopping also unregisters the receiver for adapter state changes.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));

        // Turns the setting back on for a second launch; Board.controller now drives that new
        // activity.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_bluetooth", true).commit();
        activity = Board.launch();
        assertTrue(activity.bluetoothConnected);
        // Destroying the activity through its lifecycle stops the connector as well.
        Board.controller.pause().stop().destroy();
        assertFalse(activity.bluetoothConnected);
        assertEquals(null, activity.bluetooth.listener1);
    }

    /** An adapter whose RFCOMM channel cannot be opened. */
    @Implements(BluetoothAdapter.class)
    public static class FailingListen extends ShadowBluetoothAdapter {
        /**
         * Replaces the adapter's listen call, so opening the server socket fails on every try.
         */
        @Override
        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            throw new IOException("no channel");
        }
    }

    @Test
    @Config(shadows = FailingListen.class)
    public void settingOffAfterFailedListeningTurnsTheAdapterOff() throws Exception {
        grantAndLaunch();
        // The failed listen leaves listenFailed set on the connector.
        assertTrue(activity.bluetooth.listenFailed);
        Board.choose(activity, R.id.menu_settings);
        SettingsDialog settings = (SettingsDialog) activity.settingsDialog;
        settings.bluetoothCheck.performClick();
        Board.tap(settings.saveButton);
        assertFalse(activity.bluetoothConnected);
        // In this case saving the setting as off also turns the adapter off.
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void remoteCommandsReachEveryPartOfTheBoard() throws Exception {
        grantAndLaunch();
        BluetoothConnector connector = activity.bluetooth;
        Remote remote = new Remote(connector.listener1.serverSocket);
        waitFor(() -> connector.connected1);
        remote.send("init_status");
        waitFor(() -> connector.initialized);
        // The steps run in order, each waiting for its condition before the next command;
        // conditions depend on earlier steps, for example right points go 0 to 1 and back to 0,
        // and left_down from 0 wraps to 99.
        Object[][] steps = {
            {"right_up", (BooleanSupplier) () -> activity.rightPoints == 1},
            {"right_down", (BooleanSupplier) () -> activity.rightPoints == 0},
            {"left_down", (BooleanSupplier) () -> activity.leftPoints == 99},
            {"change_score", (BooleanSupplier) () -> "GUEST".contentEquals(Digitimer11.leftTeam.getText())},
            {"left_timeout_30", (BooleanSupplier) () -> activity.leftTimeouts == 1 && activity.timeoutRunning},
            {"finish_timeout", (BooleanSupplier) () -> !activity.timeoutRunning},
            {"left_timeout_plus", (BooleanSupplier) () -> activity.leftTimeouts == 2},
            {"left_timeout_minus", (BooleanSupplier) () -> activity.leftTimeouts == 1},
            {"left_timeout_reset", (BooleanSupplier) () -> activity.leftTimeouts == 0},
            {"right_timeout_60", (BooleanSupplier) () -> activity.rightTimeouts == 1 && Digitimer11.timeoutMillis > 59000},
            {"right_timeout_plus", (BooleanSupplier) () -> activity.rightTimeouts == 2},
            {"right_timeout_minus", (BooleanSupplier) () -> activity.rightTimeouts == 1},
            {"right_timeout_reset", (BooleanSupplier) () -> activity.rightTimeouts == 0},
            {"start_timeout_30", (BooleanSupplier) () -> activity.timeoutRunning && Digitimer11.timeoutMillis <= 30000
                    && activity.leftTimeouts + activity.rightTimeouts == 0},
            {"next_period", (BooleanSupplier) () -> activity.period == 2},
            {"left_up", (BooleanSupplier) () -> activity.leftPoints == 1},
            {"reset_score", (BooleanSupplier) () -> activity.leftPoints == 0},
            {"buzzer_button_action_down", (BooleanSupplier) () -> Digitimer11.buzzerStarted},
            {"reset_all", (BooleanSupplier) () -> activity.period == 1
                    && remote.received.toString().contains(",perio1st")},
        };
        // A step whose condition never holds fails in waitFor, so the failing command is the one
        // last sent.
        for (Object[] step : steps) {
            remote.send((String) step[0]);
            waitFor((BooleanSupplier) step[1]);
        }
        remote.received.setLength(0);
        // received is cleared just above, so the HOME right team name checked below must come from
        // this command's reply; change_score earlier put HOME on the right.
        remote.send("reset_mirror");
        waitFor(() -> remote.received.toString().contains(",rignaHOME"));

        // A remote that closes its end ends the board's read loop without an exception.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // connections[0] is the board's reading thread for the first remote.
        Thread reading = connector.connections[0];
        // The handler is set before the close, so any exception that ends the read loop is caught
        // here and not lost.
        reading.setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        remote.toBoard.close();
        // Join returns within a second; the thread must have ended by then.
        reading.join(1000);
        assertFalse(reading.isAlive());
        assertEquals(null, crash.get());
    }

    @Test
    public void sevenRemotesFillTheServer() throws Exception {
        grantAndLaunch();
        BluetoothConnector connector = activity.bluetooth;
        // Fields listener1 to listener7 and connected1 to connected7 are reached by reflection, so
        // one loop covers all seven slots.
        for (int k = 1; k <= 7; k++) {
            java.lang.reflect.Field field = BluetoothConnector.class.getDeclaredField("listener" + k);
            waitFor(() -> get(field, connector) != null);
            Object listener = get(field, connector);
            // A listener's serverSocket is read by reflection too, since the listener's type is
            // only seen as Object here.
            new Remote((BluetoothServerSocket) listener.getClass().getDeclaredField("serverSocket").get(listener));
            java.lang.reflect.Field connected = BluetoothConnector.class.getDeclaredField("connected" + k);
            waitFor(() -> Boolean.TRUE.equals(get(connected, connector)));
        }
        // After the seventh remote the board opens no further listener and shows this toast.
        waitFor(() -> ShadowToast.showedToast("No more remotes can connect"));
        assertTrue(ShadowToast.showedToast("Remote 7 connected"));

        // A remote that leaves the full server frees its slot for the next one.
        Board.tap(Digitimer11.displayText);
        Board.tap(ShadowDialog.getLatestDialog().findViewById(R.id.menu_disconnect));
        // Item 2 is the third remote; disconnecting it makes the connector open listener3 again.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Board.idle();
        waitFor(() -> connector.listener3 != null);
        new Remote(connector.listener3.serverSocket);
        waitFor(() -> connector.connected3);
    }

    /**
     * Turns the checked IllegalAccessException into an AssertionError, so the field can be read
     * inside BooleanSupplier lambdas, which cannot throw checked exceptions.
     */
    static Object get(java.lang.reflect.Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
