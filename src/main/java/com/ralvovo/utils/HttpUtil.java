package com.ralvovo.utils;

import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import app.p2p.TlsOnlySocketFactory;

public class HttpUtil {

	public static String fetchText(String strUrl) {
		try {
			URL url = new URL(strUrl);
			HttpsURLConnection httpsCon = null;
			HttpURLConnection httpCon = null;
			String result = null;
			int responseCode;
			InputStream inputStream;
			// On API level 19 and below, HTTPS connections get a TlsOnlySocketFactory; newer
			// devices keep the platform default.
			if (strUrl.contains("https://")) {
				httpsCon = (HttpsURLConnection) url.openConnection();
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
					httpsCon.setSSLSocketFactory(new TlsOnlySocketFactory());
				}
				httpsCon.addRequestProperty("Content-type", "application/json");

				// getting response
				responseCode = httpsCon.getResponseCode();
				inputStream = httpsCon.getInputStream();
			} else {
				httpCon = (HttpURLConnection) url.openConnection();
				httpCon.addRequestProperty("Content-type", "application/json");

				// getting response
				responseCode = httpCon.getResponseCode();
				inputStream = httpCon.getInputStream();
			}

			try {
				// Each line is re-terminated with "\n", so a 200 body of "a\r\nb" comes back as
				// "a\nb\n". An empty 200 body gives "" rather than null. Bytes are decoded with
				// the platform default charset.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					String line;
					StringBuilder builder = new StringBuilder();
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
					while ((line = reader.readLine()) != null) {
						builder.append(line).append("\n");
					}
					reader.close();
					result = builder.toString();
				}
			} finally {
				inputStream.close();
				if (httpsCon != null) {
					httpsCon.disconnect();
				}
				if (httpCon != null) {
					httpCon.disconnect();
				}
			}
			return result;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
