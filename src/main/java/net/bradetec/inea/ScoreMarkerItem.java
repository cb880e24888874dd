/*
 * Holds one stored test result as an immutable map marker. The clustering library places it by
 * getPosition, and the other getters supply the text shown for it, with getTitle giving the
 * result's date.
 */
package net.bradetec.inea;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/** One located test result as a map marker. */
public class ScoreMarkerItem implements ClusterItem {

	private final LatLng position;
	private final int connectionCode;
	private final String date;
	private final String networkName;
	private final int latency;
	private final int download;
	private final int upload;

	public ScoreMarkerItem(double lat, double lon, int connectionCode, String date, String networkName, int latency, int download, int upload) {
		// The LatLng is built once, so every call to getPosition returns the same object.
		this.position = new LatLng(lat, lon);
		this.connectionCode = connectionCode;
		this.date = date;
		this.networkName = networkName;
		this.latency = latency;
		this.download = download;
		this.upload = upload;
	}

	@Override
	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return date;
	}

	public String getNetworkName() {
		return networkName;
	}

	public int getLatency() {
		return latency;
	}

	/** -2 marks no latency, as in TestResult. */
	public String getLatencyText() {
		// Any other value, including -1, is printed as its number; for example, 20 gives "20".
		return latency == -2 ? "-" : Long.valueOf(latency).toString();
	}

	public int getDownload() {
		return download;
	}

	public int getUpload() {
		return upload;
	}

	public int getConnectionCode() {
		return connectionCode;
	}
}
