/*
 * Stand-in for the native library barhopper_v3 behind ML Kit's bundled barcode scanner
 * (com.google.android.libraries.barhopper.BarhopperV3), whose Android build can't load on the JVM:
 * a Robolectric shadow, registered in robolectric.properties, whose native methods decode the frame
 * with ZXing and answer in the library's response format (protocol buffers).
 */
package barhopper;

import android.graphics.Bitmap;

import com.google.android.libraries.barhopper.BarhopperV3;
import com.google.android.libraries.barhopper.RecognitionOptions;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Each create method returns a fixed 1 as the handle, and the recognize methods ignore it.
 * closeNative frees nothing. Every recognize path ends in one ZXing decode and passes none of the
 * RecognitionOptions on, so the formats requested never narrow the search.
 */
@Implements(value = BarhopperV3.class, isInAndroidSdk = false)
public class ShadowBarhopperV3 {
    /** The library's value type that ML Kit reads as unknown: the raw value stands alone. */
    private static final int TYPE_UNKNOWN = 0;

    @Implementation
    protected long createNative() {
        return 1;
    }

    @Implementation
    protected long createNativeWithClientOptions(byte[] options) {
        return 1;
    }

    @Implementation
    protected void closeNative(long pointer) {
    }

    @Implementation
    protected byte[] recognizeBitmapNative(long pointer, Bitmap bitmap, RecognitionOptions options) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return recognize(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels));
    }

    @Implementation
    protected byte[] recognizeNative(long pointer, int width, int height, byte[] luminance, RecognitionOptions options) {
        return recognizeStridedNative(pointer, width, height, width, luminance, options);
    }

    @Implementation
    protected byte[] recognizeBufferNative(long pointer, int width, int height, ByteBuffer luminance, RecognitionOptions options) {
        return recognizeStridedBufferNative(pointer, width, height, width, luminance, options);
    }

    @Implementation
    protected byte[] recognizeStridedBufferNative(long pointer, int width, int height, int stride, ByteBuffer luminance, RecognitionOptions options) {
        byte[] bytes = new byte[luminance.remaining()];
        luminance.duplicate().get(bytes);
        return recognizeStridedNative(pointer, width, height, stride, bytes, options);
    }

    @Implementation
    protected byte[] recognizeStridedNative(long pointer, int width, int height, int stride, byte[] luminance, RecognitionOptions options) {
        return recognize(new PlanarYUVLuminanceSource(luminance, stride, height, 0, 0, width, height, false));
    }

    /** A response with the code found, or none: field 1 holds each barcode, field 2 the status. */
    private static byte[] recognize(LuminanceSource source) {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        varintField(response, 2, 0);
        try {
            // MultiFormatReader.decode returns at most one code, so a frame holding several
            // barcodes gives one entry here, while ML Kit's scanner can report several barcodes
            // for one frame.
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            byte[] text = result.getText().getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream barcode = new ByteArrayOutputStream();
            varintField(barcode, 1, format(result.getBarcodeFormat()));
            bytesField(barcode, 2, text);
            bytesField(barcode, 3, text);
            varintField(barcode, 4, TYPE_UNKNOWN);
            bytesField(response, 1, barcode.toByteArray());
        } catch (NotFoundException e) {
            // no code in this frame: an empty response
        }
        return response.toByteArray();
    }

    /** The library's format numbers, in the order of ML Kit's format bits (QR code 9 for 256). */
    private static int format(BarcodeFormat format) {
        switch (format) {
            case CODE_128: return 1;
            case CODE_39: return 2;
            case CODE_93: return 3;
            case CODABAR: return 4;
            case DATA_MATRIX: return 5;
            case EAN_13: return 6;
            case EAN_8: return 7;
            case ITF: return 8;
            case QR_CODE: return 9;
            case UPC_A: return 10;
            case UPC_E: return 11;
            case PDF_417: return 12;
            case AZTEC: return 13;
            default: return 0;
        }
    }

    private static void varintField(ByteArrayOutputStream out, int field, int value) {
        varint(out, field << 3);
        varint(out, value);
    }

    private static void bytesField(ByteArrayOutputStream out, int field, byte[] value) {
        varint(out, (field << 3) | 2);
        varint(out, value.length);
        out.write(value, 0, value.length);
    }

    private static void varint(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7f) != 0) {
            out.write((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }
}
