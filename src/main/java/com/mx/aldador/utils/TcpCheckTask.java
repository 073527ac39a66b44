/*
 * Runs one TCP request off the UI thread through a TcpChecker bound to one of the first three
 * configured ports, chosen at random. The request string is the first execute argument. On
 * completion or cancellation, the status code, response text and a request id go to the listener,
 * if one is set.
 */
package com.mx.aldador.utils;

import android.os.AsyncTask;

import com.mx.aldador.ServerConfig;
import com.mx.aldador.model.AppState;

import java.util.Random;

public class TcpCheckTask extends AsyncTask<String, Float, String>{

    private TcpChecker checker;
    private int status, requestId;
    private String result;
    public StatusCallback listener = null;

    public TcpCheckTask(String iHost){
        // nextInt(3) gives 0 to 2, so tcpPorts needs at least three entries.
        int iRandom = (new Random()).nextInt(3);
        checker = new TcpChecker(iHost, ServerConfig.tcpPorts[iRandom]);
        status = 0;
    }

    /**
     * Maps TcpChecker status codes to user messages. Code 3 (network unreachable) gets the
     * connectivity message, and 0 or any unknown code gives an empty string.
     */
    public static String getErrorMessage(int pStatus){
        String tempStr = null;
        switch (pStatus){
            case 1: case 2: case 4: case 5: case 6: tempStr = "Ups! Vuelve a intentarlo(Error:"+ pStatus +")"; break;
            case 3: tempStr = "Estas desconectado de internet! Conéctate y vuelve a intentarlo."; break;
            default: tempStr = ""; break;
        }
        return tempStr;
    }

    private void notifyListener(){
        if (listener != null)
            listener.onStatusUpdate(status, result, requestId);
    }

    @Override
    protected String doInBackground(String[] params) {
        AppState state = AppState.getInstance();
        // The counter lives in the shared AppState, so each task gets a new id that lets callers
        // match a reply to its request.
        requestId = ++state.requestCounter;

        String tempStr = null;
        boolean tried = false;
        int tempInt = 0;

        // The loop body runs exactly once, because tempInt < 1 fails after the first pass whether
        // or not the request succeeded.
        while (!tried && tempInt < 1) {
            status = checker.sendRequest(params[0]);
            tempStr = checker.getResponse();
            if (status == 0) {
                tried = true;
            }
            tempInt++;
        }
        result = tempStr;
        return tempStr;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onCancelled(String s) {
        notifyListener();
    }

    @Override
    protected void onCancelled() {
        notifyListener();
    }

    @Override
    protected void onPostExecute(String pResult) {
        // When cancelled, the stored result field is reported; otherwise pResult, which
        // doInBackground returned from that same value.
        if (isCancelled()) {
            notifyListener();
        } else if (listener != null) {
            listener.onStatusUpdate(status, pResult, requestId);
        }
    }




}
