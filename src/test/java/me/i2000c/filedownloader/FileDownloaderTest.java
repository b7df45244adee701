/*
 * Tests the FileDownloader command-line program end to end. Each test puts response bodies by
 * request path into a map, and an embedded HTTP server on a local port serves them. The program
 * then runs in a separate JVM, and its exit code is compared with the FileDownloader constants.
 * The server starts before each test and stops after it, and the JUnit rule deletes the temporary
 * files and folders.
 */
package me.i2000c.filedownloader;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import static org.junit.Assert.*;

public class FileDownloaderTest {
    
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;
    private String baseURL;
    
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and the chosen port is read back into baseURL
        // once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 means no body. Unknown paths get a 404, which errorExits expects to
            // end as IO_EXCEPTION.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if(body != null) {
                try(OutputStream output = exchange.getResponseBody()){
                    output.write(body);
                }
            }
            // Closing the exchange ends it even on a 404, where no response stream was opened.
            exchange.close();
        });
        server.start();
        baseURL = "http://127.0.0.1:" + server.getAddress().getPort();
    }
    
    @After
    public void stopServer() {
        server.stop(0);
    }
    
    /**
     * Runs the main class from target/classes, so the main code must be compiled there first. The
     * given arguments follow four fixed slots: the java binary, -cp, the class path and the class
     * name.
     */
    private int run(String... args) throws Exception {
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-cp";
        command[2] = new File("target/classes").getAbsolutePath();
        command[3] = FileDownloader.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        
        // Output and errors go to a fresh temporary file, so the child never blocks on a full
        // pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(folder.newFile()).start();
        boolean ended = process.waitFor(30, TimeUnit.SECONDS);
        // A child that did not finish is killed before the assertion fails, so no process outlives
        // the test. exitValue is only reached once the child has ended.
        process.destroyForcibly();
        assertTrue("the program did not end in time", ended);
        return process.exitValue();
    }
    
    @Test
    public void downloadsIntoNewFolder() throws Exception {
        byte[] content = "some served text".getBytes(StandardCharsets.UTF_8);
        served.put("/some.txt", content);
        // The parent folders do not exist yet, so the test checks that the program creates them.
        File destination = new File(folder.getRoot(), "new/folder/out.txt");
        
        assertEquals(FileDownloader.NO_ERROR, run(destination.getPath(), baseURL + "/some.txt"));
        assertArrayEquals(content, Files.readAllBytes(destination.toPath()));
    }
    
    @Test
    public void unzipsIntoFolderReplacingIt() throws Exception {
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try(ZipOutputStream zip = new ZipOutputStream(zipBytes)){
            zip.putNextEntry(new ZipEntry("empty/"));
            // Fifty files sit under nested/folder with no directory entries for those folders, so
            // extraction must create the parents itself.
            for(int i = 0; i < 50; i++) {
                zip.putNextEntry(new ZipEntry("nested/folder/entry_with_a_long_name_" + i + ".txt"));
                zip.write(("entry " + i).getBytes(StandardCharsets.UTF_8));
            }
        }
        served.put("/some.zip", zipBytes.toByteArray());
        File destination = folder.newFolder("outdir");
        File stale = new File(destination, "stale.txt");
        // The assertion below expects this file to be gone, so the folder must be replaced rather
        // than merged into.
        assertTrue(stale.createNewFile());
        
        assertEquals(FileDownloader.NO_ERROR, run("-u", destination.getPath(), baseURL + "/some.zip"));
        assertFalse(stale.exists());
        assertTrue(new File(destination, "empty").isDirectory());
        for(int i = 0; i < 50; i++) {
            File entry = new File(destination, "nested/folder/entry_with_a_long_name_" + i + ".txt");
            assertEquals("entry " + i, new String(Files.readAllBytes(entry.toPath()), StandardCharsets.UTF_8));
        }
    }
    
    @Test
    public void unzipKeepsEntriesInsideFolder() throws Exception {
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try(ZipOutputStream zip = new ZipOutputStream(zipBytes)){
            // The entry climbs one level above outdir into the temporary root. The test expects
            // the run to end as IO_EXCEPTION with nothing written there.
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
        }
        served.put("/slip.zip", zipBytes.toByteArray());
        
        assertEquals(FileDownloader.IO_EXCEPTION, run("-u", folder.newFolder("outdir").getPath(), baseURL + "/slip.zip"));
        assertFalse(new File(folder.getRoot(), "escaped.txt").exists());
    }
    
    @Test
    public void errorExits() throws Exception {
        String destination = new File(folder.getRoot(), "out.txt").getPath();
        
        // No arguments gives INVALID_ARGS_ERROR, "notaurl" gives URL_ERROR, and a path the server
        // does not know gives a 404, which ends as IO_EXCEPTION.
        assertEquals(FileDownloader.INVALID_ARGS_ERROR, run());
        assertEquals(FileDownloader.URL_ERROR, run(destination, "notaurl"));
        assertEquals(FileDownloader.IO_EXCEPTION, run(destination, baseURL + "/missing.txt"));
    }
    
}
