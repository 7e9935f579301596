package com.minotor.travelexpense2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.text.DecimalFormatSymbols;

/**
 * Static helpers for checking number input and for sizing travel photos.
 */
public final class UtilityClass {

    /**
     * True for digits with an optional leading minus sign and at most one decimal separator, which
     * may be the default locale's separator or '.'. False for null, empty text and anything else.
     */
    public static boolean isStringNumeric(String str) {
        if (str == null) {
            return false;
        }
        char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        boolean digitSeen = false;
        boolean separatorSeen = false;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (Character.isDigit(c)) {
                digitSeen = true;
            } else if ((c == decimalSeparator || c == '.') && !separatorSeen) {
                separatorSeen = true;
            } else if (c != '-' || i != 0) {
                return false;
            }
        }
        return digitSeen;
    }

    /**
     * Reads only the bounds of the image at imagePath and returns the power of two to decode it
     * with: it is doubled while half the height and half the width, divided by it, still reach
     * reqHeight and reqWidth, so 3000x2000 with 768x768 gives 2. An image that cannot be read, or
     * that is no larger than the request, gives 1.
     */
    public static int calculateInSampleSize(int reqWidth, int reqHeight, String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Returns the bitmap scaled to fit inside reqWidth x reqHeight with its aspect ratio kept, so
     * 3000x2000 into 768x768 gives 768x512. The input is left as it is (never recycled), because
     * callers still show it.
     */
    public static Bitmap scaleBitmapAndKeepAspectRatio(Bitmap bitmap, int reqWidth, int reqHeight) {
        float scale = Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
