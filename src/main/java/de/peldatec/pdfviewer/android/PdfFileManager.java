package de.peldatec.pdfviewer.android;

import android.content.Context;

import de.peldatec.common.android.FileManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * File manager showing PDF files
 */
public final class PdfFileManager extends FileManager
{

	private final List supportedExtensions = Arrays.asList(new String[] { "pdf" });
	
	/**
	 * Creates a new instance
	 * 
	 * @param	context	application context
	 */
	public PdfFileManager(final Context context)
	{
		super(context);
	}

	/**
	 * Only pdf files are shown
	 */
	public final List getFilter()
	{
		// Only files with extensions in this list are shown.
		return supportedExtensions;
	}

	/**
	 * Get the icon for PDF files
	 * 
	 * @return resource ID of the icon
	 */
	public final int getFileIconId()
	{
		return getResourceId("pdf", "drawable");
	}

	/**
	 * Get the icon for folders
	 * 
	 * @return resource ID of the icon
	 */
	public final int getFolderIconId()
	{
		return getResourceId("folder", "drawable");
	}

	/**
	 * Get the icon for half-open folders
	 * 
	 * @return resource ID of the icon
	 */
	public final int getHalfOpenFolderIconId()
	{
		return getResourceId("folder_halfopen", "drawable");
	}

	/**
	 * Get the icon for the parent folder
	 * 
	 * @return resource ID of the icon
	 */
	public final int getParentIconId()
	{
		return getResourceId("parent", "drawable");
	}

	/**
	 * Loads a directory.
	 * In recursive mode, directories containing a .nomedia file are skipped.
	 * 
	 * @param dir	directory to load
	 */
	protected final void loadDirectory(File dir) {
		// The .nomedia check applies only in recursive mode; in non-recursive mode such
		// directories still load.
		if (!(new File(dir, ".nomedia")).exists() || !isRecursive()) {
			super.loadDirectory(dir);
		}
	}
}
