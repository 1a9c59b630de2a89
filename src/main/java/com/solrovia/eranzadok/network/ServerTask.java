/*
 * A subclass gives a method name and a JSON body. When executed, onPreExecute shows the optional
 * progress dialog, doInBackground posts the body to serverUrl plus the method name on a worker
 * thread, and onPostExecute dismisses the dialog and calls onResponse on the main thread. A status
 * other than 200, an I/O error or an unparsable reply is logged and becomes null.
 */
package com.solrovia.eranzadok.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.solrovia.eranzadok.WZApplication;
import com.solrovia.eranzadok.utils.MyLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/** Posts a JSON request to the shop's server off the main thread; onResponse gets the answer, or null. */
abstract class ServerTask extends AsyncTask<Void, Void, JSONObject> {
    private final String mMethod;
    private final JSONObject mRequest;
    private final ProgressDialog mProgressDialog;

    ServerTask(Context context, String method, JSONObject request, boolean showProgress) {
        mMethod = method;
        mRequest = request;
        // A null dialog means none is shown or dismissed.
        mProgressDialog = showProgress ? new ProgressDialog(context) : null;
    }

    @Override
    protected void onPreExecute() {
        if (mProgressDialog != null)
            mProgressDialog.show();
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        try {
            // The method name is appended directly, so serverUrl has to end with "/".
            HttpURLConnection connection = (HttpURLConnection) new URL(WZApplication.serverUrl + mMethod).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            // Encoded as UTF-8 to match the header's charset.
            out.write(mRequest.toString().getBytes("UTF-8"));
            out.close();
            // Any status but 200, 404 included, yields null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                MyLog.d("%s failed: HTTP %d", mMethod, connection.getResponseCode());
                return null;
            }
            // The "\A" delimiter makes the Scanner return the whole stream as one token.
            return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        } catch (IOException | JSONException e) {
            MyLog.d("%s failed: %s", mMethod, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        // The dialog is gone before the subclass sees the response.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        onResponse(response);
    }

    protected abstract void onResponse(JSONObject response);
}
