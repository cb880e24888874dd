/*
 * Binds a list of TestResult objects to rows of a ListView and exports the same list as CSV text.
 * getView recycles row views, fills date, latency, download and upload, and styles each row from
 * its position, the static Main.order sort key and the result's connection code. The list passed
 * to the constructor is kept both here and in ArrayAdapter, so clear() and toCsv() work on the
 * data the list shows.
 */
package net.bradetec.inea;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

/** Data Adapter for Results List */

public class ResultsAdapter extends ArrayAdapter<TestResult> {

    /**
     * The same list object handed to ArrayAdapter; getView, toCsv and clear all read or change it
     * directly.
     */
    private ArrayList<TestResult> results;

    /**
     * 0 shows speeds as stored and 1 divides them by 1000; any other value leaves the download and
     * upload texts as they were.
     */
    private long unitMode;

    public ResultsAdapter(Context context, int textViewResourceId, ArrayList<TestResult> results, long unitMode) {
        super(context, textViewResourceId, results);
        this.results = results;
        this.unitMode = unitMode;
        this.context = context;
    }

    /**
     * Builds an 18-column header, then one toCsvRow line per result, each followed by the platform
     * line separator; an empty list yields just the header line.
     */
    public String toCsv(){

        String csv = "id,date,download,upload,latency,jitter,ip,isp," +
                "network name,connection type,signal,interface measurement,scheduled,server,lat,lon,data received,data sent";
        csv += System.getProperty("line.separator");

        for (int i=0; i < results.size(); i++)
        {
            csv += results.get(i).toCsvRow();
            csv += System.getProperty("line.separator");
        }

        return csv;
    }

    @Override
    public void clear(){
        // Empties the shared backing list and then notifies observers so the ListView redraws with
        // no rows.
        results.clear();
        notifyDataSetChanged();
    }

    Context context;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a recycled row, so every field bound below overwrites what the
        // previous result left in it.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.results_list_item, null);
        }
        // A position past the end of the list, or a null entry, returns the view without binding
        // anything.
        if(results.size() > position) {
            TestResult result = results.get(position);
            if(result != null){

                TextView date = (TextView) v.findViewById(R.id.results_item_date_txt);
                ImageView icon = (ImageView) v.findViewById(R.id.results_item_icon);
                TextView ping = (TextView) v.findViewById(R.id.results_item_ping_txt);
                TextView download = (TextView) v.findViewById(R.id.results_item_download_txt);
                TextView upload = (TextView) v.findViewById(R.id.results_item_upload_txt);

                // Even positions get results_row and odd ones results_row_alternate, giving a
                // striped list.
                if(position%2==0) {
                    v.setBackgroundResource(R.drawable.results_row);
                }else {
                    v.setBackgroundResource(R.drawable.results_row_alternate);
                }

                if(date!=null) {
                    date.setText(Html.fromHtml(result.getDateHtml()));
                }
                if(ping!=null){
                    ping.setText(result.getLatencyText());
                }
                if(download!=null){
                    DecimalFormat decimalFormat = new DecimalFormat("0.00");
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator(',');
                    decimalFormat.setDecimalFormatSymbols(symbols);

                    // A stored 0 is shown as a dash instead of 0,00.
                    if(result.getDownload()==0){
                        download.setText("-");
                    }else {
                        // The pattern 0.00 with a comma separator turns 25000 into 25000,00 in
                        // mode 0 and 25,00 in mode 1.
                        if(unitMode==0L){
                            download.setText(decimalFormat.format(result.getDownload()));
                        }else if(unitMode==1L){
                            download.setText(decimalFormat.format(result.getDownload()/1000f));
                        }
                    }
                }
                if(upload!=null){
                    DecimalFormat decimalFormat = new DecimalFormat("0.00");
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator(',');
                    decimalFormat.setDecimalFormatSymbols(symbols);
                    if(result.getUpload()==0) {
                        upload.setText("-");
                    }else {
                        if (unitMode == 0L) {
                            upload.setText(decimalFormat.format(result.getUpload()));
                        } else if (unitMode == 1L) {
                            upload.setText(decimalFormat.format(result.getUpload() / 1000f));
                        }
                    }
                }
                // Colours and icon are set only when all five child views were found in the
                // layout.
                if(date!=null && icon!=null && ping!=null && download!=null && upload!=null) {
                    int iconMobile = R.drawable.icon_mobile;
                    int iconWlan = R.drawable.icon_wlan;
                    // The column matching Main.order is drawn in colorLight and the rest in
                    // colorDark; only the type order keeps the full-colour icons, and every other
                    // order, including an unknown one, uses the inactive ones.
                    if (Main.order.equals("type")) {
                        date.setTextColor(BradeTecApp.colorDark);
                        ping.setTextColor(BradeTecApp.colorDark);
                        download.setTextColor(BradeTecApp.colorDark);
                        upload.setTextColor(BradeTecApp.colorDark);
                        iconMobile = R.drawable.icon_mobile;
                        iconWlan = R.drawable.icon_wlan;
                    } else if (Main.order.equals("date")) {
                        date.setTextColor(BradeTecApp.colorLight);
                        ping.setTextColor(BradeTecApp.colorDark);
                        download.setTextColor(BradeTecApp.colorDark);
                        upload.setTextColor(BradeTecApp.colorDark);
                        iconMobile = R.drawable.icon_mobile_inact;
                        iconWlan = R.drawable.icon_wlan_inact;
                    } else if (Main.order.equals("latency")) {
                        date.setTextColor(BradeTecApp.colorDark);
                        ping.setTextColor(BradeTecApp.colorLight);
                        download.setTextColor(BradeTecApp.colorDark);
                        upload.setTextColor(BradeTecApp.colorDark);
                        iconMobile = R.drawable.icon_mobile_inact;
                        iconWlan = R.drawable.icon_wlan_inact;
                    } else if (Main.order.equals("download")) {
                        date.setTextColor(BradeTecApp.colorDark);
                        ping.setTextColor(BradeTecApp.colorDark);
                        download.setTextColor(BradeTecApp.colorLight);
                        upload.setTextColor(BradeTecApp.colorDark);
                        iconMobile = R.drawable.icon_mobile_inact;
                        iconWlan = R.drawable.icon_wlan_inact;
                    } else if (Main.order.equals("upload")) {
                        date.setTextColor(BradeTecApp.colorDark);
                        ping.setTextColor(BradeTecApp.colorDark);
                        download.setTextColor(BradeTecApp.colorDark);
                        upload.setTextColor(BradeTecApp.colorLight);
                        iconMobile = R.drawable.icon_mobile_inact;
                        iconWlan = R.drawable.icon_wlan_inact;
                    } else {
                        date.setTextColor(BradeTecApp.colorDark);
                        ping.setTextColor(BradeTecApp.colorDark);
                        download.setTextColor(BradeTecApp.colorDark);
                        upload.setTextColor(BradeTecApp.colorDark);
                        iconMobile = R.drawable.icon_mobile_inact;
                        iconWlan = R.drawable.icon_wlan_inact;
                    }


                    // The ones digit of the connection code picks the icon: 1 gives wlan, 2 or 3
                    // mobile, anything else blank; for example 31 gives wlan and 42 mobile.
                    int cc = result.getConnectionCode();
                    if (cc % 10 == 1) {
                        icon.setImageDrawable(getContext().getResources().getDrawable(iconWlan));
                    } else if (cc % 10 == 2 || cc % 10 == 3) {
                        icon.setImageDrawable(getContext().getResources().getDrawable(iconMobile));
                    } else {
                        icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.blank_img));
                    }
                }
            }
        }
        return v;
    }
}
