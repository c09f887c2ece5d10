/*
 * Login screen that checks the email and password fields, sends them as a JSON POST to the server
 * and, on success, saves the user id and a verified state in the private file config.txt before
 * opening the reservation screen. Login taps start a WSlogin task and recovery taps start a
 * WSforgot task; the register button only opens RegistroUnico. The tasks share the progress dialog
 * in procesar, the user id in idUser and the error key in errlog. Background steps fill these
 * through publishProgress and field writes, and onPostExecute reads them on the main thread after
 * dismissing the dialog.
 */
package com.alsarix.androidappusuariosono;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Progress dialog shown by a task's onPreExecute and dismissed in its onPostExecute.
     */
    ProgressDialog procesar;
    /**
     * User id taken from the second value published by a successful login; null until then.
     */
    private Integer idUser;
    /**
     * The error key of the last failed response, "usererror" or "passerror". WSlogin clears it
     * before each login and reads it to choose its failure message.
     */
    String errlog = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);


        // obtenemos texto usuario y contraseña para iniciar sesion
        Button btnlogin = findViewById(R.id.btnLogin);
        btnlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView txtUser = findViewById(R.id.txtUser);
                TextView txtPass = findViewById(R.id.txtPass);

                String user = txtUser.getText().toString();
                String pass = txtPass.getText().toString();

                // Empty fields get a prompt. A password shorter than 6 characters is rejected
                // before any request, so "abc12" (5 characters) never reaches the server.
                if(!user.equals("") && !pass.equals("")) {
                    if(pass.length() < 6){
                        Toast.makeText(LoginActivity.this, getString(R.string.error_pass), Toast.LENGTH_LONG).show();
                    }
                    else{
                        // codificamos en ISO-8859-1
                        JSONObject dato = new JSONObject();
                        try{
                            dato.put("Clave", "APP_KEY_PLACEHOLDER");
                            // URL-encoding as ISO-8859-1 turns non-ASCII and reserved characters
                            // into %XX escapes, e.g. "ñ@x" becomes "%F1%40x". The JSON body is
                            // then plain ASCII and survives writeBytes, which keeps only the low
                            // byte of each char.
                            dato.put("Email", URLEncoder.encode(user, "ISO-8859-1"));
                            dato.put("Pass", URLEncoder.encode(pass, "ISO-8859-1"));
                        }
                        catch(Exception e){
                            Toast.makeText(LoginActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                            return;
                        }
                        new WSlogin().execute(dato);
                    }
                }
                else{
                    Toast.makeText(LoginActivity.this, getString(R.string.ingrese_param_pass), Toast.LENGTH_LONG).show();
                }
            }
        });
        // Si el usuario elije registrarse entonces lo envie a la parte de registro
        Button btnreg = findViewById(R.id.btnReg);
        btnreg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegistroUnico.class);
                startActivity(intent);
            }
        });
        // Si el usuario olvido su contraseña
        Button btnforg = findViewById(R.id.btn_forgot);
        btnforg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView txtUser = findViewById(R.id.txtUser);
                String user = txtUser.getText().toString();

                // Recovery needs only the email field; the password field is not read here.
                if(user.equals("")){
                    Toast.makeText(LoginActivity.this, getString(R.string.login_user_error), Toast.LENGTH_LONG).show();
                }
                else{
                    // codificamos en ISO-8859-1
                    JSONObject dato = new JSONObject();
                    try{
                        dato.put("Clave", "APP_KEY_PLACEHOLDER");
                        dato.put("Email", URLEncoder.encode(user, "ISO-8859-1"));
                    }
                    catch(Exception e){
                        Toast.makeText(LoginActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                        return;
                    }
                    new WSforgot().execute(dato);
                }
            }
        });
    }

    /**
     * Sends the email to the recovery endpoint and reports success only when the reply has an "OK"
     * key. The outcome is shown as one of two toasts, and no session state is stored.
     */
    private class WSforgot extends AsyncTask<JSONObject, String, Boolean> {
        protected Boolean doInBackground(JSONObject... params) {
            try{
                Config config = (Config) getApplicationContext();

                URL url = new URL(config.getURL() + "/usuario/registro/forgot.php");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(40000);
                urlConnection.setReadTimeout(40000);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // The body is written after connect and the output stream is closed before
                // reading, because getInputStream completes the request and waits for the reply.
                urlConnection.connect();
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(params[0].toString());
                wr.flush();
                wr.close ();

                InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line = null;
                StringBuilder respStr = new StringBuilder();
                // Lines are joined again with "\n" so the whole reply can be parsed as one JSON
                // object; readLine drops the original line endings.
                while ((line = reader.readLine()) != null) {
                    respStr.append(line + "\n");
                }
                reader.close();
                urlConnection.disconnect();

                Log.e("FORGOT", respStr.toString());

                JSONObject respJSON = new JSONObject(respStr.toString());

                boolean ok = respJSON.has("OK");

                if (ok) {
                    // Si no ha habido false es porque esta todo ok
                    publishProgress(respJSON.getString("OK"));
                    return true;
                }
                else{
                    // If both error keys are present, "passerror" is kept because it is set last.
                    publishProgress("Login error");
                    if (respJSON.has("usererror")) {
                        errlog = "usererror";
                    }
                    if (respJSON.has("passerror")) {
                        errlog = "passerror";
                    }
                    return false;
                }
            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
                publishProgress(getString(R.string.error));
                return false;
            }
        }

        protected void onProgressUpdate(String... valores) {
            // Only a two-value publish carries an id; single error words leave idUser unchanged.
            if(valores.length > 1) {
                idUser = Integer.valueOf(valores[1]);
            }
        }

        protected void onPreExecute() {
            procesar = ProgressDialog.show(LoginActivity.this, "Recovery Password", getString(R.string.dialog_procesando_msj), true);
        }

        protected void onPostExecute(Boolean result) {
            procesar.dismiss();
            if(result) {
                try {
                    Toast.makeText(LoginActivity.this, getString(R.string.forgot_msg), Toast.LENGTH_LONG).show();
                }
                catch(Exception e){
                    Toast.makeText(LoginActivity.this, getString(R.string.forgot_msg_error), Toast.LENGTH_LONG).show();
                }
            }
            else{ // Si fueron malas las credenciales
                Toast.makeText(LoginActivity.this, getString(R.string.forgot_msg_error), Toast.LENGTH_LONG).show();
            }
        }

        protected void onCancelled() {
        }
    }

    /**
     * Sends email and password to the login endpoint. A reply with "OK" must also have "id", which
     * is published as the second value so onProgressUpdate can store it in idUser before
     * onPostExecute writes it to config.txt. If "id" is missing, getString throws and the login
     * counts as failed.
     */
    private class WSlogin extends AsyncTask<JSONObject, String, Boolean> {

        protected Boolean doInBackground(JSONObject... params) {
            try{
                Config config = (Config) getApplicationContext();

                URL url = new URL(config.getURL() + "/usuario/registro/login.php");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(40000);
                urlConnection.setReadTimeout(40000);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                urlConnection.connect();
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(params[0].toString());
                wr.flush();
                wr.close ();

                InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line = null;
                StringBuilder respStr = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    respStr.append(line + "\n");
                }
                reader.close();
                urlConnection.disconnect();

                Log.e("LOGIN", respStr.toString());

                // A reply that is not a JSON object throws here and goes to the catch below with
                // errlog still empty.
                JSONObject respJSON = new JSONObject(respStr.toString());

                boolean ok = respJSON.has("OK");

                if (ok) {
                    // Si no ha habido false es porque esta todo ok
                    publishProgress(respJSON.getString("OK"), respJSON.getString("id"));
                    return true;
                }
                else{
                    publishProgress("Login error");
                    if (respJSON.has("usererror")) {
                        errlog = "usererror";
                    }
                    if (respJSON.has("passerror")) {
                        errlog = "passerror";
                    }
                    return false;
                }
            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
                publishProgress(getString(R.string.error));
                return false;
            }
        }

        protected void onProgressUpdate(String... valores) {
            if(valores.length > 1) {
                // Integer.valueOf needs a decimal id such as "42"; this runs on the main thread
                // before onPostExecute.
                idUser = Integer.valueOf(valores[1]);
            }
        }

        protected void onPreExecute() {
            // Cleared here on the main thread so that an error key left by an earlier login or
            // recovery run cannot choose the wrong message.
            errlog = "";
            procesar = ProgressDialog.show(LoginActivity.this, "Login", getString(R.string.dialog_procesando_msj), true);
        }

        protected void onPostExecute(Boolean result) {
            procesar.dismiss();
            if(result) {
                //Guardamos el id de usuario y demas estados en mem interna
                try {
                    // ponemos en sesion para no volver a loguearse
                    JSONObject memInterna = new JSONObject();
                        // MODE_PRIVATE rewrites the file whole, e.g.
                        // {"Id":42,"Estado":"1","Localidad":0}, replacing any earlier session.
                        memInterna.put("Id", idUser);
                        memInterna.put("Estado", "1"); // Como se logueo entonces esta verificado
                        memInterna.put("Localidad", 0); // Ciudad con la cual inicio sesión
                    OutputStreamWriter fout = new OutputStreamWriter(openFileOutput("config.txt", Context.MODE_PRIVATE));
                    fout.write(memInterna.toString());
                    fout.close();

                    Intent intent = new Intent(LoginActivity.this, Reservar.class);
                    startActivity(intent);
                    finish();
                }
                catch(Exception e){
                    Toast.makeText(LoginActivity.this, getString(R.string.login_error), Toast.LENGTH_LONG).show();
                }
            }
            else{ // Si fueron malas las credenciales
                // One toast is shown. errlog is "" for network or parse failures and for replies
                // without a known error key; otherwise it names the field that failed.
                if(errlog.equals("")){
                    Toast.makeText(LoginActivity.this, getString(R.string.login_cred_err) , Toast.LENGTH_LONG).show();
                }
                if(errlog.equals("usererror")){
                    Toast.makeText(LoginActivity.this, "Usuario inexistente" , Toast.LENGTH_LONG).show();
                }
                if(errlog.equals("passerror")){
                    Toast.makeText(LoginActivity.this, "Clave incorrecta" , Toast.LENGTH_LONG).show();
                }
            }
        }

        protected void onCancelled() {
        }
    }
}
