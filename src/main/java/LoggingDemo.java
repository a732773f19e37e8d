import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Ein kleines Beispiel, wie mit Loggern (genauer Java JDK, wenn loggen, dann auch richtig ;-) umgegangen
 * wird.<br>Es empfiehlt sich eine Datei zu haben, mit den Properties, die zu loggen sind (gleiches Verzeichnis).<br>
 * Es wird ein log i.A. vereinheitlich für jede KLasse instanziert. Über die Änderung der Level im Logfile beein-
 * flusst man e.g. die Menge des Outputs (bei Änderung neue Start übernehmen)
 *
 */
public class LoggingDemo {

	Logger log;
	
	public LoggingDemo() {
		// Ein Unique Logger für beliebige Objekte.
		log = Logger.getLogger(LoggingDemo.class.getName());
		
		//Verschiedene Loggebenen
		
		log.severe("SEVERE");
		log.warning("WARNING");
		log.info("INFO");
		log.config("CONFIG");
		log.fine("FINE");
		log.finer("FINER");
		log.finest("FINEST");

		// loggen Exception und Stack-Trace
		log.log(Level.SEVERE, "Exception Logging", new Exception("Log me if you can"));
		
		// Teure Berechnungen (vb. StringConverter) für Log-Ausgaben nur dann durchführen, wenn Log >= Level
	    if (log.isLoggable(Level.INFO)) {
	    		log.info("wird nur erstellt, wenn loglevel info ist (f\u00fcr Berechnungen oder so, die sonst bremsen w\u00fcrden)");
	    }
	    if (log.isLoggable(Level.FINEST)) {
	        log.info("sollte bei Level > Finest nicht zu sehen sein");
	    }
	    
	}
	
	
	public static void main(String[] args) throws SecurityException, FileNotFoundException, IOException {
		LogManager.getLogManager().readConfiguration(new FileInputStream("./logging.properties"));
		new LoggingDemo();
	}
}
