/*
 * Runs one HTTP GET or POST through HttpURLConnection. The body goes to a file when one is named,
 * or else is kept in memory and decoded as UTF-8 into buffer, which getOutput returns after run
 * ends. Each stage is reported through the shared gWrap's postNotify: connecting, start, progress
 * at the outset and about every two seconds, then success or failure. dontFormNotify must be
 * called before start to silence those reports. run returns at once if gWrap is null.
 */
package com.lanrera.activity;

import com.lanrera.embedbrow.GUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class NativeDownThread extends Thread 
{
	// This class downloads data using native java api
	
    public static final int GET 						= 0;
    public static final int POST 						= 1;
    
    /**
     * Codes passed as the second argument of postNotify to tell the receiver which stage of the
     * download is reported.
     */
    static final int GNOTIFY_HTTP_DNLD_FAILURE			= 40;
    static final int GNOTIFY_HTTP_DNLD_SUCCESS 			= 41;
    static final int GNOTIFY_HTTP_DNLD_CONNECTING 		= 42;
    static final int GNOTIFY_HTTP_DNLD_START 	        = 43;
    static final int GNOTIFY_HTTP_DNLD_PROGRESS 		= 44;
    static final int GNOTIFY_HTTP_DNLD_ABORTED 			= 45;
    
    long	start			= 0;
    
    GoDBVMActivity activity;
    String url;
    String file;
    int type 				= GET;
    String queryString;
    String headers;
    StringBuffer buffer 	= new StringBuffer("");
    long total				= 0;
    long duration 			= 0;
    int	statCode			= 0;
    String statMessage		= "";
    boolean shouldFrmNtfy 	= true;

    public NativeDownThread(GoDBVMActivity activity, String url, String file)
    {
        this.activity 		= activity;
        this.url 			= url;
        this.file 			= file;
    }
    
    // Constructor
    public NativeDownThread(GoDBVMActivity activity, String url, String file, String queryString, int type, String headers)
    {
        this(activity, url, file);
        this.type = type;
        this.queryString = queryString;
        this.headers = headers;
    }
    
    // We do not need notifications
    public void dontFormNotify()
    {
    	shouldFrmNtfy = false;
    }

    public void run()
    {
    	if (GoDBVMActivity.gWrap==null)
    	{
    		return;
    	}
    	
        // A relative path is joined to the directory of appPath; with appPath /a/b/index.html,
        // file data.txt becomes /a/b/data.txt.
        if (file!=null && file.length()>0 && !file.startsWith("/"))
        {
        	// Paths relative to entry page must be converted to absolute device path
            file = activity.appPath.substring(0, activity.appPath.lastIndexOf("/")+1) + file;
        }

        // Clearing first makes getOutput return only text from this run.
        buffer.setLength(0);
        
        FileOutputStream fos 		= null;
        BufferedInputStream in 	= null;
        
        try
        {
        	String[] requestHeaders 	= null;
        	String[] h 					= null;
        	
        	if (shouldFrmNtfy)
            {
            	GoDBVMActivity.gWrap.postNotify(0, GNOTIFY_HTTP_DNLD_CONNECTING, 0, "", "");
            }
        	
        	if (file!=null && file.length()>0)
            {
                // Opening the stream creates or truncates the file before any network work starts.
                fos = new FileOutputStream(file);
            }
        	
        	URL u = null;
            
            // For GET the query goes into the URL, so url u with query a=1 becomes u?a=1; for POST
            // it is sent as the body further down.
            if (type==GET && queryString!=null && queryString.length() > 0)
            {
                u = new URL(url + "?" + queryString);
            }else
            {
            	u = new URL(url);
            }
            
            URLConnection uc = u.openConnection();
            
            // The cast holds only for http and https URLs; any other scheme throws here and ends
            // in the failure branch.
            HttpURLConnection urlConnection = (HttpURLConnection) uc;
            
            if (headers!=null)
            {
            	requestHeaders = GUtils.csv2Array(headers, "\r\n");
            }
            
            if (requestHeaders!=null && requestHeaders.length>0)
            {
                h = new String[2];
                for (int i = 0; i<requestHeaders.length; i++)
                {
                	int rh = requestHeaders[i].indexOf(":");
                	// Each line is split at its first colon, so "Accept: text/html" sets Accept to
                	// text/html; lines with no colon, or a colon in first place, are skipped.
                	if (rh>0)
                	{
                        h[0] = requestHeaders[i].substring(0, rh).trim();
                        h[1] = requestHeaders[i].substring(rh+1).trim();
                        urlConnection.setRequestProperty(h[0], h[1]);
                    }
                }
            }

            // The method is switched to POST only when a query is present. A query of "NULL" in
            // any case makes a POST with an empty body.
            if (type == POST && queryString!=null && queryString.length()>0)
            {
            	urlConnection.setRequestMethod("POST");
            	
            	if (!queryString.equalsIgnoreCase("NULL"))
            	{
            		urlConnection.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    wr.writeBytes (queryString);
                    wr.flush();
                    wr.close();
                }
            }
            
            statCode = urlConnection.getResponseCode();
            // Reading the code sends the request; both values stay in fields so a later failure
            // can report them, and stay 0 and empty if the request never completes.
            statMessage = urlConnection.getResponseMessage();
            in = new BufferedInputStream(urlConnection.getInputStream());

            if (shouldFrmNtfy)
            {
            	GoDBVMActivity.gWrap.postNotify(0, GNOTIFY_HTTP_DNLD_START, 0, "", "");
            }
            
            // This is -1 when the server sends no length, so progress then reads like 10240/-1.
            int len = uc.getContentLength();
            int ln = 0;
            byte[] buf = new byte[5*1024];
            ByteArrayOutputStream body = new ByteArrayOutputStream();

            start = System.currentTimeMillis();
            total = 0;
            
            if (shouldFrmNtfy)
            {
            	GoDBVMActivity.gWrap.postNotify(0, GNOTIFY_HTTP_DNLD_PROGRESS, 0, "httpdownload", (total + "/" + len + " (0 KBytes/Sec)"));
            }

            while (true)
            {
            	// Progress is throttled: duration is measured from start after each read, and once
            	// it passes 2000 ms a report goes out and the window restarts.
            	if (duration > 2000)
                {
                    if (shouldFrmNtfy)
                    {
                    	GoDBVMActivity.gWrap.postNotify(0, GNOTIFY_HTTP_DNLD_PROGRESS, 0, "httpdownload", (total + "/" + len + " (" + (int)getBWSpeed(1) + " KBytes/Sec)"));
                    }
                    start 	= System.currentTimeMillis();
                    duration = 0;
                }
            	
                ln = in.read(buf);
                // read returns -1 at end of stream; with a non-empty buffer it never returns 0, so
                // this is the only exit.
                if (ln <= 0)
                {
                    break;
                }
                
                // Bytes collect in memory only when no file is open, so a download to a file
                // leaves buffer empty and reports success with an empty string.
                if (fos==null)
                {
                    body.write(buf, 0, ln);
                }else
                {
                    fos.write(buf, 0, ln);
                }
                total 			+= ln;
                duration 		= System.currentTimeMillis() - start;
            }
            // Decoded once at the end, so that a character split across two reads stays whole.
            buffer.append(body.toString("UTF-8"));
            
            if (shouldFrmNtfy)
            {
	            if (buffer.length()>0)
	            {
	            	GoDBVMActivity.gWrap.postNotify(0, GNOTIFY_HTTP_DNLD_SUCCESS, 0, "httpdownload", buffer.toString());
	            }else
	            {
	            	GoDBVMActivity.gWrap.postNotify(0, GNOTIFY_HTTP_DNLD_SUCCESS, 0, "httpdownload", "");
	            }
            }
        }
        catch(Exception e)
        {
            if (shouldFrmNtfy)
            {
            	// The message carries whatever status was recorded before the failure, 0 and empty
            	// if none.
            	GoDBVMActivity.gWrap.postNotify(0, GNOTIFY_HTTP_DNLD_FAILURE, 0, "", "HTTP STATUS CODE "+statCode + ", HTTP STATUS MESSAGE "+statMessage);
            }
            e.printStackTrace();
        }
        finally
        {
        	// Both streams are closed whatever the outcome; errors while closing are dropped.
        	if (in!=null)
        	{
        		try
        		{
        			in.close();
        		}catch(Exception e){}
        	}
        	if (fos!=null)
        	{
        		try
        		{
        			fos.close();
        		}catch(Exception e){}
        	}
        }
        
        System.out.println("NativeDownThread has exited");
    }
    
    public String getOutput()
    {
        return buffer.toString();
    }
    
    /**
     * With measure 1 the result is KB per second, otherwise kilobits per second. For 204800 bytes
     * over 2000 ms with measure 1: 1000*1*204800/1024/2000 = 100. A zero total or duration returns
     * 0 instead of dividing by zero.
     */
    public double getBWSpeed(int measure)
    {
        double bw                  = 0;
        double conversionFactor    = 1024;
        double m                   = 8; //Store and measure in bits
        
        if (measure==1)
        {
            m = 1; //Store and measure in bytes
        }
        if (total!=0 && this.duration!=0)
        {
            bw = (1000 * m * total) / conversionFactor/this.duration;
        }
        return bw;
    }
}
