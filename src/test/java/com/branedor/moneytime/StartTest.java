/*
 * Starts MoneyTimeActivity under Robolectric and checks that its equals key exists and is shown
 * and that its result view exists, then prints one key's size.
 */
package com.branedor.moneytime;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the app in its host: MoneyTimeActivity built and shown, with its keypad.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsWithItsKeypad() {
        // setup() runs the activity through create, start, resume and visible, so its views are
        // attached before the checks.
        MoneyTimeActivity activity = Robolectric.buildActivity(MoneyTimeActivity.class).setup().get();
        CalcButton equal = activity.findViewById(R.id.buttonEqual);
        assertNotNull(equal);
        assertTrue(equal.isShown());
        assertNotNull(activity.findViewById(R.id.viewResult));
        System.out.println("MoneyTimeActivity started, keypad shown: " + equal.getWidth() + "x" + equal.getHeight() + " px a key");
    }
}
