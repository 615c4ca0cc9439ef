/*
 * Serves files over HTTP/1.0 from a loopback-only socket on its own thread, which both
 * constructors start at once. run binds to the given port, or to any free port when it is 0,
 * stores the bound port and marks the service ready. It then accepts one connection at a time and
 * passes each to http_handler, until a request for "finish" ends the loop. Requested paths
 * starting with "/" are read from the file system only when they resolve inside the data folder;
 * all others are opened from the assets. Callers should wait for isReady before reading getPort,
 * since the real port is known only after binding. One work buffer serves every request because
 * connections are handled strictly one after another.
 */
package com.telsatia.lib.service;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class YGHttpService extends Thread {

	/**
	 * When false, ylog does nothing, so all diagnostic logging is off.
	 */
	private static final boolean YDEBUG = false;
	private static final String YDEBUGTAG = "YHTTPSERVER";

    /**
     *
     * Constants and Static variables
     *
     */

    private final int BLOCK_SIZE = 1024;


    /**
     *
     * Member variables
     *
     */

    private AssetManager mAssetManager;

    private File mDataFolder;

    /**
     * Reused for every response body; this works only because requests are never handled
     * concurrently.
     */
    private byte[] mWorkBuffer = new byte[BLOCK_SIZE];

    /**
     * 0 asks for any free port; run replaces it with the port actually bound.
     */
    private int mPort;

    /**
     * Volatile because the server thread sets it and other threads poll it through isReady.
     */
    private volatile boolean mIsReady = false;

    private InetSocketAddress mServiceAddress;


    /**
     *
     * Inner Implementation
     *
     */

    public YGHttpService(int port, AssetManager assetManager, File dataFolder) {
        mPort = port;
        mAssetManager = assetManager;
        mDataFolder = dataFolder;
        // Construction alone launches the server. Binding happens later on the new thread, so
        // isReady is false when the constructor returns.
        start();
    }


    public YGHttpService(AssetManager assetManager, File dataFolder) {
        mPort = 0;
        mAssetManager = assetManager;
        mDataFolder = dataFolder;
        start();
    }


    /**
     * Builds the status line and headers, picking the content type from the extension that comes
     * before any query. For "app.js?v=2" the query starts at 6 and the dot is at 3, so ext is
     * "js". A name with no dot, such as "finish", is served as html.
     */
    private String construct_http_header(int return_code, String url_name) {

        String header = "HTTP/1.0 ";

        // search for "?" to leave out the query part of the URL
        int queryIndex = url_name.indexOf("?");

        if(queryIndex < 0) {
            queryIndex = url_name.length();
        }

        // take the extension into "ext"
        int dotIndex = url_name.lastIndexOf(".", queryIndex); // search for the "."

        String ext = null;

        if(dotIndex < 0) {
            ext = "html";
        }
        else {
            // stop at the "?" to disregard the .js?asdfasd part of the url
            ext = url_name.substring(dotIndex+1,queryIndex);
            ext = ext.toLowerCase();
        }

        // construct return message
        switch (return_code) {

            case 200: header+= "200 OK"; break;
            case 400: header+= "400 Bad Request"; break;
            case 403: header+= "403 Forbidden"; break;
            case 404: header+= "404 Not Found"; break;
            case 500: header+= "500 Internal Server Error"; break;
            case 501: header+= "501 Not Implemented"; break;
        }

        header += "\r\n"; // next line

        header += "Connection: close\r\n"; // we close the connection after being done
        header += "Server: SimpleHTTPtutorial v0\r\n"; // just an ID string

        if( (ext.equals("jpg")) || (ext.equals("jpeg")) )
            header+= "Content-Type: image/jpeg\r\n";

        else if(ext.equals("gif"))
            header+= "Content-Type: image/gif\r\n";

        else if(ext.equals("png"))
            header+= "Content-Type: image/png\r\n";

        else if(ext.equals("js"))
            header+= "Content-Type: application/x-javascript\r\n";

        else if(ext.equals("swf"))
            header+= "Content-Type: application/x-shockwave-flash\r\n";

        else if(ext.equals("mp3"))
            header+= "Content-Type: audio/mpeg3\r\n";

        else
            header+= "Content-Type: text/html\r\n";


        // The blank line ends the header; the body follows directly.
        header+= "\r\n"; // this marks the end of the HTTP header
        return header;
    }


    /**
     * Handles a single request; returns true when the client asked the service to finish.
     */
    private boolean http_handler(BufferedReader infile, DataOutputStream outdata) {

        // Stays false on every path below; only the "finish" request returns true.
        boolean result = false;
        String fileRequested = new String();
        int method = 0; // 1=GET 2=HEAD

        try {
            // first we find the line which has the GET, HEAD or POST command
            String line = infile.readLine();
            String line2 = new String(line); // copy that, so I can cut it all up
            line.toUpperCase();

            // Any other method, including POST, leaves method at 0 and gets a 501.
            if(line.startsWith("GET") == true)
            {
                method = 1;
            }

            if(line.startsWith("HEAD") == true)
            {
                method = 2;
            }

            // if we haven't found the HEAD/GET command, return error code 501
            if(method == 0) {
                try {
                    outdata.writeBytes(construct_http_header(501, fileRequested));
                    outdata.close();
                    return result;
                } catch (Exception e) {
                    ylog("Got exception in http_handler. Error:"+e.getMessage());
                }
            }

            line = line2;
            // we have to parse the GET request
            int beginIndex = 0;
            int endIndex = 0;
            boolean inSpace = false;

            // Finds the first two spaces around the target. For "GET /index.html HTTP/1.0",
            // beginIndex is 3 and endIndex is 15.
            for(int i=0; i < line.length(); i++) {

                if(line.charAt(i) == ' ' && inSpace == true)
                {
                    endIndex = i;
                    break; // get out of the loop, if we find a space after the filename
                }

                if( (line.charAt(i) == ' ') && inSpace == false)
                {
                    beginIndex = i;
                    inSpace = true;
                }
            }

            // Skipping the space and the leading slash gives "index.html". A file-system path
            // therefore needs a double slash, since "//data/x" yields "/data/x". Without a second
            // space, endIndex stays 0, substring throws, and fileRequested stays empty.
            fileRequested = line.substring(beginIndex+2,endIndex);
        }
        catch (Exception e) {
            ylog("errorr"+e.getMessage());
        }

        ylog("Client requested:"+fileRequested);

        // Replies "DONE" and returns true, which ends the accept loop in run.
        if(fileRequested.equals("finish")) {
            try {
                outdata.writeBytes(construct_http_header(200, fileRequested));
                outdata.writeBytes("DONE");
                outdata.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }

        InputStream infileStream;

        try {

            // the query, if any, is no part of the file's name
            String fileName = fileRequested.split("\\?", 2)[0];

            // absolute paths come from the file system, inside the application's data folder only;
            // everything else from the assets
            if (fileName.startsWith("/")) {
                // Canonical paths resolve ".." and links, so a path escaping the folder is
                // rejected. The appended separator stops a sibling folder that merely shares the
                // prefix, such as "files2", from passing. A rejected path is reported as 404.
                if (!new File(fileName).getCanonicalPath().startsWith(mDataFolder.getCanonicalPath() + File.separator)) {
                    throw new FileNotFoundException(fileName);
                }
                infileStream = new FileInputStream(fileName);
            }
            else {
                // Asset names are relative to the assets root.
                infileStream = mAssetManager.open(fileName);
            }

            try {
                // construct the proper http response
                outdata.writeBytes(construct_http_header(200, fileRequested));

                // we have to do this only for the GET method
                if(method == 1) {
                    int readCount;
                    // Copies the body in chunks of at most BLOCK_SIZE bytes.
                    while ((readCount = infileStream.read(mWorkBuffer, 0, BLOCK_SIZE)) != -1) {
                        outdata.write(mWorkBuffer, 0, readCount);
                    }
                }

                outdata.close(); // we are done writing the data out, so close it.
                infileStream.close(); // we don't need it anymore either.

            } catch (Exception e) {
                ylog("error"+e.getMessage());
                // the client went away mid-transfer: release the file and the connection
                try {
                    infileStream.close();
                    outdata.close();
                } catch (IOException e2) {
                }
            }
        }
        catch (Exception e) {
            // if that doesn't work, send an error 404
            try {
                // A missing asset, a missing file and a path outside the data folder all end here
                // as 404.
                outdata.writeBytes(construct_http_header(404, fileRequested));
                outdata.close();
            } catch (Exception e2) {
                /* ignored */
            }

            ylog("error"+e.getMessage());
        }

        return result;
    }


    /**
     * Routes every diagnostic through the YDEBUG switch.
     */
    private void ylog(String message) {
		if (YDEBUG) {
			Log.d(YDEBUGTAG, message);
		}
	}

    /**
     * @return the mPort
     */
    public int getPort() {
        // Returns the requested port until run has bound; after that, the actual port.
        return mPort;
    }

    /**
     * @return ready state
     */
    public boolean isReady() {
        return mIsReady;
    }

    /**
     * Shared by run and stopTask; stopTask may also be called from another thread.
     */
    private ServerSocket serversocket = null;
    private Socket connectionsocket = null;

    public void run() {

        try {

            ylog("Trying to bind to localhost on port "+mPort+"...");

            // A null name resolves to the loopback address, so only clients on this device can
            // connect.
            InetAddress loopbackAddress = InetAddress.getByName(null);

            if (mPort == 0) {
                serversocket = new ServerSocket();
                // Binding to port 0 lets the system choose a free port.
                serversocket.bind(new InetSocketAddress(loopbackAddress, 0));
            }
            else {
                // A backlog of 0 makes ServerSocket use its default queue length.
                serversocket = new ServerSocket(mPort, 0, loopbackAddress);
            }

            // Stored so getPort reports the real port even when 0 was requested.
            mPort = serversocket.getLocalPort();

            mServiceAddress = (InetSocketAddress) serversocket.getLocalSocketAddress();

        }
        catch (Exception e) {
            // On a bind failure the thread ends and isReady stays false for good.
            ylog("Failed to start YGHttpService. Fatal Error:"+e.getMessage());
            return;
        }

        ylog("YGHttpService is ready!");
        // Set only after the port is known, so a caller that sees true can read getPort.
        mIsReady = true;

        BufferedReader infile;
        DataOutputStream outdata;

        boolean done = false;

        while(!done) {

            ylog("YGHttpService is ready, Waiting for requests...");

            try {
                // wait for a connection from a client
                connectionsocket = serversocket.accept();

                // setup up the reading and writing channels
                infile = new BufferedReader(new InputStreamReader(connectionsocket.getInputStream()));
                // Each connection serves one request; http_handler closes the output when it is
                // done.
                outdata = new DataOutputStream(connectionsocket.getOutputStream());

                // Only a "finish" request makes this true and ends the loop.
                done = http_handler(infile, outdata);
            }
            catch (IOException e) {
                ylog("Got exception during handling the received request. Error:"+e.getMessage());

                // After stopTask closes and clears the server socket, the blocked accept fails and
                // this check ends the loop. Errors on a single connection keep the server running.
                if (serversocket == null)
                    done = true;
            }
        }

        // A normal finish releases both sockets through the same path an outside caller uses.
        stopTask();
    }

    /**
     * Closes both sockets, ignores close errors and clears the fields, so a second call does
     * nothing.
     */
    public void stopTask() {

        try {

            if (serversocket != null)
                serversocket.close();
        }
        catch (IOException e) {
        }

        // Cleared after closing so run's error handler can see that the server was stopped.
        serversocket = null;

        try {

            if (connectionsocket != null)
                connectionsocket.close();
        }
        catch (IOException e) {
        }

        connectionsocket = null;
    }

}
