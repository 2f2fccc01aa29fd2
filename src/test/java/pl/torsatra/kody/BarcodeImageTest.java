package pl.torsatra.kody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeImageTest {
    @Test public void renderedCodesAreReadBack() throws Exception {
        String[][] cases = {{"EAN13", "5901234123457"}, {"EAN8", "96385074"}, {"CODE128", "WO-42"}, {"QR", "zażółć"}};
        for (String[] c : cases) {
            CodeFormat.Type type = CodeFormat.Type.valueOf(c[0]);
            BarcodeImage.Scanned read = BarcodeImage.decodeBitmap(BarcodeImage.render(type, c[1], 400, 300));
            assertEquals(c[0], read.type + "");
            assertEquals(c[1], read.value);
        }
    }

    @Test public void aSensorFrameIsTurnedUprightAndABlankImageGivesNull() throws Exception {
        // The code's bars run along the sensor's rows, so it reads only once turned clockwise.
        Bitmap upright = BarcodeImage.render(CodeFormat.Type.CODE128, "ABC", 240, 100);
        int width = upright.getHeight(), height = upright.getWidth();
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) (upright.getPixel(height - 1 - y, x) & 0xff);
            }
        }
        assertEquals("ABC", BarcodeImage.decodeNv21(frame, width, height).value);
        Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xffffffff);
        assertNull(BarcodeImage.decodeBitmap(blank));
    }
}
