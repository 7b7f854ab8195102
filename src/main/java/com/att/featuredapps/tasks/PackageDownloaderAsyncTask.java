/*
 * Downloads a promotion zip from a URL on a background task, unzips it, and parses the extracted
 * XML into promotions for the application's default locale. It then writes each promotion's icon
 * into a fresh cache directory and bulk-inserts promotion and related-app rows into the content
 * provider. On success it records the new cache id and package location on the application, as
 * either the first-run set or the primary set depending on mIsFirstStart. doInBackground runs
 * download and, if that reports a failure, runs it once more. onPostExecute flushes history and
 * starts a metrics upload, then either reports an error to the handler or, after a non-first-start
 * success, prunes stale download directories on a separate thread.
 */
package com.att.featuredapps.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Handler;
import android.util.Log;

import com.att.featuredapps.HistoryManager;
import com.att.featuredapps.PromoApplication;
import com.att.featuredapps.model.AppInfo;
import com.att.featuredapps.model.PromotionInfo;
import com.att.featuredapps.model.PromotionResponse;
import com.att.featuredapps.providers.Columns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class PackageDownloaderAsyncTask extends AsyncTask<String, Integer, Integer> {
	
	private static final String sTag = PackageDownloaderAsyncTask.class.getName();
	
	private static final int DOWNLOAD_EVENT = 1;
	private static final int DOWNLOAD_FAILED_EVENT = 2;
	private static final int DOWNLOAD_CANCEL_EVENT = 3;

	/**
	 * Set by download to the zip in its per-attempt directory; the unzip step reads it after the
	 * streams are closed.
	 */
	private File zippedOutputFile;
	/**
	 * Null until a download reaches the parsing step; getPromotions exposes whatever list was last
	 * assigned here.
	 */
	private ArrayList<PromotionInfo> mPromotions;
	
	/**
	 * Reset at the start of each download attempt, so after a retry it reflects only the second
	 * attempt; onPostExecute branches on it.
	 */
	private boolean mHasError;
	public boolean hasError() { return mHasError; }
	
	private PromoApplication mApplication;
	private Handler mHandler;
	/**
	 * Selects first-run or primary handling: the history messages, the row "type" value, which
	 * application setters receive the cache id, and whether old directories are pruned.
	 */
	private final boolean mIsFirstStart;

	/**
	 * Leaves mApplication and mHandler unset, while download and onPostExecute call methods on
	 * mApplication, so a full run needs the three-argument constructor.
	 */
	public PackageDownloaderAsyncTask() {
		mIsFirstStart = false;
	}
	
	public PackageDownloaderAsyncTask(
		PromoApplication application, Handler handler, boolean isFirstStart) {
		
		mApplication = application;
		mIsFirstStart = isFirstStart;
		
		mHandler = handler;
		if(mHandler == null) Log.d(sTag,"Handler null" );
	}

	public List<PromotionInfo> getPromotions() {
		return mPromotions;
	}

	/**
	 * Returns a connection that follows redirects; no request is made until download calls
	 * getInputStream.
	 */
	private HttpURLConnection getConnectionFrom(String downloadUrl) throws Exception {
		URL url = new URL(downloadUrl);
		
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		
		if (url.getProtocol().equalsIgnoreCase("https")) {
		}
		

		c.setInstanceFollowRedirects(true); 
		return c;
	}
	
	
	@Override
	protected Integer doInBackground(String... param) {
		
		Integer result = download(param);
		
		// Only a failure (2) gets a second attempt; success (1) and cancellation (3) are returned
		// as they are. Example: a dropped connection returns 2, download runs again with the same
		// URL into a new timestamped directory, and that second result is final.
		if(result == DOWNLOAD_FAILED_EVENT)
			result = download(param);
		
		return result;
	}
	protected Integer download(String... params) {

		String downloadUrl = params[0];
		mHasError = false;

		// Stays DOWNLOAD_EVENT unless a cancel or failure path assigns it, and each of those paths
		// returns at once, so reaching the end of the method means success.
		int ACTION = DOWNLOAD_EVENT;
		
		InputStream in = null;
		FileOutputStream out = null;
		try {

			if (mIsFirstStart  )
			{
				HistoryManager.addEvent("Beginning to download promotion (FirstStart):"  + downloadUrl);
			}
			else 
			{
				HistoryManager.addEvent("Beginning to download promotion:"  + downloadUrl);

			}

			// Make the download path .. if not available
			File downloadDirectory = new File(PromoApplication.DOWNLOAD_PATH, String.valueOf(PromoApplication.uniqueTimestamp()));
			// Each attempt gets its own directory named by a unique timestamp, so a retry never
			// writes into the previous attempt's partial zip.
			downloadDirectory.mkdirs();

			// The zip file we are going to download into
			zippedOutputFile = new File(downloadDirectory, "promo" + ".zip");
			out = new FileOutputStream(zippedOutputFile);

			try {
				// Set up the http connection
				HttpURLConnection c = getConnectionFrom(downloadUrl);

				in = null;
				// A failed open returns early, but the finally block below still closes the output
				// stream.
				try {
					in = c.getInputStream();
				} catch (Exception e) {
					mHasError = true;
					return DOWNLOAD_FAILED_EVENT;
				}

				byte data[] = new byte[8192];

				int count;
				// Copies in 8 KB chunks until read returns -1; cancellation is checked before each
				// write, so a cancelled task stops after at most one more chunk is read.
				while ((count = in.read(data)) >= 0) {
					if(isCancelled())
					{
						ACTION = DOWNLOAD_CANCEL_EVENT;
						
						mHasError = true;
						return ACTION;

					}
					out.write(data, 0, count);
				}

				if (mIsFirstStart)
					HistoryManager.addEvent("Finished downloading promotion (First Start)");
				else
					HistoryManager.addEvent("Finished downloading promotion");
			} catch (Exception e) {
				// A connection or read error fails the download
				mHasError = true;
				return DOWNLOAD_FAILED_EVENT;
			}

		} catch (IOException e) {
			HistoryManager.addEvent("Failed to download promotion:"  + downloadUrl);
			
			
			mHasError = true;
		
			ACTION = DOWNLOAD_FAILED_EVENT;

			return ACTION;
		} finally {
			// Runs on every exit from the try, including the early returns, so both streams are
			// closed before the zip is unzipped or abandoned; close errors are ignored.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}

			} catch (IOException e1) {

			}
		}

		// unzipFile yields the extracted file that is parsed as XML below; a failure gets one more
		// identical attempt before the download is reported as failed.
		File tryPackage = null;
		try {

			if (mIsFirstStart)
				tryPackage = PromoApplication.unzipFile(zippedOutputFile.getAbsolutePath());
			else 
				tryPackage = PromoApplication.unzipFile(zippedOutputFile.getAbsolutePath());


		} catch (Exception e1) {
			// Try again once more
			try {
				if (mIsFirstStart)
					tryPackage = PromoApplication.unzipFile(zippedOutputFile.getAbsolutePath());
				else 
					tryPackage = PromoApplication.unzipFile(zippedOutputFile.getAbsolutePath());

				
			} catch (Exception e) {
				if (tryPackage != null)
					HistoryManager.addEvent("Failed to unzip promotion: " + tryPackage.getAbsolutePath());
					
				HistoryManager.addEvent("Failed to unzip promotion: " );
				mHasError = true;
				ACTION = DOWNLOAD_FAILED_EVENT;
				
				return ACTION;
			}
		}

		// Set before parsing, so a failed parse leaves an empty list rather than an earlier
		// result.
		mPromotions = new ArrayList<PromotionInfo>();

		// The same locale selects the promotions from the XML and is embedded in each icon's file
		// name.
		String locale = mApplication.getDefaultLocale();
		FileInputStream fis = null;
		try {

			XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
			XmlPullParser parser = xppf.newPullParser();

			fis = new FileInputStream(tryPackage);
			InputStreamReader isr = new InputStreamReader(fis);
			parser.setInput(isr);

			PromotionResponse.Promotion promos = PromotionResponse.Promotion.marshalFrom(parser);

			mPromotions = promos.asListOfPromotionInfoFor(locale);
			// A missing list is treated like a parse error, so every parse problem takes the one
			// failure path below.
			if (mPromotions == null)
				throw new IOException("Incomplete promotion");

		} catch (Exception e) {
			HistoryManager.addEvent("Failed to load promotions:");
			
			mHasError = true;
			ACTION = DOWNLOAD_FAILED_EVENT;
			
			return ACTION;
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
			}
		}

		
		ContentResolver cr = mApplication.getContentResolver();

		
		// This timestamp names the cache directory and is stored as cache_id in every row, which
		// lets the pruning thread recognise directories whose cache ids are still kept.
		String cacheId = String.valueOf(PromoApplication.uniqueTimestamp());
		
		// Make a cache dir
		File cacheDir = new File(PromoApplication.DOWNLOAD_PATH,
				cacheId);

		cacheDir.mkdirs();
		
		// An empty .nomedia file tells Android's media scanner to skip the icons; failure to
		// create it is ignored.
		File cacheFile = new File(cacheDir, ".nomedia");
		try {
			cacheFile.createNewFile();
		} catch (IOException e) {
		}
		
		ArrayList<ContentValues> promotionValues = new ArrayList<ContentValues>();
		for (PromotionInfo p : mPromotions) 
		{

			FileOutputStream fos = null;

			try {

				// Example: id "a1", timeslice 3 and locale "en" give a1_3_en_.png inside the cache
				// directory, and its absolute path becomes the row's bitmap_uri.
				File output_file = new File(cacheDir, p.id + "_"
						+ p.timeslice + "_" + locale + "_.png");

				fos = new FileOutputStream(output_file);
				fos.write(p.icon);

				ContentValues cv = new ContentValues();
				cv.put("id", p.id);
				cv.put("position", p.order);
				cv.put("bitmap_uri", output_file.getAbsolutePath());
				cv.put("slice", p.timeslice);
				cv.put("title", p.title);
				cv.put("cache_id", cacheId);
				
				if (mIsFirstStart)
					cv.put("type", "firstrun");
				else 
					cv.put("type", "primary");

				promotionValues.add(cv);

				// Related apps are inserted for each promotion before the promotion rows
				// themselves, and failures there don't fail the download.
				storeRelatedApplicationInfo(p.relatedApps, mApplication.getContentResolver(), p.id, cacheDir, cacheId);

			} catch (Exception e) {
				// A promotion whose icon can't be written fails the download
				mHasError = true;
				return DOWNLOAD_FAILED_EVENT;
			} finally {
				if (fos != null)
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}

		}

		try {

			cr.bulkInsert(Columns.Promotion.CONTENT_URI,
					promotionValues.toArray(new ContentValues[promotionValues.size()]));
		} catch (Exception e) {
			// Promotions that aren't stored fail the download, so no cache id is saved for them
			mHasError = true;
			return DOWNLOAD_FAILED_EVENT;
		}
		
		

		if (tryPackage != null) {
			if (mApplication != null) {
				
				//Set the new cacheId
				if (mIsFirstStart)
				{
					
					mApplication.setFirstRunCacheId(cacheId);
					HistoryManager.addEvent("Setting first start package: " + tryPackage.getAbsolutePath());
					
					mApplication.setFirstStartPromotionPackageLocation(tryPackage.getAbsolutePath());
				}
				else 
				{
					HistoryManager.addEvent("Setting (non-first-start) package: " + tryPackage.getAbsolutePath());
					mApplication.setWidgetCacheId(cacheId);
					mApplication.setPromotionPackageLocation(tryPackage.getAbsolutePath());
				}
				
				
			}
		}
		// On success ACTION is DOWNLOAD_EVENT (1), so the handler receives what 0; failures are
		// signalled with 1 from onPostExecute instead.
		if (mHandler != null)
			mHandler.sendEmptyMessage(ACTION - 1);

		return ACTION;
	}

	/**
	 * Builds one row per related app carrying the shared cache id and inserts them in one bulk
	 * call; any exception, including one from a null list, is swallowed.
	 */
	private static void storeRelatedApplicationInfo(ArrayList<AppInfo> relatedApps, ContentResolver cr, String promoId, File cacheDir, String cacheId) {
		
		try {
			
			ArrayList<ContentValues> v = new ArrayList<ContentValues>();
			for (AppInfo a : relatedApps) {

				ContentValues icv = new ContentValues();
				icv.put("id", a.id);
				icv.put("position", a.order);
				icv.put("cache_id", cacheId);
				icv.put("title", a.title);

				v.add(icv);
			}

			cr.bulkInsert(Columns.Application.CONTENT_URI,
					v.toArray(new ContentValues[v.size()]));
		} catch (Exception e) {
			// Fail quietly
		}

	}

	@Override
	protected void onPostExecute(Integer result) {

		// Runs for every result, before the metrics upload starts.
		HistoryManager.flush();


		MetricsUploaderAsyncTask mu = new MetricsUploaderAsyncTask();		
		mu.execute(mApplication.getReportingUrl(), PromoApplication.APPLICATION_VERSION, PromoApplication.LINE_NUMBER);
		
		// Pruning runs only after a successful non-first-start download, on its own thread because
		// it walks and deletes directories.
		if (!mHasError) {
			if(!mIsFirstStart )
			{
				new Thread(new Runnable() {
					@Override
					public void run() 
					{
						// Both lists are read once, then consulted by the filter for every entry
						// in the download path.
						final List<String> keepDirs = mApplication.listOfDirectoriesToKeep();
						final List<String> cacheIds = mApplication.getCacheIdsToKeep();
						
						
						File downloadDir = new File(PromoApplication.DOWNLOAD_PATH);
						String[] children = downloadDir.list(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String filename) 
							{
								File f = new File(dir.getAbsolutePath() + "/" + filename);
								
								// Folders changed in the last day are spared
								if(f.lastModified() > System.currentTimeMillis() - (24 * 60 * 60 * 1000))
								{
									return false;
								}
								
								// Only directories are candidates; loose files in the download
								// path are kept.
								if(f.isFile())
									return false;
								
								// Cache ids match as substrings of the absolute path, while kept
								// directories below match as path prefixes.
								for(String cacheId : cacheIds)
								{
									if(f.getAbsolutePath().contains(cacheId))
									{
										return false;
									}
								}
								
								for(String path : keepDirs)
								{
									if(f.getAbsolutePath().startsWith(path))
									{
										return false;
									}
								}
								return true;
							}
							});
						
							
							// list returns null when the download path can't be read, which skips
							// deletion entirely.
							if (children != null && children.length != 0)
							{
								for(String child : children)
								{
									HistoryManager.addEvent("+Deleting File: " + PromoApplication.DOWNLOAD_PATH +child + ", Path = " + downloadDir.getAbsolutePath());
									deleteFile(new File(PromoApplication.DOWNLOAD_PATH + child));
								}
							}
							
							return;
						}}).start();
			}

		}
		else {
			// With mHasError set, the handler gets what 1, whereas a successful download sends 0.
			if (mHandler != null)
				mHandler.sendEmptyMessage(1);
		}

	}
		
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		// Cancellation is reported as what 0, the same value that success sends.
		if (mHandler != null)
			mHandler.sendEmptyMessage(0);
		
	}
	
	/**
	 * Deletes depth first because File.delete removes a directory only when it is empty; failures
	 * of individual deletes are ignored.
	 */
	private void deleteFile(File folder) {

		File[] children = folder.listFiles();

		if (children != null && children.length != 0) {
			for (File file : children) {

				if (file.isDirectory())
					deleteFile(file);
				else {
					file.delete();
				}
			}
		}
		folder.delete();

	}

}
