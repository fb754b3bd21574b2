/*
 * Saves and restores the sound, music and vibration settings in an RMS record store as a single
 * record of five fields in a fixed order: sounds on, sounds volume, music on, music volume,
 * vibration on. loadSettings reads the first record it finds; if that fails for any reason, it
 * resets the defaults and createSettings writes them as a new record. saveSettings overwrites
 * record id 1. canLoadGame reports whether a named store exists and holds any records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class State {

    /**
     * Names of the record stores passed to RecordStore.openRecordStore.
     */
    static final String RS_SETTINGS = "A";
    static final String RS_LOADSAVE = "B";
    // general / settings
    static RecordStore rsobj_settings = null;

    /**
     * Sets the values used on first run or whenever stored settings cannot be read.
     */
    public static final void defaultSettings() {
        Debug.trace("Game.defaultSettings() - in");
        Sounds.soundsOn = true;
        Sounds.soundsVol = 50;
        Sounds.musicOn = true;
        Sounds.musicVol = 75;
        WholeGame.vibraOn = true;
        Debug.trace("Game.defaultSettings() - out");
    }

    /**
     * Opens the settings store, creating it if needed, and adds a record only when the store is
     * empty, so existing settings are never duplicated; errors are ignored.
     */
    public static final void createSettings() {
        Debug.trace("Game.createSettings() - in");
        try {
            rsobj_settings = RecordStore.openRecordStore(RS_SETTINGS, true);
            if (rsobj_settings.getNumRecords() == 0) {
                ByteArrayOutputStream array = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(array);
                // The write order here must match the read order in loadSettings and the write
                // order in saveSettings.
                data.writeBoolean(Sounds.soundsOn);
                data.writeByte(Sounds.soundsVol);
                data.writeBoolean(Sounds.musicOn);
                data.writeByte(Sounds.musicVol);
                data.writeBoolean(WholeGame.vibraOn);
                rsobj_settings.addRecord(array.toByteArray(), 0, array.toByteArray().length);
            }
            rsobj_settings.closeRecordStore();
        } catch (Throwable t) {
        }
        Debug.trace("Game.createSettings() - out");
    }

    static final void loadSettings() {
        Debug.trace("Game.loadSettings() - in");
        boolean loaded = true;
        try {
            rsobj_settings = RecordStore.openRecordStore(RS_SETTINGS, false);
            // Reads the first record the enumeration returns; if the store is missing, empty or
            // too short, an exception sends control to the fallback below.
            RecordEnumeration enumr = rsobj_settings.enumerateRecords(null, null, false);
            int i = enumr.nextRecordId();
            byte tmp[] = rsobj_settings.getRecord(i);
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(tmp));
            Sounds.soundsOn = data.readBoolean();
            Sounds.soundsVol = data.readByte();
            Sounds.musicOn = data.readBoolean();
            Sounds.musicVol = data.readByte();
            WholeGame.vibraOn = data.readBoolean();
            rsobj_settings.closeRecordStore();
        } catch (Throwable t) {
            loaded = false;
        }
        // On a failed load, the defaults are applied first so that createSettings writes those
        // values rather than whatever was partly read.
        if (loaded == false) {
            State.defaultSettings();
            State.createSettings();
        }
        Debug.trace("Game.loadSettings() - out");
    }

    static final void saveSettings() {
        Debug.trace("Game.saveSettings() - in");
        try {
            // Opened without create, so this fails silently if the store has never been created.
            rsobj_settings = RecordStore.openRecordStore(RS_SETTINGS, false);
            ByteArrayOutputStream array = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(array);
            data.writeBoolean(Sounds.soundsOn);
            data.writeByte(Sounds.soundsVol);
            data.writeBoolean(Sounds.musicOn);
            data.writeByte(Sounds.musicVol);
            data.writeBoolean(WholeGame.vibraOn);
            // Record id 1 is assumed to be the record that createSettings added to the fresh
            // store.
            rsobj_settings.setRecord(1, array.toByteArray(), 0, array.toByteArray().length);
            rsobj_settings.closeRecordStore();
            array = null;
            data = null;
        } catch (Throwable t) {
        }
        Debug.trace("Game.saveSettings() - out");
    }

       /**
        * Opening without create throws if the store does not exist, which is caught and gives
        * false.
        */
       static final boolean canLoadGame(String rstoreName) {
        Debug.trace("canLoadGame() - in");
        boolean RetVal = false;
        RecordStore rsobj_loadsave = null;
        RecordEnumeration enumr = null;
        try {
            rsobj_loadsave = RecordStore.openRecordStore(rstoreName, false);
            enumr = rsobj_loadsave.enumerateRecords(null, null, false);
            RetVal = enumr.numRecords() > 0;
            rsobj_loadsave.closeRecordStore();
            // The reference is cleared after a normal close, so the block below only closes the
            // store when an exception came after it was opened.
            rsobj_loadsave = null;
            enumr = null;
            Common.garbageCollect();
        } catch (Exception ex) {
            RetVal = false;
            Debug.trace("Menu.canLoadGame() - exception : " + ex.toString());
        }
        if (rsobj_loadsave != null) {
            try {
                rsobj_loadsave.closeRecordStore();
            } catch (Exception ex) {
                Debug.trace("Menu.canLoadGame() - exception : " + ex.toString());
            }
        }
        rsobj_loadsave = null;
        enumr = null;
        Common.garbageCollect();
        Debug.trace("canLoadGame() - out");
        return RetVal;
    }
}
