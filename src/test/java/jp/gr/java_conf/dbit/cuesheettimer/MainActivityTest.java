package jp.gr.java_conf.dbit.cuesheettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PendingResultShadow.class, PendingResultShadow.Sender.class})
public class MainActivityTest {
  private MainActivity main;

  @Before
  public void start() {
    LocalStorage.instance = null;
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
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
    assertEquals(main.getString(R.string.new_file),
      ((TextView) main.findViewById(R.id.textView_title)).getText().toString());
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
}
