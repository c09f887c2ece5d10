package com.alsarix.androidappusuariosono;

/**
 * Permission-name constants laid out like android.Manifest.permission, kept inside this package.
 */
public final class Manifest
{
    public static final class permission
            {
        /**Permisos para Google Play Services*/
        public static final String C2D_MESSAGE = "com.mototaxi.pasajero.permission.C2D_MESSAGE";

        /**Permisos para Google Maps V2*/
        public static final String MAPS_RECEIVE = "com.mototaxi.pasajero.permission.MAPS_RECEIVE";

        /**Permisos para enviar sms*/
        public static final String SEND_SMS = "android.permission.SEND_SMS";

    }
}
