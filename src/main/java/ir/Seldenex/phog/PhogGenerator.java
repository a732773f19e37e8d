package ir.Seldenex.phog;

import ij.ImagePlus;
import ij.plugin.filter.GaussianBlur;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import java.awt.image.BufferedImage;

/**
 * this class reads in the global parameter of the Canny algorithm, the HOG bins and the levels and basically all needed
 * constants for performing the PHOG image analyis
 */
public class PhogGenerator {
    /** the bluring factor for HOG */
    private double blurFactor = 1.0;
    
    /** the image to work with */
    private ImageProcessor grayImage;
    
    /** the levels and the bins */
    private int levels, bins;
    
    /** the id of this representation */
    private String id;
    
    float[][] derivationX;
    float[][] derivationY;
    int[][] interestingPoints;
    
    /**
     * creates the generator for the given buffered image
     */
    public PhogGenerator(String id, BufferedImage grayImage, int levels, int bins) {        
        this(id, new ColorProcessor(grayImage), levels, bins);
    }

    /**
     *
     * @param levels the number of levels in the multiresolution pyramide dhistogram
     * @param bins the number of binsd for the PHOG histogram
     */
    public PhogGenerator(String id, ImageProcessor grayImage, int levels, int bins) {
        setProcessor(grayImage);
        grayImage = this.grayImage;
        
        // gaussian blur the image
        GaussianBlur gb = new GaussianBlur();
        // Blurring happens before Sobel and Canny so both read the smoothed image; the field's
        // processor is changed in place.
        gb.blur(grayImage, blurFactor);
        
        this.levels = levels;
        this.bins = bins;
        this.id = id;
        
        // Row-major 3x3 kernel: top row 1 2 1, middle row zero, bottom row -1 -2 -1.
        int[] sobelMaskX = new int[9];
        sobelMaskX[0] = 1; sobelMaskX[1] = 2; sobelMaskX[2] = 1;
        sobelMaskX[6] = -1; sobelMaskX[7] = -2; sobelMaskX[8] = -1;

        int[] sobelMaskY = new int[9];
        sobelMaskY[0] = 1; sobelMaskY[2] = -1;
        sobelMaskY[3] = 2; sobelMaskY[5] = -2;
        sobelMaskY[6] = 1; sobelMaskY[8] = -1;
        
       
        // Duplicating keeps grayImage unconvolved for the Canny step below.
        ImageProcessor sobelX = grayImage.duplicate().convertToFloat();
        sobelX.convolve3x3(sobelMaskX);
        ImageProcessor sobelY = grayImage.duplicate().convertToFloat();
        sobelY.convolve3x3(sobelMaskY);
        
        CannyWrapper cw = new CannyWrapper();
        FloatProcessor cannyResult = (FloatProcessor) cw.extractEdges(grayImage, 1.0,true,10.0,20.0);
        
        // getFloatArray is indexed [x][y], which is why getHOG walks x over the first dimension.
        derivationX = sobelX.getFloatArray();
        derivationY = sobelY.getFloatArray();
        interestingPoints = cannyResult.getIntArray();
    }


    public MRPhog getMRPhog() {
        MRPhog mrphog = new MRPhog(id, levels, bins);
        // fills out the quad tree pyramide array
        setMRPhog(0, 0, grayImage.getWidth(), grayImage.getHeight(), mrphog.qtp, 1);
        // Normalization runs only after the whole tree is filled.
        mrphog.normalize();
        return mrphog;
    }

    /**
     * recursive call to fill out the tree pyramide
     */
    private void setMRPhog(int x, int y, int width, int height, QuadTreePyramid qtb, int currentLevel) {
        // Every node, leaves included, gets a histogram before the level check, so levels = 1
        // yields only the root.
        qtb.values = getHOG(x, y, width, height, true);
        if (currentLevel == levels) return;
        // TODO recursive call for the generation of the tree pyramid structure
        // this works only for dimension = 2
        int x2 = width/2, y2 = height/2;
        qtb.subValues = new QuadTreePyramid[4];
        qtb.subValues[0] = new QuadTreePyramid(currentLevel+1);
        qtb.subValues[1] = new QuadTreePyramid(currentLevel+1);
        qtb.subValues[2] = new QuadTreePyramid(currentLevel+1);
        qtb.subValues[3] = new QuadTreePyramid(currentLevel+1);
        // Quadrants use width/2 and height/2; with width 5, x2 = 2 and the children span columns 0
        // to 3.
        setMRPhog(x, y, x2, y2, qtb.subValues[0], currentLevel+1);
        setMRPhog(x + x2, y, x2, y2, qtb.subValues[1], currentLevel+1);
        setMRPhog(x, y + y2, x2, y2, qtb.subValues[2], currentLevel+1);
        setMRPhog(x + x2, y + y2, x2, y2, qtb.subValues[3], currentLevel+1);
    }

    /**
     * Compute the HOG for dimension limits specified
     * @param x_ - starting x_ for cell
     * @param y_ - starting y_ for cell
     * @param width - width of the cell
     * @param height - height of the cell
     * @param symetric - whether to do symetric computation
     * @return double[] hog - magnitude bins on HOG
     */
    public double[] getHOG(int x_, int y_, int width, int height,
                                         boolean symetric) {
        // actual width, height of this cell.
        // some errors may arrise where the subspace wanted exceeds the bounds of the original image.
        int bins = this.bins;
        double[] hog = new double[bins];
        // Bounds come from the arrays as well as the cell, so a cell reaching past the image is
        // clipped.
        for(int x = x_; x < derivationX.length && x < x_+width; x++) {
            for(int y = y_; y < derivationX[x].length && y < y_+height; y++) {
                // Only pixels marked as Canny edges add to the histogram.
                if(interestingPoints[x][y] != 0) {
                    // compute the angle, and its magnitude
                    if(derivationY[x][y] == 0) {
                        // angle means is third type
                        if(derivationX[x][y] > 0)
                            hog[hog.length - 1] += derivationX[x][y];
                        else if (derivationX[x][y] < 0)
                            hog[0] += Math.abs(derivationX[x][y]);
                        // else ignore (0 case)
                    } else {
                        double derX = derivationX[x][y];
                        double derY = derivationY[x][y];
                        // derY is non-zero on this branch, so the ratio is finite; atan of the
                        // ratio gives opposite gradient directions the same angle.
                        double gradient = Math.atan(derX / derY);
                        double length = Math.sqrt(derX * derX + derY * derY);
                        // atan gives (-PI/2, PI/2); shifting by PI/2 and dividing by PI/bins maps
                        // it to a bin, e.g. bins=8 and gradient 0 give (PI/2)/(PI/8) = 4.
                        int bin = (int)Math.floor((gradient + Math.PI/2) / (Math.PI/bins));
                        hog[bin] += length;
                    }
                }
            }
        }
        return hog;
    }

    public void setProcessor(ImageProcessor grayInputImage) {
        ImagePlus plus = new ImagePlus("tmp", grayInputImage);
        if(plus.getType() == ImagePlus.GRAY16) {
            // A GRAY16 input is duplicated so the blur never alters the caller's processor.
            this.grayImage = grayInputImage.duplicate();
        } else {
            ImageConverter icon = new ImageConverter(plus);
            // TODO a bit more intelligent conversion of involved images...
            icon.convertToGray16();
            grayImage = plus.getProcessor();
        }
    }

}
