// Stand-in for the outside UI toolkit's base activity (com.mmaso.uitoolkit2, not served by any registry):
// a plain AppCompatActivity, which is all the app's AppCompatActivityExt2 builds on.
package com.mmaso.uitoolkit2;

import androidx.appcompat.app.AppCompatActivity;

public class AppCompatActivityExt extends AppCompatActivity {
}
