/*
 * Fetches a REF host list over HTTP on a background thread and stores it for
 * dstarHostLookup.searchHost: the names go into information.refHostList, and a name-to-address map
 * becomes the single entry of information.refhosts. AsyncTask hands the result of doInBackground
 * to onPostExecute on the UI thread, which calls exactly one method of the listener given to the
 * constructor. A null result means failure.
 */
package com.norlara.bluedvconnect;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class downloadDSTARREFHosts extends AsyncTask<String, Void, ArrayList<String>> {
    private REFDownloadListener mListener;

    public downloadDSTARREFHosts(REFDownloadListener listener) {
        mListener = listener;
    }

    /**
     * Only urls[0] is fetched, and a status other than 200 returns null.
     */
    @Override
    protected ArrayList<String> doInBackground(String... urls) {
        ArrayList<String> dataList = new ArrayList<>();

        try {
            URL url = new URL(urls[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                // The name list is emptied as soon as a 200 reply arrives. If reading then fails
                // partway, it holds only the names read so far, while refhosts still holds the map
                // from the run before.
                information.refHostList.clear();

                String line;
                HashMap<String, String> hash = new HashMap<>();
                while ((line = bufferedReader.readLine()) != null) {
                    // Each host line holds the name followed by its address
                    String[] parts = line.split("\\s+");

                    if (!line.startsWith("#") && !line.startsWith(" ")) {
                        if (parts.length > 1) {

                                dataList.add(parts[0]);
                                information.refHostList.add(parts[0]);
                            // A repeated name is added to the list twice, but the map keeps only
                            // the address from its last line.
                            hash.put(parts[0], parts[1]);

                        }
                    }
                }
                // Each successful run replaces the map and the names of the run before.
                information.refhosts.clear();
                information.refhosts.add(hash);
                bufferedReader.close();
                inputStream.close();
                connection.disconnect();
                return dataList;
            }

            return null;
        } catch (IOException e) {
            Log.e("CSVDownloader", "Error: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<String> result) {
        super.onPostExecute(result);

        if (result != null) {
            mListener.onREFDownloadComplete(result);
        } else {
            mListener.onREFDownloadError("Error downloading CSV file");
        }
    }

    public interface REFDownloadListener {
        void onREFDownloadComplete(ArrayList<String> dataList);
        void onREFDownloadError(String errorMessage);
    }
}
