/*
 * Starts named external programs, by default the Progress runtime prowin32.exe, with settings read
 * from plugin preferences, and keeps each started Process under the upper-cased name so it can
 * later be killed or forgotten. The public exec reads the settings, fills in the project directory
 * placeholders and passes everything to the private exec. That method builds the command line and
 * starts the process in the configured path.
 */
package de.evmevel.t4p.helper;

import de.evmevel.t4p.T4pActivator;
import de.evmevel.t4p.oewrapper.CorePdtUtil;
import de.evmevel.t4p.stub.PluginStub;
import de.evmevel.t4p.stub.ProjectStub;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Preferences;

public class ProgressStarter {
	static final Logger logger = Logger.getLogger("de.evmevel.t4p");

	/**
	 * Synchronized, as programs are started and end on different threads.
	 */
	private static Map<String, Process> processes = Collections.synchronizedMap(new HashMap<String, Process>());

	public static void exec(String name) throws Exception {
		T4pActivator plugin = T4pActivator.getDefault();
		Preferences prefs = plugin.getPluginPreferences();
		// Keys follow "de.evmevel.t4p.<name>.<setting>", e.g. name "srv" reads "de.evmevel.t4p.srv.port".
		// Unset values read as 0 or "".
		int port = prefs.getInt("de.evmevel.t4p." + name + ".port");
		String logFile = prefs.getString("de.evmevel.t4p." + name + ".logfile");
		String logLevel = prefs.getString("de.evmevel.t4p." + name + ".loglvl");
		String additionalParams = prefs
				.getString("de.evmevel.t4p." + name + ".param");
		String progressRuntime = prefs.getString("de.evmevel.t4p." + name
				+ ".runtime");
		String path = prefs.getString("de.evmevel.t4p." + name + ".path");
		String pFile = prefs.getString("de.evmevel.t4p." + name + ".file");
		// An empty runtime setting falls back to bin/prowin32.exe under the default DLC directory.
		if (progressRuntime.equals("")) {
			progressRuntime = (new File(CorePdtUtil.getDefaultProgressDLC(),
					"bin/prowin32.exe")).getAbsolutePath();
		}

		// Any exception while looking up the project or replacing leaves the values not yet
		// processed with their placeholders, and the start still goes ahead.
		try {
			ProjectStub project = ProjectStub.getProject(PluginStub
					.getInstance().getSelectedProject());
			progressRuntime = ProgressStarter.replaceProjectVars(
					progressRuntime, project);
			path = replaceProjectVars(path, project);
			pFile = replaceProjectVars(pFile, project);
			logFile = replaceProjectVars(logFile, project);
			additionalParams = replaceProjectVars(additionalParams, project);
		} catch (Exception e) {
		}

		logger.info("Starting " + name + "...");

		exec(name, progressRuntime, path, port, logFile, logLevel,
				additionalParams, pFile);
	}

	private static String replaceAllSave(String originalString,
			String searchString, String replacement) {

		String ret = originalString;
		// Replaces repeatedly until the search string is gone, so occurrences that only appear
		// after a replacement are handled as well.
		while (ret.indexOf(searchString) > -1) {
			ret = ret.replace(searchString, replacement);
		}
		return ret;
	}

	private static String replaceProjectVars(String originalString,
			ProjectStub project) {
		// Each placeholder becomes its directory plus a backslash, e.g. "@{WORK}start.p" with
		// working directory C:\w gives C:\w\start.p.
		String newString = originalString;
		newString = replaceAllSave(newString, "@{DLC}",
				project.getDLC() + "\\");
		newString = replaceAllSave(newString, "@{ROOT}",
				project.getRootDirectory() + "\\");
		newString = replaceAllSave(newString, "@{WORK}",
				project.getWorkingDirectory() + "\\");
		newString = replaceAllSave(newString, "@{RCODE}",
				project.getRCodeDirectory() + "\\");
		newString = replaceAllSave(newString, "@{APP}",
				project.getAppDirectory() + "\\");
		newString = replaceAllSave(newString, "@{DB}",
				project.getDbDirectory() + "\\");
		newString = replaceAllSave(newString, "@{TEMP}",
				project.getTempDirectory() + "\\");
		newString = replaceAllSave(newString, "@{T4PLUGIN}", T4pActivator
				.getDefault().getPluginDirectory().getAbsolutePath() + "\\");
		return newString;
	}

	private static String getString(Vector<String> v) {
		String s = "";
		for (int i = 0; i < v.size(); i++) {
			// Joins the elements with single spaces and trims the trailing one; here it is used
			// only to print the command line.
			s += v.elementAt(i) + " ";
		}
		return s.trim();
	}

	private static void exec(String name, String progressRuntime, String path,
			int port, String logFile, String logLevel, String additionalParams,
			String file) throws Exception {
		String exe = new File(progressRuntime).getAbsolutePath();
		File p = new File(path, file);
		File lfFile = new File(logFile);
		// A relative log file is resolved against the start path, e.g. "t4p.log" with path C:\w
		// becomes C:\w\t4p.log.
		if (!lfFile.isAbsolute()) {
			logFile = new File(path, logFile).getAbsolutePath();
		}
		// The program file is path joined with file, and it must be readable; otherwise nothing is
		// started.
		if (p.canRead()) {

			Vector<String> cmds = new Vector<String>();
			cmds.add(exe); // cmds[0] executable like prowin32.exe
			cmds.add("-p"); // cmds[1] -p
			cmds.add(p.getAbsolutePath()); // cmds[2] prog.file
			cmds.add("-d"); // date format
			cmds.add("dmy");
			cmds.add("-inp");
			cmds.add("32000");
			cmds.add("-icfparam"); // icf params
			cmds.add("mode=java," + "sport=" + port + "," + "logfile="
					+ logFile + "," + "loglevel=" + logLevel);
			// Splits on single spaces and drops empty pieces, so "-a  -b" adds "-a" and "-b"; a
			// parameter that contains a space cannot be passed whole.
			String[] additionalParamsArray = additionalParams.split("\\ ");
			for (int i = 0; i < additionalParamsArray.length; i++) {
				String param = additionalParamsArray[i].trim();
				if (param.length() > 0) {
					cmds.add(param);
				}
			}
			System.out.println(getString(cmds));
			ProcessBuilder pb = new ProcessBuilder(cmds);
			// The process runs in the start path, so relative paths on its command line resolve
			// there.
			pb.directory(new File(path));

			try {
				// A failed start is printed and passed on to the caller, and nothing is recorded.
				// Starting the same name again replaces the stored process without stopping the
				// earlier one.
				Process process = pb.start();
				processes.put(name.toUpperCase(), process);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}

		} else {
			logger.warning("Can't find the start file!");
			throw new Exception("Can't find the start file!");
		}
	}

	public static void removeStartedProgram(String name) {
		processes.remove(name.toUpperCase());
	}

	public static void killProcess(String name) {
		// Names are case-insensitive, since keys are upper-cased when stored.
		name = name.toUpperCase();
		if (processes.containsKey(name)) {
			Process p = processes.remove(name);
			// The null check covers a removal by another thread between containsKey and remove.
			if (p != null) {
				try {
					p.destroy();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
