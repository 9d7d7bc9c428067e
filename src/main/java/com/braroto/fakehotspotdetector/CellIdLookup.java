/*
 * Builds a GET request for one of two endpoints of a public cell database, sends it with the
 * Apache HTTP client, and keeps the reply text and a success flag. Callers fix the key and mode in
 * the constructor, fill the cell and position fields through the setters, then call fetch, which
 * builds the URL, runs the request and judges the reply; getUrl and getSuccess read the outcome
 * afterwards.
 */
package com.braroto.fakehotspotdetector;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CellIdLookup {
    Boolean success = false;
    String url;
    String response = null;
    String mcc, mnc, cellId, lac;
    private String apiKey, radio;
    private int mode = 0;
    private String latitude = null;
    private String longitude = null;
    private String rating = null;
    private String action = null;

    /**
     * Mode 2 selects the cell lookup query and mode 1 the measurement upload; the mode cannot be
     * changed after construction.
     */
    public CellIdLookup(String ak, int m) {
        apiKey = ak;
        mode = m;
    }

    public String getUrl() {
        return url;
    }

    public void setLatitude(double d) {
        latitude = String.valueOf(d);
    }

    public void setLongitude(double d) {
        longitude = String.valueOf(d);
    }

    /**
     * The rating is truncated toward zero before formatting, so 4.9 is sent as "4" and -1.5 as
     * "-1".
     */
    public void setRating(double d) {
        int i = (int) d;
        rating = String.valueOf(i);
    }

    public void setAction(String a) {
        action = a;
    }

    public void setRadio(String r) {
        radio = r;
    }

    public void setMcc(String m) {
        mcc = m;
    }

    public void setMnc(String m) {
        mnc = m;
    }

    public void setLac(int l) {      // Location Area Code.
        lac = String.valueOf(l);
    }

    public void setCellId(int c) {
        cellId = String.valueOf(c);
    }

    /**
     * Values are joined into the query exactly as given; with any mode other than 1 or 2 the url
     * field keeps its previous value.
     */
    public void buildUrl() {
        if (mode == 2) {
            url = "https://www.opencellid.org/cell/get?" +
                    "key=" + apiKey +
                    "&mcc=" + mcc +
                    "&mnc=" + mnc +
                    "&cellid=" + cellId +
                    "&lac=" + lac +
                    "&radio=" + radio +
                    "&fmt=txt";
        }
        else if (mode == 1) {
            url = "https://www.opencellid.org/measure/add?" +
                    "key=" + apiKey +
                    "&lat=" + latitude +
                    "&lon=" + longitude +
                    "&mcc=" + mcc +
                    "&mnc=" + mnc +
                    "&lac=" + lac +
                    "&cellid=" + cellId +
                    "&rating=" + rating +
                    "&act=" + action;
        }
    }

    /**
     * Blocks until the whole reply body has been read; an I/O failure propagates before response
     * or success are changed.
     */
    public void fetch() throws IOException {
        buildUrl();
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        HttpResponse httpResponse = client.execute(get);
        response = EntityUtils.toString(httpResponse.getEntity());
        checkResponse();
    }

    private void checkResponse() {
        // A reply without "Err" is a success; in mode 2 it must also hold the cell's position.
        if (response != null && !response.contains("Err")) {
            success = true;
            // Only mode 2 needs more than the absence of "Err", so every other mode stops here
            // with success true.
            if (mode != 2) return;
            if (response.contains("lat=") && response.contains("lon=")) {
                success = true;
                return;
            }
        }
        // Reached for a null reply, for one containing "Err", or for a mode 2 reply without both
        // "lat=" and "lon=".
        success = false;
    }

    public Boolean getSuccess() {
        return success;
    }
}
