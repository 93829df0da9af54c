/*
 * Checks that runProbe refuses an enable marker that is a symbolic link to a file outside its
 * folder. It also refuses when a file named like a content key sits in a subfolder. The final
 * keystore size check shows that neither refusal leaves a key behind.
 */
package app.baseline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;

import keystore.AndroidKeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceKeyProbeTest {
  @Test
  public void probeRefusesAMarkerOutsideItsFolderAndStrayKeyFiles() throws Exception {
    // Must run before the probe is built and before the AndroidKeyStore lookup at the end.
    AndroidKeyStore.install();
    File files = RuntimeEnvironment.getApplication().getFilesDir();
    File folder = new File(files, "kumaoocr/device-key-baseline");
    File enabled = new File(folder, "enabled");
    folder.mkdirs();
    File outside = new File(files, "enabled");
    outside.createNewFile();
    // The link's own path lies inside the folder, but its target does not, so the probe must
    // resolve links to refuse it.
    Files.createSymbolicLink(enabled.toPath(), outside.toPath());
    DeviceKeyProbe probe = new DeviceKeyProbe(RuntimeEnvironment.getApplication());

    assertEquals("阶段2.3A启用标记不存在或越界",
        assertThrows(IllegalArgumentException.class, probe::runProbe).getMessage());

    enabled.delete();
    enabled.createNewFile();
    new File(folder, "old").mkdir();
    // The file is one folder down, so the probe's search reaches into subfolders.
    new File(folder, "old/model.Content-Key").createNewFile();
    assertEquals("App私有目录出现明文内容密钥或私钥文件",
        assertThrows(IllegalArgumentException.class, probe::runProbe).getMessage());
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    // Zero entries means a refused probe generated no device key.
    assertEquals(0, keyStore.size());
  }
}
