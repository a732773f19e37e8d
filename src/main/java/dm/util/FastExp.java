/*
 * Approximates exp on [-1000, 1000] by indexing a table of one million Math.exp values, loaded on
 * the first exp call from ./expTable.dat or, if that file is absent, computed and written there.
 * The interval is split into five 400-wide ranges sampled at different densities, finest around
 * zero. The static block fixes each range's step and start index, which valueToIndex and
 * createNewTable must both follow. Lookups truncate to the grid point at or below the argument and
 * clamp outside the interval.
 */
package dm.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FastExp {
  private static final int NUM_ELEMENTS = 1000000;

  private static final int MAX = 1000;

  private static final int MIN = -1000;

  private static final int STEP = 200000;

  // width of the value interval covered by each range
  private static final double STEP_VAL = 400;

  // first table index of each following range
  private static int[] POS = new int[4];

  // preprocessed step widths per range
  private static double[] STEPS = new double[5];

  private static double[] table;

  static {
    // Range sizes in entries are x, 10x, 100x, 10x and the rest: 8196, 81960, 819600, 81960 and
    // 8284, so POS holds 8196, 90156, 909756 and 991716.
    int x = 8196;
    STEPS[0] = STEP_VAL / x;
    POS[0] = x;
    STEPS[1] = STEP_VAL / (10 * x);
    POS[1] = (11 * x);
    STEPS[2] = STEP_VAL / (100 * x);
    POS[2] = (111 * x);
    STEPS[3] = STEP_VAL / (10 * x);
    POS[3] = (121 * x);
    STEPS[4] = STEP_VAL / (NUM_ELEMENTS - (121 * x));
    table = null;
  }

  public static double exp(final double d) {
    if (table == null)
      readTable();
    int index = valueToIndex(d);
    if (index < 0 || index >= table.length)
      throw new IllegalStateException();
    return table[index];
  }

  private static int valueToIndex(double d) {
    if (d <= MIN) {
      return 0;
    }

    if (d >= MAX) {
      return NUM_ELEMENTS - 1;
    }
    double temp = d - MIN;
    int range = (int) (temp / STEP_VAL);
    // Example d = 0: temp 1000, range 2, offset 200 / (400/819600) = 409800, index 90156 + 409800
    // = 499956.
    int offset = (int) ((temp - (range * STEP_VAL)) / STEPS[range]);
    return ((range == 0) ? 0 : POS[range - 1]) + offset;
  }

  private static void readTable() {
    String fileName = "./expTable.dat";
    File f = new File(fileName);
    if (!f.exists()) {
      createNewTable();
      writeTable(fileName);
    }
    else {
      try {
        BufferedReader r = new BufferedReader(new FileReader(fileName));
        int i = 0;
        table = new double[NUM_ELEMENTS];
        String s;
        while ((s = r.readLine()) != null) {
          table[i] = Double.parseDouble(s);
          i++;
        }

        r.close();
      }
      catch (FileNotFoundException e) {
        e.printStackTrace();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private static void writeTable(String fileName) {
    try {
      BufferedWriter w = new BufferedWriter(new FileWriter(fileName));
      for (int i = 0; i < NUM_ELEMENTS; i++) {
        w.write(String.valueOf(table[i]));
        w.newLine();
      }
      w.flush();
      w.close();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static void createNewTable() {
    double val = MIN;
    int j = 0;
    table = new double[NUM_ELEMENTS];
    table[0] = Math.exp(val);
    for (int i = 1; i < table.length; i++) {
      // Switching step after index POS[j] makes table[POS[j]] hold the start of the next range,
      // e.g. -600 at 8196, matching what valueToIndex returns there.
      if (j < POS.length && i == POS[j] + 1)
        j++;
      val += STEPS[j];
      table[i] = Math.exp(val);
    }
  }

  public static void main(String[] args) {
    new FastExp();

    double[] x = { 1 };
    double[] coeff = { -3, 3 };

    for (int i = 0; i < 1000; i++) {
      double temp = Math.random() * 2 * 2000;
      double v1 = exp(temp);
      double v2 = Math.exp(temp);

      if (Math.abs(v1 - v2) / v1 > 0.05) {
        System.err.println("V1 = " + v1 + "; V2 = " + v2);
      }
    }
  }
}
