/*
 * A thread whose only work is to post a DirectionsRunnable, carrying the owner and both endpoints,
 * to the owner's UI thread, where the route request is built and run.
 */
package com.mx.aldador;

import com.google.android.gms.maps.model.LatLng;

class DirectionsThread extends Thread {
    final LatLng from;
    final TravelActivity owner;
    final LatLng to;
    DirectionsThread(TravelActivity owner, LatLng from, LatLng to){
        this.owner = owner;
        this.from = from;
        this.to = to;
    }
    @Override
    public void run(){
        try{
            this.owner.runOnUiThread(new DirectionsRunnable(this));
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
