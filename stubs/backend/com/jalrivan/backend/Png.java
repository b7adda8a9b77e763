// Stands in for the user pictures that the real backend takes from the sign-in services' profiles:
// it draws a small PNG avatar (a disc on a background, colours from the social id) so the app's
// avatar URLs load. Written by hand (zlib + CRC32) so that no AWT is needed.
package com.jalrivan.backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Png {
    private Png() {}

    static byte[] avatar(String seed, int size) {
        int h = seed.hashCode();
        int bg = 0x404040 | (h & 0x7f7f7f);
        int fg = 0xffffff & ~((h >>> 3) & 0x3f3f3f);
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                double c = (size - 1) / 2.0, r = size * 0.32;
                for (int y = 0; y < size; y++) {
                    z.write(0); // filter: none
                    for (int x = 0; x < size; x++) {
                        double dx = x - c, dy = y - c * 0.85;
                        int p = dx * dx + dy * dy <= r * r ? fg : bg;
                        z.write(p >> 16 & 0xff);
                        z.write(p >> 8 & 0xff);
                        z.write(p & 0xff);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream i = new DataOutputStream(ihdr);
            i.writeInt(size);
            i.writeInt(size);
            i.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB
            chunk(d, "IHDR", ihdr.toByteArray());
            chunk(d, "IDAT", raw.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("US-ASCII");
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
