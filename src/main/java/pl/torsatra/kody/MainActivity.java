/*
 * Builds the whole screen in code and routes every user action either into the code library
 * (`LibraryStore`) or out to a file. The form, the scanner result and the picture decoder all feed
 * `CodeRecord` values into the store. CSV, series and backup work runs on one background thread
 * and reports back through the main-thread handler. Saving takes two steps: `save` makes the bytes
 * in the background and keeps them in `pending`, then opens the create-document picker, and the
 * `SAVE` result writes them. Every change ends in `refresh`, which rebuilds the list from
 * `store.list()`. If the library cannot load, `onCreate` stops early and only the status text
 * exists.
 */
package pl.torsatra.kody;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The start screen: a form that adds codes, the library with each code's actions, and the file
 * jobs. Files are picked and saved through the document picker.
 */
public final class MainActivity extends Activity {
    /**
     * Request codes that tell `onActivityResult` which started activity or picker is answering;
     * each branch there matches one of them.
     */
    private static final int SCAN = 1, PICTURE = 2, CSV = 3, BACKUP = 4, SAVE = 5;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so background jobs run one after another in the order they were queued,
     * never at the same time as each other.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private LibraryStore store;
    private TextView status;
    private Spinner type;
    private EditText value, name, price, prefix, start, count, digits, columns, rows, copies, slot;
    private LinearLayout codes;
    /**
     * Bytes made by the last `save` call, waiting for the user to pick a location. They are
     * cleared only after a successful write, and a second save before the picker answers replaces
     * them.
     */
    private byte[] pending;

    /**
     * Like `Runnable` but allowed to throw checked exceptions, so `act` and `confirm` can turn any
     * failure into a status message.
     */
    private interface Step { void run() throws Exception; }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(20, 22, 20, 24);
        status = new TextView(this);
        status.setTextSize(16f);
        root.addView(status);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        try {
            store = new LibraryStore(this);
        } catch (Exception e) {
            // A damaged library.json is left as it is, so only the message is shown.
            status.setText("Nie można wczytać biblioteki: " + e.getMessage());
            // Every other field stays null after this return; `onActivityResult` checks `store ==
            // null` for that reason.
            return;
        }
        List<String> titles = new ArrayList<>();
        // Titles are added in enum declaration order, so a spinner position equals the type's
        // ordinal; both the Add button and `fill` rely on that match.
        for (CodeFormat.Type t : CodeFormat.Type.values()) titles.add(t.title);
        type = new Spinner(this);
        type.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, titles));
        root.addView(type);
        value = field(root, "Zawartość kodu");
        name = field(root, "Nazwa");
        price = field(root, "Cena");
        LinearLayout form = row(root);
        button(form, "Dodaj", v -> act(() -> {
            // `CodeRecord.create` validates the value; if it throws, `act` shows the message and
            // the clearing steps below are skipped, so the user's input stays in the form.
            store.add(CodeRecord.create(CodeFormat.Type.values()[type.getSelectedItemPosition()],
                    value.getText().toString(), name.getText().toString(), price.getText().toString()));
            value.setText("");
            name.setText("");
            price.setText("");
            status.setText("Dodano kod.");
        }));
        // The scanner's answer carries the type's enum name under "type" and the content under
        // "code"; both are read in `onActivityResult`.
        button(form, "Skanuj", v -> startActivityForResult(new Intent(this, ScannerActivity.class), SCAN));
        button(form, "Ze zdjęcia", v -> pick("image/*", PICTURE));
        button(form, "Import CSV", v -> pick("text/*", CSV));
        label(root, "Seria Code 128: prefiks, pierwszy numer, liczba kodów, cyfry");
        LinearLayout series = row(root);
        prefix = field(series, "Prefiks");
        start = numberField(series, "Pierwszy numer", "1");
        count = numberField(series, "Liczba kodów", "10");
        digits = numberField(series, "Cyfry", "4");
        button(series, "Dodaj serię", v -> act(() -> {
            // The series is built on the main thread, so bad numbers are reported at once by
            // `act`; only adding the finished list goes to the background. For example, prefix A,
            // first 7, count 3, digits 3 gives A007, A008, A009.
            List<CodeRecord> made = CsvBatch.sequential(prefix.getText().toString(),
                    number(start), number(count), number(digits));
            background(() -> addAll(made));
        }));
        label(root, "Arkusz A4: kolumny, wiersze, kopie, pierwsze wolne miejsce (od 0)");
        LinearLayout sheet = row(root);
        columns = numberField(sheet, "Kolumny", "3");
        rows = numberField(sheet, "Wiersze", "8");
        copies = numberField(sheet, "Kopie", "1");
        slot = numberField(sheet, "Pierwsze wolne miejsce", "0");
        button(sheet, "PDF A4", v -> act(() -> {
            // The fields are read here, on the main thread, before the maker lambda runs in the
            // background. A field that is not a number throws from `number` and `act` shows the
            // hint, before any work is queued.
            int c = number(columns), r = number(rows), k = number(copies), s = number(slot);
            save("application/pdf", "etykiety-a4.pdf", () -> LabelMaker.a4Pdf(store.list(), c, r, k, s));
        }));
        LinearLayout library = row(root);
        button(library, "ZIP PNG", v -> save("application/zip", "kody-png.zip", () -> LabelMaker.zipPng(store.list())));
        button(library, "Eksport kopii", v -> save("application/json", "wo-kody-kopia.json", store::exportJson));
        button(library, "Import kopii", v -> pick("application/json", BACKUP));
        // Only the positive button of the dialog runs `clear`; choosing "Nie" or dismissing the
        // dialog changes nothing.
        button(library, "Wyczyść", v -> confirm("Usunąć wszystkie kody z biblioteki?", () -> {
            store.clear();
            status.setText("Biblioteka jest pusta.");
        }));
        codes = new LinearLayout(this);
        codes.setOrientation(LinearLayout.VERTICAL);
        root.addView(codes);
        refresh();
    }

    @Override protected void onDestroy() {
        work.shutdown();
        super.onDestroy();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker or scanner, a result without data, or a library that failed to load
        // is ignored.
        if (result != RESULT_OK || data == null || store == null) return;
        Uri uri = data.getData();
        if (request == SCAN) {
            fill(CodeFormat.Type.valueOf(data.getStringExtra("type")), data.getStringExtra("code"));
        } else if (request == PICTURE) {
            background(() -> {
                BarcodeImage.Scanned found;
                // The image is decoded on the background thread. `decodeBitmap` yields null when
                // the picture holds no code.
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    found = BarcodeImage.decodeBitmap(BitmapFactory.decodeStream(input));
                }
                if (found == null) return "Nie znaleziono kodu na zdjęciu.";
                // `fill` touches views, so it is posted to the main thread. It is queued before
                // the status post that `background` makes after this job returns.
                ui.post(() -> fill(found.type, found.value));
                return "Odczytano kod ze zdjęcia.";
            });
        } else if (request == CSV) {
            // The CSV is capped at 1024 × 1024 = 1,048,576 bytes. A parse error, for example one
            // carrying its row number, reaches the status through the catch in `background`.
            background(() -> addAll(CsvBatch.parse(new String(read(uri, 1024 * 1024), StandardCharsets.UTF_8))));
        } else if (request == BACKUP) {
            background(() -> {
                // The backup is read and counted off the main thread, and an invalid backup throws
                // here, so no dialog appears. The library is replaced only later, on the main
                // thread, after the user confirms, using the same captured bytes.
                byte[] bytes = read(uri, LibraryStore.MAX_BYTES);
                int found = LibraryStore.inspectBackup(bytes);
                ui.post(() -> confirm("Kopia zawiera kodów: " + found + ". Zastąpić nimi bibliotekę?", () -> {
                    store.importJson(bytes);
                    status.setText("Wczytano kodów: " + found + ".");
                }));
                return "Kopia zawiera kodów: " + found + ".";
            });
        } else if (request == SAVE && pending != null) {
            act(() -> {
                try (OutputStream output = getContentResolver().openOutputStream(uri)) {
                    output.write(pending);
                }
                pending = null;
                status.setText("Zapisano plik.");
            });
        }
    }

    /**
     * Shows every code, favourites first, with its favourite, delete and label buttons.
     */
    private void refresh() {
        // Each code adds exactly two children: its text, then its row of buttons. Code that walks
        // this list pairs them by position.
        codes.removeAllViews();
        for (CodeRecord code : store.list()) {
            label(codes, (code.favourite ? "★ " : "") + code.type.title + ": " + code.value
                    + (code.title.isEmpty() ? "" : "\n" + code.title)
                    + (code.price.isEmpty() ? "" : "\n" + code.price));
            LinearLayout actions = row(codes);
            button(actions, code.favourite ? "☆ Odznacz" : "★ Ulubiony",
                    v -> act(() -> store.setFavourite(code.id, !code.favourite)));
            button(actions, "Usuń", v -> act(() -> store.delete(code.id)));
            button(actions, "PNG", v -> save("image/png", "etykieta.png",
                    () -> LabelMaker.png(LabelMaker.singleLabel(code))));
            button(actions, "SVG", v -> save("image/svg+xml", "kod.svg", () -> LabelMaker.svg(code)));
        }
    }

    private void fill(CodeFormat.Type found, String code) {
        type.setSelection(found.ordinal());
        value.setText(code);
        status.setText("Odczytano kod. Uzupełnij nazwę i cenę, potem Dodaj.");
    }

    /**
     * Runs one change on the main thread, shows the library's own error message instead of
     * crashing, and refreshes the list.
     */
    private void act(Step step) {
        try {
            step.run();
        } catch (Exception e) {
            status.setText(e.getMessage());
        }
        // The list is refreshed even after a failure, so it always mirrors the store.
        refresh();
    }

    /**
     * Runs long work on the background thread. Its message, or its error, is posted back to the
     * main thread with a fresh list.
     */
    private void background(Callable<String> job) {
        // The status shows this text until the job's own message is posted back.
        status.setText("Pracuję…");
        work.execute(() -> {
            String message;
            try {
                message = job.call();
            } catch (Exception e) {
                message = e.getMessage();
            }
            // A copy of `message` that is never reassigned, so the posted lambda can capture it.
            String shown = message;
            ui.post(() -> {
                status.setText(shown);
                refresh();
            });
        });
    }

    private String addAll(List<CodeRecord> found) throws Exception {
        // Codes are passed to `store.add` one at a time. An exception from one add stops the loop,
        // and `background` shows its message instead of the count.
        for (CodeRecord code : found) store.add(code);
        return "Dodano kodów: " + found.size() + ".";
    }

    /**
     * Makes the file's bytes in the background, then asks the picker where to save them.
     */
    private void save(String mime, String fileName, Callable<byte[]> maker) {
        background(() -> {
            // If making the bytes throws, no picker opens and the error becomes the status.
            byte[] bytes = maker.call();
            ui.post(() -> {
                // `pending` is set on the main thread right before the picker starts. This post is
                // queued ahead of the status post from `background`, so the picker is already open
                // when the status changes.
                pending = bytes;
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType(mime)
                        .putExtra(Intent.EXTRA_TITLE, fileName), SAVE);
            });
            return "Wybierz, gdzie zapisać plik.";
        });
    }

    private void pick(String mime, int request) {
        // `CATEGORY_OPENABLE` limits the picker to documents that can be opened as a stream, which
        // `read` and the picture branch need.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(mime), request);
    }

    private byte[] read(Uri uri, int maxBytes) throws Exception {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            // The stream is closed even when `readLimited` throws because the content is over
            // `maxBytes`.
            return LibraryStore.readLimited(input, maxBytes);
        }
    }

    private void confirm(String message, Step step) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton("Tak", (dialog, which) -> act(step))
                .setNegativeButton("Nie", null)
                .show();
    }

    /**
     * Trimming lets " 7 " parse as 7. An empty field or a number too large for an int also throws
     * `NumberFormatException`, which becomes a message naming the field's hint.
     */
    private static int number(EditText field) {
        try {
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Wpisz liczbę: " + field.getHint() + ".");
        }
    }

    private LinearLayout row(LinearLayout parent) {
        LinearLayout row = new LinearLayout(this);
        parent.addView(row);
        return row;
    }

    private void label(LinearLayout parent, String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setPadding(0, 14, 0, 4);
        parent.addView(label);
    }

    private EditText field(LinearLayout parent, String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        // In a vertical parent the field takes the full width (-1) with wrapped height (-2). In a
        // horizontal row it gets width 0 and weight 1, so all fields in the row share the width
        // equally.
        parent.addView(field, parent.getOrientation() == LinearLayout.VERTICAL
                ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(0, -2, 1f));
        return field;
    }

    private EditText numberField(LinearLayout parent, String hint, String initial) {
        EditText field = field(parent, hint);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setText(initial);
        return field;
    }

    private void button(LinearLayout parent, String text, Button.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        // Weight 1 with width 0 splits a row's width evenly among its buttons and any weighted
        // fields.
        parent.addView(button, new LinearLayout.LayoutParams(0, -2, 1f));
    }
}
