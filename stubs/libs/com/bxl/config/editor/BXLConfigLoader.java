// Stand-in for the Bixolon SDK's BXLConfigLoader: the printer configuration file. The entries are
// kept in memory; the "file" is the last saved list, shared by the whole process.
package com.bxl.config.editor;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jpos.config.JposEntry;

public class BXLConfigLoader {

    private static final String TAG = "BXLConfigLoader";

    private static List<JposEntry> savedFile;

    private List<JposEntry> entries;

    public BXLConfigLoader(Context context) {
    }

    /** Loads the saved entries; throws when no file has been saved yet. */
    public void openFile() throws Exception {
        synchronized (BXLConfigLoader.class) {
            if (savedFile == null) {
                throw new Exception("No printer configuration file");
            }
            entries = new ArrayList<>(savedFile);
        }
    }

    public void newFile() {
        entries = new ArrayList<>();
    }

    /** A copy, so entries can be removed while iterating over it. */
    public List<JposEntry> getEntries() {
        return new ArrayList<>(entries);
    }

    public void removeEntry(String logicalName) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).getLogicalName().equals(logicalName)) {
                entries.remove(i);
            }
        }
    }

    public void addEntry(String logicalName, int deviceCategory, String productName, int deviceBus, String address) {
        entries.add(new JposEntry(logicalName, deviceCategory, productName, deviceBus, address));
    }

    public void saveFile() {
        synchronized (BXLConfigLoader.class) {
            savedFile = new ArrayList<>(entries);
        }
        Log.i(TAG, "saved " + entries);
    }
}
