/*
 * Shows the saved favourite reflectors and lets the user add or remove entries. onCreateView loads
 * the list from saveConfig into an adapter over that same ArrayList, so edits to fav appear once
 * the adapter is notified. Choosing a protocol swaps the reflector spinner to that protocol's host
 * list from information. The add button joins the chosen reflector and module into one entry.
 * After each add or long-press removal the whole list is written back through saveConfig, and an
 * ACTION_UPDATE_FAVORITES broadcast goes out to this app's receivers.
 */
package com.norlara.bluedvconnect;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class FavoritesFragement extends Fragment {

    private ListView favoritesListView;
    private Spinner reflectorSpinner;
    private Spinner reflectorModuleSpinner;
    private Spinner protocolSpinner;
    private ImageButton addButton;
    ArrayAdapter<String> favadapter;
    /**
     * Backing list of favadapter, shared by the add and remove handlers and saved as a whole after
     * every change.
     */
    ArrayList<String> fav;
    private TextView tvTest;

    private TextView tvVersion;

    public FavoritesFragement() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("favorites","onCreateView");
        View v = inflater.inflate(R.layout.fragment_favorites, container, false);
        Log.d("Fragment", "View created: " + v);
        if (v == null) {
            Log.d("Fragment", "View is null!");
        }

        // config is captured by the add and long-press handlers below, so both write through this
        // one instance.
        saveConfig config = new saveConfig(v.getContext());

        favoritesListView = v.findViewById(R.id.favoritesListView);

        fav = config.getFavorites();
        // The adapter wraps fav itself rather than a copy of its items, so later changes to fav
        // appear only after notifyDataSetChanged.
        favadapter = new ArrayAdapter<>(v.getContext(), R.layout.custom_list_item, fav);
        favadapter.setDropDownViewResource(R.layout.custom_list_item);
        favoritesListView.setAdapter(favadapter);

        reflectorSpinner = v.findViewById(R.id.reflector_spinner);
        reflectorModuleSpinner = v.findViewById(R.id.module_spinner);
        protocolSpinner = v.findViewById(R.id.protocol_spinner);
        addButton = v.findViewById(R.id.addImageButton);

        String[] protocol = getResources().getStringArray(R.array.dstarprotocol_favorites);
        ArrayAdapter<String> protocoladapter = new ArrayAdapter<String>(getActivity(), R.layout.default_spinner_item, protocol);
        protocoladapter.setDropDownViewResource(R.layout.default_spinner_item);
        protocolSpinner.setAdapter(protocoladapter);

        String[] reflectormodule = getResources().getStringArray(R.array.dstarreflectormodule);
        ArrayAdapter<String> reflectoradapter = new ArrayAdapter<String>(getActivity(), R.layout.default_spinner_item, reflectormodule);
        reflectoradapter.setDropDownViewResource(R.layout.default_spinner_item);
        reflectorModuleSpinner.setAdapter(reflectoradapter);

        // The reflector spinner starts on the XLX host list until the protocol listener replaces
        // its adapter.
        ArrayAdapter<String> xlxadapter = new ArrayAdapter<>(v.getContext(), R.layout.default_spinner_item, information.xlxHostList);
        xlxadapter.setDropDownViewResource(R.layout.default_spinner_item);
        reflectorSpinner.setAdapter(xlxadapter);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reflector name padded to 8 characters, module letter in the last position
                StringBuilder entry = new StringBuilder();
                // setCharAt(7) needs the padded name to be at least 8 characters long. Positions 0
                // to 6 keep what rightPad produced, and only position 7 takes the first character
                // of the module choice. No duplicate check is made, so adding the same reflector
                // and module twice stores two equal entries.
                String reflector = utils.rightPad(reflectorSpinner.getSelectedItem().toString(),8);
                entry.append(reflector);
                entry.setCharAt(7, reflectorModuleSpinner.getSelectedItem().toString().charAt(0));

                fav.add(entry.toString());
                favadapter.notifyDataSetChanged();
                // The list is saved before the broadcast is sent, so a receiver that reads
                // saveConfig on ACTION_UPDATE_FAVORITES already finds the new entry.
                config.setFavorites(fav);
                updateFavorites();
            }
        });

        protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                // Fill the reflector spinner with the hosts of the chosen protocol
                Log.d("ja", protocolSpinner.getSelectedItem().toString());
                // The selected text is compared with XLX, REF, XRF and DCS in turn. Any other
                // entry of dstarprotocol_favorites leaves the reflector spinner on its current
                // list. Here v is the selected row view, not the fragment view. It supplies the
                // Context for the new adapter, and when it is null the list stays as it is.
                if (protocolSpinner.getSelectedItem().toString().equals("XLX")) {
                    Log.d("Fragment", "View created: " + v);
                    if (v != null) {
                        ArrayAdapter<String> xlxadapter = new ArrayAdapter<>(v.getContext(), R.layout.default_spinner_item, information.xlxHostList);
                        xlxadapter.setDropDownViewResource(R.layout.default_spinner_item);
                        reflectorSpinner.setAdapter(xlxadapter);
                    }
                } else {
                if (protocolSpinner.getSelectedItem().toString().equals("REF")) {
                    if (v != null) {
                        ArrayAdapter<String> refadapter = new ArrayAdapter<>(v.getContext(), R.layout.default_spinner_item, information.refHostList);
                        refadapter.setDropDownViewResource(R.layout.default_spinner_item);
                        reflectorSpinner.setAdapter(refadapter);
                    }
                } else {
                if (protocolSpinner.getSelectedItem().toString().equals("XRF")) {
                    if (v != null) {
                        ArrayAdapter<String> xrfadapter = new ArrayAdapter<>(v.getContext(), R.layout.default_spinner_item, information.xrfHostList);
                        xrfadapter.setDropDownViewResource(R.layout.default_spinner_item);
                        reflectorSpinner.setAdapter(xrfadapter);
                    }
                } else {
                if (protocolSpinner.getSelectedItem().toString().equals("DCS")) {
                    if (v != null) {
                        ArrayAdapter<String> dcsadapter = new ArrayAdapter<>(v.getContext(), R.layout.default_spinner_item, information.dcsHostList);
                        dcsadapter.setDropDownViewResource(R.layout.default_spinner_item);
                       reflectorSpinner.setAdapter(dcsadapter);
                    }
                }
                }
                }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        favoritesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Get the item information
                String selectedItem = (String) parent.getItemAtPosition(position);
                // Remove the item from the list
                fav.remove(selectedItem);
                favadapter.notifyDataSetChanged(); // notify the adapter to update the UI
                // Saved before the broadcast, in the same order as the add handler.
                config.setFavorites(fav);
                updateFavorites();
                return true; // consume the long click event
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        Log.d("favorites","onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        Log.d ("favorites","onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d ("favorites","onPause");
        super.onPause();
    }

    /**
     * Relies on getActivity(), so it must only run while the fragment is attached, as it does from
     * the two UI handlers above. setPackage keeps the broadcast inside this app.
     */
    private void updateFavorites() {
        Intent intent=new Intent("com.norlara.bluedvconnect.ACTION_UPDATE_FAVORITES");
        intent.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(intent);
    }

}
