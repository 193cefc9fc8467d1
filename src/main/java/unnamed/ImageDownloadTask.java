package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import java.io.IOException;

/**
 * Task which retrieves images from websites and stores them as animated images
 */
public final class ImageDownloadTask extends Action
{
	private String url;
	private String resultId;
	private String frames;
	private HttpRequest request;
	private RecordStoreCache store;

	/**
	 * Creates a new ImageDownloadTask for a download element
	 * 
	 * @param i
	 *            the index of the element in the document
	 * @param d
	 *            the Document holding the parameters to the download job.
	 */
	public ImageDownloadTask(int i, Document d)
	{
		// Stores the resource under resource.<resultid> as raw bytes and under
		// resource.<resultid>.multi as an AnimatedImage.
		request = null;
		url = null;
		resultId = null;
		frames = null;
		store = MIDPMoblet.getInstance().getStore();
		String u = d.getAttribute(i, "url");
		if (u.indexOf("http://") == 0)
			url = u.substring(7);
		else
			url = u;
		resultId = d.getAttribute(i, "resultid");
		frames = d.getAttribute(i, "frames");
	}

	/**
	 * Downloads the image referenced by the URL and stores the resulting
	 * AnimatedImage in the store
	 */
	public final void execute() throws Exception
	{
		try
		{

			setStatus(1, "Downloading Media");

			System.out.println("Downloading Media From: " + url);
			byte[] bytes = fetchImage(url);
			String keyName = "resource." + resultId;
			String imageKey = keyName + ".multi";
			String objKey = keyName + ".obj";
			// Old entries are removed before the download result is checked, so a failed download
			// leaves no stale image behind.
			store.remove(keyName);
			store.remove(imageKey);
			store.remove(objKey);

			if (bytes != null && bytes.length > 0)
			{
				store.put(keyName, bytes, false);

				store.putObject(imageKey, new AnimatedImage(resultId, frames));

				setStatus(4, null);
			}
			else
			{
				setStatus(5, "Unable to download image.");
			}
		}
		catch (Exception e)
		{
			// Any failure is reported as status 5 instead of being rethrown.
			setStatus(5, "Failed to download image.");
		}
	}

	private byte[] fetchImage(String url) throws IOException
	{
		try
		{
			// set up the download request
			int h = MIDPMoblet.getInstance().getCanvas().getHeight();
			int w = MIDPMoblet.getInstance().getCanvas().getWidth();
			request = new HttpRequest();
			request.addHeader("at", "9");
			request.addHeader("rt", "2");
			request.addHeader("uid",
					MIDPMoblet.getInstance().getUserId());
			request.addHeader("method", "GET");

			// The screen size is sent along with the request, and the url value encoded.
			request.setBaseUrl(MIDPMoblet.getInstance().baseUrl + "?w="
					+ String.valueOf(w) + "&h=" + String.valueOf(h) + "&url=" + ServiceAction.urlEncode(url));

			request.contentType = "image/png";

			// download the result
			byte[][] results = request.download(false);
			// Any nonzero protocolVersion is treated as a failure; fetchImage then returns null.
			if (request.protocolVersion != 0)
			{
				throw new IOException("Error downloading Image");
			}

			// copy the first downloaded chunk
			System.out.println("length" + results[0].length);

			byte[] data = new byte[results[0].length];
			System.arraycopy(results[0], 0, data, 0, data.length);

			return data;
		}
		catch (Exception e)
		{
		return null;
		}
	}

}
