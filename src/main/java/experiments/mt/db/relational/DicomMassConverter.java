/*
 * Batch-converts DICOM series by running the external Slices2Volume.exe once for each
 * sub-directory of an input directory. main checks the arguments and that the executable is in the
 * working directory, then hands each sub-directory to processDirectory. processDirectory creates a
 * same-named output directory, runs the tool while echoing its output, and can call deleteIMG to
 * remove the produced .img files afterwards. Plain files directly in the input directory are
 * skipped, and a failure in one directory is printed without stopping the loop.
 */
package experiments.mt.db.relational;

import ir.beldelix.FileInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This class wraps an external C++ application for converting DICOM
 * volumes into the Siemens .img file. It loops over all sub-directories of
 * the directory given in argument 1 and starts Slices2Volume.exe
 */
public class DicomMassConverter 
{
	
	/**
	 * Arguments are an input directory, an output directory and an optional third flag; with fewer
	 * than two arguments only the usage text is printed.
	 */
	public static void main(String[] args) throws IOException 
	{
		if (args.length < 2)
		{
			printUsage();
		}
		else if (!new File("Slices2Volume.exe").exists()) 
		{
			System.err.println("This program expects to be started in the same directory as Slices2Volume.exe");
		}
		else  
		{
			if (!new File(args[0]).isDirectory()) 
			{
				System.err.println(args[0] + " is not a valid input directory!");
				printUsage();
			}
			else 
			{
				if (!new File(args[1]).isDirectory()) 
				{
					System.err.println(args[1] + " is not a valid output directory!");
					printUsage();
				}
				else 
				{
					boolean dry = false, removeIMG = false;
					// Only args[2] is examined, so --dry and -r/--removeIMG cannot be combined,
					// and any later argument is ignored.
					if (args.length > 2 && args[2].equals("--dry")) dry = true;
					if (args.length > 2 && (args[2].equals("-r") || args[2].equals("--removeIMG"))) removeIMG =true;
					String out_log = args[1]+(args[1].endsWith("/") || args[1].endsWith("\\")?"":"/")+"slice2volume.log";  
					if (new File(out_log).exists()) 
					{
						out_log = args[1]+(args[1].endsWith("/") || args[1].endsWith("\\")?"":"/")+"slice2volume"+System.currentTimeMillis()+".log";
					}
										
					File outputFile = new File(args[1]);			
					// loop over directories but skip files
					for (String child : new File(args[0]).list()) 
					{
						// list() returns bare names, so each child is resolved against args[0]
						// before the directory test.
						if (new File(args[0],child).isDirectory()) 
						{
							processDirectory(new File(args[0],child), outputFile, dry, removeIMG);
						}
					}
				}				
			}
		}
		
	}

	private static void processDirectory(File directory, File outputFather, boolean dry, boolean removeIMG) 
	{
		File outputDirectory = new File(outputFather, directory.getName());
		// mkdir returns false when the directory already exists, so the isDirectory check lets a
		// rerun reuse it; on a real failure the error is printed and the tool is still run.
		if (!outputDirectory.mkdir() && !outputDirectory.isDirectory()) 
		{
			System.err.println(
					"Cannot create output directory '" + 
					FileInfo.getInfo(outputDirectory) +
					"'"
					);
		}
		// Built for display only; exec below receives the parts as an array, so paths containing
		// spaces stay single arguments.
		String command = "Slices2Volume.exe " + directory + " " + outputDirectory;
		System.out.println("executing command: " + command);
		if ( !dry ) 
		{
			try 
			{
				Process child = Runtime.getRuntime().exec(new String[] {
						"Slices2Volume.exe", directory.toString(), outputDirectory.toString() });
				BufferedReader input = new BufferedReader(new InputStreamReader(
						child.getInputStream()));
				final BufferedReader error = new BufferedReader(new InputStreamReader(
						child.getErrorStream()));
				// Stderr is drained on its own thread while this thread reads stdout, so the child
				// cannot stall on a full pipe buffer for either stream.
				Thread errorPump = new Thread() 
				{
					public void run() 
					{
						try 
						{
							String l;
							while ((l = error.readLine()) != null) System.err.println(l);
						}
						catch (IOException e) 
						{
							e.printStackTrace();
						}
					}
				};
				errorPump.start();
				String line = null;
				while ((line = input.readLine()) != null) 
				{
					System.out.println(line);
				}
				// Joining first means all of the child's error output is printed before the exit
				// code line.
				errorPump.join();
				System.out.println("Exited with code " + child.waitFor());
				// Deletion runs whatever the exit code was.
				if ( removeIMG ) 
				{
					boolean deleted = deleteIMG(outputDirectory);
					if ( !deleted )
					{
						System.err.println("Could not delete IMG files in " + outputDirectory);
					}
					else 
					{
						System.out.println("Deleted converted IMG files of " + directory);
					}
				}
			}
			catch (IOException e) 
			{
				System.err.println(
						"input:\n" +
						FileInfo.getInfo(directory)+
						"\n\noutput father:\n"+
						FileInfo.getInfo(outputFather)+
						"\n\noutput:\n"+
						FileInfo.getInfo(outputDirectory)
						);
				e.printStackTrace();
			}
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Recursively deletes all .img files below the given directory.
	 * @return false if file is no directory or any deletion failed
	 */
	private static boolean deleteIMG(File file) 
	{
		if ( !file.isDirectory() ) return false;
		// The filter keeps sub-directories and files ending in .img, so other files are left
		// alone; directories themselves are never deleted, only descended into.
		File[] children = file.listFiles( 
				new FileFilter() 
				{ 
					public boolean accept(File pathname) 
					{
						if (pathname.isDirectory()) return true;
						else if (pathname.getName().endsWith(".img")) {
							return true;
						}
						return false;
					}
				}
			);
		boolean deleted = true;
		for (int i = 0; i < children.length; i++) 
		{
			if (children[i].isDirectory()) 
			{
				// The &= keeps false once any deletion has failed, yet the loop continues so the
				// remaining files are still tried.
				deleted &= deleteIMG(children[i]);
			}
			else 
			{
				assert ( children[i].getName().endsWith(".img") ) : "Illegal File to be deleted found";
				boolean deletedTemp  = children[i].delete();
				if (!deletedTemp) 
				{
					System.err.println("Failed deleting child: " + children[i].getAbsolutePath()
							+":\n"
							+ FileInfo.getInfo(children[i])
							);
					deleted = false;
				} 
			}
		}
		return deleted;
	}

	/**
	 * Prints usage information.
	 */
	private static void printUsage() 
	{
		System.err.println(
				"This class wraps Jordan Miller's C++ application for converting DICOM\n"+
						"volumes into the Siemens .img file. It loops over all sub-directories of\n"+
						"the directory given in argument 1 and starts Jordan's Slices2Volume.exe"
		);
		System.err.println(
				"\nThe resulting .img files are written to\n" +
				"\t<output-directory>/<input-directory>-parent-path/\n");
		System.err.println("Synopsis: java -jar DicomMassConverter.jar <input-directory> <output-directory>");
		System.err.println("To see which commands would be executed; without doing any conversion: --dry ");
		System.out.println("If any resulting .img files are to be immediately deleted: -r or --removeIMG ");
	}
}
