/*
 * Shows the details of one stored TestResult. onCreate reads it from the intent extras into the
 * static resultItem, sizes the map panel, data panel, header and remove button as fractions of
 * Main.getScreenHeight, and fills the text view with the HTML that buildInfoHtml returns. For a
 * result with a location, the map fragment is asked for its map, and onMapReady later places one
 * marker, picked by getMarkerIcon, and animates the camera to it. onMapReady reads resultItem, so
 * it relies on onCreate having set that field first. The activity finishes with result code 3 when
 * the remove button is tapped, and at once with code 2 when there is no result.
 */
package net.bradetec.inea;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The activity is its own OnMapReadyCallback, so getMapAsync in onCreate passes the map back to
 * onMapReady here.
 */
public class ScoreInfoActivity extends FragmentActivity implements
		OnMapReadyCallback {
	/**
	 * Static and shared by every instance; onDestroy clears it so the map does not outlive its
	 * screen.
	 */
	private static GoogleMap googleMap;
	/**
	 * Set by onCreate from the "result_item" extra and read again by onMapReady and buildInfoHtml.
	 * Because it is static, its value carries over from one instance of the activity to the next.
	 */
	private static TestResult resultItem = null;

	// Maps a connection code to the drawable used as its map marker.
	public static int getMarkerIcon(int connCode) {
		// The checks run in order and the first match wins. For example, 1 gives map_icon_wlan0,
		// 22 or 23 gives map_icon_mobile2, and 53 gives map_icon_mobile5. Any code not listed,
		// such as 0, 41 or 99, falls through to map_blank.
		return connCode == 1 ? R.drawable.map_icon_wlan0
				: (connCode == 2) || (connCode == 3) ? R.drawable.map_icon_mobile0
						: connCode == 11 ? R.drawable.map_icon_wlan1
								: connCode == 21 ? R.drawable.map_icon_wlan2
										: connCode == 31 ? R.drawable.map_icon_wlan3
												: (connCode == 12)
														|| (connCode == 13) ? R.drawable.map_icon_mobile1
														: (connCode == 22)
																|| (connCode == 23) ? R.drawable.map_icon_mobile2
																: (connCode == 32)
																		|| (connCode == 33) ? R.drawable.map_icon_mobile3
																		: (connCode == 42)
																				|| (connCode == 43) ? R.drawable.map_icon_mobile4
																				: (connCode == 52)
																						|| (connCode == 53) ? R.drawable.map_icon_mobile5
																						: R.drawable.map_blank;
	}

	// Main.unit selects the speed unit: 0 for kbps, 1 for Mbps.
	public String buildInfoHtml(TestResult test) {
		// This brakDanychTxt string is the default. It is returned unchanged when Main.unit is
		// neither 0 nor 1, because neither branch below then runs.
		String infoHtml = getResources().getString(
				R.string.brakDanychTxt);
		// The pattern "0.00" always gives two decimals and at least one integer digit, with no
		// grouping, so 0.5 formats as "0,50" and 1234.5 as "1234,50".
		DecimalFormat decim = new DecimalFormat("0.00");
		// The symbols start from the default locale. The decimal separator is then forced to a
		// comma, so the output looks the same whatever the device locale.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(',');
		decim.setDecimalFormatSymbols(symbols);

		// The kbps branch formats getDownload and getUpload as they are and appends kbpsTxt to
		// them.
		if (Main.unit == 0L) {
			// Every section repeats one shape: the label in upper case using the default locale, a
			// line break, the value in bold, enlarged text in the colour #41BDF4, an optional unit
			// in the same colour, then a blank line. There are fifteen sections, from the date to
			// data sent, and only the last one ends without breaks. The connection type shows
			// "TCP" when usesSocket is true and "HTTP" otherwise.
			infoHtml = getResources().getString(R.string.dataCzasTxt1)
					.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ test.getDateHtml()
					+ "</big></big></font></b><br><br>"
					+

					getResources().getString(R.string.downloadTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ decim.format(test.getDownload())
					+ "</big></big></font></b> <font color='"
					+ "#41BDF4"
					+ "'>"
					+ getResources().getString(R.string.kbpsTxt)
					+ "</font><br><br>"
					+

					getResources().getString(R.string.uploadTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ decim.format(test.getUpload())
					+ "</big></big></font></b> <font color='"
					+ "#41BDF4"
					+ "'>"
					+ getResources().getString(R.string.kbpsTxt)
					+ "</font><br><br>"
					+

					getResources().getString(R.string.pingTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ test.getLatencyText()
					+ "</big></big></font></b> <font color='"
					+ "#41BDF4"
					+ "'>"
					+ getResources().getString(R.string.msTxt)
					+ "</font><br><br>"
					+

					getResources().getString(R.string.jitterTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ test.getJitterText()
					+ "</big></big></font></b> <font color='"
					+ "#41BDF4"
					+ "'>"
					+ getResources().getString(R.string.msTxt)
					+ "</font><br><br>"
					+

					getResources().getString(R.string.ipTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ test.getIp()
					+ "</big></big></font></b><br><br>"
					+

					getResources().getString(R.string.ispTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ test.getIsp()
					+ "</big></big></font></b><br><br>"
					+

					getResources().getString(R.string.siecTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+

					test.getNetworkName()
					+ "</big></big></font></b><br><br>"
					+

					getResources().getString(R.string.connectionTypeTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+
					(test.usesSocket() ? "TCP" : "HTTP")
					+ "</big></big></font></b><br><br>"
					+

					getResources().getString(R.string.measurementMethodTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+
					(test.isInterfaceMeasurement() ? getResources().getString(
							R.string.interfejs_sieciowy_txt) : getResources()
							.getString(R.string.aplikacja_txt))

					+ "</big></big></font></b><br><br>"

					+ getResources().getString(R.string.serwerTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+
					test.getServerText() + "</big></big></font></b><br><br>"
					+

					getResources().getString(R.string.latitudeInfoTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ test.getLatText() + "</big></big></font></b><br><br>"
					+

					getResources().getString(R.string.longitudeInfoTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ test.getLonText()
					+ "</big></big></font></b><br><br>" +

					getResources().getString(R.string.score_info_data_received)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ test.getDataReceivedText()
					+ "</big></big></font></b> <font color='"
					+ "#41BDF4"
					+ "'>"
					+ getResources().getString(R.string.mbTxt)
					+ "</font><br><br>"
					+

					getResources().getString(R.string.score_info_data_sent)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ test.getDataSentText()
					+ "</big></big></font></b> <font color='"
					+ "#41BDF4"
					+ "'>"
					+ getResources().getString(R.string.mbTxt) + "</font>";
		} else if (Main.unit == 1L) {
			// This branch differs from the kbps one only for download and upload: it divides each
			// by 1000f and appends mbpsTxt. For example, a download of 15320 becomes 15.32 and is
			// shown as "15,32". Ping, jitter and the data amounts keep the same text and units in
			// both branches.
			infoHtml = getResources().getString(R.string.dataCzasTxt1)
					.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ test.getDateHtml()
					+ "</big></big></font></b><br><br>"
					+

					getResources().getString(R.string.downloadTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ decim.format(test.getDownload() / 1000f)
					+ "</big></big></font></b> <font color='"
					+ "#41BDF4"
					+ "'>"
					+ getResources().getString(R.string.mbpsTxt)
					+ "</font><br><br>"
					+

					getResources().getString(R.string.uploadTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ decim.format(test.getUpload() / 1000f)
					+ "</big></big></font></b> <font color='"
					+ "#41BDF4"
					+ "'>"
					+ getResources().getString(R.string.mbpsTxt)
					+ "</font><br><br>"
					+

					getResources().getString(R.string.pingTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ test.getLatencyText()
					+ "</big></big></font></b> <font color='"
					+ "#41BDF4"
					+ "'>"
					+ getResources().getString(R.string.msTxt)
					+ "</font><br><br>"
					+

					getResources().getString(R.string.jitterTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ test.getJitterText()
					+ "</big></big></font></b> <font color='"
					+ "#41BDF4"
					+ "'>"
					+ getResources().getString(R.string.msTxt)
					+ "</font><br><br>"
					+

					getResources().getString(R.string.ipTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ test.getIp()
					+ "</big></big></font></b><br><br>"
					+

					getResources().getString(R.string.ispTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ test.getIsp()
					+ "</big></big></font></b><br><br>"
					+

					getResources().getString(R.string.siecTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ test.getNetworkName()
					+ "</big></big></font></b><br><br>"
					+

					getResources().getString(R.string.connectionTypeTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ (test.usesSocket() ? "TCP" : "HTTP")
					+ "</big></big></font></b><br><br>"
					+

					getResources().getString(R.string.measurementMethodTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ (test.isInterfaceMeasurement() ? getResources()
							.getString(R.string.interfejs_sieciowy_txt)
							: getResources().getString(R.string.aplikacja_txt))

					+ "</big></big></font></b><br><br>"
					+

					getResources().getString(R.string.serwerTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+
					test.getServerText() + "</big></big></font></b><br><br>"
					+

					getResources().getString(R.string.latitudeInfoTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ test.getLatText() + "</big></big></font></b><br><br>"
					+

					getResources().getString(R.string.longitudeInfoTxt)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ test.getLonText()
					+ "</big></big></font></b><br><br>"
					+

					getResources().getString(R.string.score_info_data_received)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ test.getDataReceivedText()
					+ "</big></big></font></b> <font color='"
					+ "#41BDF4"
					+ "'>"
					+ getResources().getString(R.string.mbTxt)
					+ "</font><br><br>"
					+

					getResources().getString(R.string.score_info_data_sent)
							.toUpperCase(Locale.getDefault())
					+ "<br>"
					+ "<big><big><font color='"
					+ "#41BDF4"
					+ "'><b>"
					+ test.getDataSentText()
					+ "</big></big></font></b> <font color='"
					+ "#41BDF4"
					+ "'>"
					+ getResources().getString(R.string.mbTxt) + "</font>";
		}

		// The string is either the full HTML for the chosen unit or the default set at the start.
		// onCreate renders it with Html.fromHtml.
		return infoHtml;
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// With a null map nothing is set up, and the static field keeps whatever value it held
		// before.
		if (map != null) {
			// The map is kept in the static field so that onDestroy can release it.
			googleMap = map;

			// All zoom, tilt, scroll and rotate gestures and the compass are switched on. Only the
			// map toolbar is switched off.
			UiSettings uiSettings = googleMap.getUiSettings();
			uiSettings.setZoomControlsEnabled(true);
			uiSettings.setZoomGesturesEnabled(true);
			uiSettings.setTiltGesturesEnabled(true);
			uiSettings.setScrollGesturesEnabled(true);
			uiSettings.setRotateGesturesEnabled(true);
			uiSettings.setCompassEnabled(true);
			uiSettings.setMapToolbarEnabled(false);

			// Clearing first leaves exactly one marker, the one for this result, even if the map
			// already held markers.
			googleMap.clear();

			MarkerOptions options = new MarkerOptions();
			options.position(new LatLng(resultItem.getLat(), resultItem.getLon()));

			// The marker icon comes from the result's connection code, so an unlisted code shows
			// the map_blank drawable.
			options.icon(BitmapDescriptorFactory.fromResource(
					getMarkerIcon(resultItem.getConnectionCode())));
			googleMap.addMarker(options);

			// The camera targets the same coordinates as the marker, at zoom level 17.
			CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(
					resultItem.getLat(), resultItem.getLon()), 17F);

			// The move animates over 1500 ms. Its callback is null, so nothing runs when the
			// animation finishes or is cancelled.
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),
					1500, null);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied after super.onCreate but before setContentView, so the layout is
		// inflated with BradeTecTheme.
		super.onCreate(savedInstanceState);

		setTheme(R.style.BradeTecTheme);
		setContentView(R.layout.activity_score_info);

		// With no extras, resultItem is not touched here and keeps its previous value.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
			resultItem = (TestResult) bundle.getSerializable("result_item");

		// Without a result none of the views are set up, and the else branch closes the screen.
		if (resultItem != null) {
			LinearLayout mapPanel = (LinearLayout) findViewById(R.id.result_info_map_panel);

			// The existing layout params are copied, and then the size and margins are
			// overwritten.
			RelativeLayout.LayoutParams lpMapPanel = new RelativeLayout.LayoutParams(
					mapPanel.getLayoutParams());
			// The map panel is three tenths of the screen height, using integer division. On a
			// 1920 px screen it is 576 px tall with 96 px margins on the left, top and right and
			// no bottom margin.
			lpMapPanel.height = 3 * Main.getScreenHeight(this) / 10;
			lpMapPanel.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			lpMapPanel.setMargins(Main.getScreenHeight(this) / 20, Main
					.getScreenHeight(this) / 20, Main.getScreenHeight(this) / 20, 0);
			mapPanel.setLayoutParams(lpMapPanel);

			ScrollView dataPanel = (ScrollView) findViewById(R.id.result_info_data_content);

			// The data panel keeps its own height (WRAP_CONTENT), fills the width and has the same
			// 96 px margins on all four sides for a 1920 px screen.
			RelativeLayout.LayoutParams lpDataPanel = new RelativeLayout.LayoutParams(
					dataPanel.getLayoutParams());
			lpDataPanel.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			lpDataPanel.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			// The panel still sits under the map panel's space when the map stays hidden.
			lpDataPanel.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lpDataPanel.addRule(RelativeLayout.BELOW, R.id.result_info_map_panel);
			lpDataPanel.setMargins(Main.getScreenHeight(this) / 20, Main
					.getScreenHeight(this) / 20, Main.getScreenHeight(this) / 20, Main
					.getScreenHeight(this) / 20);
			dataPanel.setLayoutParams(lpDataPanel);

			// 91/181 mark a result without a known location
			if ((resultItem.getLat() != 91.0D)
					&& (resultItem.getLon() != 181.0D)) {
				// The map is requested only for located results, so onMapReady never runs for the
				// 91/181 marker.
				mapPanel.setVisibility(View.VISIBLE);

				// The fragment is looked up by its id in the layout, and the map is set up only
				// after the callback arrives.
				SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.result_info_map);
				mapFragment.getMapAsync(this);
			}

			// Each of these three views is adjusted only when findViewById finds it, so each later
			// step is guarded by its own null check.
			RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.result_info_header_layout);
			ImageView removeBtn = (ImageView) findViewById(R.id.result_info_remove_btn);
			TextView txt = (TextView) findViewById(R.id.result_info_data_txt);

			if (null != headerLayout) {
				LinearLayout.LayoutParams lpHeader = new LinearLayout.LayoutParams(
						headerLayout.getLayoutParams());
				// The header height is one tenth of the screen height, for example 192 px on a
				// 1920 px screen.
				lpHeader.height = (10 * Main.getScreenHeight(this) / 100);
				lpHeader.width = LinearLayout.LayoutParams.MATCH_PARENT;
				headerLayout.setLayoutParams(lpHeader);
			}

			if (null != removeBtn) {
				RelativeLayout.LayoutParams lpRemoveBtn = new RelativeLayout.LayoutParams(
						removeBtn.getLayoutParams());
				// The button is a square as tall as the header, centred vertically and pinned to
				// the left of its parent.
				lpRemoveBtn.height = (10 * Main.getScreenHeight(this) / 100);
				lpRemoveBtn.width = lpRemoveBtn.height;
				lpRemoveBtn.addRule(RelativeLayout.CENTER_VERTICAL);
				lpRemoveBtn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				removeBtn.setLayoutParams(lpRemoveBtn);
				// The top and bottom padding are each 7/200 of the screen height. On 1920 px that
				// is 67 px each, which leaves 58 px of the 192 px square for the icon.
				removeBtn.setPadding(0,
						7 * Main.getScreenHeight(this) / 200, 0,
						7 * Main.getScreenHeight(this) / 200);
			}

			if (null != removeBtn) {
				removeBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent resultIntent = new Intent();
						// Result code 3, with an empty intent, goes back to the activity that
						// started this one before the screen closes.
						setResult(3, resultIntent);
						finish();
					}
				});
			}

			if (txt != null) {
				// The HTML from buildInfoHtml is converted into styled text and shown in the data
				// text view.
				txt.setText(Html.fromHtml(buildInfoHtml(resultItem)));
			}

		} else {
			Intent intent = new Intent();
			// Result code 2 tells the caller that no result could be shown, and finish closes the
			// screen before any view is set up.
			setResult(2, intent);
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Passing 0 for both animations turns off the transition animation when this activity
		// leaves the foreground.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onResume() {
		// Nothing else happens on resume; the views are set up only once, in onCreate.
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The map belongs to this instance's views, so the static handle lets go of it.
		googleMap = null;
		// The static handle is cleared before the superclass tears down the activity.
		super.onDestroy();
	}
}
