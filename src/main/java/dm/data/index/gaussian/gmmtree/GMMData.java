/*
 * Gives access to the mixture that an indexed data object carries.
 */
package dm.data.index.gaussian.gmmtree;

public interface GMMData {
    GMM getGMM();
}
