/*
 * Static helpers for copying and moving files, resizing, cropping and saving bitmaps, finding the
 * app's main OBB expansion files, reading video duration and rotation, publishing images and
 * videos to the DCIM album, and checking whether the app's process is in the foreground. No state
 * is kept between calls except constants. Several helpers read DDMActivity.sInstance for the
 * internal files directory or the content resolver, so that instance must be set before they run.
 * The file-writing helpers catch exceptions, print the stack trace and return false instead of
 * throwing.
 */
package com.fennenia.framework;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.List;

public class DDMCommon
{
    /**
     * Used as both the title and the display name of each entry added by InsertImageToAlbum and
     * InsertVideoToAlbum, so those entries do not carry the file's own name.
     */
    static final String AppName = "ChatterPix";

    /**
     * Copies srcPath to dstPath with a FileChannel transfer, then deletes the source; dstPath is
     * created or truncated. If opening either stream or the copy throws, false is returned before
     * the delete, so the source stays in place.
     */
    public static boolean MoveFile( String srcPath, String dstPath )
    {
        try( FileInputStream inStream = new FileInputStream( srcPath ); FileOutputStream outStream = new FileOutputStream( dstPath ) )
        {
            FileChannel inChannel = inStream.getChannel();
            Log.d( "size", " " + inChannel.size() );
            FileChannel outChannel = outStream.getChannel();
            // transferTo may copy fewer bytes than requested, so it is called until all are copied.
            for( long copied = 0; copied < inChannel.size(); )
            {
                copied += inChannel.transferTo( copied, inChannel.size() - copied, outChannel );
            }
            // The streams are closed before the source is deleted; the try-with-resources close
            // that follows repeats it, which does nothing on an already closed stream.
            inChannel.close();
            inStream.close();
            outStream.flush();
            outStream.close();
            File f = new File( srcPath );
            f.delete();
            return true;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        return false;
    }

    /** Returns false when the file could not be written. */
    public static boolean CropAndZoomImage( Bitmap bitmap, String fileName, int newWidth, int newHeight )
    {
        // Scales and center-crops to exactly newWidth by newHeight, then writes a JPEG at quality
        // 100 whatever extension fileName has.
        Bitmap myBitmap = CropAndZoomImage( bitmap, newWidth, newHeight );
        try( FileOutputStream out = new FileOutputStream( fileName ) )
        {
            myBitmap.compress( Bitmap.CompressFormat.JPEG, 100, out );
            out.flush();
            return true;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        return false;
    }
    
    /** Returns false when the file could not be written. */
    public static boolean SaveImage( Bitmap bitmap, String fileName )
    {
        try( FileOutputStream out = new FileOutputStream( fileName ) )
        {
            // The extension check ignores case: "a.PNG" is written as PNG and any other name as
            // JPEG, both at quality 100.
            bitmap.compress( fileName.toLowerCase().endsWith( ".png" ) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out );
            out.flush();
            return true;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Scales the bitmap so it covers newWidth by newHeight with its aspect ratio kept, then cuts
     * out the centered region of exactly that size. Example: 400x300 into 200x200 scales to
     * 266x200 (200*400/300, truncated) and crops from x = (266-200)/2 = 33.
     */
    public static Bitmap CropAndZoomImage( Bitmap bitmap, int newWidth, int newHeight )
    {
        int origWidth = bitmap.getWidth();
        int origHeight = bitmap.getHeight();
        int scaledBitmapWidth = 0;
        int scaledBitmapHeight = 0;

        // Compares aspect ratios by cross-multiplying in integers. It is true when the source is
        // relatively wider than the target, so height is matched and width overflows; otherwise
        // width is matched and height overflows.
        if( origWidth * newHeight > origHeight * newWidth )
        {
            scaledBitmapHeight = newHeight;
            scaledBitmapWidth = ( newHeight * origWidth ) / origHeight;
        }
        else
        {
            scaledBitmapWidth = newWidth;
            scaledBitmapHeight = ( newWidth * origHeight ) / origWidth;
        }

        Bitmap scalledBitmap = Bitmap.createScaledBitmap( bitmap, scaledBitmapWidth, scaledBitmapHeight, true );
        Bitmap croppedImage = null;
        // The side that overflows is the one cropped, with half the excess removed at the start;
        // on an odd excess the extra pixel is dropped at the far edge.
        if( scalledBitmap.getWidth() > newWidth )
        {
            int cropx = ( scalledBitmap.getWidth() - newWidth ) / 2;
            croppedImage = Bitmap.createBitmap( scalledBitmap, cropx, 0, newWidth, newHeight );
        }
        else
        {
            int cropy = ( scalledBitmap.getHeight() - newHeight ) / 2;
            croppedImage = Bitmap.createBitmap( scalledBitmap, 0, cropy, newWidth, newHeight );
        }

        // createBitmap may hand back its source when the region covers the whole bitmap, and
        // createScaledBitmap may hand back the caller's bitmap when its size already fits. Recycling
        // in either case would destroy a bitmap still in use.
        if( scalledBitmap != croppedImage && scalledBitmap != bitmap )
        {
            scalledBitmap.recycle();
        }

        return croppedImage;
    }

    /**
     * Example: 400x300 with shortSide 150 gives 200x150 (150*400/300). A square bitmap takes the
     * else branch and becomes shortSide by shortSide.
     */
    public static Bitmap ScaleImage( Bitmap bitmap, int shortSide )
    {
        int scaledWidth;
        int scaledHeight;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // The shorter side becomes shortSide, the longer one keeps the aspect ratio
        if( width > height )
        {
            scaledWidth = ( shortSide * width ) / height;
            scaledHeight = shortSide;
        }
        else
        {
            scaledWidth = shortSide;
            scaledHeight = ( shortSide * height ) / width;
        }

        return Bitmap.createScaledBitmap( bitmap, scaledWidth, scaledHeight, true );
    }

    /**
     * Creates a fixed folder under the external storage root, then subFolder inside it. This is
     * done one level at a time because mkdir makes only a single directory.
     */
    public static String CreateExternalAppFolder( String subFolder )
    {
        String subFoldersPath = Environment.getExternalStorageDirectory().getPath() + "/fennenia";
        File subFolders = new File( subFoldersPath );
        if( false == subFolders.exists() )
        {
            subFolders.mkdir();
        }
        subFoldersPath += File.separator + subFolder;
        subFolders = new File( subFoldersPath );
        if( false == subFolders.exists() )
        {
            subFolders.mkdir();
        }
        return subFoldersPath;
    }
    
    /**
     * Builds <external root>/Android/obb/<package>/main.<mainVersionCode>.<package>.obb. It
     * returns that path only when storage is mounted, the package folder exists, mainVersionCode
     * is positive and the file is present; otherwise it returns null.
     */
    public static String GetMainApkExpansionPathName( Context c, int mainVersionCode )
    {
        String state = Environment.getExternalStorageState();
        if( Environment.MEDIA_MOUNTED.equals( state ) )
        {
            String packageName = c.getPackageName();
            File root = Environment.getExternalStorageDirectory();
            File expPath = new File( root.toString() + DDMCommon.EXP_PATH + packageName );
            if( expPath.exists() )
            {
                if( mainVersionCode > 0 )
                {
                    String strMainPath = expPath + File.separator + "main." + mainVersionCode + "." + packageName + ".obb";
                    File main = new File( strMainPath );
                    if( main.isFile() )
                    {
                        return strMainPath;
                    }
                }
            }
        }
        return null;
    }

    // Returns the file name (not the full path) of the main OBB with the highest version
    public static String GetLatestApkExpansionPathName( Context c )
    {
        String state = Environment.getExternalStorageState();
        if( Environment.MEDIA_MOUNTED.equals( state ) )
        {
            String packageName = c.getPackageName();
            File root = Environment.getExternalStorageDirectory();
            File expPath = new File( root.toString() + DDMCommon.EXP_PATH + packageName );
            if( expPath.exists() && expPath.isDirectory() )
            {
                String[] contents = expPath.list();
                int maxVersion = 0;
                String maxFileName = null;
                for( String strFile : contents )
                {
                    // Only names starting with "main." and ending in "<package>.obb" count. The
                    // second dot-separated segment is the version, so "main.12.<package>.obb"
                    // gives 12. Since maxVersion starts at 0, a version-0 file is never chosen,
                    // and null comes back when nothing matches.
                    if( strFile.startsWith( "main." ) && strFile.endsWith( packageName + ".obb" ) )
                    {
                        String[] parts = strFile.split( "\\." );
                        int version = Integer.parseInt( parts[1] );
                        if( version > maxVersion )
                        {
                            maxVersion = version;
                            maxFileName = strFile;
                        }

                    }
                }
                return maxFileName;
            }
        }
        return null;
    }

    /**
     * Passing false for ownerOnly grants read and write to all users, not only the owner. The
     * boolean results of both calls are not used.
     */
    public static void SetFullAccess( String pathName )
    {
        File file = new File( pathName );
        file.setReadable( true, false );
        file.setWritable( true, false );
    }

    /**
     * Returns seconds. The metadata value is milliseconds, so "2500" becomes 2.5.
     */
    public static float GetVideoDuration( String videoPath )
    {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        // DDMActivity.sInstance must be set before this is called.
        String fileLoc = DDMActivity.sInstance.getFilesDir().getAbsolutePath();
        // Absolute paths outside the internal files directory and external storage are treated as
        // relative to it. The prefix is added without a separator, so "/clip.mp4" becomes "<filesDir>/clip.mp4".
        if( videoPath.startsWith( File.separator ) && !videoPath.startsWith( fileLoc ) && !videoPath.startsWith( Environment.getExternalStorageDirectory().getAbsolutePath() ) )
        {
            videoPath = fileLoc + videoPath;
        }
        metaRetriever.setDataSource( videoPath );
        String strDuration = metaRetriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DURATION );
        ReleaseRetriever( metaRetriever );
        long duration = Long.parseLong( strDuration );

        return (duration / 1000.0f);
    }

    /**
     * Returns the rotation in degrees from the video's metadata, or 0 when it has none. Paths are
     * resolved the same way as in GetVideoDuration.
     */
    static public int GetVideoDegree( String a_path )
    {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();

        String fileLoc = DDMActivity.sInstance.getFilesDir().getAbsolutePath();
        if( a_path.startsWith( File.separator ) && !a_path.startsWith( fileLoc ) && !a_path.startsWith( Environment.getExternalStorageDirectory().getAbsolutePath() ) )
        {
            a_path = fileLoc + a_path;
        }
        
        metaRetriever.setDataSource( a_path );
        String strRotation = metaRetriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION );
        ReleaseRetriever( metaRetriever );

        if( strRotation != null )
        {
            return Integer.parseInt( strRotation );
        }
        return 0;
    }

    /**
     * release declares the checked IOException, so it is caught and printed here for both metadata
     * helpers.
     */
    static void ReleaseRetriever( MediaMetadataRetriever metaRetriever )
    {
        try
        {
            metaRetriever.release();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Copies a_fullFileName into DCIM, optionally under a_subFolder, as a_saveName. From API 29
     * the entry is created through MediaStore with a relative path and written through the
     * returned URI; below that the file is written straight into the public DCIM folder and
     * registered afterwards. The MIME type is image/jpeg or video/mp4, chosen by a_isImage alone.
     */
    static public boolean SaveFileToAlbum( String a_fullFileName, boolean a_isImage, String a_subFolder, String a_saveName )
    {
        try
        {
            String strIntermediate = "";
            // strIntermediate is either empty or begins with a separator, so it can be appended to
            // both the relative MediaStore path and the absolute DCIM path.
            if ( !a_subFolder.isEmpty() )
            {
                strIntermediate += File.separator + a_subFolder;
            }
            
            OutputStream fOut = null;
            if ( Build.VERSION.SDK_INT >= 29 )
            {
                ContentResolver resolver = DDMActivity.sInstance.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put( MediaStore.MediaColumns.DISPLAY_NAME, a_saveName );
                contentValues.put( MediaStore.MediaColumns.TITLE, a_saveName );
                contentValues.put( MediaStore.MediaColumns.MIME_TYPE, a_isImage ? "image/jpeg" : "video/mp4" );
                contentValues.put( MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + strIntermediate );
                Uri imageUri = resolver.insert( a_isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues );
                fOut = resolver.openOutputStream( imageUri );
            }
            else
            {
                String strSaveLocation = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM ).toString() + strIntermediate;
                File subFolders = new File( strSaveLocation );
                if( false == subFolders.exists() )
                {
                    // Only the last folder is made, so the DCIM directory itself must already
                    // exist.
                    subFolders.mkdir();
                }
                File file = new File( strSaveLocation, a_saveName );
                fOut = new FileOutputStream( file );
            }

            if ( fOut != null )
            {
                // Both streams are closed whether the copy succeeds or fails.
                try( OutputStream out = fOut; FileInputStream is = new FileInputStream( a_fullFileName ) )
                {
                    byte[] buff = new byte[2048];
                    int read = 0;
                    // Copies in 2 KB chunks.
                    while ( ( read = is.read( buff ) ) > 0 )
                    {
                        out.write( buff, 0, read );
                    }
                    out.flush();
                }
                
                // Below API 29 the file was written by path, so it is inserted into MediaStore by
                // that same path to show up in the gallery. From 29 the earlier insert already
                // created the entry.
                if ( Build.VERSION.SDK_INT < 29 )
                {
                    String strImageFileName = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM ).toString()+ strIntermediate + File.separator + a_saveName;
                    if( a_isImage )
                    {
                        InsertImageToAlbum( strImageFileName );
                    }
                    else
                    {
                        InsertVideoToAlbum( strImageFileName );
                    }
                }

                return true;
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        return false;
    }

    static public void InsertImageToAlbum( String fullFileName )
    {
        ContentValues values = new ContentValues(5);
        values.put(MediaStore.Images.Media.TITLE, DDMCommon.AppName );
        values.put(MediaStore.Images.Media.DISPLAY_NAME, DDMCommon.AppName );
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        // The "_data" column points the new entry at the file already written, rather than having
        // MediaStore create a file.
        values.put("_data", fullFileName );
        ContentResolver cr = DDMActivity.sInstance.getContentResolver();
        cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Works like InsertImageToAlbum but for video, without an orientation value.
     */
    static public void InsertVideoToAlbum( String fullFileName )
    {
        ContentValues values = new ContentValues(5);
        values.put( MediaStore.Video.Media.TITLE, DDMCommon.AppName );
        values.put( MediaStore.Video.Media.DISPLAY_NAME, DDMCommon.AppName );
        values.put( MediaStore.Video.Media.MIME_TYPE, "video/mp4" );
        values.put( "_data", fullFileName );
        ContentResolver cr = DDMActivity.sInstance.getContentResolver();
        cr.insert( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values );
    }

    /**
     * Uses the same channel transfer as MoveFile but keeps the source.
     */
    public static boolean CopyFile( String srcPath, String dstPath )
    {
        try( FileInputStream inStream = new FileInputStream( srcPath ); FileOutputStream outStream = new FileOutputStream( dstPath ) )
        {
            FileChannel inChannel = inStream.getChannel();
            Log.d("size", " " + inChannel.size() );
            FileChannel outChannel = outStream.getChannel();
            for( long copied = 0; copied < inChannel.size(); )
            {
                copied += inChannel.transferTo( copied, inChannel.size() - copied, outChannel );
            }
            inChannel.close();
            inStream.close();
            outStream.flush();
            outStream.close();
            return true;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Returns true when the process list is unavailable or this package's process is not at
     * foreground importance. Returns false when no process is found with the package name.
     */
    static public boolean isBackground( final Activity a_activity )
    {
        ActivityManager am = (ActivityManager) a_activity.getSystemService( Activity.ACTIVITY_SERVICE );
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();

        if ( procInfos == null )
        {
            return true;
        }

        for ( final ActivityManager.RunningAppProcessInfo processInfo : procInfos )
        {
            // A process matches only when its name equals the package name exactly, so only the
            // app's default process is considered.
            if ( processInfo.processName.equals( a_activity.getPackageName() ) )
            {
                return processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }

        return false;
    }

    /**
     * Placed directly between the external storage root and the package name, which is why it has
     * a slash at both ends.
     */
    private static final String EXP_PATH = "/Android/obb/";
}
