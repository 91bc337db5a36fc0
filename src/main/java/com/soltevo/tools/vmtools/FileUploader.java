package com.soltevo.tools.vmtools;

import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HttpNfcLease;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.ws.TrustAllSSL;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * Uploads local files to vCenter over HTTPS, trusting its certificate as the VCenter connection
 * does.
 */
public class FileUploader {

	/**
	 * PUTs the file to the datastore's /folder endpoint. destinationPathName starts with a slash.
	 */
	public static boolean uploadFile(String localPathName, VCenter vCenter, Datastore destinationDatastore, String destinationPathName) throws IOException, URISyntaxException
	{
		ManagedEntity datacenter = destinationDatastore.getParent();
		while (!(datacenter instanceof Datacenter))
			datacenter = datacenter.getParent();

		String url = new URI("https", vCenter.getHostname(), "/folder" + destinationPathName, null, null).toASCIIString()
				+ "?dcPath=" + URLEncoder.encode(datacenter.getName(), "UTF-8")
				+ "&dsName=" + URLEncoder.encode(destinationDatastore.getName(), "UTF-8");
		File file = new File(localPathName);
		return upload(file, url, "PUT", vCenter, null, 0, file.length());
	}

	/**
	 * Streams the file in chunks of CHUNCK_LEN with the session cookie. With a lease, the share
	 * of total sent so far, counted from offset, is reported to it in percent. True on 200 or 201.
	 */
	static boolean upload(File file, String url, String method, VCenter vCenter, HttpNfcLease lease, long offset, long total) throws IOException
	{
		HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
		connection.setSSLSocketFactory(TrustAllSSL.getTrustContext().getSocketFactory());
		connection.setRequestMethod(method);
		connection.setDoOutput(true);
		connection.setChunkedStreamingMode(VmwareService.CHUNCK_LEN);
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		connection.setRequestProperty("Cookie", vCenter.getServiceInstance().getServerConnection().getSessionStr());

		byte[] buffer = new byte[VmwareService.CHUNCK_LEN];
		int percent = -1;
		InputStream in = new FileInputStream(file);
		try {
			OutputStream out = connection.getOutputStream();
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
				offset += len;
				if (lease != null && offset * 100 / total != percent) {
					percent = (int) (offset * 100 / total);
					lease.httpNfcLeaseProgress(percent);
				}
			}
			out.close();
		} finally {
			in.close();
		}

		int status = connection.getResponseCode();
		connection.disconnect();
		return status == 200 || status == 201;
	}
}
