package com.zentenia.core;

/** A processed picture as ProcessingCallback.onBitmapCreated(Image2) names it. */
public class Image2 {
}
