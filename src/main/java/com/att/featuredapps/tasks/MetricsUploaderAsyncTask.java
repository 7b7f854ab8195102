package com.att.featuredapps.tasks;

import android.util.Log;

import com.att.featuredapps.HistoryManager;
import com.att.featuredapps.Metrics;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the collected metrics as XML. The metrics are cleared only after a SUCCESS result.
 */
public class MetricsUploaderAsyncTask extends AsyncTask<String, Integer, Integer>{
	private static final int SUCCESS = 0;
	private static final int FAILURE = 1;
	
	/**
	 * Flushes the history and clears the collected metrics once the upload succeeded.
	 */
	@Override
	protected void onPostExecute(Integer result) {
		HistoryManager.flush();
		if (result == MetricsUploaderAsyncTask.SUCCESS) {
			Metrics.clear();
		}
		super.onPostExecute(result);
	}

	/**
	 * Uploads the metrics XML in the background. Make sure the params are defined
	 * @param params the upload URL, the application version and the line number, as Metrics.toXml takes them
	 */
	@Override
	protected Integer doInBackground(String... params) {
        int result = MetricsUploaderAsyncTask.SUCCESS;
        
        // Any count other than exactly three params is treated as metrics turned off. It reports
        // SUCCESS, which still lets onPostExecute clear the metrics.
        if (params == null || params.length != 3) {
            Log.d("MetricsUploader", "Metric turned off");
  	        return result;
        }
        
		String version = params[1];
		String lineNumber = params[2];
        
        String xml = Metrics.toXml(version, lineNumber);
        
        
        try {
        	// The XML is re-read only for logging; line breaks are lost in the logged text.
        	BufferedReader bReader = new BufferedReader(new InputStreamReader( new ByteArrayInputStream(xml.getBytes())));
        	StringBuilder sb = new StringBuilder();
        	String line;
        	while ((line = bReader.readLine()) != null) {
        	    sb.append(line);
        	}
        	Log.d("XML OUTPUT", sb.toString());
        } catch (IOException e) {
			result = MetricsUploaderAsyncTask.FAILURE;
			return result;
        }
        
         

		try {
			URL url = new URL(params[0]);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.addRequestProperty("metrics_authentication", "YOUR_METRICS_AUTH_KEY");
			conn.setRequestMethod("POST");
	        conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setInstanceFollowRedirects(true);
			conn.setUseCaches(false);
			conn.connect();
			
			// The request is only sent when the response is asked for; SUCCESS means the server
			// answered 200.
			final OutputStream os = conn.getOutputStream();
			os.write(xml.getBytes());
			os.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				result = MetricsUploaderAsyncTask.FAILURE;
			}
			conn.disconnect();
		} catch (Exception e) {
  	        result = MetricsUploaderAsyncTask.FAILURE;
  	        return result;
		}
        
        
		return result;
	}
	
	
	/**
	 * Each byte becomes two lowercase hex digits, high nibble first, e.g. {0x3A, 0x05} gives
	 * "3a05".
	 */
	private static String digest2HexString(byte[] digest)
	{
		String digest_string = "";
		for (int i = 0; i < digest.length; i++) {
			int low = (digest[i] & 0x0F);
			int hi = (digest[i] & 0xF0) >> 4;
			digest_string += Integer.toHexString(hi);
			digest_string += Integer.toHexString(low);
		}
		
		return digest_string;
	}

}
