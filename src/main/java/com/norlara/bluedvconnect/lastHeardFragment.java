/*
 * Shows the last-heard callsigns and, when one is tapped, looks up its owner online and fills in
 * the name and location fields. onCreateView binds a ListView to lastheard's list and registers a
 * listener that rebuilds the adapter on the UI thread whenever a call is added. A tap runs
 * getUserinfo, which shows the progress bar, sends an asynchronous OkHttp request, and posts every
 * view update from OkHttp's background thread back through runOnUiThread. Updates are dropped when
 * the fragment has no activity.
 */
package com.norlara.bluedvconnect;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class lastHeardFragment extends Fragment {
    private View view;
    private ProgressBar progressBar;

    /**
     * Replaced rather than updated on each new call, so it always wraps the list it was given
     * last.
     */
    ArrayAdapter<String> adapter;
    private TextView tvCall;
    private TextView tvName;
    private TextView tvCity;
    private TextView tvCountry;
    private TextView tvState;


    private ListView listViewLastHeard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("lastheardFragmant", "onCreateView");
        view = inflater.inflate(R.layout.fragment_lastheard, container, false);
        super.onViewCreated(view, savedInstanceState);


        listViewLastHeard = view.findViewById(R.id.lastHeardListView);

        // These five fields show the first match of a lookup and keep it until the next lookup
        // that finds someone.
        tvName = view.findViewById(R.id.nameTextView);
        tvCall = view.findViewById(R.id.callTextView);
        tvCity = view.findViewById(R.id.cityTextView);
        tvCountry = view.findViewById(R.id.countryTextView);
        tvState = view.findViewById(R.id.stateTextView);




        progressBar = view.findViewById(R.id.progressBar);
        // Stays hidden until a lookup starts.
        progressBar.setVisibility(View.GONE);

        // ArrayAdapter is used to bind data to the ListView
        adapter = new ArrayAdapter<String>(view.getContext(), R.layout.custom_list_item, lastheard.getList());
        // The adapter starts on lastheard's live list, so calls added before this view existed
        // appear at once.
        adapter.setDropDownViewResource(R.layout.default_spinner_item);

        listViewLastHeard.setAdapter(adapter);

        // Refresh the list whenever a call is added
        lastheard.setListener(new lastheard.CallDownloadListener() {
            // Called on whichever thread ran lastheard.add, so the adapter swap is posted to the
            // UI thread.
            @Override
            public void onCallAdded(CopyOnWriteArrayList<String> data) {
                // Once the fragment is detached there is no activity to post to, and the update is
                // skipped.
                if (getActivity() == null)
                    return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh adapter over the received list makes the ListView redraw in the
                        // new order.
                        adapter = new ArrayAdapter<String>(view.getContext(), R.layout.custom_list_item, data);
                        adapter.setDropDownViewResource(R.layout.default_spinner_item);
                        listViewLastHeard.setAdapter(adapter);
                    }
                });
            }
        });

        // Set a listener to handle item clicks
        listViewLastHeard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Get the selected item
                String selectedItem = lastheard.getList().get(position);
                // Trimmed so that surrounding spaces are not sent in the query.
                getUserinfo(selectedItem.trim());
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        Log.d("lastheardFragmant", "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        Log.d("lastheardFragmant", "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d("lastheardFragmant", "onPause");
        super.onPause();
    }

    /**
     * Each view change is posted with runOnUiThread, because the OkHttp callbacks run off the UI
     * thread.
     */
    private void getUserinfo(String search) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        // A new client is made for each lookup. enqueue returns at once, and the reply arrives
        // later in onResponse or onFailure.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url("https://radioid.net/api/dmr/user/?callsign=" + search).build();
        client.newCall(request).enqueue(new Callback() {

            // Reached for any HTTP reply; isSuccessful separates 2xx statuses from the rest.
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        // string reads the whole body, which is parsed as an object whose results
                        // array holds the matching users.
                        String jsonString = response.body().string();
                        JSONObject obj = new JSONObject(jsonString);
                        JSONArray results = obj.getJSONArray("results");
                        Log.d("lastHeard", "Found : " + results.length());
                        if (results.length() > 0) {
                            // Only the first match is shown. For example, two results for one
                            // callsign fill the fields from results[0] alone.
                            JSONObject user = results.getJSONObject(0);

                            // optString gives an empty string for a missing key, so an absent
                            // field blanks its TextView instead of throwing.
                            String callsign = user.optString("callsign");
                            String name = user.optString("fname");
                            String city = user.optString("city");
                            String country = user.optString("country");
                            String state = user.optString("state");

                            Activity activity = getActivity();
                            // A finishing or destroyed activity gets no field update.
                            if (null != activity && !activity.isFinishing() && !activity.isDestroyed()) {
                                activity.runOnUiThread(new Runnable() { // send an update to the View
                                    @Override
                                    public void run() {
                                        tvCall.setText(callsign);
                                        tvName.setText(name);
                                        tvCity.setText(city);
                                        tvCountry.setText(country);
                                        tvState.setText(state);
                                    }
                                });
                            }
                        } else {
                            // An empty results array means the service has no user with this
                            // callsign.
                            Activity activity = getActivity();
                            if (null != activity) {
                                // toasts must be shown on the UI thread
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(view.getContext(), "User not found at radioid.net", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                        // The spinner is hidden in both the found and the empty case, after any
                        // field or toast update has been posted.
                        Activity activity = getActivity();
                        if (null != activity && !activity.isFinishing() && !activity.isDestroyed()) {
                                activity.runOnUiThread(new Runnable() { // send an update to the View

                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }


                        } catch(JSONException e){
                            // A body that is not the expected JSON ends up here and is only
                            // logged.
                            Log.d("lastHeard", " error " + e.getMessage());
                            e.printStackTrace();

                        }


                } else {
                    // A non-2xx status hides the spinner and reports the user as not found. After the
                    // fragment is detached, getActivity is null and the update is dropped.
                    Activity activity = getActivity();
                    if (null != activity) activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(view.getContext(), R.string.user_not_found_message, Toast.LENGTH_SHORT).show();
                        }
                        });
                        Log.d("lastHeard", " errorrr ");
                    }
                }

                // Runs on network errors such as no connection or a timeout, where no HTTP reply
                // exists. Only the spinner is hidden.
                @Override
                public void onFailure (Call call, IOException e){
                    Activity activity = getActivity();
                    if (null != activity) activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }


}
