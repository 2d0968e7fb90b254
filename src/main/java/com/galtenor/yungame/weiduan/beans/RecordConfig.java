/*
 * Loads two integer settings, time and recordTime, from a JSON object file. When a key is absent,
 * the defaults of 600 and 60 are kept.
 */
package com.galtenor.yungame.weiduan.beans;

import android.util.JsonReader;

import java.io.FileReader;

public class RecordConfig {
    public int time = 600;
    public int recordTime = 60;
    public boolean loaded = false;

    public RecordConfig(String fileName) {
        try {
            JsonReader reader = new JsonReader(new FileReader(fileName));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("time")) {
                    time = reader.nextInt();
                } else if (name.equals("recordTime")) {
                    recordTime = reader.nextInt();
                }

            }
            reader.endObject();
            loaded = true;
        } catch (Exception e) {
            loaded = false;
        }
    }
}
