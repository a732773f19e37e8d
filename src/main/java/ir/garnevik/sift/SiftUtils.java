/*
 * Turns polygon outlines, AWT images or ImageJ processors into a PGM image in one temporary file
 * and passes that file to a SiftWrapper built on an external executable, which returns SIFT
 * feature vectors. All extract methods share the temp file, one ImagePlus and a reusable white
 * canvas, and are synchronized so that concurrent calls do not overwrite each other's file. The
 * canvas must be sized with setDimension (or the three-argument constructor) before
 * extract(Polygon) is called. toMiObject wraps a result list as a multi-instance object.
 */
package ir.garnevik.sift;

import dm.data.MIObjects.MultiInstanceObject;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import ir.lorronia.SiftFeatureVector;
import ir.garnevik.IExtractor;

import java.awt.Color;
import java.awt.Image;
import java.awt.Polygon;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

public class SiftUtils implements IExtractor<SiftFeatureVector>{
	
	private final Logger log = Logger.getLogger(SiftUtils.class.getName());
	private final SiftWrapper sift;
	private final File tmpFile;
	private final ImagePlus imp = new ImagePlus();
	private FileSaver filesaver;
	private ByteProcessor ip;
	
	public SiftUtils(String siftExec) throws IOException {
		File executable = new File(siftExec);
		// All three checks must pass; otherwise the IOException reports each flag, e.g. "exists:
		// true, isFile: true, canExecute: false".
		if (executable.exists() && executable.isFile() && executable.canExecute()){
			this.sift = new SiftWrapper(siftExec);
			// Created once and overwritten by every extract call; it is removed when the JVM
			// exits.
			tmpFile = File.createTempFile("sift_", ".pgm");
			tmpFile.deleteOnExit();
		} else {
			String m = "exists: "+executable.exists()+", ";
			m += "isFile: "+executable.isFile()+", ";
			m += "canExecute: "+executable.canExecute();
			throw new IOException("sift executable not found or not executable\n" + m);
		}
	}
	
	public SiftUtils(int w, int h, String siftExec) throws IOException {
		this(siftExec);
		setDimension(w, h);
	}
	
	public SiftUtils setDimension(int w, int h){
		// A canvas of the same size is reused, so repeated calls with unchanged dimensions keep
		// the existing ImagePlus and FileSaver.
		if (ip != null && ip.getWidth() == w && ip.getHeight() == h){
			return this;
		}
		
		ip = new ByteProcessor(w, h);
		
		ip.setColor(Color.white); 
		ip.fill();
		// Stores the blank white state, which reset() in extract(Polygon) restores before each
		// drawing.
		ip.snapshot();
		ip.setColor(Color.black);
		
		imp.setProcessor("",ip);
		filesaver = new FileSaver(imp);
		
		return this;
	}
	
	public synchronized ArrayList<SiftFeatureVector> extract(Polygon polygon) throws IOException, InterruptedException {
		if (polygon == null){
			throw new NullPointerException("polygon must not be null");
		}
		// Erases the previous polygon by returning to the white snapshot.
		ip.reset();
		ip.drawPolygon(polygon);
		// Another extract overload may have given imp a different processor, so the canvas is
		// attached again before saving.
		if (!imp.getProcessor().equals(ip)){
			imp.setProcessor(null, ip);
		}
		filesaver.saveAsPgm(tmpFile.getAbsolutePath());
		return extract(tmpFile);
	}
	
	@Override
	public synchronized ArrayList<SiftFeatureVector> extract(Image img) throws IOException, InterruptedException {
		if (img == null){
			throw new NullPointerException("image must not be null");
		}
		setDimension(img.getWidth(null), img.getHeight(null));
		imp.setImage(img);
		// Converts to 16-bit grayscale before the image is written as PGM.
		new ImageConverter(imp).convertToGray16();
		new FileSaver(imp).saveAsPgm(tmpFile.getAbsolutePath());
		return extract(tmpFile);
	}
	
	public synchronized ArrayList<SiftFeatureVector> extract(ImageProcessor img) throws IOException, InterruptedException {
		if (img == null){
			throw new NullPointerException("image must not be null");
		}
		imp.setProcessor("", img);
		new ImageConverter(imp).convertToGray16();
		new FileSaver(imp).saveAsPgm(tmpFile.getAbsolutePath());
		return extract(tmpFile);
	}
	
	public synchronized ArrayList<SiftFeatureVector> extract(File file) throws IOException, InterruptedException {
		return sift.getFeatures(file);
	}
	
	
	public static MultiInstanceObject<SiftFeatureVector> toMiObject(List<? extends SiftFeatureVector> list){
		MultiInstanceObject<SiftFeatureVector> mi = new MultiInstanceObject<SiftFeatureVector>();
		// Copies the list's elements into a new Vector that becomes the object's instances.
		mi.setInstances(new Vector<SiftFeatureVector>(list));
		return mi;
	}
	
}
