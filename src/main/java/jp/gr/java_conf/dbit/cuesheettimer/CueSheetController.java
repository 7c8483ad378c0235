/*
 * Drives a cue-sheet timer screen: it keeps a list of cue entries shown in a ListView, a stopwatch
 * that can be started, paused, resumed and jumped to any cue, and a current-cue index that moves
 * on by hand or automatically once the elapsed time passes the next cue. loadFromLines and toLines
 * turn the sheet to and from text lines, and saveState/restoreState carry the timer fields across
 * an activity restart. Events go out through the action listener (redraw, sheet changed, edit-time
 * request) and the edit listener, so both must be set before any method that redraws or opens an
 * editor. The inner adapter reads currentIndex and writeProtect directly and keeps checkedCount up
 * to date from its check boxes.
 */
package jp.gr.java_conf.dbit.cuesheettimer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CueSheetController {

    /**
     * action is one of the CUEACTION_ constants; for CUEACTION_EDITTIME param2 carries the chosen
     * cue's time in whole seconds and param1 is 0.
     */
    public interface CueActionListener {
        // These are called by this class to indicate some
        // event of interest. The receiver is responsible for what to do
        // in those cases, and may do anything and nothing.
        void onCueAction(CueSheetController sender, int action, int param1, int param2);
    }

    public interface CueEditListener {
        // Called when the user chooses to edit an item.
        void onCueEdit(CueSheetController sender, CueTrack editItem, int index, int prevSec);
    }

    public static final int CUEACTION_REDRAW = 0;
    public static final int CUEACTION_CUECHANGED = 2;
    public static final int CUEACTION_EDITTIME = 3;

    private CueActionListener actionListener;
    private CueEditListener editListener;

    private TextView timeNowView; // TextViews for timer display
    private TextView timeNextView;
    private TextView timeRemainView;
    private TextView timeDiffView;
    private TextView timeNowDecimalView;
    private TextView timeNextDecimalView;
    private TextView timeRemainDecimalView;
    private TextView timeDiffDecimalView;
    private View remainLayout;
    private View diffLayout;
    private SwitchCompat autoSwitch;
    private SwitchCompat protectSwitch;

    /**
     * Resolved once in the constructor; default is the theme background, blue marks an early cue
     * change and red a late one or an overdue cue.
     */
    private int defaultBgColor;
    private int blueBgColor;
    private int redBgColor;
    private String[] contextMenuItems;

    private CueSheetAdapter adapter = null; // ArrayAdapter for ListView
    private ListView listView = null;
    /**
     * Taken from the first row the user clicks; stays 0 until then.
     */
    private int itemHeight = 0;
    /**
     * Number of checked rows, raised and lowered by the adapter's check-box listener and reset to
     * 0 by clearChecked, deleteChecked and the adapter constructor; while above 0, a row click
     * toggles its box instead of opening the editor.
     */
    private int checkedCount = 0;

    /**
     * 1 when the remaining time to the next cue was negative at the last display update, else 0;
     * lets updateDisplay repaint the remain background only when the sign changes.
     */
    private int remainSign = 0;
    private boolean autoCue = false; // is true if auto cue is ON
    private boolean writeProtect = false;

    private int currentIndex = 0; // current cue item's index

    private int timerState = 0; // 0 = stopped; 1 = started; 2 = paused
    /**
     * startTime and pauseTime are nanoseconds from now(); mediaTime is microseconds already
     * counted before startTime, and getElapsedMillis combines them.
     */
    private long startTime = 0;
    private long mediaTime = 0;
    private long pauseTime = 0;

    // CueSheetController methods
    // Constructor.
    CueSheetController(Activity activity) {
        // record view objects for future use
        timeNowView = activity.findViewById(R.id.textView_time_now);
        timeNextView = activity.findViewById(R.id.textView_time_next);
        timeRemainView = activity.findViewById(R.id.textView_time_remain);
        timeDiffView = activity.findViewById(R.id.textView_time_diff);
        timeNowDecimalView = activity.findViewById(R.id.textView_time_now_decimal);
        timeNextDecimalView = activity.findViewById(R.id.textView_time_next_decimal);
        timeRemainDecimalView = activity.findViewById(R.id.textView_time_remain_decimal);
        timeDiffDecimalView = activity.findViewById(R.id.textView_time_diff_decimal);
        remainLayout = activity.findViewById(R.id.layout_remain);
        diffLayout = activity.findViewById(R.id.layout_diff);
        autoSwitch = activity.findViewById(R.id.switch_auto);
        protectSwitch = activity.findViewById(R.id.switch_protect);

        // Obtain the background color of the theme.
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's colorBackground attribute to a color resource id, which the next
        // line turns into a color value.
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
        defaultBgColor = activity.getResources().getColor(typedValue.resourceId);
        blueBgColor = ContextCompat.getColor(activity, R.color.colorBgBlue);
        redBgColor = ContextCompat.getColor(activity, R.color.colorBgRed);

        // buildContextMenu reads entries 0 to 2 of this comma-separated string, so the resource
        // needs at least three entries.
        contextMenuItems = activity.getResources().getString(R.string.sheet_contxt_menu).split(",");

        // Only sets the field; initListView runs afterwards, so requestRedraw's adapter check
        // keeps redraw requests from going out before the list exists.
        setAutoCue(true); // initial value of auto cue
        initListView(activity);
    }

    /**
     * Case-sensitive: "#AUTOCUE=true" gives true, while any other text after the first '=', or a
     * line with no '=', gives false.
     */
    private boolean parseBoolean(String s) {
        int i = s.indexOf('=');
        if (i < 0) return false;
        s = s.substring(i + 1);
        if (s.equals("true")) return true;
        return false;
    }

    /**
     * Returns the text after the first '=', e.g. "#VERSION=2" gives "2", or "" when the line has
     * no '='.
     */
    private String parseValue(String s) {
        int i = s.indexOf('=');
        if (i < 0) return "";
        return s.substring(i + 1);
    }

    /**
     * Wall-clock milliseconds scaled to nanoseconds, so resolution stays one millisecond and the
     * timer follows any change of the system clock.
     */
    private long now() {
        // nanosecond
        return System.currentTimeMillis() * 1000 * 1000;
    }

    /**
     * Takes milliseconds and writes the magnitude with a leading minus for negatives; e.g. -61500
     * shows "-000:01:01." in view and "500" in decimalView.
     */
    public static void showTime(long time, TextView view, TextView decimalView) {
        // millisecond
        boolean minus = time < 0;
        if (minus) time *= -1;
        long sec = time / 1000;
        long hour = sec / 3600;
        sec -= 3600 * hour;
        long min = sec / 60;
        sec -= 60 * min;
        String timeStr;
        timeStr = (minus ? "-" : "")
                + String.format("%03d:%02d:%02d.", hour, min, sec);
        view.setText(timeStr);
        decimalView.setText(String.format("%03d", time % 1000));
    }

    private void dispatchAction(int action) {
        actionListener.onCueAction(this, action, 0, 0);
    }

    private void dispatchAction(int action, int param1, int param2) {
        actionListener.onCueAction(this, action, param1, param2);
    }

    /**
     * Passes the entry's CueTrack, its index and the previous entry's time in whole seconds to the
     * edit listener, then asks for a redraw once the callback returns.
     */
    private void openEditor(int i) {
        List<CueDisplay> items = adapter.getItems();
        int prevSec = 0;
        if (i > 0) {
            prevSec = (int)(items.get(i - 1).event.time / 1000);
        }
        CueDisplay item = items.get(i);
        editListener.onCueEdit(this, item.event, i, prevSec);
        requestRedraw();
    }

    /**
     * Clamps currentIndex into the list's range as a side effect; returns null only for an empty
     * list.
     */
    private CueDisplay getCurrentCue() {
        List<CueDisplay> items = adapter.getItems();
        int n = items.size();
        if (n == 0) return null;
        if (n <= currentIndex) currentIndex = n - 1;
        if (currentIndex < 0) currentIndex = 0;
        return items.get(currentIndex);
    }

    /**
     * Sorts the adapter's own backing list in place by ascending cue time, so list positions
     * change after a put.
     */
    private void sortCues() {
        List<CueDisplay> items = adapter.getItems();
        // sort by ascending order
        Collections.sort(items, new Comparator<CueDisplay>() {
            @Override
            public int compare(CueDisplay a, CueDisplay b) {
                return (int)(a.event.time - b.event.time);
            }
        });
    }

    /**
     * diffTime is elapsed minus cue time at a manual advance: zero keeps the default background,
     * negative (early) turns blue and positive (late) turns red.
     */
    private void updateDiff() {
        showTime(diffTime, timeDiffView, timeDiffDecimalView);
        int bgColor = defaultBgColor;
        if (diffTime == 0) bgColor = defaultBgColor;
        else if (diffTime < 0) bgColor = blueBgColor;
        else bgColor = redBgColor;
        diffLayout.setBackgroundColor(bgColor);
    }

    public int getCheckedCount() {
        return checkedCount;
    }

    /**
     * Reads the last entry in list order, in whole seconds, or 0 for an empty sheet.
     */
    public int getLastCueSeconds() {
        List<CueDisplay> list = adapter.getItems();
        if (list.size() > 0) {
            return (int)(list.get(list.size() - 1).event.time / 1000);
        }
        return 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Builds a fresh empty backing list and adapter, so calling it again drops every entry shown
     * before.
     */
    public void initListView(Activity activity) {
        List<CueDisplay> items = new ArrayList<>();
        adapter = new CueSheetAdapter(activity, R.layout.cuesheet, items);
        listView = activity.findViewById(R.id.listview_cuesheet);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (itemHeight == 0) itemHeight = view.getHeight();
                // With any row checked, clicks only toggle the row's check box and are ignored
                // when that box is disabled.
                if (checkedCount > 0) {
                    CheckBox checkBox = view.findViewById(R.id.checkBox);
                    if (!checkBox.isEnabled()) return;
                    checkBox.toggle();
                    return;
                }
                // Under write protect a plain click does nothing; otherwise it opens the editor
                // for that row.
                if (writeProtect) return;

                openEditor(pos);
            }
        });
    }

    /**
     * Replaces the sheet: '#' lines set version and switches, lines starting with '@' or a tab
     * start a new entry, and every other line is appended as a note to the latest entry. Returns
     * false when a note line comes before any entry, leaving the entries added so far in the list
     * and skipping reset.
     */
    public boolean loadFromLines(List<String> lines) {
        List<CueDisplay> items = adapter.getItems();
        items.clear();

        String trackVersion = "";
        CueTrack track = null;
        for (String line : lines) {
            // An empty line maps to '\n' so it skips both branches and becomes an empty note line.
            char c = line.isEmpty() ? '\n' : line.charAt(0);

            if (c == '#') {
                // The "#VER" prefix matches the "#VERSION=2" header written by toLines; the value
                // picks the column layout CueTrack.parse expects.
                if (line.indexOf("#VER") == 0) {
                    trackVersion = parseValue(line);
                    continue;
                }
                boolean value;
                if (line.indexOf("#AUTOCUE") == 0) {
                    value = parseBoolean(line);
                    setAutoCue(value);
                    autoSwitch.setChecked(value);
                    continue;
                }
                if (line.indexOf("#WRITEPROTECT") == 0) {
                    value = parseBoolean(line);
                    writeProtect = value;
                    protectSwitch.setChecked(value);
                    continue;
                }
                // treat invalid line as comment
                continue;
            }

            if (c == '@' || c == '\t') {
                // one-line description
                CueTrack newTrack = CueTrack.parse(line, trackVersion);
                // When parse returns null the line is not skipped but falls through and is stored
                // as a note of the previous entry.
                if (newTrack != null) {
                    items.add(new CueDisplay(newTrack));
                    track = newTrack;
                    continue;
                }
            }

            if (track == null) return false; // NG
            track.appendNote(line);
        }
        // Stops the timer at zero and selects the first entry after loading.
        reset();
        return true; // OK
    }

    /**
     * Converts the mixed units to milliseconds; e.g. running with mediaTime 5,000,000 µs and
     * 2,000,000,000 ns since startTime gives (2,000,000 + 5,000,000) / 1000 = 7000. When paused,
     * pauseTime stands in for the current time, so the value stays frozen.
     */
    public long getElapsedMillis() {
        if (timerState == 0) {
            // stopped
            return mediaTime / 1000;
        }
        // A negative start time yields -1 instead of a computed value.
        if (startTime < 0) return -1;
        return (((timerState == 2 ? pauseTime : now()) - startTime) / 1000 + mediaTime) / 1000;
    }

    /**
     * Keys match saveState and the values keep their raw units; since now() is wall-clock based, a
     * running timer also counts the time the activity was gone.
     */
    public void restoreState(Bundle savedInstanceState) {
        timerState = savedInstanceState.getInt("TIMER_STATE");
        startTime = savedInstanceState.getLong("TIMER_START");
        mediaTime = savedInstanceState.getLong("TIMER_MEDIA");
        pauseTime = savedInstanceState.getLong("TIMER_PAUSE");
    }

    /**
     * Records the freeze point without checking the current state.
     */
    public void pause() {
        pauseTime = now();
        timerState = 2;
    }

    /**
     * Moves the start point only; timerState and mediaTime stay as they are.
     */
    public void markStart() {
        startTime = now();
    }

    /**
     * Shifts startTime forward by the pause length, e.g. a 3 s pause adds 3,000,000,000 ns, so the
     * paused span is not counted as elapsed.
     */
    public void resume() {
        long pauseLength = now() - pauseTime;
        startTime += pauseLength;
        timerState = 1;
    }

    public void saveState(Bundle savedInstanceState) {
        savedInstanceState.putInt("TIMER_STATE", timerState);
        savedInstanceState.putLong("TIMER_START", startTime);
        savedInstanceState.putLong("TIMER_MEDIA", mediaTime);
        savedInstanceState.putLong("TIMER_PAUSE", pauseTime);
    }

    /**
     * Milliseconds in, stored as microseconds.
     */
    public void setMediaMillis(long time) {
        mediaTime = time * 1000;
    }

    public void start() {
        markStart();
        timerState = 1;
    }

    /**
     * A running interval is folded into mediaTime (nanoseconds / 1000 gives microseconds); from
     * the paused or stopped state only the state changes.
     */
    public void stop() {
        if (timerState == 1) {
            // started
            long elapsed = now() - startTime;
            mediaTime += elapsed / 1000;
        }
        timerState = 0;
    }

    // clearChecked clears only checkboxes
    public void clearChecked() {
        List<CueDisplay> items = adapter.getItems();
        for (CueDisplay item : items) {
            item.checked = false;
        }
        checkedCount = 0;
        requestRedraw();
        notifyChanged();
    }

    // deleteChecked deletes checked items from list
    public void deleteChecked() {
        List<CueDisplay> items = adapter.getItems();
        // Walks backwards so each removal leaves the indices still to be visited unchanged.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (!items.get(i).checked) continue;
            items.remove(i);
        }
        checkedCount = 0;
        requestRedraw();
        notifyChanged();
    }

    public void notifyChanged() {
        dispatchAction(CUEACTION_CUECHANGED);
    }

    /**
     * Menu ids are the ones given in buildContextMenu; the row position comes from the menu's
     * AdapterContextMenuInfo.
     */
    public boolean handleContextItem(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        int position = info.position;
        switch (menuItem.getItemId()) {
            case 0: // start from this cue
                // Resets the index first, then selectIndex moves the timer to the chosen cue while
                // keeping it running, paused or stopped.
                rewindToStart();
                selectIndex(position);
                requestRedraw();
                break;
            case 1: // edit
                openEditor(position);
                break;
            case 2: // edit time
                // The new time arrives later through setTrackSeconds, which reads this field to
                // find the entry.
                contextMenuPosition = position; // for return value
                CueDisplay cueDisp = adapter.getItems().get(position);
                dispatchAction(CUEACTION_EDITTIME, 0, (int)(cueDisp.event.time / 1000));
                break;
        }
        return true;
    }

    int contextMenuPosition;

    /**
     * With write protect on, only "start from this cue" (id 0) is offered; ids 1, 2 and 0 get
     * display orders 0 to 2 and labels from contextMenuItems[0] to [2].
     */
    public void buildContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (!writeProtect) {
            menu.add(0, 1, 0, contextMenuItems[0]);
            menu.add(0, 2, 1, contextMenuItems[1]);
        }
        menu.add(0, 0, 2, contextMenuItems[2]);
    }

    /**
     * Auto-advances first so the next-cue and remaining figures use the updated index, then shows
     * elapsed, next-cue and remaining times.
     */
    public void updateDisplay() {
        // Note: does never call requestRedraw();

        // check if auto cue is needed
        if (autoCue) autoAdvance();

        long elapsed = getElapsedMillis();
        showTime(elapsed, timeNowView, timeNowDecimalView);
        CueDisplay cueNext = getNextCue();
        if (cueNext == null) {
            timeNextView.setText("");
            timeNextDecimalView.setText("");
            timeRemainView.setText("");
            timeRemainDecimalView.setText("");
            remainLayout.setBackgroundColor(defaultBgColor);
            // Reset to 0 together with the default background, so a later next cue with
            // non-negative remaining time keeps that background without a repaint.
            remainSign = 0;
            return;
        }

        showTime(cueNext.event.time, timeNextView, timeNextDecimalView);
        long remain = cueNext.event.time - elapsed;
        showTime(remain, timeRemainView, timeRemainDecimalView);
        int newSign = 0;
        if (remain < 0) newSign = 1;
        // The remain background is set only when the sign flips, not on every tick.
        if (newSign == remainSign) return; // unchanged
        remainSign = newSign;

        int bgColor = defaultBgColor;
        if (newSign != 0) bgColor = redBgColor; // if minus, red
        remainLayout.setBackgroundColor(bgColor);
    }

    /**
     * Leaves the timer stopped at zero on the first entry with no difference shown, then redraws
     * the list and display.
     */
    public void reset() {
        stop();
        setMediaMillis(0);
        markStart();
        currentIndex = 0;
        diffTime = 0;
        updateDiff();
        requestRedraw();
        updateDisplay();
    }

    /**
     * Writes the header lines that loadFromLines reads back, then each entry's lines in list
     * order.
     */
    public List<String> toLines() {
        List<String> lines = new ArrayList<>();
        lines.add("#VERSION=2");
        lines.add("#AUTOCUE=" + autoCue);
        lines.add("#WRITEPROTECT=" + writeProtect);

        List<CueDisplay> items = adapter.getItems();
        for (CueDisplay item : items) {
            lines.addAll(item.event.toLines());
        }
        return lines;
    }

    public void setActionListener(CueActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setEditListener(CueEditListener editListener) {
        this.editListener = editListener;
    }

    /**
     * Keeps the timer's state while jumping it to the cue's time. E.g. paused, cue at 90,000 ms:
     * mediaTime becomes 90,000,000 µs and pauseTime equals startTime, so elapsed reads 90,000 ms;
     * a later resume subtracts the paused span.
     */
    public void selectIndex(int i) {
        currentIndex = i;
        CueDisplay item = getCurrentCue();
        int state = timerState; // a running or paused timer goes on from this cue
        // stop() folds the running interval into mediaTime, which the next line overwrites; the
        // saved state is restored after the new start point is set.
        stop();
        setMediaMillis(item.event.time);
        markStart();
        pauseTime = startTime;
        timerState = state;
        diffTime = 0;
        updateDiff();
        requestRedraw();
        updateDisplay();
    }

    public void startTimer() {
        start();
        updateDiff();
        requestRedraw();
    }

    public void stopTimer() {
        stop();
    }

    /**
     * type is not read; the entry is the one saved in contextMenuPosition by the last edit-time
     * menu choice, and its time is set in milliseconds from seconds.
     */
    public void setTrackSeconds(int type, int seconds) {
        CueDisplay item = adapter.getItems().get(contextMenuPosition);
        item.event.time = seconds * 1000L;
        item.updateTime();
        requestRedraw();
    }

    public void setAutoCue(boolean auto) {
        autoCue = auto;
    }

    public void setWriteProtect(boolean value) {
        writeProtect = value;
        // Clears every check since the check boxes are hidden under write protect.
        clearChecked();
    }

    /**
     * Scrolls to the current row when it is above the visible rows; when it is the last visible
     * row or below, scrolls to the row after it so the following cue shows too.
     */
    public void scrollToCurrent() {
        int first = listView.getFirstVisiblePosition();
        if (currentIndex < first) {
            listView.smoothScrollToPosition(currentIndex);
            return;
        }
        int last = listView.getLastVisiblePosition();
        if (last > currentIndex) return;
        // 0 or -1 here means the list has no laid-out rows yet, so no scroll is made.
        if (last == 0 || last == -1) return;
        listView.smoothScrollToPosition(currentIndex + 1);
    }

    /**
     * A negative index appends a new entry, any other replaces that entry's event; the list is
     * then re-sorted by time, so index no longer names the same entry afterwards.
     */
    public void putCue(int index, CueTrack newEvent) {
        if (index < 0) { // missing -> new cue
            adapter.getItems().add(new CueDisplay(newEvent));
        } else {
            CueDisplay cue = adapter.getItems().get(index);
            cue.setEvent(newEvent);
        }
        sortCues();
        requestRedraw();
    }

    /**
     * Redraw requests made before initListView builds the adapter are dropped.
     */
    public void requestRedraw() {
        if (adapter == null) return;
        actionListener.onCueAction(this, CUEACTION_REDRAW, 0, 0);
    }

    /**
     * Rebinds every row, so the highlight, expanded notes and check boxes follow currentIndex and
     * writeProtect, then scrolls the current row into view.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
        listView.invalidateViews();
        scrollToCurrent();
    }

    /**
     * Moves at most one cue per call, and only once elapsed time is strictly past the next cue's
     * time; the difference shown is cleared.
     */
    public void autoAdvance() {
        CueDisplay nextCue = getNextCue();
        if (nextCue == null) return;
        long time = getElapsedMillis();
        if (nextCue.event.time < time) {
            // automatically proceed to next cue
            currentIndex++;
            diffTime = 0;
            updateDiff();
            requestRedraw();
        }
    }

    /**
     * Leaves one entry built from zero arguments and an empty string, turns the auto switch on and
     * the protect switch off, then resets the timer.
     */
    public void resetToDefault() {
        List<CueDisplay> items = adapter.getItems();
        items.clear();
        // add default events "beginning"
        items.add(new CueDisplay(0, 0, ""));
        autoSwitch.setChecked(true);
        protectSwitch.setChecked(false);
        reset();
    }

    /**
     * Clamps currentIndex like getCurrentCue and returns null both for an empty list and when the
     * current entry is the last.
     */
    public CueDisplay getNextCue() {
        List<CueDisplay> items = adapter.getItems();
        int n = items.size();
        if (n == 0) return null;
        if (n <= currentIndex) currentIndex = n - 1;
        if (currentIndex < 0) currentIndex = 0;
        if (n <= currentIndex + 1) return null;
        return items.get(currentIndex + 1);
    }

    /**
     * Manual advance records how far off the timer was: e.g. elapsed 65,000 ms with the new cue at
     * 60,000 gives diffTime 5000 and a red background.
     */
    public void advanceCue() {
        List<CueDisplay>items = adapter.getItems();
        int n = items.size();
        if (n == 0) return;
        if (n <= currentIndex) currentIndex = n - 1;
        // Already on the last entry: nothing changes.
        if (n <= currentIndex + 1) return;
        currentIndex++;
        CueDisplay item = items.get(currentIndex);
        diffTime = getElapsedMillis() - item.event.time;
        updateDiff();
        requestRedraw();
    }

    /**
     * Stops at the first entry; the timer is not moved, only the index and the cleared difference.
     */
    public void retreatCue() {
        int n = adapter.getItems().size();
        if (n == 0) return;
        if (n <= currentIndex) currentIndex = n - 1;
        if (currentIndex == 0) return;
        currentIndex--;
        diffTime = 0;
        updateDiff();
        requestRedraw();
    }

    /**
     * Elapsed time minus the cue's time at the last manual advance; every other index change sets
     * it to 0.
     */
    private long diffTime = 0;

    /**
     * Changes only the index and difference; the stopwatch keeps its time and state.
     */
    public void rewindToStart() {
        currentIndex = 0;
        diffTime = 0;
        updateDiff();
        requestRedraw();
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Renders each entry with its time text, title and notes; the current row is highlighted with
     * its notes expanded, and check boxes are shown only without write protect.
     */
    class CueSheetAdapter extends ArrayAdapter<CueDisplay> {

        private List<CueDisplay> items;
        private LayoutInflater inflater;

        public CueSheetAdapter(Context context, int id, List<CueDisplay> objects) {
            super(context, id, objects);

            this.items = objects;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Sets the outer class's count, since the new backing list starts with no rows.
            checkedCount = 0;
        }

        public List<CueDisplay> getItems() {
            return items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Recycled row views are reused, so every field below is set again for each position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cuesheet, null);
            }

            CueDisplay item = this.items.get(position);
            // title
            TextView titleView = convertView.findViewById(R.id.textView_title);
            titleView.setText(item.timeText + " " + item.event.title);
            // note
            TextView noteView = convertView.findViewById(R.id.textView_explan);
            noteView.setText(item.event.notes);

            if (currentIndex == position) {
                noteView.setSingleLine(false); // multi-line
            } else {
                noteView.setSingleLine(); // singleLine
            }

            // background color
            int bgColor = Color.rgb(255, 255, 255);
            if (currentIndex == position) {
                bgColor = Color.rgb(226, 255, 198);
            }
            convertView.setBackgroundColor(bgColor);

            // check box
            CheckBox checkBox = convertView.findViewById(R.id.checkBox);
            // Detaches the old listener before restoring the checked state, so a recycled view
            // does not run the previous row's listener and miscount checkedCount.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(item.checked);
            // Keeping the box unfocusable lets the row itself still receive item clicks.
            checkBox.setFocusable(false); // do not jump out to the 'check'; allow 'click'

            if (writeProtect) {
                // hide check-box
                checkBox.setVisibility(View.GONE);
                checkBox.setClickable(false);
            } else {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setClickable(true);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        CueDisplay item = items.get(position);
                        item.checked = isChecked;
                        if (isChecked) {
                            checkedCount++;
                            // Listeners hear only when the count crosses between 0 and 1, i.e.
                            // when check mode starts or ends.
                            if (checkedCount != 1) return; // no change
                        } else {
                            checkedCount--;
                            if (checkedCount != 0) return; // no change
                        }
                        notifyChanged();
                    }
                });
            }
            return convertView;
        }
    }
}
