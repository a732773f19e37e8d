package ir.brarezo.medico.util;

import dm.data.MIObjects.MIArffReader;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * This file contains some utilities, which automatically extract some things from a .arff file, like the number of
 * attributes and so on.
 */

public class ArffFileTreatment
  {
  /**
   * Extracts the number of attributes in an .arff-file.
   *
   * @param arffFile the targeted .arff file
   * @return the number of attributes
   * @throws IOException if the file cannot be read
   */

  public static int getNumberOfAttributes(String arffFile) throws IOException
    {
    int n = 0;


    BufferedReader in = new BufferedReader(new FileReader(arffFile));
    String str;
    while ((str = in.readLine()) != null)
      {
      if (str.startsWith("@attribute") || str.startsWith("@Attribute") || str.startsWith("@ATTRIBUTE"))
        {
        n++;
        }
      if (str.equals("@data"))
        {
        // Now we're at the data section. We have to reckon which separator is used by counting the items per line.
        str = in.readLine();
        while (str.length() == 0)
          {
          // It could be possible that some lines are empty. So we skip them.
          str = in.readLine();
          }
        if (str.split(",").length == n)
          {
          // They used a comma separator
          MIArffReader.ARFF_FEATURE_SEP = ",";
          }
        else if (str.split(" ").length == n)
          {
          // obviously a whitespace separator
          MIArffReader.ARFF_FEATURE_SEP = " ";
          }
        }
      }

    return n;
    }

  /**
   * Extracts the number of features in an .arff-file.
   *
   * @param arffFile the targeted .arff file
   * @param hasClassLabel if not null, its first element is set to true when a class attribute is found
   * @return the number of features
   * @throws IOException if the file cannot be read
   */

  public static int getNumberOfFeatures(String arffFile, final boolean[] hasClassLabel) throws IOException
    {
    int n = 0;
    int numFeatures = 0;


    BufferedReader in = new BufferedReader(new FileReader(arffFile));
    String str;
    boolean hasIdAttr = false;


    System.out.println("Starting");
    outer:
    while ((str = in.readLine()) != null)
      {

      if (str.startsWith("@attribute") ||
          str.startsWith("@Attribute") ||
          str.startsWith("@ATTRIBUTE"))
        {
        // Found an attribute

        // Get attribute name
        String attrName = str.split("\\s")[1];

        if(attrName.equalsIgnoreCase("ID"))
          {
          hasIdAttr = true;
          }
        else if(attrName.equalsIgnoreCase("class"))
          {
          if(hasClassLabel != null)
            hasClassLabel[0] = true;
          }
        else
          {
          // this is just a regular feature
          numFeatures++;
          }

        n++;
        continue;
        }
      else if (str.startsWith("@data") ||
               str.startsWith("@Data") ||
               str.startsWith("@DATA"))
        {
        // We found the data section. We have to reckon which separator is used by counting the items per line.
        str = in.readLine();
        while (str.length() == 0)
          {
          // It could be possible that some lines are empty. So we skip them.
          str = in.readLine();
          }
        if (str.split(",").length == n)
          {
          // They used a comma separator
          MIArffReader.ARFF_FEATURE_SEP = ",";
          }
        else if (str.split(" ").length == n)
          {
          // obviously a whitespace separator
          MIArffReader.ARFF_FEATURE_SEP = " ";
          }

        System.out.println("separator: " + MIArffReader.ARFF_FEATURE_SEP + "for: a=" + numFeatures + ", n=" + n + ", and: " + str.split(",").length);

        break outer;
        }
      }

    if(!hasIdAttr)
      {
      // this means that there was no attribute named
      // ID, so it is known that the zeroth feature
      // is also the zeroth row in the matrix
      MIArffReader.ARFF_FEATURE_OFFSET = 0;
      }

    return numFeatures;
    }

  public static void main(String[] args)
    {
    }


  }
