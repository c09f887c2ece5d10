package com.alsarix.androidappusuariosono;

import android.support.v7.app.AppCompatActivity;

/**
 * Booking screen of the larger program: this part of the app only opens it.
 */
public class Reservar extends AppCompatActivity {
}
