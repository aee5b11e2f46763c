/*
 * Sends one multipart POST to tPath through Apache HttpClient. Each name=value pair of QueryString
 * becomes a UTF-8 text/plain part, and the file at LocalFile or the bytes in Buffer become a
 * binary part named "F" under FileName. When the file exists and Buffer is also set, both parts
 * are added under "F". Progress goes to the shared gWrap: a start notice, then either the response
 * body or the exception text.
 */
package com.lanrera.activity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class NativeUploadThread extends Thread
{
	// This class uploads data using native java api
	
	GoDBVMActivity activity;
	
	String tPath;
	String RequestHeaders;
	String QueryString;
	String LocalFile;
	String FileName;
	byte[] Buffer;
	
	NativeUploadThread(GoDBVMActivity activity, String tPath, String QueryString, String LocalFile, String FileName, byte[] Buffer, String RequestHeaders)
	{
		this.activity 				= activity;
		this.tPath					= tPath;
		this.QueryString			= QueryString;
		this.LocalFile				= LocalFile;
		this.FileName				= FileName;
		this.Buffer					= Buffer;
		this.RequestHeaders 		= RequestHeaders;
		
		// A relative LocalFile is resolved at construction against the directory of appPath, as in
		// the download thread.
		if (this.LocalFile!=null && this.LocalFile.length()>0 && !this.LocalFile.startsWith("/"))
        {
        	// Paths relative to entry page must be converted to absolute device path
        	this.LocalFile = activity.appPath.substring(0, activity.appPath.lastIndexOf("/")+1) + this.LocalFile;
        }
	}
	
	public void run()
	{
		// Codes passed to postNotify for this upload's stages.
		int GNOTIFY_HTTP_UPLD_FAILURE	= 90;
		int GNOTIFY_HTTP_UPLD_SUCCESS	= 91;
		int GNOTIFY_HTTP_UPLD_START		= 92;
    	
    	HttpClient httpClient 		= new DefaultHttpClient();
 
        HttpPost postRequest 		= new HttpPost(tPath);
        
        MultipartEntity reqEntity 	= new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        
        String n 					= "";
        String v 					= "";
        String[] nv 				= QueryString.split("\\&");
        String[] _nv 				= null;
        
        if (nv!=null)
        {
        	for (int i = 0; i<nv.length; i++)
        	{
        		// A pair "a" gives name a with an empty value, and "a=1" gives name a with value
        		// 1.
        		_nv 				= nv[i].split("\\=");
        		if (_nv!=null)
        		{
        			if (_nv.length==1)
        			{
        				n 			= _nv[0];
        				v 			= "";
        			}
        			if (_nv.length==2)
        			{
        				n 			= _nv[0];
        				v 			= _nv[1];
        			}
        			
        			try
        			{
        				// If a part cannot be built, its exception is dropped and that pair is
        				// left out.
        				reqEntity.addPart(n,new StringBody(v,"text/plain", Charset.forName("UTF-8")));
        			}catch(Exception s){}
        		}
        	}
        }
        
        if (new File(LocalFile).exists())
        {
	        // The existing file goes out as application/octet-stream, using FileName as its name.
	        FileBody fb 			= new FileBody(new File(LocalFile), FileName, "application/octet-stream", null);
	        
	        reqEntity.addPart("F",fb);
	        
	        postRequest.setEntity(reqEntity);
        }
        
        if (Buffer!=null)
        {
        	ByteArrayBody bab 		= new ByteArrayBody(Buffer, FileName);
        	
        	reqEntity.addPart("F",bab);
        	
        	postRequest.setEntity(reqEntity);
        }
        
        BufferedReader reader 		= null;
        
        try
        {
        	GoDBVMActivity.gWrap.postNotify(0, GNOTIFY_HTTP_UPLD_START, 0, "", "");
        	
            HttpResponse response 	= httpClient.execute(postRequest);
		 
	        // The response is read as UTF-8 line by line; readLine drops the line breaks, so the
	        // body reaches postNotify with its lines joined together.
	        reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	        
	        StringBuilder body 		= new StringBuilder();
	        
	        String sResponse;
	        
	        while ((sResponse = reader.readLine()) != null) 
	        {
		    	body.append(sResponse);
		    }
	        
	        GoDBVMActivity.gWrap.postNotify(0, GNOTIFY_HTTP_UPLD_SUCCESS, 0, "", body.toString());
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        	// The failure notice carries the exception's text in place of a body.
        	GoDBVMActivity.gWrap.postNotify(0, GNOTIFY_HTTP_UPLD_FAILURE, 0, "", e.toString());
        }
        finally
        {
        	if (reader!=null)
        	{
        		try
        		{
        			reader.close();
        		}catch(Exception s){}
        	}
        	// Shutting down the connection manager releases its connections whether the request
        	// succeeded or failed.
        	httpClient.getConnectionManager().shutdown();
        }
	}
}
