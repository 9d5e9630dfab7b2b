/*
 * Jackson-bound model of an alert response: a success flag, a status code, and a data block whose
 * warnings list holds Warning items. Each Warning is also a ClusterItem for map marker clustering,
 * supplying its centre as the position, its phenomena title as the title and its message as the
 * snippet. Warnings can be Java-serialized, but their map objects are left out.
 */
package com.selnevia.crma.util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.clustering.ClusterItem;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WarningModel implements Serializable {

    public boolean success;
    public int code;
    public AlertData data;

    /**
     * AlertData is a non-static inner class that extends WarningModel, so it also carries its own
     * success, code and data fields.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @SuppressWarnings("unused")
    public class AlertData extends WarningModel implements Serializable {
        public ArrayList<Warning> warnings;

        public AlertData() {
            warnings = new ArrayList<>();
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public class WarningData {
        public int id;
        public String area;
        public String audio;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Warning implements ClusterItem, Serializable {

        public int markerId;
        /**
         * Transient, so polygonOptions, polygon and mPosition are skipped by Java serialization
         * and are null after readObject. mPosition is rebuilt on each getPosition call.
         */
        public transient PolygonOptions polygonOptions;
        public transient Polygon polygon;
        public transient LatLng mPosition;
        public boolean markerSelected;
        public boolean hasAudio;
        public int aid;

        private boolean isWeatherWarning;

        public int segment;
        public String type;
        public String issuer;
        public String id;
        public String phenomenaTitle;
        public String phenomena;
        public String area;
        public String message;
        public String audio;
        public String starts;
        public String ends;
        public Centre centre;

        /**
         * Both hooks only call the default mechanism, so the same non-transient fields are written
         * and read as without them.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            //write the non-transient fields
            out.defaultWriteObject();
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            //read the non-transient fields
            in.defaultReadObject();
        }

        public void setPhenomenaTitle(String title) {
            phenomenaTitle = title;
        }

        public void setMarkerId(int id) {
            markerId = id;
        }

        @Override
        public LatLng getPosition() {
            // Builds a new LatLng from centre on every call; a null centre, or a null coordinate
            // during unboxing, throws NullPointerException.
            mPosition = new LatLng(centre.latitude, centre.longitude);
            return mPosition;
        }

        @Override
        public String getTitle() {
            return phenomenaTitle;
        }

        @Override
        public String getSnippet() {
            return message;
        }

        public Date getDateTime() {
            // The 'Z' suffix is matched as a literal; the time is read as UTC.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Expects text such as "2015-01-01T08:55:00.000Z".
            try {
                // Falls back to ends when starts is missing or does not parse.
                return formatter.parse(starts);
            }
            catch(ParseException | NullPointerException e) {
                try {
                    return formatter.parse(ends);
                }
                catch(ParseException | NullPointerException ex) {
                    // When neither field parses, the error is printed and null is returned, so
                    // callers must handle null.
                    ex.printStackTrace();
                    return null;
                }
            }
        }

        public boolean isWeatherWarning() {
            return isWeatherWarning;
        }

        public void setIsWeatherWarning(boolean isWeatherWarning) {
            this.isWeatherWarning = isWeatherWarning;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Centre implements Serializable {
        /**
         * Boxed Doubles, so a coordinate missing from the JSON stays null rather than 0.0.
         */
        public Double latitude;
        public Double longitude;
    }
}
