package ir.beldelix;

import java.io.File;
import java.util.Date;

/**
 * Diagnostic information about files, e.g. for error messages when a file (a
 * DICOM image, a directory, an ARFF file, ...) could not be opened or written.
 */
public class FileInfo {

    /**
     * Collects information about a file or directory: its absolute path,
     * whether it exists, its type, access rights, size and modification date, and
     * the existence of its parent directory.
     * 
     * @param f
     *            the file to describe (may be <code>null</code>)
     * @return a multi line description of the file
     */
    public static String getInfo(File f) {
        if (f == null)
            return "file: null";

        StringBuilder sb = new StringBuilder();
        sb.append("file: ").append(f.getAbsolutePath());
        sb.append("\nexists: ").append(f.exists());
        if (f.exists()) {
            sb.append("\ntype: ").append(f.isDirectory() ? "directory" : f.isFile() ? "file" : "other");
            sb.append("\nhidden: ").append(f.isHidden());
            sb.append("\nreadable: ").append(f.canRead());
            sb.append("\nwritable: ").append(f.canWrite());
            if (f.isFile())
                sb.append("\nsize: ").append(f.length()).append(" bytes");
            else if (f.isDirectory()) {
                String[] children = f.list();
                sb.append("\nentries: ").append(children == null ? "unknown (not listable)" : String.valueOf(children.length));
            }
            sb.append("\nlast modified: ").append(new Date(f.lastModified()));
        }
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent != null) {
            sb.append("\nparent: ").append(parent.getAbsolutePath());
            sb.append("\nparent exists: ").append(parent.exists());
            if (parent.exists())
                sb.append("\nparent writable: ").append(parent.canWrite());
        }
        return sb.toString();
    }
}
