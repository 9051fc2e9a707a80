/*
 * Runs the app's foreground service. It builds the D-STAR reflector connections, the MMDVM object,
 * Bluetooth, audio announcements and an optional APRS client, and links them together. onCreate
 * only registers a broadcast receiver and records the instance. An intent with the action "start",
 * or a sticky restart with a null intent, builds and links the components once, and onDestroy
 * tears them down. While the service runs, the receiver turns app-internal broadcasts into updates
 * of the shared status, the home-screen widget, the notification and connected Wear OS nodes. A
 * Handler gets Bluetooth state messages and sends radio initialization frames when the link first
 * becomes connected.
 */
package com.norlara.bluedvconnect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * The static instance is set in onCreate and cleared in onDestroy, so other classes can ask
 * through isServiceRunning() whether a service object currently exists.
 */
public class mainService extends Service {

    /**
     * The same id is used to create the channel and by every builder; on API 26 and later a
     * notification only shows if its channel id matches a created channel.
     */
    private static final String CHANNEL_ID = "CallInformation";
    private static final int NOTIFICATION_ID = 1;
    /**
     * This tracks the created-to-destroyed lifetime, which is separate from the isServiceRunning
     * field that tracks the foreground start.
     */
    private static mainService instance;

    public static String david;
    private Handler handler;
    private Runnable runnable;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, which
     * is the main thread, so handleMessage runs there; it is handed to the Bluetooth constructor
     * in startForegroundService.
     */
    private Handler btHandler = new myBTHandler();
    Thread dcsThread;
    Bluetooth bt = null;
    private DCSConnection dcs = null;
    private DPLUSconnection dplus = null;
    private MMDVM mmdvm = null;
    private QSOStatus qsoStatus = null;
    public playAMBEfiles play = null;
    private APRSClient aprs = null;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int counter = 0;
    /**
     * Holds the last reflector state received in UPDATE_CONNECTION, so the CONNECTED and W_LOGIN
     * announcements play only on a change and not on repeats; starting at STOPPED means the first
     * CONNECTED is always announced.
     */
    private DCSConnection.STATUS lastResult = DCSConnection.STATUS.STOPPED;
    private WearableMessageListener wearableListener;
    private MessageClient messageClient;
    private NodeClient nodeClient;

    /**
     * Guards startForegroundService against building and starting everything twice, and
     * stopForegroundService against acting when nothing was started.
     */
    private boolean isServiceRunning = false;

    /**
     * True only after a "connected" Bluetooth state message and false after any other state, so
     * the radio init frames go out once per transition into connected.
     */
    private boolean bluetoothStatus = false;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("mainService", "onConfigurationChanged");
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("mainSerice", "onCreate");

        handler = new Handler();

        // Every action string is compared exactly against the literals in onReceive, so a sender
        // must use the identical spelling for its broadcast to be handled.
        IntentFilter filter = new IntentFilter("com.norlara.bluedvconnect.ACTION_PUSH_DSTAR_CONNECT_DISCONNECT");

        filter.addAction("com.norlara.bluedvconnect.UPDATE_CALL");
        filter.addAction("com.norlara.bluedvconnect.UPDATE_CONNECTION");
        filter.addAction("com.norlara.bluedvconnect.UPDATE_MMDVM_STATUS");
        filter.addAction("com.norlara.bluedvconnect.UPDATE_BLUETOOTH_STATUS");
        filter.addAction("com.norlara.bluedvconnect.UPDATE_QSO_STATUS");
        filter.addAction("com.norlara.bluedvconnect.ACTION_UPDATE_REFLECTOR_STATUS2");

        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("com.norlara.bluedvconnect.ACTION_UPDATE_WATCH");
        filter.addAction("com.norlara.bluedconnect.ACTION_UPDATE_RAWGPS");

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; it is required for
        // runtime-registered receivers when targeting recent Android versions.
        this.registerReceiver(myReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // The instance is set after the receiver is registered, so isServiceRunning() turns true
        // only once broadcasts can be handled.
        mainService.instance = this;

        // Maak Wearable-instanties
        wearableListener = new WearableMessageListener();
        messageClient = Wearable.getMessageClient(this);
        nodeClient = Wearable.getNodeClient(this);

        Log.d("mainService", "Service is fully started");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("mainService", "onDestroy");

        status.setCallStatus("        ");
        status.setReflectorNameStatus("        ");

        updateWidget();
        updateWatchScreen();

        sendMessageWearRXTX("LISTENING");

        // After unregistering, onReceive is no longer called, so no broadcast can reach the
        // components while they are being disconnected below.
        unregisterReceiver(myReceiver);


        // Cancels the delayed post scheduled in startForegroundService if it has not run yet.
        handler.removeCallbacks(runnable);

        if (qsoStatus != null) {
            qsoStatus.stop();
        }

        // The disconnect is sent on both reflector connections regardless of which protocol is
        // active, since either one may be linked.
        if (dcs != null)
            dcs.sendDisconnect();

        if (dplus != null)
            dplus.sendDisconnect();

        if (aprs != null)
            aprs.disconnect();

        // The queues are static and outlive this object; they are cleared and stopped here, and a
        // later start links them to the new objects and starts them again.
        bluetoothQueueOut.clearQueue();
        bluetoothQueueOut.stopme();

        bluetoothQueueIn.clearQueue();
        bluetoothQueueIn.stopme();

        if (mmdvm != null) {
            mmdvm = null;
        }

        if (bt != null)
            bt.stopme();
        bt = null;

        // Cleared last, so isServiceRunning() reports true until teardown has finished.
        instance = null;
    }

    /**
     * The construction order is required: dcs and dplus must exist before MMDVM, which takes both;
     * mmdvm must exist before Bluetooth and playAMBEfiles; and linking happens only after
     * qsoStatus and mmdvm are set. Each component is created only if still null, so a stop
     * followed by a start in the same object reuses them.
     */
    private void startForegroundService() {
        Log.d("start", "Starting forground service");

        if (!isServiceRunning) {
            // On API 26 and later the channel must exist before startForeground posts a
            // notification on it.
            createNotificationChannel();

            // Id 1 is also the id updateCall uses, so later call updates replace this notification
            // instead of adding a second one.
            startForeground(1, buildNotification());
            Log.d("time", "startForgroundService : " + new Date());

            // information.aprs is read only at start, so changing it later has no effect until the
            // service is built again; the client is created and connected once.
            if (information.aprs)
                if (aprs == null) {
                    aprs = new APRSClient("aprs.example", 14580);
                    aprs.connect();
                }

            if (qsoStatus == null)
                qsoStatus = new QSOStatus(this);
            // The QSOStatus thread is started only when it is not already running, so a repeated
            // start does not start it twice.
            if (!qsoStatus.isAlive()) qsoStatus.start();

            Log.d("time", "DCS : " + new Date());

            if (dcs == null)
                dcs = new DCSConnection(this);
            if (dplus == null)
                dplus = new DPLUSconnection(getApplicationContext());

            Log.d("time", "MMDVM : " + new Date());

            if (mmdvm == null)
                mmdvm = new MMDVM(dcs, dplus, this);

            Log.d("time", "BT : " + new Date());

            if (bt == null)
                bt = new Bluetooth(this, btHandler, mmdvm);

            Log.d("time", "playAMBE : " + new Date());

            if (play == null)
                play = new playAMBEfiles(this, mmdvm, bt);

            // Both reflector connections get the same MMDVM and QSOStatus objects, so whichever
            // protocol is active feeds the same radio and QSO tracking.
            dcs.link(mmdvm, qsoStatus);
            dplus.link(mmdvm, qsoStatus);

            Log.d("time", "bt start : " + new Date());

            Log.d("BluetoothService", "isStarted from Service : " + bt.isStarted());
            if (!bt.isStarted()) {
                Log.d("mainService", "BT start en connect");
                bt.start();
                bt.connectDevice(information.btdevice);
            }

            // Each queue is linked before startme, so it has its targets from the moment it starts
            // running.
            bluetoothQueueOut.link(bt, mmdvm);
            bluetoothQueueOut.startme();

            bluetoothQueueIn.link(bt, mmdvm);
            bluetoothQueueIn.startme();

            // productSelector must be linked here before the Handler's connected branch calls
            // productSelector.writeData for the init frames.
            productSelector.link(bt);

            Log.d("time", "DeviceDetector : " + new Date());

            // The post runs once after 1000 ms and is cancelled in onDestroy.
            handler.postDelayed(runnable, 1000);


            // The flag is set only after everything is built and linked, so stopForegroundService
            // does nothing before that point.
            isServiceRunning = true;
        }
    }

    /**
     * Only the actions "start" and "stop" do anything. On a sticky restart the intent is null, and
     * the service brings its components up as on "start".
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("mainService", "onStartCommand");
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("start")) {
                    // A repeated "start" does nothing because startForegroundService checks
                    // isServiceRunning; other actions are ignored.
                    startForegroundService();
                } else if (action.equals("stop")) {
                    stopForegroundService();
                }
            }
        } else {
            startForegroundService();
        }

        // Retourneer START_STICKY om ervoor te zorgen dat het systeem de service opnieuw start als deze wordt afgesloten
        return START_STICKY;
    }

    // Functie voor nieuwe informatie en update van melding
    private void updateCall(String call) {
        // On API 26 and later this only logs, and the call text reaches the user through the
        // widget and the watch; below API 26 it posts a notification.
        Log.d("trace", "Call :" + call);

        int notificationId = 1;

        // Create a notification manager
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Log.d("trace", "Call :" + call);
        } else {
            String packageName = getApplicationContext().getPackageName();
            // The launcher icon is looked up by name at runtime instead of through a generated
            // resource constant.
            int smallIconId = getResources().getIdentifier("ic_launcher", "mipmap", packageName);


            // Build your notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("BlueDV Connect")
                    .setContentText("Call: " + call)
                    .setSmallIcon(smallIconId)
                    .setAutoCancel(true)
                    .setOngoing(true);
            try {
                // Posting can throw SecurityException when the app may not post notifications; the
                // exception is swallowed, so the call simply does not appear.
                notificationManager.notify(notificationId, builder.build());
            } catch (SecurityException ignored) {
            }

            builder.build();

        }
    }

    /**
     * Broadcasts UPDATE_CALL, which this service's own receiver also listens for; the receiver
     * reads only the "call" extra, so "callsmall" is used only by other listeners.
     */
    private void updateCall(String call, String callsmall) {
        Intent intent = new Intent("com.norlara.bluedvconnect.UPDATE_CALL");
        intent.putExtra("call", call);
        intent.putExtra("callsmall", callsmall);
        getApplicationContext().sendBroadcast(intent);
    }

    public static boolean isServiceRunning() {

        return instance != null;

    }

    /**
     * Below API 26 no channel is needed and the notificationManager field stays null.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(CHANNEL_ID, "Counting Service Channel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                Log.d("notify", "create not channel");
                notificationManager.createNotificationChannel(serviceChannel);
            }
        }
    }

    private Notification buildNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required on API 31 and later, and FLAG_UPDATE_CURRENT refreshes the
        // extras of an existing PendingIntent with the same request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String packageName = getPackageName();
        int smallIconId = getResources().getIdentifier("ic_launcher", "mipmap", packageName);

        // The builder is also kept in a field, besides the built notification returned to
        // startForeground.
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("BlueDV Connect")
                .setContentText("Call: ")
                .setSmallIcon(smallIconId)
                .setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), smallIconId))
                .setOngoing(true);

        return notificationBuilder.build();
    }

    /**
     * Pushes five values from the shared status, each on its own thread, so their order of arrival
     * on the watch is not guaranteed; it is called from onDestroy and when the watch asks for a
     * refresh.
     */
    public void updateWatchScreen() {

        Log.d("wear", "Connected to wear");

        sendMessageWearReflector(status.getReflectorNameStatus());
        Log.d("wear", "Sending Reflector to Wear : " + status.getBluetoothStatus().toString());

        sendMessageWearBluetooth(status.getBluetoothStatus());
        Log.d("wear", "Sending sendMessageBluetooth to Wear : " + status.getBluetoothStatus());

        sendMessageWearRXTX(status.getRXTXStatus().toString());
        Log.d("wear", "Sending sendMessageRXTX to Wear : " + status.getBluetoothStatus());

        sendMessageWearConnectDisconnect(status.getReflectorStatus().toString());
        Log.d("wear", "Sending Reflector to Wear : " + status.getBluetoothStatus().toString());

        sendMessageWearCall(status.getCallStatus());
        Log.d("wear", "Sending getReflectorNameStatus to Wear : " + status.getReflectorNameStatus());
    }

    /**
     * Tasks.await blocks and may not run on the main thread, so the work runs on a new thread. The
     * call is sent to every connected node; with no nodes the loop sends nothing, and failures and
     * interruptions are swallowed without retrying.
     */
    private void sendMessageWearCall(final String call) {
        Log.d("wear", "onConnectionSuspended");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Node> nodes = Tasks.await(Wearable.getNodeClient(getApplicationContext()).getConnectedNodes());
                    for (Node node : nodes) {
                        // getBytes uses the platform default charset, which is UTF-8 on Android,
                        // so the watch must decode with the same charset.
                        Tasks.await(Wearable.getMessageClient(getApplicationContext()).sendMessage(node.getId(), "/message_path", call.getBytes()));
                    }
                } catch (ExecutionException e) {
                } catch (InterruptedException e) {
                }
            }
        }).start();

    }

    /**
     * Same send pattern as sendMessageWearCall, on the path "/message_path_reflector"; the watch
     * tells the fields apart only by path, so the path strings must match the watch side.
     */
    private void sendMessageWearReflector(final String message) {
        Log.d("wear", "sendMessageReflector");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Node> nodes = Tasks.await(Wearable.getNodeClient(getApplicationContext()).getConnectedNodes());
                    for (Node node : nodes) {
                        Tasks.await(Wearable.getMessageClient(getApplicationContext()).sendMessage(node.getId(), "/message_path_reflector", message.getBytes()));
                    }
                } catch (ExecutionException e) {
                } catch (InterruptedException e) {
                }
            }
        }).start();

    }

    /**
     * Sends Bluetooth status words such as "NONE", "LISTEN", "CONNECTING" or "CONNECTED" on
     * "/message_path_bluetooth", using the same thread-and-await pattern.
     */
    private void sendMessageWearBluetooth(final String message) {
        Log.d("wear", "sendMessageBluetooth");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Node> nodes = Tasks.await(Wearable.getNodeClient(getApplicationContext()).getConnectedNodes());
                    for (Node node : nodes) {
                        Tasks.await(Wearable.getMessageClient(getApplicationContext()).sendMessage(node.getId(), "/message_path_bluetooth", message.getBytes()));
                    }
                } catch (ExecutionException ignored) {
                } catch (InterruptedException ignored) {
                }
            }
        }).start();

    }

    /**
     * Sends reflector connection words on "/message_path_connectdisconnect"; callers pass either
     * an enum name or one of "STOPPED", "CONNECTED" or "CONNECTING".
     */
    private void sendMessageWearConnectDisconnect(final String message) {
        Log.d("wear", "sendMessageConnectDisconnect");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Node> nodes = Tasks.await(Wearable.getNodeClient(getApplicationContext()).getConnectedNodes());
                    for (Node node : nodes) {
                        Tasks.await(Wearable.getMessageClient(getApplicationContext()).sendMessage(node.getId(), "/message_path_connectdisconnect", message.getBytes()));
                    }
                } catch (ExecutionException e) {
                } catch (InterruptedException e) {
                }
            }
        }).start();

    }

    /**
     * Sends "RX", "TX" or "LISTENING" on "/message_path_rxtx"; onDestroy sends "LISTENING" so the
     * watch does not keep showing traffic after the service stops.
     */
    private void sendMessageWearRXTX(final String message) {
        Log.d("wear", "sendMessageRXTX");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Node> nodes = Tasks.await(Wearable.getNodeClient(getApplicationContext()).getConnectedNodes());
                    for (Node node : nodes) {
                        Tasks.await(Wearable.getMessageClient(getApplicationContext()).sendMessage(node.getId(), "/message_path_rxtx", message.getBytes()));
                    }
                } catch (ExecutionException e) {
                } catch (InterruptedException e) {
                }
            }
        }).start();

    }

    /**
     * Builds one RemoteViews from the shared status and applies it to every placed instance of
     * MyAppWidget; with no widgets placed the id array is empty and nothing is shown.
     */
    private void updateWidget() {

        RemoteViews views = new RemoteViews(
                getApplicationContext().getPackageName(),
                R.layout.my_app_widget);

        views.setTextViewText(R.id.widget_Call, status.getCallStatus());
        views.setTextViewText(R.id.reflector_widget, status.getReflectorNameStatus());

        // STOPPED and DISCONNECTED share the disconnect icon, and both waiting states share the
        // reconnect icon; any other state leaves the image unset in this RemoteViews.
        switch (status.getReflectorStatus()) {
            case STOPPED:
                views.setImageViewResource(R.id.reflector_connect_disconnect, R.drawable.disconnect_disconnect_icon);
                break;
            case CONNECTED:
                views.setImageViewResource(R.id.reflector_connect_disconnect, R.drawable.connect_disconnect_icon);
                break;
            case DISCONNECTED:
                views.setImageViewResource(R.id.reflector_connect_disconnect, R.drawable.disconnect_disconnect_icon);
                break;
            case W_LOGIN:
            case W_AUTHORISATION:
                views.setImageViewResource(R.id.reflector_connect_disconnect, R.drawable.disconnect_reconnect_icon);
                break;
        }

// Instruct the widget manager to update the widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName thisWidget = new ComponentName(getApplicationContext(), MyAppWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void setServiceRunningStatus(boolean isRunning) {
        // apply writes asynchronously, so a reader right after this call may still see the old
        // value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("ServiceRunning", isRunning).apply();
    }

    /**
     * stopSelf leads to onDestroy, which does the actual teardown; the flag is reset here so a
     * later "start" in the same object builds and starts again, and the UI is told to refresh.
     */
    private void stopForegroundService() {

        if (isServiceRunning) {
            Log.d("MainActivity", "Closing service");
            stopForeground(true);
            stopSelf();
            isServiceRunning = false;
            Log.d("MainActivity", "Closed service");
            updateScreenStatus();
        }
    }

    private void updateScreenStatus() {
        // The broadcast carries no extras; receivers must query the state themselves, for example
        // through isServiceRunning().
        Intent intent = new Intent("com.norlara.bluedvconnect.UPDATE_SCREEN_STATUS");
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Runs on the main thread; each action is checked by its own if, and the actions are distinct,
     * so at most one branch does work for a given intent.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("widget", "MainService : " + intent.getAction());

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                // Turning Bluetooth off stops the service, which runs the full onDestroy teardown;
                // turning it on is only logged, and the service is not restarted.
                if (state == BluetoothAdapter.STATE_OFF) {

                    Log.d("BTR", "BT turned off");
                    stopSelf();
                }

                if (state == BluetoothAdapter.STATE_ON) {

                    Log.d("BTR", "BT turned on");
                }
            }

            if (intent.getAction().equals("com.norlara.bluedconnect.ACTION_UPDATE_RAWGPS")) {
                String rawgps = intent.getStringExtra("GPSRAW");

                // Raw GPS text is forwarded only when APRS was enabled at start; otherwise it is
                // dropped.
                if (aprs != null) aprs.sendData(rawgps);

            }

            // Stores the call, updates the notification and the watch, then takes the reflector
            // name from the active protocol: DCS and XLX read from dcs, and REF and XRF read from
            // dplus. dcs and dplus must already exist, so this branch assumes the service was
            // started.
            if (intent.getAction().equals("com.norlara.bluedvconnect.UPDATE_CALL")) {
                String call = intent.getStringExtra("call");
                Log.d("call", "call : " + call);
                status.setCallStatus(call);

                updateCall(call);
                sendMessageWearCall(call);

                String Reflector = "";

                switch (information.m_dstar) {
                    case DCS:
                        Reflector = dcs.getDestination();
                        break;
                    case REF:
                        Reflector = dplus.getDestination();
                        break;
                    case XRF:
                        Reflector = dplus.getDestination();
                        break;
                    case XLX:
                        Reflector = dcs.getDestination();
                        break;
                }
                status.setReflectorNameStatus(Reflector);

                updateWidget();
            }

            if (intent.getAction().equals("com.norlara.bluedvconnect.UPDATE_BLUETOOTH_STATUS")) {
                // A missing extra gives 99, which matches no case, so the status is left
                // unchanged; codes 0 to 3 map to the same words as in myBTHandler.
                int btstatusint = intent.getIntExtra("btstatus", 99);
                switch (btstatusint) {
                    case 0:
                        sendMessageWearBluetooth("NONE");
                        status.setBluetoothStatus("NONE");
                        break;
                    case 1:
                        sendMessageWearBluetooth("LISTEN");
                        status.setBluetoothStatus("LISTEN");
                        break;
                    case 2:
                        sendMessageWearBluetooth("CONNECTING");
                        status.setBluetoothStatus("CONNECTING");
                        break;
                    case 3:
                        sendMessageWearBluetooth("CONNECTED");
                        status.setBluetoothStatus("CONNECTED");
                        break;
                }
                Log.d("mainService", " BlueTooth status : " + btstatusint);
            }

            if (intent.getAction().equals("com.norlara.bluedvconnect.UPDATE_QSO_STATUS")) {
                QSOStatus.QSOSTATUS qsostatus;
                // The extra must be a QSOStatus.QSOSTATUS; each of the three states is sent to the
                // watch under its own name.
                qsostatus = (QSOStatus.QSOSTATUS) intent.getSerializableExtra("qsostatus");
                switch (qsostatus) {
                    case RX:
                        Log.d("qso", "MainService : RX");
                        sendMessageWearRXTX("RX");
                        break;
                    case TX:
                        Log.d("qso", "MainService : TX");
                        sendMessageWearRXTX("TX");
                        break;
                    case LISTENING:
                        Log.d("qso", "MainService : LIST");
                        sendMessageWearRXTX("LISTENING");
                        break;
                }
            }


            if (intent.getAction().equals("com.norlara.bluedvconnect.UPDATE_MMDVM_STATUS")) {

            }

            // Replays the announcement for the state already stored, without changing it: STOPPED
            // and DISCONNECTED play "@", W_LOGIN plays "#", and CONNECTED plays "!" followed by
            // the stored reflector name; W_AUTHORISATION plays nothing.
            if (intent.getAction().equals("com.norlara.bluedvconnect.ACTION_UPDATE_REFLECTOR_STATUS2")) {
                switch (status.getReflectorStatus()) {

                    case STOPPED:
                        play.playString("@");
                        break;
                    case W_LOGIN:
                        play.playString("#");
                        break;
                    case CONNECTED:
                        play.playString("!" + status.getReflectorNameStatus());
                        break;
                    case DISCONNECTED:
                        play.playString("@");
                        break;
                }
            }

            if (intent.getAction().equals("com.norlara.bluedvconnect.UPDATE_CONNECTION")) {
                DCSConnection.STATUS state;
                state = (DCSConnection.STATUS) intent.getSerializableExtra("status");
                // The state is stored before updateWidget, so the widget icon reflects this state.
                status.setReflectorStatus(state);

                updateWidget();

                // For example, a sequence of W_LOGIN, W_LOGIN and CONNECTED plays "#" plus the
                // destination once, nothing for the repeat, then "!" plus the destination. STOPPED
                // always plays "@". DISCONNECTED and W_AUTHORISATION send nothing to the watch.
                switch (state) {
                    case STOPPED:
                        if (play != null) play.playString("@");
                        sendMessageWearConnectDisconnect("STOPPED");
                        break;

                    case CONNECTED:
                        if (lastResult != state) {
                            switch (information.m_dstar) {
                                case DCS:
                                    // trim strips padding around the destination before it is
                                    // appended to the announcement prefix.
                                    play.playString("!" + dcs.getDestination().trim());
                                    break;
                                case REF:
                                    play.playString("!" + dplus.getDestination().trim());
                                    break;
                                case XRF:
                                    play.playString("!" + dplus.getDestination().trim());
                                    break;
                                case XLX:
                                    play.playString("!" + dcs.getDestination().trim());
                                    break;
                            }
                        }
                        sendMessageWearConnectDisconnect("CONNECTED");
                        break;

                    case DISCONNECTED:
                        break;

                    case W_LOGIN:
                        sendMessageWearConnectDisconnect("CONNECTING");
                        if (lastResult != state) {
                            switch (information.m_dstar) {
                                case DCS:
                                    play.playString("#" + dcs.getDestination().trim());
                                    break;
                                case REF:
                                    play.playString("#" + dplus.getDestination().trim());
                                    break;
                                case XRF:
                                    play.playString("#" + dplus.getDestination().trim());
                                    break;
                                case XLX:
                                    play.playString("#" + dcs.getDestination().trim());
                                    break;
                            }
                        }
                        break;

                    case W_AUTHORISATION:
                        break;
                }
                // Updated for every state, including the silent ones, so a sequence of CONNECTED,
                // DISCONNECTED and CONNECTED announces the connection twice.
                lastResult = state;
            }


            if (intent.getAction().equals("com.norlara.bluedvconnect.ACTION_PUSH_DSTAR_CONNECT_DISCONNECT")) {
                String host;
                int sectionextra;
                String reflector = intent.getStringExtra("reflector");
                host = intent.getStringExtra("hostname");

                // "section" picks the operation, with 1 meaning link and 2 meaning unlink; a
                // missing extra gives 100, and then only the reflector name is updated below.
                sectionextra = intent.getIntExtra("section", 100);
                String type = intent.getStringExtra("protocol");

                Log.d("receive", "received section : " + sectionextra + "host : " + host + " reflector :" + reflector + " type " + type);

                // A null reflector stores blank padded text in the status but sends an empty
                // string to the watch.
                if (reflector == null) {
                    sendMessageWearReflector("");
                    status.setReflectorNameStatus("        ");
                } else {
                    sendMessageWearReflector(reflector);
                    status.setReflectorNameStatus(reflector);
                }

                // section 1 links the reflector, section 2 unlinks it
                switch (type) {
                    case "REF":
                        if (sectionextra == 1) {
                            information.m_dstar = information.DSTAR.REF;
                            dplus.link_reflector(reflector, host);
                        }
                        if (sectionextra == 2) {
                            if (dplus != null) {
                                // The disconnect is sent before the reflector is unlinked, so it
                                // still goes to the reflector that was linked.
                                dplus.sendDisconnect();
                                dplus.unlink_reflector();
                            } else
                                Log.d("dplus", "dplus == null mainService");
                        }
                        break;
                    case "DCS":
                        if (sectionextra == 1) {
                            information.m_dstar = information.DSTAR.DCS;
                            dcs.link_reflector(reflector, host);
                        }
                        if (sectionextra == 2) {
                            if (dcs != null) {
                                dcs.sendDisconnect();
                                dcs.unlink_reflector();
                            }
                        }
                        break;

                    case "XLX":
                        if (sectionextra == 1) {
                            information.m_dstar = information.DSTAR.XLX;
                            // XLX uses the DCS connection object for linking, and REF and XRF both
                            // use dplus.
                            dcs.link_reflector(reflector, host);
                        }
                        if (sectionextra == 2) {
                            if (dcs != null) {
                                dcs.sendDisconnect();
                                dcs.unlink_reflector();
                            }
                        }
                        break;

                    case "XRF":
                        if (sectionextra == 1) {
                            information.m_dstar = information.DSTAR.XRF;
                            dplus.link_reflector(reflector, host);
                        }
                        if (sectionextra == 2) {
                            if (dplus != null) {
                                dplus.sendDisconnect();
                                dplus.unlink_reflector();
                            } else
                                Log.d("dplus", "dplus == null mainService");
                        }
                        break;
                }

                // This second switch on the section only logs.
                switch (sectionextra) {
                    case 0:

                        Log.d("trace", " Update screen");
                        break;

                    case 1:
                        Log.d("DCS", "From case : " + reflector);
                        break;

                    case 2:
                        Log.d("dcs", "niets");
                        break;
                }
            }

            if (intent.getAction().equals("com.norlara.bluedvconnect.ACTION_UPDATE_WATCH")) {


                Log.d("wear", "Updating screen watch");

                // The watch asks for a refresh, so every field is pushed again from the shared
                // status.
                updateWatchScreen();

            }

        }
    };

    /**
     * Gets messages posted by the Bluetooth object. Only what == 1, a state change with the state
     * in arg1, changes anything; codes 2 to 5 are only logged.
     */
    private class myBTHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            Log.d("DCS", "DEBUG1: " + msg.arg1);
            switch (msg.what) {
                case 3:
                    Log.d("DCS", "MESSAGE_WRITE ");
                    break;
                case 2:
                    Log.d("DCS", "MESSAGE_READ ");
                    break;
                case 4:
                    Log.d("DCS", "MESSAGE_DEVICE_NAME " + msg);
                    break;
                case 5:
                    Log.d("DCS", "MESSAGE_TOAST " + msg);
                    break;

                case 1:
                    // state change: arg1 0 = none, 1 = listen, 2 = connecting, 3 = connected
                    Log.d("BT", "MESSAGE_STATE_CHANGE: " + msg.arg1);

                    if (msg.arg1 == 0) {
                        bluetoothStatus = false;
                        status.setBluetoothStatus("NONE");
                    }
                    if (msg.arg1 == 1) {
                        bluetoothStatus = false;
                        status.setBluetoothStatus("LISTEN");

                    }
                    if (msg.arg1 == 2) {
                        bluetoothStatus = false;
                        status.setBluetoothStatus("CONNECTING");
                    }
                    // For example, arg1 sequences 2, 3, 3 send the init frames once, while 3, 1, 3
                    // send them twice, because state 1 resets bluetoothStatus in between.
                    if (msg.arg1 == 3) {
                        status.setBluetoothStatus("CONNECTED");

                        if (bluetoothStatus == false) {
                            if (bt != null) {
                                Log.d("MMDVM", "Sending init to radio");
                                // Three frames are written in a fixed order: device type,
                                // frequency, then the D-STAR mode configuration. mmdvm exists here
                                // because it is built before the Bluetooth object in
                                // startForegroundService.
                                productSelector.writeData(mmdvm.getDeviceType());
                                productSelector.writeData(mmdvm.setFrequency());
                                productSelector.writeData(mmdvm.setMMDVMConfigToDSTAR());

                            }
                        }

                        // Set after the init frames are written, so further "connected" messages
                        // skip them until a non-connected state arrives.
                        bluetoothStatus = true;
                    }
                    break;
            }
        }
    }
}
