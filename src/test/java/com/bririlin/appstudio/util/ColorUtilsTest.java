/*
 * Checks ColorUtils.getColorValue. Color names match whatever their case, and six hex digits with
 * a leading # come back with full alpha 0xFF. Eight digits keep their own alpha, such as 0x80. The
 * three-digit shorthand and plain text both yield null.
 */
package com.bririlin.appstudio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bririlin.stubs.AppTestRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void namesIgnoreCaseAndHexGetsOpaqueAlpha() {
        assertEquals(Integer.valueOf(ColorUtils.Navy), ColorUtils.getColorValue("NAVY"));
        assertEquals(Integer.valueOf(0xFFFF0000), ColorUtils.getColorValue("#FF0000"));
        assertEquals(Integer.valueOf(0x80FF0000), ColorUtils.getColorValue("80FF0000"));
    }

    @Test
    public void shorthandAndTextAreRefused() {
        assertNull(ColorUtils.getColorValue("#F00"));
        assertNull(ColorUtils.getColorValue("notacolour"));
    }
}
