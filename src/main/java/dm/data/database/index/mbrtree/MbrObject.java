package dm.data.database.index.mbrtree;

import java.io.Serializable;

/**
 * The interface for objects stored in R-Tree structure.
 *
 */
public interface MbrObject extends Serializable {

    /**
     * Returns the spatial bounding box of this data object.
     */
    MBR getMBR();

}
