/*
 * Shows images on ImageView widgets from a local file path or an HTTP URL, with a process-wide
 * cache of soft references keyed by the path string. display serves a cached bitmap at once,
 * otherwise shows the "default_bg" placeholder and starts an AsyncTask that reads or downloads and
 * decodes the image off the UI thread, caches it and hands it back in onPostExecute. The view's
 * tag carries the latest path, so a result is applied only to a view still waiting for that path.
 * display must run on the UI thread, as AsyncTask.execute requires.
 */
package com.zenvono.pay.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 通过网络或者本地文件路径获得图片并且设置到ImageView上面
 *
 */
public final class ImageLoader {

    /**
     * Shared by every loader; soft references let the collector reclaim bitmaps under memory
     * pressure, after which lookups miss and the image is loaded again.
     */
    private static ConcurrentHashMap imageCache = new ConcurrentHashMap();
    /**
     * Holds each running task until its onPostExecute removes it; only touched on the UI thread.
     */
    private Set pendingTasks;
    private Context context;
    private String logTag = "ImageLoadManager...";

    public enum ImageSource {
        FILE_PATH, // 直接读取文件
        FILE_URL, // 一个图片链接，然后加载图片
        FILE_RESOURCE_ID;
    }

    public ImageLoader(Context ctx) {
        this.context = ctx;
        pendingTasks = new HashSet();
    }
    /**
     * 加载图片并显示到ImageView上
     */
    public final void display(ImageSource imageSource, String filePath, ImageView view) {
    	// The tag marks the path the view shows last, so an earlier task that ends late is dropped.
    	view.setTag(filePath);
    	// A null or blank path shows the placeholder and starts no task.
    	if (filePath == null || filePath.trim().equals("")) {
    		view.setImageResource(ResUtil.getDrawableId(context, "default_bg"));
    		return;
    	}
        Bitmap cachedBitmap = getCachedBitmap(filePath);
        if (cachedBitmap != null) {
            view.setImageBitmap(cachedBitmap);
        } else {
            view.setImageResource(ResUtil.getDrawableId(context, "default_bg"));
            LoadTask task = new LoadTask(imageSource, view);
            pendingTasks.add(task);
            task.execute(new String[]{filePath});
        }
    }

    /**
     * Null when the path was never cached, when its bitmap was reclaimed, or when the stored
     * reference holds null because decoding failed.
     */
    private static Bitmap getCachedBitmap(String imagePath) {
        try {
            if (imageCache.get(imagePath) == null) {
                return null;
            }
            return (Bitmap) ((SoftReference) imageCache.get(imagePath)).get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies in 2048-byte reads until end of stream and closes the input; a 5000-byte body takes
     * reads of 2048, 2048 and 904.
     */
    private static byte[] readStream(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        for(int i = 0; (i = input.read(buffer)) != -1;) {
        	output.write(buffer,0, i);
        }
        output.close();
        input.close();

        return output.toByteArray();
    }
    
    /**
     * GET with a 10-second connect and 20-second read timeout; any failure returns null, and the
     * connection is disconnected in every case after the body is read.
     */
    private static byte[] downloadBytes(String imagePath) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(imagePath);
            con = (HttpURLConnection)url.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(20000);
            con.setRequestMethod("GET");
            con.connect();

            return readStream(con.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return null;
    }


    private final class LoadTask extends AsyncTask {
        private String imagePath;
        private ImageView imageView;
        private ImageSource sourceType;

        public LoadTask(ImageSource type, ImageView view) {
        	this.sourceType = type;
            this.imageView = view;
        }

        /**
         *<pre>参数一:图片路径
         * 返回一:Bitmap对象</pre>
         */
        protected final Object doInBackground(Object ...params) {
            return decodeImage((String[])params);
        }

        /**
         * FILE_RESOURCE_ID is not handled and yields null, as do a missing file and a failed
         * download.
         */
        private Bitmap decodeImage(String ... params) {
        	imagePath = params[0];
            Bitmap bitmap = null;
			try {
				if (sourceType == ImageSource.FILE_PATH) {
					// 图片文件路径,直接读取
					File localFile = new File(imagePath);
					if (!localFile.exists()) {
						return null;
					}
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes at half width and height, so an 800x600 file becomes 400x300, a
					// quarter of the memory.
					options.inSampleSize = 2;
					bitmap = BitmapFactory.decodeFile(imagePath, options);
					imageCache.put(imagePath, new SoftReference(bitmap));
					return bitmap;
				} else if (sourceType == ImageSource.FILE_URL) {
					// 图片URL地址，下载后加载
					byte[] imageBytes = downloadBytes(imagePath);

					if (imageBytes == null) {
						return null;
					}
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					bitmap = BitmapFactory.decodeByteArray(imageBytes, 0,
							imageBytes.length, options);
					imageCache.put(imagePath, new SoftReference(bitmap));
					return bitmap;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return null;
        }
        
        /**
         * This runs on the UI thread. A null result, or a view that has since been given another
         * path, keeps what the view shows.
         */
        @Override
        protected final void onPostExecute(Object bitmap) {
            Bitmap bitmapResult = (Bitmap)bitmap;
            // Removed before the checks, so the set keeps no finished task whatever the result.
            pendingTasks.remove(this);
            try {
            	if (this.imageView != null) {
                    if (bitmapResult != null) {
                        if (imagePath.equals(this.imageView.getTag())) {
                            this.imageView.setImageBitmap(bitmapResult);
                        }
                    } else {
                    	Log.e(logTag, "The bitmap result is null...");
                    }
                } else {
                    Log.e(logTag, "The imageView is null...");
                    this.imageView.setImageResource(ResUtil.getDrawableId(context, "default_bg"));
                    return;
                } 
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
    		}
        }
    }
}
