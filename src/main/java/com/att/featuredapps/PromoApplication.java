/*
 * Serves as the process-wide application object that keeps the promotion widget's settings, picks
 * where promotion packages are stored and decides which downloaded package is shown. Most state
 * lives in three SharedPreferences files ("prefs", "promotion_config" and "update"), read and
 * written through paired setters and getters. Static fields such as DOWNLOAD_PATH, URL_MANIFEST
 * and the version and device ids are filled in onCreate and then read by other classes. A download
 * starts in pullPromotionUpdate, which gives a task a timestamped manifest name and the manifest
 * URL. unzipFile extracts packages into timestamped folders under DOWNLOAD_PATH, and testDelete
 * later removes old folders that no stored location or cache id still points to.
 */
package com.att.featuredapps;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.att.featuredapps.handset.R;
import com.att.featuredapps.model.PromotionInfo;
import com.att.featuredapps.model.PromotionResponse;
import com.att.featuredapps.providers.PromotionProvider;
import com.att.featuredapps.tasks.ManifestDownloaderAsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class PromoApplication
    extends Application
{
    /**
     * Keys and the file name for the "promotion_config" preferences, which hold the package
     * locations, manifest location, package date and reporting settings; the "prefs" and "update"
     * files are named inline at each use.
     */
    private static final String promotion_config = "promotion_config";
    private static final String latest_promotion_file = "latest_promotion_file";
    private static final String latest_promotion_first_start_file = "latest_promotion_first_start_file";
    private static final String latest_promotion_date = "latest_promotion_date";
    private static final String eula = "eula_accept";
    private static final String eula_decline = "eula_decline";
    private static final String widget_image_cache = "widget_image_cache";

    private static final String sTag = PromoApplication.class.getName();

    public static String ACTION_WIDGET_UPDATE = "com.att.featuredapps.action.WIDGET_UPDATE";
    public static final String INTENT_RESET_WIDGET_FLIPPER_SERVICE = "INTENT_RESET_WIDGET_FLIPPER_SERVICE";
    public static final String INTENT_CLOSE_APPLICATION = "INTENT_CLOSE_APPLICATION";

    /**
     * Default cap on listed apps, replaced in onCreate only when config_max_apps_in_list parses as
     * an integer.
     */
    public static int MAX_APPS_IN_LIST = 30;
    /**
     * URL_MANIFEST, APPLICATION_VERSION, APPLICATION_BUILD, ANDROID_ID and LINE_NUMBER stay null
     * until onCreate fills them. DOWNLOAD_PATH starts on external storage, but onCreate may switch
     * it to internal storage; both forms end with a slash, so callers append names directly.
     */
    public static String URL_MANIFEST;
    public static String DOWNLOAD_PATH = Environment.getExternalStorageDirectory() + "/promo/";
    public static String APPLICATION_VERSION = null;
    public static String APPLICATION_BUILD = null;
    public static String ANDROID_ID = null;
    public static String LINE_NUMBER = null;

    private String mDefaultLocale;

    public ArrayList<PromotionInfo> promotionInfos;

    /**
     * In-memory copy of the "time_of_clicks" preference, where 0 means not yet loaded, so
     * getTimeOfClicks reads the preference again whenever the cached value is 0.
     */
    private long timeOfClicks;
    
    /**
     * commit() writes synchronously, so a later isWidgetInitialized call from any component sees
     * the flag at once.
     */
    public void setWidgetInitialized()
    {
        SharedPreferences sp = getSharedPreferences( "prefs" , Context.MODE_PRIVATE );
        sp.edit().putBoolean( "widget_init" , true ).commit();
    }
    
    public boolean isWidgetInitialized()
    {
        SharedPreferences sp = getSharedPreferences( "prefs" , Context.MODE_PRIVATE );
        return sp.getBoolean( "widget_init" , false );
    }
    
    public void setPromotionOrder( String tokens )
    {
        SharedPreferences sp = getSharedPreferences( "prefs" , Context.MODE_PRIVATE );
        sp.edit().putString( "promotion_order" , tokens ).commit();
    }

    /**
     * Splits the stored comma-separated order, and nothing stored gives an empty array. For
     * example "a,b,c" gives three tokens and "a,b," gives two, since split drops trailing empty
     * strings, while a stored empty string gives one empty token.
     */
    public String[] getPromotionOrder()
    {
        String s = getPromotionOrderAsString();
        if( s == null )
            return new String[0];
        return s.split( "[,]" );
    }
    
    /**
     * Copies into a new ArrayList because Arrays.asList returns a fixed-size list, so callers can
     * add or remove entries.
     */
    public ArrayList<String> getPromotionOrderAsList()
    {
        return new ArrayList<String>( Arrays.asList( getPromotionOrder() ) );
    }
    
    public String getPromotionOrderAsString()
    {
        return getSharedPreferences( "prefs", Context.MODE_PRIVATE ).getString( "promotion_order", null );
    }
    
    /**
     * Turns the Java locale form into a hyphenated tag, so en_US becomes en-US, and refreshes
     * mDefaultLocale on every call instead of caching it.
     */
    public String getDefaultLocale()
    {
        mDefaultLocale = Locale.getDefault().toString().replace( "_" , "-" );
        return mDefaultLocale;
    }
    
    
    public void setTimeOfClicks( long time )
    {
        SharedPreferences sp = getSharedPreferences( "prefs", Context.MODE_PRIVATE );
        sp.edit().putLong( "time_of_clicks", time ).commit();
        timeOfClicks = time;
    }
    
    /**
     * A value that was never stored reads as 115. After the first nonzero read, the field answers
     * without touching preferences until setTimeOfClicks changes it.
     */
    public long getTimeOfClicks()
    {
        if( timeOfClicks == 0 )
        {
            timeOfClicks = getSharedPreferences( "prefs", Context.MODE_PRIVATE ).getLong( "time_of_clicks", 115 );
        }
        return timeOfClicks;
    }
    
    
    /**
     * The widget, first-run and welcome cache ids are stored as paths and read back as "" when
     * unset; getCacheIdsToKeep uses them to spare matching folders from testDelete.
     */
    public void setWidgetCacheId( String fileNameAndPath )
    {
        SharedPreferences sp = getSharedPreferences( "prefs", Context.MODE_PRIVATE );
        sp.edit().putString( "widget_image_cache", fileNameAndPath ).commit();
    }
    
    public String getWidgetCacheId()
    {
        return getSharedPreferences( "prefs", Context.MODE_PRIVATE ).getString( "widget_image_cache", "" );
    }
    
    public void setFirstRunCacheId( String fileNameAndPath )
    {
        SharedPreferences sp = getSharedPreferences( "prefs", Context.MODE_PRIVATE );
        sp.edit().putString( "first_run_cache", fileNameAndPath ).commit();
    }
    
    public String getFirstRunCacheId()
    {
        return getSharedPreferences( "prefs", Context.MODE_PRIVATE ).getString( "first_run_cache", "" );
    }
    
    public void setWelcomeCacheId( String fileNameAndPath )
    {
        SharedPreferences sp = getSharedPreferences( "prefs", Context.MODE_PRIVATE );
        sp.edit().putString( "welcome_cache", fileNameAndPath ).commit();
    }
    
    public String getWelcomeCacheId()
    {
        return getSharedPreferences( "prefs", Context.MODE_PRIVATE ).getString( "welcome_cache", "" );
    }
    
    /**
     * Both update version codes read back as 0 when nothing was stored.
     */
    public void setUpdateVersionCode( int versionCode)
    {
        SharedPreferences sp = getSharedPreferences( "prefs", Context.MODE_PRIVATE );
        sp.edit().putInt( "update_version", versionCode ).commit();
    }
    
    public int getUpdateVersionCode()
    {
        return getSharedPreferences( "prefs", Context.MODE_PRIVATE ).getInt( "update_version", 0 );
    }
    
    public void setUpdateVersionCodeDeclined( int versionCode)
    {
        SharedPreferences sp = getSharedPreferences( "prefs", Context.MODE_PRIVATE );
        sp.edit().putInt( "update_version_declined", versionCode ).commit();
    }
    
    public int getUpdateVersionCodeDeclined()
    {
        return getSharedPreferences( "prefs", Context.MODE_PRIVATE ).getInt( "update_version_declined", 0 );
    }
    
    /**
     * Only the exact resource text "true" enables image storage; any other value, including
     * "TRUE", gives false.
     */
    public boolean isImageStorage()
    {
        String store = getResources().getString(R.string.config_store_images);
        if("true".equals(store)) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Gathers the parent folders of the manifest, the latest package and the first-start package,
     * and testDelete keeps any download folder whose path starts with one of them. For example, a
     * stored package "/x/promo/1001/p.xml" keeps "/x/promo/1001".
     */
    public List<String> listOfDirectoriesToKeep() {
        SharedPreferences sp = PromoApplication.this.getApplicationContext().getSharedPreferences( PromoApplication.promotion_config, Context.MODE_PRIVATE );
        
        ArrayList<String> files = new ArrayList<String>(); 
            
        if(PromoApplication.this.getManifestLocation() != null) {
            files.add(new File(PromoApplication.this.getManifestLocation()).getParent());
        }
        
        String pFile = sp.getString( PromoApplication.latest_promotion_file ,  null );
        if(pFile != null) {
            files.add(new File(pFile).getParent());
        }
        
        String sFile = sp.getString( PromoApplication.latest_promotion_first_start_file ,  null );
        if(sFile != null) {
            files.add(new File(sFile).getParent());
        }
        
        return files;
    }
    
    public List<String> getCacheIdsToKeep() {
        ArrayList<String> caches = new ArrayList<String>();
        
        String welcomeId = PromoApplication.this.getWelcomeCacheId();
        String firstRunId = PromoApplication.this.getFirstRunCacheId();
        String widgetId = PromoApplication.this.getWidgetCacheId();
        
        // An id that was never set is left out, as every path contains the empty string
        for (String id : new String[] { welcomeId, firstRunId, widgetId }) {
            if (!"".equals(id)) caches.add(id);
        }
        return caches;
    }
    
    /**
     * The package update schedule lives in the separate "update" preferences, which cleanAllData
     * does not clear; both values read back as 0 when unset.
     */
    public void setNextPackageUpdateTime(long nextUpdateTime)
    {
        SharedPreferences sp = PromoApplication.this.getSharedPreferences( "update", Context.MODE_PRIVATE);
        sp.edit().putLong( "next_update_time", nextUpdateTime ).commit();
    }
    
    public long getNextPackageUpdateTime()
    {
        return PromoApplication.this.getSharedPreferences( "update", Context.MODE_PRIVATE).getLong("next_update_time", 0);
    }
    
    public void setPackageUpdateInterval( long interval )
    {
        SharedPreferences sp = PromoApplication.this.getSharedPreferences( "update", Context.MODE_PRIVATE);
        sp.edit().putLong( "interval", interval ).commit();
    }
    
    public long getPackageUpdateInterval()
    {
        return PromoApplication.this.getSharedPreferences( "update", Context.MODE_PRIVATE).getLong("interval", 0);
    }
    
    /**
     * Returns "" when the package info cannot be found.
     */
    public String getApplicationVersion() {
        String s = "";
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            s = pInfo.versionName;
        } catch (NameNotFoundException e) { }
     
        return s;
    }
    
    /**
     * Clears the appliation data and database, also clears the download path specified directory.
     */
    public void cleanAllData() {
        // Only "prefs" and "promotion_config" are cleared, so the package update time and interval
        // in "update" survive.
        getApplicationContext().getSharedPreferences( "prefs", Context.MODE_PRIVATE ).edit().clear().commit();
     
        getApplicationContext().getSharedPreferences( PromoApplication.promotion_config, Context.MODE_PRIVATE ).edit().clear().commit();
        
        PromotionProvider.DatabaseHelper.drop();
        
        // Delete the downloaded files in the download path
        deleteFile(new File(PromoApplication.DOWNLOAD_PATH));
    }
    
    /**
     * Reads as true on a fresh install until setFirstStartToFalse stores false.
     */
    public boolean isFirstStart()
    {
        return getApplicationContext().getSharedPreferences( "prefs", Context.MODE_PRIVATE ).getBoolean( "first_start", true );
    }
    
    public void setFirstStartToFalse()
    {
        getApplicationContext().getSharedPreferences( "prefs", Context.MODE_PRIVATE ).edit().putBoolean( "first_start", false ).commit();
    }
    
    /**
     * Acceptance and decline are separate flags. A fresh install reads as not accepted and also as
     * declined, because hasEulaBeenDeclined defaults to true; acceptTerms and declineTerms each
     * set both flags together.
     */
    public boolean hasEulaBeenAccepted()
    {
        return getApplicationContext().getSharedPreferences( "prefs", Context.MODE_PRIVATE ).getBoolean( "eula_accept", false);
    }
    
    /**
     * Acceptance time in milliseconds, 0 until acceptTerms stores it; hasFirstPromotionExpired
     * measures the first-run window from this value.
     */
    public long getEulaAcceptTime() {
        return getApplicationContext().getSharedPreferences( "prefs", Context.MODE_PRIVATE ).getLong( "eula_time", 0);
    }
    
    public boolean hasEulaBeenDeclined()
    {
        return getApplicationContext().getSharedPreferences( "prefs", Context.MODE_PRIVATE ).getBoolean( "eula_decline", true);
    }
    
    /**
     * Declines the Terms.
     */
    public void declineTerms()
    {
        SharedPreferences sp = getApplicationContext().getSharedPreferences( "prefs", Context.MODE_PRIVATE );
        sp.edit().putBoolean( "eula_accept", false ).putBoolean( PromoApplication.eula_decline, true ).commit();
    }
 
    /**
     * Accepts the Terms and records the time of acceptance.
     */
    public void acceptTerms()
    {
        SharedPreferences sp = getApplicationContext().getSharedPreferences( "prefs", Context.MODE_PRIVATE );
        // Writing both flags and the time in one commit keeps the accepted state and its time
        // consistent.
        sp.edit().putBoolean( "eula_accept", true ).putBoolean( PromoApplication.eula_decline, false ).putLong( "eula_time", System.currentTimeMillis()).commit();
    }
    
    /**
     * Tablet mode is decided only by API level, so any device on API 11 or later counts as a
     * tablet regardless of screen size.
     */
    public boolean isTablet()
    {
        return isInTabletMode();
    }
    
    /**
     * Location setters store full file paths. listOfDirectoriesToKeep derives the folders to keep
     * from them, and hasDownloadedPromotionPackage turns true once either package path is set.
     */
    public void setPromotionPackageLocation(String fileNameAndPath)
    {
        SharedPreferences sp = getApplicationContext().getSharedPreferences( PromoApplication.promotion_config, Context.MODE_PRIVATE );
        sp.edit().putString( PromoApplication.latest_promotion_file, fileNameAndPath ).commit();
    }
    
    public void setFirstStartPromotionPackageLocation(String fileNameAndPath)
    {
        SharedPreferences sp = getApplicationContext().getSharedPreferences( PromoApplication.promotion_config, Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = sp.edit();
        editor.putString( PromoApplication.latest_promotion_first_start_file, fileNameAndPath );
        editor.commit();
    }
    
    public void setManifestLocation(String fileNameAndPath)
    {
        SharedPreferences sp = getApplicationContext().getSharedPreferences( PromoApplication.promotion_config, Context.MODE_PRIVATE );
        sp.edit().putString( "manifest_location", fileNameAndPath ).commit();
    }
    
    public String getManifestLocation()
    {
        SharedPreferences sp = getApplicationContext().getSharedPreferences( PromoApplication.promotion_config, Context.MODE_PRIVATE );
        return sp.getString( "manifest_location" ,  null );
    }
    
    public boolean hasDownloadedPromotionPackage()
    {
        SharedPreferences sp = getApplicationContext().getSharedPreferences( PromoApplication.promotion_config, Context.MODE_PRIVATE );
        return sp.getString( PromoApplication.latest_promotion_file ,  null ) != null
            || sp.getString( PromoApplication.latest_promotion_first_start_file, null ) != null;
    }
    
    /**
     * Looks up an xml resource by the name held in default_phone_package under a fixed package
     * prefix; getIdentifier returns 0 when no such resource exists.
     */
    public int getDefaultPhonePackageResourceId()
    {
        return getResources().getIdentifier("com.att.promowidget:xml/"+getResources().getString(R.string.default_phone_package), null, null);
    }
 
    /**
     * Checks that if the first promotion has expired or not.
     * @return true if the first promotion has expired, otherwise false
     */
    public boolean hasFirstPromotionExpired()
    {
        // The first promotion can expire only after acceptance. The timeout is read as
        // milliseconds from first_run_timeout: with 3600000 and acceptance at time T, it counts as
        // expired once the clock passes T + 3600000. The value must parse as an int, or
        // NumberFormatException is thrown.
        if( hasEulaBeenAccepted() )
        {
            return System.currentTimeMillis() - Integer.parseInt( getResources().getString(R.string.first_run_timeout) ) > getEulaAcceptTime();
        }
        
        return false;
    }
 
    public PromotionResponse.Promotion getLatestPromotion()
        throws IOException
    {
        SharedPreferences sp = getApplicationContext().getSharedPreferences( PromoApplication.promotion_config, Context.MODE_PRIVATE );
        String latestFile;
        // During the first-run window the first-start package is read; after it, the regularly
        // downloaded package is read.
        if(hasFirstPromotionExpired()) {
            latestFile = sp.getString( PromoApplication.latest_promotion_file ,  null );
        }
        else {
            latestFile = sp.getString(PromoApplication.latest_promotion_first_start_file, null);
        }
        
        PromotionResponse.Promotion promotion = null;
        FileInputStream in = null;
        // Any failure while opening or parsing is swallowed and leaves promotion null, including
        // the case where no path is stored under the chosen key. Callers must handle a null
        // return, and only the close in finally can throw IOException.
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            in = new FileInputStream( latestFile );
            parser.setInput( new InputStreamReader( in ) );
            promotion = PromotionResponse.Promotion.marshalFrom( parser );
        }
        catch( Exception ex )
        {
        }
        finally
        {
            if( in != null )
                in.close();
        }
        
        return promotion;
    }

    public long dateOfLatestPromotionPackage()
    {
        return getApplicationContext().getSharedPreferences( PromoApplication.promotion_config, Context.MODE_PRIVATE ).getLong( PromoApplication.latest_promotion_date , 0 );
    }
    
    /**
     * Logs the date to the history, then stores the package date together with the local time of
     * storing it, which getLatestPromotionTimestampLocal returns.
     */
    public void setDateOfLatestPromotionPackage( long date )
    {
        HistoryManager.addEvent("Setting date of promo package: "+date);
        HistoryManager.flush();
        SharedPreferences sp = getApplicationContext().getSharedPreferences( PromoApplication.promotion_config, Context.MODE_PRIVATE );
        sp.edit().putLong( PromoApplication.latest_promotion_date , date ).commit();
        sp.edit().putLong( "latest_promotion_date_local", System.currentTimeMillis() ).commit();
    }
    
    public long getLatestPromotionTimestampLocal() {
        return getApplicationContext().getSharedPreferences( PromoApplication.promotion_config, Context.MODE_PRIVATE ).getLong( "latest_promotion_date_local" , 0 );
    }
    
    public String getReportingUrl()
    {
        return getSharedPreferences( PromoApplication.promotion_config, Context.MODE_PRIVATE ).getString( "reporting_url" , null );
    }
    
    public void setReportingUrl(String url, String action)
    {
        SharedPreferences sp = getSharedPreferences( PromoApplication.promotion_config, Context.MODE_PRIVATE );
        sp.edit()
            .putString( "reporting_url" , url)
            .putString( "reporting_action" , action)
            .commit();
    }
    
    /**
     * Defaults to "POST" when no action was stored, while getReportingUrl defaults to null.
     */
    public String getReportingHttpAction()
    {
        return getSharedPreferences( PromoApplication.promotion_config, Context.MODE_PRIVATE ).getString( "reporting_action" , "POST" );
    }

    /**
     * Checks if network is available.
     * @return true if network connection is available
     */
    public boolean hasNetworkConnection()
    {
        return ErrorDetector.isConnected( PromoApplication.this );
    }

    public void pullPromotionUpdate(Handler handler)
        throws Exception
    {
        // Without a network the request is only logged, and the handler receives nothing from this
        // method.
        if(!ErrorDetector.isConnected(this))
        {
            Log.i(sTag, "No network connection - can't pull promotion.");
        }
        else
        {
            // Gives each download its own folder name, such as "1001/manifest.xml".
            // uniqueTimestamp keeps two calls in the same millisecond from sharing a folder.
            String outputFileName = String.valueOf( uniqueTimestamp() );
            outputFileName += "/manifest.xml";
            ManifestDownloaderAsyncTask manifestTask =
                new ManifestDownloaderAsyncTask( outputFileName, this , handler, isFirstStart());
            manifestTask.execute( new String[]{URL_MANIFEST} );
        }
    }
    
    public boolean isInTabletMode()
    {
        return Build.VERSION.SDK_INT >= 11;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Determine DOWNLOAD_PATH
        String state = Environment.getExternalStorageState();
        // Internal storage is chosen when configuration disables the card, or when the storage
        // state is shared, read-only, unformatted, unmountable or removed. Any other state,
        // including unmounted or checking, keeps the external path.
        boolean disableSDCard = "true".equals( getResources().getString( R.string.config_disable_sd_card_storage ) );
        boolean sdcardUnavailable = Environment.MEDIA_SHARED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ||
            Environment.MEDIA_NOFS.equals(state) || Environment.MEDIA_UNMOUNTABLE.equals(state) ||
            Environment.MEDIA_REMOVED.equals(state);

        if(disableSDCard || sdcardUnavailable) {
            HistoryManager.addEvent("SD Card unavailable: Using internal storage");
            DOWNLOAD_PATH = getFilesDir().getAbsolutePath() + "/";
        }
        else {
            // The ".nomedia" file tells the Android media scanner to skip the folder, so
            // downloaded images stay out of media listings; a failure to create it is ignored.
            File f = new File(DOWNLOAD_PATH);
            f.mkdirs();
            File n = new File(f, ".nomedia");
            try {
                n.createNewFile();
            } catch (IOException e) {
            }
        }
        Log.d(sTag, "Download Path: "+DOWNLOAD_PATH);
        Log.i(sTag, "Locale detected: " + getDefaultLocale());
        
        // Create download path
        File downloadPathFile = new File( DOWNLOAD_PATH );
        // mkdirs returns false when the directory already exists, so the result logged on the
        // found branch is false.
        if( !downloadPathFile.exists() )
        {
            HistoryManager.addEvent("Creating download directory for promotions");
            Log.i(getClass().getName(), "Creating download directory for promotions: " + downloadPathFile.toString() + ", Result =" + downloadPathFile.mkdirs());
        }
        else
        {
            Log.i(getClass().getName(), "Found download directory for promotions: " + downloadPathFile.toString() + ", Result =" + downloadPathFile.mkdirs());
        }
        
        // A non-numeric value leaves MAX_APPS_IN_LIST at its default of 30.
        String max = getResources().getString( R.string.config_max_apps_in_list );
        if( max != null )
        {
            try
            {
                PromoApplication.MAX_APPS_IN_LIST = Integer.parseInt(max);
            }
            catch( NumberFormatException nfe )
            {
                // keep the default
            }
        }
        
        // Load Manifest URL
        URL_MANIFEST = getResources().getString( R.string.manifest_url );
        if (URL_MANIFEST == null)
        	Log.w(sTag, "URL Manifest not found. Application will be unable to update");
        
        HistoryManager.addEvent("Loacted manifest URL: " + URL_MANIFEST);
        
        // Record a previously downloaded package, if any
        SharedPreferences sp = getApplicationContext()
            .getSharedPreferences( PromoApplication.promotion_config, Context.MODE_PRIVATE );
        // Only latest_promotion_file is checked here, so a device holding only a first-start
        // package logs that no previous package was found.
        String previousDownload = sp.getString( PromoApplication.latest_promotion_file , null );
        if( previousDownload != null )
        {
            HistoryManager.addEvent("Found previously downloaded package: " + previousDownload);
            HistoryManager.addEvent("Found date of latest promotion package: " + dateOfLatestPromotionPackage());
            
            Log.d(sTag, "Previously downloaded package: " + previousDownload);
        }
        else {
            HistoryManager.addEvent("Did not find a previously downloaded package");
        }
        HistoryManager.flush();

        // The version name and build code come from two separate lookups, and either stays null if
        // the package info is missing.
        TelephonyManager mng = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            APPLICATION_VERSION = pInfo.versionName;
        } catch (NameNotFoundException e) {
        }
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            PromoApplication.APPLICATION_BUILD = String.valueOf(pInfo.versionCode);
        } catch (NameNotFoundException e) {
        }
        
        // The Android id and line number are kept in static fields so other classes can read them
        // without a Context.
        ANDROID_ID = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
        
        LINE_NUMBER = mng.getLine1Number();
    }
    
    /**
     * Last value handed out by uniqueTimestamp, guarded by the class lock that the synchronized
     * method takes.
     */
    private static long sLastTimestamp;

    /**
     * The current time in milliseconds, one later than the last one given when that is not later,
     * so that tasks running at once name their folders and caches apart.
     */
    public static synchronized long uniqueTimestamp()
    {
        // With the last value 1000 and the clock at 1000, this gives 1001; a later call with the
        // clock at 1005 gives 1005, so values strictly increase within the process.
        sLastTimestamp = Math.max( sLastTimestamp + 1, System.currentTimeMillis() );
        return sLastTimestamp;
    }

    // Extracts the zip into a timestamped directory under DOWNLOAD_PATH and deletes the zip afterwards.
    public static File unzipFile(String inputZipFile) throws Exception
    {
        // Each zip entry gets its own new timestamped folder, so the returned file is the last
        // entry written; for a one-entry zip it is the only file.
        final int BUFFER = 2048;
        String outputXmlFile = null;

        File file= null;
        FileInputStream fis = null;
        ZipInputStream zis = null;
        BufferedOutputStream dest = null;
        ZipEntry entry= null;
        
        boolean hasZip = false;
        try {
            fis = new FileInputStream(inputZipFile);
            zis = new ZipInputStream(new BufferedInputStream(fis));

            while((entry = zis.getNextEntry()) != null) {
            	hasZip = true;
                int count;
                byte[] data = new byte[BUFFER];
                
                File directory = new File(PromoApplication.DOWNLOAD_PATH + uniqueTimestamp());
                directory.mkdirs();
                outputXmlFile = directory.getAbsolutePath() + "/" + entry.getName();
                // An entry name such as "../x" resolves outside the new folder, so the
                // canonical-path check aborts with an exception before anything is written for it.
                String directoryPath = directory.getCanonicalPath() + File.separator;
                if(!new File(outputXmlFile).getCanonicalPath().startsWith(directoryPath))
                    throw new Exception();
                
                // Write the file
                FileOutputStream fos = new FileOutputStream(outputXmlFile);
                dest = new BufferedOutputStream(fos, BUFFER);
                while ((count = zis.read(data, 0, BUFFER)) != -1) {
                    dest.write(data, 0, count);
                }
                dest.flush();
                dest.close();
                
                // An entry that extracts to an empty file aborts the whole unzip, and so does a
                // zip with no entries, caught through hasZip.
                if(new File(outputXmlFile).length() == 0)
                	throw new Exception();
            }
            if(!hasZip)
                throw new Exception();
        }
        catch (Exception e) {
        	// Every failure is rethrown wrapped in a plain Exception, so callers see one exception
        	// type.
        	throw new Exception(e);
        } finally {
            if(dest != null) {
                dest.close();
            }
            if(zis != null) {
                zis.close();
            }
            // The input zip is deleted in every case, success or failure, so a failed package must
            // be downloaded again. Folders made for entries before a failure remain until
            // testDelete removes them.
            file = new File(inputZipFile);
            if(file.exists()) {
                try {
                    file.delete();
                }
                catch (Exception e) {
                }
            }
        }
        
		return new File(outputXmlFile);
    }
    
    /**
     * Deletes a directory's contents recursively. A file, an unreadable path or an empty directory
     * is deleted itself, but a directory with contents only has its contents removed and stays, so
     * recursive callers delete each child directory after this returns.
     */
    private void deleteFile(File file){
        File[] contents = file.listFiles(); 
        
        if( contents == null || contents.length == 0 ) {
            file.delete();
            return;
        }
        
        for(File f : contents) { 
            if (f.isDirectory()){ 
                deleteFile(f); 
                f.delete(); 
            } else { 
                f.delete(); 
            }
        } 
    } 
    
    /**
     * Unlike deleteFile, this also deletes the given directory after emptying it. Nested
     * directories are emptied through deleteFile and then deleted here.
     */
    private void testDeleteFile(File file){
        File[] contents = file.listFiles(); 
        
        if( contents == null || contents.length == 0 ) {
            file.delete();
        }
        else {
            for(File f : contents) { 
                if (f.isDirectory()){ 
                    deleteFile(f); 
                    f.delete(); 
                } else { 
                    f.delete(); 
                }
            } 
            file.delete();
        }
    }
    
    
    public void testDelete() {
        
        // Runs on a new thread so listing and deleting the download folders do not block the
        // caller; the kept directories and cache ids are read once at its start.
        new Thread(new Runnable(){
            public void run()
            {
                final List<String> keeps = listOfDirectoriesToKeep();
                
                final List<String> cacheIds = getCacheIdsToKeep();
                
                final File f = new File(DOWNLOAD_PATH);
                
                final String[] testDeletes = f.list(new FilenameFilter() {
                    
                    public boolean accept(File dir, String filename) {
                        File f = new File(dir.getAbsolutePath()+"/"+filename);
                        // Entries changed in the last 120000 ms, that is two minutes, are kept, so
                        // a folder that a running download or unzip has just created is not
                        // removed.
                        if(f.lastModified() > System.currentTimeMillis() - 120000) {
                            return false;
                        }
                        // Only directories are candidates, so loose files directly under
                        // DOWNLOAD_PATH are never deleted here.
                        if (f.isFile()) {
                            return false;
                        }
                        
                        // A folder is kept when its absolute path contains any stored cache id
                        // anywhere, so cache id "1001" keeps "/x/promo/1001".
                        for(String s : cacheIds) {
                            if(f.getAbsolutePath().contains(s)) {
                                return false;
                            }
                        }
                        
                        // A folder is kept when its path starts with the parent folder of the
                        // manifest or of either stored package.
                        for(String s : keeps) {
                            if(f.getAbsolutePath().startsWith(s)) {
                                return false;
                            }
                        }
                        
                        return true;
                    }
                });
                        
                if(testDeletes != null && testDeletes.length != 0) {
                    for(String d : testDeletes) {
                        // Each folder is logged to the history before it is removed, and the path
                        // is rebuilt from DOWNLOAD_PATH plus the listed name.
                        HistoryManager.addEvent("-Deleting File: " + PromoApplication.DOWNLOAD_PATH + d + ", Path = "+f.getAbsolutePath());
                        testDeleteFile(new File(PromoApplication.DOWNLOAD_PATH + d));
                    }
                }
            }
        }).start();

    }

}
