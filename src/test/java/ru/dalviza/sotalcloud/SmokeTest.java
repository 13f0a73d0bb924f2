package ru.dalviza.sotalcloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import ru.dalviza.sotalcloud.Init.InitActivity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        InitActivity a = Robolectric.buildActivity(InitActivity.class).setup().get();
        for (int i = 0; i < 100; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        android.view.View content = a.findViewById(android.R.id.content);
        System.out.println("APP " + a.getApplication().getClass() + " " + ((android.view.ViewGroup) content).getChildCount());
        System.out.println("NEXT " + shadowOf(a).getNextStartedActivity());
    }
}
