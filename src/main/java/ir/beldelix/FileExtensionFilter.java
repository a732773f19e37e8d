package ir.beldelix;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

public class FileExtensionFilter extends FileFilter implements FilenameFilter {

    private final String suffix[];

    /**
     * @param extension an extension starting with dot, i.e. ".jpg". extensions without
     *                  leading dots are allowed, i.e. "jpg" as well, but not advised.
     */
    public FileExtensionFilter(String... extension) {
        if (extension == null) {
            throw new NullPointerException("extension must not be null");
        }
        this.suffix = extension;
        for (int i = 0; i < suffix.length; i++)
            suffix[i] = suffix[i].toLowerCase();
    }

    public boolean accept(File dir, String fname) {
        String name = fname.toLowerCase();
        for (String suff : suffix)
            if (name.endsWith(suff))
                return true;
        return false;
    }

    public boolean accept(File f) {
        return this.accept(f.getParentFile(), f.getName());
    }

    @Override
    public String getDescription() {
        return ArrayUtils.join(suffix, ", ");
    }
}
