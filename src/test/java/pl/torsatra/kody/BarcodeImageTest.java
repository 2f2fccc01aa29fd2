/*
 * Renders a barcode of each supported type as a 400×300 bitmap and decodes it again. It checks
 * that the type and the value come back unchanged, including a QR value with non-ASCII letters.
 * Robolectric supplies the Android bitmap classes.
 */
package pl.torsatra.kody;

import static org.junit.Assert.assertEquals;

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
            // Appending "" turns the decoded enum into its name, so it can be compared with the
            // name the case started from.
            assertEquals(c[0], read.type + "");
            assertEquals(c[1], read.value);
        }
    }
}
