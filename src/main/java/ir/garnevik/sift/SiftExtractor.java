package ir.garnevik.sift;

import dm.util.ExtensionFilter;
import dm.util.FilenameComparator;

import ir.lorronia.SiftFeatureVector;
import ir.beldelix.ArffWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * A class that writes the sift description of every image in a folder
 * in a single arff file.
 * 
 */
public class SiftExtractor{
	
	
	public static void main(String[] args) throws Exception {
		String imageFolder = "/nfs/infdbs/WissProj/Theseus/Data/Stock4B/thumbs/25Percent/";
		String destFile = "/nfs/infdbs/WissProj/Theseus/Data/Stock4B/stock4B_0.25_sift.arff";
		
		new SiftExtractor().writeSiftToArffWithClasses(new File(imageFolder), new File(destFile), -1);
	}
	
	/**
	 * Writes the sift feature of one specific image into an arff file.
	 * @param image
	 * @param destArff
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void writeImageSiftFeaturesToArff(String image, String destArff) throws IOException, InterruptedException {
		BufferedWriter out = new BufferedWriter(new FileWriter(destArff));
		SiftUtils sift;
		if (isWindows()){
			sift = new SiftUtils("./SiftWin32.exe");
		} else {
			sift = new SiftUtils("./sift");
			if (!new File("./sift").exists()){
				throw new RuntimeException("non-windows binary 'sift' missing - please provide it!");
			}
		}
		out.write(ArffWriter.arffHeaderForSift(1, 128));
		
		ArrayList<SiftFeatureVector> list = sift.extract(ImageIO.read(new File(image)));
		
		featuresToArff(image, list, 0, out);
		
		out.close();
	}
	
	/**
	 * Writes sift features for every image in a folder into an arff file.
	 * The subdirectories of imageFolder are assumed to be the classes.
	 * A maximum number of images can be specified.
	 * 
	 * @param imageFolder - the folder that contains the images
	 * @param destArff - the arff file to write
	 * @param numberOfEachClass - the maximum number of images used per class (-1 for unlimited)
	 * @throws Exception
	 */
	public void writeSiftToArffWithClasses(File imageFolder, File destArff, int numberOfEachClass) throws Exception {
		if (numberOfEachClass == -1){
			numberOfEachClass = Integer.MAX_VALUE;
		}
		BufferedWriter out = new BufferedWriter(new FileWriter(destArff));
		SiftUtils sift;
		if (isWindows()){
			sift = new SiftUtils("./SiftWin32.exe");
		} else {
			sift = new SiftUtils("./sift");
			if (!new File("./sift").exists()){
				throw new RuntimeException("non-windows binary 'sift' missing - please provide it!");
			}
		}
		Vector<File> folders = getFolders(imageFolder);
		out.write(ArffWriter.arffHeaderForSift(folders.size(), 128));
		for (int classFolder = 0; classFolder < folders.size(); classFolder++) {
			File folder = folders.get(classFolder);
			Vector<File> images = getFilesFromFolder(folders.get(classFolder));
			for (int i = 0; i < images.size() && i < numberOfEachClass; i++) {
				File image = images.get(i);
				long milliseconds = System.currentTimeMillis();
				String fileName = folder.getName()+"/"+image.getName();
				System.out.print("Processing "+fileName);
				ArrayList<SiftFeatureVector> list = sift.extract(ImageIO.read(image));
				featuresToArff(fileName, list, classFolder, out);
				System.out.println("  took "+(System.currentTimeMillis()-milliseconds)+" millisconds");
			}
		}
		
		System.out.println("End");
		out.close();
	}
	
	private void featuresToArff(String imageName, ArrayList<SiftFeatureVector> features, int imageClass, BufferedWriter out) throws IOException {
		for (SiftFeatureVector siftVector : features) {
			String arff = "";
			arff += imageName+" ";
			arff += siftVector.getX()+ " ";
			arff += siftVector.getY()+ " ";
			arff += siftVector.getScale()+ " ";
			arff += siftVector.getRotation()+ " ";
			
			for (double d : siftVector.getValues()) {
				arff += (int)d+ " ";
			}
			arff += imageClass + "\n";
			out.write(arff);
		}
		System.out.print("  generating " + features.size()+ " features");
	}
		
	private Vector<File> getFilesFromFolder(File folder) {
		Vector<File> allFiles = new Vector<File>();
		if (!folder.isDirectory())
			return allFiles;
		for (File file : folder.listFiles(new ExtensionFilter(".jpg"))) {
			allFiles.add(file);
		}
		Collections.sort(allFiles, new FilenameComparator());
		return allFiles;
	}
	
	private Vector<File> getFolders(File folder) {
		Vector<File> allFiles = new Vector<File>();
		if (!folder.isDirectory())
			return allFiles;
		for (File file : folder.listFiles(new FileFilter() {@Override public boolean accept(File pathname) {return pathname.isDirectory();}})) {
			allFiles.add(file);
		}
		Collections.sort(allFiles, new FilenameComparator());
		return allFiles;
	}
	
	/**
	 * Looks for the os.name property to determine if it is windows.
	 * If the os.name is null, this method will return false.
	 * @return true if it is windows, false otherwise
	 */
	public static boolean isWindows(){
		String os = System.getProperty("os.name");
		if (os != null && os.contains("Windows")){
			return true;
		}
		return false;
	} 
}
