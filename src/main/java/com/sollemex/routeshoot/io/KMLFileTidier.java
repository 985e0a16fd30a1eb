package com.sollemex.routeshoot.io;

import com.sollemex.routeshoot.util.Config;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

public abstract class KMLFileTidier {

	private static final String KML_EXTENSION=".kml";
	/**
	 * Removes the KML files lying in media folder (only) that have no video file associated to them.
	 */
	public static void removeOrphanedFiles(){

		// With no SD card mounted the media folder is not touched at all.
		if(Config.isSDCardMounted()==false)
			return;

		final File fileMediaFolder=Config.getMovieFolder();

		if(fileMediaFolder.exists()==false || fileMediaFolder.isDirectory()==false)
			return;

		//For each kml file in folder
		for (final File file : fileMediaFolder.listFiles(new FilenameFilter() {
		    @Override
		    public boolean accept(final File dir, final String name) {
		        // The match ignores case, so ".KML" files are also checked.
		        return new File(dir, name).getName().toLowerCase(Locale.US).endsWith(KML_EXTENSION);
		    }
		})) {
		    // Only the trailing extension, in whatever case, is cut off.
		    final String videoFilePath=file.getAbsolutePath().substring(0, file.getAbsolutePath().length()-KML_EXTENSION.length());
		    File videoFile=new File(videoFilePath);
		    if(videoFile.exists()==false){
		    	//kml is orphan, trash out
		    	file.delete();
		    }
		}



	}
}
