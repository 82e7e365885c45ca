/*
 * Shows the splash layout, then after 1500 ms opens SignIn and finishes itself so Back does not
 * return to the splash.
 */
package com.eldatro.remoteconnect;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class Splash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a_splash);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                Intent intent = new Intent(Splash.this, SignIn.class);
                startActivity(intent);
                finish();
            }
        }, 1500);
    }
}
