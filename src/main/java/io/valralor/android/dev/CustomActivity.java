/*
 * Base activity that forces the resource configuration to the language held by App before the
 * activity's own creation runs.
 */
package io.valralor.android.dev;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.Locale;

public class CustomActivity  extends AppCompatActivity {

    private static final String TAG = "CustomActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate so that resources and layouts loaded during creation use
        // App's selected language.
        setLocale();

        super.onCreate(savedInstanceState);
    }





    private void setLocale() {

        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(App.getLocale());

        res.updateConfiguration(conf, res.getDisplayMetrics());
    }




}
