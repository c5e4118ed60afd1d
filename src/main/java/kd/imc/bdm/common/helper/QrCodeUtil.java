/*
 * Renders the scan-to-invoice URL as a QR code PNG of SIZE by SIZE and returns it Base64 encoded.
 */
package kd.imc.bdm.common.helper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 开票二维码
 */
public class QrCodeUtil {

    private static final int SIZE = 300;

    /**
     * 扫码开票地址(baseUrl/scan?type=&orgId=)的二维码，PNG 图片的 Base64(不含 data: 前缀)
     */
    public static String generateCodeAsBase64Str(String baseUrl, String type, String orgId) throws WriterException, IOException {
        // The URL is built by plain concatenation; type and orgId are inserted as given.
        String content = baseUrl + "/scan?type=" + type + "&orgId=" + orgId;
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // UTF-8 lets non-ASCII content encode; a margin of 1 keeps a quiet zone of one module.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
        // The image takes the matrix's actual width and height rather than SIZE.
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                // Set modules become black pixels and the rest white, with no alpha channel.
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        // Only the raw Base64 is returned; callers add a data:image/png prefix where needed.
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
