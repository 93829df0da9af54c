/*
 * Checks that runBenchmark refuses malformed requests with a specific message. Each request
 * differs from an accepted one in one way: an unknown sample, a wrong decoded size, a size over
 * the analysis limit, or an RGBA length that is not width × height × 4.
 */
package app.baseline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PerformanceBaselineTest {
  private final PerformanceBaseline performance =
      new PerformanceBaseline(RuntimeEnvironment.getApplication());

  private String refusal(String sampleId, int rgbaLength, int width, int height) {
    return assertThrows(IllegalArgumentException.class,
        () -> performance.runBenchmark(sampleId, new byte[rgbaLength], width, height)).getMessage();
  }

  /** The model is absent, so each of these answers comes before the model is read. */
  @Test
  public void benchmarkRefusesBadRequestsBeforeReadingTheModel() {
    assertEquals("未知性能样本：nope", refusal("nope", 4, 1, 1));
    // The length 4 would fit 1x1, yet the size error comes first, so the size is checked before
    // the length; jou8 is accepted at 540x741 in MainActivityTest.
    assertEquals("性能样本解码尺寸错误：1081x741", refusal("jou8", 4, 1081, 741));
    assertEquals("性能样本超过分析分辨率上限", refusal("845", 4, 2049, 2000));
    // A 1x1 image needs 1 × 1 × 4 = 4 bytes, and the message reports the 5 given.
    assertEquals("性能样本RGBA长度错误：5", refusal("jou8", 5, 1, 1));
  }
}
