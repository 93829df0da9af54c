/*
 * Covers the two readers of the full-cell fixtures. readLabels takes a UTF-8 JSON array that
 * starts with a byte-order mark and accepts only 296 distinct names whose last entry is NON_CODE.
 * readIndexes reads little-endian unsigned 16-bit values and needs exactly two bytes per requested
 * index.
 */
package app.baseline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FullCellBaselineTest {
  private final FullCellBaseline fullCell = new FullCellBaseline(RuntimeEnvironment.getApplication());

  private static File file(byte[] content) throws Exception {
    // Temporary fixtures live in the app's files folder, and each call makes a new uniquely named
    // file.
    File file = File.createTempFile("fixture", null, RuntimeEnvironment.getApplication().getFilesDir());
    Files.write(file.toPath(), content);
    return file;
  }

  private static File labels(List<String> names) throws Exception {
    return file(("\ufeff" + new JSONArray(names)).getBytes(UTF_8));
  }

  private String refusal(List<String> names) {
    return assertThrows(IllegalArgumentException.class, () -> fullCell.readLabels(labels(names)))
        .getMessage();
  }

  @Test
  public void labelsAre296UniqueNamesEndingInNonCode() throws Exception {
    List<String> names = new ArrayList<>();
    for (int index = 0; index < 295; index++) {
      names.add("L" + index);
    }
    names.add("NON_CODE");
    assertEquals(names, fullCell.readLabels(labels(names)));

    List<String> duplicate = new ArrayList<>(names);
    // The count stays 296 but only 295 names are distinct, so count and uniqueness share one
    // message.
    duplicate.set(1, "L0");
    assertEquals("模型标签必须包含296个唯一值", refusal(duplicate));
    // 295 names give the same refusal as a duplicate.
    assertEquals("模型标签必须包含296个唯一值", refusal(names.subList(1, 296)));
    List<String> reordered = new ArrayList<>(names);
    reordered.set(0, "NON_CODE");
    // Swapping the first and last entries keeps the same name set, so only the placement of
    // NON_CODE fails.
    reordered.set(295, "L0");
    assertEquals("最后一个模型标签必须是NON_CODE", refusal(reordered));
  }

  @Test
  public void indexesAreLittleEndianUnsignedShorts() throws Exception {
    File indexes = file(new byte[] {1, 2, (byte) 0xFF, (byte) 0xFF});
    // Bytes 1, 2 give 1 + 2 × 256 = 513, and FF FF gives 65535 rather than -1, so values are
    // unsigned.
    assertArrayEquals(new int[] {513, 65535}, fullCell.readIndexes(indexes, 2));
    // Three indexes need 6 bytes and the file has 4; the message reports the file length.
    assertEquals("阶段1.5标签索引长度错误：4", assertThrows(IllegalArgumentException.class,
        () -> fullCell.readIndexes(indexes, 3)).getMessage());
  }
}
