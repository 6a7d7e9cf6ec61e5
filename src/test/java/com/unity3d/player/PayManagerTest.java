package com.unity3d.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayManagerTest {
    @Test
    public void startsAndAnswersTest() {
        PayManager payManager = new PayManager(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(payManager, PayManager.Instance);
        assertEquals("Return To Unity", payManager.Test("hello"));
    }
}
