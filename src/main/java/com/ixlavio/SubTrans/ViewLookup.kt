package com.ixlavio.SubTrans

import android.support.v7.app.AppCompatActivity
import android.view.View

/**
 * AppCompatActivity 25.3.1 overrides the platform's generic findViewById with one that returns a
 * plain View; this gives its subclasses the typed findViewById<T>(id) back.
 */
fun <T : View> AppCompatActivity.findViewById(id: Int): T = window.findViewById<T>(id)!!
