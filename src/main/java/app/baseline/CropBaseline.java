/*
 * Checks that the crop routine below reproduces a stored reference tensor. runBaselineCheck
 * verifies the SHA-256 of two files under baselineDir and reads the interleaved RGB image and the
 * little-endian float reference. It then renders 28 fixed grid cells through renderSample and
 * renderCropCells, and returns error statistics and render time as a map. status only reports
 * which files exist, and large buffers are overwritten with zeros once used.
 */
package app.baseline;

import kotlin.TuplesKt;

import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;

import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import kotlin.ranges.RangesKt;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public final class CropBaseline {
    public final File baselineDir;

    public CropBaseline(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.baselineDir = new File(context.getFilesDir(), "kumaoocr/crop-baseline");
    }

    /**
     * %02X on a Byte prints its unsigned value as two uppercase digits, so -1 gives "FF" and 10
     * gives "0A".
     */
    public static final CharSequence toHexByte(byte value) {
        return String.format("%02X", value);
    }

    /**
     * Checks containment, then existence, then hash, throwing IllegalArgumentException at the
     * first failure; the file is returned so calls can be chained. The hash comparison is an
     * exact, case-sensitive match against the uppercase hex from sha256Hex.
     */
    public final File verifyFileDigest(File file, String expectedSha256) throws IOException, NoSuchAlgorithmException {
        // Canonical paths resolve ".." and symlinks first, and Path.startsWith compares whole name
        // elements, so a sibling such as crop-baseline2 does not pass as a prefix.
        Path baselinePath = this.baselineDir.getCanonicalFile().toPath();
        if (!file.getCanonicalFile().toPath().startsWith(baselinePath)) {
            throw new IllegalArgumentException("拒绝读取App私有裁格基线目录之外的文件");
        }
        if (!file.isFile()) {
            throw new IllegalArgumentException(("阶段1.2基线文件不存在：" + file.getName()).toString());
        }
        String sha256HexDigest = sha256Hex(file);
        if (!Intrinsics.areEqual(sha256HexDigest, expectedSha256)) {
            throw new IllegalArgumentException(("阶段1.2基线文件指纹错误：" + file.getName() + "，实际 " + sha256HexDigest).toString());
        }
        return file;
    }

    /**
     * Only existence is checked here; a true flag does not mean the digests or lengths are right.
     */
    public final Map<String, Object> status() {
        return MapsKt.mapOf(TuplesKt.to("baselineId", "android-crop-v1"), TuplesKt.to("rgbReady", rgbFile().isFile()), TuplesKt.to("expectedTensorReady", expectedTensorFile().isFile()), TuplesKt.to("manifestReady", manifestFile().isFile()));
    }

    /**
     * The byte length must be exactly valueCount * 4: 193536 values need 774144 bytes. The raw
     * bytes are zeroed after decoding.
     */
    public final float[] readFloatVector(File file, int valueCount) throws IOException {
        byte[] data = FilesKt.readBytes(file);
        if (data.length != valueCount * 4) {
            throw new IllegalArgumentException(("阶段1.2向量长度错误：" + file.getName() + "，实际 " + data.length + " 字节").toString());
        }
        float[] value = new float[valueCount];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(value);
        ArraysKt.fill(data, (byte) 0, 0, data.length);
        return value;
    }

    /**
     * Masking with 255 maps the signed byte into 0..255, so byte -1 reads as 255.0.
     */
    public final float unsignedByteAt(byte[] bytes, int index) {
        return bytes[index] & 255;
    }

    // Each set bit in the mask replaces the matching argument with its default value.
    public static float[] renderWithDefaults(CropBaseline cropBaseline, byte[] source, int[] cellIndexes, int width, int height, int rows, int columns, double originX, double originY, double cellWidth, double cellHeight, int mask, Object marker) {
        // Bits 4 through 512 map, in order, to width, height, rows, columns, originX, originY,
        // cellWidth and cellHeight. renderSample passes 1020, which sets all eight, giving a
        // 1280x1684 image, a 51x52 grid at (23.065, 90.42) and square 23.699 cells.
        return cropBaseline.renderCropCells(source, cellIndexes, (mask & 4) != 0 ? 1280 : width, (mask & 8) != 0 ? 1684 : height, (mask & 16) != 0 ? 51 : rows, (mask & 32) != 0 ? 52 : columns, (mask & 64) != 0 ? 23.065d : originX, (mask & 128) != 0 ? 90.42d : originY, (mask & 256) != 0 ? 23.699d : cellWidth, (mask & 512) != 0 ? 23.699d : cellHeight);
    }

    /**
     * Samples each listed cell of a row-major grid over an interleaved, row-major RGB image into a
     * 48x48 patch; with 52 columns, index 73 is row 1, column 21. A size mismatch or out-of-grid
     * index throws; an empty cellIndexes gives an empty array.
     */
    public final float[] renderCropCells(byte[] source, int[] cellIndexes, int width, int height, int rows, int columns, double originX, double originY, double cellWidth, double cellHeight) {
        Intrinsics.checkNotNullParameter(source, "source");
        Intrinsics.checkNotNullParameter(cellIndexes, "cellIndexes");
        if (source.length != width * height * 3) {
            throw new IllegalArgumentException(("RGB像素长度错误：" + source.length).toString());
        }
        for (int cellIndex : cellIndexes) {
            if (cellIndex < 0 || cellIndex >= rows * columns) {
                throw new IllegalArgumentException("裁格索引超出网格范围");
            }
        }
        // Per cell: three 48x48 channel planes (RGB), values scaled to 0..1.
        float[] output = new float[cellIndexes.length * 6912];
        // The patch spans a square of side max(cellWidth, cellHeight) centred on the cell, padding
        // the short side; with the default square cells both offsets are zero and step is about
        // 0.4937.
        double size = Math.max(cellWidth, cellHeight);
        float step = (float) (size / 48);
        double offsetX = (size - cellWidth) / 2.0d;
        double offsetY = (size - cellHeight) / 2.0d;
        int cellCount = cellIndexes.length;
        for (int cell = 0; cell < cellCount; cell++) {
            int cellIndex = cellIndexes[cell];
            int cellRow = cellIndex / columns;
            int cellColumn = cellIndex % columns;
            double cellOriginY = originY + cellRow * cellHeight;
            double cellOriginX = originX + cellColumn * cellWidth;
            float contentOriginX = (float) (cellOriginX - offsetX);
            float contentOriginY = (float) (cellOriginY - offsetY);
            float cellStartX = (float) cellOriginX;
            float cellEndX = (float) (cellOriginX + cellWidth);
            float cellEndY = (float) (cellOriginY + cellHeight);
            // Horizontal neighbours, weights and inside flags depend only on the column, so they
            // are computed once per cell and reused for all 48 rows.
            int[] sourceX0 = new int[48];
            float cellStartY = (float) cellOriginY;
            int[] sourceX1 = new int[48];
            float[] sampleX = new float[48];
            boolean[] insideX = new boolean[48];
            for (int column = 0; column < 48; column++) {
                // Column c samples (c + 0.5) * step - 0.5 from the content origin. For cell 73
                // that origin is 23.065 + 21 * 23.699 = 520.744; column 0 lands near 520.491, left
                // of the cell, so it is outside, while column 1 lands near 520.985, inside.
                float offsetInCell = (column + 0.5f) * step - 0.5f;
                float positionX = offsetInCell + contentOriginX;
                int base = (int) Math.floor(positionX);
                // Neighbours are clamped to the image, but the weight uses the unclamped floor, so
                // at an edge both neighbours can be one pixel.
                sourceX0[column] = RangesKt.coerceIn(base, 0, width - 1);
                sourceX1[column] = RangesKt.coerceIn(base + 1, 0, width - 1);
                sampleX[column] = positionX - base;
                boolean inside = true;
                if (!(positionX >= cellStartX) || !(positionX <= cellEndX)) {
                    inside = false;
                }
                insideX[column] = inside;
            }
            for (int row = 0; row < 48; row++) {
                float offsetInCell = (row + 0.5f) * step - 0.5f;
                float positionY = contentOriginY + offsetInCell;
                int baseY = (int) Math.floor(positionY);
                int top = RangesKt.coerceIn(baseY, 0, height - 1);
                int bottom = RangesKt.coerceIn(baseY + 1, 0, height - 1);
                float verticalWeight = positionY - baseY;
                int insideY = (positionY >= cellStartY && positionY <= cellEndY) ? 1 : 0;
                for (int column = 0; column < 48; column++) {
                    boolean isInside = insideX[column] && insideY != 0;
                    int source00 = (top * width + sourceX0[column]) * 3;
                    int source01 = (top * width + sourceX1[column]) * 3;
                    int source10 = (bottom * width + sourceX0[column]) * 3;
                    int source11 = (bottom * width + sourceX1[column]) * 3;
                    float horizontalWeight = sampleX[column];
                    for (int channel = 0; channel < 3; channel++) {
                        float v;
                        if (isInside) {
                            float topValue = (unsignedByteAt(source, source00 + channel) * (1.0f - horizontalWeight)) + (unsignedByteAt(source, source01 + channel) * horizontalWeight);
                            float bottomValue = (unsignedByteAt(source, source10 + channel) * (1.0f - horizontalWeight)) + (unsignedByteAt(source, source11 + channel) * horizontalWeight);
                            v = topValue * (1.0f - verticalWeight) + bottomValue * verticalWeight;
                        } else {
                            // Samples outside the cell, including border points missed by the
                            // half-pixel offset, are white and become 1.0.
                            v = 255.0f;
                        }
                        // Layout is cell, then a channel plane of 2304 values, then row, then
                        // column; cell 1, channel 2, row 0, column 0 sits at 6912 + 4608 = 11520.
                        output[(cell * 6912) + (channel * 2304) + (row * 48) + column] = v / 255.0f;
                    }
                }
            }
        }
        return output;
    }

    public final float[] renderSample(byte[] source) {
        Intrinsics.checkNotNullParameter(source, "source");
        return renderWithDefaults(this, source, sampleIndices, 0, 0, 0, 0, 0.0d, 0.0d, 0.0d, 0.0d, 1020, null);
    }

    public final File rgbFile() {
        return new File(this.baselineDir, "2555-rgb-u8.bin");
    }

    public final File expectedTensorFile() {
        return new File(this.baselineDir, "2555-selected-input-f32le.bin");
    }

    public final File manifestFile() {
        return new File(this.baselineDir, "manifest.json");
    }

    /**
     * Streams the file in 8192-byte chunks and returns the 32-byte digest as 64 uppercase hex
     * characters with no separators.
     */
    public final String sha256Hex(File input) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream stream = new BufferedInputStream(new FileInputStream(input), 8192);
        try {
            byte[] buffer = new byte[8192];
            while (true) {
                int read = stream.read(buffer);
                if (read < 0) {
                    break;
                }
                digest.update(buffer, 0, read);
            }
            ArraysKt.fill(buffer, (byte) 0, 0, buffer.length);
        } catch (Throwable th) {
            // Close the stream while keeping the original failure as the primary error.
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(stream, th);
            }
        }
        CloseableKt.closeFinally(stream, null);
        byte[] hash = digest.digest();
        Intrinsics.checkNotNullExpressionValue(hash, "digest(...)");
        // A limit of -1 means no truncation, so every byte is joined with empty separator, prefix
        // and postfix.
        return ArraysKt.joinToString(hash, "", "", "", -1, "...", value -> toHexByte(value));
    }

    /**
     * The RGB file must hold 1280 * 1684 * 3 = 6466560 bytes and the reference 28 * 6912 = 193536
     * floats, matching renderSample's output; digest or length errors throw before rendering.
     */
    public final Map<String, Object> runBaselineCheck() throws IOException, NoSuchAlgorithmException {
        File rgbFile = verifyFileDigest(rgbFile(), "BFB30E1D9A58878F2A3D5FB5630C37486AA25015C079C4C2F6F903F268F0D739");
        File expectedFile = verifyFileDigest(expectedTensorFile(), "0018FE9357E0E622780D6DA4BC9F10CABC3617BA9E4383302C49F7359FAEF1B2");
        byte[] rgb = FilesKt.readBytes(rgbFile);
        if (rgb.length != 6466560) {
            throw new IllegalArgumentException(("RGB像素长度错误：" + rgb.length).toString());
        }
        float[] expected = readFloatVector(expectedFile, 193536);
        // Empty so the finally block can clear it even if renderSample throws.
        float[] actual = new float[0];
        try {
            long started = System.nanoTime();
            actual = renderSample(rgb);
            long elapsedNanos = System.nanoTime() - started;
            int valueCount = actual.length;
            double sumAbsoluteError = 0.0d;
            int exactValueCount = 0;
            double maxAbsoluteError = 0.0d;
            for (int index = 0; index < valueCount; index++) {
                double diff = Math.abs(actual[index] - expected[index]);
                maxAbsoluteError = Math.max(maxAbsoluteError, diff);
                sumAbsoluteError += diff;
                // Raw bit comparison treats 0.0 and -0.0 as different although their difference is
                // zero.
                if (Float.floatToRawIntBits(actual[index]) == Float.floatToRawIntBits(expected[index])) {
                    exactValueCount++;
                }
            }
            double meanAbsoluteError = sumAbsoluteError / actual.length;
            // passed depends only on the maximum absolute error against the 2e-6 limit.
            return MapsKt.mapOf(TuplesKt.to("baselineId", "android-crop-v1"), TuplesKt.to("sampleCount", sampleIndices.length), TuplesKt.to("valueCount", actual.length), TuplesKt.to("exactValueCount", exactValueCount), TuplesKt.to("maxAbsoluteError", maxAbsoluteError), TuplesKt.to("meanAbsoluteError", meanAbsoluteError), TuplesKt.to("maxAbsoluteErrorLimit", 2.0E-6d), TuplesKt.to("passed", maxAbsoluteError <= 2.0E-6d), TuplesKt.to("elapsedMs", elapsedNanos / 1000000.0d));
        } finally {
            ArraysKt.fill(rgb, (byte) 0, 0, rgb.length);
            ArraysKt.fill(expected, 0.0f, 0, expected.length);
            ArraysKt.fill(actual, 0.0f, 0, actual.length);
        }
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final Companion Companion = new Companion(null);
    /**
     * Row-major indexes into the default 51x52 grid of 2652 cells; all 28 are in range, and their
     * count fixes sampleCount and the reference length.
     */
    public static final int[] sampleIndices = {0, 73, 125, 126, 178, 283, 405, 445, 476, 566, 789, 820, 953, 1354, 1630, 1657, 1670, 1702, 1788, 1929, 1937, 1996, 2048, 2050, 2062, 2063, 2066, 2201};
}
