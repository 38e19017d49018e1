/*
 * Holds one ringtone's file name; Ringtones.loaddata creates one for each parsed name element.
 */
package com.talrano.tamil.ringtones;

public class Model_ringtones {
    String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
