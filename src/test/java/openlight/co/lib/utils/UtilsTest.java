/*
 * Writes uuid.txt into Utils.lightCalDir and builds a new Utils through its private Context
 * constructor. The device id must already be read when construction returns, with the trailing
 * newline dropped.
 */
package openlight.co.lib.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void theDeviceIdIsThereRightAfterStart() throws Exception {
        Files.write(new File(Utils.lightCalDir(), "uuid.txt").toPath(), "L16-0042\n".getBytes(StandardCharsets.UTF_8));
        // The constructor is reached by reflection, so a fresh instance reads the file just
        // written instead of the one Utils.get returns.
        Constructor<Utils> utils = Utils.class.getDeclaredConstructor(Context.class);
        utils.setAccessible(true);

        assertEquals("L16-0042", utils.newInstance(RuntimeEnvironment.getApplication()).getDeviceId());
    }
}
