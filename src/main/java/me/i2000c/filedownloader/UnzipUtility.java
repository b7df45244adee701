/*
 * Extracts a zip stream into a folder, creating any directories it needs and refusing any entry
 * whose resolved path would fall outside that folder.
 */
package me.i2000c.filedownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtility {
    
    public static void unzip(InputStream input, File destinationFolder) throws IOException{
        
        destinationFolder.mkdirs();
        // The canonical form resolves ".." and symbolic links, so the check against each entry
        // compares two resolved paths.
        Path destinationPath = destinationFolder.getCanonicalFile().toPath();
        
        // Closing the zip stream closes the given one, so the thread feeding it stops writing
        try(ZipInputStream zipInput = new ZipInputStream(input)){
            
            byte[] buffer = new byte[1024];
            ZipEntry entry;
            
            while((entry = zipInput.getNextEntry()) != null) {
                
                File file = new File(destinationFolder, entry.getName());
                
                // Path.startsWith compares whole name elements, so a sibling such as "outdir2"
                // does not pass for "outdir". An entry named "../escaped.txt" resolves to the
                // parent and throws before it is written, but entries extracted earlier stay on
                // disk.
                if(!file.getCanonicalFile().toPath().startsWith(destinationPath)){
                    throw new IOException("Zip entry is outside of the destination folder: " + entry.getName());
                }
                
                if(entry.isDirectory()){
                    file.mkdirs();
                }else{
                    // A zip may list files without entries for their folders, so the parents are
                    // created here.
                    file.getParentFile().mkdirs();
                    
                    try(FileOutputStream output = new FileOutputStream(file)){
                        int bytesReaded;
                        // read returns -1 at the end of the current entry, so this loop copies
                        // exactly one entry.
                        while((bytesReaded = zipInput.read(buffer)) > 0) {
                            output.write(buffer, 0, bytesReaded);
                        }
                    }
                }
                
                zipInput.closeEntry();
            }
        }
    }
    
}
