/*
 * Downloads a resource from a URL to a local path, either saving the bytes directly or streaming
 * them through a pipe to UnzipUtility.unzip. main reads an optional leading "-u" flag, the
 * destination and the URL, then calls downloadFile. downloadFile first removes anything already at
 * the destination, opens the connection, and copies the response while printing a percentage line
 * that overwrites itself. Failures end the process through System.exit with one of the status
 * constants.
 */
package me.i2000c.filedownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader {
    
    /**
     * Process exit codes: NO_ERROR on success; the others tell which stage stopped the run.
     */
    public static final int NO_ERROR = 0;
    public static final int INVALID_ARGS_ERROR = 1;
    public static final int URL_ERROR = 2;
    public static final int IO_EXCEPTION = 3;
    
    public static void main(String[] args) {
        
        boolean unzipMode;
        String destinationFile;
        
        // "-u" counts only as the first of exactly three arguments; "out -u url" has three
        // arguments but falls through to the usage message.
        if(args.length == 3 && args[0].equals("-u")) {
            
            unzipMode = true;
            destinationFile = args[1];

            try{
                URL sourceURL = new URL(args[2]);
                
                downloadFile(unzipMode, destinationFile, sourceURL);
                
            }catch(MalformedURLException ex) {
                System.err.println("Invalid source URL");
                System.exit(URL_ERROR);
            }
            
        }else if(args.length == 2){
            
            unzipMode = false;
            destinationFile = args[0];

            try{
                URL sourceURL = new URL(args[1]);
                
                downloadFile(unzipMode, destinationFile, sourceURL);
                
            }catch(MalformedURLException ex) {
                System.err.println("Invalid source URL");
                System.exit(URL_ERROR);
            }
            
        }else{
            System.err.println("Usage: java -jar FileDownloader.jar [-u] <destinationFile> <sourceURL>");
            System.err.println("    If the -u option is present and the file is a .zip file, it will be unzipped automatically.");
            System.err.println("    The 'destinationFile' is the name of the file/folder to be created (folder if using -u).");
            System.err.println("    The 'sourceURL' is the source URL for downloading the file.");
            System.exit(INVALID_ARGS_ERROR);
        }
        
        // downloadFile calls System.exit(IO_EXCEPTION) itself when it catches an IOException, so a
        // run that gets here exits with 0.
        System.exit(NO_ERROR);

    }
    
    private static void downloadFile(boolean unzipMode, String destinationName, URL sourceURL){
        
        InputStream input = null;
        FileOutputStream output = null;

        try {

            File destinationFile = new File(destinationName);
            
            // Whatever already sits at the destination is deleted recursively in both modes,
            // before any connection opens; a failed deletion goes straight to the IOException
            // branch below.
            deleteDirectory(destinationFile);

            HttpURLConnection connection = (HttpURLConnection) sourceURL.openConnection();
            
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, "
                    + "like Gecko) Chrome/101.0.4951.64 Safari/537.36");
            
            connection.connect();
            
            input = connection.getInputStream();
            
            // This returns -1 when the response has no Content-Length; the value feeds both the
            // size label and the divisor of every progress line.
            final long fileSize = connection.getContentLengthLong();
            
            System.out.printf("Downloading %s %s in %s ...\n", destinationFile.getName(), getAproxSize(fileSize), destinationName);
            
            if(unzipMode){
                
                // The runnable writes downloaded bytes into pipeOutput on its own thread while
                // this thread hands pipeInput to UnzipUtility.unzip; a single thread doing both
                // could block once the pipe's buffer fills.
                PipedInputStream pipeInput = new PipedInputStream();
                final PipedOutputStream pipeOutput = new PipedOutputStream(pipeInput);
                // The lambda can only capture effectively final locals, and input is assigned more
                // than once, so a final copy is captured instead.
                final InputStream finalInput = input;

                // Feeds the downloaded bytes into the pipe while the unzipper reads from the other end
                Runnable runnable = () -> {
                    try {
                        byte[] buffer = new byte[1024];
                        int bytesReaded, totalBytes = 0;

                        // read returns -1 at end of stream, so the loop stops there.
                        while ((bytesReaded = finalInput.read(buffer)) > 0) {

                            try {
                                pipeOutput.write(buffer, 0, bytesReaded);
                            } catch (IOException ex) {
                                // A failed pipe write, such as when the reading end has been
                                // closed, stops the copy without exiting; the pipe is still closed
                                // below.
                                break;
                            }

                            totalBytes += bytesReaded;

                            // For example, 512000 of 1024000 bytes prints "50.00 %"; the carriage
                            // return lets each update overwrite the previous one on the same line.
                            System.out.printf("%.2f %%\r", (100.0 * totalBytes / fileSize));
                        }
                        
                        // Closing the write end is what lets the reader see end of stream.
                        pipeOutput.close();

                        System.out.println("100.00 %");
                        
                    } catch (IOException ex) {
                        System.err.println("An IOException has occurred: " + ex.getMessage());
                        
                        try {
                            finalInput.close();
                        } catch (Exception ex2) {}
                        
                        // Called from the worker thread, this ends the whole process, including
                        // the unzip running on the main thread.
                        System.exit(IO_EXCEPTION);
                    }
                };

                Thread thread = new Thread(runnable);
                thread.start();

                UnzipUtility.unzip(pipeInput, destinationFile);
                
                try {
                    // Waits for the copier to finish before the streams are closed.
                    thread.join();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                
                input.close();
                
                try {
                    pipeInput.close();
                } catch (IOException ex) {}
                
            }else{
                
                File parentFolder = destinationFile.getParentFile();
                
                // getParentFile is null for a bare name such as "file.bin", which lands in the
                // working directory.
                if(parentFolder != null)
                    parentFolder.mkdirs();

                output = new FileOutputStream(destinationFile);

                byte[] buffer = new byte[1024];
                int bytesReaded, totalBytes = 0;

                while ((bytesReaded = input.read(buffer)) > 0) {

                    output.write(buffer, 0, bytesReaded);

                    totalBytes += bytesReaded;

                    System.out.printf("%.2f %%\r", (100.0 * totalBytes / fileSize));
                }

                System.out.println("100.00 %");

                output.close();
                
            }
            
            input.close();

        } catch (IOException ex) {
            System.err.println("An IOException has occurred: " + ex.getMessage());
            
            try {
                input.close();
            } catch (Exception ex2) {}
            
            try {
                output.close();
            } catch (Exception ex2) {}
            
            System.exit(IO_EXCEPTION);
            
        }
        
    }
    
    /**
     * Deletes children before their folder, because File.delete cannot remove a non-empty
     * directory. A missing path does nothing, and the first failed deletion throws.
     */
    private static void deleteDirectory(File file) throws IOException{
        
        if(!file.exists())
            return;
        
        if(file.isDirectory()){
            File[] entries = file.listFiles();

            // listFiles returns null when a folder cannot be listed; the delete of the folder
            // itself is still attempted.
            if(entries != null) {
                for(File entry : entries) {
                    deleteDirectory(entry);
                }
            }
        }
        
        if(!file.delete()) {
            throw new IOException("Failed to delete " + file);
        }
    }
    
    /**
     * Uses decimal units with integer division, so 1500000 gives "   1 MB (1500000 bytes)". Sizes
     * below 1000, including -1, show only the byte count.
     */
    private static String getAproxSize(long size){
        
        if(size < 1000)
            return "   (" + size + " bytes)";
        
        if(size >= 1000 && size < 1000000)
            return "   " + (size/1000) + " KB (" + size + " bytes)";
        
        if(size >= 1000000 && size < 1000000000)
            return "   " + (size/1000000) + " MB (" + size + " bytes)";
        
        return "   " + (size/1000000000) + " GB (" + size + " bytes)";
    }
    
}
