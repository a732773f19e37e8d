/*
 * Opens a DICOM image through ImageJ's DICOM reader and parses the text header from the "Info"
 * property into (tag, name, value) triples. Tag lookups reparse the header on every call. The
 * patient position is built from tag 0020,0032.
 */
package ir.beldelix;

import dm.util.Triple;

import ij.plugin.DICOM;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;

public class DICOM2 extends DICOM {

    public DICOM2(File f) throws IOException {
        open(f.getAbsolutePath());
        // A width of zero after open signals that no image was loaded.
        if (getWidth() == 0)
            throw new IOException("error opening file " + FileInfo.getInfo(f));

        getProcessor().resetMinAndMax();
    }

    public List<Triple<String, String, String>> getDicomProperties() {
        String all = getProperties().getProperty("Info");
        String lines[] = all.split("\n");
        List<Triple<String, String, String>> l = new ArrayList<Triple<String, String, String>>(lines.length);

        for (String line : lines)
            if (line.matches("^[0-9A-Fa-f]+,[0-9A-Fa-f]+  .+")) {
                // Assumes four-digit groups: the tag "0020,0032" takes nine characters and two
                // spaces follow, so the text starts at index 11.
                String tag = line.substring(0, 9);
                // The limit of 2 keeps any later ": " inside the value.
                String data[] = line.substring(11).split(": ", 2);

                Triple t = null;
                if (data.length == 0)
                    t = new Triple<String, String, String>(tag, "", "");
                else if (data.length == 1)
                    t = new Triple<String, String, String>(tag, data[0], "");
                else if (data.length == 2)
                    t = new Triple<String, String, String>(tag, data[0], data[1]);

                l.add(t);
            }
        return l;
    }

    public String getDicomValueByTag(String tag) {
        if (!tag.matches("[0-9A-Fa-f]+,[0-9A-Fa-f]+"))
            throw new IllegalArgumentException("wrong format. must be \\d+,\\d+");

        // Matching is exact and case-sensitive, so "20,32" never matches.
        for (Triple<String, String, String> t : getDicomProperties())
            if (t.o1.equals(tag))
                return t.o3;
        return null;
    }

    public Point3d getPatientPosition() {
        String value = getDicomValueByTag("0020,0032");
        if (value == null)
            return null;
        String s = value.trim();
        String parts[] = s.split("\\\\");
        // split is defined with regular expressions, so the backslash is escaped twice
        if (parts.length == 3)
            return new Point3d(new Double(parts[0]), new Double(parts[1]), new Double(parts[2]));
        // A value without exactly three backslash-separated parts gives null; a part that is not a
        // number throws NumberFormatException.
        return null;
    }

}
