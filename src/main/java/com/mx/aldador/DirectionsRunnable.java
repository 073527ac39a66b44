/*
 * Sends one walking route request between the from and to points of a DirectionsThread, with
 * alternative routes off, the owning TravelActivity as listener and the key read from a string
 * resource; exceptions are only printed.
 */
package com.mx.aldador;

import com.directions.route.AbstractRouting;
import com.directions.route.Routing;

import com.google.android.gms.maps.model.LatLng;

class DirectionsRunnable implements Runnable {
    final DirectionsThread thread;
    DirectionsRunnable(DirectionsThread thread){
        this.thread = thread;
    }
    @Override
    public void run(){
        try{
            new Routing.Builder().travelMode(AbstractRouting.TravelMode.WALKING)
                    .withListener(this.thread.owner).alternativeRoutes(false)
                    .waypoints(new LatLng[]{this.thread.from, this.thread.to}).key(this.thread.owner.getString(R.string.google_direction_api_key)).build().execute(new Void[0]);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
