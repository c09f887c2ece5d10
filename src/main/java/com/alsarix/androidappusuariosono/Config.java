package com.alsarix.androidappusuariosono;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * Global state of the app. The session is the config.txt that LoginActivity writes after a login.
 */
public class Config extends Application {

    // Lee la sesion guardada; sin archivo la sesion queda vacia
    private JSONObject sesion() {
        try {
            BufferedReader fin = new BufferedReader(new InputStreamReader(openFileInput("config.txt")));
            JSONObject sesion = new JSONObject(fin.readLine());
            fin.close();
            return sesion;
        } catch (Exception ex) {
            return new JSONObject();
        }
    }

    /** 1 when the stored session is verified, 0 when there is none. */
    public int getEstado() {
        return sesion().optInt("Estado", 0);
    }

    public int getId() {
        return sesion().optInt("Id", 0);
    }

    /** The locality of the stored session, or null when none is stored. */
    public String getLocalidad() {
        return sesion().optString("Localidad", null);
    }

    public boolean conexionInternet() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = cm.getActiveNetworkInfo();
        return red != null && red.isConnected();
    }

    /** Base address of the app's server, set in res/values. */
    public String getURL() {
        return getString(R.string.url_servidor);
    }
}
