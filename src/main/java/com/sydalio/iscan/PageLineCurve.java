/*
 * An empty AppCompatActivity subclass with no members of its own.
 */
package com.sydalio.iscan;

import androidx.appcompat.app.AppCompatActivity;

public class PageLineCurve extends AppCompatActivity {

}
