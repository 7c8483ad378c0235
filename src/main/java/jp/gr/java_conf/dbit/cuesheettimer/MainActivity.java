/*
 * Drives the cue sheet timer screen. It wires buttons, switches and the cue list to a
 * CueSheetController and runs a three-state timer (initialized, running, paused) whose display a
 * Handler loop repaints every 50 ms. It also moves cue sheets between memory, a private autosave
 * file and documents the user picks. Content travels as lists of text lines: savedCues tracks what
 * the autosave holds and loadedCues what the current document holds, so unchanged writes are
 * skipped and unsaved edits can be detected. The current document's URI, name and a changed flag
 * persist in LocalStorage, and onCreate uses them to reopen that document or fall back to the
 * autosave.
 */
package jp.gr.java_conf.dbit.cuesheettimer;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends AppCompatActivity implements
  View.OnClickListener, CompoundButton.OnCheckedChangeListener,
  CueSheetController.CueEditListener, CueSheetController.CueActionListener {
  /**
   * Button captions are read once in onCreate; toggleTimer, stopTimer and onRestoreInstanceState
   * swap them to match the timer state.
   */
  private String startLabel;
  private String pauseLabel;
  private String restartLabel;
  /**
   * Overflow menu entries are split on commas from one string resource, and the chosen index goes
   * straight to onMenuAction, so their order must match MENU_NEW through MENU_EXIT.
   */
  private String[] menuItems;
  @Override
  public void onClick(View v) {
    if (startButton.equals(v)) {
      toggleTimer();
    } else if (resetButton.equals(v)) {
      resetTimer();
    } else if (prevButton.equals(v)) {
      cueSheet.retreatCue();
    } else if (nextButton.equals(v)) {
      cueSheet.advanceCue();
    } else if (fab.equals(v)) {
      Intent intent = new Intent(getApplicationContext(), EditActivity.class);
      // The new-cue editor receives the last cue's seconds under "prevsec".
      intent.putExtra("prevsec", cueSheet.getLastCueSeconds());
      startActivityForResult(intent, EDIT_SCREEN_NEW_CUE);
    } else if (overflowButton.equals(v)) {
      showOverflowMenu();
    } else if (cancelButton.equals(v)) {
      cueSheet.clearChecked();
    } else if (deleteButton.equals(v)) {
      cueSheet.deleteChecked();
    } else if (configOpenButton.equals(v)) {
      // Flips configState between 0 and 1, which indexes configIcons and decides whether
      // configLayout shows.
      configState = 1 - configState;
      updateConfigIcon();
    }
  }


  /**
   * Reads the private autosave file line by line, and a missing file just leaves the list empty.
   * Non-empty content becomes both the sheet and the savedCues baseline, so the next saveAutosave
   * skips an identical write. An empty result starts a fresh default sheet instead. Either way
   * stopTimer then resets the timer, which needs the buttons already bound.
   */
  private void loadAutosave() {
    String path = getFilesDir().toString();
    List<String> lines = new ArrayList<>();
    try (BufferedReader br = new BufferedReader(new FileReader(path + "/" + AUTOSAVE_NAME))) {
      String line;
      while ((line = br.readLine()) != null) {
        lines.add(line);
      }
    } catch (FileNotFoundException e) {
      // no autosave yet
    } catch (IOException e) {
      e.printStackTrace();
    }
    if (lines.size() >0 ) {
      savedCues = new ArrayList(lines);
      cueSheet.loadFromLines(lines);
    } else {
      newFile();
    }
    stopTimer();
  }
  /**
   * Writes toLines to the autosave file unless the sheet yields no lines or matches savedCues;
   * both early returns also skip the flag update below. savedCues moves to the new lines only when
   * the PrintWriter reports no error, so a failed write is attempted again next time.
   */
  private void saveAutosave() {
    List<String> lines = cueSheet.toLines();
    if (lines.size() == 0) return;
    if (sameAsSaved(lines)) return;
    String path = getFilesDir().toString();
    try {
      File file = new File(path + "/" + AUTOSAVE_NAME);
      FileWriter fw = new FileWriter(file);
      BufferedWriter bw = new BufferedWriter(fw);
      PrintWriter pw = new PrintWriter(bw);
      for (String line : lines) {
        pw.write(line + "\n");
      }
      pw.close();
      if (!pw.checkError()) savedCues = lines;
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Keeps the stored "current_file_changed" flag equal to whether the sheet differs from
    // loadedCues, flushing only when it flips; onCreate reads this flag to choose between the
    // document and the autosave.
    boolean saved = prefs.getInt("current_file_changed", 0)==1;
    boolean changed = !sameAsLoaded(lines);
    if (saved != changed) {
      prefs.putInt("current_file_changed", changed ? 1 : 0);
      prefs.flush();
    }
  }

  /**
   * On API 23 and later without the storage permission, requests it and returns false; the answer
   * arrives in onRequestPermissionsResult, which repeats the pending open or create. Older
   * versions return true at once.
   */
  private boolean checkWritePermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      int permission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permission != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_PERMISSION_WRITE_FILE);
        return false;
      }
    }
    return true;
  }

  /**
   * A null on either side counts as equal, so a missing baseline never reports a difference;
   * otherwise the lists match only when the sizes and every string pair are equal.
   */
  private boolean sameLists(List<String> l1, List<String> l2) {
    if (l1 == null) return true;
    if (l2 == null) return true;
    if (l1.size() != l2.size()) return false;
    for (int i = 0; i < l2.size(); i++) {
      if (!l1.get(i).equals(l2.get(i))) return false;
    }
    return true;
  }
  private boolean sameAsSaved(List<String> lines) {
    return sameLists(savedCues, lines);
  }
  private boolean sameAsLoaded(List<String> lines) {
    return sameLists(loadedCues, lines);
  }

  /**
   * Pauses a running timer, clears the current document and resets the sheet. The default lines
   * become the loaded baseline, so the fresh sheet doesn't count as unsaved when it is autosaved.
   */
  private void newFile() {
    if (timerState == TIMER_RUNNING) toggleTimer();
    setCurrentFile("");
    cueSheet.resetToDefault();
    loadedCues = cueSheet.toLines();
    saveAutosave();
  }

  /**
   * With no loaded baseline (null) nothing counts as unsaved.
   */
  private boolean hasUnsavedChanges() {
    if (loadedCues == null) return false;
    return !sameAsLoaded(cueSheet.toLines());
  }

  /**
   * Opens NumberInputDialog with "num" and "type" in its arguments and EDIT_SCREEN_RESERVE as its
   * request code.
   */
  private void showEditReserve(int type, int num) {
    NumberInputDialog dialog = new NumberInputDialog();
    dialog.setTargetFragment(null, EDIT_SCREEN_RESERVE);
    Bundle args = new Bundle();
    args.putInt("num", num);
    args.putInt("type", type);
    dialog.setArguments(args);
    dialog.show(getSupportFragmentManager(), "edit reserve");
  }


  private void resetTimer() {
    // Reset is ignored while running, so the user must pause first; resetButton is also disabled
    // in that state.
    if (timerState == TIMER_RUNNING) return;
    if (timerState == TIMER_INITIALIZED || timerState == TIMER_PAUSED) {
      timerState = TIMER_INITIALIZED;
      startButton.setText(startLabel);
      cueSheet.stopTimer();
      cueSheet.reset();
      cueSheet.updateDisplay();
      cueSheet.rewindToStart();
    }
  }


  /**
   * Cycles running to paused, initialized to running via startTimer, and paused to running via
   * resume. The screen is kept on only while running, and reset is enabled only when not running.
   */
  private void toggleTimer() {
    if (timerState == TIMER_RUNNING) {
      cueSheet.pause();
      stopTicking();
      cueSheet.updateDisplay();
      timerState = TIMER_PAUSED;
      startButton.setText(restartLabel);
      resetButton.setEnabled(true);
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else if (timerState == TIMER_INITIALIZED) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      cueSheet.startTimer();
      startTicking();
      timerState = TIMER_RUNNING;
      startButton.setText(pauseLabel);
      resetButton.setEnabled(false);
    } else if (timerState == TIMER_PAUSED) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      cueSheet.resume();
      startTicking();
      timerState = TIMER_RUNNING;
      startButton.setText(pauseLabel);
      resetButton.setEnabled(false);
    }
  }

  /**
   * Forces the initialized state from any state by stopping the repaint loop and the sheet's
   * timer; loads call it so a new sheet never inherits a running clock.
   */
  private void stopTimer() {
    stopTicking();
    cueSheet.stopTimer();
    cueSheet.reset();
    timerState = TIMER_INITIALIZED;
    startButton.setText(startLabel);
    resetButton.setEnabled(true);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  private void startTicking() {
    // Removing any previous loop first keeps a single runnable repainting. Each run re-posts
    // itself 50 ms later, giving about 20 refreshes a second until stopTicking removes it.
    stopTicking();
    tickHandler = new Handler();
    tickRunnable = new Runnable() {
      @Override
      public void run() {
        cueSheet.updateDisplay();
        tickHandler.postDelayed(this, 50);
      }
    };
    tickHandler.post(tickRunnable);
  }
  private void stopTicking() {
    if (tickHandler != null) {
      tickHandler.removeCallbacks(tickRunnable);
      tickHandler = null;
    }
  }

  /**
   * Reads the document behind a content URI as lines and hands them to the sheet. Returns false if
   * the stream can't be opened, reading fails or loadFromLines rejects the content. Only on
   * success does the URI become the current file, the lines the loaded baseline, the autosave
   * refreshed and the timer reset.
   */
  private boolean loadFromUri(String uriText) {
    Uri uri = Uri.parse(uriText);
    InputStream is;
    try {
      DocumentFile documentFile = DocumentFile.fromSingleUri(this, uri);
      is = getContentResolver().openInputStream(documentFile.getUri());
      if (is == null) return false;
    } catch (FileNotFoundException e) {
      return false;
    }
    InputStreamReader reader = new InputStreamReader(is);
    BufferedReader br = new BufferedReader(reader);
    List<String> lines = new ArrayList<String>();
    String line;
    try {
      while ((line = br.readLine()) != null) {
        lines.add(line);
      }
      br.close();
      if (!cueSheet.loadFromLines(lines)) return false;
      setCurrentFile(uriText);
      loadedCues = lines;
      saveAutosave();
      stopTimer();
      return true;
    } catch (IOException ex) {
      return false;
    } finally {
      try { br.close(); } catch (IOException ex) { }
    }
  }

  private void setCurrentFile(String uri) {
    currentToken = uri;
    currentName = "";
    int i = uri.lastIndexOf("%2F");
    if (i < 0) i = uri.lastIndexOf("%2f");
    if (i > 0) {
      String tmp = uri.substring(i + 3);
      try {
        currentName = URLDecoder.decode(tmp, "UTF-8");
      } catch (IOException e) {
      }
    }
    updateTitle();
    // Storing the token, the name and a cleared changed flag lets onCreate reopen this document on
    // the next launch.
    prefs.putString("current_file_token", currentToken);
    prefs.putString("current_file_name", currentName);
    prefs.putInt("current_file_changed", 0);
    prefs.flush();
  }
  /**
   * Writes toLines to the chosen document and returns silently if the stream can't open or the
   * PrintWriter recorded an error, leaving the current file and baseline as they were. On success
   * the URI becomes current, the written lines the loaded baseline, the autosave is refreshed with
   * the changed flag kept cleared, and a toast confirms.
   */
  private void saveToUri(String uriText) {
    Uri uri = Uri.parse(uriText);
    OutputStream os;
    try {
      DocumentFile documentFile = DocumentFile.fromSingleUri(this, uri);
      os = getContentResolver().openOutputStream(documentFile.getUri());
      if (os == null) return;
    } catch (FileNotFoundException e) {
      return;
    }
    OutputStreamWriter osw = new OutputStreamWriter(os);
    BufferedWriter writer = new BufferedWriter(osw);
    PrintWriter pw = new PrintWriter(writer);
    List<String> lines = cueSheet.toLines();
    for (String line : lines) {
      pw.write(line + "\n");
    }
    pw.close();
    if (pw.checkError()) return;
    setCurrentFile(uriText);
    loadedCues = lines;
    saveAutosave();
    showToast(R.string.toast_saved);
  }

  /**
   * Asks whether to save before running pendingMenuAction.
   */
  public void confirmUnsaved() {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    alertDialogBuilder.setMessage("ファイルが変更されています。保存しますか？");
    alertDialogBuilder.setPositiveButton("保存する", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // With no current document, saveCurrent only opens the create picker and the save
        // completes in onActivityResult, so the pending action is not replayed here.
        boolean picking = currentToken.isEmpty(); // the picker saves later
        saveCurrent();
        // After saveToUri the loaded baseline matches the sheet, so the replayed action no longer
        // finds unsaved changes.
        if (!picking) onMenuAction(pendingMenuAction);
      }
    });
    alertDialogBuilder.setNegativeButton("保存しない", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Nulling the baseline makes hasUnsavedChanges return false, so the replayed action
        // proceeds instead of asking again.
        loadedCues = null;
        onMenuAction(pendingMenuAction);
      }
    });
    alertDialogBuilder.setNeutralButton("キャンセル", null);
    alertDialogBuilder.show();
  }

  public void showOverflowMenu() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setItems(menuItems, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int item) {
        onMenuAction(item);
      }
    });
    builder.show();
  }
  /**
   * New and Load go through confirmUnsaved when the sheet differs from the loaded baseline,
   * storing the action to replay after the dialog. Save, Save As and Exit act at once, and other
   * indices are ignored.
   */
  public void onMenuAction(int action) {
    switch (action) {
      case MENU_NEW:
        if (hasUnsavedChanges()) {
          pendingMenuAction = action;
          confirmUnsaved();
        } else {
          newFile();
        }
        break;
      case MENU_LOAD:
        if (hasUnsavedChanges()) {
          pendingMenuAction = action;
          confirmUnsaved();
        } else {
          openDocument();
        }
        break;
      case MENU_SAVE:
        saveCurrent();
        break;
      case MENU_SAVEAS:
        createDocument();
        break;
      case MENU_EXIT:
        finish();
        break;
    }
  }

  /**
   * 0 hides the config panel with the expand-more icon, and 1 shows it with expand-less.
   */
  private int configState = 0;
  private int[] configIcons = new int[]{
          R.drawable.ic_expand_more_black_18dp,
          R.drawable.ic_expand_less_black_18dp};

  public void updateConfigIcon() {
    configOpenButton.setImageResource(configIcons[configState]);
    configLayout.setVisibility(configState == 0 ? View.GONE : View.VISIBLE);

  }

  /**
   * While any cue is checked, the overflow button gives way to cancel and delete buttons that act
   * on the selection.
   */
  public void updateButtons() {
    if (cueSheet.getCheckedCount() > 0) {
      overflowButton.setVisibility(View.GONE);
      cancelButton.setVisibility(View.VISIBLE);
      deleteButton.setVisibility(View.VISIBLE);
    } else {
      overflowButton.setVisibility(View.VISIBLE);
      cancelButton.setVisibility(View.GONE);
      deleteButton.setVisibility(View.GONE);
    }
  }
  public void refreshDisplay() {
    updateButtons();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    return cueSheet.handleContextItem(item);
  }
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    cueSheet.buildContextMenu(menu, v, menuInfo);
  }


  /**
   * Records ACTION_CREATE first so a permission grant can resume it, then on Lollipop and later
   * opens the system picker for a new plain-text document.
   */
  void createDocument() {
    pendingFileAction = ACTION_CREATE;
    if (checkWritePermission()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        Calendar now = Calendar.getInstance();
        String filename = currentName;
        // With no current name, the default_filename pattern gets year, month and day; Calendar
        // months start at 0, hence the +1.
        if (filename.isEmpty()) {
          filename = String.format(
            getResources().getString(R.string.default_filename),
            now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        }
        intent.putExtra(Intent.EXTRA_TITLE, filename);
        startActivityForResult(intent, REQUEST_CODE_FILE_SAVE_AS);
      }
    }
  }

  void openDocument() {
    // Recorded before the permission check so onRequestPermissionsResult knows to reopen the open
    // picker.
    pendingFileAction = ACTION_OPEN;
    if (checkWritePermission()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        startActivityForResult(intent, REQUEST_CODE_FILE_OPEN);
      }
    }
  }

  /**
   * Without a current document, saving falls back to Save As.
   */
  void saveCurrent() {
    if (currentToken.isEmpty()) {
      createDocument();
    } else {
      saveToUri(currentToken);
    }
  }

  @Override
  public void onCueAction(CueSheetController sheet, int action, int position, int value) {
    switch (action) {
      case CueSheetController.CUEACTION_REDRAW:
        // runOnUiThread makes the list refresh run on the UI thread whichever thread reports the
        // redraw.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            cueSheet.refreshList();
          }
        });
        break;
      // Action value 1 triggers an autosave.
      case 1:
        saveAutosave();
        break;
      case CueSheetController.CUEACTION_CUECHANGED:
        refreshDisplay();
        break;
      case CueSheetController.CUEACTION_EDITTIME:
        // Time-edit requests open the number dialog with type 0 and the reported value.
        showEditReserve(0, value);
        break;
    }
  }

  public void updateTitle() {
    TextView tv = findViewById(R.id.textView_title);
    tv.setText(currentName.isEmpty()
      ? getResources().getString(R.string.new_file) : currentName);
  }

  /**
   * Cancels the previous toast so quick messages replace each other instead of queueing.
   */
  public void showToast(int resId) {
    if (toast != null) {
      toast.cancel();
    }
    toast = Toast.makeText(this, getResources().getString(resId),
      Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  @Override
  public void onCueEdit(CueSheetController sheet, CueTrack cue, int position, int prevSec) {
    // The cue travels to EditActivity serialized as a string with its list position and prevSec,
    // and the result comes back through onActivityResult.
    final Intent intent = new Intent(getApplicationContext(), EditActivity.class);
    intent.putExtra("event", cue.serialize());
    intent.putExtra("position", position);
    intent.putExtra("prevsec", prevSec);
    startActivityForResult(intent, EDIT_SCREEN_EDIT_CUE);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    super.onActivityResult(requestCode, resultCode, resultData);
    // Cancelled editors and pickers change nothing.
    if (resultCode != Activity.RESULT_OK) {
      return;
    }
    // EDIT_SCREEN_NEW_CUE has the same value, 1002, so new-cue results also land here; without a
    // "position" extra, putCue receives -1.
    if (requestCode == EDIT_SCREEN_EDIT_CUE) {
      CueTrack track = new CueTrack(resultData.getStringExtra("event"));
      int position = resultData.getIntExtra("position", -1);
      cueSheet.putCue(position, track);
    } else if (requestCode == EDIT_SCREEN_RESERVE) {
      int sec = resultData.getIntExtra("num", 0);
      int type = resultData.getIntExtra("type", 0);
      cueSheet.setTrackSeconds(type, sec);
    } else if (requestCode == REQUEST_CODE_FILE_SAVE_AS) {
      Uri uri = resultData.getData();
      // The persistable grant lets the stored URI be reopened after a restart, as onCreate does
      // through loadFromUri.
      getContentResolver().takePersistableUriPermission(uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      saveToUri(uri.toString());
    } else if (requestCode == REQUEST_CODE_FILE_OPEN) {
      Uri uri = resultData.getData();
      getContentResolver().takePersistableUriPermission(uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      boolean ret = loadFromUri(uri.toString());
      showToast(ret ? R.string.toast_loaded : R.string.toast_load_failed);
    }
  }


  private SwitchCompat autoSwitch;
  private SwitchCompat protectSwitch;
  private ImageButton configOpenButton;
  private View configLayout;

  private View fab;
  private Button startButton;
  private Button resetButton;
  private Button prevButton;
  private Button nextButton;

  ImageButton overflowButton;
  ImageButton cancelButton;
  ImageButton deleteButton;

  Toast toast = null;

  private Handler tickHandler;
  private Runnable tickRunnable;

  /**
   * One of the three TIMER_ constants; the buttons, the screen-on flag and the repaint loop all
   * follow it.
   */
  private int timerState = TIMER_INITIALIZED;
  /**
   * savedCues holds the lines last written to the autosave; loadedCues holds the current
   * document's lines as last loaded or saved, and null means no baseline.
   */
  List<String> savedCues = new ArrayList<>();
  List<String> loadedCues = new ArrayList<>();

  /**
   * Whether an open or a create was interrupted by a permission request.
   */
  int pendingFileAction = 0;
  /**
   * Menu action replayed after the unsaved-changes dialog; -1 until one is set.
   */
  private int pendingMenuAction = -1;

  private static final int TIMER_INITIALIZED = 0;
  private static final int TIMER_RUNNING = 1;
  private static final int TIMER_PAUSED = 2;

  public static final int EDIT_SCREEN_NEW_CUE = 1002;
  public static final int EDIT_SCREEN_EDIT_CUE = 1002;
  public static final int EDIT_SCREEN_RESERVE = 1003;

  public static final int REQUEST_CODE_FILE_OPEN = 1004;
  public static final int REQUEST_CODE_FILE_SAVE_AS = 1005;
  public static final int REQUEST_PERMISSION_WRITE_FILE = 21;
  public static final String AUTOSAVE_NAME = "autosave.txt";

  public static final int ACTION_OPEN = 0;
  public static final int ACTION_CREATE = 1;

  public static final int MENU_NEW = 0;
  public static final int MENU_LOAD = 1;
  public static final int MENU_SAVE = 2;
  public static final int MENU_SAVEAS = 3;
  public static final int MENU_EXIT = 4;

  private CueSheetController cueSheet = null;
  private String currentToken = "";
  private String currentName = "";
  private LocalStorage prefs = null;


  /**
   * Binds every view and listener before anything that touches buttons, then builds the controller
   * and registers its list for context menus. LocalStorage is constructed with this context before
   * the shared instance is fetched.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    startButton = findViewById(R.id.button_start);
    resetButton = findViewById(R.id.button_reset);
    prevButton = findViewById(R.id.button_prev);
    nextButton = findViewById(R.id.button_next);

    startButton.setOnClickListener(this);
    resetButton.setOnClickListener(this);
    prevButton.setOnClickListener(this);
    nextButton.setOnClickListener(this);

    autoSwitch = findViewById(R.id.switch_auto);
    autoSwitch.setOnCheckedChangeListener(this);
    protectSwitch = findViewById(R.id.switch_protect);
    protectSwitch.setOnCheckedChangeListener(this);

    configOpenButton = findViewById(R.id.btn_config_open);
    configOpenButton.setOnClickListener(this);
    configLayout = findViewById(R.id.layout_config);
    updateConfigIcon();

    fab = findViewById(R.id.fab);
    fab.setOnClickListener(this);

    overflowButton = findViewById(R.id.imageButton_overflow);
    cancelButton = findViewById(R.id.imageButton_cancel);
    deleteButton = findViewById(R.id.imageButton_delete);
    overflowButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    deleteButton.setOnClickListener(this);

    cueSheet = new CueSheetController(this);
    cueSheet.setEditListener(this);
    cueSheet.setActionListener(this);
    ListView lv = cueSheet.getListView();
    registerForContextMenu(lv);

    startLabel = getResources().getString(R.string.ctrl_btn_start);
    pauseLabel = getResources().getString(R.string.ctrl_btn_pause);
    restartLabel = getResources().getString(R.string.ctrl_btn_restart);
    menuItems = getResources().getString(R.string.menu_items).split(",");

    new LocalStorage(this);
    prefs = LocalStorage.getInstance();
    currentToken = prefs.getString("current_file_token", "");
    currentName = prefs.getString("current_file_name", "");
    updateTitle();
    boolean loaded = false;
    // The remembered document is reopened only while its changed flag is 0. Otherwise, or if
    // loading fails, the autosave that saveAutosave flagged as differing is used, with no loaded
    // baseline.
    if (!currentToken.isEmpty()) {
      if (prefs.getInt("current_file_changed", 0)==0) {
        if (loadFromUri(currentToken)) {
          loaded = true;
        }
      }
    }
    if (!loaded) {
      loadedCues = null;
      loadAutosave();
    }
    updateButtons();
    stopTimer();
  }

  @Override
  public void onCheckedChanged(CompoundButton v, boolean isChecked) {
    if (autoSwitch.equals(v)) {
      cueSheet.setAutoCue(isChecked);
    }
    if (protectSwitch.equals(v)) {
      cueSheet.setWriteProtect(isChecked);
      // Write protect also hides the add-cue button.
      fab.setVisibility(isChecked ? View.GONE : View.VISIBLE);
    }
  }


  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // CUE_POSITION also marks that state was saved, and onRestoreInstanceState checks it before
    // restoring.
    if (cueSheet!=null) {
      outState.putInt("CUE_POSITION", cueSheet.getCurrentIndex());
      cueSheet.saveState(outState);
      outState.putInt("STATE", timerState);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // timerState stays RUNNING through onPause, so only the repaint loop and screen-on flag need
    // restarting here.
    if (timerState == TIMER_RUNNING) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      startTicking();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pausing stops repainting but leaves timerState and the sheet's timer untouched, and the
    // sheet is autosaved on every pause.
    if (timerState == TIMER_RUNNING) {
      stopTicking();
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    saveAutosave();
  }

  // The back key sends the app to the home screen instead of finishing it
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_HOME);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
      return true;
    }
    return false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    if (requestCode == REQUEST_PERMISSION_WRITE_FILE) {
      // After a grant, the interrupted picker reopens according to pendingFileAction; a denial
      // does nothing.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        if (pendingFileAction == ACTION_OPEN) {
          openDocument();
        } else {
          createDocument();
        }
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // The -1 default means no saved position, so the restore is skipped; a restored initialized
    // state needs no button changes.
    int cuePosition = savedInstanceState.getInt("CUE_POSITION", -1);
    if (cuePosition >= 0) {
      cueSheet.restoreState(savedInstanceState);
      cueSheet.updateDisplay();
      timerState = savedInstanceState.getInt("STATE");
      if (timerState == TIMER_RUNNING) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startTicking();
        startButton.setText(pauseLabel);
        resetButton.setEnabled(false);
      } else if (timerState == TIMER_PAUSED) {
        stopTicking();
        startButton.setText(restartLabel);
        resetButton.setEnabled(true);
      }
    }
  }

}
