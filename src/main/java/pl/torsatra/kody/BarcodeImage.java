/*
 * Converts between code values and images with the ZXing library. matrix validates a value and
 * encodes it into a bit grid, and render paints that grid into a black-and-white Android bitmap.
 * decodeBitmap and decodeNv21 read a picture or a camera frame back into a Scanned type and value.
 * Values pass through CodeFormat.normalize on both paths, so an encoded or scanned value has the
 * same canonical form; for example, an EAN gains its check digit. Decoding tries a hybrid
 * binarizer first, then a global histogram one, and gives null when no supported code is read.
 */
package pl.torsatra.kody;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class BarcodeImage {
    /**
     * Limits the reader to the four formats that CodeFormat.Type maps, so that convert can turn
     * each decoded format into a type.
     */
    private static final List<BarcodeFormat> SUPPORTED = Arrays.asList(
            BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.CODE_128, BarcodeFormat.QR_CODE);

    private BarcodeImage() {}

    public static BitMatrix matrix(CodeFormat.Type type, String value, int width, int height)
            throws Exception {
        String normalized = CodeFormat.normalize(type, value);
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // QR gets a margin of 2 and the linear formats get a wider margin of 12, both in ZXing's
        // margin units.
        hints.put(EncodeHintType.MARGIN, type == CodeFormat.Type.QR ? 2 : 12);
        if (type == CodeFormat.Type.QR) {
            // UTF-8 keeps non-ASCII QR text intact, and level M is the level that the 2330-byte
            // limit in CodeFormat.normalize is sized for.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        }
        // Normalization errors surface here as IllegalArgumentException and encoding errors as
        // ZXing exceptions. ZXing treats width and height as minimums, so the matrix can come out
        // larger.
        return new MultiFormatWriter().encode(normalized, type.zxing, width, height, hints);
    }

    public static Bitmap render(CodeFormat.Type type, String value, int width, int height)
            throws Exception {
        // The bitmap takes the matrix's actual size, which can differ from the requested width and
        // height.
        BitMatrix matrix = matrix(type, value, width, height);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Set bits become opaque black and clear bits become opaque white, stored row by
                // row. For example, in a 300-wide matrix, point (5,2) lands at index 2*300+5=605.
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(),
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrix.getWidth(), 0, 0, matrix.getWidth(), matrix.getHeight());
        return bitmap;
    }

    /**
     * A fresh reader is built for each attempt, limited to the supported formats and set to
     * TRY_HARDER, which is slower but finds more codes.
     */
    private static MultiFormatReader reader() {
        MultiFormatReader reader = new MultiFormatReader();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, SUPPORTED);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
        return reader;
    }

    public static Scanned decodeBitmap(Bitmap source) {
        if (source == null) return null;
        // Caps the longer side at 1800 px. A 4000x3000 image gets scale 0.45 and becomes
        // 1800x1350, and smaller images keep scale 1 and are used as they are.
        float scale = Math.min(1.0f, 1800.0f
                / Math.max(source.getWidth(), source.getHeight()));
        Bitmap bitmap = scale == 1.0f ? source : Bitmap.createScaledBitmap(source,
                Math.max(1, (int) (source.getWidth() * scale)),
                Math.max(1, (int) (source.getHeight() * scale)), false);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource luminance = new RGBLuminanceSource(width, height, pixels);
        try {
            return convert(reader().decode(new BinaryBitmap(new HybridBinarizer(luminance))));
        } catch (Exception ignored) {
            try {
                // The second pass inverts the luminance, so light bars on a dark background can
                // also be read, and it uses the global histogram binarizer.
                return convert(reader().decode(new BinaryBitmap(new GlobalHistogramBinarizer(
                        luminance.invert()))));
            } catch (Exception ignored2) {
                return null;
            }
        } finally {
            // Recycles only the scaled copy made above and never the caller's bitmap. This runs
            // after the result has been computed.
            if (bitmap != source) bitmap.recycle();
        }
    }

    public static Scanned decodeNv21(byte[] data, int width, int height) {
        // NV21 starts with width*height luminance bytes, and only that plane is read. Any buffer
        // shorter than that plane is rejected.
        if (data == null || width <= 0 || height <= 0 || data.length < width * height) {
            return null;
        }
        // Rotates the frame by 90 degrees. Source (x,y) goes to x*height+(height-1-y), so in a 4x3
        // frame (0,0) lands at index 2, the right end of the first rotated row.
        byte[] luminance = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Obrót płaszczyzny Y o 90° zgodnie z ruchem wskazówek zegara.
                luminance[x * height + (height - 1 - y)] = data[y * width + x];
            }
        }
        // Width and height are swapped because the rotated image is height pixels wide and width
        // pixels tall.
        return decodeY(luminance, height, width);
    }

    private static Scanned decodeY(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(data, width, height,
                0, 0, width, height, false);
        try {
            // Uses the same two binarizers as decodeBitmap, but without an inverted pass.
            return convert(reader().decode(new BinaryBitmap(new HybridBinarizer(src))));
        } catch (Exception ignored) {
            try {
                return convert(reader().decode(new BinaryBitmap(new GlobalHistogramBinarizer(src))));
            } catch (Exception ignored2) {
                return null;
            }
        }
    }

    /**
     * A result whose format has no Type, or whose text fails normalization, gives null. For
     * example, a scanned EAN whose check digit does not match is dropped.
     */
    private static Scanned convert(Result result) {
        if (result == null) return null;
        try {
            CodeFormat.Type type = CodeFormat.Type.fromBarcode(result.getBarcodeFormat());
            return new Scanned(type, CodeFormat.normalize(type, result.getText()));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Holds a decoded code as its type and its normalized value.
     */
    public static final class Scanned {
        public final CodeFormat.Type type;
        public final String value;

        Scanned(CodeFormat.Type type, String value) {
            this.type = type;
            this.value = value;
        }
    }
}
