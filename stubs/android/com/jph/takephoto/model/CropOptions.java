// Stand-in for the photo picker library: crop settings. The stand-in always crops a centred
// square, so the aspect values are only kept.
package com.jph.takephoto.model;

public class CropOptions {
    private int aspectX = 1;
    private int aspectY = 1;

    private CropOptions() {
    }

    public static class Builder {
        private final CropOptions options = new CropOptions();

        public Builder setAspectX(int aspectX) {
            options.aspectX = aspectX;
            return this;
        }

        public Builder setAspectY(int aspectY) {
            options.aspectY = aspectY;
            return this;
        }

        public CropOptions create() {
            return options;
        }
    }
}
