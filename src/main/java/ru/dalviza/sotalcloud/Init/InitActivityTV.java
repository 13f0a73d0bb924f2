/*
 * Subclass of InitActivity that adds no behavior of its own; onCreate only calls the parent.
 */
package ru.dalviza.sotalcloud.Init;

import android.os.Bundle;

public class InitActivityTV extends InitActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
