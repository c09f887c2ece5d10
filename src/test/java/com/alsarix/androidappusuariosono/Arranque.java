package com.alsarix.androidappusuariosono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: opens the manifest's launcher activity, lets its check finish and prints the screen and
 * the message that the app reached. With -Did=N it starts with the session that a login of user N leaves.
 * Run: mvn -q test -Dtest=Arranque [-Did=N], with stubs/servidor.py running.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        if (System.getProperty("id") != null) {
            Pruebas.sesion(Integer.parseInt(System.getProperty("id")));
        }
        Context app = RuntimeEnvironment.getApplication();
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity actividad = Robolectric.buildActivity(
                Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class), lanzador).setup().get();
        Pruebas.esperar(() -> actividad.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);

        String siguiente = Pruebas.siguiente(actividad);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        String mensaje = dialogo != null ? shadowOf(dialogo).getMessage().toString() : ShadowToast.getTextOfLatestToast();
        System.out.println("Pantalla: " + (siguiente != null ? siguiente
                : actividad.getClass().getName() + (actividad.isFinishing() ? " (cerrada)" : "")));
        System.out.println("Mensaje: " + (mensaje != null ? mensaje : "(ninguno)"));
    }
}
