/*
 * Runs one request over a TcpChecker on a background thread and hands the result to a callback on
 * the UI thread. fetchData stores the outcome in resultCode and resultText, which onPostExecute
 * reads after doInBackground finishes.
 */
package com.mx.aldador.utils;

import android.os.AsyncTask;

import com.mx.aldador.ServerConfig;
import com.mx.aldador.model.AppState;

public class RemoteFetchTask extends AsyncTask<String, Integer, String> {

    private String resultText;
    private int resultCode;
    private AppState appConfig;
    public String requestBody = "";
    private ResultCallback listener;
    private TcpChecker client;

    public interface ResultCallback {
        void onResult(int code, String result);
    }

    public RemoteFetchTask(ResultCallback listener, String bodyParams ) {
        this.listener = listener;
        // Uses the fetch host and the first configured TCP port, with 30000 connect and read
        // timeouts.
        client = new TcpChecker (ServerConfig.fetchHost, ServerConfig.tcpPorts[0]);
        client.setConnectTimeout(30000);
        client.setReadTimeout(30000);
        appConfig = AppState.getInstance();
        this.requestBody = bodyParams;
    }

    private void fetchData(){
        // 99 with empty text is the default for any failure; only a 0 reply whose response reads
        // without error becomes 0.
        resultCode = 99;
        resultText = "";
        short respuesta =  client.sendRequest(requestBody);
        if (respuesta == 0 ) {
            try {
                resultText = client.getResponse();
                resultCode = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (respuesta == 8) {
            resultText = "";
            resultCode = 99;
        }


    }

    @Override
    protected String doInBackground(String... strings) {
        fetchData();
        // The result travels in fields, not in the return value.
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (listener != null) {
            listener.onResult(resultCode, resultText);
        }
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

    }
}
