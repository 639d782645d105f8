/*
 * Downloads each URL in urls to the file at the same index in files on a background thread, and
 * reports progress as whole numbers from 0 to 100. Each download gets an equal slice of 0–99 and
 * 100 is published at the end. The result is "succ" when every download succeeds and null when any
 * fails. A failed download does not stop the rest.
 */
package com.milelin.agao;

import android.content.Context;
import android.os.AsyncTask;

import com.milelin.base.WsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class ImageSaveTask extends AsyncTask<Integer, Integer, String>
{
    String[] urls;
    
    String[] files;
    
    public ImageSaveTask(Context context,String[] urls,String[] files)
    {
        this.urls = urls;
        this.files = files;
    }
    
    @Override
    protected void onPreExecute()
    {
        
    }
    
    @Override
    protected void onPostExecute(String result)
    {
        
    }
    
    /**
     * Copies the stream in 2048-byte chunks and returns true only if it reaches end of stream. A
     * malformed URL or I/O error is printed and returns false. Both streams are closed in finally
     * either way.
     */
    public boolean download(String url,String file,float progressfrom,float progressto)
    {
        InputStream input = null;
        OutputStream output = null;
        try 
        {
            URL remote = new URL(url);
            input = remote.openStream();
            output = new FileOutputStream(file);
        
            byte[] buffer = new byte[2048];
            int length;
            float progress = progressfrom;
            int oldint = (int)progressfrom;
            while ((length = input.read(buffer)) != -1) 
            {
                output.write(buffer, 0, length);
                // Each chunk adds a tenth of the slice, e.g. the slice 0–33 adds 3.3 per chunk.
                // Values are published only when the integer part rises and stays within
                // progressto, so chunks past the tenth publish nothing.
                float addprogress = (progressto - progressfrom) / 10;
                progress += addprogress;
                int tmpint = (int)progress;
                if (tmpint > oldint)
                {
                    oldint = tmpint;
        
                    if (oldint <= progressto)
                    {
                        publishProgress(oldint);
                    }
                }
            }
            return true;
        }
        catch (MalformedURLException  e) 
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally 
        {
            if (output != null) 
            {
                try 
                {
                    output.close();
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
            if (input != null) 
            {
                try 
                {
                    input.close();
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
    

    @Override
    protected String doInBackground(Integer... params)
    {
        float progressfrom = 0f;
        // With 3 URLs the step is 33, giving slices 0–33, 33–66 and 66–99. An empty array skips
        // the loop and still publishes 100 and returns "succ".
        float step = 99 / (float)urls.length;
        float progressto = step;
        String ret = "succ";
        for (int i=0;i<urls.length;i++)
        {
            String url = urls[i];
            String file = files[i];
            boolean succ = download(url, file, progressfrom, progressto);

            if (!succ)
            {

                // Marks the whole run as failed but keeps going with the remaining downloads.
                ret = null;
            }
            else
            {
                File f = new File(file);
                // Stamps the file with the current time and logs whether it worked; a failure here
                // does not change the result.
                succ = f.setLastModified(System.currentTimeMillis());
                WsUtil.err("set " + f.getAbsolutePath() + " lastModeified date " + succ);
            }
            
            progressfrom = progressto;
            progressto += step;
        }
        publishProgress(100);
       
        
        return ret;
    }


    
    
}
