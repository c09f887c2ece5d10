/*
 * Tests the Inicio launch screen against the Python stub server that Pruebas starts on port 8080
 * with stubs/datos.json. Each test stores a session through Pruebas.sesion and builds Inicio. It
 * then pumps the main looper until the screen closes or shows a dialog, and checks the toast, the
 * dialog and the next screen that was started. Two tests replace the application with
 * ConfigDePrueba, so the app talks to a closed port or to a second stub serving altered data.
 */
package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    /** The app pointed at another server, for the answers that the sample data does not give. */
    public static class ConfigDePrueba extends Config {
        /**
         * Static because Robolectric creates the application object itself; each test that uses
         * this class sets the field before building the activity, and the value carries over
         * between tests.
         */
        static String url;

        @Override
        public String getURL() {
            return url;
        }
    }

    @Before
    public void servidor() throws Exception {
        // Pruebas.servidor skips ports that already accept connections, so only the first call
        // starts a process and later tests reuse it.
        Pruebas.servidor(8080, "stubs/datos.json");
    }

    private Inicio iniciar() throws Exception {
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        // Waits at most about ten seconds (500 rounds of 20 ms). If neither condition comes true
        // it still returns, and the assertions that follow fail instead.
        Pruebas.esperar(() -> inicio.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        return inicio;
    }

    @Test
    public void sinSesionAbreLogin() throws Exception {
        // No config.txt is stored here, so Config reads an empty session and getEstado gives 0.
        Inicio inicio = iniciar();
        assertEquals(LoginActivity.class.getName(), Pruebas.siguiente(inicio));
        assertTrue(inicio.isFinishing());
    }

    @Test
    public void sesionVerificadaMuestraSplashYAbreReservar() throws Exception {
        Pruebas.sesion(1);
        Inicio inicio = iniciar();
        ImageView logo = inicio.findViewById(R.id.imagenLogo);
        // The logo is identified by the resource id its drawable was created from.
        assertEquals(R.drawable.splash_screen, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(Reservar.class.getName(), Pruebas.siguiente(inicio));

        // Un permiso concedido con el codigo 1 verifica de nuevo
        inicio.onRequestPermissionsResult(1, new String[]{"permiso"}, new int[]{PackageManager.PERMISSION_GRANTED});
        // peekNextStartedActivity leaves the intent queued, so siguiente on the next line can
        // still take it.
        Pruebas.esperar(() -> shadowOf(inicio).peekNextStartedActivity() != null);
        assertEquals(Reservar.class.getName(), Pruebas.siguiente(inicio));
    }

    @Test
    public void pantallaGiradaVerificaUnaVez() throws Exception {
        // Otra tarea ocupa el turno, asi la verificacion sigue pendiente al girar la pantalla: la de la
        // pantalla destruida no abre nada
        Pruebas.sesion(1);
        CountDownLatch turno = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                turno.await();
            } catch (InterruptedException ex) {
            }
        });
        ActivityController<Inicio> pantalla = Robolectric.buildActivity(Inicio.class).setup().recreate();
        // Released only after recreate, so the first screen's check cannot complete before that
        // screen is destroyed.
        turno.countDown();
        Pruebas.esperar(pantalla.get()::isFinishing);
        assertEquals(Reservar.class.getName(), Pruebas.siguiente(pantalla.get()));
        // getNextStartedActivity removes each intent it returns, so this second read being null
        // shows that only one screen was opened.
        assertNull(Pruebas.siguiente(pantalla.get()));
    }

    @Test
    public void respuestasDelServidor() throws Exception {
        // Usuario de stubs/datos.json, aviso esperado y pantalla que se abre
        Object[][] casos = {
                {3, null, LoginActivity.class.getName()},
                {2, R.string.user_disabled, null},
                {4, R.string.verify_cell, LoginActivity.class.getName()},
                {99, R.string.register_again, LoginActivity.class.getName()},
        };
        // Each round overwrites config.txt. Toasts accumulate within one test, so the case
        // expecting no toast must stay first, before any other case has shown one.
        for (Object[] caso : casos) {
            Pruebas.sesion((Integer) caso[0]);
            Inicio inicio = iniciar();
            assertEquals(caso[1] == null ? null : inicio.getString((Integer) caso[1]), ShadowToast.getTextOfLatestToast());
            assertEquals(caso[2], Pruebas.siguiente(inicio));
            assertTrue(inicio.isFinishing());
        }
    }

    @Test
    @org.robolectric.annotation.Config(application = ConfigDePrueba.class)
    public void sinServidorAvisaYCierra() throws Exception {
        // Port 0 picks any free port. The socket closes at the end of the try block, so nothing
        // listens on that port afterwards.
        try (ServerSocket libre = new ServerSocket(0)) {
            ConfigDePrueba.url = "http://localhost:" + libre.getLocalPort();
        }
        Pruebas.sesion(1);
        Inicio inicio = iniciar();
        assertEquals(inicio.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
        assertNull(Pruebas.siguiente(inicio));
        assertTrue(inicio.isFinishing());
    }

    @Test
    @org.robolectric.annotation.Config(application = ConfigDePrueba.class)
    public void otraVersionPideActualizar() throws Exception {
        Path datos = Files.createTempFile("datos", ".json");
        // The copy serves "1.2" wherever the sample data has "1.1".
        Files.writeString(datos, Files.readString(Paths.get("stubs/datos.json")).replace("\"1.1\"", "\"1.2\""));
        // A separate port keeps the shared 8080 stub on the unchanged data.
        Pruebas.servidor(8081, datos.toString());
        ConfigDePrueba.url = "http://localhost:8081";
        Pruebas.sesion(1);

        Inicio inicio = iniciar();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(inicio.getString(R.string.update), shadowOf(dialogo).getMessage());
        // Accepting is expected to start an ACTION_VIEW intent and close the screen.
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Pruebas.esperar(inicio::isFinishing);
        Intent tienda = shadowOf(inicio).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tienda.getAction());
        assertTrue(inicio.isFinishing());

        // Without the reset, iniciar would find the first dialog and stop waiting at once.
        ShadowAlertDialog.reset();
        Inicio otra = iniciar();
        // Declining must close the screen without opening any other.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Pruebas.esperar(otra::isFinishing);
        assertNull(Pruebas.siguiente(otra));
        assertTrue(otra.isFinishing());
    }
}
