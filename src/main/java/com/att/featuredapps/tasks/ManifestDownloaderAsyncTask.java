/*
 * Fetches a manifest XML from the URL in the first parameter and saves it to a file under
 * DOWNLOAD_PATH. It then parses the file, picks one promotion package through ManifestMatcher and
 * runs PackageDownloaderAsyncTask on it, waiting for it to finish. The promotions, their order and
 * the package date are stored on the application object. doInBackground makes a second attempt
 * only when the first returns FAILURE. The handler gets an empty message after a full success
 * inside download, and after a final FAILURE in onPostExecute.
 */
package com.att.featuredapps.tasks;

import android.os.Handler;
import android.util.Log;

import com.att.featuredapps.HistoryManager;
import com.att.featuredapps.ManifestMatcher;
import com.att.featuredapps.PromoApplication;
import com.att.featuredapps.model.ManifestInfo;
import com.att.featuredapps.model.ManifestResponse;
import com.att.featuredapps.model.PromotionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ManifestDownloaderAsyncTask extends AsyncTask<String, Integer, Integer> {

	public static final int SUCCESS = 0;
	public static final int FAILURE = 1;
	public static final int NO_UPDATE = 2;

	private static final String sTag = ManifestDownloaderAsyncTask.class.getName();
	private static boolean isInProcess = false;
	private final File mDownloadFileNameAndPath;
	private PromoApplication mApplication;
	private ArrayList<PromotionInfo> mPromotions;
	private Handler mHandler;
	private boolean mIsFirstStart;

	public ManifestDownloaderAsyncTask(final String filePath, final boolean isFirstStart) {
		// Creates the parent folders and deletes any earlier manifest, so a later parse never
		// reads a file from a previous run.
		this.mDownloadFileNameAndPath = new File(PromoApplication.DOWNLOAD_PATH, filePath);
		final File fileDir = this.mDownloadFileNameAndPath.getParentFile();
		this.mPromotions = new ArrayList<PromotionInfo>();
		this.mIsFirstStart = isFirstStart;
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}

		if (this.mDownloadFileNameAndPath.exists()) {
			this.mDownloadFileNameAndPath.delete();
		}
		Log.d(ManifestDownloaderAsyncTask.sTag, "Manifest download path: " + this.mDownloadFileNameAndPath.getAbsolutePath());
	}

	/**
	 * download calls mApplication, which only this constructor sets.
	 */
	public ManifestDownloaderAsyncTask(final String filePath, final PromoApplication application, final Handler handler, final boolean isFirstStart) {
		this(filePath, isFirstStart);
		this.mHandler = handler;

		if (this.mHandler == null) {
			Log.d(ManifestDownloaderAsyncTask.sTag, "Handler null");
		}

		this.mApplication = application;
		this.mPromotions = new ArrayList<PromotionInfo>();
	}

	public ArrayList<PromotionInfo> getPromotions() {
		return this.mPromotions;
	}

	@Override
	protected void onPostExecute(final Integer result) {
		HistoryManager.flush();
		isInProcess = false;
		// NO_UPDATE and the package-error return at 293 send no message here or in download.
		if (result == ManifestDownloaderAsyncTask.FAILURE && this.mHandler != null) {
			this.mHandler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Integer doInBackground(final String... params) {
		// At most two attempts are made; NO_UPDATE and SUCCESS are never retried.
		int result = download(params);
		if (result == ManifestDownloaderAsyncTask.FAILURE) {
			result = download(params);
		}

		return result;
	}

	protected Integer download(final String... params) {

		int result = ManifestDownloaderAsyncTask.SUCCESS;
		// A missing URL counts as SUCCESS and nothing is downloaded.
		if (params == null || params.length == 0) {
			return result;
		}
		InputStream is = null;
		FileOutputStream fileOut = null;
		try {
			if (!this.mDownloadFileNameAndPath.getParentFile().exists()) {
				this.mDownloadFileNameAndPath.getParentFile().mkdirs();
			}

			HistoryManager.addEvent("Beginning to download manifest");
			// Opening the stream creates or empties the file before the connection is made.
			fileOut = new FileOutputStream(this.mDownloadFileNameAndPath);

			final URL url = new URL(params[0]);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.connect();

			if (is == null) {
				try {
					is = conn.getInputStream();
				} catch (final Exception e) {
					result = ManifestDownloaderAsyncTask.FAILURE;
					return result;
				}
			}


			final char[] buf = new char[8192];
			final StringBuilder mainXML = new StringBuilder();
			final Reader r = new InputStreamReader(is, "UTF-8");
			int ch = 0;
			// Reads chunks of up to 8192 chars until read returns -1; a read of 0 appends nothing.
			do {
				ch = r.read(buf, 0, buf.length);
				if (ch > 0) {
					mainXML.append(buf, 0, ch);
				}
			} while (ch >= 0);

			String s = mainXML.toString();

			// An empty body is a FAILURE, so doInBackground tries once more.
			if (s.length() < 1) {
				Log.d(ManifestDownloaderAsyncTask.sTag, "Manifest.xml file is empty");
				return ManifestDownloaderAsyncTask.FAILURE;
			} else {
				if (!s.startsWith("<")) {
					s = s.substring(s.indexOf("<"));
				}
			}

			fileOut.write(s.getBytes());
			// The location is recorded only after the whole manifest has been written.
			this.mApplication.setManifestLocation(this.mDownloadFileNameAndPath.toString());
			HistoryManager.addEvent("Finished downloading manifest: " + params[0]);

		} catch (final Exception e) {
			result = ManifestDownloaderAsyncTask.FAILURE;
			HistoryManager.addEvent("Failed to download manifest: " + params[0]);
			return result;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (fileOut != null) {
					fileOut.close();
				}
			} catch (final IOException e) {
			}
		}

		// Any parse or package exception below ends this attempt as FAILURE.
		FileInputStream manifestIn = null;
		try {
			final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			manifestIn = new FileInputStream(this.mDownloadFileNameAndPath);
			parser.setInput(new InputStreamReader(manifestIn));
			final ManifestResponse.Manifest manifest = ManifestResponse.Manifest.marshalFrom(parser);
			this.mApplication.setReportingUrl(manifest.reporting.uri, manifest.reporting.action);

			// The stored date is the primary package's, so the first-start match doesn't go by it:
			// a primary package stored by the loader running beside this one hides no first-start one.
			final List<ManifestInfo> available = ManifestMatcher.match(manifest.asDescriptorInfos(), this.mApplication.isTablet(),
					mIsFirstStart, mIsFirstStart ? 0 : this.mApplication.dateOfLatestPromotionPackage());

			// No matching package means NO_UPDATE, and the stored promotions stay as they are.
			if (available.size() == 0) {
				HistoryManager.addEvent("No promotion update needed");
				Log.i(ManifestDownloaderAsyncTask.sTag, "No promotion update needed");
				return ManifestDownloaderAsyncTask.NO_UPDATE;
			}
			HistoryManager.addEvent("Matched promotions from manifest: Count = "+available.size());
			HistoryManager.addEvent("URL = "+params[0]);

			Collections.sort(available);

			ManifestInfo promotionPackage;
			// On first start the first sorted match is used. Otherwise the second one is used when
			// there are at least two: with three matches, index 1 is chosen.
			if (mIsFirstStart || available.size() == 1) {
				promotionPackage = available.get(0);
			} else {
				promotionPackage = available.get(1);
			}

			// A pack value of "f" or "F" marks the package as a first-run package.
			boolean isFirstRun = "f".equalsIgnoreCase(promotionPackage.pack);

			final PackageDownloaderAsyncTask asyncTask = new PackageDownloaderAsyncTask(this.mApplication, this.mHandler, isFirstRun);

			asyncTask.execute(promotionPackage.uri);
			// get() blocks this background thread until the package task ends, so its results are
			// ready below.
			asyncTask.get();

			if (asyncTask.hasError()) {
				HistoryManager.addEvent("Detected error in package downloader so not attempting to load any promotions");
				// result is still SUCCESS here, so no retry follows.
				return result;
			}

			HistoryManager.addEvent("MD: Found promos: " + asyncTask.getPromotions().size());


			// The package date stored here is the one later non-first-start matches receive. The
			// ids are joined with a trailing comma, so ids 3 and 7 give "3,7,".
			if (!mIsFirstStart) {
				this.mApplication.setDateOfLatestPromotionPackage(promotionPackage.created);
				this.mPromotions.addAll(asyncTask.getPromotions());
				Collections.sort(this.mPromotions);

				final StringBuilder order = new StringBuilder();

				for (final PromotionInfo promotion : this.mPromotions) {
					order.append(promotion.id).append(",");
				}

				this.mApplication.setPromotionOrder(order.toString());

			} else {
				// On first start the package's promotions are kept in their returned order, and no
				// date or order is stored.
				this.mApplication.setFirstStartToFalse();
				this.mPromotions.addAll(asyncTask.getPromotions());
			}

			this.mApplication.setUpdateVersionCode(manifest.latestVersionCode);

		} catch (final Exception e) {
			result = ManifestDownloaderAsyncTask.FAILURE;
			return result;
		} finally {
			try {
				if (manifestIn != null) {
					manifestIn.close();
				}
			} catch (final IOException e) {
			}
		}

		if (this.mHandler != null) {
			HistoryManager.addEvent("FOUND HANDLER - sending message");
			this.mHandler.sendEmptyMessage(0);
		} else {
			HistoryManager.addEvent("NO HANDLER FOUND");
		}

		return result;
	}
}
