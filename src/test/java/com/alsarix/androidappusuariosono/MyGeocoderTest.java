/*
 * Checks MyGeocoder against the stub server on port 8080. It covers reverse lookup from
 * coordinates, lookup by place name, and the remove helper that strips accents.
 */
package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Address;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyGeocoderTest {

    private MyGeocoder geocoder;

    @Before
    public void crear() throws Exception {
        Pruebas.servidor(8080, "stubs/datos.json");
        geocoder = new MyGeocoder(RuntimeEnvironment.getApplication());
    }

    @Test
    public void direccionMasCercana() {
        Address direccion = geocoder.ObtenerDireccion(-33.4545, -70.5970);
        assertEquals("Avenida Irarrázaval 3350", direccion.getAddressLine(0));
        assertEquals("Avenida Irarrázaval", direccion.getAddressLine(1));
        assertEquals("Ñuñoa", direccion.getLocality());
        // A delta of 0 demands that the coordinates come back exactly as passed in.
        assertEquals(-33.4545, direccion.getLatitude(), 0);
        assertEquals(-70.5970, direccion.getLongitude(), 0);
    }

    @Test
    public void soloLasCallesQueCoinciden() {
        List<Address> direcciones = geocoder.ObtenerLatLng("Peñalolén");
        assertEquals(1, direcciones.size());
        assertEquals("Avenida Grecia 8735, Peñalolén, Región Metropolitana, Chile", direcciones.get(0).getAddressLine(0));
        assertEquals("Peñalolén", direcciones.get(0).getLocality());
        assertEquals(-33.4569, direcciones.get(0).getLatitude(), 0);
        // A name with no match gives an empty list, not null.
        assertTrue(geocoder.ObtenerLatLng("Calle que no existe").isEmpty());
    }

    @Test
    public void removeQuitaLosAcentos() {
        // Accents are dropped and case is kept: "Ñuñoa" becomes "Nunoa" and "é" becomes "e".
        assertEquals("Penalolen Nunoa Conce", MyGeocoder.remove("Peñalolén Ñuñoa Concé"));
    }
}
