/*
 * Pairs a CueTrack with an unchecked selection flag and its start time as preformatted text;
 * updateTime must run again whenever the track or its time changes.
 */
package jp.gr.java_conf.dbit.cuesheettimer;

class CueDisplay {
  CueTrack event;
  String timeText;
  Boolean checked;

  CueDisplay(long time, long length, String title) {
    event = new CueTrack();
    event.time = time;
    event.length = length;
    event.title = title;
    checked = false;
    updateTime();
  }

  CueDisplay(CueTrack event) {
    this.event = event;
    checked = false;
    updateTime();
  }

  /**
   * Splits milliseconds into whole hours, minutes and seconds, dropping fractions: 3725000 becomes
   * 3725 s, then 1 h, 2 min and 5 s, shown as "001:02:05".
   */
  public static String formatTime(long time) {
    // time in msec
    time /= 1000; // sec
    long hours = time / 3600;
    time -= hours * 3600;
    long minutes = time / 60;
    time -= minutes * 60;
    return String.format("%03d:%02d:%02d", hours, minutes, time);
  }

  public void updateTime() {
    timeText = formatTime(event.time);
  }

  public void setEvent(CueTrack event) {
    this.event = event;
    updateTime();
  }
}
