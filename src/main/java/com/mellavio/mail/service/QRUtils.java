package com.mellavio.mail.service;

import java.io.OutputStream;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QRUtils {
	private static final int SIZE = 250;

	/** Writes a JPEG image of the QR code of text to os. */
	public static void createQr(String text, OutputStream os) throws Exception {
		// 250 by 250 pixels; text too long for a QR code makes encode throw.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
		// os is left open.
		MatrixToImageWriter.writeToStream(matrix, "jpg", os);
	}
}
