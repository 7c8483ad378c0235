/*
 * Edits one cue on a screen of its own and returns it to the caller as an activity result. The cue
 * arrives serialized under "event" together with its list position, or comes from the saved state
 * after recreation. When there is no cue, a new one is started at "prevsec" seconds. Time and
 * length are changed through NumberInputDialog, whose answer comes back in onActivityResult and is
 * written into the track before the buttons are redrawn. Title and notes are copied from the text
 * fields only when OK is pressed.
 */
package jp.gr.java_conf.dbit.cuesheettimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

// The cue editor: time, length, title and notes of one cue.
public class EditActivity extends AppCompatActivity implements View.OnClickListener {
  /**
   * Working copy of the cue being edited; its time and length are held in milliseconds.
   */
  private CueTrack track;
  /**
   * Position taken from the intent, -1 when the extra is absent; it is sent back unchanged with an
   * OK result.
   */
  private int position;

  private Button timeButton;
  private Button lengthButton;
  private Button okButton;
  private Button cancelButton;
  private EditText titleEdit;
  private EditText notesEdit;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit);

    timeButton = findViewById(R.id.button_time);
    lengthButton = findViewById(R.id.button_length);
    okButton = findViewById(R.id.button_ok);
    cancelButton = findViewById(R.id.button_cancel);
    titleEdit = findViewById(R.id.editText_title);
    notesEdit = findViewById(R.id.editText_notes);
    timeButton.setOnClickListener(this);
    lengthButton.setOnClickListener(this);
    okButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);

    Intent intent = getIntent();
    // The saved state takes precedence over the intent, so a time or length chosen before
    // recreation is not lost.
    String event = savedInstanceState == null
      ? intent.getStringExtra("event") : savedInstanceState.getString("event");
    position = intent.getIntExtra("position", -1);
    if (event == null) {
      track = new CueTrack();
      // Converts seconds to milliseconds; the long literal keeps the product in long arithmetic,
      // so 90 becomes 90000.
      track.time = intent.getIntExtra("prevsec", 0) * 1000L;
    } else {
      track = new CueTrack(event);
    }
    titleEdit.setText(track.title);
    notesEdit.setText(track.notes);
    updateTimes();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only the track is saved here, which means time and length changes made through the dialog
    // are what persist across recreation.
    outState.putString("event", track.serialize());
  }

  private void updateTimes() {
    timeButton.setText(CueDisplay.formatTime(track.time));
    lengthButton.setText(CueDisplay.formatTime(track.length));
  }

  private void showNumberInput(int type, long time) {
    NumberInputDialog dialog = new NumberInputDialog();
    dialog.setTargetFragment(null, MainActivity.EDIT_SCREEN_RESERVE);
    Bundle args = new Bundle();
    // The dialog works in whole seconds: 90500 ms is offered as 90, so any sub-second part is
    // dropped once the value comes back.
    args.putInt("num", (int)(time / 1000));
    args.putInt("type", type);
    dialog.setArguments(args);
    dialog.show(getSupportFragmentManager(), "edit time");
  }

  @Override
  public void onClick(View v) {
    if (timeButton.equals(v)) {
      // Type 0 marks the cue time and 1 marks its length; onActivityResult reads the type back to
      // decide which field to set.
      showNumberInput(0, track.time);
    } else if (lengthButton.equals(v)) {
      showNumberInput(1, track.length);
    } else if (okButton.equals(v)) {
      // The text fields are read only on OK, so Cancel leaves the caller's cue untouched.
      track.title = titleEdit.getText().toString();
      track.notes = notesEdit.getText().toString();
      Intent data = new Intent();
      data.putExtra("event", track.serialize());
      data.putExtra("position", position);
      setResult(Activity.RESULT_OK, data);
      finish();
    } else if (cancelButton.equals(v)) {
      setResult(Activity.RESULT_CANCELED);
      finish();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    super.onActivityResult(requestCode, resultCode, resultData);
    if (resultCode != Activity.RESULT_OK) {
      return;
    }
    // The number comes back in seconds and is scaled to milliseconds, matching what
    // showNumberInput sent out.
    long time = resultData.getIntExtra("num", 0) * 1000L;
    // Any type other than 0 is treated as the length.
    if (resultData.getIntExtra("type", 0) == 0) {
      track.time = time;
    } else {
      track.length = time;
    }
    updateTimes();
  }
}
