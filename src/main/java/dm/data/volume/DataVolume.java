package dm.data.volume;

import dm.data.DataObject;

import java.awt.Image;
import java.io.Serializable;
import java.util.NoSuchElementException;

public interface DataVolume extends DataObject, Serializable {
    /**
     * Returns a slice. This Method should always return the same image. However, it can load lazily, so the time needed to return the slice may vary.
     * 
     * @param slice
     * @return
     * @throws NoSuchElementException
     */
	public abstract Image getSlice(int slice) throws NoSuchElementException;

	/**
	 * The dimension of the data volume.
	 * 
	 * @return
	 */
	public abstract int[] getDimension();

	/**
	 * The spacing between the grids (pixels).
	 * 
	 * @return
	 */
	public abstract double[] getSpacing();

	/**
	 * where the first pixel will be, relative to the origin (0,0,0) in world coordinates.
	 * 
	 * @return
	 */
	public abstract double[] getOffset();

	public abstract String getFilename();

	/**
	 * An individual voxel.
	 * 
	 * @param xyz
	 *            an integer triple.
	 * @return the density value of this voxel.
	 */
	public abstract short getVoxel(int[] xyz);

	/**
	 * Returns the voxels for this volume. The first coordinate is the slice number, so the return array contains the slices, not
	 * the pixels in the slice.
	 * 
	 * @return the density values.
	 */
	public abstract short[][] getVoxels();

	public void gc();
}
