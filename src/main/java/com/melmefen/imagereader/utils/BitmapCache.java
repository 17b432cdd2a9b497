package com.melmefen.imagereader.utils;

import android.graphics.Bitmap;
import android.net.Uri;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class BitmapCache{

    Map<Uri,SoftReference<Bitmap>> softCache = new HashMap<Uri,SoftReference<Bitmap>>();
    /**
     * Return image from URI saved in cache 
     * @param uri the URI of the file to fetch
     * @return the soft referenced bitmap or null if none
     */
    public Bitmap get(Uri uri ){
        SoftReference<Bitmap> softreference = softCache.get(uri);
        Bitmap result = null;
        if (softreference != null){ 
            result = softreference.get(); 
            if(result == null || result.isRecycled()){
                softreference.enqueue();
                softCache.remove(uri);
                result=null;
            }

        }
        else{ 
            softCache.remove(uri);
        }

        return result;
    }
    
    public void put(Uri uri, Bitmap bitmap){
        if(softCache.containsKey(uri)){
            SoftReference<Bitmap> softReference = softCache.get(uri);
            //replace the previous entry with a new soft reference
            if(softReference!=null){
                softReference.enqueue();
                softReference = new SoftReference<Bitmap>(bitmap);
                softCache.put(uri, softReference);
            }else{
                softReference = new SoftReference<Bitmap>(bitmap);
                softCache.put(uri, softReference); 
            }
        }else{
            SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(bitmap);
            softCache.put(uri, softReference);
        
        }
      
    }
}
