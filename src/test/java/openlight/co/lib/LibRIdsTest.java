package openlight.co.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The committed openlight.co.lib.R hard-codes resource ids; res/values/public.xml pins them, so
 * the R that aapt generates must hold the same values, styleable arrays and indices included.
 */
public class LibRIdsTest {

    @Test
    public void everyLibIdMatchesTheGeneratedR() throws Exception {
        int checked = 0;
        for (Class<?> libType : R.class.getDeclaredClasses()) {
            Class<?> appType = Class.forName("openlight.co.camera.R$" + libType.getSimpleName());
            for (Field libField : libType.getDeclaredFields()) {
                Field appField = appType.getField(libField.getName());
                String name = libType.getSimpleName() + "." + libField.getName();
                if (libField.getType() == int[].class) {
                    assertArrayEquals(name, (int[]) libField.get(null), (int[]) appField.get(null));
                } else {
                    assertEquals(name, libField.getInt(null), appField.getInt(null));
                }
                checked++;
            }
        }
        assertEquals(112 + 12, checked);
    }
}
