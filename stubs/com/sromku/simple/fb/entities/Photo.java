/*
 * Stand-in for the Simple Facebook library's Photo entity: a picture to publish, made by its
 * Builder.
 */
package com.sromku.simple.fb.entities;

import android.graphics.Bitmap;

public class Photo {

    private Bitmap image;

    public Bitmap getImage() {
        return image;
    }

    public static class Builder {
        private final Photo photo = new Photo();

        public Builder setImage(Bitmap image) {
            photo.image = image;
            return this;
        }

        public Photo build() {
            return photo;
        }
    }
}
