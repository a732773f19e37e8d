/*
 * Builds DICOM files in memory and writes them in one go. element encodes one tag with its VR and
 * length; the meta group 0002 is collected first so that its byte count can be written as the
 * group length element ahead of it. The file is then a 128-byte zero preamble, "DICM", the group
 * length, the meta group and the data set. writePatients uses write to lay out patient folders of
 * slices, each with a map.txt of relative positions.
 */
package experiments.fg.dicom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Test support: writes a minimal DICOM file (explicit VR little endian, one
 * 16 bit monochrome frame) that ImageJ's DICOM reader opens.
 */
public class TinyDicom {

    /**
     * @param pixels row-major gray values (0..4095), w*h of them
     * @param position image position (patient) x, y, z in mm
     */
    public static void write(File f, int w, int h, int[] pixels, double[] position) throws IOException {
        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        element(meta, 0x0002, 0x0001, "OB", new byte[]{0, 1});
        element(meta, 0x0002, 0x0002, "UI", text("1.2.840.10008.5.1.4.1.1.2", '\0'));
        // The instance UID is derived from the file name's hash, so files with different names
        // usually get different UIDs.
        element(meta, 0x0002, 0x0003, "UI", text("1.2.3.4." + Math.abs(f.getName().hashCode()), '\0'));
        element(meta, 0x0002, 0x0010, "UI", text("1.2.840.10008.1.2.1", '\0'));

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        element(data, 0x0008, 0x0060, "CS", text("CT", ' '));
        element(data, 0x0018, 0x0015, "CS", text("CHEST", ' '));
        // DS multi-values are separated by backslashes; the slice location below repeats z.
        element(data, 0x0020, 0x0032, "DS", text(position[0] + "\\" + position[1] + "\\" + position[2], ' '));
        element(data, 0x0020, 0x1041, "DS", text(Double.toString(position[2]), ' '));
        element(data, 0x0028, 0x0002, "US", us(1));
        element(data, 0x0028, 0x0004, "CS", text("MONOCHROME2", ' '));
        element(data, 0x0028, 0x0010, "US", us(h));
        element(data, 0x0028, 0x0011, "US", us(w));
        element(data, 0x0028, 0x0030, "DS", text("1\\1", ' '));
        // 16 bits allocated, 12 stored, high bit 11 and unsigned values, matching the 0..4095
        // range of the pixel values.
        element(data, 0x0028, 0x0100, "US", us(16));
        element(data, 0x0028, 0x0101, "US", us(12));
        element(data, 0x0028, 0x0102, "US", us(11));
        element(data, 0x0028, 0x0103, "US", us(0));
        byte[] px = new byte[w * h * 2];
        for (int i = 0; i < w * h; i++) {
            // Each value is stored little endian, low byte first.
            px[2 * i] = (byte) pixels[i];
            px[2 * i + 1] = (byte) (pixels[i] >> 8);
        }
        element(data, 0x7FE0, 0x0010, "OW", px);

        // getAbsoluteFile makes sure a parent exists even for a relative path without a folder.
        f.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(new byte[128]);
            out.write("DICM".getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream groupLength = new ByteArrayOutputStream();
            // The group length counts only the meta group's bytes, not this element itself.
            element(groupLength, 0x0002, 0x0000, "UL", ul(meta.size()));
            groupLength.writeTo(out);
            meta.writeTo(out);
            data.writeTo(out);
        }
    }

    /**
     * writes patients patient0.. with slices slice0.dcm.. (size x size, a bright
     * disc whose place depends on the slice) and their map.txt (slice name =
     * relative position in [0,1]).
     */
    public static void writePatients(File base, int patients, int slices, int size) throws IOException {
        for (int p = 0; p < patients; p++) {
            File dir = new File(base, "patient" + p);
            StringBuilder map = new StringBuilder();
            for (int s = 0; s < slices; s++) {
                int[] px = new int[size * size];
                // The disc moves right with the slice: for size 24 and 3 slices, cx is 6, 10 and
                // 14, and cy is 8 plus 0 to 2 depending on the patient.
                int cx = size / 4 + s * size / (2 * slices), cy = size / 3 + p % 3;
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        // size * size / 25 uses integer division: for size 24 the squared radius
                        // stays below 23.
                        boolean disc = (x - cx) * (x - cx) + (y - cy) * (y - cy) < size * size / 25;
                        px[y * size + x] = disc ? 3000 : 400 + 40 * x + 7 * p;
                    }
                }
                // Slice 1 of 3 gets rel 0.5 and thus z = -750.
                double rel = (s + 0.5) / slices;
                write(new File(dir, "slice" + s + ".dcm"), size, size, px, new double[]{-size / 2.0, -100, -1500 * rel});
                map.append("slice" + s + ".dcm=" + rel + "\n");
            }
            java.nio.file.Files.write(new File(dir, "map.txt").toPath(), map.toString().getBytes(StandardCharsets.US_ASCII));
        }
    }

    private static void element(ByteArrayOutputStream out, int group, int elem, String vr, byte[] value) {
        short16(out, group);
        short16(out, elem);
        out.write(vr.charAt(0));
        out.write(vr.charAt(1));
        // The long VRs take two zero bytes and a 4-byte length; among the VRs used here only OB
        // and OW match.
        if ("OB OW OF SQ UT UN".contains(vr)) {
            short16(out, 0);
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so these four calls
            // write the length little endian.
            out.write(value.length);
            out.write(value.length >> 8);
            out.write(value.length >> 16);
            out.write(value.length >> 24);
        } else {
            short16(out, value.length);
        }
        out.write(value, 0, value.length);
    }

    private static void short16(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    private static byte[] us(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    private static byte[] ul(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static byte[] text(String s, char pad) {
        // DICOM values need an even length, so an odd string gets one pad character: NUL for UIDs,
        // a space for text.
        if (s.length() % 2 == 1) {
            s += pad;
        }
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
