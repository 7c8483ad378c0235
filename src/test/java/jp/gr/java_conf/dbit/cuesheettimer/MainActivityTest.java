package jp.gr.java_conf.dbit.cuesheettimer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PendingResultShadow.class, PendingResultShadow.Sender.class})
public class MainActivityTest {
  private static final String DOCS = "content://com.android.externalstorage.documents/document/primary%3ADocs%2F";
  private static final String SHOW = "#VERSION=2\n#AUTOCUE=false\n#WRITEPROTECT=true\n"
    + "\t000:00:00\tT\t0\tOpening\nnote a\n\nnote b\n\t000:01:30\tT\t60\tSong\n";
  private ActivityController<MainActivity> controller;
  private MainActivity main;
  private final Map<Uri, String> documents = new HashMap<>();

  @Before
  public void start() {
    LocalStorage.instance = null;
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    main = controller.get();
  }

  // What restarting the app does: the activity goes, LocalStorage's instance with it.
  private void restart() {
    controller.pause().stop().destroy();
    start();
  }

  private ListView list() {
    return main.findViewById(R.id.listview_cuesheet);
  }

  private String row(int i) {
    CueDisplay cue = (CueDisplay) list().getAdapter().getItem(i);
    return cue.timeText + " " + cue.event.title + "|" + cue.event.notes;
  }

  private void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  // Opens EditActivity from the intent MainActivity started for a result.
  private EditActivity openEditor() {
    ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(MainActivity.EDIT_SCREEN_EDIT_CUE, started.requestCode);
    return Robolectric.buildActivity(EditActivity.class, started.intent).setup().get();
  }

  // Android hands the editor's result back to MainActivity.
  private void closeEditor(EditActivity edit, int buttonId) {
    edit.findViewById(buttonId).performClick();
    assertTrue(edit.isFinishing());
    ShadowActivity shadow = shadowOf(edit);
    shadowOf(main).receiveResult(edit.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    idle();
  }

  // Types digits into NumberInputDialog (h:m:s) and presses 登録.
  private void enterTime(EditActivity edit, int buttonId, int... digitIds) {
    edit.findViewById(buttonId).performClick();
    idle();
    DialogFragment fragment = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("edit time");
    AlertDialog dialog = (AlertDialog) fragment.getDialog();
    for (int id : digitIds) dialog.findViewById(id).performClick();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
  }

  // A document of the picker's: reads give its text, writes replace it.
  private Uri document(String name, String text) {
    Uri uri = Uri.parse(DOCS + name);
    documents.put(uri, text);
    ShadowContentResolver resolver = shadowOf(main.getContentResolver());
    resolver.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(documents.get(uri).getBytes(UTF_8)));
    resolver.registerOutputStreamSupplier(uri, () -> new ByteArrayOutputStream() {
      @Override
      public void close() {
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
    ListView items = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    shadowOf(items).populateItems();
    shadowOf(items).performItemClick(action);
    idle();
  }

  // Answers the document picker that MainActivity started with the given action.
  private Intent pick(String action, Uri uri) {
    ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(action, started.intent.getAction());
    shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
    idle();
    return started.intent;
  }

  private void open(Uri uri) {
    menu(MainActivity.MENU_LOAD);
    pick(Intent.ACTION_OPEN_DOCUMENT, uri);
  }

  private String title() {
    return ((TextView) main.findViewById(R.id.textView_title)).getText().toString();
  }

  private boolean switchOn(int id) {
    return ((CompoundButton) main.findViewById(id)).isChecked();
  }

  private void answerConfirm(int button) {
    androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    dialog.getButton(button).performClick();
    idle();
  }

  private void addCue(String title, int... digitIds) {
    main.findViewById(R.id.fab).performClick();
    EditActivity edit = openEditor();
    ((EditText) edit.findViewById(R.id.editText_title)).setText(title);
    enterTime(edit, R.id.button_time, digitIds);
    closeEditor(edit, R.id.button_ok);
  }

  @Test
  public void startsWithOneEmptyCue() {
    assertEquals(1, list().getAdapter().getCount());
    assertEquals("000:00:00 |", row(0));
    assertEquals(main.getString(R.string.new_file), title());
    assertEquals(main.getString(R.string.ctrl_btn_start),
      ((Button) main.findViewById(R.id.button_start)).getText().toString());
  }

  @Test
  public void addedCuesStandInTimeOrder() {
    addCue("A", R.id.button_1, R.id.button_3, R.id.button_0);
    addCue("B", R.id.button_4, R.id.button_5);
    assertEquals(3, list().getAdapter().getCount());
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
    closeEditor(edit, R.id.button_ok);
    assertEquals("000:00:10 B|line 1\nline 2", row(1));

    shadowOf(list()).performItemClick(1);
    edit = openEditor();
    ((EditText) edit.findViewById(R.id.editText_title)).setText("C");
    closeEditor(edit, R.id.button_cancel);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
    assertEquals("000:00:10 B|line 1\nline 2", row(1));
  }

  @Test
  public void openReadsCuesNotesAndSwitchesAfterThePermission() {
    menu(MainActivity.MENU_LOAD);
    assertEquals(MainActivity.REQUEST_PERMISSION_WRITE_FILE, shadowOf(main).getNextStartedActivityForResult().requestCode);
    grantWrite();
    main.onRequestPermissionsResult(MainActivity.REQUEST_PERMISSION_WRITE_FILE,
      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
    pick(Intent.ACTION_OPEN_DOCUMENT, document("show.txt", SHOW));
    assertEquals(main.getString(R.string.toast_loaded), ShadowToast.getTextOfLatestToast());
    assertEquals("show.txt", title());
    assertEquals(2, list().getAdapter().getCount());
    assertEquals("000:00:00 Opening|note a\n\nnote b", row(0));
    assertEquals("000:01:30 Song|", row(1));
    assertFalse(switchOn(R.id.switch_auto));
    assertTrue(switchOn(R.id.switch_protect));
  }

  @Test
  public void openReadsVersionOneAndRefusesTextBeforeAnyCue() {
    grantWrite();
    open(document("old.txt", "#VERSION=1\n@0:02:05\tx\t30\tOld\nmemo\n"));
    assertEquals("000:02:05 Old|memo", row(0));
    assertEquals(30000, ((CueDisplay) list().getAdapter().getItem(0)).event.length);

    // read as version 1, the sheet differs from the file: 保存しない goes on to the picker
    menu(MainActivity.MENU_LOAD);
    answerConfirm(AlertDialog.BUTTON_NEGATIVE);
    pick(Intent.ACTION_OPEN_DOCUMENT, document("text.txt", "just some text\n\t000:00:10\tT\t0\tA\n"));
    assertEquals(main.getString(R.string.toast_load_failed), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void savedAsFileOpensAgainToTheSameSheet() {
    grantWrite();
    open(document("show.txt", SHOW));
    menu(MainActivity.MENU_SAVEAS);
    Intent picker = pick(Intent.ACTION_CREATE_DOCUMENT, document("copy.txt", ""));
    assertEquals("show.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals(main.getString(R.string.toast_saved), ShadowToast.getTextOfLatestToast());
    assertEquals(SHOW, documents.get(Uri.parse(DOCS + "copy.txt")));

    menu(MainActivity.MENU_NEW);
    assertEquals(1, list().getAdapter().getCount());
    open(Uri.parse(DOCS + "copy.txt"));
    assertEquals("copy.txt", title());
    assertEquals("000:00:00 Opening|note a\n\nnote b", row(0));
    assertTrue(switchOn(R.id.switch_protect));
  }

  @Test
  public void saveWritesTheDocumentOrAsksForANewOne() {
    grantWrite();
    menu(MainActivity.MENU_SAVE);
    Calendar now = Calendar.getInstance();
    Intent picker = pick(Intent.ACTION_CREATE_DOCUMENT, document("new.txt", ""));
    assertEquals(main.getString(R.string.default_filename, now.get(Calendar.YEAR),
      now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)), picker.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("#VERSION=2\n#AUTOCUE=true\n#WRITEPROTECT=false\n\t000:00:00\tT\t0\t\n",
      documents.get(Uri.parse(DOCS + "new.txt")));

    Uri show = document("show.txt", SHOW);
    open(show);
    ((CompoundButton) main.findViewById(R.id.switch_protect)).setChecked(false);
    menu(MainActivity.MENU_SAVE);
    assertNull(shadowOf(main).getNextStartedActivityForResult());
    assertEquals(SHOW.replace("WRITEPROTECT=true", "WRITEPROTECT=false"), documents.get(show));
  }

  @Test
  public void newAsksFirstWhenTheSheetChanged() {
    grantWrite();
    Uri show = document("show.txt", SHOW);
    open(show);
    ((CompoundButton) main.findViewById(R.id.switch_protect)).setChecked(false);
    menu(MainActivity.MENU_NEW);
    answerConfirm(AlertDialog.BUTTON_NEUTRAL);
    assertEquals(2, list().getAdapter().getCount());

    menu(MainActivity.MENU_NEW);
    answerConfirm(AlertDialog.BUTTON_NEGATIVE);
    assertEquals(1, list().getAdapter().getCount());
    assertEquals(SHOW, documents.get(show));

    open(show);
    ((CompoundButton) main.findViewById(R.id.switch_protect)).setChecked(false);
    menu(MainActivity.MENU_NEW);
    answerConfirm(AlertDialog.BUTTON_POSITIVE);
    assertEquals(1, list().getAdapter().getCount());
    assertEquals(main.getString(R.string.new_file), title());
    assertTrue(documents.get(show).contains("#WRITEPROTECT=false"));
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
    assertEquals("show.txt", title());
    assertEquals("000:00:00 Opening|note a\n\nnote b", row(0));

    addCue("Encore", R.id.button_3, R.id.button_0, R.id.button_0);
    restart();
    assertEquals(3, list().getAdapter().getCount());
    assertEquals("000:00:00 Opening|note a\n\nnote b", row(0));
    assertEquals("000:03:00 Encore|", row(2));
  }
}
