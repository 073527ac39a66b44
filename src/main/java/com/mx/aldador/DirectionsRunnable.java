package com.mx.aldador;

import c.b.a.a_2;
import c.b.a.e_2;

import com.google.android.gms.maps.model.LatLng;

/**
 * This runs on the UI thread, posted by DirectionsThread, and reads the endpoints and owner from
 * it. Errors are only logged.
 */
class DirectionsRunnable implements Runnable {
    final DirectionsThread thread;
    DirectionsRunnable(DirectionsThread thread){
        this.thread = thread;
    }
    @Override
    public void run(){
        try{
            new e_2.b_2().l(a_2.b_2.WALKING)
                    .n(this.thread.owner).i(false)
                    .m(new LatLng[]{this.thread.from, this.thread.to}).k(this.thread.owner.getString(R.string.google_direction_api_key)).j().execute(new Void[0]);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
