package com.melmefen.imagereader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Class ConnectivityUtils is a static class wrapping the android ConnectivityManager.
 */
public class ConnectivityUtils {

    static ConnectivityManager connManager;
    static NetworkInfo activeNetInfo;
    static NetworkInfo wifi; 

    /**
     * Test if device is online.
     * Requires the ACCESS_NETWORK_STATE permission in the manifest
     * 
     * @param context The application context or activity
     * @return true if device is online, false otherwise
     * 
     */
    public final static boolean isOnline(Context context){
        if (connManager == null)
            connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
       NetworkInfo netInfo = connManager.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
    
    /**
     * Test if device is connected by Wifi or not.
     * Requires the ACCESS_NETWORK_STATE permission in the manifest
     * 
     * @param context The application context or activity
     * @return true if device is connected By Wifi, false otherwise
     */
    public final static boolean isWifi(Context context){
        if (connManager == null)
           connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean result;
        if(connManager!=null){
            wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if(wifi != null)
                result = wifi.isConnected();
            else
                result=false;
        }else{
            result=false;
        }

        return result;
    }
}
