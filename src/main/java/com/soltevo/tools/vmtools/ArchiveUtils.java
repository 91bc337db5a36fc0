package com.soltevo.tools.vmtools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;

public class ArchiveUtils {

    private static final int READ_SIZE = 1067008;

	/**
	 * This method extracts an OVA file into the destination directory
	 * 
	 * @param ovaPath
	 *            Local path to the OVA file
	 * @param outputDir
	 *            The destination directory
	 * @return true if the operation was successful, false otherwise
	 */
    public static boolean extractOva(File ovaPath, File outputDir) throws IOException {
        // create a new tar archive input stream
        try (TarArchiveInputStream ovaStream = new TarArchiveInputStream(new FileInputStream(ovaPath))) {
            if (ovaStream == null) {
            	return false;
            }
            // create a new directory
            outputDir.mkdirs();
            TarArchiveEntry entry = null;
            // get the amount of available space in the destination directory
            long availableSpace = outputDir.getUsableSpace();

            while ((entry = ovaStream.getNextTarEntry()) != null) {
                if (entry.getSize() >= availableSpace)
                    throw new IOException("Not enough disk space available");
                extractEntry(ovaStream, entry, outputDir);
                availableSpace -= entry.getSize();
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return false;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        
        return true;
    }

    private static void extractEntry(TarArchiveInputStream inputStream, TarArchiveEntry entry, File outputDir)
            throws IOException {
        File fileEntry = new File(outputDir, entry.getName());
        File baseDir = outputDir.getCanonicalFile();
        if (!fileEntry.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
            throw new IOException("Entry is outside of the target directory: " + entry.getName());
        }
        // File could be a directory
        if (entry.isDirectory()) {
            fileEntry.mkdirs();
            // should be true if this entry is a directory
            for(TarArchiveEntry e : entry.getDirectoryEntries())
                extractEntry(inputStream, e, fileEntry);
            // a directory has no content to write
            return;
        }
        if (!fileEntry.getParentFile().exists()) {
            fileEntry.getParentFile().mkdirs();
        }
        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(fileEntry));
        try {
            // We specify the size of the buffer to ensure that the TarArchiverInputStream reads in multiples of 512 bytes
            IOUtils.copy(inputStream, outputStream, READ_SIZE);
        } finally {
            outputStream.close();
        }
    }
}
