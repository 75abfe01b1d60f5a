/*
 * Builds the status-page URL from the stream URL's protocol, host and port, reads at most 8192
 * bytes, strips the HTML and splits the text into six numbers and a title. Failures return null,
 * leaving error at -1 (fetch) or -3 (parse) for onPostExecute to report.
 */
package com.elrivia.remix.populer;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its Shoutcast v1 server: the page /7.html beside the
 * stream holds "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,
 * song title".
 */
public class HtmlFetchTask extends BackgroundTask<String, ShoutcastInfo> {

	private final ItemListener.ItemCallback callback;
	private String url;
	private int error;

	public HtmlFetchTask(ItemListener.ItemCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		url = urls[0];
		String page;
		try {
			URL stream = new URL(url);
			// getPort is -1 when the stream URL names none, and the URL then uses the protocol's
			// default port.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
					stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// The server sends the stream itself to clients that are not browsers
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			byte[] buffer = new byte[8192];
			int length = 0;
			try {
				InputStream in = connection.getInputStream();
				// Reading stops when the buffer is full or the stream ends, so a 9000-byte page is
				// cut to 8192 bytes.
				for (int n; length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) > 0; )
					length += n;
				in.close();
			} finally {
				connection.disconnect();
			}
			page = new String(buffer, 0, length, "UTF-8");
		} catch (IOException e) {
			error = -1;
			return null;
		}
		// The limit of 7 keeps commas inside the title: "5,1,9,100,7,128,A, B" gives the title "A,
		// B".
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		try {
			int[] n = new int[6];
			for (int i = 0; i < n.length; i++)
				n[i] = Integer.parseInt(fields[i].trim());
			return new ShoutcastInfo(n[0], n[1], n[2], n[3], n[4], n[5], fields[6].trim());
		} catch (RuntimeException e) {
			// Too few fields, or one that is no number
			error = -3;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info == null)
			callback.onError(url, error);
		callback.onResult(info);
	}
}
