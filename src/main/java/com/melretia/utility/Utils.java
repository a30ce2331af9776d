/*
 * Static helpers with no shared state, used for UI and device tasks. They build alert dialogs,
 * including one that hands typed text back through a callback, and animate a view open or shut by
 * changing its layout height each frame. They also make random IDs and today's date, format
 * coordinates with a hemisphere letter, and name the Android release. The country lookup by
 * coordinates reverse-geocodes and otherwise falls back to the SIM or network lookup, which may
 * yield null. A stream reader returns UTF-8 text line by line.
 */
package com.melretia.utility;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.support.bugfender.MyBugfender;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melretia.activity.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Utils {

    /**
     * Called only from the OK button of displayAlertDialogWithEditText, with an empty string when
     * the field's text is null.
     */
    public interface AlertDialogWithEditTextListener {
        void onPositiveButtonClick(String text);
    }

    /**
     * The dialog is built and shown in one call; with a null listener the button simply dismisses
     * it.
     */
    public static void displayAlertDialog(Context context, boolean isCancelable, String title, String message,
                                          String btnText, DialogInterface.OnClickListener listener){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(btnText, listener);
        builder.setCancelable(isCancelable);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void displayAlertDialog(Context context, boolean isCancelable, String title, String message,
                                          String btnText,  DialogInterface.OnClickListener listener,String btnTextNegative){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(btnText, listener);
        // The negative button has no listener, so tapping it only dismisses the dialog.
        builder.setNegativeButton(btnTextNegative, null);
        builder.setCancelable(isCancelable);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void displayAlertDialogWithEditText(Context context, String title, String hint,
                                               AlertDialogWithEditTextListener listener){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // getDimension gives pixels for the resource; the cast truncates, and the margin goes only
        // on the left and right of the field.
        int dimen = (int) context.getResources().getDimension(R.dimen.size_10);
        lp.setMargins(dimen,0,dimen,0);
        input.setLayoutParams(lp);
        input.setSingleLine(true);
        input.setHint(hint);
        builder.setTitle(title);
        builder.setView(input);
        builder.setPositiveButton(context.getString(R.string.button_ok), (dialog, which) -> {
            // The keyboard is hidden before the callback runs so it does not stay up once the
            // dialog closes.
            CommonUtils.hideKeyboardFrom(context, input);
            listener.onPositiveButtonClick(input.getText() != null ? input.getText().toString() : "");
        });
        builder.setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> {
            CommonUtils.hideKeyboardFrom(context, input);
        });
        // The dialog stays cancelable by default, so back or an outside tap closes it without
        // calling either button's code or the listener.
        builder.create().show();
    }


    public static void expand(final View v) {
        // Measuring with the parent's width as EXACTLY and height UNSPECIFIED gives the full
        // natural height even while the view is GONE; the view must already have a parent with a
        // width.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // Starting at 1 px before making the view visible keeps it from flashing at full height
        // before the first frame.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the height switches to WRAP_CONTENT so the view later resizes
                // with its content instead of staying fixed at the measured height.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    public static void collapse(final View v) {
        // Uses the last measured height, so the view must have been laid out at least once or the
        // animation runs from 0.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1){
                    // The layout height keeps its last animated value after hiding; expand resets
                    // it to 1 px, so the two can alternate.
                    v.setVisibility(View.GONE);
                }else{
                    // For example, with initialHeight 200 at interpolatedTime 0.25 the height
                    // becomes 200 - 50 = 150.
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }


    public static String getGUID(){
        // A random version 4 UUID; each one is logged at info level before being returned.
        String uuid = UUID.randomUUID().toString();
        Log.i(Utils.class.getSimpleName(),"GUID: "+uuid);
        return uuid;
    }

    public static String getCurrentDate(){
        Date date = new Date();
        // A new formatter on each call, using the default locale and time zone, gives a four-digit
        // year, then zero-padded month and day.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = dateFormat.format(date);
        return dateStr;
    }

    /**
     * The sign picks the hemisphere letter and the absolute value is formatted in decimal degrees.
     * Null or empty text counts as 0, and text that is not a number throws NumberFormatException.
     */
    public static String convertLatitudeInDegree(String latitude) {


        double latitudeDoubleValue = 0.0;
        if (!TextUtils.isEmpty(latitude)) {
            //convert Latitude  to double
            latitudeDoubleValue = Double.valueOf(latitude);
        }

        StringBuilder strLatitude = new StringBuilder();

        //convert to  String

        strLatitude.append(Location.convert(Math.abs(latitudeDoubleValue), Location.FORMAT_DEGREES));
        strLatitude.append(" ");

        // Only strictly negative values get S, so 0 is labelled N.
        if (latitudeDoubleValue < 0)
            strLatitude.append("S");
        else
            strLatitude.append("N");
        return strLatitude.toString();
    }

    public static String convertLongitudeInDegree(String longitude) {
        double longitudeDoubleValue = 0.0;
        if (!TextUtils.isEmpty(longitude)) {
            //convert Longitude  to double
            longitudeDoubleValue = Double.valueOf(longitude);
        }
        //convert to  String

        StringBuilder strLongitude = new StringBuilder();
        strLongitude.append(Location.convert(Math.abs(longitudeDoubleValue), Location.FORMAT_DEGREES));
        strLongitude.append(" ");
        // As with latitude, only strictly negative values get W, so 0 and empty input give E.
        if (longitudeDoubleValue < 0)
            strLongitude.append("W");
        else
            strLongitude.append("E");
        return strLongitude.toString();
    }

    public static String getAndroidVersionName(){

        StringBuilder androidVersionName = new StringBuilder();

        androidVersionName.append("Android");
        androidVersionName.append(" ");

        // SDK levels outside the cases get no codename, which leaves two spaces between "Android"
        // and the release, for example on releases newer than Pie.
        switch (Build.VERSION.SDK_INT){
            case Build.VERSION_CODES.KITKAT:
                androidVersionName.append("KitKat");
                break;
            case Build.VERSION_CODES.LOLLIPOP:
                androidVersionName.append("Lollipop");
                break;
            case Build.VERSION_CODES.LOLLIPOP_MR1:
                androidVersionName.append("Lollipop");
                break;
            case Build.VERSION_CODES.M:
                androidVersionName.append("Marshmallow");
                break;
            case Build.VERSION_CODES.N:
                androidVersionName.append("Nougat");
                break;
            case Build.VERSION_CODES.N_MR1:
                androidVersionName.append("Nougat");
                break;
            case Build.VERSION_CODES.O:
                androidVersionName.append("Oreo");
                break;
            case Build.VERSION_CODES.O_MR1:
                androidVersionName.append("Oreo");
                break;
            case Build.VERSION_CODES.P:
                androidVersionName.append("Pie");
                break;
        }
        androidVersionName.append(" ");
        androidVersionName.append(Build.VERSION.RELEASE);
        return androidVersionName.toString();
    }
    /**
     * Returns a lower-case two-letter code or null. Any exception, such as a missing telephony
     * service, is swallowed and also gives null.
     */
    public static String getUserCountry(Context context) {
        try {

            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // fall back to the network country unless the phone is CDMA
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Exception e) {
        }
        return null;
    }

    public static String getCountryName(Context context) {

        String country="";
        String cc=getUserCountry(context);
        if (!TextUtils.isEmpty(cc)) {
            // A Locale with no language and just the country code names the country in the
            // device's default locale, so a code of "de" reads "Germany" on an English device. An
            // unavailable code leaves the empty string.
            Locale loc = new Locale("", cc);
            country = loc.getDisplayCountry();
        }
        return country;

    }

    public static String getCountryName(Context context, String latitude, String longitude) {

        // Missing coordinates skip geocoding and go straight to the telephony-based lookup.
        if (!TextUtils.isEmpty(latitude)&&!TextUtils.isEmpty(longitude)){

            try {
                Geocoder geocoder;
                List<Address> addresses;
                // The English locale makes geocoded names English, whereas the fallback uses the
                // device's default locale.
                geocoder = new Geocoder(context, Locale.ENGLISH);

                double socialLatitude=Double.valueOf(latitude);
                double socialLongitud=Double.valueOf(longitude);

                    // The lookup is synchronous, so the caller waits until it answers. Only the
                    // first of at most one address is read.
                    addresses =geocoder.getFromLocation(socialLatitude,socialLongitud,1);
                    if (addresses!=null){
                        if (addresses.size()>0){
                            Address obj = addresses.get(0);
                            if (obj!=null){
                                return obj.getCountryName();
                            }
                        }
                    }else {
                        MyBugfender.Log.d(Utils.class.getSimpleName(),"No Address returned!");

                    }


            } catch (Exception e) {
                e.printStackTrace();

                MyBugfender.Log.d(Utils.class.getSimpleName(),"Canont get Address!");
            }

        }

        // Reached for an empty or null result, a null first address, missing coordinates or any
        // exception in the lookup.
        return getCountryName(context);

    }





    /**
     * Every line, including the last, gets "\n" appended, so "a\r\nb" becomes "a\nb\n". A read
     * error closes the stream and is thrown, so partial text is never returned as the whole.
     */
    public static String readStringFromStream(InputStream stream) throws IOException {

        StringBuilder responseStr = new StringBuilder();


        try {

            // The stream is decoded as UTF-8 whatever encoding it was written in.
            InputStreamReader reader = new InputStreamReader(stream, Charset.forName("utf-8"));

            BufferedReader btReader = new BufferedReader(reader);

            String line;
            while ((line = btReader.readLine()) != null) {
                responseStr.append(line);
                responseStr.append("\n");
            }

            // Closing the reader also closes the underlying stream. Errors while closing are only
            // printed, so text already read is still returned.
            try {
                stream.close();
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The stream is closed before rethrowing. If close itself throws, that IOException
            // replaces the original error. Catching Exception is allowed here because a precise
            // rethrow passes on only the IOException or unchecked types that the try block can
            // throw.
            stream.close();
            throw e;
        }

        return responseStr.toString();
    }

}
