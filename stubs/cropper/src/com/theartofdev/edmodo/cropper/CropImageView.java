// Stand-in for the Android-Image-Cropper library: holds the Guidelines option the app passes.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    public enum Guidelines {
        ON
    }
}
