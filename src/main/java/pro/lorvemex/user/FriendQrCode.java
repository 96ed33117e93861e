/*
 * Converts between the public user ID and the QR payload, and draws and reads the QR image with
 * ZXing. The payload is the ID with a fixed URI prefix. parse accepts either the bare ID or the
 * prefixed form, and wire and encode rely on parse to reject anything that is not canonical.
 */
package pro.lorvemex.user;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FriendQrCode {
    private static final String PREFIX = "maoyugou://user/";
    private static final Pattern CONTENT = Pattern.compile(
            "(?:" + Pattern.quote(PREFIX) + ")?(MYG[0-9]{8})", Pattern.CASE_INSENSITIVE);

    private FriendQrCode() {}

    /** Accepts a bare public ID or the namespaced wire form; returns the canonical ID or null. */
    static String parse(String raw) {
        // Over-long input is refused before the regex runs.
        if (raw == null || raw.length() > 64) return null;
        Matcher matcher = CONTENT.matcher(raw);
        return matcher.matches() ? matcher.group(1).toUpperCase(Locale.ROOT) : null;
    }

    static String wire(String publicId) {
        // Only the uppercase canonical ID passes, because parse would return a different string
        // for lowercase input.
        if (publicId == null || publicId.length() != 11 || !publicId.equals(parse(publicId))) {
            throw new IllegalArgumentException("invalid public ID");
        }
        return PREFIX + publicId;
    }

    static BitMatrix encode(String publicId, int edge) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // A four-module quiet zone and error correction level M are used. The same edge is passed
        // as both width and height, so the matrix is square.
        hints.put(EncodeHintType.MARGIN, 4);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        return new QRCodeWriter().encode(wire(publicId), BarcodeFormat.QR_CODE, edge, edge, hints);
    }

    /** Tries the frame as it is first, then its inverted luminance. */
    static String read(LuminanceSource samples) {
        QRCodeReader reader = new QRCodeReader();
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                // The second pass inverts the luminance so that light-on-dark codes can still be
                // found.
                LuminanceSource source = attempt == 0 ? samples : samples.invert();
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                return reader.decode(bitmap).getText();
            } catch (ReaderException ignored) {
            } finally {
                // Resets the reader between attempts so that the second pass starts fresh.
                reader.reset();
            }
        }
        // Both attempts failed to decode.
        return null;
    }
}
