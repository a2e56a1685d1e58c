/*
 * Runs the generator on a temporary directory holding a copy of plugin.template and a
 * default.prefs with three programs. Alpha is active with a menu entry, an extension, a wizard and
 * an icon; Beta is active with a toolbar entry; Gamma is inactive but has a toolbar entry, an
 * extension and a wizard. The written plugin.xml is checked by string search: the number and order
 * of the actions, menu against toolbar paths, and editor and wizard entries only for the active
 * program that asks for them.
 */
package de.evmevel.t4p.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.evmevel.t4p.T4pActivator;
import de.evmevel.t4p.preferences.T4pPreferences;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

/**
 * T4pPreferences.main writes plugin.xml from plugin.template and default.prefs.
 */
public class PluginXmlTest {

	@Test
	public void mainWritesWhatTheFlagsAsk() throws Exception {
		File dir = Files.createTempDirectory("t4p").toFile();
		Files.copy(new File(T4pActivator.getDefault().getPluginDirectory(), "plugin.template").toPath(),
				new File(dir, "plugin.template").toPath());
		FileWriter prefs = new FileWriter(new File(dir, "default.prefs"));
		// Alpha sets no toolbar key and Beta no menu key; the assertions below show that a missing
		// key writes no path.
		prefs.write("de.evmevel.t4p.ProgrammList=Alpha,Beta,Gamma\n"
				+ "de.evmevel.t4p.Alpha.active=true\nde.evmevel.t4p.Alpha.menu=true\n"
				+ "de.evmevel.t4p.Alpha.fileext=abc\nde.evmevel.t4p.Alpha.newwiz=true\n"
				+ "de.evmevel.t4p.Alpha.icon=runtime/img/Alpha.png\n"
				+ "de.evmevel.t4p.Beta.active=true\nde.evmevel.t4p.Beta.toolbar=true\n"
				+ "de.evmevel.t4p.Gamma.active=false\nde.evmevel.t4p.Gamma.toolbar=true\n"
				+ "de.evmevel.t4p.Gamma.fileext=xyz\nde.evmevel.t4p.Gamma.newwiz=true\n");
		prefs.close();

		T4pPreferences.main(new String[] { dir.getAbsolutePath() });

		String xml = new String(Files.readAllBytes(new File(dir, "plugin.xml").toPath()));
		// one action each for the active programs, the running programs action, none for Gamma
		assertEquals(3, xml.split("<action\\s").length - 1);
		// Beta's action must come before Alpha's in the file.
		assertTrue(xml.indexOf("label=\"Beta\"") < xml.indexOf("label=\"Alpha\""));
		assertFalse(xml.contains("label=\"Gamma\""));
		// Runs from Alpha's label to the next "/>", so it holds the attributes after the label
		// within Alpha's action element.
		String alpha = xml.substring(xml.indexOf("label=\"Alpha\""), xml.indexOf("/>", xml.indexOf("label=\"Alpha\"")));
		assertTrue(alpha.contains("menubarPath=\"de.evmevel.t4p.menu/sampleGroup\""));
		assertFalse(alpha.contains("toolbarPath"));
		String beta = xml.substring(xml.indexOf("label=\"Beta\""), xml.indexOf("/>", xml.indexOf("label=\"Beta\"")));
		assertFalse(beta.contains("menubarPath"));
		assertTrue(beta.contains("toolbarPath=\"sampleGroup\""));
		// a linked-file editor and a new-wizard for Alpha only
		assertTrue(xml.contains("extensions=\"abc\""));
		assertFalse(xml.contains("extensions=\"xyz\""));
		assertTrue(xml.contains("id=\"de.evmevel.t4p.wizards.Alpha\""));
		assertFalse(xml.contains("id=\"de.evmevel.t4p.wizards.Beta\""));
		assertFalse(xml.contains("id=\"de.evmevel.t4p.wizards.Gamma\""));
		// The template's closing tag is still the end of the file.
		assertTrue(xml.trim().endsWith("</plugin>"));
	}
}
