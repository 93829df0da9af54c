/*
 * Runs renderCropCells on an 8x8 linear gradient, where bilinear sampling reproduces the gradient
 * exactly, so each expected float follows from the sample coordinate. Output is three channel
 * planes of 48x48 floats per cell, scaled to 0..1, with cells laid one after another. The tests
 * cover two cells side by side, white padding around a non-square cell, and the two refusals.
 */
package app.baseline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropBaselineTest {
  /**
   * One cell is three planes of PLANE floats: 3 × 2304 = 6912.
   */
  private static final int CELL = 6912;
  /**
   * One 48x48 plane, 2304 floats.
   */
  private static final int PLANE = 2304;
  /** Where output column or row 24 of 48 lands inside a 4-pixel cell. */
  private static final float MIDDLE = 24.5f * (4f / 48) - 0.5f;

  private final CropBaseline crop = new CropBaseline(RuntimeEnvironment.getApplication());

  /** An 8x8 RGB image: red = 10·x, green = 10·y, blue = 200. */
  private static byte[] gradient() {
    byte[] rgb = new byte[8 * 8 * 3];
    for (int y = 0; y < 8; y++) {
      for (int x = 0; x < 8; x++) {
        rgb[(y * 8 + x) * 3] = (byte) (10 * x);
        rgb[(y * 8 + x) * 3 + 1] = (byte) (10 * y);
        rgb[(y * 8 + x) * 3 + 2] = (byte) 200;
      }
    }
    return rgb;
  }

  @Test
  public void cellsAreSampledBilinearlyIntoChannelPlanes() {
    float[] out = crop.renderCropCells(gradient(), new int[] {0, 1}, 8, 8, 1, 2, 0, 2, 4, 4);

    assertEquals(2 * CELL, out.length);
    // Index 1176 is row 24, column 24 of a plane; there MIDDLE is about 1.5417.
    int middle = 24 * 48 + 24;
    assertEquals(10 * MIDDLE / 255, out[middle], 1e-5);
    // Green is 10·y, so the added 2 shows that the first cell's rows start at image row 2.
    assertEquals(10 * (2 + MIDDLE) / 255, out[PLANE + middle], 1e-5);
    assertEquals(200 / 255f, out[2 * PLANE + middle], 1e-5);
    // The second cell's red is offset by 4 columns, which places it right of the first.
    assertEquals(10 * (4 + MIDDLE) / 255, out[CELL + middle], 1e-5);
  }

  @Test
  public void theSquareAroundANonSquareCellIsPaddedWithWhite() {
    float[] out = crop.renderCropCells(gradient(), new int[] {0}, 8, 8, 1, 1, 2, 2, 4, 2);

    for (int channel = 0; channel < 3; channel++) {
      // Index 24 is row 0, column 24, inside the padding band, so every channel must be exactly 1,
      // meaning white.
      assertEquals(1f, out[channel * PLANE + 24], 0f);
    }
    assertEquals(10 * (1 + MIDDLE) / 255, out[PLANE + 24 * 48 + 24], 1e-5);
  }

  @Test
  public void refusesCellsOutsideTheGridAndRgbOfTheWrongLength() {
    assertEquals("裁格索引超出网格范围", assertThrows(IllegalArgumentException.class,
        () -> crop.renderCropCells(gradient(), new int[] {2}, 8, 8, 1, 2, 0, 0, 4, 4)).getMessage());
    // 191 bytes is one short of 8 × 8 × 3 = 192, and the message reports the length it was given.
    assertEquals("RGB像素长度错误：191", assertThrows(IllegalArgumentException.class,
        () -> crop.renderCropCells(new byte[191], new int[] {0}, 8, 8, 1, 1, 0, 0, 4, 4))
        .getMessage());
  }
}
