package com.alsarix.androidappusuariosono;

import android.support.v7.app.AppCompatActivity;

/**
 * Registration screen of the larger program: this part of the app only opens it.
 */
public class RegistroUnico extends AppCompatActivity {
}
