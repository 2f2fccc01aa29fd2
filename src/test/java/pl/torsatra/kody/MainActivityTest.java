/*
 * Drives `MainActivity` end to end under Robolectric by finding views by position, hint or button
 * text and clicking them. It answers pickers through shadow content resolver streams and reads the
 * result from the status text and the code list. Background jobs are waited for by polling the
 * status until the working text is gone while running the main looper. That lets posted results,
 * dialogs and follow-up pickers appear in the same order as on a device.
 */
package pl.torsatra.kody;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before public void start() {
        // `setup` takes the activity through create, start and resume, so the screen is fully
        // built before each test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test public void addsFromTheFormAndShowsTheCodesOwnMessageForABadValue() {
        // Spinner position 0 is EAN-13, so 12 digits get their check digit 7 appended.
        add("590123412345", "Mleko", "3,50");
        assertEquals(List.of("EAN-13: 5901234123457\nMleko\n3,50"), listed());
        add("5901234123458", "", "");
        // A wrong check digit leaves the list at one code and shows the message that `CodeFormat`
        // produced.
        assertEquals("Nieprawidłowa cyfra kontrolna. Poprawna: 7.", status());
        assertEquals(1, listed().size());
    }

    @Test public void listsFavouritesFirstThenNewest() throws Exception {
        // Position 2 is Code 128, which accepts single letters.
        spinner().setSelection(2);
        for (String value : new String[]{"A", "B", "C"}) {
            add(value, "", "");
            // Spaces the additions apart in time so newest-first order is fixed and does not
            // depend on ties.
            Thread.sleep(3);
        }
        assertEquals(List.of("Code 128: C", "Code 128: B", "Code 128: A"), listed());
        // Row 2 is A, the oldest; marking it favourite moves it above the newer codes.
        clickInRow(2, "★ Ulubiony");
        assertEquals(List.of("★ Code 128: A", "Code 128: C", "Code 128: B"), listed());
        clickInRow(0, "☆ Odznacz");
        assertEquals(List.of("Code 128: C", "Code 128: B", "Code 128: A"), listed());
    }

    @Test public void deletesOneCodeAndClearsAllAfterConfirmation() {
        spinner().setSelection(3);
        add("pierwszy", "", "");
        add("drugi", "", "");
        clickInRow(0, "Usuń");
        assertEquals(1, listed().size());
        // The click only opens a confirmation dialog, so the list is untouched until `confirm`
        // presses its positive button.
        click("Wyczyść");
        assertEquals(1, listed().size());
        confirm();
        assertEquals(List.of(), listed());
    }

    @Test public void scannerResultFillsTheForm() {
        click("Skanuj");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
        // The result is delivered as the scanner would send it, and the EAN8 name moves the
        // spinner to ordinal 1.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("type", "EAN8").putExtra("code", "96385074"));
        assertEquals(1, spinner().getSelectedItemPosition());
        click("Dodaj");
        assertEquals(List.of("EAN-8: 96385074"), listed());
    }

    @Test public void readsACodeFromAPicture() throws Exception {
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xffffffff);
        // A white bitmap encoded as PNG holds no code, so decoding returns null and the "not
        // found" message shows.
        answerPicker("Ze zdjęcia", LabelMaker.png(blank));
        assertEquals("Nie znaleziono kodu na zdjęciu.", status());
        // A rendered QR fills the form: spinner position 3 and the decoded content in the value
        // field.
        answerPicker("Ze zdjęcia", LabelMaker.png(BarcodeImage.render(CodeFormat.Type.QR, "zdjęcie", 300, 300)));
        assertEquals(3, spinner().getSelectedItemPosition());
        assertEquals("zdjęcie", field("Zawartość kodu").getText().toString());
    }

    @Test public void importsCsvAndShowsItsError() throws Exception {
        // A semicolon file with a header adds one EAN-8 code, completed to 96385074.
        answerPicker("Import CSV", "typ;kod;nazwa\nEAN-8;9638507;Ser\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("Dodano kodów: 1.", status());
        assertEquals(List.of("EAN-8: 96385074\nSer"), listed());
        answerPicker("Import CSV", "typ,kod\nQR,\n".getBytes(StandardCharsets.UTF_8));
        // The header is row 1, so the empty QR line is reported as row 2.
        assertEquals("Wiersz 2: Treść QR nie może być pusta.", status());
    }

    @Test public void addsANumberedSeries() throws Exception {
        field("Prefiks").setText("A");
        field("Pierwszy numer").setText("7");
        field("Liczba kodów").setText("3");
        field("Cyfry").setText("3");
        click("Dodaj serię");
        settle();
        assertEquals(3, listed().size());
        // `containsAll` is used instead of an exact order, because the three codes may share a
        // creation time.
        assertTrue(listed().containsAll(List.of("Code 128: A007", "Code 128: A008", "Code 128: A009")));
    }

    @Test public void savesAPngLabel() throws Exception {
        add("590123412345", "", "");
        // A PNG file starts with byte 0x89 followed by "PNG".
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head(saveFrom(0, "PNG", "image/png")));
    }

    @Test public void savesAnSvg() throws Exception {
        add("590123412345", "", "");
        assertTrue(new String(saveFrom(0, "SVG", "image/svg+xml"), StandardCharsets.UTF_8).startsWith("<svg"));
    }

    @Test public void savesAnA4PdfSheet() throws Exception {
        add("590123412345", "", "");
        field("Kopie").setText("2");
        assertArrayEquals("%PDF".getBytes(StandardCharsets.US_ASCII), head(saveFrom(-1, "PDF A4", "application/pdf")));
    }

    @Test public void savesAZipOfPngImages() throws Exception {
        add("590123412345", "", "");
        // A ZIP file starts with "PK", 3, 4.
        assertArrayEquals(new byte[]{'P', 'K', 3, 4}, head(saveFrom(-1, "ZIP PNG", "application/zip")));
    }

    @Test public void exportsABackupAndImportsItBackAfterShowingItsCount() throws Exception {
        add("590123412345", "", "");
        spinner().setSelection(1);
        add("9638507", "", "");
        // The export button is on the screen itself, so row -1 tells `saveFrom` to click it there.
        byte[] backup = saveFrom(-1, "Eksport kopii", "application/json");
        click("Wyczyść");
        confirm();
        assertEquals(List.of(), listed());
        answerPicker("Import kopii", backup);
        // The count comes from `inspectBackup` before anything is replaced; the library stays
        // empty until the dialog is confirmed.
        assertEquals("Kopia zawiera kodów: 2.", status());
        confirm();
        // The restored order puts EAN-8 first because it was added later.
        assertEquals(List.of("EAN-8: 96385074", "EAN-13: 5901234123457"), listed());
    }

    @Test public void libraryOutlivesARestartAndADamagedFileIsReportedNotWiped() throws Exception {
        add("590123412345", "", "");
        // A second activity on the same application reads the library the first one saved.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("EAN-13: 5901234123457"), listed());
        File file = new File(activity.getFilesDir(), "library.json");
        // Overwrites the saved library with invalid JSON to check that loading reports the error
        // instead of replacing the file.
        Files.write(file.toPath(), "{uszkodzony".getBytes(StandardCharsets.UTF_8));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(status().startsWith("Nie można wczytać biblioteki"));
        // The file is untouched, so a damaged library is never overwritten by an empty one.
        assertEquals("{uszkodzony", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the dialog's click and any posts it triggers finish before
        // the test checks the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LinearLayout root() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view holds the `ScrollView`, whose only child is the root column built in
        // `onCreate`.
        return (LinearLayout) ((ScrollView) content.getChildAt(0)).getChildAt(0);
    }

    private String status() {
        // Children are found by position: status is child 0, the spinner child 1, and the codes
        // column is the last child.
        return ((TextView) root().getChildAt(0)).getText().toString();
    }

    private Spinner spinner() {
        return (Spinner) root().getChildAt(1);
    }

    private LinearLayout codes() {
        return (LinearLayout) root().getChildAt(root().getChildCount() - 1);
    }

    private List<String> listed() {
        List<String> texts = new ArrayList<>();
        // `refresh` adds a text, then a button row, per code, so every even child is a code's
        // text.
        for (int i = 0; i < codes().getChildCount(); i += 2) {
            texts.add(((TextView) codes().getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private void add(String value, String name, String price) {
        field("Zawartość kodu").setText(value);
        field("Nazwa").setText(name);
        field("Cena").setText(price);
        click("Dodaj");
    }

    private EditText field(String hint) {
        return (EditText) find(root(), v -> v instanceof EditText && hint.contentEquals(((EditText) v).getHint()));
    }

    private void click(String text) {
        find(root(), v -> v instanceof Button && text.contentEquals(((Button) v).getText())).performClick();
    }

    private void clickInRow(int index, String text) {
        // The odd child after a code's text is its button row, at index × 2 + 1.
        find((ViewGroup) codes().getChildAt(index * 2 + 1),
                v -> v instanceof Button && text.contentEquals(((Button) v).getText())).performClick();
    }

    private interface Match { boolean test(View view); }

    private static View find(ViewGroup group, Match match) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (match.test(child)) return child;
            // The search does not go inside the spinner, so only the form's own fields and buttons
            // are matched.
            if (child instanceof ViewGroup && !(child instanceof Spinner)) {
                View found = find((ViewGroup) child, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits for the background executor, running what it posts to the main thread. */
    private void settle() throws InterruptedException {
        // Polls for up to 3000 × 10 ms = 30 seconds while the working text is shown, running the
        // main looper each time so the background job's posts are delivered.
        for (int i = 0; i < 3000 && status().equals("Pracuję…"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more pass runs anything still queued. In `save`, the picker's post is queued ahead
        // of the status post, so it has already run by the time the working text disappears.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerPicker(String button, byte[] content) throws Exception {
        click(button);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // A distinct content URI per button, registered with the shadow resolver so
        // `openInputStream` returns the given bytes.
        Uri uri = Uri.parse("content://picker/" + button.hashCode());
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The picker answers `RESULT_OK` with the URI; picture, CSV and backup branches then work
        // in the background, so `settle` waits for them.
        settle();
    }

    /** Clicks a button of one code's row (or of the screen, for -1) and saves to a created document. */
    private byte[] saveFrom(int row, String button, String mime) throws Exception {
        if (row < 0) click(button);
        else clickInRow(row, button);
        // Waits for the background maker and for the posted picker start. Only then is the
        // create-document intent the next started activity.
        settle();
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals(mime, create.intent.getType());
        Uri uri = Uri.parse("content://saved/" + button.hashCode());
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, output);
        // The `SAVE` branch writes on the main thread through `act`, so the status reads "Zapisano
        // plik." as soon as the result is delivered.
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("Zapisano plik.", status());
        return output.toByteArray();
    }

    private static byte[] head(byte[] bytes) {
        // `copyOf` pads with zeros when fewer than 4 bytes were saved, so a short file fails the
        // comparison and does not throw.
        return java.util.Arrays.copyOf(bytes, 4);
    }
}
