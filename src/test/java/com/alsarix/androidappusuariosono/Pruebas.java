package com.alsarix.androidappusuariosono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the server stand-in, a stored session, and waiting for the app's tasks.
 */
final class Pruebas {

    /** Starts stubs/servidor.py with the data file on the port, unless something listens there already. */
    static void servidor(int puerto, String datos) throws Exception {
        if (abierto(puerto)) {
            return;
        }
        Process proceso = new ProcessBuilder("python3", "stubs/servidor.py", datos, String.valueOf(puerto))
                .redirectErrorStream(true).redirectOutput(new File("target/servidor-" + puerto + ".log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(proceso::destroy));
        for (int i = 0; i < 100 && !abierto(puerto); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean abierto(int puerto) {
        try (Socket socket = new Socket("localhost", puerto)) {
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /** Stores the session that LoginActivity writes after the user's login. */
    static void sesion(int id) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        try (OutputStreamWriter fout = new OutputStreamWriter(app.openFileOutput("config.txt", Context.MODE_PRIVATE))) {
            fout.write(new JSONObject().put("Id", id).put("Estado", "1").put("Localidad", 0).toString());
        }
    }

    /** Runs the main looper until the condition holds, while the app's tasks work in the background. */
    static void esperar(BooleanSupplier listo) throws InterruptedException {
        for (int i = 0; i < 500 && !listo.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The class name of the next screen that the activity opened, or null. */
    static String siguiente(Activity actividad) {
        Intent intent = shadowOf(actividad).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
