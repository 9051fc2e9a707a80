/*
 * Runs the landscape main screen of the app: a bottom navigation bar swaps five fragments into one
 * container, and three spinners (protocol, reflector, module) build the command that the Connect
 * button hands to DSTARSelector. The on/off switch starts or stops mainService as a foreground
 * service. Connect and Disconnect are enabled from the service state, the switch and
 * connection-status broadcasts, which the receiver gets between onResume and onPause. The static
 * information.m_dstar_selected is set by the protocol spinner and read by the reflector spinner
 * and the Connect button. Reflector host lists are downloaded only when empty, and each completed
 * download re-runs the protocol listener to refill the reflector spinner.
 */
package com.norlara.bluedvconnect;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

/**
 * Main activity.<br/>
 * This is the main screen with the navigation tabs, the reflector selection and the connect/disconnect buttons.
 *
 */
public class MainActivity extends AppCompatActivity implements downloadDSTARXLXHosts.CSVDownloadListener, downloadDSTARREFHosts.REFDownloadListener, downloadDSTARDCSHosts.DCSDownloadListener, downloadDSTARXRFHosts.XRFDownloadListener  {

    private Button connectButton;
    private Button disconnectButton;
    private Spinner reflectorSpinner;
    private Spinner reflectorModuleSpinner;
    private Spinner protocolSpinner;

    private SwitchCompat onoffSwitch;

    /**
     * Created in onCreate and filled by fillVariable before any of its getters is read; it
     * supplies and stores the last chosen reflector per protocol, the module index and the
     * favorites list.
     */
    private saveConfig config;
    /**
     * The five fragments are built once per activity instance and reused, so each navigation tap
     * shows the same fragment object rather than a new one.
     */
    private lastHeardFragment lastheardFragment;
    private RightFragment rightFragment;
    private LeftFragment leftFragment;
    private FavoritesFragement favoritesFragement;
    private InfoFragement infoFragment;


    /**
     * Intent action strings shared with other components through sendBroadcast; the receiver below
     * only gets the actions added to the IntentFilter in onResume, and each must match its sender
     * character for character.
     */
    public static final String ACTION_UPDATE_BLUETOOTH_STATUS = "com.norlara.bluedvconnect.UPDATE_BLUETOOTH_STATUS";
    public static final String ACTION_UPDATE_CONNECTION_STATUS = "com.norlara.bluedvconnect.UPDATE_CONNECTION";
    public static final String ACTION_UPDATE_CALL = "com.norlara.bluedvconnect.UPDATE_CALL";
    public static final String ACTION_UPDATE_WATCH = "com.norlara.bluedvconnect.ACTION_UPDATE_WATCH";
    public static final String UPDATE_CONNECT_DISCONNECT_BUTTON_STATUS = "com.norlara.bluedvconnect.UPDATE_SCREEN_STATUS";
    public static final String ACTION_UPDATE_REFLECTOR_STATUS = "com.norlara.bluedvconnect.ACTION_UPDATE_REFLECTOR_STATUS";
    public static final String ACTION_UPDATE_REFLECTOR_STATUS2= "com.norlara.bluedvconnect.ACTION_UPDATE_REFLECTOR_STATUS2";
    public static final String ACTION_PUSH_DSTAR_CONNECT_DISCONNECT = "com.norlara.bluedvconnect.ACTION_PUSH_DSTAR_CONNECT_DISCONNECT";
    public static final String ACTION_UPDATE_REFLECTOR = "com.norlara.bluedvconnect.ACTION_UPDATE_REFLECTOR";
    public static final String ACTION_UPDATE_MMDVM_STATUS = "com.norlara.bluedvconnect.UPDATE_MMDVM_STATUS";
    public static final String ACTION_UPDATE_QSO_STATUS = "com.norlara.bluedvconnect.UPDATE_QSO_STATUS";
    public static final String ACTION_UPDATE_ERROR_STATUS = "com.norlara.bluedvconnect.ACTION_UPDATE_ERROR_STATUS";
    public static final String ACTION_UPDATE_NETWORK_ERROR_STATUS = "com.norlara.bluedvconnect.ACTION_UPDATE_NETWORK_ERROR_STATUS";
    public static final String ACTION_BT_UPDATE_SCREEN = "com.norlara.bluedvconnect.ACTION_BT_UPDATE_SCREEN";
    public static final String ACTION_UPDATE_FAVORITES = "com.norlara.bluedvconnect.ACTION_UPDATE_FAVORITES";
    public static final String ACTION_UPDATE_SLOW = "com.norlara.bluedvconnect.ACTION_UPDATE_SLOW";
    public static final String ACTION_UPDATE_RAWGPS = "com.norlara.bluedconnect.ACTION_UPDATE_RAWGPS";

    /**
     * Extra keys paired with the actions above; a sender and its receiver must use the same key,
     * for example "status" at the connection broadcast and its read in the receiver.
     */
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_BTSTATUS = "btstatus";
    public static final String EXTRA_CALL = "call";
    public static final String EXTRA_CALL_SMALL = "callsmall";
    public static final String EXTRA_REFLECTOR = "reflector";
    public static final String EXTRA_MMDVM_STATUS = "mmdvmstatus";
    public static final String EXTRA_QSOSTATUS = "qsostatus";
    public static final String EXTRA_ERROR_STATUS = "error_status";
    public static final String EXTRA_NETWORK_ERROR_STATUS = "network_error_status";
    public static final String EXTRA_GPS_MESSAGE = "GPSRAW";
    public static final String EXTRA_SLOW_MESSAGE = "MESSAGE";
    public static final String EXTRA_SLOW_LON = "LON";
    public static final String EXTRA_SLOW_LAT = "LAT";

    /**
     * Set from the adapter state in onCreate and again in onResume; the switch is only enabled
     * after a permission check when this is true.
     */
    private boolean bluetoothEnabled = false;

    /**
     * Created near the end of onCreate and used in onResume and in the permission callback, so
     * both rely on onCreate having run first.
     */
    private BluetoothPermissionManager bluetoothPermissionManager;

     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("MainActivity", "OnCreate");
        Log.d("MainActivity", "Service running : "+isServiceRunning());
        // The screen is locked to landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_main);//Set the content layout

        leftFragment = new LeftFragment();
        lastheardFragment = new lastHeardFragment();
        rightFragment = new RightFragment();
        infoFragment = new InfoFragement();
        favoritesFragement = new FavoritesFragement();

        String filesDir = getFilesDir().toString();
         Log.d("mainActivity","File dir : "+filesDir);

        // The left fragment is the first tab shown, before the navigation listener exists.
        loadFragment(leftFragment);

        checkNotifications();

        final NavigationBarView navigation = findViewById(R.id.navigation);

        navigation.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                final int id = item.getItemId();

                Log.d("select", "ID : " + id + " : " + R.id.action_left2);
                Log.d("select", "ID : " + id + " : " + R.id.action_right2);
                // Returning true lets the navigation bar mark the tapped item as selected; an id
                // matching none of the five tabs returns false and leaves the current fragment in
                // place.
                if (id == R.id.navigation_left) {
                    loadFragment(leftFragment);
                    return true;
                } else if (id == R.id.navigation_lastheard) {
                    loadFragment(lastheardFragment);
                    return true;
                } else if (id == R.id.navigation_right) {
                    loadFragment(rightFragment);
                    return true;
                } else if (id == R.id.navigation_favorites) {
                    loadFragment(favoritesFragement);
                    return true;
                } else if (id == R.id.navigation_info) {
                    loadFragment(infoFragment);
                    return true;
                }
                return false;
            }
        });

        if (config == null) {
            config = new saveConfig(this);
        }
        config.fillVariable();

        // Each host list is downloaded only when it is empty, so a list already loaded in this
        // process is not fetched again; each task reports back through the matching listener
        // method at the end of this class.
        if (information.xlxhosts.size()==0) {
            downloadDSTARXLXHosts downloadCSVTask = new downloadDSTARXLXHosts(this);
            downloadCSVTask.execute("http://xlxapi.rlx.lu/api.php?do=GetReflectors");
        }

        if (information.refhosts.size()==0) {
            downloadDSTARREFHosts downloadREFTask = new downloadDSTARREFHosts(this);
            downloadREFTask.execute("http://hosts.reflector-lists.example/hosts/DPlus_Hosts.txt");
        }

        if (information.xrfhosts.size()==0) {
            downloadDSTARXRFHosts downloadXRFILETask = new downloadDSTARXRFHosts(this);
            downloadXRFILETask.execute("http://hosts.reflector-lists.example/hosts/DExtra_Hosts.txt");
        }

       if (information.dcshosts.size()==0) {
           downloadDSTARDCSHosts downloadDCSFILETask = new downloadDSTARDCSHosts(this);
           downloadDCSFILETask.execute("http://hosts.reflector-lists.example/hosts/DCS_Hosts.txt");
       }

        // The screen stays on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        connectButton = findViewById(R.id.connectButton);
        disconnectButton = findViewById(R.id.disconnectButton);
        reflectorSpinner = findViewById(R.id.spinner2);
        onoffSwitch = findViewById(R.id.onoffSwitch);
        reflectorModuleSpinner = findViewById(R.id.spinner3);
        protocolSpinner = findViewById(R.id.protocolSpinner);

        // The module letters come from a string-array resource, and the saved index is restored
        // directly as a spinner position, so it must stay within that array's size.
        String[] ReflectorModule = getResources().getStringArray(R.array.dstarreflectormodule);
        ArrayAdapter<String> reflectormoduleadapter = new ArrayAdapter<>(this, R.layout.default_spinner_item, ReflectorModule);
        reflectormoduleadapter.setDropDownViewResource(R.layout.default_spinner_item);
        reflectorModuleSpinner.setAdapter(reflectormoduleadapter);
        reflectorModuleSpinner.setSelection(config.getLastXLXReflectorModule());

        String[] ProtocolList = getResources().getStringArray(R.array.dstarprotocol);
        ArrayAdapter<String> protocoladapter = new ArrayAdapter<>(this, R.layout.default_spinner_item, ProtocolList);
        protocoladapter.setDropDownViewResource(R.layout.default_spinner_item);
        // Setting this adapter selects its first protocol, and the listener attached below then
        // fills the reflector spinner for that protocol.
        protocolSpinner.setAdapter(protocoladapter);

        // Both buttons start disabled; setButtonStatus and the connection-status receiver enable
        // them once the service and connection state are known.
        disconnectButton.setEnabled(false);
        disconnectButton.setTextColor(getResources().getColor(R.color.disabled_text_color));
        connectButton.setEnabled(false);
        connectButton.setTextColor(getResources().getColor(R.color.disabled_text_color));

         // Builds the link command from the spinners. In normal mode it is the reflector callsign
         // padded by utils.rightPad to width 6, a space and the module letter. In FAV mode the
         // favorite text is sent unchanged, because the module spinner is hidden then.
         connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String reflectorcallsign;
                String reflectormodule;
                String reflectorcommand = "XLX007 B";

                // With no reflector list loaded the callsign falls back to eight spaces, and with
                // no module the letter falls back to U, so a command string is always built.
                if (reflectorSpinner.getSelectedItem() != null) {
                    reflectorcallsign = reflectorSpinner.getSelectedItem().toString().trim();
                } else {
                    reflectorcallsign = "        ";
                }

                if (reflectorModuleSpinner.getSelectedItem() != null) {
                    reflectormodule = reflectorModuleSpinner.getSelectedItem().toString().trim();
                } else {
                    reflectormodule = "U";
                }

                if (reflectorSpinner.getSelectedItem() != null) {
                    reflectorcommand = reflectorSpinner.getSelectedItem().toString().trim();
                }

                String command = utils.rightPad(reflectorcallsign, 6) + " " + reflectormodule;
                // Favorites already hold a complete command, so the padded callsign plus module is
                // replaced by the raw spinner text.
                if (information.m_dstar_selected==information.DSTAR.FAV) {
                    command = reflectorcommand;
                }
                Log.d("connect", "[" + command + "]");
                if (command != null) {
                    // A new DSTARSelector is made for each click and must be linked to a context
                    // before connect is called.
                    DSTARSelector dstarSelect = new DSTARSelector();
                    dstarSelect.link(getBaseContext());
                    dstarSelect.connect(command);
                }
            }
        });

        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disconnect uses a freshly linked selector in the same way as Connect, with no
                // command text.
                DSTARSelector dstarSelect = new DSTARSelector();
                dstarSelect.link(getBaseContext());
                dstarSelect.disconnect();
            }
        });

        // Each branch sets the selected mode first, then rebuilds the reflector adapter from that
        // protocol's list and restores the saved reflector by indexOf (exact string match).
        // Setting the mode before setAdapter matters because the reflector listener reads the mode
        // to decide where to save the selection.
        protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                Log.d("ja", protocolSpinner.getSelectedItem().toString());
                // The module spinner is made visible on every protocol change, so only the FAV
                // branch hides it again.
                reflectorModuleSpinner.setVisibility(View.VISIBLE);

                if (protocolSpinner.getSelectedItem().toString().equals("XLX")) {
                    information.m_dstar_selected = information.DSTAR.XLX;
                    ArrayAdapter<String> reflectoradapter = new ArrayAdapter<String>(getBaseContext(), R.layout.default_spinner_item, information.xlxHostList);
                    reflectoradapter.setDropDownViewResource(R.layout.default_spinner_item);
                    reflectorSpinner.setAdapter(reflectoradapter);
                    int position2 = information.xlxHostList.indexOf(config.getLastXLXReflector());
                    reflectorSpinner.setSelection(position2);
                    Log.d("MainActivity", "saved module2:" + config.getLastXLXReflectorModule() + " Save reflector :" + position2+" saved: ["+config.getLastXLXReflector()+"]");

                } else if (protocolSpinner.getSelectedItem().toString().equals("REF")) {
                    information.m_dstar_selected = information.DSTAR.REF;
                    ArrayAdapter<String> reflectoradapter = new ArrayAdapter<String>(getBaseContext(), R.layout.default_spinner_item, information.refHostList);
                    reflectoradapter.setDropDownViewResource(R.layout.default_spinner_item);
                    reflectorSpinner.setAdapter(reflectoradapter);
                    int position2 = information.refHostList.indexOf(config.getLastREFReflector());
                    reflectorSpinner.setSelection(position2);
                } else if (protocolSpinner.getSelectedItem().toString().equals("XRF")) {
                    information.m_dstar_selected = information.DSTAR.XRF;
                    ArrayAdapter<String> reflectoradapter = new ArrayAdapter<String>(getBaseContext(), R.layout.default_spinner_item, information.xrfHostList);
                    reflectoradapter.setDropDownViewResource(R.layout.default_spinner_item);
                    reflectorSpinner.setAdapter(reflectoradapter);
                    int position2 = information.xrfHostList.indexOf(config.getLastXRFReflector());
                    reflectorSpinner.setSelection(position2);
                } else if (protocolSpinner.getSelectedItem().toString().equals("DCS")) {
                    information.m_dstar_selected = information.DSTAR.DCS;
                    ArrayAdapter<String> reflectoradapter = new ArrayAdapter<String>(getBaseContext(), R.layout.default_spinner_item, information.dcsHostList);
                    reflectoradapter.setDropDownViewResource(R.layout.default_spinner_item);
                    reflectorSpinner.setAdapter(reflectoradapter);
                    int position2 = information.dcsHostList.indexOf(config.getLastDCSReflector());
                    reflectorSpinner.setSelection(position2);
                } else if (protocolSpinner.getSelectedItem().toString().equals("FAV")) {
                    information.m_dstar_selected = information.DSTAR.FAV;
                    // Favorites carry their own module, so the module spinner is hidden but keeps
                    // its saved position.
                    reflectorModuleSpinner.setVisibility(View.INVISIBLE);
                    ArrayAdapter<String> reflectoradapter = new ArrayAdapter<String>(getBaseContext(), R.layout.default_spinner_item, config.getFavorites());
                    reflectoradapter.setDropDownViewResource(R.layout.default_spinner_item);
                    reflectorSpinner.setAdapter(reflectoradapter);
                    int position2 = config.getFavorites().indexOf(config.getLastFAVReflector());
                    reflectorSpinner.setSelection(position2);
                } else {
                    information.m_dstar_selected = information.DSTAR.XLX; //primary
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Saves the chosen reflector under the current mode, so each protocol remembers its own
        // last reflector, and the next protocol switch restores it.
        reflectorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                if ((information.m_dstar_selected == information.DSTAR.XLX) && ((position != -1))) {
                    config.setLastXLXReflector(reflectorSpinner.getSelectedItem().toString());
                    Log.d("MainActivity", "XLX:" + reflectorSpinner.getSelectedItem().toString());
                } else if (information.m_dstar_selected == information.DSTAR.REF) {
                    config.setLastREFReflector(reflectorSpinner.getSelectedItem().toString());
                    Log.d("MainActivity", "REF:" + reflectorSpinner.getSelectedItem().toString());
                } else if (information.m_dstar_selected == information.DSTAR.XRF) {
                    config.setLastXRFReflector(reflectorSpinner.getSelectedItem().toString());
                    Log.d("MainActivity", "XRF:" + reflectorSpinner.getSelectedItem().toString());
                } else if (information.m_dstar_selected == information.DSTAR.DCS) {
                    config.setLastDCSReflector(reflectorSpinner.getSelectedItem().toString());
                    Log.d("MainActivity", "DCS:" + reflectorSpinner.getSelectedItem().toString());
                } else if (information.m_dstar_selected == information.DSTAR.FAV) {
                    config.setLastFAVReflector(reflectorSpinner.getSelectedItem().toString());
                    Log.d("MainActivity", "FAV:" + reflectorSpinner.getSelectedItem().toString());
                }
                Log.d("MainActivity", reflectorSpinner.getSelectedItem().toString());
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                Log.d("MainActivity", "Nothing : ");
            }
        });

        reflectorModuleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                // A single module index is saved and restored for every protocol, stored as a
                // spinner position rather than the letter.
                config.setLastXLXReflectorModule(position);
                Log.d("MainActivity", "Selected module:" + Integer.toString(position));
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        Intent intent =getIntent();
        if ((intent !=null) && (intent.hasExtra("call"))) {

        }

        // With Bluetooth off or no adapter present, the switch is disabled and a long toast is
        // shown.
        if (isBluetoothEnabled(this)) {
            bluetoothEnabled = true;
        } else {
            onoffSwitch.setEnabled(false);
            Toast.makeText(getApplicationContext(), R.string.bluetooth_is_off, Toast.LENGTH_LONG).show();
            bluetoothEnabled = false;
        }

          Log.d("MainActivity", "Is old service Running: "+isServiceRunning());
          if (isServiceRunning()==false) {
              serviceIntent = new Intent(this, mainService.class);
          }

        // The switch is set to the real service state before its listener is attached, so
        // restoring the state here does not start or stop the service.
        onoffSwitch.setChecked(isServiceRunning());

        onoffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              // Acts only on a real state change: checking it while the service runs, or
              // unchecking it while it is stopped, falls through to the button refresh alone.
              if ((isChecked==true) && (isServiceRunning()==false)) {
                Log.d("MainActivity", "switch on");
                    Intent serviceIntent = new Intent(getApplicationContext(), mainService.class);
                    serviceIntent.setAction("start");
                    // The service is started in the foreground with the action "start".
                    ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);

                    Log.d("MainActivity", "Service running : "+isServiceRunning());

                // Hide the right tab while the service is on
                    navigation.getMenu().findItem(R.id.navigation_right).setVisible(false);

                    // If the right tab is active when it is hidden, the bar moves to the left tab
                    // so no hidden tab stays selected.
                    if (navigation.getSelectedItemId()== R.id.navigation_right)
                    {
                        Log.d("nav","Is true : "+(navigation.getSelectedItemId()==R.id.navigation_right));
                        navigation.setSelectedItemId(R.id.navigation_left);
                    }

              } else if ((isChecked==false) && (isServiceRunning()==true)) {
                  Log.d("MainActivity", "switch off");

                    // Broadcasts a Bluetooth status of 0 and a STOPPED connection before stopping;
                    // the receiver's STOPPED case then leaves the buttons alone because the switch
                    // is already unchecked.
                    updateBluetoothStatus(0);
                    connectionStatus(DCSConnection.STATUS.STOPPED);

                  // Stopping is also sent with startService, using the action "stop", so the
                  // service itself handles the shutdown.
                  Intent serviceIntent = new Intent(getApplicationContext(), mainService.class);
                  serviceIntent.setAction("stop");
                  startService(serviceIntent);

                    Log.d("MainActivity", "Service old status : "+isServiceRunning());

                    connectButton.setEnabled(false);
                    connectButton.setTextColor(getResources().getColor(R.color.disabled_text_color));
                    disconnectButton.setEnabled(false);
                    disconnectButton.setTextColor(getResources().getColor(R.color.disabled_text_color));

                    // The right tab comes back once the service is switched off, and an empty
                    // status string is sent to clear the status text.
                    navigation.getMenu().findItem(R.id.navigation_right).setVisible(true);
                    mmdvmStatus("");
                }
               // Runs after either branch, so the buttons are recomputed from the service check
               // and the switch on every toggle.
               setButtonStatus();
              }
        });

        Log.d("MainActivity", "OnCreate");

        // If permissions are missing they are requested, a snackbar follows after 5000 ms, and the
        // switch stays disabled until the permission result enables it.
        bluetoothPermissionManager = new BluetoothPermissionManager(this);

        // Check and request permissions
        if (!bluetoothPermissionManager.checkBluetoothPermissions()) {
            bluetoothPermissionManager.requestBluetoothPermissions();
            new Handler().postDelayed(() -> {
                Snackbar.make(findViewById(android.R.id.content), R.string.bluetooth_permission, Snackbar.LENGTH_LONG).show();
            }, 5000);
            onoffSwitch.setEnabled(false);

        } else if (bluetoothEnabled) {
            onoffSwitch.setEnabled(true);
        }
    }

    /**
     * Is bluetooth enabled?
     * @param context App context
     * @return  true/false
     */
    public static boolean isBluetoothEnabled(Context context) {

        // Returns false when the device has no Bluetooth adapter, as well as when the adapter is
        // turned off.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Set the status of the connect/disconnect buttons
     */
    private void setButtonStatus() {
        // Button rules: with no service or the switch off, both are disabled. When CONNECTED, both
        // are disabled. Any other status enables only Connect.
        if (isServiceRunning()==false || !onoffSwitch.isChecked()) {
            Log.d("MainActivity", "isServiceRunning:"+isServiceRunning());
            connectButton.setEnabled(false);
            connectButton.setTextColor(getResources().getColor(R.color.disabled_text_color));
            disconnectButton.setEnabled(false);
            disconnectButton.setTextColor(getResources().getColor(R.color.disabled_text_color));
            } else {
            // Reads the connection state through a static getter rather than from the last
            // broadcast; for example, service running, switch on and status STOPPED gives Connect
            // enabled and Disconnect disabled.
            if (DCSConnection.getStatus() == DCSConnection.STATUS.CONNECTED) {
                connectButton.setEnabled(false);
                connectButton.setTextColor(getResources().getColor(R.color.disabled_text_color));
                disconnectButton.setEnabled(false);
                disconnectButton.setTextColor(getResources().getColor(R.color.disabled_text_color));
            } else {
                connectButton.setEnabled(true);
                connectButton.setTextColor(getResources().getColor(R.color.enabled_text_color));
                disconnectButton.setEnabled(false);
                disconnectButton.setTextColor(getResources().getColor(R.color.disabled_text_color));
            }
        }
    }

    Intent serviceIntent = null;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts sent while the activity is
     * paused are not seen here and onResume rebroadcasts the connection state.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("broadcast2", intent.getAction());
            // Bluetooth adapter state changes are only logged here; the switch is re-evaluated in
            // onResume.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    Log.d("btt", "Turned off");
                }

                if (state == BluetoothAdapter.STATE_ON) {
                    Log.d("btt", "Turned ON");
                }


            }

            if (intent.getAction().equals(ACTION_UPDATE_CALL)) {
            }

            // Lets another component ask for the button refresh through a broadcast.
            if (intent.getAction().equals(UPDATE_CONNECT_DISCONNECT_BUTTON_STATUS)) {
                setButtonStatus();
            }

            // Rebuilds the reflector spinner from the current favorites list when favorites
            // change; the saved favorite selection is not restored here.
            if (intent.getAction().equals(ACTION_UPDATE_FAVORITES)) {
                ArrayAdapter<String> reflectoradapter = new ArrayAdapter<String>(getBaseContext(), R.layout.default_spinner_item, config.getFavorites());
                reflectoradapter.setDropDownViewResource(R.layout.default_spinner_item);
                reflectorSpinner.setAdapter(reflectoradapter);
            }

            // Shows the error text sent in the extra as a long snackbar on the content view.
            if (intent.getAction().equals(ACTION_UPDATE_ERROR_STATUS)) {
                String status = intent.getStringExtra(EXTRA_ERROR_STATUS);
                Snackbar.make(findViewById(android.R.id.content), status, Snackbar.LENGTH_LONG).show();
            }

            if (intent.getAction().equals(ACTION_UPDATE_BLUETOOTH_STATUS)) {
                // 99 is the fallback when the extra is absent; the value is only logged.
                int btstatus = intent.getIntExtra(EXTRA_BTSTATUS, 99);
                Log.d("broadcast2"," update screen : "+btstatus);
        }

            if (intent.getAction().equals(ACTION_UPDATE_CONNECTION_STATUS)) {

                // Read with the literal key "status", which matches both EXTRA_STATUS and the key
                // used by connectionStatus; a missing or null extra returns without touching the
                // buttons.
                DCSConnection.STATUS tmp = (DCSConnection.STATUS) intent.getSerializableExtra("status");
                if (tmp == null) {
                    return;
                }
                Log.d("MainActivity", "DSTAR connection : " + tmp.toString());
                switch (tmp) {
                    // CONNECTED and W_LOGIN both enable only Disconnect, so a login can be
                    // cancelled. STOPPED enables only Connect, and only while the service runs and
                    // the switch is on. Any other status leaves the buttons as they are.
                    case CONNECTED:
                        connectButton.setEnabled(false);
                        connectButton.setTextColor(getResources().getColor(R.color.disabled_text_color));
                        disconnectButton.setEnabled(true);
                        disconnectButton.setTextColor(getResources().getColor(R.color.enabled_text_color));

                        break;
                    case STOPPED:
                        if (isServiceRunning() && onoffSwitch.isChecked()) {//when switched off
                        connectButton.setEnabled(true);
                        connectButton.setTextColor(getResources().getColor(R.color.enabled_text_color));
                        disconnectButton.setEnabled(false);
                        disconnectButton.setTextColor(getResources().getColor(R.color.disabled_text_color));
                        }
                        break;
                    case W_LOGIN:
                        connectButton.setEnabled(false);
                        connectButton.setTextColor(getResources().getColor(R.color.disabled_text_color));
                        disconnectButton.setEnabled(true);
                        disconnectButton.setTextColor(getResources().getColor(R.color.enabled_text_color));
                        break;
                    }
                }
            }
    };

    /**     * Update the bluetooth status and send it to the UI     * @param status MainService status     */
    private void updateBluetoothStatus(int status) {
         // Sent as a normal broadcast, so fragments and this activity's own receiver can all get
         // it; this activity only logs it.
         Intent intent = new Intent(ACTION_UPDATE_BLUETOOTH_STATUS);
         intent.putExtra(EXTRA_BTSTATUS, status);
        Log.d("ALEX!","Status : "+status);
        sendBroadcast(intent);
    }

    /**     * Broadcast the D-STAR connection status.<br/>     * @param status connection status     */
    private void connectionStatus(DCSConnection.STATUS status) {
         // Used by the switch-off path and by onResume; onResume relies on the receiver being
         // registered just before, so the activity gets its own broadcast and sets the buttons.
         Intent intent = new Intent(ACTION_UPDATE_CONNECTION_STATUS);
         intent.putExtra("status", status);
         sendBroadcast(intent);    }

    /**     * On resume actions: <br/>     * - register the broadcast receiver     * - refresh bluetooth status     * - refresh connection status     * - refresh the on/off switch and the navigation     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MainActivity", "OnResume");
        Log.d("MainActivity", "onResume Service Ruynning : "+isServiceRunning());

        // The filter lists every action the receiver handles, plus QSO status; an action missing
        // here never reaches onReceive.
        IntentFilter filter = new IntentFilter(ACTION_UPDATE_CALL);
        filter.addAction(ACTION_UPDATE_BLUETOOTH_STATUS);
        filter.addAction(ACTION_UPDATE_CONNECTION_STATUS);
        filter.addAction(ACTION_UPDATE_QSO_STATUS);
        filter.addAction(ACTION_UPDATE_ERROR_STATUS);
        filter.addAction(ACTION_UPDATE_FAVORITES);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(UPDATE_CONNECT_DISCONNECT_BUTTON_STATUS);

        // On Android O and later the receiver is registered with the not-exported flag; older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter);
        }

        // Bluetooth is checked again on every resume, so turning it on in system settings and
        // returning re-enables the switch.
        if (isBluetoothEnabled(this)) {
            onoffSwitch.setEnabled(true);
            bluetoothEnabled = true;

        } else {
            onoffSwitch.setEnabled(false);
            Snackbar.make(findViewById(android.R.id.content), R.string.bluetooth_is_off, Snackbar.LENGTH_LONG).show();
            bluetoothEnabled = false;
       }

        // The permission check runs after the Bluetooth check and can only disable the switch, or
        // confirm it when Bluetooth is on; a denied permission wins even with Bluetooth on.
        if (!bluetoothPermissionManager.checkBluetoothPermissions()) {
            onoffSwitch.setEnabled(false);
        } else {
            if (bluetoothEnabled) {
                onoffSwitch.setEnabled(true);
            }
        }

        // Only ever sets the switch to checked. If it was unchecked and the service runs, the
        // listener fires, finds the service already running, and only refreshes the buttons.
        if (isServiceRunning()==true) {
            onoffSwitch.setChecked(true);
        }

        // Rebroadcasts the current reflector status so the button state set while paused catches
        // up.
        connectionStatus(status.getReflectorStatus());

        // Hide the right tab while the service is on
        if (onoffSwitch.isChecked()==true) {
            final NavigationBarView navigation = findViewById(R.id.navigation);

            navigation.getMenu().findItem(R.id.navigation_right).setVisible(false);

            if (navigation.getSelectedItemId()==R.id.navigation_right)
            {
                Log.d("nav","Is true : "+(navigation.getSelectedItemId()==R.id.navigation_right));
                navigation.setSelectedItemId(R.id.navigation_left);
            }

        }

    }

    /**     * On pause we disable the broadcast receiver     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("MainActivity", "OnPause");
        // Pairs with the registration in onResume; each resume registers the receiver once and
        // each pause removes it.
        unregisterReceiver(broadcastReceiver);
    }

    /**     * Broadcast receiver destroyed     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MainActivity", "OnDestroy");
        // The receiver was already removed in onPause, so unregistering again throws
        // IllegalArgumentException, which is caught and ignored here.
        if (broadcastReceiver != null)
            try {
                unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException e) {
                // receiver not registered
            }
    }

    /**     * On bluetooth permission result <br/>     * The on/off switch is disabled when the bluetooth permission is denied.     * @param requestCode Request code     * @param permissions Bluetooth permission     * @param grantResults Grant results     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission manager gets the result first, then this method applies its own switch
        // rule.
        bluetoothPermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);

           // Only request code 1 is checked, and only entries named Manifest.permission.BLUETOOTH
           // change the switch; any other permission in the result leaves it as it is.
           if (requestCode == 1) {
            for (int i = 0; i < (permissions.length); i++) {
                 if (permissions[i].equals(Manifest.permission.BLUETOOTH)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        onoffSwitch.setEnabled(true);
                    } else {
                        onoffSwitch.setEnabled(false);
                     }
                }

            }
        }

    }

    /**     * Update the current call to the UI. This normally displays the callsign of the person "on air"     * @param val callsign     * @param valsmall small call text     */
    private void updateCall(String val, String valsmall) {
         // Sends the callsign and its small text together in one broadcast for the screens that
         // show who is on air.
         Intent intent = new Intent(ACTION_UPDATE_CALL);
         intent.putExtra(EXTRA_CALL, val);
         intent.putExtra(EXTRA_CALL_SMALL, valsmall);
         sendBroadcast(intent);
    }

    /**     * Display the MMVDM status on the on air screen     * @param val Status text.     */
    private void mmdvmStatus(String val) {
        // Sent with an empty string when the service is switched off, which clears the status
        // text.
        Intent intent = new Intent(ACTION_UPDATE_MMDVM_STATUS);
        intent.putExtra(EXTRA_MMDVM_STATUS, val);
       sendBroadcast(intent);
    }

    /**     * Old way of checking if our service is running.<br/>     * This is not used anymore.     * Remark : We use a preference setting to store the status from the service.     */
    private boolean isServiceRunningFromPreferences() {
        // Reads the "ServiceRunning" flag from the default preferences, false when the key was
        // never written.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Log.d("MainActivity","Service is started : "+preferences.getBoolean("ServiceRunning", false));
        return preferences.getBoolean("ServiceRunning", false);
    }

    /**     * Sets the status of the service     * @param isRunning service running status to store     */
    private void setServiceRunningStatus(boolean isRunning) {
        // apply writes the flag asynchronously, so a read right after may still see the old value
        // in storage, though the in-memory preferences are updated at once.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ServiceRunning", isRunning);
        editor.apply();
    }

    /**     * Check if the service is running using a static method of the service.     * Currently not in use.     * @return true/false     */
    private static boolean isServiceInstanceRunning() {
        // Delegates to a static check on the service class.
        return mainService.isServiceRunning();
    }

    /**     * Check with android.app.ActivityManager if mainService is running.     * @return true/false     */
    private boolean isServiceRunning() {
        // Scans every running service with no count limit and matches mainService by its full
        // class name; it is called often, each time making a fresh system query.
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (mainService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**     * We need notifications to show what happens in the background.     */
    private void checkNotifications() {
        // Only reports disabled notifications with a snackbar; it does not request them.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (!notificationManager.areNotificationsEnabled()) {
                // Notifications are not enabled
                Log.d("NotificationCheck", "Notifications are disabled");
               // Show a message or notify the user
                Snackbar.make(findViewById(android.R.id.content), R.string.notification_permission, Snackbar.LENGTH_LONG).show();
             } else {
                // Notifications are enabled
                Log.d("NotificationCheck", "Notifications are enabled");
            }
        } else {
            // NotificationManager is not available
            Log.d("NotificationCheck", "NotificationManager is null");
        }
    }

    /***
     * Load the given fragment into the container of the UI
     * @param fragment fragment to show
     */
    private void loadFragment(Fragment fragment) {// load fragment
        // replace removes whatever fragment the container held before adding the new one; commit
        // runs the change asynchronously on the main thread.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    /**
     * A host list that arrives after the reflector spinner was filled is shown by selecting the
     * chosen protocol again.
     */
    private void refreshReflectorSpinner() {
        // Calls the protocol listener directly with the current position, so the reflector adapter
        // is rebuilt from the updated host list and the saved choice is selected again; the view
        // argument is null, which that listener does not use.
        protocolSpinner.getOnItemSelectedListener().onItemSelected(protocolSpinner, null, protocolSpinner.getSelectedItemPosition(), 0);
    }

    @Override
    public void onCSVDownloadComplete(ArrayList<String> data) {
        refreshReflectorSpinner();
    }

    @Override
    public void onCSVDownloadError(String e) {

    }

    @Override
    public void onREFDownloadComplete(ArrayList<String> data) {
        refreshReflectorSpinner();
    }

    @Override
    public void onREFDownloadError(String e) {

    }

    @Override
    public void onXRFDownloadComplete(ArrayList<String> data) {
        refreshReflectorSpinner();
    }

    @Override
    public void onXRFDownloadError(String e) {

    }

    @Override
    public void onDCSDownloadComplete(ArrayList<String> data) {
        refreshReflectorSpinner();
    }

    @Override
    public void onDCSDownloadError(String e) {

    }
}
