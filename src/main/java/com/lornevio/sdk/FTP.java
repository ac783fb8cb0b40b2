/*
 * Uploads one local file over FTP with Apache Commons Net, taking host, port, user and password
 * from GMConfig through GMStatic. The call blocks through connect, login, a binary passive-mode
 * store into remoteDir, and logout, and disconnect always runs. A failed login or store throws
 * IOException with the server's reply. The listener is called for each transferred chunk and once
 * more after success.
 */
package com.lornevio.sdk;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.io.CopyStreamAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 异常日志FTP上传，服务器、端口、账号和密码来自配置（FTPHost、FTPPort、FTPUser、FTPPassword）
 */
public class FTP {
	public interface UploadProgressListener {
		void onUploadProgress(String currentStep, long uploadSize, File file);
	}

	public void uploadSingleFile(final File file, String remoteDir, String remoteName,
			final UploadProgressListener listener) throws IOException {
		GMConfig config = GMStatic.getGMConfig();
		FTPClient client = new FTPClient();
		// An empty or non-numeric FTPPort throws NumberFormatException before any connection is
		// made.
		client.connect(config.get("FTPHost"), Integer.parseInt(config.get("FTPPort")));
		try {
			if (!client.login(config.get("FTPUser"), config.get("FTPPassword"))) {
				throw new IOException("ftp login failed: " + client.getReplyString());
			}
			client.enterLocalPassiveMode();
			client.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
			// The result of makeDirectory is ignored, so an existing remoteDir does not stop the
			// upload.
			client.makeDirectory(remoteDir);
			client.changeWorkingDirectory(remoteDir);
			client.setCopyStreamListener(new CopyStreamAdapter() {
				@Override
				public void bytesTransferred(long total, int bytes, long size) {
					// total is the running byte count so far, passed on as uploadSize.
					listener.onUploadProgress("ftp文件正在上传", total, file);
				}
			});
			InputStream in = new FileInputStream(file);
			boolean done;
			try {
				done = client.storeFile(remoteName, in);
			} finally {
				in.close();
			}
			if (!done) {
				throw new IOException("ftp upload failed: " + client.getReplyString());
			}
			listener.onUploadProgress("ftp文件上传成功", file.length(), file);
			client.logout();
		} finally {
			client.disconnect();
		}
	}
}
