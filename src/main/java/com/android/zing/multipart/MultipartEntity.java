/*
 * The caller prebuilds the field, header and trailer bytes with BOUNDARY, which the content type
 * announces, and passes in the file size. getContent and writeTo read the file from disk again on
 * each call, so the body can be sent more than once.
 */
package com.android.zing.multipart;

import com.android.zing.api.ZME_ASyncGraphAPI;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.Vector;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * Multipart body of an upload: the form fields, then the file part's header, the file's bytes,
 * and the closing boundary.
 */
public class MultipartEntity extends AbstractHttpEntity {
	public static final String BOUNDARY = "----LorroTroMultipartBoundary6ee3f2";

	private final File file;
	private final byte[] fileHeader;
	private final byte[] fields;
	private final byte[] trailer;
	private final int fileSize;
	private ZME_ASyncGraphAPI.RequestListener listener;

	public MultipartEntity(File file, byte[] fileHeader, byte[] fields, byte[] trailer, int fileSize) {
		this.file = file;
		this.fileHeader = fileHeader;
		this.fields = fields;
		this.trailer = trailer;
		this.fileSize = fileSize;
		setContentType("multipart/form-data; boundary=" + BOUNDARY);
	}

	public void setListener(ZME_ASyncGraphAPI.RequestListener listener) {
		this.listener = listener;
	}

	public boolean isRepeatable() {
		return true;
	}

	public long getContentLength() {
		// The cast makes the sum long before any int addition can overflow. fileSize must equal
		// the file's real length, or the declared length is wrong. Example: 120 + 80 + 5000 + 40
		// gives 5240.
		return (long) fields.length + fileHeader.length + fileSize + trailer.length;
	}

	public InputStream getContent() throws IOException {
		Vector<InputStream> parts = new Vector<InputStream>();
		parts.add(new ByteArrayInputStream(fields));
		parts.add(new ByteArrayInputStream(fileHeader));
		parts.add(new FileInputStream(file));
		parts.add(new ByteArrayInputStream(trailer));
		return new SequenceInputStream(parts.elements());
	}

	public void writeTo(OutputStream out) throws IOException {
		InputStream in = getContent();
		try {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} finally {
			// The input is closed even when a write fails; the output stays open for the caller.
			in.close();
		}
	}

	public boolean isStreaming() {
		return false;
	}
}
