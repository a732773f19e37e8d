/*
 * Builds a match graph over the .jpg images of one folder. The constructor extracts SIFT features
 * from every image in filename order and stores each one as a Picture keyed by its absolute path.
 * Only after that does it compare pictures pairwise, so createConnections needs the pictures
 * vector to be complete. Each edge is stored only on the picture with the lower index.
 */
package ir.Seldenex.graph;

import dm.data.MIObjects.MultiInstanceObject;
import dm.util.ExtensionFilter;
import dm.util.FilenameComparator;

import ir.lorronia.SiftFeatureVector;
import ir.garnevik.sift.SiftUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import javax.imageio.ImageIO;

public class ConnectionGraph {
	/**
	 * Passed unchanged to Picture.addIfEnoughMatches on every comparison.
	 */
	double epsilon;
	int minMatches;
	
	public Vector<Picture> pictures=new Vector<Picture> ();
	
	public ConnectionGraph(String imageFolder, double epsilon,int minMatches) throws Exception{
		this.epsilon=epsilon;
		this.minMatches=minMatches;
		getPictures(imageFolder);
		createConnections();
	}
	
	private void getPictures(String folderName) throws Exception{
		System.out.println("Creating Picture-Representations");
		
		File folder = new File(folderName);
		Vector<File> images = getFilesFromFolder(folder);
		SiftUtils su = new SiftUtils("./SiftWin32.exe");
		for (int i=0; i<images.size(); i++){
			System.out.println("picture "+i);
			File image = images.get(i);
			ArrayList<SiftFeatureVector> list = su.extract(ImageIO.read(image));
			pictures.add(new Picture(new MultiInstanceObject(new Vector(list),image.getAbsolutePath())));
		}
	}
	private void createConnections(){
		System.out.println("Creating Connections");
		for (int i=0; i<pictures.size(); i++){
			System.out.println("Creating Connection for picture "+i);
			// Because j starts at i, each picture is also compared with itself, and each pair is
			// tested in one direction only.
			for (int j=i;j<pictures.size(); j++){
				System.out.println(" to picture "+j);
				pictures.get(i).addIfEnoughMatches(pictures.get(j),epsilon,minMatches);
			}
		}
	}
	
	private Vector<File> getFilesFromFolder(File folder) {
		Vector<File> allFiles = new Vector<File>();
		// A missing folder or a plain file gives an empty list, so the graph has no pictures.
		if (!folder.isDirectory()) {
			return allFiles;
		}

		File[] files = folder.listFiles(new ExtensionFilter(".jpg"));
		for (File file : files) {
			allFiles.add(file);
		}
		Collections.sort(allFiles, new FilenameComparator());
		return allFiles;
	}
}
