/*
 * Times single-slice reads from two volume files, first a DICOMVolume and then an IMGVolume,
 * printing each volume's toString and then one labelled line per getSlice call. Each measurement
 * takes a fresh Date just before the call and hands it to Zeit.wieLange right after it, so each
 * printed figure covers that one read only. Both volumes get the same index sequence, which lets
 * their lines be compared one to one.
 */
package experiments.mt.io;

import dm.data.volume.DICOMVolume;
import dm.data.volume.DataVolume;
import dm.data.volume.IMGVolume;

import java.awt.Image;
import java.io.IOException;
import java.util.Date;

public class VolumeTest {

    public static void main(String[] args) throws IOException {
        DataVolume dv = new DICOMVolume("C:/TEMP/Thor_Abd.__B41f_1.0__WT_1.3.12.2.1107.5.1.4.54020.30000008052220013501500001481");
        System.out.println(dv.toString());
        Date now = new Date();
        Image img = dv.getSlice(10);
        System.out.println("10er index for DICOM = " + ir.beldelix.tools.Zeit.wieLange(now));
        
        now = new Date();
        img = dv.getSlice(100);
        System.out.println("100er index for DICOM = " + ir.beldelix.tools.Zeit.wieLange(now));
      
        now = new Date();
        // Slice 10 is requested again after slice 100, so its second figure can be set against the
        // first read of the same index.
        img = dv.getSlice(10);
        System.out.println("10er index for DICOM = " + ir.beldelix.tools.Zeit.wieLange(now));
        
        now = new Date();
        img = dv.getSlice(9);
        System.out.println("9er index for DICOM = " + ir.beldelix.tools.Zeit.wieLange(now));
        
        now = new Date();
        img = dv.getSlice(700);
        System.out.println("700er index for DICOM = " + ir.beldelix.tools.Zeit.wieLange(now));
        
        now = new Date();
        img = dv.getSlice(701);
        System.out.println("701er index for DICOM = " + ir.beldelix.tools.Zeit.wieLange(now));
               
        dv = new IMGVolume("C:/TEMP/MHT/new/Volume/23000AA0YI.0004566444.9.1.img");
        System.out.println(dv.toString());
        now = new Date();
        img = dv.getSlice(10);
        System.out.println("10er index for IMG = " + ir.beldelix.tools.Zeit.wieLange(now));
        
        now = new Date();
        img = dv.getSlice(100);
        System.out.println("100er index for IMG = " + ir.beldelix.tools.Zeit.wieLange(now));
      
        now = new Date();
        img = dv.getSlice(10);
        System.out.println("10er index for IMG = " + ir.beldelix.tools.Zeit.wieLange(now));
        
        now = new Date();
        img = dv.getSlice(9);
        System.out.println("9er index for IMG = " + ir.beldelix.tools.Zeit.wieLange(now));
        
        now = new Date();
        img = dv.getSlice(700);
        System.out.println("700er index for IMG = " + ir.beldelix.tools.Zeit.wieLange(now));
        
        now = new Date();
        img = dv.getSlice(701);
        System.out.println("701er index for IMG = " + ir.beldelix.tools.Zeit.wieLange(now));
        
        // Samples the IMG volume every 30 slices, at indices 0, 30, ..., 690, which is 24 reads.
        for(int i=0; i<700; i+=30) {
            now = new Date();
            img = dv.getSlice(i);
            System.out.println(i + "er index for IMG = " + ir.beldelix.tools.Zeit.wieLange(now));
        }
        
        // Treats the third entry of getDimension() as the number of slices, so size-1 addresses
        // the last slice; with 512 slices that is index 511.
        int size = dv.getDimension()[2];
        now = new Date();
        img = dv.getSlice(size-1);
        System.out.println((size-1) + "er index for IMG = " + ir.beldelix.tools.Zeit.wieLange(now));
    }
}
