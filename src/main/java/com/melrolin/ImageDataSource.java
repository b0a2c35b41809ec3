package com.melrolin;

import java.io.ByteArrayInputStream;
import java.net.URL;

import sun.awt.image.GifImageDecoder;
import sun.awt.image.ImageDecoder;
import sun.awt.image.JPEGImageDecoder;
import sun.awt.image.URLImageSource;

public class ImageDataSource
extends URLImageSource
{

	ByteArrayInputStream stream;
	boolean useJpeg;
	
    
    public ImageDataSource(URL url) {
        super(url);
    }
    
    
    final protected ImageDecoder getDecoder() {
        if (useJpeg) {
	        return new JPEGImageDecoder(this, stream);
        }
        return new GifImageDecoder(this, stream);
    }
}
