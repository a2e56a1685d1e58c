package de.evmevel.t4p.preferences;

import de.evmevel.t4p.T4pActivator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Vector;
import java.util.logging.Logger;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

/**
 * Verwaltung der Eclipse-Plugin-Preferences
 */
public class T4pPreferences {

	// enthält die internen Namen der Properties-Keys zu den Preferences eines Programms
	private static String[] PREF_NAMES = {"active", "toolbar", "menu", "newwiz", "tooltip", "mode", "runtime", "file", "param", "path", "host", "port", "icon", "fileext",
			"obsext", "logfile", "loglvl", "restore"};

	private static final Logger logger = Logger.getLogger("de.evmevel.t4p");
	private static final String EOL = System.getProperty("line.separator");

	/**
	 * enthält alle Property-Keys (als Strings), die beim Laden der 'default.prefs'-Datei
	 * für die dort aufgeführten Programme erzeugt wurden.
	 */
	public static Vector<String> ALL_LOADED_KEYS;

	/**
	 * Versucht, die Default-Properties aus einer separaten 'default.prefs'-Datei im
	 * Plugin-Verzeichnis zu laden.
	 * 
	 * Wenn diese Datei nicht existiert oder nicht auswertbar ist, werden leere Defaults
	 * für Programmliste und zuletzt gestartetes Programm gesetzt. Ansonsten werden die
	 * Keys aller Programme in 'ALL_LOADED_KEYS' gespeichert und die Werte als Defaults
	 * in den übergebenen PreferenceStore (store) geladen.
	 * 
	 * @param plugin Instanz des Haupt-Plugins
	 * @param store der zu befüllende PreferenceStore
	 */
	public static void loadDefaults(T4pActivator plugin, IPreferenceStore store) {

		boolean defaultsLoaded = false;
		File pluginDefaultsFile = new File(plugin.getPluginDirectory(), "default.prefs");
		// Replaced on every call, so it holds only the keys of the latest load. It stays empty
		// when the file is missing or loading fails before the first key.
		ALL_LOADED_KEYS = new Vector<String>();

		// Ist eine Default-Datei vorhanden, so wird der dortige PrefStore geladen.
		if (pluginDefaultsFile != null && pluginDefaultsFile.exists()) {

			PreferenceStore pluginDefaultsStore = new PreferenceStore(pluginDefaultsFile
					.getAbsolutePath());

			try {

				// Defaults laden
				pluginDefaultsStore.load();

				String progList = pluginDefaultsStore.getString("de.evmevel.t4p"
						+ ".ProgrammList");
				
				// An empty list still yields one empty name, giving keys like
				// "de.evmevel.t4p..active". Names are not trimmed, so "a, b" gives " b". Trailing
				// empty entries are dropped.
				String[] programList  = progList.split("\\,");

				// über alle Programme iterieren
				for (int i = 0; i < programList.length; i++) {

					String progName = programList[i];

					// ... alle Properties pro Programm iterieren
					for (int j = 0; j < PREF_NAMES.length; j++) {

						String prefName = "de.evmevel.t4p" + "." + progName + "." + PREF_NAMES[j];
						// Every listed name gets all 18 keys from PREF_NAMES, whether or not the
						// file holds a value. A missing value becomes an empty default.
						ALL_LOADED_KEYS.add(prefName);

						// Wert aus der Default-Liste laden
						String prefValue = pluginDefaultsStore.getString(prefName);

						// und im "richtigen" PrefStore ablegen
						store.setDefault(prefName, prefValue);
					}
				}

				// Programmliste adden
				store.setDefault("de.evmevel.t4p" + ".ProgrammList", progList);

				store.setDefault("de.evmevel.t4p" + ".LastStarted", "");

				// Set only after all defaults were stored. An exception midway keeps the defaults
				// already set, and the list default is then reset to empty below.
				defaultsLoaded = true;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// auch im Fehlerfall werden zumindest leere Defaults gesetzt
		if (!defaultsLoaded) {
			store.setDefault("de.evmevel.t4p" + ".ProgrammList", "");
			store.setDefault("de.evmevel.t4p" + ".LastStarted", "");
		}
	}

	/**
	 * Liest die gesamte Preferences-Datei neu und nimmt die Einstellungen direkt in den
	 * Preference-Store des Plugins auf. Im Gegensatz zu loadDefaults() werden die Werte
	 * nicht als Defaults, sondern als aktuelle Werte gesetzt.
	 * 
	 * @param store
	 * @param sourceFile
	 */
	public static void loadCompletePreferenceStore(IPreferenceStore store, File sourceFile) {
		// Values become current values, not defaults. Programs already in the store but absent
		// from the file keep their keys; only the list is replaced. A failed load is only printed
		// and changes nothing.
		PreferenceStore sourceStore = new PreferenceStore(sourceFile.getAbsolutePath());
		try {

			sourceStore.load();
			String progList = sourceStore.getString("de.evmevel.t4p" + ".ProgrammList");
			String[] programList = progList.split("\\,");

			// über alle Programme iterieren
			for (int i = 0; i < programList.length; i++) {

				String progName = programList[i];

				// ... alle Properties pro Programm iterieren
				for (int j = 0; j < PREF_NAMES.length; j++) {

					String prefName = "de.evmevel.t4p" + "." + progName + "."
							+ PREF_NAMES[j];

					// Wert aus der Quelldatei laden
					String prefValue = sourceStore.getString(prefName);

					// und im "richtigen" PrefStore ablegen
					store.setValue(prefName, prefValue);
				}
			}

			// Programmliste adden
			store.setValue("de.evmevel.t4p" + ".ProgrammList", progList);

			// LastStarted is always reset to empty, whatever the file holds.
			store.setValue("de.evmevel.t4p" + ".LastStarted", "");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Speichert die gesamten Preferences aller Programme in die angegebene Datei ab.
	 * 
	 * @param store
	 * @param targetFile
	 * @return false, wenn die Datei nicht geschrieben werden konnte
	 */
	public static boolean saveCompletePreferenceStore(IPreferenceStore store, File targetFile) {
		PreferenceStore completeStore = new PreferenceStore(targetFile
				.getAbsolutePath());
		try {
			// getString falls back to the store's default, so programs never edited are saved with
			// their default values.
			String progList = store.getString("de.evmevel.t4p" + ".ProgrammList");
			String[] programList = progList.split("\\,");

			// über alle Programme iterieren
			for (int i = 0; i < programList.length; i++) {

				String progName = programList[i];

				// ... alle Properties pro Programm iterieren
				for (int j = 0; j < PREF_NAMES.length; j++) {

					String prefName = "de.evmevel.t4p" + "." + progName + "."
							+ PREF_NAMES[j];

					// Wert aus dem Plugin-PrefStore laden
					String prefValue = store.getString(prefName);

					// und im Ziel-PrefStore ablegen
					completeStore.setValue(prefName, prefValue);
				}
			}

			// Programmliste adden
			completeStore.setValue("de.evmevel.t4p" + ".ProgrammList", progList);

			// The saved file never carries a last started program.
			completeStore.setValue("de.evmevel.t4p" + ".LastStarted", "");

			// saving into File
			completeStore.save();
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Fügt für das übergebene Programm (Plugin-Name im Preference-Store) einen neuen
	 * Datensatz hinzu, wobei die Default-Werte gesetzt werden.
	 * 
	 * @param progName
	 */
	public static void addNewProgEntry(String progName) {

		// Only the entry's keys are written. The name is not added to ProgrammList; the caller has
		// to do that. For "abc" this sets file "abc.p", icon "runtime/img/abc.png" and tooltip
		// "(Re)Start abc".
		IPreferenceStore store = T4pActivator.getDefault().getPreferenceStore();

		// These 18 keys match PREF_NAMES, so load and save cover exactly this set.
		store.setValue("de.evmevel.t4p" + "." + progName + ".active", true);
		store.setValue("de.evmevel.t4p" + "." + progName + ".toolbar", true);
		store.setValue("de.evmevel.t4p" + "." + progName + ".menu", true);
		store.setValue("de.evmevel.t4p" + "." + progName + ".newwiz", true);
		store.setValue("de.evmevel.t4p" + "." + progName + ".restore", true);
		store.setValue("de.evmevel.t4p" + "." + progName + ".tooltip",
				"(Re)Start " + progName);
		store.setValue("de.evmevel.t4p" + "." + progName + ".mode", "Direct");
		store.setValue("de.evmevel.t4p" + "." + progName + ".runtime", "");
		store.setValue("de.evmevel.t4p" + "." + progName + ".file", progName + ".p");
		store.setValue("de.evmevel.t4p" + "." + progName + ".param", "");
		store
				.setValue("de.evmevel.t4p" + "." + progName + ".path", T4pActivator
						.getDefault().getPluginDirectory().getAbsolutePath());
		store.setValue("de.evmevel.t4p" + "." + progName + ".host", "");
		store.setValue("de.evmevel.t4p" + "." + progName + ".port", "");
		store.setValue("de.evmevel.t4p" + "." + progName + ".icon", "runtime/img/"
				+ progName + ".png");
		store.setValue("de.evmevel.t4p" + "." + progName + ".fileext", "");
		store.setValue("de.evmevel.t4p" + "." + progName + ".obsext", "");
		store.setValue("de.evmevel.t4p" + "." + progName + ".logfile",
				"runtime/sc/log/agent.log");
		store.setValue("de.evmevel.t4p" + "." + progName + ".loglvl", "ERROR");
	}

	/**
	 * Erzeugt eine neue XML-Datei (plugin.xml) auf Basis der entsprechenden Template-Datei
	 * ('plugin.template') und den dazu gemachten Preference-Einträgen. <p> Ist die
	 * Zieldatei nicht beschreibbar, wird lediglich eine entsprechende Warnung
	 * ausgegeben.
	 * 
	 * @param targetPluginXml BS-File, in das geschrieben wird
	 * @param sourceTemplateXml BS-File, das als Template dient
	 * @param sourcePreferences BS-File mit den Konfiguration-Daten (Preferences)
	 * @throws Exception
	 * 
	 */
	static void createNewPluginXml(File targetPluginXml, File sourceTemplateXml, File sourcePreferences)
			throws Exception {
		
		// Values come from a plain properties file here, so no store defaults apply. A missing key
		// reads as "" and a missing flag as false.
		writePluginXml(sourceTemplateXml, targetPluginXml, new XProperties(sourcePreferences));
	}

	/**
	 * Erzeugt eine neue XML-Datei (plugin.xml) auf Basis der entsprechenden Template-Datei
	 * ('plugin.template') und den Einträgen des Plugin-PreferenceStores. <p> Ist die
	 * Zieldatei nicht beschreibbar, wird lediglich eine entsprechende Warnung
	 * ausgegeben.
	 * 
	 * @throws Exception
	 */
	static void recreatePluginXml() throws Exception {
		
		File pluginDir = T4pActivator.getDefault().getPluginDirectory();
		IPreferenceStore store = T4pActivator.getDefault().getPreferenceStore();

		File pluginXml = new File(pluginDir, "plugin.xml");
		File templateXml = new File(pluginDir, "plugin.template");

		// Reading through the store, unset keys fall back to its defaults, such as those taken
		// from default.prefs.
		writePluginXml(templateXml, pluginXml, new XProperties(store));
	}
	
	/**
	 * Create plugin.xml file 
	 * @param templateXml
	 * @param pluginXml
	 * @param preferences
	 * @throws Exception
	 */
	private static void writePluginXml(File templateXml, File pluginXml,
			XProperties preferences) throws Exception {

		// The template is copied unchanged first. It must end inside an open actionSet of an open
		// extension, because the code below closes both and finally the plugin element.
		String templateContent = readFile(templateXml);

		// Writes only if the target is absent or writable. A read-only plugin.xml is left as is,
		// with a warning.
		if (pluginXml.canWrite() || !pluginXml.exists()) {

			if (pluginXml.exists())
				pluginXml.delete();

			FileWriter writer = new FileWriter(pluginXml);

			writer.write(templateContent);

			// Split on "," without trimming, so names must be listed without spaces. Each name is
			// used verbatim as label and in ids.
			String[] progs = preferences.getString("de.evmevel.t4p" + ".ProgrammList")
					.split(",");
			String icon = "";
			String label = "";
			String tooltip = "";
			String fileExt = "";

			// ###### 1. Programmtoolbars und Menüpunkte erzeugen ...
			for (int i = progs.length - 1; i >= 0; i--) {

				// Actions are written in reverse list order, unlike the editor and wizard sections
				// below.
				label = progs[i];

				if (preferences.getBoolean("de.evmevel.t4p" + "." + label + ".active")) {
					icon = preferences.getString("de.evmevel.t4p" + "." + label + ".icon");
					tooltip = preferences.getString("de.evmevel.t4p" + "." + label
							+ ".tooltip");

					// Label, icon and tooltip are written unescaped, so they must not contain
					// quotes, '<' or '&'.
					writer.write("         <action" + EOL);
					writer
							.write("\t\t      class=\"de.evmevel.t4p.actions.DefaultAction\"" + EOL);
					writer
							.write("\t\t      icon=\"" + icon + "\"" + EOL);
					// All program actions share this class and id; only label, icon, tooltip and
					// the menu and toolbar paths differ.
					writer.write("\t\t      id=\"de.evmevel.t4p.actions.DefaultAction\"" + EOL);
					writer.write("\t\t      label=\"" + label + "\"" + EOL);
					if (preferences.getBoolean("de.evmevel.t4p" + "." + label + ".menu")) {
						writer.write("\t\t      menubarPath=\"de.evmevel.t4p.menu/sampleGroup\""
								+ EOL);
					}
					writer.write("\t\t      style=\"push\"" + EOL);
					if (preferences.getBoolean("de.evmevel.t4p" + "." + label + ".toolbar")) {
						writer.write("\t\t      toolbarPath=\"sampleGroup\"" + EOL);
					}
					writer
							.write("\t\t      tooltip=\"" + tooltip + "\"/>" + EOL);

				} // if active ...
			} // for all programms ...

			// +++ Task-Control-Dialog (r)einbauen ...
			writer.write("         <action" + EOL);
			// The running programs action is always added, whatever the program settings.
			writer.write("            class=\"de.evmevel.t4p.actions.TasksDialogAction\"" + EOL);
			writer.write("            icon=\"icons/running.png\"" + EOL);
			writer.write("            id=\"de.evmevel.t4p.actions.TasksDialogAction\"" + EOL);
			writer.write("            label=\"Running Programs\"" + EOL);
			writer.write("            menubarPath=\"de.evmevel.t4p.menu/sampleGroup\"" + EOL);
			writer.write("            style=\"push\"" + EOL);
			writer.write("            toolbarPath=\"sampleGroup\"" + EOL);
			writer.write("            tooltip=\"Running Programs\"/>" + EOL);
			writer.write("      </actionSet>" + EOL);
			writer.write("   </extension>" + EOL);

			// ###### 2. Editoren fuer die entsprechenden Programmendungen ...
			writer.write("   <extension" + EOL);
			writer.write("         point=\"org.eclipse.ui.editors\">" + EOL);

			for (int i = 0; i < progs.length; i++) {

				label = progs[i];
				fileExt = preferences.getString("de.evmevel.t4p" + "." + label + ".fileext")
						.trim();
				icon = preferences.getString("de.evmevel.t4p" + "." + label + ".icon");

				// An editor is registered only for active programs with a non-empty extension
				// value. The value is trimmed but otherwise copied as is.
				if (fileExt.length() > 0
						&& preferences.getBoolean("de.evmevel.t4p" + "." + label
								+ ".active")) {

					writer.write("      <editor" + EOL);
					writer.write("            class=\"de.evmevel.t4p.editors.T4pEditor\"" + EOL);
					writer
							.write("            contributorClass=\"org.eclipse.ui.texteditor.BasicTextEditorActionContributor\""
									+ EOL);
					writer.write("            extensions=\"" + fileExt + "\"" + EOL);
					writer.write("            icon=\"" + icon + "\"" + EOL);
					// Ids are built from the name, so program names must be unique to keep editor
					// and wizard ids distinct.
					writer.write("            id=\"de.evmevel.t4p.editors." + label + "\"" + EOL);
					writer.write("            name=\"" + label + "\">" + EOL);
					writer.write("      </editor>" + EOL);
				}
			}

			writer.write("   </extension>" + EOL);

			// ###### 3. Wizards erzeugen ...
			writer.write("   <extension" + EOL);
			writer.write("     point=\"org.eclipse.ui.newWizards\">" + EOL);
			writer.write("     <category" + EOL);
			writer.write("          name=\"Tools4Progress\"" + EOL);
			writer.write("          id=\"de.evmevel.t4p.wizards\">" + EOL);
			writer.write("      </category>" + EOL);

			for (int i = 0; i < progs.length; i++) {
				label = progs[i];
				icon = preferences.getString("de.evmevel.t4p" + "." + label + ".icon");
				// A wizard needs both the active and the newwiz flag.
				if (preferences.getBoolean("de.evmevel.t4p" + "." + label + ".active")
						&& preferences.getBoolean("de.evmevel.t4p" + "." + label
								+ ".newwiz")) {
					writer.write("      <wizard" + EOL);
					writer.write("   \t\tcategory=\"de.evmevel.t4p.wizards\"" + EOL);
					writer.write("   \t\tclass=\"de.evmevel.t4p.wizards.T4pWizard\"" + EOL);
					writer
							.write("   \t\tfinalPerspective=\"de.evmevel.t4p.Perspective\""
									+ EOL);

					writer.write("   \t\ticon=\"" + icon + "\"" + EOL);
					writer.write("   \t\tid=\"de.evmevel.t4p.wizards." + label + "\"" + EOL);
					writer.write("   \t\tname=\"" + label + "\"" + EOL);
					writer
							.write("   \t\tpreferredPerspectives=\"de.evmevel.t4p.Perspective\">"
									+ EOL);
					writer.write("   \t\t<description>" + EOL);
					writer.write("   \t\t\t\tCreate a new item for " + label + EOL);
					writer.write("   \t\t</description>" + EOL);
					writer.write("   \t</wizard>" + EOL);
				}
			}

			writer.write("   </extension>" + EOL);
			writer.write("</plugin>" + EOL);
			writer.close();

		} else {
			logger.warning("Can't create new plugin.xml File!");
		}
	}

	/**
	 * Liest alle Zeilen aus einer XML-Datei in einen String.
	 * 
	 * @param xmlFile
	 * @return
	 * @throws Exception
	 */
	private static String readFile(File xmlFile) throws Exception {

		String content = "";
		BufferedReader reader = new BufferedReader(new FileReader(xmlFile));
		
		// Every line, including the last, is followed by the platform separator, so the template's
		// own line endings are not kept.
		while (reader.ready()) {
			content += reader.readLine() + EOL;
		}
		reader.close();
		return content;
	}

	/**
	 * Erzeugt die plugin.xml aus 'plugin.template' und 'default.prefs' im angegebenen
	 * bzw. im aktuellen Verzeichnis.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			File targetDir = null;
			File pluginXmlFile;
			File templateFile;
			File prefsFile;

			// The first argument names the directory of all three files. Without one, they are
			// resolved against the working directory.
			if (args.length > 0) {
				targetDir = new File(args[0]);
				pluginXmlFile = new File(targetDir, "plugin.xml");
				templateFile = new File(targetDir, "plugin.template");
				prefsFile = new File(targetDir, "default.prefs");
			}
			else {
				pluginXmlFile = new File("plugin.xml");
				templateFile = new File("plugin.template");
				prefsFile = new File("default.prefs");
			}

			createNewPluginXml(pluginXmlFile, templateFile, prefsFile);
			System.out.println("finished");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
