package net.bradetec.inea;

/**
 * One test server plus the results gathered against it. The TYPE_ values select the request kind
 * in buildUrl.
 */
public class SpeedTestServer {

	public static int TYPE_LATENCY = 0;
	public static int TYPE_DOWNLOAD = 1;
	public static int TYPE_UPLOAD = 2;

	private int serverId;
	private ServerEndpoint location;
	private String baseUrl;
	private String name;
	private String country;
	private double distance;
	private int rank;
	private double downloadSpeed, uploadSpeed;
	private boolean https;
	private boolean finished, failed;

	public SpeedTestServer() {
		this.serverId = -1;
		this.location = new ServerEndpoint();
		this.baseUrl = "";
		this.name = "";
		this.country = "";
		this.rank = 0;
		// 99999 marks that no speed has been recorded yet. The add methods replace it on first use
		// and sum after that.
		this.downloadSpeed = 99999;
		this.uploadSpeed = 99999;
		this.https = false;
		this.finished = false;
		this.failed = false;
	}

	public SpeedTestServer(int id, ServerEndpoint l, String url, String name, String country, int lat, int lon, double userLat, double userLon, int rank, boolean https) {
		this.serverId = id;
		this.location = l;
		this.baseUrl = url;
		this.name = name;
		this.country = country;
		this.distance = calculateDistance((lat/10000000.0), (lon/10000000.0), userLat, userLon);
		this.rank = rank;
		this.downloadSpeed = 99999;
		this.uploadSpeed = 99999;
		this.https = https;
		this.finished = false;
		this.failed = false;
	}

	/**
	 * Calculates the distance between two points given their latitude and longitude.
	 *
	 * @param lat1 The latitude of the first point.
	 * @param lon1 The longitude of the first point.
	 * @param lat2 The latitude of the second point.
	 * @param lon2 The longitude of the second point.
	 * @return A double value representing the distance.
	 */
	private double calculateDistance(double lat1, double lon1, double lat2, double lon2) {

		// Haversine great-circle distance on a sphere of radius 6371 km, so the result is in
		// kilometres. Points one degree of latitude apart are about 111 km apart.
		int radius = 6371;
		double latDistance = Math.toRadians(lat2 - lat1);
		double lonDistance = Math.toRadians(lon2 - lon1);
		double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return radius * c;
	}

	public int getServerId() {
		return this.serverId;
	}

	/**
	 * Only the download URL carries rand, giving each download request a distinct query. Unknown
	 * types return an empty string.
	 */
	public String buildUrl(int type, int rand) {

		if(type == TYPE_LATENCY)
			return baseUrl + "?action=latency";
		else if(type == TYPE_DOWNLOAD)
			return baseUrl + "?action=download&size=10&nocache="+rand;
		else if(type == TYPE_UPLOAD)
			return baseUrl + "?action=upload";
		else return "";
	}

	public void setDownloadSpeed(double downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public ServerEndpoint getLocation() {
		return location;
	}

	public void addDownloadSpeed(double ds) {
		// A running total that happens to equal 99999 exactly is treated as unset.
		if(downloadSpeed == 99999)
			downloadSpeed = ds;
		else
			downloadSpeed += ds;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public String getName() {
		return name;
	}

	public void setUploadSpeed(double uploadSpeed) {
		this.uploadSpeed = uploadSpeed;
	}

	public String getCountry() {
		return country;
	}

	public void addUploadSpeed(double us) {
		if(uploadSpeed == 99999)
			uploadSpeed = us;
		else
			uploadSpeed += us;
	}

	public double getDistance() {
		return distance;
	}

	public int getRank() {
		return rank;
	}

	public double getDownloadSpeed() {
		return downloadSpeed;
	}

	public double getUploadSpeed() {
		return uploadSpeed;
	}

	public boolean isFinished() {
		return this.finished;
	}

	public boolean isFailed() {
		return this.failed;
	}

	/**
	 * True only when finished is set and failed is not.
	 */
	public boolean isSuccessful(){
		return !this.failed && this.finished;
	}

	public String toString(){
		return this.location.toString();
	}

}
