package com.cyrivel.sounds.cow;

final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class Styleable {
        /**
         * AspectRatioImageView's attributes, in the index order its constructor reads: 0 aspectMatch
         * (0x1 width, 0x2 height), 1 heightRatio, 2 parentId, 3 widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
