/*
 * Converts image data for the face pipeline: Bitmap to packed RGBA bytes, NV21 camera bytes to
 * ARGB, and CameraX RGBA_8888 frames to Bitmaps. Every path that yields a Bitmap ends in turn,
 * which applies rotation and optional mirroring through one Matrix and returns its input unchanged
 * when there is neither. readFrame copies plane 0 into a packed byte array that BitmapUtils turns
 * back into a Bitmap.
 */
package com.ai.face.base.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import androidx.camera.core.ImageProxy;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 图像数据转换：Bitmap / NV21 / ImageProxy
 */
public final class DataConvertUtils {

    private DataConvertUtils() {
    }

    // Bitmap 转 RGBA 字节，与 BitmapUtils.createBitmapFromBytes 相反
    public static byte[] bitmapToBytes(Bitmap bitmap, int width, int height) {
        // Reads the top-left width by height area, so both must fit inside the bitmap or getPixels
        // throws.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] bytes = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Pixels are ARGB ints, and each byte cast keeps the low 8 bits of its shift; for
            // example, 0x80FF0000 becomes FF 00 00 80 in R, G, B, A order.
            bytes[i * 4] = (byte) (p >> 16);
            bytes[i * 4 + 1] = (byte) (p >> 8);
            bytes[i * 4 + 2] = (byte) p;
            bytes[i * 4 + 3] = (byte) (p >>> 24);
        }
        return bytes;
    }

    // NV21 (BT.601) 转 ARGB，再顺时针旋转 rotationDegrees
    public static Bitmap nv21ToBitmap(byte[] nv21, int width, int height, int rotationDegrees) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Chroma starts after the width*height luma bytes, with one interleaved row per two
            // image rows; for example, width 4 and height 2 give uvRow 8 for both y 0 and y 1.
            int uvRow = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int lum = nv21[y * width + x] & 0xFF;
                // Clearing the low bit makes each V,U pair serve two neighbouring pixels, and NV21
                // stores V first.
                int v = (nv21[uvRow + (x & ~1)] & 0xFF) - 128;
                int u = (nv21[uvRow + (x & ~1) + 1] & 0xFF) - 128;
                // Example: luma 100 with v 20 gives red 100 + 28.04, rounded to 128; sums outside
                // 0..255 are clamped.
                int r = clamp(Math.round(lum + 1.402f * v));
                int g = clamp(Math.round(lum - 0.344f * u - 0.714f * v));
                int b = clamp(Math.round(lum + 1.772f * u));
                pixels[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return turn(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), rotationDegrees, false);
    }

    // RGBA_8888 帧按 imageInfo 的角度旋转后画进 bitmap（bitmap 已是旋转后的尺寸）
    public static void copyImageProxy(ImageProxy imageProxy, Bitmap bitmap) {
        Bitmap frame = turn(readFrame(imageProxy), imageProxy.getImageInfo().getRotationDegrees(), false);
        new Canvas(bitmap).drawBitmap(frame, 0, 0, null);
    }

    public static Bitmap imageProxy2Bitmap(ImageProxy imageProxy, int rotationDegrees, boolean flipped) {
        return turn(readFrame(imageProxy), rotationDegrees, flipped);
    }

    // 读平面 0（像素步长 4，按行步长逐行读）
    private static Bitmap readFrame(ImageProxy imageProxy) {
        int width = imageProxy.getWidth();
        int height = imageProxy.getHeight();
        ImageProxy.PlaneProxy plane = imageProxy.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        // The output has no row padding, while the plane's rowStride may exceed width*4, so rows
        // are copied one at a time.
        byte[] bytes = new byte[width * height * 4];
        for (int y = 0; y < height; y++) {
            ((Buffer) buffer).position(y * plane.getRowStride());
            buffer.get(bytes, y * width * 4, width * 4);
        }
        return BitmapUtils.BitmapOps.createBitmapFromBytes(width, height, bytes);
    }

    // 顺时针旋转，flipped 时再左右镜像
    private static Bitmap turn(Bitmap bitmap, int degrees, boolean flipped) {
        if (degrees == 0 && !flipped) return bitmap;
        Matrix matrix = new Matrix();
        // Rotation is about the origin, and createBitmap with a matrix translates the result back
        // into view, so 90 or 270 degrees swap width and height.
        matrix.postRotate(degrees);
        if (flipped) matrix.postScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
