/*
 * Shows stored promotions right away, then checks the server for an update. When a downloaded
 * package exists and a handler is set, doInBackground loads the latest stored promotion for the
 * default locale into the application and signals the handler. If the network is up, it then
 * starts a manifest download whose completion returns through _loadDownloadedPackageHandler. That
 * handler copies the manifest task's promotions into the application and forwards the message only
 * while mLoadPromos is still true.
 */
package com.att.featuredapps.tasks;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.att.featuredapps.HistoryManager;
import com.att.featuredapps.PromoApplication;
import com.att.featuredapps.model.PromotionResponse;

public class PackageLoaderAsyncTask extends AsyncTask<String, Integer, Integer> {
	private static final String sTag = PackageLoaderAsyncTask.class.getName();
	
	private ManifestDownloaderAsyncTask mManifestTask;

	/**
	 * Cleared once a stored package loads, so a later manifest result is only logged, not
	 * forwarded.
	 */
	private boolean mLoadPromos = true;
	/**
	 * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
	 * constructs this task.
	 */
	private Handler _loadDownloadedPackageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mHandler != null && mLoadPromos) {
				HistoryManager.addEvent("Finished loading packages: " + mManifestTask.getPromotions().size());
            	mApplication.promotionInfos = mManifestTask.getPromotions();
				mHandler.sendEmptyMessage(msg.what);
				HistoryManager.addEvent("HANDLER FOUND FOR LOADER");
			}
            else
				HistoryManager.addEvent("NO HANDLER FOUND FOR LOADER");
        }
    };	

	private PromoApplication mApplication;
	private Handler mHandler;
	private boolean mIsFirstStart;

	public PackageLoaderAsyncTask(PromoApplication application, Handler handler, boolean isFirstStart) {
		mApplication = application;
		mIsFirstStart = isFirstStart;

		mHandler = handler;
		if(mHandler == null) 
			Log.d(sTag,"Handler null" );
	}

	@Override
	protected void onPostExecute(Integer result) {

		HistoryManager.flush();
		super.onPostExecute(result);
	}

	@Override
	protected Integer doInBackground(String... params) {

		try {
			if(mApplication.hasDownloadedPromotionPackage() && mHandler != null)
			{
				PromotionResponse.Promotion promo = mApplication.getLatestPromotion();
				// Only a stored package that loads keeps the manifest's download from being shown.
				if(promo != null) {
					mApplication.promotionInfos = promo.asListOfPromotionInfoFor(mApplication.getDefaultLocale());
					mLoadPromos = false;
				}
				// Sent even when the stored promotion is null; in that case mLoadPromos stays true
				// and the manifest result is forwarded later.
				mHandler.sendEmptyMessage(0);
			}
		} catch(Exception e) {
			// Ignore
		}

		if(mApplication.hasNetworkConnection()) 
		{
			HistoryManager.addEvent("Checking manifest for update");
			// Example: timestamp 12345 gives 12345/manifest.xml, a fresh relative path for each
			// check.
			String outputFileName = String.valueOf(PromoApplication.uniqueTimestamp()) + "/manifest.xml";

			mManifestTask = new ManifestDownloaderAsyncTask(outputFileName, mApplication, _loadDownloadedPackageHandler, mIsFirstStart);
			mManifestTask.execute(PromoApplication.URL_MANIFEST);
		} 
		// Always null; results reach callers only through the handlers.
		return null;
	}
}
