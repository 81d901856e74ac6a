/*
 * Sends one text query as an HTTP POST on its own thread and hands the reply to
 * GameCanvas.instance.setUploadResult. The constructor swaps spaces for underscores and
 * precomputes the body length. run calls sendRequest, which writes the body, reads the reply and,
 * in its finally block, restarts music unless GameCanvas.musicResumed is already set. Any
 * exception or non-OK status becomes the reply "error".
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Thread that POSTs one text query and passes the reply to GameCanvas.instance.setUploadResult.
 */
public final class ContentLoader extends Thread {

	private String query;

	private String contentLength;
	public HttpConnection connection;
	public InputStream inputStream;
	public OutputStream outputStream;

	public ContentLoader(String request) {

		query = request.replace(' ', '_');

		// The length counts only the encoded characters, without writeUTF's two-byte prefix; e.g.
		// "a b" becomes "a_b", giving "3".
		contentLength = Integer.toString(encodeUtfBody(query).length);

	}

	private static byte[] encodeUtfBody(String src) {
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream das = new DataOutputStream(bas);
		try {
			das.writeUTF(src);
			das.flush(); // don't do 'das.close();' cause it would close the internal buffer as well
			bas.flush();
		} catch (IOException e) {
		}

		// the data has 'header', which is 16-bit data length
		// let's remove the header
		byte[] data = bas.toByteArray();
		byte[] result = new byte[data.length - 2];
		System.arraycopy(data, 2, result, 0, data.length - 2);
		return result;
	}

	private String sendRequest() {

		connection = null;
		inputStream = null;
		outputStream = null;
		try {
			connection = (HttpConnection) Connector.open("http://games.example:8080/gamma/req?", Connector.READ_WRITE, true);
			connection.setRequestMethod(HttpConnection.POST);

			connection.setRequestProperty("Content-Language", "en-US");
			connection.setRequestProperty("Content-Length", contentLength);

			outputStream = connection.openOutputStream();

			// Encoded again from the unchanged query, so its size matches the Content-Length set
			// above.
			byte[] body = encodeUtfBody(query);

			outputStream.write(body);

			outputStream.close();

			inputStream = connection.openInputStream();

			if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
				DataInputStream dis = new DataInputStream(inputStream);
				StringBuffer b = new StringBuffer();

				int ch;

				// Each byte becomes one char, so a reply with multi-byte characters is not decoded
				// back into them.
				while ((ch = dis.read()) != -1) {
					b.append((char) ch);
				}
				return b.toString();

			} else {
				// A non-OK status is turned into an exception so the catch returns "error" as for
				// any other failure.
				throw new IOException(connection.getResponseMessage());

			}

		}

		catch (Exception ex) {
			return "error";

		}

		finally {
			try {

				if (inputStream != null)
					inputStream.close();
				if (connection != null)
					connection.close();
				if (outputStream != null)
					outputStream.close();
			} catch (IOException ioex) {
			}
			// Music is restarted after the first request only; musicResumed blocks later restarts.
			if (!GameCanvas.musicResumed) {
				GameCanvas.playMusic(GameCanvas.currentSong);
				GameCanvas.musicResumed = true;
			}

		}

	}

	public final void run() {
		String response = sendRequest();

		// Underscores become spaces again, mirroring the constructor; an "error" reply passes
		// through unchanged.
		GameCanvas.instance.setUploadResult(response.replace('_', ' ').trim());

	}
}
