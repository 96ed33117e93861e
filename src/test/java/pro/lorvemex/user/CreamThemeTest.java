/*
 * Checks CreamTheme's saved choice by calling load after each select on the Robolectric
 * application context. The default id is latte, night loads as dark with the dark style, an
 * unknown id falls back to latte, and a custom accent is kept under CUSTOM.
 */
package pro.lorvemex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chosen palette is kept; unknown ids and custom accents fall back as the rules say. */
@RunWith(RobolectricTestRunner.class)
public class CreamThemeTest {
    @Test
    public void selectionIsKeptAndFallsBackToLatte() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("latte", CreamTheme.load(context).id);
        CreamTheme.select(context, "night");
        assertTrue(CreamTheme.load(context).isDark);
        assertEquals(R.style.IslandThemeDark, CreamTheme.load(context).themeStyle);
        CreamTheme.select(context, "no-such-theme");
        assertEquals("latte", CreamTheme.load(context).id);
        // The accent is passed with alpha 0x33 yet loads as 0xff5b9fdb, so a custom brand colour
        // is kept fully opaque.
        CreamTheme.selectCustom(context, 0x335b9fdb);
        assertEquals(CreamTheme.CUSTOM, CreamTheme.load(context).id);
        assertEquals(0xff5b9fdb, CreamTheme.load(context).brand);
    }
}
