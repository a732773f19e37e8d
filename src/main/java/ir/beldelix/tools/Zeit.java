package ir.beldelix.tools;

import java.util.Date;
import java.util.Locale;

/**
 * Hilfsklasse zur Zeitmessung: liefert die seit einem Zeitpunkt vergangene Zeit
 * bzw. eine Zeitspanne in Millisekunden als lesbaren String, z.B.
 * <pre>
 *    Date jetzt = new Date();
 *    ...
 *    System.out.println("took " + Zeit.wieLange(jetzt));
 * </pre>
 */
public class Zeit {

	/**
	 * Berechnet, wie viel Zeit seit dem angegebenen Zeitpunkt vergangen ist.
	 * 
	 * @param seit
	 *            Startzeitpunkt der Messung
	 * @return die seitdem vergangene Zeit als lesbarer String, z.B. "1 min 3.042 s"
	 */
	public static String wieLange(Date seit) {
		return toTimeDiffString(System.currentTimeMillis() - seit.getTime());
	}

	/**
	 * Wandelt eine Zeitspanne in Millisekunden in einen lesbaren String um. Tage,
	 * Stunden und Minuten werden nur angegeben, wenn sie ungleich 0 sind; die
	 * Sekunden immer (mit Millisekunden), z.B. "2 h 0 min 5.010 s" oder "0.250 s".
	 * 
	 * @param millis
	 *            die Zeitspanne in Millisekunden
	 * @return die Zeitspanne als lesbarer String
	 */
	public static String toTimeDiffString(long millis) {
		StringBuilder sb = new StringBuilder();
		if (millis < 0) {
			sb.append('-');
			millis = -millis;
		}
		long seconds = millis / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		long days = hours / 24;

		if (days > 0)
			sb.append(days).append(" d ");
		if (hours > 0)
			sb.append(hours % 24).append(" h ");
		if (minutes > 0)
			sb.append(minutes % 60).append(" min ");
		sb.append(String.format(Locale.US, "%d.%03d s", seconds % 60, millis % 1000));
		return sb.toString();
	}
}
