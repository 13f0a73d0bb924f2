package ru.dalviza.sotalcloud.GoogleCast;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows nothing and finishes itself at once. The player starts it while setting up the Cast
 * button.
 */
public class EmptyAutoCloseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
