/*
 * Static helpers with no state of their own, apart from one SharedPreferences timestamp that
 * shouldUpdateDeviceInfo reads and rewrites. wktToGeopoints turns WKT polygon text into LatLng
 * lists: it strips the text to bare numbers, then reads each number with wktPointToDouble. Date
 * strings from elsewhere are parsed by trying three fixed patterns, read as UTC, in turn.
 * Timestamps are formatted in the device's default zone, and daysBetween and minutesBetween drive
 * the relative checks. The rest maps alert codes to raw sound resources, rescales a drawable
 * resource, and packs a string into Base64 of a length header plus gzip data, which decompress
 * reverses.
 */
package com.selnevia.crma.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.selnevia.crma.CodeOneConstants;
import com.selnevia.crma.R;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Utility methods for WKT geometry, dates, alert sounds, images and compression.
 */
public class Util {

    /**
     * Converts a WKT point to a double value
     * @param value The point
     * @return The value in double
     */
    public static double wktPointToDouble(String value) {
        double result = 0.0;

        // Adding ".0" to a whole number means the whole-part loop always finds a '.', so "12" is
        // read as "12.0" instead of running past the end of the string.
        if(!value.contains("."))
            value += ".0";

        boolean negative = false;
        String temp;

        // The minus sign is removed here and applied to the final sum, so "-97.25" is parsed as
        // 97.25 and then negated. An empty string throws StringIndexOutOfBoundsException at
        // charAt(0).
        if(value.charAt(0) == '-') {
            negative = true;
            temp = value.substring(1);
        } else
            temp = value;

        int i = 0;
        int length = temp.length();

        double wholePart = 0.0;
        // Builds the whole part left to right, shifting one decimal place per character: "97"
        // gives 0*10+9 = 9, then 9*10+7 = 97. A character that is not 0-9 adds nothing but still
        // shifts the value.
        while(temp.charAt(i) != '.') {
            wholePart *= 10.0;

            switch(temp.charAt(i)) {
                case '0':
                    break;
                case '1':
                    wholePart += 1.0;
                    break;
                case '2':
                    wholePart += 2.0;
                    break;
                case '3':
                    wholePart += 3.0;
                    break;
                case '4':
                    wholePart += 4.0;
                    break;
                case '5':
                    wholePart += 5.0;
                    break;
                case '6':
                    wholePart += 6.0;
                    break;
                case '7':
                    wholePart += 7.0;
                    break;
                case '8':
                    wholePart += 8.0;
                    break;
                case '9':
                    wholePart += 9.0;
                    break;
            }
            i++;
        }

        // Keeps only the digits after the dot.
        temp = temp.substring(i+1);
        length = temp.length();
        double decimalPart = 0.0;

        i = 0;
        // Reads the fraction right to left, adding each digit and then dividing by ten. For "25":
        // 5/10 = 0.5, then (0.5+2)/10 = 0.25.
        while(i < length) {

            switch(temp.charAt(length-1-i)) {
                case '0':
                    break;
                case '1':
                    decimalPart += 1.0;
                    break;
                case '2':
                    decimalPart += 2.0;
                    break;
                case '3':
                    decimalPart += 3.0;
                    break;
                case '4':
                    decimalPart += 4.0;
                    break;
                case '5':
                    decimalPart += 5.0;
                    break;
                case '6':
                    decimalPart += 6.0;
                    break;
                case '7':
                    decimalPart += 7.0;
                    break;
                case '8':
                    decimalPart += 8.0;
                    break;
                case '9':
                    decimalPart += 9.0;
                    break;
            }

            decimalPart /= 10.0;
            i++;
        }

        result = wholePart + decimalPart;

        if(negative)
            result *= -1.0;

        return result;
    }

    /**
     * Converts a geo-location polygon in WKT to lists of geo points
     * @param wkt The polygon in WKT format
     * @return One list of points per polygon, or null if nothing could be read
     */
    public static ArrayList<ArrayList<LatLng>> wktToGeopoints(String wkt) {
        ArrayList<ArrayList<LatLng>> gPoints = new ArrayList<>();
        // ")), ((" separates the polygons of a MULTIPOLYGON, and "), (" separates a polygon's
        // outer ring from its inner rings. The character class matches anything other than a
        // digit, minus, dot or space, so stripping it leaves "x y x y ...", which the single-space
        // pattern splits.
        Pattern multiPolyIndicator = Pattern.compile("\\)\\), \\(\\(");
        Pattern polyIndicator = Pattern.compile("[^0-9-. ]");
        Pattern splitIndicator = Pattern.compile("\\), \\(");
        Pattern spaceIndicator = Pattern.compile(" ");

        if(wkt != null) {
            // GEOMETRYCOLLECTION is tested first because its text can hold the other names.
            // MULTIPOLYGON comes before POLYGON because "POLYGON" is a substring of it.
            if(wkt.contains("GEOMETRYCOLLECTION")) {
                ArrayList<String> words = new ArrayList<>();
                int wordIndex = 0;
                int wktLength = wkt.length();

                // Cuts the collection into words. Each word starts at a letter and runs through
                // its letters and the non-letter text after them, up to the next letter. For
                // example, "GEOMETRYCOLLECTION (POLYGON ((1 2, 3 4)), POINT (5 6))" yields
                // "GEOMETRYCOLLECTION (", "POLYGON ((1 2, 3 4)), " and "POINT (5 6)".
                while(wordIndex < wktLength) {
                    Character character = wkt.charAt(wordIndex);
                    if(!Character.isLetter(character))
                        wordIndex++;
                    // Found a word character
                    else {
                        int wordLength = 0;
                        // Scan through the word characters, up to the end of the string
                        while(wordIndex + wordLength < wktLength && Character.isLetter(wkt.charAt(wordIndex + wordLength)))
                            wordLength++;

                        // Check if the next character is at least 1 character away
                        if(wordIndex + wordLength + 1 < wktLength) {
                            // Keep searching until a new word character appears or the string ends
                            do {
                                if(!Character.isLetter(wkt.charAt(wordIndex + wordLength)))
                                    wordLength++;
                                else
                                    break;

                            } while(wordIndex + wordLength + 1 < wktLength);
                        }

                        // A word at the end of the string is added whole; it holds no coordinates
                        // and gets skipped.
                        words.add(wkt.substring(wordIndex, wordIndex + wordLength));

                        // Jump to the new word character
                        wordIndex += wordLength;
                    }
                }

                for(String word: words) {
                    // Only polygon geometries are collected; points and lines are skipped
                    if(!word.contains("LINESTRING") && !word.contains("MULTILINESTRING") && !word.contains("POINT") && !word.contains("MULTIPOINT")) {
                        // A plain POLYGON word becomes a one-element array, so the loop below
                        // treats it like one part of a MULTIPOLYGON.
                        String[] polys = {word};
                        if(word.contains("MULTIPOLYGON"))
                            polys = multiPolyIndicator.split(word);
                        for(String p: polys) {
                            // Keeps only the text before the first "), (", which is the outer
                            // ring; inner rings (holes) are dropped.
                            p = splitIndicator.split(p)[0];

                            String temp;
                            // An OutOfMemoryError while stripping ends the whole parse with null,
                            // and any polygons already collected are discarded.
                            try {
                                temp = polyIndicator.matcher(p).replaceAll("");
                            } catch (OutOfMemoryError err) {
                                if(CodeOneConstants.DEVELOPER_MODE)
                                    err.printStackTrace();
                                return null;
                            }
                            // A header word such as "GEOMETRYCOLLECTION (" strips down to a single
                            // space, so it yields no list.
                            ArrayList<LatLng> geopoints = new ArrayList<>();

                            // Skip fragments too short to hold a coordinate pair
                            if(temp.length() >= 3) {
                                double longitude;
                                double latitude;

                                temp = temp.trim();
                                String[] values = spaceIndicator.split(temp);

                                // Values are taken in pairs as x then y, so WKT x becomes the
                                // longitude and y the latitude. "1 2 3 4" yields LatLng(2,1) and
                                // LatLng(4,3). A trailing odd value is ignored because the bound
                                // is length - 1.
                                for(int i = 0; i < values.length - 1; i+=2) {
                                    longitude = Util.wktPointToDouble(values[i]);
                                    latitude = Util.wktPointToDouble(values[i + 1]);
                                    geopoints.add(new LatLng(latitude, longitude));
                                }

                                // In this branch only rings that produced at least one point are
                                // kept.
                                if(geopoints.size() > 0) {
                                    gPoints.add(geopoints);
                                }
                            }
                        }
                    }
                }
            }
            else if(wkt.contains("MULTIPOLYGON")) {
                // Unlike the collection branch, there is no length check or empty-list filter
                // here, so a part with no number pairs still adds an empty list.
                String[] polys = multiPolyIndicator.split(wkt);
                for(String p: polys) {
                    p = splitIndicator.split(p)[0];

                    String temp = polyIndicator.matcher(p).replaceAll("");
                    ArrayList<LatLng> geopoints = new ArrayList<>();

                    String[] values;

                    double longitude;
                    double latitude;

                    temp = temp.trim();
                    values = spaceIndicator.split(temp);

                    for(int i = 0; i < values.length - 1; i+=2) {
                        longitude = Util.wktPointToDouble(values[i]);
                        latitude = Util.wktPointToDouble(values[i + 1]);
                        geopoints.add(new LatLng(latitude, longitude));
                    }

                    gPoints.add(geopoints);
                }
            }
            else if(wkt.contains("POLYGON")) {
                // Applies the same strip-and-pair steps to a single polygon, giving a result with
                // one list.
                wkt = splitIndicator.split(wkt)[0];
                wkt = polyIndicator.matcher(wkt).replaceAll("");

                double longitude;
                double latitude;

                ArrayList<LatLng> geopoints = new ArrayList<>();
                wkt = wkt.trim();

                String[] values = spaceIndicator.split(wkt);
                for(int i = 0; i < values.length - 1; i+=2) {
                    longitude = Util.wktPointToDouble(values[i]);
                    latitude = Util.wktPointToDouble(values[i+1]);
                    geopoints.add(new LatLng(latitude, longitude));
                }

                gPoints.add(geopoints);
            } else {
                // Any other geometry, or null input, gives null rather than an empty list, so
                // callers must check for null.
                gPoints = null;
            }
        }
        else
            gPoints = null;

        return gPoints;
    }

    /**
     * Parses a date string into a Date instance
     * @param strDate The date string
     * @return The parsed Date, or null if no known format matches
     */
    public static Date getDateFromString(String strDate) {

        // Patterns are tried from most to least specific, all read as UTC. SimpleDateFormat.parse
        // reads from the start and ignores trailing text. So "2015-01-01T08:55:00.123Z" matches
        // the first pattern, while "2015-01-01T08:55:00" fails it and matches the second.
        SimpleDateFormat parserSDF;

        Date date;

        try{
            //SDF for input
            parserSDF=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            //set time zones
            TimeZone tz= TimeZone.getTimeZone("UTC");
            parserSDF.setTimeZone(tz);
            date=parserSDF.parse(strDate);
        }catch(ParseException e){
            try{
                //SDF for input
                parserSDF=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                //set time zones
                TimeZone tz= TimeZone.getTimeZone("UTC");
                parserSDF.setTimeZone(tz);

                date=parserSDF.parse(strDate);
            }catch(ParseException er){
                // The last form is a 12-hour clock with an English AM/PM marker, such as
                // "01/01/2015 08:55 AM", also read as UTC.
                try{
                    //SDF for input
                    parserSDF=new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.ENGLISH);
                    //set time zones
                    TimeZone tz= TimeZone.getTimeZone("UTC");
                    parserSDF.setTimeZone(tz);

                    date=parserSDF.parse(strDate);
                }catch(ParseException error){
                    date=null;
                }
            }
        }
        return date;
    }

    /**
     * Same instant as getDateFromString, wrapped in a Calendar in the default zone; null when no
     * pattern matches.
     */
    public static Calendar getCalendarFromString(String strDate) {
        Date date = getDateFromString(strDate);
        if(date != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal;
        }
        else
            return null;

    }

    public static String getFormattedDateString(Date date) {

        // Formats in the device's default zone and strips any periods from the result.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getDefault());

        return sdf.format(date).replace(".", "");
    }

    /**
     * Accepts the same three input forms as getDateFromString, read as UTC, and prints the date in
     * the default zone, so the day can change. "2015-01-01T02:00:00" gives "Dec 31 2014" in a zone
     * five hours behind UTC. Returns "" when no pattern matches.
     */
    public static String getShortDateString(String strDate) {

        String result;

        SimpleDateFormat parserSDF;
        //SDF for output. "Jan 01 2015"
        SimpleDateFormat sdf;

        try{
            //SDF for input
            parserSDF=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            //set time zones
            TimeZone tz= TimeZone.getTimeZone("UTC");
            TimeZone current=TimeZone.getDefault();
            parserSDF.setTimeZone(tz);
            // No locale is given, so the month abbreviation follows the device's default locale.
            sdf=new SimpleDateFormat("MMM dd yyyy");
            sdf.setTimeZone(current);
            result=sdf.format(parserSDF.parse(strDate));
        }catch(ParseException e){
            try{
                //SDF for input
                parserSDF=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                //set time zones
                TimeZone tz= TimeZone.getTimeZone("UTC");
                TimeZone current=TimeZone.getDefault();
                parserSDF.setTimeZone(tz);
                sdf=new SimpleDateFormat("MMM dd yyyy");
                sdf.setTimeZone(current);

                result=sdf.format(parserSDF.parse(strDate));
            }catch(ParseException er){
                try{
                    //SDF for input
                    parserSDF=new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.ENGLISH);
                    //set time zones
                    TimeZone tz= TimeZone.getTimeZone("UTC");
                    TimeZone current=TimeZone.getDefault();
                    parserSDF.setTimeZone(tz);
                    sdf=new SimpleDateFormat("MMM dd yyyy");
                    sdf.setTimeZone(current);

                    result=sdf.format(parserSDF.parse(strDate));
                }catch(ParseException error){
                    result="";
                }
            }
        }
        return result;
    }

    /**
     * Works as a throttle: it returns true when the stored time is missing or old enough, and then
     * saves the current time. So each true result also restarts the wait.
     */
    public static boolean shouldUpdateDeviceInfo(Context context) {
        boolean result = false;
        Calendar currentCal = Calendar.getInstance();

        SharedPreferences preferences = context.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        // A missing key reads as 0, which counts as never updated.
        long savedMillis = preferences.getLong(CodeOneConstants.SP_KEY_DEVICE_TWO_MINUTES, 0);
        if(savedMillis == 0)
            result = true;
        else {
            Calendar savedCalendar = Calendar.getInstance();
            savedCalendar.setTimeInMillis(savedMillis);
            // minutesBetween truncates to whole minutes, so the stored time must be at least three
            // full minutes old: 2 min 59 s gives 2 and the result stays false. A stored time in
            // the future gives a negative count, so the result is also false.
            long timeDiff = Util.minutesBetween(currentCal, savedCalendar);
            if(timeDiff > 2)
                result = true;
        }

        if(result) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(CodeOneConstants.SP_KEY_DEVICE_TWO_MINUTES, currentCal.getTime().getTime());
            // commit writes synchronously, so a call made right after this one already sees the
            // new time.
            editor.commit();
        }

        return result;
    }

    /**
     * Same output form as the Date overload, built from epoch milliseconds in the default zone.
     */
    public static String getFormattedDateString(long milli) {
        //SDF for output. "01/01/2015 08:55 AM"
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.ENGLISH);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milli);
        String date = sdf.format(cal.getTime());

        return date.replace(".", "");
    }

    /**
     * Picks one of three forms. Same calendar day gives the R.string.today text followed directly
     * by "hh:mm a". A recent day gives the weekday and time, such as "Mon 08:55 AM". Anything else
     * gives "MM/dd hh:mm a".
     */
    public static String getFormattedDateStringShort(long milli, Context context) {
        Calendar curCal = Calendar.getInstance();

        //SDF for output. "01/01 08:55 AM"
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd hh:mm a", Locale.ENGLISH);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milli);
        String date = sdf.format(cal.getTime());

        // Year, month and day must all match; comparing only the day of month would match the same
        // date in other months.
        if(curCal.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && curCal.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && curCal.get(Calendar.DATE) == cal.get(Calendar.DATE)) {
            sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            date = context.getString(R.string.today) + sdf.format(cal.getTime());
        }
        else if(Util.daysBetween(curCal, cal) < 5) {
            // daysBetween(now, cal) is now minus the timestamp, truncated to whole days, so
            // anything up to 4 days 23 hours in the past qualifies. A future timestamp gives a
            // zero or negative count and also lands here.
            sdf = new SimpleDateFormat("E hh:mm a", Locale.ENGLISH);
            date = sdf.format(cal.getTime());
            date = date.replace(".", "");
        }

        return date;
    }

    public static Calendar getDateFromMilli(long milli) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milli);
        return cal;
    }

    /**
     * Matching is exact and case-sensitive. "SV" and "TS" share one sound, and an unknown code
     * gives -1. A null code throws NullPointerException.
     */
    public static int getAlertSound(String alertCode) {
        int result;
        if(alertCode.equals("FF"))
            result = R.raw.flashflood;
        else {
            if (alertCode.equals("SV"))
                result = R.raw.severe;
            else if (alertCode.equals("TO"))
                result = R.raw.tornado;
            else if (alertCode.equals("TS"))
                result = R.raw.severe;
            else if (alertCode.equals("TEST"))
                result = R.raw.test;
            else if (alertCode.equals("CRE"))
                result = R.raw.ermergency;
            else if (alertCode.equals("CRG"))
                result = R.raw.general;
            else if (alertCode.equals("ACIM"))
                result = R.raw.acimwarning;
            else
                result = -1;
        }

        return result;
    }

    /**
     * Get Drawable of an Image resized, with FILTER
     * @param rId Resource Id
     * @param width Width
     * @param height Height
     * @return Resized Drawable
     */
    public static Drawable resizeImage(Context context, int rId, int width, int height) {
        // Decodes the resource at full size before scaling.
        Bitmap original = BitmapFactory.decodeResource(context.getResources(), rId);
        int originalWidth = original.getWidth();
        int originalHeight = original.getHeight();

        // Each axis is scaled separately, so the aspect ratio follows the requested size: 200x100
        // to 50x50 uses 0.25 across and 0.5 down.
        float scaleWidth = ((float) width) / originalWidth;
        float scaleHeight = ((float) height) / originalHeight;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // The final true enables filtering, which smooths the scaled pixels.
        Bitmap resizedBitmap = Bitmap.createBitmap(original, 0, 0, originalWidth,
                originalHeight, matrix, true);

        return new BitmapDrawable(resizedBitmap);
    }

    /**
     * Returns start minus end in whole days, truncated toward zero, so the result is positive when
     * startDate is later. Start Jan 6 10:00 and end Jan 1 12:00 is 4 days 22 hours, which gives 4.
     */
    public static long daysBetween(Calendar startDate, Calendar endDate) {
        long end = endDate.getTimeInMillis();
        long start = startDate.getTimeInMillis();
        return TimeUnit.MILLISECONDS.toDays(start-end);
    }

    /**
     * Same rule in minutes: 10:05:30 minus 10:00:00 gives 5, and reversing the arguments gives -5.
     */
    public static long minutesBetween(Calendar startDate, Calendar endDate) {
        long end = endDate.getTimeInMillis();
        long start = startDate.getTimeInMillis();
        return TimeUnit.MILLISECONDS.toMinutes(start-end);
    }

    /**
     * This function is resposible for compressing json string
     * @param jsonString - json string
     * @return base64 string
     * @throws IOException
     */
    public static String compress(String jsonString) throws IOException{
        // Builds a four-byte little-endian header holding jsonString.length(), which is the UTF-16
        // char count, not the encoded byte count. A length of 2 gives the bytes 02 00 00 00.
        byte[] sizeArray = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).
                order(ByteOrder.LITTLE_ENDIAN).putInt(jsonString.length()).array();

        ByteArrayOutputStream obj = new ByteArrayOutputStream(jsonString.length());
        GZIPOutputStream gzip = new GZIPOutputStream(obj);
        // getBytes() uses the platform default charset, while decompress decodes as UTF-8.
        gzip.write(jsonString.getBytes());
        // Closing the gzip stream writes its trailer; this must happen before toByteArray, or the
        // copied data is incomplete.
        gzip.close();
        obj.close();

        // The output is the header followed by the gzip data, and the whole array is
        // Base64-encoded.
        byte[] compressed = new byte[obj.toByteArray().length + sizeArray.length];
        System.arraycopy(sizeArray, 0, compressed, 0, 4);
        System.arraycopy(obj.toByteArray(), 0, compressed, 4, obj.toByteArray().length);

        return Base64.encodeToString(compressed, Base64.DEFAULT);
    }

    /**
     * This function is resposible for decompressing json string
     * @param base64 - base64 string
     * @return decompressed json string
     * @throws IOException
     */
    public static String decompress(String base64) throws IOException {
        String result = "";

        byte[] arrayData = Base64.decode(base64, Base64.DEFAULT);
        // Four bytes or fewer means there is no gzip data after the header, so the result is "".
        if (arrayData.length > 4) {
            // The header is skipped without being read; the output length comes from the gzip
            // stream itself.
            GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(arrayData, 4, arrayData.length - 4));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int data = 0;

            // Copies one byte at a time until read returns -1 at the end of the stream. Input that
            // is not valid gzip throws IOException.
            while(data != -1) {
                data = gzip.read();
                if(data != -1) {
                    out.write(data);
                }
            }

            gzip.close();
            out.close();
            result = new String(out.toByteArray(), "UTF-8");
        }

        return result;
    }
}
