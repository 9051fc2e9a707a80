/*
 * Displays the live status screen: call, reflector, modem device, GPS position, messages, network
 * errors, a connect icon and an RX/TX background. onCreateView binds the views and registers a
 * not-exported receiver for nine app actions, each of which updates only its own views;
 * onDestroyView unregisters it. On resume the fragment first sends requests asking other
 * components to broadcast their state again. It then fills every view at once from the status
 * getters, so the screen is current before those asynchronous replies arrive. RXTXStatus picks the
 * background for the QSO state and is shared by the receiver and both refresh paths.
 */
package com.norlara.bluedvconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class LeftFragment extends Fragment {

    private TextView   bluetoothStatusTV;
    private TextView   tvCall;
    private TextView   tvCallSmall;
    private TextView   tvMMDVMDevice;
    private TextView   tvGPS;
    private TextView   tvReflector;
    private TextView   tvMessage;
    private TextView   tvNetworkErrors;
    private ImageView  DSTARConnectDisconnectImageView;
    private View view;


    public LeftFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d ("MainActivity","onCreateView");

        view = inflater.inflate(R.layout.fragment_left, container, false);
        super.onViewCreated(view, savedInstanceState);
        bluetoothStatusTV = view.findViewById(R.id.bluetoothStatusTextView2);
        tvCall = view.findViewById(R.id.DSTARCall);
        tvCallSmall = view.findViewById(R.id.DSTARCallSmall);
        tvReflector = view.findViewById(R.id.reflectorTextView);
        tvMMDVMDevice = view.findViewById(R.id.mmdvmDeviceTextView);
        tvMessage = view.findViewById(R.id.messageTextView);
        tvGPS = view.findViewById(R.id.gpsTextView);
        tvNetworkErrors = view.findViewById(R.id.neterrorTextView);

        DSTARConnectDisconnectImageView = view.findViewById(R.id.DSTARConnectImageView);

        // Shows the stored modem version straight away. A later UPDATE_MMDVM_STATUS broadcast
        // overwrites it, and Bluetooth status 2 blanks it.
        tvMMDVMDevice.setText(MMDVM.version);

        IntentFilter filter = new IntentFilter ("com.norlara.bluedvconnect.UPDATE_CALL");
        filter.addAction ("com.norlara.bluedvconnect.UPDATE_BLUETOOTH_STATUS");
        filter.addAction ("com.norlara.bluedvconnect.UPDATE_CONNECTION");
        filter.addAction ("com.norlara.bluedvconnect.UPDATE_QSO_STATUS");
        filter.addAction ("com.norlara.bluedvconnect.UPDATE_MMDVM_STATUS");
        filter.addAction ("com.norlara.bluedvconnect.ACTION_UPDATE_REFLECTOR");
        filter.addAction ("com.norlara.bluedvconnect.ACTION_UPDATE_REFLECTOR_STATUS");
        filter.addAction ("com.norlara.bluedvconnect.ACTION_UPDATE_SLOW");
        filter.addAction ("com.norlara.bluedvconnect.ACTION_UPDATE_NETWORK_ERROR_STATUS");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The receiver stays
        // registered from here until onDestroyView, so broadcasts reach the views only while this
        // layout exists.
        ContextCompat.registerReceiver(container.getContext(), broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("LeftFragment","onDestroyView");
        // Pairs with the registration in onCreateView. Without it, the receiver would keep writing
        // into the views of a destroyed layout.
        getActivity().unregisterReceiver(broadcastReceiver);
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d ("MainActivity","onResume");

        // Both run on every resume. updateScreen's requests are answered later, while
        // updateScreenNew fills the views before onResume returns.
        updateScreen();
        updateScreenNew();

    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The actions are tested in separate if statements, but an intent has one action
            // string, so at most one block runs for each intent.
            Log.d("broadcast2LeftFragment", intent.getAction());
            /*
             * UPDATE CALL
             */
            if (intent.getAction().equals("com.norlara.bluedvconnect.UPDATE_CALL")) {
                // A missing extra arrives as null, which TextView.setText shows as empty text.
                String call = intent.getStringExtra("call");
                String callsmall= intent.getStringExtra("callsmall");
                tvCall.setText(call);
                tvCallSmall.setText(callsmall);
            }

            if (intent.getAction().equals("com.norlara.bluedvconnect.ACTION_UPDATE_NETWORK_ERROR_STATUS")) {
                String networkerror = intent.getStringExtra("network_error_status");
                tvNetworkErrors.setText(networkerror);
            }

            /*
             * UPDATE REFLECTOR
             */
            if (intent.getAction().equals("com.norlara.bluedvconnect.ACTION_UPDATE_REFLECTOR")) {
                String reflectortext = intent.getStringExtra("reflector");
                tvReflector.setText(reflectortext);
            }

            /*
             * UPDATE REFLECTOR STATUS
             */
            if (intent.getAction().equals("com.norlara.bluedvconnect.ACTION_UPDATE_REFLECTOR_STATUS")) {
                String reflectortext = intent.getStringExtra("reflector");
                // updateScreen's own request carries no reflector and leaves the name as it is.
                if (reflectortext != null) tvReflector.setText(reflectortext);
            }
            /*
             * UPDATE MMDVM STATUS
             */
            if (intent.getAction().equals("com.norlara.bluedvconnect.UPDATE_MMDVM_STATUS")) {
                String mmdvmtext = intent.getStringExtra("mmdvmstatus");
                tvMMDVMDevice.setText(mmdvmtext);
            }

            /*
             * UPDATE BT STATUS
             */
            if (intent.getAction().equals("com.norlara.bluedvconnect.UPDATE_BLUETOOTH_STATUS")) {
                // 99 is the default when btstatus is absent. It, like any code outside 0 to 3,
                // matches no case and leaves the status text unchanged. Status 2 also blanks the
                // modem line until a new UPDATE_MMDVM_STATUS arrives.
                int btStatus = intent.getIntExtra("btstatus", 99);
                switch (btStatus) {
                    case 0:
                        bluetoothStatusTV.setText("");
                        break;
                    case 1:
                        bluetoothStatusTV.setText(R.string.listen);
                        break;
                    case 2:
                        bluetoothStatusTV.setText(R.string.connecting);
                        tvMMDVMDevice.setText("");
                        break;
                    case 3:
                        bluetoothStatusTV.setText(R.string.connected);
                        break;
                }
                Log.d("broadcast2", "BT update screen : " + btStatus);
            }

            /*
             * UPDATE CONNECTION
             */
            if (intent.getAction().equals("com.norlara.bluedvconnect.UPDATE_CONNECTION")) {
                // Only STOPPED, W_LOGIN and CONNECTED change the icon; other states such as
                // W_AUTHORISATION keep the current one. The status extra must be present, because
                // a switch on a null enum throws NullPointerException.
                DCSConnection.STATUS status = (DCSConnection.STATUS) intent.getSerializableExtra("status");
                switch (status) {
                    case STOPPED:
                            DSTARConnectDisconnectImageView.setImageResource(R.drawable.disconnect_disconnect_icon);
                            break;
                    case W_LOGIN:
                            DSTARConnectDisconnectImageView.setImageResource(R.drawable.disconnect_reconnect_icon);
                            break;
                    case CONNECTED:
                            DSTARConnectDisconnectImageView.setImageResource(R.drawable.connect_disconnect_icon);
                        }
                }

            /*
             * UPDATE QSO STATUS (TX, RX, LISTENING)
             */
            if (intent.getAction().equals("com.norlara.bluedvconnect.UPDATE_QSO_STATUS")) {
                // The QSO state goes straight to RXTXStatus, whose switch also needs it to be
                // non-null.
                QSOStatus.QSOSTATUS status = (QSOStatus.QSOSTATUS) intent.getSerializableExtra("qsostatus");
                    RXTXStatus(status);
                }

            /*
             * UPDATE GPS / MESSAGES
             */
            if (intent.getAction().equals("com.norlara.bluedvconnect.ACTION_UPDATE_SLOW")) {
                String lat = intent.getStringExtra("LAT");
                String lon = intent.getStringExtra("LON");
                String message = intent.getStringExtra("MESSAGE");
                // Longitude is shown first, the same order as updateScreenNew. A packet missing
                // either coordinate or the message keeps the previous text.
                if (lat != null && lon != null) tvGPS.setText(lon + " " + lat);
                if (message != null) tvMessage.setText(message);
            }
        }
    };


  /**
   * Sends three in-app requests, each tagged section 0: one on the D-STAR connect/disconnect
   * action, one on the Bluetooth screen-update action and one on the reflector-status action. The
   * last is also among the actions this fragment's own receiver listens for. getContext() and
   * requireActivity() must be available, which holds when it is called from onResume.
   */
  private void updateScreen() {

        Log.d("left","Update screen");

        Intent intent=new Intent("com.norlara.bluedvconnect.ACTION_PUSH_DSTAR_CONNECT_DISCONNECT");
        intent.setPackage(getContext().getPackageName());
        intent.putExtra ("section",0);
        intent.putExtra ("protocol","leeg"); // Requesting complete screen update
        requireActivity().sendBroadcast(intent);

        intent=new Intent("com.norlara.bluedvconnect.ACTION_BT_UPDATE_SCREEN");
        intent.setPackage(getContext().getPackageName());
        intent.putExtra ("section",0);
        requireActivity().sendBroadcast(intent);

        intent=new Intent("com.norlara.bluedvconnect.ACTION_UPDATE_REFLECTOR_STATUS");
        intent.setPackage(getContext().getPackageName());
        intent.putExtra ("section",0);
        requireActivity().sendBroadcast(intent);

        // Applies the current QSO state at once instead of waiting for an UPDATE_QSO_STATUS
        // broadcast.
        RXTXStatus(status.getRXTXStatus());
    }

    /**
     * Reads each value synchronously from status, so unlike updateScreen's requests, every view is
     * filled before this method returns. GPS text is built as longitude, one space, then latitude.
     */
    private void updateScreenNew() {

        tvCall.setText(status.getCallStatus());
        tvCallSmall.setText(status.getSmallCallStatus());

        tvReflector.setText(status.getReflectorNameStatus());

        tvGPS.setText(status.getGPSlon() + " " + status.getGPSlat());
        tvMessage.setText(status.getMessage());

        tvNetworkErrors.setText(status.getNetErr());

        // As in the broadcast handler, only CONNECTED, STOPPED and W_LOGIN set an icon; any other
        // state keeps the previous one.
        switch (status.getReflectorStatus()) {
            case CONNECTED -> DSTARConnectDisconnectImageView.setImageResource(R.drawable.connect_disconnect_icon);
            case STOPPED -> DSTARConnectDisconnectImageView.setImageResource(R.drawable.disconnect_disconnect_icon);
            case W_LOGIN -> DSTARConnectDisconnectImageView.setImageResource(R.drawable.disconnect_reconnect_icon);
        }

        RXTXStatus(status.getRXTXStatus());
    }

  @Override
  public void onPause() {
      super.onPause();
      Log.d("LeftFragment","onPause");
      }

      /**
       * Chooses the fragment background for the QSO state, so view must already be inflated and
       * status must be non-null for the switch. LISTENING also blanks the message and GPS lines.
       * RX calls playAMBEfiles.emptyQueue before changing the background. When
       * information.invertRXTX is set, the two drawables swap: RX shows the tx layout and TX shows
       * the rx layout.
       */
      private void RXTXStatus(QSOStatus.QSOSTATUS status) {
      switch (status) {
          case LISTENING:
              Log.d("qso","LeftFrag : LIST");
              view.setBackgroundResource(R.drawable.layout_call_screen);
              tvMessage.setText("");
              tvGPS.setText("");
              break;
          case RX:
              Log.d("qso","LeftFrag : RX");
              playAMBEfiles.emptyQueue();
              if (!information.invertRXTX) view.setBackgroundResource(R.drawable.layout_call_screen_rx);
              else view.setBackgroundResource(R.drawable.layout_call_screen_tx);
              break;
          case TX:
              Log.d("qso","LeftFrag : TX");
              if (!information.invertRXTX) view.setBackgroundResource(R.drawable.layout_call_screen_tx);
              else view.setBackgroundResource(R.drawable.layout_call_screen_rx);
              break;
          }
      }
 }
