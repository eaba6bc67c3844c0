/*
 * Handles a multipart form POST that uploads one file and stores it as repository content.
 * perform_POST reads the request until it finds the first boundary and the blank line ending that
 * part's headers, capping those bytes at 16 KB. It takes the file name from a form-data
 * "fileLocation" line and the part's Content-Type. uploadPart then passes the bytes already read,
 * followed by the rest of the stream, through SeamlessStream into a temporary file until the
 * boundary appears again, and stores that file through the content service. Results and errors are
 * written as a small HTML page by writeResult.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.reports.service.internal.nls.Messages;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.TeamRawService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportResourceService extends TeamRawService implements IReportResourceService {

	/**
	 * The blank line (CRLF CRLF) that ends a part's header block.
	 */
	private static final String EOL_CHARS = "\r\n\r\n";
	private static final int BUFFER_LENGTH = 8 * 1024;

	/**
	 * The running total of bytes read while looking for the boundary and the end of the headers is
	 * checked after each read; passing this value ends the request with CRRTC8011E.
	 */
	private static final int MAXIMUM_HEADER_LENGTH = 16 * 1024;

	private static final String BOUNDARY_EQUAL = "boundary=";
	private static final String CONTENT_DISPOSITION_FORM_DATA = "Content-Disposition: form-data";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String CONTENT_TYPE_COLON = "Content-Type: ";
	private static final String DASH_DASH = "--";
	private static final String EBODY_EHTML = "</body></html>";
	private static final String EMPTY_STRING = "";
	private static final String END_LINE = "\n";
	private static final String FILE_UPLOAD_RESPONSE_PREFIX = "File Upload Response:";
	private static final String FILENAME_EQUALS = "filename=\"";
	private static final String HTML_BODY = "<html><body>";

	private static final String FILE_LOCATION = "fileLocation";
	private static final String TEMP_UPLOAD = "temp-upload-";
	private static final String TEXT_HTML = "text/html";

	/**
	 * Matches a numeric character reference with one to five digits, such as "&#65;".
	 */
	private static final Pattern HTML_ENTITY_PATTERN = Pattern.compile("&#[0-9]{1,5};");

	/**
	 * Each chunk is appended to allRead, and the whole of allRead is searched again so that a
	 * boundary split across two reads is still found. Once the headers are parsed, uploadPart
	 * consumes the rest of the stream and the loop ends.
	 */
	public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {

		try {
			IContentService contentService = (IContentService) getService(IContentService.class);

			String contentType = request.getHeader(CONTENT_TYPE);
			String boundaryHeader = EMPTY_STRING;

			// The boundary is the text after the last "boundary=", prefixed with "--" as it
			// appears in the body; "multipart/form-data; boundary=abc" gives "--abc".
			int headerIndex = contentType.lastIndexOf(BOUNDARY_EQUAL);
			if (contentType.length() > (headerIndex + BOUNDARY_EQUAL.length())) {
				boundaryHeader = DASH_DASH + contentType.substring(headerIndex + BOUNDARY_EQUAL.length(), contentType.length());
			}

			// ISO-8859-1 maps each char to one byte, so boundaryHeader.length() is also the byte
			// length used to step past the boundary below.
			byte[] boundaryBytes = (boundaryHeader.getBytes(HttpUtil.CharsetEncoding.ISO8859.toString()));

			int cnt = 0;
			byte[] buff = new byte[BUFFER_LENGTH];
			byte[] allRead = new byte[0];
			int totalBytesRead = 0;
			int x = 0;
			int nextIndexAfterBoundary = 0;
			int endOfHeaderOffset = 0;

			BufferedInputStream iStream = new BufferedInputStream(request.getInputStream());

			boolean partHeadersFound = false;

			mainloop: while (!partHeadersFound && ((cnt = iStream.read(buff)) != -1)) {

				totalBytesRead = totalBytesRead + cnt;

				if (totalBytesRead > MAXIMUM_HEADER_LENGTH) {
					writeResult(response, ("CRRTC8011E: "
							+ Messages.getString("CRRTC8011E")));
					return;
				}

				// allRead is rebuilt at full size on each read; the header cap bounds the cost of
				// this copying.
				byte[] prevRead = allRead;
				allRead = new byte[totalBytesRead];
				System.arraycopy(prevRead, 0, allRead, 0, prevRead.length);
				System.arraycopy(buff, 0, allRead, prevRead.length, cnt);

				x = searchBytesForString(allRead, totalBytesRead, boundaryBytes);
				if (x != -1) {

					// Steps over the boundary and the CRLF that ends its line; a boundary found at
					// index 0 with "--abc" puts the headers at index 7.
					nextIndexAfterBoundary = x + boundaryHeader.length() + 2;
					endOfHeaderOffset = nextIndexAfterBoundary;

					// bytes following the boundary line, searched for the end of the part headers
					byte[] remaining = new byte[totalBytesRead - nextIndexAfterBoundary];
					System.arraycopy(allRead, nextIndexAfterBoundary, remaining, 0, remaining.length);

					boolean findHeader = false;
					boolean missingEndOfHeader = false;
					int remainingIndexOfHeaderEnd = -1;

					while (!findHeader && !missingEndOfHeader) {

						// A match at index 0 counts as not found, so a blank line directly after
						// the boundary line is not taken as the end of the headers.
						remainingIndexOfHeaderEnd = searchBytesForString(remaining, remaining.length, EOL_CHARS.getBytes(HttpUtil.CharsetEncoding.ISO8859.toString()));
						findHeader = (remainingIndexOfHeaderEnd > 0);

						if (!findHeader) {

							// New bytes go into both remaining, which is searched for the header
							// end, and allRead, which later supplies the header text and the first
							// body bytes.
							if ((cnt = iStream.read(buff)) != -1) {

								byte[] newbytes = new byte[remaining.length + cnt];

								System.arraycopy(remaining, 0, newbytes, 0, remaining.length);
								System.arraycopy(buff, 0, newbytes, remaining.length, cnt);
								remaining = newbytes;

								totalBytesRead = totalBytesRead + cnt;

								if (totalBytesRead > MAXIMUM_HEADER_LENGTH) {
									writeResult(response, ("CRRTC8011E: "
											+ Messages.getString("CRRTC8011E")));
									return;
								}

								prevRead = allRead;
								allRead = new byte[totalBytesRead];
								System.arraycopy(prevRead, 0, allRead, 0, prevRead.length);
								System.arraycopy(buff, 0, allRead, prevRead.length, cnt);

							} else {
								missingEndOfHeader = true;
							}

						} else {

							// remaining holds every byte read after the boundary line, so the index
							// counts from there
							endOfHeaderOffset = nextIndexAfterBoundary + remainingIndexOfHeaderEnd + EOL_CHARS.length();

						}
					}

					// The stream ended before the blank line that ends the headers.
					if (missingEndOfHeader) {
						writeResult(response, ("CRRTC8013E: "
								+ Messages.getString("CRRTC8013E")));
						return;
					}

					String partFileName = EMPTY_STRING;
					String partContentType = EMPTY_STRING;
					// Covers everything from after the boundary line up to and including the blank
					// line.
					byte[] bHeaderInfo = new byte[endOfHeaderOffset - nextIndexAfterBoundary];

					System.arraycopy(allRead, nextIndexAfterBoundary, bHeaderInfo, 0, bHeaderInfo.length);

					String headerString = HttpUtil.CharsetEncoding.ISO8859.toCharset().decode(ByteBuffer.wrap(bHeaderInfo)).toString();

					BufferedReader readHeaderText = new BufferedReader(new StringReader(headerString));
					String line = EMPTY_STRING;

					boolean headerReadingComplete = false;

					// readLine runs before headerReadingComplete is checked, so one more line is
					// consumed after the empty line is seen.
					while ((line = readHeaderText.readLine()) != null && !headerReadingComplete) {

						// Only a form-data line that mentions fileLocation supplies a file name;
						// other parts' names are ignored.
						if (line.indexOf(CONTENT_DISPOSITION_FORM_DATA) != -1 && line.indexOf(FILE_LOCATION) != -1) {
							x = line.indexOf(FILENAME_EQUALS);
							if (x != -1) {
								// The name is the text between filename=" and the next quote;
								// without a closing quote it stays empty and the request fails
								// with CRRTC8012E.
								String remainder = line.substring(x + FILENAME_EQUALS.length(), line.length());
								x = remainder.indexOf('"');
								if (x != -1)
									partFileName = remainder.substring(0, x);

								// decode numeric HTML entities in the file name
								if (partFileName.indexOf("&#") != -1)
								{
									// Each reference is replaced by the char of its number, so
									// "a&#66;c" becomes "aBc"; the cast to char keeps only the low
									// 16 bits.
									StringBuffer newName = new StringBuffer();
									Matcher matcher = HTML_ENTITY_PATTERN.matcher(partFileName);
									while (matcher.find()) {
										String htmlEntity = matcher.group();
										String intString = htmlEntity.substring(2, htmlEntity.length() - 1);
										Integer charValue = new Integer(intString);
										char c = (char) charValue.intValue();
										matcher.appendReplacement(newName, c + "");
									}
									matcher.appendTail(newName);
									partFileName = newName.toString();
								}

								// The name can become empty after decoding, as with filename="".
								if (partFileName.length() == 0) {
									writeResult(response, ("CRRTC8012E: "
											+ Messages.getString("CRRTC8012E")));
									return;
								}

								// strip a Windows path from the file name
								if (partFileName.indexOf(':') != -1) {
									// A colon is taken as a drive letter, and only the text after
									// the last backslash is kept: "C:\\dir\\a.txt" becomes
									// "a.txt".
									x = partFileName.lastIndexOf('\\');
									if (x != -1) {
										partFileName = partFileName.substring(x + 1, partFileName.length());
									}
								}

							}
						}

						if (line.indexOf(CONTENT_TYPE_COLON) != -1) {
							// The rest of the line after "Content-Type: " becomes the stored
							// content type; if no such line exists it stays empty.
							partContentType = line.substring(CONTENT_TYPE_COLON.length(), line.length());
						}

						if (line.length() == 0) {
							headerReadingComplete = true;
						}
					}

					// allRead and endOfHeaderOffset are passed so that body bytes read along with
					// the headers are written first.
					if (partFileName.length() > 0) {
						uploadPart(contentService, response, iStream, allRead, endOfHeaderOffset, boundaryHeader, partFileName, partContentType);

						partHeadersFound = true;
						continue mainloop;

					} else {
						writeResult(response, ("CRRTC8012E: "
								+ Messages.getString("CRRTC8012E")));
						return;
					}
				}

				nextIndexAfterBoundary += cnt;

			}

		} catch (EOFException eof) {

		}

	}

	private void writeResult(HttpServletResponse response, String messageOrUuid) throws IOException {
		writeResult(response, messageOrUuid, -1);
	}

	/**
	 * Writes "<html><body>File Upload Response:", the escaped message, ",length" only when length
	 * is above -1, then "</body></html>".
	 */
	private void writeResult(HttpServletResponse response, String messageOrUuid, long length) throws IOException {
		response.setContentType(TEXT_HTML);
		response.getWriter().write(HTML_BODY);
		response.getWriter().write(FILE_UPLOAD_RESPONSE_PREFIX);
		if (length > -1) {
			response.getWriter().write(escapeHtml(messageOrUuid) + "," + length);
		} else {
			response.getWriter().write(escapeHtml(messageOrUuid));
		}
		response.getWriter().write(EBODY_EHTML);
	}

	/**
	 * Replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b"; null
	 * gives null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes the body to a temporary file, stores it only if the closing boundary was seen, and
	 * reports the stored location. Each failure writes a message to the response and is rethrown
	 * as IOException.
	 */
	private void uploadPart(IContentService contentService, HttpServletResponse response, BufferedInputStream iStream, byte[] allRead,
			int endOfHeaderOffset, String boundaryHeader, String partFileName, String partContentType) throws IOException {

		// -1 turns off the size check in SeamlessStream.writeToStream.
		long maxSize = -1;

		String dir = contentService.getTemporaryDirectoryPath();
		File tempDir = new File(dir);

		try	{
			File tempFile = null;  
			try {
				tempFile = File.createTempFile(TEMP_UPLOAD, "", tempDir);
			}
			catch (IOException ioe)	{
				try	{				
					// If the content service's directory fails, the file goes to the system
					// default temporary directory, with the directory path added to the prefix.
					tempFile = File.createTempFile(TEMP_UPLOAD + tempDir, "");
				}
				catch (IOException ioe2) {
					writeResult(response, ("CRRTC8014E: "
							+ Messages.getString("CRRTC8014E") + END_LINE + TEMP_UPLOAD + tempDir + END_LINE));
					throw new IOException(ioe.getMessage());
				}
			}						
			// Marks the file for removal at JVM exit, in case an explicit delete below is not
			// reached.
			tempFile.deleteOnExit();
			FileOutputStream tempFileStream = new FileOutputStream(tempFile);
			int foundAt = -1;
			try {
				// Three read buffers (24 KB) leave room for the header remainder (up to 16 KB) on
				// the first write.
				SeamlessStream seamlessStream = new SeamlessStream(BUFFER_LENGTH * 3,tempFileStream,boundaryHeader, maxSize);

				if (allRead.length - endOfHeaderOffset > 0) {
					byte[] indexed = new byte[allRead.length - endOfHeaderOffset];

					System.arraycopy(allRead, endOfHeaderOffset, indexed, 0, indexed.length);

					foundAt = seamlessStream.write(indexed, indexed.length);			
				}

				byte[] cBuf = new byte[BUFFER_LENGTH];
				int bytesRead = 0;					

				// Reading stops once the boundary is found, so bytes after it are left in the
				// stream.
				while (foundAt == -1 && (bytesRead = iStream.read(cBuf)) != -1) {
					foundAt = seamlessStream.write(cBuf, bytesRead);					
				}

				seamlessStream.flush();
				tempFileStream.flush();		
			} finally {
				tempFileStream.close();
			}
			// foundAt -1 means the stream ended without the closing boundary; the file is deleted
			// and no response is written.
			if (foundAt != -1) {
				InputStream tempInputStream = new FileInputStream(tempFile);
				Content content;
				try {
					// The hash is taken from its own stream so that tempInputStream is still at
					// the start when storeContent3 reads it.
					InputStream hashStream = new FileInputStream(tempFile);
					try {
						HashCode contentHashCode = HashCode.createHashCode(hashStream);

						content = (Content) contentService.storeContent3(partContentType, "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, tempInputStream, tempFile.length(), null, contentHashCode);
						tempFile.delete();
					} finally {
						hashStream.close();
					}
				} catch (IOException e) {
					throw new TeamRepositoryException(e);
				} finally {
					tempInputStream.close();
					tempFile.delete();
				}

				Location designLocation = Location.contentLocation(content, null);
				// The response carries the relative URI, raw length, content type and checksum,
				// separated by commas.
				writeResult(response, designLocation.toRelativeUri().toString() + "," + content.getRawLength() + "," + content.getContentType() + "," + content.getChecksum());
			} else {				
				tempFile.delete();
			}
		} catch (IOException ioe) {
			try {
				if (ioe.getMessage() != null && ioe.getMessage().length() > 0) {
					writeResult(response, ioe.getMessage());
				} else {
					writeResult(response, ("CRRTC8015E: "
							+ Messages.getString("CRRTC8015E")));
				}
			} catch (IOException e) {
			}
			throw new IOException(ioe.getMessage());
		} catch (TeamRepositoryException e) {
			try {
				writeResult(response, ("CRRTC8016E: "
						+ Messages.getString("CRRTC8016E")));
			} catch (IOException ioe) {
			}
			throw new IOException(e.getMessage());
		} catch (Exception e) { 
			try {
				writeResult(response, ("CRRTC8016E: "
						+ Messages.getString("CRRTC8016E")));
			} catch (IOException ioe) {
			}
			throw new IOException(e.getMessage());
		}			
	}
	

	/**
	 * Returns the index where the first full match of sstr begins within the first len bytes of
	 * str, or -1. x counts matched bytes and startAt marks where the match began; on a mismatch
	 * the current byte may start a new match. Searching "\r\n\r\n" in "ab\r\n\r\nc" returns 2.
	 */
	public int searchBytesForString (byte[] str, int len, byte[] sstr) {

		int i = 0;
		int x = 0;
		int startAt = -1;

		int found = -1;
		while (i < len) {
			if (str[i] == sstr[x]) {
				x++;
				if (startAt == -1) {
					startAt = i;
				}
			}
			else if (str[i] == sstr[0]) {
				x = 1;
				startAt = i;
			}
			else {
				x = 0; 
				startAt = -1;
			}

			if (x == sstr.length) {
				found = startAt;
				break;
			}

			i++;
		}

		return found;
	}

	// Writes to the file through a buffer that keeps a tail, so the boundary is found even across chunk edges
	private class SeamlessStream {
		/**
		 * Holds bytes not yet written to the file; positions 0 to fIndexOfNextWrite are valid.
		 */
		private byte[] fSeamlessBuffer;
		long fMaxSize = -1; 
		/**
		 * Running count of bytes written, compared with fMaxSize.
		 */
		long fFileSize =0;
		int fIndexOfNextWrite = 0; 
		FileOutputStream fOutStream;
		byte[] fSearchBytes;
		int fIndexOfSearchString;
		/**
		 * Count of trailing bytes kept in the buffer on each spill so that a boundary split across
		 * writes can still be matched; a 5-byte boundary keeps 20.
		 */
		int fSeamlessSearchLength;

		public SeamlessStream (int length, FileOutputStream fileStream, String searchString, long maxSize) throws Exception{
			fMaxSize = maxSize;
			fSeamlessBuffer = new byte[length];
			fOutStream = fileStream;
			fSearchBytes = searchString.getBytes(HttpUtil.CharsetEncoding.ISO8859.toString());
			fSeamlessSearchLength = (searchString.length() * 2 + 10);

			// The kept tail must fit in the buffer.
			if ( fSeamlessSearchLength > fSeamlessBuffer.length) {
				throw new Exception("CRRTC8017E: " + Messages.getString("CRRTC8017E"));
			}
		}

		/**
		 * Same matching as searchBytesForString, applied to the first len bytes of
		 * fSeamlessBuffer.
		 */
		public int indexOfSearchString (int len) {

			int i = 0;
			int x = 0;
			int startAt = -1;

			int found = -1;
			while (i < len) {
				if (fSeamlessBuffer[i] == fSearchBytes[x]) {
					x++;
					if (startAt == -1) {
						startAt = i;
					}
				}
				else if (fSeamlessBuffer[i] == fSearchBytes[0]) {
					x = 1;
					startAt = i;
				}
				else {
					x = 0; 
					startAt = -1;
				}

				if (x == fSearchBytes.length) {
					found = startAt;
					break;
				}

				i++;
			}

			return found;
		}

		/**
		 * If the input fits, it is appended. Otherwise all but the last fSeamlessSearchLength
		 * bytes go to the file, that tail moves to the front, and the input is appended after it.
		 * With a 24576-byte buffer holding 20000 bytes, a 20-byte tail and an 8192-byte input,
		 * 19980 bytes are written and the index ends at 8212. The whole buffer is then searched
		 * for the boundary.
		 */
		public int write(byte[] inbuffer, int length) throws IOException
		{
			if (fIndexOfNextWrite + length  < fSeamlessBuffer.length) {
				System.arraycopy(inbuffer, 0, fSeamlessBuffer, fIndexOfNextWrite, length);
				fIndexOfNextWrite += length;
			} 
			else {

				int lengthToKeep = Math.min (fIndexOfNextWrite, fSeamlessSearchLength);

				int lengthToWrite = fIndexOfNextWrite - lengthToKeep;

				writeToStream(lengthToWrite);

				System.arraycopy(fSeamlessBuffer, lengthToWrite, fSeamlessBuffer, 0, lengthToKeep);

				fIndexOfNextWrite -= lengthToWrite; 

				System.arraycopy(inbuffer, 0, fSeamlessBuffer, fIndexOfNextWrite, length);
				fIndexOfNextWrite += length;

			}

			// Kept so that flush knows where the body ends.
			fIndexOfSearchString = indexOfSearchString(fIndexOfNextWrite); 
			return fIndexOfSearchString;
		}

		/**
		 * Writes the first lengthToWrite bytes of the buffer after checking the running size
		 * against fMaxSize.
		 */
		private void writeToStream(int lengthToWrite) throws IOException {
			fFileSize += lengthToWrite;
			if (fMaxSize > -1 && fFileSize > fMaxSize) {
				throw new IOException(NLS.bind(Messages.getString("ReportResourceService.7"), fMaxSize, new Object[0])); 
			}
			fOutStream.write(fSeamlessBuffer, 0, lengthToWrite);
		}

		/**
		 * With the boundary found, the bytes before it are written except the CRLF just ahead of
		 * it: a boundary at index 100 writes 98 bytes. Otherwise everything held is written.
		 */
		public void flush() throws IOException {
			if (fIndexOfSearchString == -1) 
				writeToStream (fIndexOfNextWrite);
			else 
				writeToStream (fIndexOfSearchString - 2);

		}
	}
}
