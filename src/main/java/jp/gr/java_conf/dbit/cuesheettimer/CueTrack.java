/*
 * Holds one cue entry (time and length in milliseconds, title, notes) and converts it to and from
 * text. parse and toLines use the tab-separated sheet layout chosen by a version string, while
 * parseLine and serialize use a separate single-line layout with notes joined by <br>.
 */
package jp.gr.java_conf.dbit.cuesheettimer;

import java.util.ArrayList;
import java.util.List;

class CueTrack {
	long time;
	long length;
	String title;
	String notes;

	CueTrack() {
		time = 0;
		length = 0;
		title = "";
		notes = "";
	}

	CueTrack(String line) {
		parseLine(line);
	}

	/**
	 * Version "1" reads the time after the first character of column 0 and the length in seconds
	 * from column 2; version "2" lines start with a tab, so time is column 1 and length column 3.
	 * Any other version, or a time without exactly three ':' parts, gives null.
	 */
	public static CueTrack parse(String line, String version) {
		String[] strs = line.split("\t");

		String[] strings;
		String time = "";
		String length;
		String memo = "";
		if (version.equals("1")) {
			time = strs[0].substring(1);
			if (strs.length < 3) return null;
			length = strs[2];
			if (strs.length > 3) memo = strs[3];
		} else if (version.equals("2")) {
			time = strs[1];
			if (strs.length < 4) return null;
			length = strs[3];
			if (strs.length > 4) memo = strs[4];
		} else {
			length = "";
		}

		strings = time.split(":");
		if (strings.length != 3) return null;

		CueTrack event = new CueTrack();
		// hour:min:sec -> time
		int hour = Integer.parseInt(strings[0]);
		int min = Integer.parseInt(strings[1]);
		int sec = Integer.parseInt(strings[2]);
		// Out-of-range fields are clamped, not rejected; e.g. "1:02:75" becomes 1:02:59, giving
		// 3,779,000 ms.
		if (hour > 999) hour = 999;
		if (min > 59) min = 59;
		if (sec > 59) sec = 59;
		event.time = ((hour * 60 * 60) + (min * 60) + sec) * 1000L;
		// length
		event.length = Long.parseLong(length) * 1000;
		// memo (title)
		event.title = memo; // collect notes later
		return event;
	}

	public void appendNote(String line) {
		if (!notes.isEmpty()) notes += "\n";
		notes += line;
	}

	public String serialize() {
		title = title.replaceAll("\n", "");
		String s = notes.replaceAll("\n", "<br>");
		return time + "\t" + length + "\t" + title + "\t" + s;
	}

	public List<String> toLines() {
		List<String> list = new ArrayList<>();
		String s = "\t"
				+ CueDisplay.formatTime(time)
				+ "\tT"
				+ "\t" + (length / 1000)
				+ "\t" + title;
		list.add(s);
		if (notes != null && !notes.isEmpty()) {
			String[] strs = notes.split("\n");
			for (String s2: strs) {
				list.add(s2);
			}
		}
		return list;
	}

	public void parseLine(String line) {
		time = 0;
		length = 0;
		title = "";
		notes = "";

		String[] strs = line.split("\t");

		if (strs.length > 0)
			time = Long.parseLong(strs[0]);
		if (strs.length > 1)
			length = Long.parseLong(strs[1]);
		if (strs.length > 2)
			title = strs[2];
		if (strs.length > 3)
			notes = strs[3].replaceAll("<br>", "\n");
	}
}
