/*
 * Keeps the most recent location from the GPS and network providers, registering one listener for
 * each of these providers that the device reports. start asks each listener for periodic updates,
 * five minutes apart by default. getLocation prefers a GPS fix and falls back to the network one,
 * and onDestroy unregisters every listener. The binder and context are only stored.
 */
package cc.brivetro.julia.InProcService;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import cc.brivetro.julia.U;

import java.util.HashMap;

public class GeoWorker {
    public GeoWorker(Context ctx, InProcBinder binder) {
        this.context = ctx;
        this.binder = binder;
        locManager = (LocationManager)(ctx.getSystemService(Context.LOCATION_SERVICE));
        
        // Providers the LocationManager does not know are skipped, so geoListeners holds zero, one
        // or two entries, and the later loops and lookups simply see fewer listeners.
        if(locManager.getProvider(GPS) != null)
            geoListeners.put(GPS, new Listener(locManager, GPS));
        if(locManager.getProvider(CELL) != null)
            geoListeners.put(CELL, new Listener(locManager, CELL));
    }
    
    public Location getLocation() {
        Location loc = null;
        // Returns the GPS last-known location when there is one. Otherwise it returns the network
        // result, which can also be null when neither provider is present or has a fix.
        if(geoListeners.containsKey(GPS)) {
            loc = geoListeners.get(GPS).getLocation();
            if(loc != null) return loc;
        }
        if(geoListeners.containsKey(CELL)) {
            loc = geoListeners.get(CELL).getLocation();
        }
        return loc;
    }
    
    public void onDestroy() {
        for(Listener l: geoListeners.values()) {
            l.stop();
        }
    }
    
    public void start() {start(MINUTES_5);}
    public void start(int milliseconds) {
        for(Listener l: geoListeners.values()) {
            l.start(milliseconds);
        }
    }
    
    class Listener implements LocationListener {
        public Listener(LocationManager lm, String p) {
            this.locManager = lm;
            this.provider = p;
        }
        
        public void onLocationChanged(Location location) {
            loc = location;
        }

        public void onProviderDisabled(String provider) {
            U.log("GeoWroker.Listener: " + provider + " is DISABLED BY THE USER.");
        }

        public void onProviderEnabled(String provider) {
            U.log("GeoWroker.Listener: " + provider + " is ENABLED BY THE USER.");
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            if(status == LocationProvider.OUT_OF_SERVICE) {
                U.log("GeoWroker.Listener: " + provider + " is OUT OF SERVICE");
                unavailable = true;
            } else if(status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                U.log("GeoWroker.Listener: " + provider + " is TEMPORARILY_UNAVAILABLE.");
            } else {
                U.log("GeoWroker.Listener: " + provider + " AVAILABLE.");
            }
        }
        public void start(final int milliseconds) {
            // The running flag makes repeated start calls register only once, so a second call
            // with a different interval keeps the first interval.
            if(!running) {
                running = true;
                // A minimum distance of 0 limits updates by time alone. The following getLocation
                // seeds loc with the last known fix, so a reading is available before the first
                // update arrives.
                locManager.requestLocationUpdates(provider, milliseconds, 0, this);
                getLocation();
            }
        }
        
        public void stop() {
            if(running) {
                locManager.removeUpdates(this);
            }
            running = false;
        }
        
        public Location getLocation() {
            // Each call replaces loc with the provider's last known fix, overwriting anything
            // stored by onLocationChanged, and can set it to null.
            loc = locManager.getLastKnownLocation(provider);
            return loc;
        }
        
        public boolean hasData() {return loc != null;}

        Location loc;
        LocationManager locManager;
        String provider;
        boolean unavailable = false;
        boolean running = false;
        
    }
    
    InProcBinder binder;
    Context context;
    LocationManager locManager;
    HashMap<String, Listener> geoListeners = new HashMap<String,Listener>();
    
    static final String GPS = LocationManager.GPS_PROVIDER;
    static final String CELL = LocationManager.NETWORK_PROVIDER;
    
    /**
     * 5 * 60 * 1000 = 300000 milliseconds.
     */
    static final int MINUTES_5 = 1000 * 60 * 5;
    
   
}
