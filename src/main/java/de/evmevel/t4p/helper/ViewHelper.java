package de.evmevel.t4p.helper;

import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.ui.IViewPart;

public class ViewHelper {
	public static String getSecondaryID(String position, String name) {
		return position + "_" + name;
	}

	public static String getName(String secondaryID) {
		// Splits at the first underscore, so a position must not contain one.
		int i = secondaryID.indexOf('_');
		return secondaryID.substring(i + 1);
	}

	/**
	 * Moves a view into the folder of its position in the active perspective, e.g. secondary id
	 * "TOP-LEFT_x" into folder "topleft": Eclipse 4 drops the perspective's placeholders that have
	 * a wildcard in the view id. Without such a folder the view stays where the workbench put it.
	 */
	public static void moveToPositionFolder(IViewPart view) {
		String secondaryID = view.getViewSite().getSecondaryId();
		String folderID = secondaryID.substring(0, secondaryID.indexOf('_')).replace("-", "").toLowerCase();
		MPart part = view.getSite().getService(MPart.class);
		EModelService modelService = view.getSite().getService(EModelService.class);
		MUIElement folder = modelService.find(folderID, modelService.getActivePerspective(modelService.getTopLevelWindowFor(part)));
		if (folder instanceof MPartStack && part.getCurSharedRef() != null) {
			modelService.move(part.getCurSharedRef(), (MPartStack) folder);
			folder.setToBeRendered(true);
		}
	}
}
