/*
 * Bitmap helpers that draw through FastBitmapDrawable onto a new ARGB_8888 canvas. roundCorners
 * clips a bitmap to a rounded rectangle, scaleBitmap fits a bitmap into a new size, and scaleImage
 * applies the same fit to a decoded file and writes the result as JPEG. Each helper recycles its
 * input bitmap before returning, so callers must not use the bitmap they passed in after the call.
 */
package com.torlario.apps.android.torlario.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageHelper {

    /**
     * The output has the input's size, and pixels outside the rounded rectangle are transparent.
     */
    public static final Bitmap roundCorners(Bitmap inputBitmap, float cornerRadius) {
        int inputWidth = inputBitmap.getWidth();
        int inputHeight = inputBitmap.getHeight();

        FastBitmapDrawable inputDrawable = new FastBitmapDrawable(inputBitmap);
        inputDrawable.setBounds(0, 0, inputWidth, inputHeight);

        Bitmap output = Bitmap.createBitmap(inputWidth, inputHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final RectF outerRect = new RectF(0, 0, inputWidth, inputHeight);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffff0000);
        // The red rounded rectangle is only a mask: its color never appears, only its antialiased
        // coverage is used.
        canvas.drawRoundRect(outerRect, cornerRadius, cornerRadius, paint);
        // This SRC_IN paint becomes the layer's transfer mode and is applied when the layer is
        // restored.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // The image is drawn into an offscreen layer. On restore that layer is composited with
        // SRC_IN, so its pixels survive only where the mask has alpha, which gives rounded,
        // antialiased corners.
        canvas.saveLayer(outerRect, paint, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        inputDrawable.draw(canvas);

        canvas.restore();

        // The callback is cleared before recycling so the drawable keeps no link to a view.
        inputDrawable.setCallback(null);

        inputBitmap.recycle();

        return output;
    }

    public static final Bitmap scaleBitmap(Bitmap inputBitmap, int outputWidth, int outputHeight) {
        int inputWidth = inputBitmap.getWidth();
        int inputHeight = inputBitmap.getHeight();

        FastBitmapDrawable inputDrawable = new FastBitmapDrawable(inputBitmap);
        inputDrawable.setBounds(0, 0, inputWidth, inputHeight);

        RectF inRect = new RectF(0, 0, inputWidth, inputHeight);
        RectF outRect = new RectF(0, 0, outputWidth, outputHeight);

        Matrix matrix = new Matrix();
        // CENTER keeps the aspect ratio and centers the result. Example: 200x100 into 100x100
        // scales by 0.5, drawn as 100x50 offset 25 down, so the top and bottom bands stay
        // transparent.
        matrix.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);

        Bitmap outputBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);

        // The matrix affects only the draws made after it, so the drawable keeps its unscaled
        // bounds and the canvas does the scaling.
        canvas.concat(matrix);

        inputDrawable.draw(canvas);

        inputDrawable.setCallback(null);

        inputBitmap.recycle();

        return outputBitmap;
    }

    /**
     * Returns false if the input cannot be decoded or the output cannot be opened or closed. The
     * whole input image is decoded at full size before scaling.
     */
    public static final boolean scaleImage(String inputFilename, String outputFilename, int outputWidth, int outputHeight) {
        Bitmap inputBitmap = BitmapFactory.decodeFile(inputFilename);

        if (inputBitmap == null) {
            return false;
        }

        int inputWidth = inputBitmap.getWidth();
        int inputHeight = inputBitmap.getHeight();

        FastBitmapDrawable inputDrawable = new FastBitmapDrawable(inputBitmap);
        inputDrawable.setBounds(0, 0, inputWidth, inputHeight);

        RectF inRect = new RectF(0, 0, inputWidth, inputHeight);
        RectF outRect = new RectF(0, 0, outputWidth, outputHeight);

        Matrix matrix = new Matrix();
        matrix.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);

        Bitmap outputBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);

        canvas.concat(matrix);

        inputDrawable.draw(canvas);

        inputDrawable.setCallback(null);

        inputBitmap.recycle();

        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(outputFilename);
        } catch (FileNotFoundException fnfe) {
            // The scaled bitmap is recycled on this failure path as well.
            outputBitmap.recycle();
            return false;
        }

        // JPEG has no alpha channel, so the transparent bands left by CENTER fitting lose their
        // transparency. The compress result is ignored, so true only reports that the stream
        // closed.
        outputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

        outputBitmap.recycle();

        try {
            outputStream.close();
            return true;
        } catch (IOException ioe) {
        }

        return false;
    }
}
