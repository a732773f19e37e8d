/*
 * Prints the first 100 little-endian shorts of a raw file with their two bytes and bit patterns.
 * If the file ends first, it checks whether one more byte can still be read. It then casts null to
 * short[].
 */
package experiments.mt.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ReadCDump {
    public static void main(String[] args) throws IOException, ClassNotFoundException {
        String filename = "C:/TEMP/MHT/new/Volume/23000AA0YI.0004566444.9.1.img";
        BufferedInputStream is = 
            new BufferedInputStream(
                new FileInputStream(
                        new File(filename)));
        // dis wraps the same buffered stream, so it continues from wherever readShort stopped.
        DataInputStream dis = new DataInputStream(is);
        int stop = 100;
        int now=0;
        try {
            for (;;) {
                short s = MadeIt.readShort(is);
                // (byte)s gives the low byte; s>>8 keeps the sign, so the high byte shows as
                // negative whenever the value is.
                System.out.println("short value: "+s+" (byte1: "+(byte)s+", byt2: "+(s>>8)+", str: "+Long.toBinaryString(new Long(s))+");  " +
                        "(byte1: "+(byte)(s>>0)+", byte2: "+(byte)(s>>8)+", str: "+Long.toBinaryString(new Long(s))+")");
                
                
                if (++now== stop) {
                    break;
                }
                
            }
        } catch (EOFException e) {
            try {
                dis.readByte();
                System.out.println("MANAGED TO READ ANOTHER BYTE");
            } catch (EOFException e2) {
            }
            
        }
        System.out.println("read in "+now+" shorts");
        Object obj = null;
        // A null reference casts to any array type without an exception, so this always reaches
        // the next line.
        short [] res = (short[])obj;
       
        System.out.println("cast successful");
    }
    

}
