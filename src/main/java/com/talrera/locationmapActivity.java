/*
 * Fills the name and the trimmed full address from the intent extras. Only when online, it builds
 * an HTML page in memory that loads the Maps JavaScript API, centres a zoom-17 road map on the
 * given coordinates and drops a marker titled with the first address line. Offline it loads
 * nothing and only raises the no-internet message. Back slides the screen out to the right.
 */
package com.talrera;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;

import com.talrera.utils.globalfunction;

/**
 * The customer's name and address over a map page centred on the delivery point. Extras from
 * OrderDetailActivity's btnDirection: name, address (first line), fullAddress, latitude and
 * longitude (both text).
 */
public class locationmapActivity extends commonActivity {

    /**
     * The lint suppression covers setJavaScriptEnabled below, which the map needs because
     * initialize() runs from the page's body onload.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_map);

        // A missing extra comes back null; name then shows empty and fullAddress is skipped below.
        String name = getIntent().getStringExtra("name");
        String address = getIntent().getStringExtra("address");
        String fullAddress = getIntent().getStringExtra("fullAddress");
        String latitude = getIntent().getStringExtra("latitude");
        String longitude = getIntent().getStringExtra("longitude");

        showHeader(getString(R.string.mapHeader));

        TextView txtCustomerName = findViewById(R.id.txtCustomerName);
        txtCustomerName.setTypeface(tf_Helvetica_Bold);
        txtCustomerName.setText(name);

        TextView txtCustomerAddress = findViewById(R.id.txtCustomerAddress);
        txtCustomerAddress.setTypeface(tf_Helvetica_Medium);
        if (fullAddress != null) {
            txtCustomerAddress.setText(fullAddress.trim());
        }

        WebView webMap = findViewById(R.id.webMap);
        if (globalfunction.isOnline()) {
            // Marker title: the first address line, quoted for the script.
            String title = (address == null ? "" : address).replace("\\", "\\\\").replace("\"", "\\\"");
            // latitude and longitude go into the script unquoted, so they must be numeric text:
            // "12.5" and "77.6" give LatLng(12.5,77.6). The title's backslashes are doubled before
            // its quotes are escaped, so a"b becomes a\"b rather than a\\"b.
            String url = "<html> <head> <meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\"> <script type=\"text/javascript\" src=\"https://maps.google.com/maps/api/js?sensor=true\"></script> <script type=\"text/javascript\"> function initialize() { var latlng = new google.maps.LatLng(" + latitude + "," + longitude + "); var myOptions = { zoom: 17, streetViewControl: false, center: latlng, mapTypeId: google.maps.MapTypeId.ROADMAP }; var map = new google.maps.Map(document.getElementById(\"map_canvas\"), myOptions); new google.maps.Marker({ position: latlng, map: map, title: \"" + title + "\" }); } </script> <style> * { padding:0; margin:0; } </style> </head> <body onload=\"initialize()\"> <div id=\"map_canvas\" style=\"width:100%; height:100%\"> </body> </html>";
            Log.i("System out", "map:" + url);
            webMap.setWebViewClient(new myWebClient());
            webMap.getSettings().setJavaScriptEnabled(true);
            // A null base URL suffices because the page's only outside resource is the absolute
            // maps script address.
            webMap.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
        } else {
            cm.showAlert(getString(R.string.msgNoInternet));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed has finished the screen, so this pair becomes its
        // closing animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
