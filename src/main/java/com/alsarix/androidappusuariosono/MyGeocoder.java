/*
 * Wraps a geocoding web service whose base URL comes from the string resource url_geocoder.
 * ObtenerDireccion turns coordinates into one Address, and ObtenerLatLng turns a place name into a
 * list of street addresses. Both build a query, make a blocking HTTP GET with 40-second timeouts,
 * parse the JSON reply and check its "status" before reading "results". The Context from the
 * constructor is used only to read that resource, and remove strips Spanish accents from names
 * before they are sent.
 */
package com.alsarix.androidappusuariosono;

import android.content.Context;
import android.location.Address;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class MyGeocoder {

    Context context;

    public MyGeocoder(Context c){
        context = c;
    }

    /**
     * Replaces each accented letter with the plain letter at the same index of ascii (both strings
     * have 34 characters), e.g. "Canción Ñandú" becomes "Cancion Nandu". Other characters pass
     * through unchanged, and null input throws.
     */
    public static String remove(String entrada){
        //acentos
        String original = "áàäéèëíìïóòöúùüñÁÀÄÉÈËÍÌÏÓÒÖÚÙÜÑçÇ";
        String ascii = "aaaeeeiiiooouuunAAAEEEIIIOOOUUUNcC";
        String salida = entrada;
        for (int i=0; i<original.length(); i++) {
            salida = salida.replace(original.charAt(i), ascii.charAt(i));
        }
        return salida;
    }

    //Este metodo hace que la app espere por respuesta
    public Address ObtenerDireccion(double latitude, double longitude) {
        Address direccion = null;

        try {
            String[] proxy = {"","https://proxy-us.hide.me/go.php?u=","http://free-proxyserver.com/browse.php?u="};
            int iteracion = 0;

            StringBuilder url = new StringBuilder(context.getString(R.string.url_geocoder));
            url.append("&latlng="+latitude+","+longitude);
            url.append("&language=ES");

            // Reintenta ante errores hasta tres veces
            do{
                // Any exception counts as a failed attempt, including a reply whose results array
                // is empty. iteracion values 0, 1 and 2 allow three attempts before null is
                // returned.
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(url.toString());
                    httpGet.setHeader("content-type", "application/json");
                    httpGet.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,40000);
                    httpGet.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,40000);

                    HttpResponse resp = httpClient.execute(httpGet);
                    String respStr = EntityUtils.toString(resp.getEntity());
                    // Shut down once the body is read, before the parsing step that can fail.
                    httpClient.getConnectionManager().shutdown();
                    JSONObject respJSON = new JSONObject(respStr);

                    Log.d("ObtenerDireccion", proxy[iteracion] + url.toString());
                    Log.d("ObtenerDireccion", respJSON.toString());
                    String estado = respJSON.getString("status");

                    if (estado.equals("OK")) {
                        JSONArray resultado = new JSONArray(respJSON.getString("results"));
                        JSONObject json = resultado.getJSONObject(0);
                        direccion = new Address(Locale.getDefault());
                        direccion.setAddressLine(0, json.getString("formatted_address").split(", ")[0]);

                        JSONArray datos = json.getJSONArray("address_components");
                        String calle = "";
                        String localidad = "";

                        for (int i = 0; i < datos.length(); i++) {
                            JSONObject info = datos.getJSONObject(i);
                            // types is a JSON array read as its text, so contains matches the type
                            // name anywhere in it; a later matching component overwrites an
                            // earlier one.
                            String tipos = info.getString("types");

                            //route es el nombre de la calle

                            if (tipos.contains("route")) {
                                calle = info.getString("long_name");
                            }
                            if (tipos.contains("locality")) {
                                localidad = info.getString("long_name");
                            }
                        }

                        direccion.setAddressLine(1, calle);
                        direccion.setLatitude(latitude);
                        direccion.setLongitude(longitude);
                        direccion.setLocality(localidad);

                        return direccion;
                    }
                    // A status other than "OK", such as no results, returns null at once without
                    // another attempt.
                    return null;
                } catch (Exception ex) {
                    Log.e("JSONObjectMyGeocoder", "Error!", ex);
                    iteracion++;
                    if(iteracion > 2){
                        return null;
                    }
                }
            }while(true);
        } catch (Exception ex) {
            // Reached only by failures outside the retry loop, such as reading the url_geocoder
            // resource.
            Log.e("URLGeocoder", "Error!", ex);
            return null;
        }
    }
    /**
     * Returns only results whose types include "street_address", in reply order. A status other
     * than "OK", any network or parse failure, or any malformed result yields an empty list rather
     * than null.
     */
    public List<Address> ObtenerLatLng(String nombre) {
        List<Address> direccion = null;
        try {

            StringBuilder url = new StringBuilder(context.getString(R.string.url_geocoder));
            url.append("&language=ES");

            try{
                // The name loses its accents and is then UTF-8 URL-encoded, e.g. "Av. Perú 10"
                // becomes "Av.+Peru+10".
                url.append("&address=" + URLEncoder.encode(remove(nombre), "UTF-8"));
            }
            catch(UnsupportedEncodingException e){
                return new ArrayList<Address>();
            }

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url.toString());
            httpGet.setHeader("content-type", "application/json");
            httpGet.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,40000);
            httpGet.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,40000);

            HttpResponse resp = httpClient.execute(httpGet);
            String respStr = EntityUtils.toString(resp.getEntity());
            httpClient.getConnectionManager().shutdown();
            JSONObject respJSON = new JSONObject(respStr);

            Log.d("ObtenerLatLng",url.toString());
            Log.d("ObtenerLatLng", respJSON.toString());
            String estado = respJSON.getString("status");

            if (estado.equals("OK")) {
                try {
                    JSONArray resultado = new JSONArray(respJSON.getString("results"));
                    direccion = new ArrayList<Address>(resultado.length());

                    for(int i=0;i < resultado.length();i++) {
                        JSONObject json = resultado.getJSONObject(i);

                        Address dire = new Address(Locale.getDefault());
                        dire.setLatitude(json.getJSONObject("geometry").getJSONObject("location").getDouble("lat"));
                        dire.setLongitude(json.getJSONObject("geometry").getJSONObject("location").getDouble("lng"));

                        dire.setAddressLine(0,json.getString("formatted_address"));
                        // Locality is the second comma-separated part of formatted_address. An
                        // address with a single part has none.
                        String[] partes = json.getString("formatted_address").split(", ");
                        if (partes.length > 1) {
                            dire.setLocality(partes[1]);
                        }

                        String tipo = json.getString("types");
                        // Results of other types are parsed but not added to the list.
                        if(tipo.contains("street_address")) {
                            direccion.add(dire);
                        }
                    }

                }
                catch(Exception ex){
                    Log.e("JSONObjectMyGeocoder", "Error!", ex);
                    return new ArrayList<Address>();
                }
            }
            else{
                return new ArrayList<Address>();
            }
        } catch (Exception ex) {
            Log.e("ServicioRestMyGeocoder", "Error!", ex);
            return new ArrayList<Address>();
        }
        // Only reached on an "OK" status, so the list is not null here; it is empty when no result
        // is a street address.
        return direccion;
    }

}
