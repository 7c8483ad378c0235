/*
 * Drives MainActivity under Robolectric the way a user would, then checks what the list, the
 * labels and the saved documents show. The document picker is simulated with an in-memory map of
 * URIs: reads serve the map's current text, and a write replaces that text when its stream closes.
 * EditActivity is built from the exact intent MainActivity started, and its result is passed back
 * by hand. The timer tests combine short real sleeps with idling the main looper. Each test begins
 * in start(), which clears LocalStorage.instance before building the activity, so state from one
 * start does not carry into the next.
 */
package jp.gr.java_conf.dbit.cuesheettimer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PendingResultShadow.class, PendingResultShadow.Sender.class})
public class MainActivityTest {
  // Base URI for picker documents; a file name is appended to form each document's URI.
  private static final String DOCS = "content://com.android.externalstorage.documents/document/primary%3ADocs%2F";
  // A version 2 sheet with auto cue off and write protect on. Every line that does not start with
  // a tab is a note belonging to the cue above it, and the empty line between the notes is
  // expected to be kept as part of the notes.
  private static final String SHOW = "#VERSION=2\n#AUTOCUE=false\n#WRITEPROTECT=true\n"
    + "\t000:00:00\tT\t0\tOpening\nnote a\n\nnote b\n\t000:01:30\tT\t60\tSong\n";
  // Three cues at 0, 0 and 1:00 with both switches off, so that next, previous and auto cue each
  // have a cue that is already due and one that is still ahead.
  private static final String RUN = "#VERSION=2\n#AUTOCUE=false\n#WRITEPROTECT=false\n"
    + "\t000:00:00\tT\t0\tA\n\t000:00:00\tT\t0\tB\n\t000:01:00\tT\t0\tC\n";
  private ActivityController<MainActivity> controller;
  private MainActivity main;
  // The editor built most recently by openEditor, kept so that a test can recreate it.
  private ActivityController<EditActivity> editor;
  // Text of each simulated document; the stream suppliers below read from and write to this map.
  private final Map<Uri, String> documents = new HashMap<>();

  @Before
  public void start() {
    LocalStorage.instance = null;
    // setup() runs the activity through create, start and resume, so the list and buttons exist
    // before any test touches them.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    main = controller.get();
  }

  // What restarting the app does: the activity goes, LocalStorage's instance with it.
  private void restart() {
    controller.pause().stop().destroy();
    start();
  }

  // The next start reads the sheet from its autosave.
  private void startWith(String sheet) throws Exception {
    controller.pause().stop().destroy();
    // Writes the sheet to the autosave file in the app's files directory, so the activity built by
    // start() reads it as the current sheet.
    Files.write(new File(main.getFilesDir(), MainActivity.AUTOSAVE_NAME).toPath(), sheet.getBytes(UTF_8));
    start();
  }

  private ListView list() {
    return main.findViewById(R.id.listview_cuesheet);
  }

  private String row(int i) {
    CueDisplay cue = (CueDisplay) list().getAdapter().getItem(i);
    // For example "000:01:30 A|" means a cue at 1:30 titled A with no notes.
    return cue.timeText + " " + cue.event.title + "|" + cue.event.notes;
  }

  private void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  // Opens EditActivity from the intent MainActivity started for a result.
  private EditActivity openEditor() {
    ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    // A new cue and a tapped row both open the editor with this request code.
    assertEquals(MainActivity.EDIT_SCREEN_EDIT_CUE, started.requestCode);
    // The editor is built from MainActivity's own intent, so the event and position extras are
    // exactly those it sent.
    editor = Robolectric.buildActivity(EditActivity.class, started.intent).setup();
    return editor.get();
  }

  // Android hands the editor's result back to MainActivity.
  private void closeEditor(EditActivity edit, int buttonId) {
    edit.findViewById(buttonId).performClick();
    assertTrue(edit.isFinishing());
    ShadowActivity shadow = shadowOf(edit);
    // The editor's starting intent identifies which request is being answered; idle() then lets
    // MainActivity apply the result.
    shadowOf(main).receiveResult(edit.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    idle();
  }

  // Types digits into NumberInputDialog (h:m:s) and presses 登録.
  private void enterTime(EditActivity edit, int buttonId, int... digitIds) {
    edit.findViewById(buttonId).performClick();
    idle();
    // The tag matches the one EditActivity uses when it shows the dialog.
    DialogFragment fragment = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("edit time");
    AlertDialog dialog = (AlertDialog) fragment.getDialog();
    // Digits enter from the right as h:m:s, so 1, 3, 0 gives 000:01:30 and 4, 5 gives 000:00:45.
    for (int id : digitIds) dialog.findViewById(id).performClick();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
  }

  // A document of the picker's: reads give its text, writes replace it.
  private Uri document(String name, String text) {
    Uri uri = Uri.parse(DOCS + name);
    documents.put(uri, text);
    ShadowContentResolver resolver = shadowOf(main.getContentResolver());
    // The text is looked up on every read, so a document written earlier in a test is read back
    // with its new content.
    resolver.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(documents.get(uri).getBytes(UTF_8)));
    resolver.registerOutputStreamSupplier(uri, () -> new ByteArrayOutputStream() {
      @Override
      public void close() {
        // The written text replaces the document only when the stream is closed.
        documents.put(uri, toString(UTF_8));
      }
    });
    return uri;
  }

  private void grantWrite() {
    shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  private void menu(int action) {
    main.findViewById(R.id.imageButton_overflow).performClick();
    idle();
    // The overflow button opens an appcompat dialog whose list holds the menu actions.
    ListView items = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    // The list's item views must be populated before an item can be clicked.
    shadowOf(items).populateItems();
    // The MENU_ constant is used as the position of the item in the list.
    shadowOf(items).performItemClick(action);
    idle();
  }

  // Answers the document picker that MainActivity started with the given action.
  private Intent pick(String action, Uri uri) {
    ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(action, started.intent.getAction());
    // Answers with the chosen URI as the data, as the real picker would.
    shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
    idle();
    // Returned so the caller can check extras such as the suggested title.
    return started.intent;
  }

  private void open(Uri uri) {
    // Write permission must already be granted; without it, the next started activity is the
    // permission request rather than the picker.
    menu(MainActivity.MENU_LOAD);
    pick(Intent.ACTION_OPEN_DOCUMENT, uri);
  }

  private boolean switchOn(int id) {
    return ((CompoundButton) main.findViewById(id)).isChecked();
  }

  private void answerConfirm(int button) {
    androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    // The android.app.AlertDialog BUTTON_ constants used by callers share their values with
    // DialogInterface, so they work for this dialog as well.
    dialog.getButton(button).performClick();
    idle();
  }

  private void addCue(String title, int... digitIds) {
    // The floating button opens the editor for a new cue.
    main.findViewById(R.id.fab).performClick();
    EditActivity edit = openEditor();
    ((EditText) edit.findViewById(R.id.editText_title)).setText(title);
    enterTime(edit, R.id.button_time, digitIds);
    closeEditor(edit, R.id.button_ok);
  }

  @Test
  public void startsWithOneEmptyCue() {
    assertEquals(1, list().getAdapter().getCount());
    // The single starting cue has time zero, an empty title and no notes.
    assertEquals("000:00:00 |", row(0));
    assertEquals(main.getString(R.string.new_file), text(R.id.textView_title));
    assertEquals(main.getString(R.string.ctrl_btn_start), text(R.id.button_start));
  }

  @Test
  public void addedCuesStandInTimeOrder() {
    // Entering 1, 3, 0 gives A the time 1:30, and 4, 5 gives B 0:45.
    addCue("A", R.id.button_1, R.id.button_3, R.id.button_0);
    addCue("B", R.id.button_4, R.id.button_5);
    assertEquals(3, list().getAdapter().getCount());
    // Although A was added first, B comes before it because the rows are kept in time order after
    // the empty cue at zero.
    assertEquals("000:00:45 B|", row(1));
    assertEquals("000:01:30 A|", row(2));
  }

  @Test
  public void tappedRowIsEditedOrLeftOnCancel() {
    addCue("A", R.id.button_1, R.id.button_0);
    shadowOf(list()).populateItems();
    shadowOf(list()).performItemClick(1);
    EditActivity edit = openEditor();
    assertEquals(1, edit.getIntent().getIntExtra("position", -1));
    assertEquals("A", ((EditText) edit.findViewById(R.id.editText_title)).getText().toString());
    ((EditText) edit.findViewById(R.id.editText_title)).setText("B");
    ((EditText) edit.findViewById(R.id.editText_notes)).setText("line 1\nline 2");
    // Entering 3, 0 for the length gives 30 seconds, which is stored as 30000 ms.
    enterTime(edit, R.id.button_length, R.id.button_3, R.id.button_0);
    // Recreating the editor before OK checks that the title, notes and length survive it.
    edit = editor.recreate().get();
    closeEditor(edit, R.id.button_ok);
    assertEquals("000:00:10 B|line 1\nline 2", row(1));
    assertEquals(30000, ((CueDisplay) list().getAdapter().getItem(1)).event.length);

    shadowOf(list()).performItemClick(1);
    edit = openEditor();
    ((EditText) edit.findViewById(R.id.editText_title)).setText("C");
    closeEditor(edit, R.id.button_cancel);
    // The cancelled edit of the title to C leaves the row exactly as it was.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
    assertEquals("000:00:10 B|line 1\nline 2", row(1));
  }

  @Test
  public void openReadsCuesNotesAndSwitchesAfterThePermission() {
    menu(MainActivity.MENU_LOAD);
    // Without permission, choosing load asks for permission first and does not open the picker.
    assertEquals(MainActivity.REQUEST_PERMISSION_WRITE_FILE, shadowOf(main).getNextStartedActivityForResult().requestCode);
    grantWrite();
    main.onRequestPermissionsResult(MainActivity.REQUEST_PERMISSION_WRITE_FILE,
      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
    pick(Intent.ACTION_OPEN_DOCUMENT, document("show.txt", SHOW));
    assertEquals(main.getString(R.string.toast_loaded), ShadowToast.getTextOfLatestToast());
    assertEquals("show.txt", text(R.id.textView_title));
    assertEquals(2, list().getAdapter().getCount());
    // The empty line between the two notes is kept inside the notes.
    assertEquals("000:00:00 Opening|note a\n\nnote b", row(0));
    assertEquals("000:01:30 Song|", row(1));
    assertFalse(switchOn(R.id.switch_auto));
    assertTrue(switchOn(R.id.switch_protect));
  }

  @Test
  public void openReadsVersionOneAndRefusesTextBeforeAnyCue() {
    grantWrite();
    // In version 1, the cue line starts with @ and its time is h:mm:ss; the length 30 is read as
    // seconds, giving 30000 ms.
    open(document("old.txt", "#VERSION=1\n@0:02:05\tx\t30\tOld\nmemo\n"));
    assertEquals("000:02:05 Old|memo", row(0));
    assertEquals(30000, ((CueDisplay) list().getAdapter().getItem(0)).event.length);

    // read as version 1, the sheet differs from the file: 保存しない goes on to the picker
    menu(MainActivity.MENU_LOAD);
    answerConfirm(AlertDialog.BUTTON_NEGATIVE);
    // Text that comes before the first cue line makes the load fail and shows the failure toast.
    pick(Intent.ACTION_OPEN_DOCUMENT, document("text.txt", "just some text\n\t000:00:10\tT\t0\tA\n"));
    assertEquals(main.getString(R.string.toast_load_failed), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void savedAsFileOpensAgainToTheSameSheet() {
    grantWrite();
    open(document("show.txt", SHOW));
    menu(MainActivity.MENU_SAVEAS);
    Intent picker = pick(Intent.ACTION_CREATE_DOCUMENT, document("copy.txt", ""));
    // Save as suggests the current document's name as the title of the new file.
    assertEquals("show.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals(main.getString(R.string.toast_saved), ShadowToast.getTextOfLatestToast());
    // The written file is identical to the file that was read, so the write and the read
    // round-trip byte for byte.
    assertEquals(SHOW, documents.get(Uri.parse(DOCS + "copy.txt")));

    menu(MainActivity.MENU_NEW);
    // The sheet was just saved, so new clears it without asking first.
    assertEquals(1, list().getAdapter().getCount());
    open(Uri.parse(DOCS + "copy.txt"));
    assertEquals("copy.txt", text(R.id.textView_title));
    assertEquals("000:00:00 Opening|note a\n\nnote b", row(0));
    assertTrue(switchOn(R.id.switch_protect));
  }

  @Test
  public void saveWritesTheDocumentOrAsksForANewOne() {
    grantWrite();
    menu(MainActivity.MENU_SAVE);
    Calendar now = Calendar.getInstance();
    Intent picker = pick(Intent.ACTION_CREATE_DOCUMENT, document("new.txt", ""));
    // The suggested name is built from today's date; Calendar months start at zero, hence the +1.
    assertEquals(main.getString(R.string.default_filename, now.get(Calendar.YEAR),
      now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)), picker.getStringExtra(Intent.EXTRA_TITLE));
    // An unnamed new sheet is written with auto cue on, write protect off and one empty cue at
    // zero.
    assertEquals("#VERSION=2\n#AUTOCUE=true\n#WRITEPROTECT=false\n\t000:00:00\tT\t0\t\n",
      documents.get(Uri.parse(DOCS + "new.txt")));

    Uri show = document("show.txt", SHOW);
    open(show);
    ((CompoundButton) main.findViewById(R.id.switch_protect)).setChecked(false);
    menu(MainActivity.MENU_SAVE);
    // A sheet that already has a document is saved in place, and no picker is opened.
    assertNull(shadowOf(main).getNextStartedActivityForResult());
    // Only the switch that was changed differs from the file that was read.
    assertEquals(SHOW.replace("WRITEPROTECT=true", "WRITEPROTECT=false"), documents.get(show));
  }

  @Test
  public void newAsksFirstWhenTheSheetChanged() {
    grantWrite();
    Uri show = document("show.txt", SHOW);
    open(show);
    ((CompoundButton) main.findViewById(R.id.switch_protect)).setChecked(false);
    menu(MainActivity.MENU_NEW);
    // The neutral answer keeps the changed sheet as it is.
    answerConfirm(AlertDialog.BUTTON_NEUTRAL);
    assertEquals(2, list().getAdapter().getCount());

    menu(MainActivity.MENU_NEW);
    // The negative answer discards the changes without writing anything, so the file keeps its
    // original text.
    answerConfirm(AlertDialog.BUTTON_NEGATIVE);
    assertEquals(1, list().getAdapter().getCount());
    assertEquals(SHOW, documents.get(show));

    open(show);
    ((CompoundButton) main.findViewById(R.id.switch_protect)).setChecked(false);
    menu(MainActivity.MENU_NEW);
    // The positive answer saves to the open document and then starts a new sheet.
    answerConfirm(AlertDialog.BUTTON_POSITIVE);
    assertEquals(1, list().getAdapter().getCount());
    assertEquals(main.getString(R.string.new_file), text(R.id.textView_title));
    assertTrue(documents.get(show).contains("#WRITEPROTECT=false"));

    // an unnamed sheet is saved through the picker, and the prompt doesn't come back
    addCue("A", R.id.button_1);
    menu(MainActivity.MENU_NEW);
    answerConfirm(AlertDialog.BUTTON_POSITIVE);
    // Saving an unnamed sheet closes the prompt and goes to the picker instead.
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    pick(Intent.ACTION_CREATE_DOCUMENT, document("new.txt", ""));
    assertTrue(documents.get(Uri.parse(DOCS + "new.txt")).contains("\tA\n"));
    // Once that save has finished, new runs without prompting again.
    menu(MainActivity.MENU_NEW);
    assertEquals(1, list().getAdapter().getCount());
  }

  @Test
  public void exitFinishes() {
    menu(MainActivity.MENU_EXIT);
    assertTrue(main.isFinishing());
  }

  @Test
  public void restartBringsBackTheDocumentOrTheAutosave() {
    grantWrite();
    open(document("show.txt", SHOW));
    restart();
    // After a restart, the sheet comes back under the name of the document that was last opened.
    assertEquals("show.txt", text(R.id.textView_title));
    assertEquals("000:00:00 Opening|note a\n\nnote b", row(0));

    addCue("Encore", R.id.button_3, R.id.button_0, R.id.button_0);
    restart();
    // A cue added after opening the document is still there after the restart, alongside the
    // document's two cues.
    assertEquals(3, list().getAdapter().getCount());
    assertEquals("000:00:00 Opening|note a\n\nnote b", row(0));
    assertEquals("000:03:00 Encore|", row(2));
  }

  private String text(int id) {
    return ((TextView) main.findViewById(id)).getText().toString();
  }

  // The time shown now, as hhh:mm:ss.mmm: its text order is its time order.
  private String now() {
    return text(R.id.textView_time_now) + text(R.id.textView_time_now_decimal);
  }

  private int color(int id) {
    // The test assumes the view's background is a plain colour drawable.
    return ((ColorDrawable) main.findViewById(id).getBackground()).getColor();
  }

  private void click(int id) {
    main.findViewById(id).performClick();
    idle();
  }

  // A short real wait, then the timer's next tick.
  private void tick() throws InterruptedException {
    // Sleeping first lets at least 20 ms of real time pass, which the time assertions rely on;
    // idleFor then runs the timer's posted work.
    Thread.sleep(20);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
  }

  private View rowView(int i) {
    // Row views exist only after the list has been populated.
    shadowOf(list()).populateItems();
    return list().getChildAt(i);
  }

  private int current() {
    for (int i = 0; ; i++) {
      // The current cue is taken to be the first row drawn in this background colour.
      if (((ColorDrawable) rowView(i).getBackground()).getColor() == Color.rgb(226, 255, 198)) return i;
    }
  }

  private void check(int row) {
    // Clicks the row's own check box, which switches the toolbar into selection mode.
    rowView(row).findViewById(R.id.checkBox).performClick();
    idle();
  }

  // Long-presses a row and returns its context menu.
  private AlertDialog contextMenu(int row) {
    rowView(row).performLongClick();
    idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private void chooseContextItem(int row, String label) {
    AlertDialog menu = contextMenu(row);
    for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
      // Items are matched by their label, so a change to a label breaks the tests that use it.
      if (menu.getListView().getAdapter().getItem(i).toString().equals(label)) shadowOf(menu).clickOnItem(i);
    }
    idle();
  }

  private AlertDialog reserveDialog() {
    // The tag under which MainActivity shows the dialog for changing a cue's time.
    DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("edit reserve");
    return (AlertDialog) fragment.getDialog();
  }

  @Test
  public void timerStartsPausesResumesAndResets() throws Exception {
    startWith(RUN);
    click(R.id.button_start);
    assertEquals(main.getString(R.string.ctrl_btn_pause), text(R.id.button_start));
    // Reset is disabled while the timer is running.
    assertFalse(main.findViewById(R.id.button_reset).isEnabled());
    tick();
    assertTrue(now().compareTo("000:00:00.020") >= 0);
    // The next cue, B, is at zero, so the value for the next cue reads 000:00:00 while the time
    // already shows a few milliseconds have passed.
    assertEquals("000:00:00.", text(R.id.textView_time_next));
    // The remaining time is negative and shown on red.
    assertTrue(text(R.id.textView_time_remain).startsWith("-"));
    assertEquals(ContextCompat.getColor(main, R.color.colorBgRed), color(R.id.layout_remain));

    click(R.id.button_start);
    assertEquals(main.getString(R.string.ctrl_btn_restart), text(R.id.button_start));
    String paused = now();
    tick();
    // While paused, the time shown stays fixed even as time passes.
    assertEquals(paused, now());
    click(R.id.button_start);
    assertEquals(main.getString(R.string.ctrl_btn_pause), text(R.id.button_start));
    click(R.id.button_next);
    // Reset is clicked while the timer is running, and the current cue stays at 1.
    click(R.id.button_reset);
    assertEquals(1, current());

    click(R.id.button_start);
    // Once paused, reset returns the start button, the time and the current cue to where they
    // began.
    click(R.id.button_reset);
    assertEquals(main.getString(R.string.ctrl_btn_start), text(R.id.button_start));
    assertEquals("000:00:00.000", now());
    assertEquals(0, current());
  }

  @Test
  public void nextAndPreviousShowHowEarlyOrLate() throws Exception {
    startWith(RUN);
    click(R.id.button_start);
    tick();
    click(R.id.button_next);
    tick();
    assertEquals(1, current());
    assertEquals("000:01:00.", text(R.id.textView_time_next));
    // B was due at zero and was reached after about 40 ms, so the difference is shown on red.
    assertEquals(ContextCompat.getColor(main, R.color.colorBgRed), color(R.id.layout_diff));
    click(R.id.button_next);
    // Moving on to C, due at 1:00, only a few milliseconds in shows a negative difference of 59
    // seconds on blue.
    assertEquals("-000:00:59.", text(R.id.textView_time_diff));
    assertEquals(ContextCompat.getColor(main, R.color.colorBgBlue), color(R.id.layout_diff));
    click(R.id.button_next);
    // Next has no effect on the last row, so the current cue stays at 2.
    assertEquals(2, current());
    click(R.id.button_prev);
    click(R.id.button_prev);
    click(R.id.button_prev);
    // Previous stops at the first row, so the extra presses have no effect.
    assertEquals(0, current());
    assertEquals("000:00:00.", text(R.id.textView_time_diff));
  }

  @Test
  public void autoCueAndTheConfigPanel() throws Exception {
    startWith(RUN);
    assertEquals(View.GONE, main.findViewById(R.id.layout_config).getVisibility());
    click(R.id.btn_config_open);
    assertEquals(View.VISIBLE, main.findViewById(R.id.layout_config).getVisibility());
    // The open panel shows the drawable for collapsing it.
    assertEquals(R.drawable.ic_expand_less_black_18dp,
      shadowOf(((ImageButton) main.findViewById(R.id.btn_config_open)).getDrawable()).getCreatedFromResId());
    click(R.id.button_start);
    tick();
    assertEquals(0, current());

    click(R.id.switch_auto);
    tick();
    // With auto cue on, the next tick moves to B because B's time of zero has already been
    // reached.
    assertEquals(1, current());
    click(R.id.btn_config_open);
    assertEquals(View.GONE, main.findViewById(R.id.layout_config).getVisibility());
  }

  @Test
  public void checkedRowsAreDeletedOrCleared() throws Exception {
    startWith(RUN);
    check(1);
    assertEquals(View.GONE, main.findViewById(R.id.imageButton_overflow).getVisibility());
    assertEquals(View.VISIBLE, main.findViewById(R.id.imageButton_delete).getVisibility());
    // In selection mode, tapping a row selects it and does not open the editor.
    shadowOf(list()).performItemClick(2);
    assertNull(shadowOf(main).getNextStartedActivityForResult());
    // Cancel leaves selection mode without deleting anything.
    click(R.id.imageButton_cancel);
    assertEquals(View.VISIBLE, main.findViewById(R.id.imageButton_overflow).getVisibility());
    assertEquals(View.GONE, main.findViewById(R.id.imageButton_cancel).getVisibility());
    assertEquals(3, list().getAdapter().getCount());

    check(1);
    // Rows 1 and 2 are selected, so deleting them leaves only A.
    shadowOf(list()).performItemClick(2);
    click(R.id.imageButton_delete);
    assertEquals(1, list().getAdapter().getCount());
    assertEquals("000:00:00 A|", row(0));
    assertEquals(View.VISIBLE, main.findViewById(R.id.imageButton_overflow).getVisibility());
  }

  @Test
  public void writeProtectHidesEditing() throws Exception {
    startWith(RUN);
    click(R.id.switch_protect);
    assertEquals(View.GONE, main.findViewById(R.id.fab).getVisibility());
    assertEquals(View.GONE, rowView(1).findViewById(R.id.checkBox).getVisibility());
    shadowOf(list()).performItemClick(1);
    assertNull(shadowOf(main).getNextStartedActivityForResult());
    // Under write protect the context menu holds a single item, and the row's editing controls are
    // hidden.
    assertEquals(1, contextMenu(1).getListView().getAdapter().getCount());
  }

  @Test
  public void contextMenuStartsEditsAndRetimesACue() throws Exception {
    startWith(RUN);
    chooseContextItem(2, "このキューから開始");
    // While stopped, starting from a cue makes it current.
    assertEquals(2, current());
    click(R.id.button_start);
    tick();
    // Starting the timer then begins at that cue's time, which is C at 1:00.
    assertEquals("000:01:00.", text(R.id.textView_time_now));
    chooseContextItem(1, "このキューから開始");
    tick();
    // Choosing a cue while the timer runs restarts the count from that cue's time, B at zero, and
    // the timer keeps counting.
    assertTrue(now().compareTo("000:00:00.020") >= 0);
    click(R.id.button_start);
    chooseContextItem(2, "このキューから開始");
    click(R.id.button_start);
    tick();
    assertEquals("000:01:00.", text(R.id.textView_time_now));
    click(R.id.button_start);

    chooseContextItem(1, "編集");
    ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    // The editor receives B in its serialized form, with the row's position alongside it.
    assertEquals("0\t0\tB\t", started.intent.getStringExtra("event"));
    assertEquals(1, started.intent.getIntExtra("position", -1));

    chooseContextItem(2, "時刻の変更");
    AlertDialog dialog = reserveDialog();
    assertEquals("000:01:00", ((TextView) dialog.findViewById(R.id.textView_num)).getText().toString());
    dialog.findViewById(R.id.button_2).performClick();
    // The first key starts a new entry rather than appending to 000:01:00, so pressing 2 and then
    // 00 gives 2:00.
    dialog.findViewById(R.id.button_00).performClick();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("000:02:00 C|", row(2));
  }

  @Test
  public void numberDialogKeysFormatsAndAnswers() throws Exception {
    startWith(RUN);
    chooseContextItem(2, "時刻の変更");
    AlertDialog dialog = reserveDialog();
    TextView num = dialog.findViewById(R.id.textView_num);
    for (int id : new int[]{R.id.button_1, R.id.button_2, R.id.button_00, R.id.button_del}) {
      dialog.findViewById(id).performClick();
    }
    // Pressing 1, 2, 00 builds 1200, and delete drops the last digit to leave 120, which is read
    // as 1:20.
    assertEquals("000:01:20", num.getText().toString());
    dialog.findViewById(R.id.radioButton2).performClick();
    // Switching mode turns 80 seconds into 1 whole minute and drops the remainder.
    assertEquals("1", num.getText().toString());
    dialog.findViewById(R.id.radioButton3).performClick();
    // Switching back shows that single minute as 60.
    assertEquals("60", num.getText().toString());
    dialog.findViewById(R.id.button_num_reset).performClick();
    assertEquals("0", num.getText().toString());

    View keypad = (View) num.getParent();
    for (int key : new int[]{KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_NUMPAD_0, KeyEvent.KEYCODE_5,
        KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER}) {
      // Hardware keys are handled as well: 9, 0 and 5 give 905, delete leaves 90, and enter
      // confirms, so the cue is set to 1:30.
      keypad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }
    idle();
    assertEquals("000:01:30 C|", row(2));

    chooseContextItem(2, "時刻の変更");
    keypad = (View) reserveDialog().findViewById(R.id.textView_num).getParent();
    keypad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CLEAR));
    // Escape closes the dialog, and the cue's time stays at 1:30.
    keypad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
    idle();
    assertEquals("000:01:30 C|", row(2));
  }

  @Test
  public void backGoesHomeAndRecreationKeepsTheTimer() throws Exception {
    startWith(RUN);
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    // Back sends the user to the home screen and does not finish the activity.
    assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    assertFalse(main.isFinishing());

    click(R.id.button_start);
    tick();
    main = controller.recreate().get();
    assertEquals(main.getString(R.string.ctrl_btn_pause), text(R.id.button_start));
    tick();
    // Two ticks of at least 20 ms each show the timer kept counting through the recreation.
    assertTrue(now().compareTo("000:00:00.040") >= 0);

    click(R.id.button_start);
    String paused = now();
    Thread.sleep(20);
    main = controller.recreate().get();
    assertEquals(main.getString(R.string.ctrl_btn_restart), text(R.id.button_start));
    assertTrue(main.findViewById(R.id.button_reset).isEnabled());
    // A timer paused before recreation comes back paused, at the same time, with reset still
    // enabled.
    assertEquals(paused, now());
  }
}
