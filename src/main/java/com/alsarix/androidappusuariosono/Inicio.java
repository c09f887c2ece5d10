/*
 * Startup screen that checks in the background whether the stored user may still use the service,
 * then goes to the reservation screen, the login screen or an update prompt, or closes. onCreate
 * starts a VerificarHabilitacion task and keeps it in verificacion; onDestroy cancels it and a
 * granted permission request replaces it. The task's background step posts one status word into
 * respuesta through onProgressUpdate and returns true only on an "OK" reply. onPostExecute then
 * picks the next screen from that word. Shared app state is read from the application object cast
 * to Config.
 */
package com.alsarix.androidappusuariosono;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.Toast;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Inicio extends AppCompatActivity {

    /**
     * Status word from the last check, such as "version" or "noInternet", written by
     * onProgressUpdate and read by onPostExecute. It stays empty on success because the success
     * path publishes nothing.
     */
    String respuesta = "";
    /** The check that is running, cancelled in onDestroy so that it never reaches a destroyed screen. */
    AsyncTask<Void, String, Boolean> verificacion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicio);

        // Obtenemos la variable global de estado
        Config config = (Config)getApplicationContext();

        // Solo si hay localidad mostramos la imagen de inicio
        String localidad = config.getLocalidad();
        // Without a stored locality the layout's own image is kept; the splash drawable replaces
        // it only when a locality is set.
        if(localidad != null) {
            // Mostramos imagen de inicio
            ImageView imagenLogo = findViewById(R.id.imagenLogo);
            imagenLogo.setImageResource(R.drawable.splash_screen);
        }

        // Runs the check off the main thread and keeps the task so onDestroy can cancel it.
        verificacion = new VerificarHabilitacion().execute();
    }

    @Override
    protected void onDestroy() {
        // A recreated screen starts its own check in onCreate
        verificacion.cancel(true);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.inicio, menu);
        return true;
    }

    /**
     * Builds the update prompt but does not show it. Both buttons close the dialog and finish this
     * screen, so the app leaves the startup screen whichever is chosen; the accept button first
     * opens the store page through an ACTION_VIEW intent.
     */
    public Dialog DialogoActualizacion(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.confirm));
        builder.setMessage(getString(R.string.update));

        builder.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.alsarix.android_app_usuario&hl=es_419"));
                startActivity(browserIntent);
                Log.i("Dialogos", "Confirmacion Aceptada.");
                dialog.cancel();
                finish();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i("Dialogos", "Confirmación Cancelada.");
                dialog.cancel();
                finish();
            }
        });

        return builder.create();
    }

    /**
     * Asks the server whether this user is enabled. The background step returns true only for an
     * "OK" reply; every other outcome publishes one status word before returning false, and
     * onPostExecute maps that word to a screen or message.
     */
    private class VerificarHabilitacion extends AsyncTask<Void, String, Boolean> {

        protected Boolean doInBackground(Void... params) {

            try{
                // Instanciamos la variable global
                Config config = (Config)getApplicationContext();

                // Primero verificamos si tenemos conexion a internet

                int estado = config.getEstado();
                // Only state 1 is sent to the server. Any other state is reported as
                // "noVerificado" without a network call, and onPostExecute sends that to the login
                // screen.
                if(estado == 1){
                    if(config.conexionInternet()){
                        HttpClient httpClient = new DefaultHttpClient();
                        // The key, app version and user id travel in the query string, and the
                        // body stays empty.
                        HttpPost httpPost = new HttpPost(config.getURL()+"/usuario/inicio/verifica_habilitacion.php?Clave=APP_KEY_PLACEHOLDER&Version=1.1&Id="+config.getId());
                        httpPost.setHeader("content-type", "application/json");
                        // The read and connect timeouts are both 40000 ms, so a silent server can
                        // hold the check for about 40 seconds per phase.
                        httpPost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,40000);
                        httpPost.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,40000);

                        HttpResponse resp = httpClient.execute(httpPost);
                        String respStr = EntityUtils.toString(resp.getEntity());
                        Log.e("Inicio",respStr);
                        JSONObject respJSON = new JSONObject(respStr);

                        // Keys are tested in this order, so a reply with "OK" counts as success
                        // even if it also has an error key. A JSON object with none of the known
                        // keys is treated like a lost connection.
                        if (respJSON.has("OK")) {
                            // Si no ha habido false es porque esta todo ok
                            return true;
                        }
                        else if(respJSON.has("inhabilitado")) {
                            publishProgress("inhabilitado");
                            return false;
                        }
                        else if(respJSON.has("noExiste")){
                            publishProgress("noExiste");
                            return false;
                        }
                        else if(respJSON.has("noVerificado")){
                            publishProgress("noVerificado");
                            return false;
                        }
                        else if(respJSON.has("web")){
                            publishProgress("web");
                            return false;
                        }
                        else if(respJSON.has("version")) {
                            publishProgress("version");
                            return false;
                        }
                        else{
                          publishProgress("noInternet");
                          return false;
                        }
                    }
                    else{
                        publishProgress("noInternet");
                        return false;
                    }
                }
                else{
                    publishProgress("noVerificado");
                    return false;
                }
            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
                publishProgress("noInternet");
                return false;
            }
        }

        protected void onProgressUpdate(String... valores) {
            // publishProgress posts this to the main thread ahead of the result, so onPostExecute
            // sees the word set here.
            respuesta = valores[0];
        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(Boolean result) {
            // On success the reservation screen replaces this one; finish keeps the startup screen
            // off the back stack.
            if (result) {
                // Se va a la pantalla de reserva
                    Intent intent = new Intent(Inicio.this, Reservar.class);
                    startActivity(intent);
                    finish();
            } else {
                // Si se actualizo la versión pedir que se actualice
                if(respuesta.equals("version")) {
                    Dialog actualizacion = DialogoActualizacion();
                    actualizacion.show();
                }
                // Si no hay internet salir de la aplicación
                else if(respuesta.equals("noInternet")) {
                    Toast.makeText(Inicio.this, getString(R.string.internet_error), Toast.LENGTH_LONG).show();
                    finish();
                }
                // Si el user fue eliminado y desea volver a registrarse desde la misma app
                else if(respuesta.equals("noExiste")) {
                    Toast.makeText(Inicio.this, getString(R.string.register_again), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(Inicio.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
                // Si el usuario intento iniciar sesion en la web
                else if(respuesta.equals("web")) {
                    Toast.makeText(Inicio.this, getString(R.string.verify_cell), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(Inicio.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
                // Si el administrador le inhabilito la cuenta
                else if(respuesta.equals("inhabilitado")) {
                    Toast.makeText(Inicio.this, getString(R.string.user_disabled), Toast.LENGTH_LONG).show();
                    finish();
                }
                // Si no cumple ningun caso anterior lo mandamos al login debido a algun error
                else {
                    // Reached by "noVerificado", which has no branch of its own.
                    Intent intent = new Intent(Inicio.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }

        protected void onCancelled() {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled. The check restarts only when the first permission was
        // granted, and the new task replaces verificacion so that onDestroy cancels the current
        // one.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Verificar de nuevo
                    verificacion = new VerificarHabilitacion().execute();

                }
                return;
            }
        }
    }
}
