package com.unity3d.player;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start, not a test: it plays the Unity game's part and calls PayManager as the game does, with null callbacks,
// so each answer shows as a line of the stand-in UnityPlayer. Run it with: mvn test -Dtest=PayManagerExample
@RunWith(RobolectricTestRunner.class)
public class PayManagerExample {
    @Test
    public void playTheGamesPart() {
        PayManager payManager = new PayManager(Robolectric.buildActivity(Activity.class).setup().get());
        System.out.println("Test answered: " + payManager.Test("hello"));
        payManager.SetSpacialList("remove_ads,vip");
        payManager.SetSkuIDS("coins_100,remove_ads");
        payManager.StartConnect(null, null);
        payManager.QuerySkuDetails(null, null);
        payManager.Pay("coins_100");
        payManager.Pay("gems_500");
        payManager.QueryPurchases();
    }
}
