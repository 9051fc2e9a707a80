/*
 * Fetches an XLX host list over HTTP on a background thread and stores it for
 * dstarHostLookup.searchHost: the names go into information.xlxHostList, and a name-to-address map
 * becomes the single entry of information.xlxhosts. AsyncTask hands the result of doInBackground
 * to onPostExecute on the UI thread, which calls exactly one method of the listener. A null result
 * means failure.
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

public class downloadDSTARXLXHosts extends AsyncTask<String, Void, ArrayList<String>> {
    private CSVDownloadListener mListener;

    public downloadDSTARXLXHosts(CSVDownloadListener listener) {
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
                // The name list is emptied as soon as a 200 reply arrives, so if reading fails
                // partway it holds only the names read so far, while xlxhosts keeps its earlier
                // map.
                information.xlxHostList.clear();

                String line;
                HashMap<String, String> hash = new HashMap<>();
                while ((line = bufferedReader.readLine()) != null) {
                    // Each line holds the name and the address separated by '@'
                    String[] parts = line.split("@");

                    if (parts.length > 1) {
                        dataList.add(parts[0]);
                        information.xlxHostList.add(parts[0]);
                        // A repeated name is added to the list twice, but the map keeps only the
                        // address from its last line.
                        hash.put(parts[0], parts[1]);

                    }

                }

                // Only the latest map and names are kept in xlxhosts and xlxHostList.
                information.xlxhosts.clear();
                information.xlxhosts.add(hash);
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
            mListener.onCSVDownloadComplete(result);
        } else {
            mListener.onCSVDownloadError("Error downloading CSV file");
        }
    }

    public interface CSVDownloadListener {
        void onCSVDownloadComplete(ArrayList<String> dataList);
        void onCSVDownloadError(String errorMessage);
    }
}
