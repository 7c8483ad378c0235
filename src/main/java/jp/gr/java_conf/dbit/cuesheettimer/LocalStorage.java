/*
 * Keeps string settings in memory and stores them as one JSON object in localStorage.json under
 * the app's files directory. The first constructed instance becomes the shared one returned by
 * getInstance and loads the file; put methods mark the data dirty, and flush writes the whole map
 * only when something changed.
 */
package jp.gr.java_conf.dbit.cuesheettimer;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
putString("KEY", "VALUE")
flush()
 */

public class LocalStorage {

    public LocalStorage(Context context) {
        // Once an instance exists, later constructions return at once, so their own maps stay
        // empty and getInstance keeps returning the first one.
        if (instance != null) return;

        instance = this;
        basePath = context.getFilesDir().toString();

        load();
    }

    public static LocalStorage getInstance() {
        return instance;
    }

    private void load() {
        try {
            InputStream in = new FileInputStream(basePath + "/localStorage.json");

            // Takes available() as the whole file's size and decodes the bytes with the platform's
            // default charset.
            byte[] buf = new byte[in.available()];
            in.read(buf);
            in.close();
            String buffer = new String(buf);

            JSONObject json = new JSONObject(buffer);

            values = new HashMap<>();
            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = json.getString(key);
                values.put(key, value);
            }
        } catch (FileNotFoundException e) {
            // do nothing
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void save() {
        try {
            JSONObject json = new JSONObject();

            for (Map.Entry<String, String> entry : values.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }

            File file = new File(basePath + "/localStorage.json");
            FileWriter fileWriter = new FileWriter(file);
            BufferedWriter bw = new BufferedWriter(fileWriter);
            PrintWriter pw = new PrintWriter(bw);
            pw.write(json.toString());
            pw.close();

            // checkError reports write failures, so dirty stays true after a failed write and the
            // next flush tries again.
            dirty = pw.checkError();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both an absent key and a stored empty string give def.
     */
    public String getString(String key, String def) {
        if (!values.containsKey(key)) return def;
        String value = values.get(key);
        if (value.equals("")) return def;
        return value;
    }

    public int getInt(String key, int def) {
        int value = def;
        try {
            // A missing key yields null, which parseInt rejects like any non-numeric text, so def
            // is returned.
            value = Integer.parseInt(values.get(key));
        } catch (Exception e) {
            // keep the default value
        }
        return value;
    }

    public void putString(String key, String value) {
        dirty = true;
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        dirty = true;
        values.put(key, Integer.toString(value));
    }

    public void flush() {
        if (!dirty) return;
        save();
    }

    static LocalStorage instance = null;
    private static String basePath = "";
    private Map<String, String> values = new HashMap<>();
    private boolean dirty = false;
}
