/*
 * Drives LoginActivity through its text fields and buttons against the stub server on port 8080.
 * Each test gets a freshly built screen from abrir. The pulsar helper fills the fields, clicks a
 * button and waits for a new toast or for the screen to close. The test then checks the message,
 * the next screen started, or the session that Config reads back from config.txt.
 */
package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity login;

    @Before
    public void abrir() throws Exception {
        Pruebas.servidor(8080, "stubs/datos.json");
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Fills the fields, presses the button and returns the message that the screen shows. */
    private String pulsar(int boton, String usuario, String clave) throws Exception {
        // Counting toasts first lets the wait tell a new message from one shown earlier in the
        // same test.
        int avisos = ShadowToast.shownToastCount();
        ((TextView) login.findViewById(R.id.txtUser)).setText(usuario);
        ((TextView) login.findViewById(R.id.txtPass)).setText(clave);
        login.findViewById(boton).performClick();
        Pruebas.esperar(() -> ShadowToast.shownToastCount() > avisos || login.isFinishing());
        // If the screen closed without a new toast, this is still the older toast, or null.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void datosIncompletosNoSeEnvian() throws Exception {
        assertEquals(login.getString(R.string.ingrese_param_pass), pulsar(R.id.btnLogin, "ana@correo.cl", ""));
        assertEquals(login.getString(R.string.error_pass), pulsar(R.id.btnLogin, "ana@correo.cl", "12345"));
        assertEquals(login.getString(R.string.login_user_error), pulsar(R.id.btn_forgot, "", "secreta1"));
        // Rejected input never got as far as showing a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void loginGuardaLaSesionYAbreReservar() throws Exception {
        pulsar(R.id.btnLogin, "ana@correo.cl", "secreta1");
        assertEquals(Reservar.class.getName(), Pruebas.siguiente(login));
        // The application object is the Config that reads config.txt, so these values show what
        // the login stored.
        Config config = (Config) login.getApplicationContext();
        assertEquals(1, config.getId());
        assertEquals(1, config.getEstado());
        // optString also gives text for a stored number, so "0" matches whether the file holds 0
        // or "0".
        assertEquals("0", config.getLocalidad());
    }

    @Test
    public void claveIncorrecta() throws Exception {
        // This message is compared as literal text, not through a string resource.
        assertEquals("Clave incorrecta", pulsar(R.id.btnLogin, "ana@correo.cl", "otraclave"));
        assertNull(Pruebas.siguiente(login));
    }

    @Test
    public void registroAbreRegistroUnico() {
        login.findViewById(R.id.btnReg).performClick();
        assertEquals(RegistroUnico.class.getName(), Pruebas.siguiente(login));
    }

    @Test
    public void recuperarClave() throws Exception {
        assertEquals(login.getString(R.string.forgot_msg), pulsar(R.id.btn_forgot, "ana@correo.cl", ""));
        // An address that the sample data lacks gets the error message instead.
        assertEquals(login.getString(R.string.forgot_msg_error), pulsar(R.id.btn_forgot, "nadie@correo.cl", ""));
    }
}
