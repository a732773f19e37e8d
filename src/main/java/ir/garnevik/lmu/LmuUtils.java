/*
 * Converts LmuVector descriptors into a MultiInstanceObject of SiftFeatureVector, labelled with
 * the class id as a string.
 */
package ir.garnevik.lmu;

import dm.data.MIObjects.MultiInstanceObject;

import ir.lorronia.SiftFeatureVector;

import java.util.List;
import java.util.Vector;

public class LmuUtils
{
	public static MultiInstanceObject<SiftFeatureVector> toMultiInstance(String key, int classId, List<LmuVector> list) {

		Vector<SiftFeatureVector> data = new Vector<SiftFeatureVector>(list.size());
		for (LmuVector lmu : list)
		{
			// Copies exactly 128 values; a shorter value array throws
			// ArrayIndexOutOfBoundsException.
			double[] dataArr = new double[128];
			for (int i = 0; i < 128; i++) {
				dataArr[i] = lmu.getValues()[i];
			}
			
			data.add(new SiftFeatureVector(key, classId, lmu.getX(), lmu.getY(), lmu.getScale(), lmu.getRotation(), dataArr));
		}
			
		return new MultiInstanceObject<SiftFeatureVector>(data, Integer.toString(classId));	
	}
}
