/*
 * Collects one fuel purchase on a single form and sends it through a mail app as an HTML-formatted
 * message, with an optional receipt photo attached. onCreate wires the views. Date picker dialogs
 * write the shared static day, month and year and redraw the date field. Two text watchers keep
 * the total equal to price times quantity, and the notes field opens a larger editing dialog. The
 * camera icon launches a chooser whose result onActivityResult turns into receipt_file and a
 * thumbnail. The email menu item calls sendEmail, which reads the form, builds the body, attaches
 * the receipt only while its thumbnail is shown and offers only mail apps; then the driver name is
 * saved to prefill the next launch.
 */
package ixdavel.andriod.email.fillups;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Stack;

public class MainActivity extends AppCompatActivity {
    /**
     * Static so that the static nested fragments and the static updateDateDisp can write to these
     * fields without an outer instance.
     */
    static EditText edDate,edNotes;
    EditText edOdo,edDriver,edStation,edCity,edPPG,edGallons,edTotalCost,edCard;
    EditText edVeh;
    TextInputLayout tILVeh;
    /**
     * Set in onCreate; the note dialog uses it as its context, and the package-manager and
     * content-resolver queries go through it.
     */
    static Activity mainActivity;
    SharedPreferences spObj;
    /**
     * Day of month, zero-based month and full year; seeded from today in onCreate, replaced by
     * DatePickerFragment.onDateSet and read back so the picker opens at the last chosen date.
     */
    static int myDate,myMonthInt,myYear;
    /**
     * Target for both camera output and gallery copies; null until the camera icon is first
     * tapped, which sets it.
     */
    File receipt_file;
    /**
     * receipt_path is set only after an accepted image result; sendEmail attaches it only while
     * the thumbnail is visible.
     */
    String veh,receipt_path;
    ImageView imageViewReceipt,imageViewCam;
    AdView adView;
    /**
     * dfCost always gives two decimals (40.5 becomes "40.50"); df3 gives up to three and drops
     * trailing zeros (12.34567 becomes "12.346").
     */
    DecimalFormat dfCost,df3;
    DecimalFormatSymbols dfs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity=this;
        setContentView(R.layout.activity_main);
        ActionBar ab=getSupportActionBar();
        ab.setTitle(getString(R.string.app_name));
        // Holds the last driver name, written after a send; an empty string is used when none is
        // stored yet.
        spObj=getSharedPreferences(getString(R.string.SPDetails),MODE_PRIVATE);
        String driver=spObj.getString(getString(R.string.SPCDriver),"");

        // Forcing '.' as the separator keeps formatted strings readable by Float.valueOf, which
        // rejects ','. For the same reason the watchers replace ',' with '.' before parsing.
        dfs = DecimalFormatSymbols.getInstance();
        dfs.setDecimalSeparator('.');
        dfCost=new DecimalFormat("0.00",dfs);
        df3=new DecimalFormat("0.###",dfs);

        adView = findViewById(R.id.ads);
        AdRequest adRequest = new AdRequest.Builder().build();
        // One request at startup; the view's pause, resume and destroy are forwarded from the
        // activity lifecycle below.
        adView.loadAd(adRequest);

        tILVeh=findViewById(R.id.input_layout_veh);
        edVeh=findViewById(R.id.editTextVeh);
        edDate=findViewById(R.id.editTextDate);
        ImageView ivCal=findViewById(R.id.imageViewCal);
        edOdo=findViewById(R.id.editTextOdo);
        edDriver=findViewById(R.id.editTextDriver);
        edStation=findViewById(R.id.editTextStation);
        edCity=findViewById(R.id.editTextCity);
        edPPG=findViewById(R.id.editTextPPG);
        edGallons=findViewById(R.id.editTextGallons);
        edTotalCost=findViewById(R.id.editTextTotal);
        edCard=findViewById(R.id.editTextCard);
        edNotes=findViewById(R.id.editTextNotes);
        TextView tvReceipt=findViewById(R.id.TextViewReceipt);
        imageViewReceipt=findViewById(R.id.imageViewReceipt);
        imageViewCam=findViewById(R.id.imageViewCamera);
        edNotes.setSelected(true);
        edNotes.setMovementMethod(new ScrollingMovementMethod());
        // Disallowing intercept stops the scrolling parent from taking the drag, so the notes text
        // scrolls; returning false still lets the EditText handle the touch itself.
        edNotes.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                edNotes.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Today's date seeds both the date field and the picker's starting date.
        final Calendar c = Calendar.getInstance();
        myDate = c.get(Calendar.DAY_OF_MONTH);
        myMonthInt = c.get(Calendar.MONTH);
        myYear= c.get(Calendar.YEAR);
        updateDateDisp(myDate, myMonthInt, myYear);
        edDriver.setText(driver);


        // The calendar icon and the date field open the same picker; it reads and writes the
        // static date fields, so no arguments are passed.
        ivCal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getSupportFragmentManager().beginTransaction(), "datePicker");
            }
        });

        edDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getSupportFragmentManager().beginTransaction(), "datePicker");
            }
        });

        // Recomputes the total on every quantity change, but only when the price parses. If the
        // quantity is empty or not a number, qty stays "0" and the total becomes "0.00". Example:
        // quantity "10,5" becomes "10.5" and price "3.199" gives 33.5895, shown as "33.59".
        edGallons.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                String qty="0";
                String total="0";
                String temp_qty_str=edGallons.getText().toString().replace(",",".");
                String temp_cost_per_str=edPPG.getText().toString().replace(",",".");
                // The quantity is rounded to three decimals by df3 before the multiplication, so
                // the total uses the rounded value.
                if (!temp_qty_str.isEmpty() && isNumber(temp_qty_str)) {
                    qty=df3.format(Float.valueOf(temp_qty_str));
                }
                if (!temp_cost_per_str.isEmpty() && isNumber(temp_cost_per_str)) {
                    total=dfCost.format(Float.valueOf(temp_cost_per_str) * Float.valueOf(qty));
                    edTotalCost.setText(total);
                }
            }
        });

        // Returns early unless the quantity parses. A price that is empty, non-numeric or rounds
        // to "0" in df3 (anything below 0.0005) clears the total. Otherwise the total is rewritten
        // only when it differs from the product. Example: quantity "10", price "3.5" and total
        // "35" give "35.00" on both sides, so the field is left alone.
        edPPG.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                String total="";
                String cost;
                String temp_qty_str=edGallons.getText().toString().replace(",",".");
                String temp_cost_per_str=edPPG.getText().toString().replace(",",".");
                String temp_cost_str=edTotalCost.getText().toString().replace(",",".");

                String qty;
                String cost_per="0";
                if (isNumber(temp_qty_str)) {
                    qty=df3.format(Float.valueOf(temp_qty_str));
                } else {
                    return;
                }
                if (isNumber(temp_cost_per_str)) {
                    cost_per=df3.format(Float.valueOf(temp_cost_per_str));
                }
                if (isNumber(temp_cost_str)) {
                    cost=dfCost.format(Float.valueOf(temp_cost_str));
                } else {
                    cost="0";
                }
                if (cost_per.equals("0")) {
                    edTotalCost.setText("");
                } else if (!cost.equals(dfCost.format(Float.valueOf(qty) * Float.valueOf(cost_per)))) {
                    // This product uses the unrounded strings; both are known to parse here, since
                    // a failing price left cost_per at "0" and took the branch above.
                    total=dfCost.format(Float.valueOf(temp_qty_str) * Float.valueOf(temp_cost_per_str));
                    edTotalCost.setText(total);
                }
            }
        });

        // Focus covers the tap that first gives the field focus, and the click listener covers
        // later taps; both seed the dialog with the current notes.
        edNotes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    DialogFragment noteDialog = new NoteDialogFragment(edNotes.getText().toString());
                    noteDialog.show(getSupportFragmentManager().beginTransaction(), "note");
                }
            }
        });

        edNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment noteDialog = new NoteDialogFragment(edNotes.getText().toString());
                noteDialog.show(getSupportFragmentManager().beginTransaction(), "note");
            }
        });

        // Tapping the receipt label behaves exactly like tapping the camera icon.
        tvReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageViewCam.performClick();
            }
        });

        imageViewCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mkdir creates only the last directory level. The fixed file name means each new
                // receipt overwrites the previous one.
                File path=new File(Environment.getExternalStorageDirectory(),getString(R.string.photo_storage_dir));
                if(!path.exists()){path.mkdir();}
                receipt_file=new File(path,"Receipt.jpg");
                Uri outputFileUri = Uri.fromFile(receipt_file);
                // The gallery pick is the chooser's main intent. Every installed camera activity
                // gets its own capture intent, pinned to its component and told to write to
                // receipt_file.
                Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                galleryIntent.setType("image/*");
                List<Intent> cameraIntents = new ArrayList<Intent>();
                Intent captureIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                List<ResolveInfo> listCam = mainActivity.getPackageManager().queryIntentActivities(captureIntent,0);
                for (ResolveInfo res : listCam) {
                    final String packageName = res.activityInfo.packageName;
                    final Intent intent = new Intent(captureIntent);
                    intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    intent.setPackage(packageName);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    cameraIntents.add(intent);
                }
                Intent chooserIntent = Intent.createChooser(galleryIntent,getString(R.string.image_source));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
                // This request code must match the check in onActivityResult.
                startActivityForResult(chooserIntent, 9);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // sendEmail returns true once it has started the chooser, so the name is saved even if the
        // user then backs out of the mail app.
        if (item.getItemId()==R.id.action_email) {
            if (sendEmail()) {
                SharedPreferences.Editor spObjEdit = spObj.edit();
                spObjEdit.putString(getString(R.string.SPCDriver), edDriver.getText().toString());
                spObjEdit.apply();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String pic_path;
        boolean isCamera=false;
        // Other request codes and cancelled results are ignored, leaving the thumbnail and
        // receipt_path as they were.
        if (requestCode== 9 && resultCode==RESULT_OK) {
            // A camera that wrote to EXTRA_OUTPUT may return no data at all. A null result, one
            // without a Uri, or one whose action is image capture, means the image is already in
            // receipt_file.
            if (data==null || data.getData()==null) {
                isCamera=true;
            } else {
                String action=data.getAction();
                if (action==null) {
                    isCamera=false;
                } else {
                    isCamera=(action.equals(MediaStore.ACTION_IMAGE_CAPTURE));
                }
            }
            // data and its Uri are never null on this branch, because such a result was taken as a
            // camera result above. The picked gallery image is copied over receipt_file, so the
            // attachment path is the same whatever the source.
            if (!isCamera) {
                Uri selectedImage=data.getData();
                // Resolves the picked content Uri to a file path through its DATA column; any
                // exception from the query, cursor or copy reaches the catches below and shows the
                // error toast.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                try {
                    Cursor cursor = mainActivity.getContentResolver().query(selectedImage,filePathColumn, null, null, null);
                    try {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        pic_path = cursor.getString(columnIndex);
                    } finally {
                        cursor.close();
                    }
                    // Without a target file or a resolved path, nothing is copied and the
                    // thumbnail is left unchanged.
                    if (!(receipt_file==null || pic_path==null)) {
                        FileChannel src = new FileInputStream(pic_path).getChannel();
                        FileChannel dst = null;
                        try {
                            // Opening a FileOutputStream truncates receipt_file, so a shorter new
                            // image leaves none of the old bytes behind.
                            dst = new FileOutputStream(receipt_file).getChannel();
                            if (dst!=null && src!=null) {
                                // Copies the whole source, from position 0 to its size, into the
                                // target.
                                dst.transferFrom(src, 0, src.size());
                            }
                        } finally {
                            // Both channels are closed even when the copy throws.
                            if (src!=null) {src.close();}
                            if (dst!=null) {dst.close();}
                        }
                    } else {
                        Toast.makeText(mainActivity,getString(R.string.rcpt_err),Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(mainActivity,getString(R.string.rcpt_err),Toast.LENGTH_SHORT).show();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(mainActivity,getString(R.string.rcpt_err),Toast.LENGTH_SHORT).show();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mainActivity,getString(R.string.rcpt_err),Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // receipt_path is set even if the thumbnail then fails to decode; sendEmail's
            // visibility check decides whether it is attached.
            if (!(receipt_file==null)) {
                receipt_path=receipt_file.getPath();
                Bitmap temp=thumbnailBitmap(receipt_path);
                if (temp!=null) {
                    imageViewReceipt.setVisibility(View.VISIBLE);
                    imageViewReceipt.setImageBitmap(temp);
                    imageViewReceipt.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imageViewReceipt.setAdjustViewBounds(true);
                } else {
                    Toast.makeText(mainActivity,getString(R.string.rcpt_err),Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(mainActivity,getString(R.string.rcpt_err),Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ad resume follows super, and pause and destroy come before super.
        adView.resume();
    }

    @Override
    public void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    /**
     * Reads each form field at the moment of sending, so the message reflects current text rather
     * than any saved state.
     */
    private boolean sendEmail() {
        ArrayList<Uri> uris=new ArrayList<>();
        File attachment;

        String date=edDate.getText().toString();
        String odo=edOdo.getText().toString();
        String vehID;
        // A non-empty veh takes precedence; otherwise the vehicle field's text is used.
        if (veh==null || veh.isEmpty()) {
            vehID=edVeh.getText().toString();
        } else {
            vehID=veh;
        }
        String driver=edDriver.getText().toString();
        String station=edStation.getText().toString();
        String city=edCity.getText().toString();
        String ppg=edPPG.getText().toString();
        String gal=edGallons.getText().toString();
        String total=edTotalCost.getText().toString();
        String card=edCard.getText().toString();
        String notes=edNotes.getText().toString();
        // The subject is plain text and is not HTML-escaped.
        String subject="Fuel Purchase for "+vehID+" on "+date;
        // Each value is HTML-escaped, so user text cannot add markup; labels are underlined and
        // lines are separated by <br>.
        String body="<u>Date:</u> "+TextUtils.htmlEncode(date)+"<br>";
        body+="<u>Odometer:</u> "+TextUtils.htmlEncode(odo)+"<br>";
        body+="<u>Vehicle:</u> "+TextUtils.htmlEncode(vehID)+"<br>";
        body+="<u>Driver:</u> "+TextUtils.htmlEncode(driver)+"<br>";
        body+="<u>Station:</u> "+TextUtils.htmlEncode(station)+"<br>";
        body+="<u>City:</u> "+TextUtils.htmlEncode(city)+"<br>";
        body+="<u>Price/Unit:</u> "+TextUtils.htmlEncode(ppg)+"<br>";
        body+="<u>Quantity:</u> "+TextUtils.htmlEncode(gal)+"<br>";
        body+="<u>Total:</u> "+TextUtils.htmlEncode(total)+"<br>";
        body+="<u>Card:</u> "+TextUtils.htmlEncode(card)+"<br>";
        body+="<u>Notes:</u> "+TextUtils.htmlEncode(notes)+"<br>";
        // Every occurrence of the text is replaced, inside user values as well as anywhere else in
        // the body.
        body=body.replace("null","n/a");
        // The markup tags contain no spaces, so only text spaces become &nbsp; and the tags
        // survive Html.fromHtml.
        body=body.replace(" ","&nbsp;");
        // uris ends up holding at most one file, the receipt.
        if (!(receipt_path==null) && imageViewReceipt.getVisibility()==View.VISIBLE) {
            attachment=new File(receipt_path);
            uris.add(Uri.fromFile(attachment));
        }
        // SEND_MULTIPLE with a wildcard type accepts the stream list; the body goes in as the
        // styled text produced by Html.fromHtml.
        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        if (uris.size() > 0) {
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
        }

        startActivity(createEmailOnlyChooserIntent(i, "Send via email"));
        return true;
    }

    /**
     * Finds the apps that handle a mailto SENDTO and makes one copy of source pinned to each app's
     * package. The first copy becomes the chooser's main target and the rest its initial intents.
     * If no app handles mailto, the chooser is built over source itself and can list any app that
     * accepts it.
     */
    public Intent createEmailOnlyChooserIntent(Intent source, CharSequence chooserTitle) {
        Stack<Intent> intents = new Stack<>();
        // The mailto Uri is used only to discover mail apps; its address is never put into the
        // outgoing intent.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "info@domain.com", null));

        List<ResolveInfo> activities = mainActivity.getPackageManager()
                .queryIntentActivities(i, 0);

        if(!activities.isEmpty()){
            for(ResolveInfo ri : activities){
                Intent target = new Intent(source);
                target.setPackage(ri.activityInfo.packageName);
                intents.add(target);
            }
        }

        Intent chooserIntent;
        if(!intents.isEmpty()){
            // remove(0) takes the first copy out of the list, so it does not also appear among the
            // extra intents.
            chooserIntent = Intent.createChooser(intents.remove(0), chooserTitle);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    intents.toArray(new Parcelable[intents.size()]));
        } else {
            chooserIntent = Intent.createChooser(source, chooserTitle);
        }
        return chooserIntent;
    }

    /**
     * Decodes at a quarter of each dimension (a 4000x3000 photo becomes 1000x750) and rotates it
     * by the EXIF orientation. Any exception returns null, including a failed decode, since temp
     * is then null.
     */
    private Bitmap thumbnailBitmap(String path) {
        int THUMBNAIL_SCALE_FACTOR=4;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = THUMBNAIL_SCALE_FACTOR;
        options.inDither = false;
        options.inPurgeable = true;
        Bitmap thumbBitmap;
        try {
            ExifInterface exif = new ExifInterface(path);
            // Orientation values other than the three rotations, such as flips, keep an angle of
            // 0.
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotationAngle = 0;
            if (rotation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
            if (rotation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
            if (rotation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle);
            Bitmap temp = BitmapFactory.decodeFile(path, options);
            // With a 90-degree angle the 1000x750 sample becomes 750x1000; filtering smooths the
            // rotated pixels.
            thumbBitmap = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return thumbBitmap;
    }

    /**
     * Shows month/day/year, adding 1 because Calendar months start at 0; month 11 and day 3 show
     * as 12/3/ followed by the year.
     */
    private static void updateDateDisp(int date,int month,int year) {
        edDate.setText((month+1)+"/"+date+"/"+year);
    }

    /**
     * Accepts whatever Double.parseDouble accepts, such as "1e3"; an empty string or null makes it
     * throw, which returns false.
     */
    private boolean isNumber(String str)
    {
        try
        {
            Double.parseDouble(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Static, so it keeps no outer reference; it reads and writes the outer static date fields.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new DatePickerDialog(getActivity(), this, myYear, myMonthInt, myDate);
        }

        @Override
        public void onDateSet(DatePicker view, int yearInt, int monthInt, int dateInt) {
            myYear = (yearInt<100 ? yearInt+2000 : yearInt); // Two-digit years are taken as 20xx
            myMonthInt = monthInt;
            myDate = dateInt;
            // Goes through the static helper, since the fragment has no outer instance.
            updateDateDisp(myDate, myMonthInt, myYear);
        }
    }

    /**
     * OK copies the edited text back to the main notes field; Cancel discards it.
     */
    public static class NoteDialogFragment extends DialogFragment {
        /**
         * Filled only by the one-argument constructor; when the system recreates the fragment
         * through the empty constructor, it starts as "".
         */
        String fromMainScreen="";
        EditText ed_notes;
        public NoteDialogFragment() {
            // Empty constructor required for DialogFragment
        }

        public NoteDialogFragment(String fromMainScreen) {
            this.fromMainScreen=fromMainScreen;
        }

        @Override
        public Dialog onCreateDialog(Bundle b) {
            // Builds the dialog from the static mainActivity rather than the fragment's own
            // activity.
            LayoutInflater li = LayoutInflater.from(mainActivity);
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle(getString(R.string.notes));
            final View v = li.inflate(R.layout.note_layout,null);
            ed_notes=v.findViewById(R.id.editTextNotes);
            ed_notes.setText(fromMainScreen);
            builder.setView(v);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Copies the dialog text into the main notes field, then hides the soft
                    // keyboard before dismissing.
                    edNotes.setText(ed_notes.getText().toString());
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            return builder.create();
        }
    }

}
