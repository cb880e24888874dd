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
	private double socketPing, httpPing;
	private boolean https;
	private boolean httpReachable, socketReachable;

	public SpeedTestServer() {
		this.serverId = -1;
		this.location = new ServerEndpoint();
		this.baseUrl = "";
		this.name = "";
		this.country = "";
		this.rank = 0;
		// 99999 marks that no ping has been recorded yet. The add methods replace it on first use
		// and sum after that.
		this.socketPing = 99999;
		this.httpPing = 99999;
		this.https = false;
		this.httpReachable = false;
		this.socketReachable = false;
	}

	public SpeedTestServer(int id, ServerEndpoint l, String url, String name, String country, int lat, int lon, double userLat, double userLon, int rank, boolean https) {
		this.serverId = id;
		this.location = l;
		this.baseUrl = url;
		this.name = name;
		this.country = country;
		this.distance = calculateDistance((lat/10000000.0), (lon/10000000.0), userLat, userLon);
		this.rank = rank;
		this.socketPing = 99999;
		this.httpPing = 99999;
		this.https = https;
		this.httpReachable = false;
		this.socketReachable = false;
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

	public void setSocketPing(double socketPing) {
		this.socketPing = socketPing;
	}

	public void setHttpReachable(boolean httpReachable) {
		this.httpReachable = httpReachable;
	}

	public ServerEndpoint getLocation() {
		return location;
	}

	public void addSocketPing(double ping) {
		// A running total that happens to equal 99999 exactly is treated as unset.
		if(socketPing == 99999)
			socketPing = ping;
		else
			socketPing += ping;
	}

	public void setSocketReachable(boolean socketReachable) {
		this.socketReachable = socketReachable;
	}

	public String getName() {
		return name;
	}

	public void setHttpPing(double httpPing) {
		this.httpPing = httpPing;
	}

	public String getCountry() {
		return country;
	}

	public void addHttpPing(double ping) {
		if(httpPing == 99999)
			httpPing = ping;
		else
			httpPing += ping;
	}

	public double getDistance() {
		return distance;
	}

	public int getRank() {
		return rank;
	}

	public double getSocketPing() {
		return socketPing;
	}

	public double getHttpPing() {
		return httpPing;
	}

	public boolean isHttpReachable() {
		return this.httpReachable;
	}

	public boolean isSocketReachable() {
		return this.socketReachable;
	}

	/**
	 * True only when the server answered over HTTP and not on its socket, so the tests run over HTTP.
	 */
	public boolean isHttpOnly(){
		return !this.socketReachable && this.httpReachable;
	}

	public String toString(){
		return this.location.toString();
	}

}
