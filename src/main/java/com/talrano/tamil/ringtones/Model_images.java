/*
 * Plain bean holding a single image string, read and written through its getter and setter.
 */
package com.talrano.tamil.ringtones;

public class Model_images {

    String images;

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }

}
