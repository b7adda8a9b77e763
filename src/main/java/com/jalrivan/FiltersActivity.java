/*
 * Loads a picture named in the launching intent, crops it to a screen-wide square and shows it,
 * then fills a row with one preview per filter, each rendered on a 250×250 copy with rounded
 * corners. Tapping a preview highlights it and shows the full picture with that filter. The single
 * GPUImage is shared state: the preview loop and taps set its image and filter, and the toolbar
 * arrow saves whatever it renders before opening OfferCreationActivity.
 */
package com.jalrivan;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.jalrivan.util.U;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

public class FiltersActivity extends TitleToolbarActivity {

    private GPUImage gpuImage;
    private Bitmap sourceBitmap;
    private Bitmap downScaledSourceBitmap;
    private HashMap<String, GPUImageFilter> filtersCollection;
    /**
     * Side of the square every decoded picture is cropped to. It is 0 until onCreate reads the
     * display width, so it must be set before getBitmapFromUri runs.
     */
    private int DEVICE_WIDTH = 0;


    @InjectView(R.id.fullImg) ImageView mFullImg;
    @InjectView(R.id.filetersContainer) LinearLayout mFiltersContainer;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filters_activity);
        ButterKnife.inject(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        DEVICE_WIDTH = metrics.widthPixels;
        gpuImage = new GPUImage(this);
        mFullImg.setMinimumWidth(DEVICE_WIDTH);
        mFullImg.setMinimumHeight(DEVICE_WIDTH);
        // The extras must carry PICTURE_PATH; without extras, getExtras returns null and this line
        // throws NullPointerException.
        sourceBitmap = getBitmapFromUri(Uri.parse(getIntent().getExtras().getString(CameraActivity.PICTURE_PATH)));
        // Previews are rendered from this small copy rather than from the full picture; since the
        // source is already square, 250×250 keeps its proportions.
        downScaledSourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, 250, 250, false);
        mFullImg.setImageBitmap(sourceBitmap);
        // The filter map must exist before fillFiltersContainer iterates it.
        setFiltersCollection();
        fillFiltersContainer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((ImageView) toolbar.findViewById(R.id.action_image)).setImageResource(R.drawable.ic_keyboard_arrow_right);

        View actionContainer = toolbar.findViewById(R.id.action);
        // Attached in onResume, so each resume replaces the click listener on the toolbar action.
        actionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
    }

    public void next() {
        // Saves whatever gpuImage renders now: the unfiltered source right after onCreate, or the
        // source with the last tapped filter.
        U.saveBitmap(this, gpuImage.getBitmapWithFilterApplied(), Const.IMG_FILENAME);
        startActivity(new Intent(getApplicationContext(), OfferCreationActivity.class));
    }

    /**
     * Copies the stream to its end in buffer-sized chunks and returns the bytes, or null if a read
     * fails. The stream is not closed here, so the caller owns it.
     */
    public byte[] getBytesFromInputStream(InputStream is) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] bytes = null;
        try {
            byte[] buffer = new byte[0xFFFF];

            // copy the inputStream into a outputStream
            for (int len = is.read(buffer); len != -1; len = is.read(buffer)) {
                os.write(buffer, 0, len);
            }

            os.flush();
            bytes = os.toByteArray();

        } catch (IOException e) {
            return null;
        }
        return bytes;
    }


    private Bitmap getBitmapFromUri(Uri uri) {
        Bitmap bm;
        // Camera pictures are read from app-private storage, with the URI string as the file name;
        // other pictures are resolved to a file path through getPath.
        if (getIntent().getExtras().containsKey(CameraActivity.PHOTO_BY_CAMERA)) {
            try (FileInputStream fis = openFileInput(uri.toString())) {
                byte[] bytes = getBytesFromInputStream(fis);
                fis.read(bytes);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Two-pass decode: the first pass fills only outWidth and outHeight, which feed
                // the sample size used by the second pass, so a large picture is decoded at
                // reduced size.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                options.inSampleSize = U.calculateInSampleSize(options, DEVICE_WIDTH, DEVICE_WIDTH);
                options.inJustDecodeBounds = false;
                Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // extractThumbnail center-crops and scales to a DEVICE_WIDTH square and recycles
                // b, so b must not be used afterwards.
                bm = ThumbnailUtils.extractThumbnail(b, DEVICE_WIDTH, DEVICE_WIDTH, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            } catch (Exception e) {
                // Any failure here, including a null byte array, yields a blank transparent bitmap
                // shrunk to 1×1 instead of propagating.
                Bitmap.Config conf = Bitmap.Config.ARGB_8888;
                Bitmap bmp = Bitmap.createBitmap(DEVICE_WIDTH, DEVICE_WIDTH, conf);
                bm = ThumbnailUtils.extractThumbnail(bmp, 1, 1, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
        } else {
            String path = getPath(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = U.calculateInSampleSize(options, DEVICE_WIDTH, DEVICE_WIDTH);
            options.inJustDecodeBounds = false;
            Bitmap b = BitmapFactory.decodeFile(path, options);
            bm = ThumbnailUtils.extractThumbnail(b, DEVICE_WIDTH, DEVICE_WIDTH, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return bm;
    }

    @Override
    String getActionBarTitle() {
        return getString(R.string.filters);
    }

    /**
     * A LinkedHashMap keeps insertion order, so previews appear in the order put here, with Normal
     * first. The vignette is centered at the image middle (0.5, 0.5) in black, starting at 0.3 and
     * ending at 0.75.
     */
    private void setFiltersCollection(){
        PointF centerPoint = new PointF();
        centerPoint.x = 0.5f;
        centerPoint.y = 0.5f;
        filtersCollection = new LinkedHashMap<String, GPUImageFilter>();
        filtersCollection.put("Normal",new GPUImageFilter());
        filtersCollection.put("Slumber",new GPUImageContrastFilter());
        filtersCollection.put("Saturation",new GPUImageSaturationFilter(1.8f));
        filtersCollection.put("Amaro",new GPUImageExposureFilter(0.7f));
        filtersCollection.put("Aden", new GPUImageGammaFilter(0.75f));
        filtersCollection.put("Valencia", new GPUImageBrightnessFilter(.15f));
        filtersCollection.put("Vignette", new GPUImageVignetteFilter(centerPoint,new float[] {
                0.0f, 0.0f, 0.0f
        }, 0.3f, 0.75f));

    }


    public void fillFiltersContainer(){
        LayoutInflater layoutInflater = getLayoutInflater();
        gpuImage.setImage(sourceBitmap);
        // Each preview swaps the small copy and the entry's filter into the shared gpuImage and
        // renders it, which is why the full source and the Normal filter are restored after the
        // loop.
        for(Map.Entry<String, GPUImageFilter> entry: filtersCollection.entrySet()){
            View view = layoutInflater.inflate(R.layout.filter_preview, null, false);
            final ImageView imageView = (ImageView)view.findViewById(R.id.filterPreviewImage);
            final TextView filterTitle = (TextView)view.findViewById(R.id.filterTitle);
            filterTitle.setText(entry.getKey());
            Bitmap b = downScaledSourceBitmap;
            gpuImage.setImage(b);
            gpuImage.setFilter(entry.getValue());
            b = gpuImage.getBitmapWithFilterApplied();

            // Color.alpha(0) is 0, so the border color passed is fully transparent; corners are 5
            // dp and the border is 3 dp.
            b = getRoundedCornerBitmap(b,Color.alpha(0), 5 , 3, this);

            imageView.setImageBitmap(b);
            mFiltersContainer.addView(view);
            // The tag holds the filter name, which the click handler uses as the key into
            // filtersCollection.
            view.setTag(entry.getKey());
            // Normal starts highlighted because it is the filter restored on gpuImage after the
            // loop.
            if(entry.getKey().equalsIgnoreCase("Normal")){
                view.findViewById(R.id.imageContainer).setBackgroundDrawable(getResources().getDrawable(R.drawable.green_rounded));
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  // Resets every row to the white frame before marking the tapped one green, so
                  // only one row stays highlighted.
                  for(int i = 0; i < mFiltersContainer.getChildCount(); i++){
                      mFiltersContainer.getChildAt(i).findViewById(R.id.imageContainer).setBackgroundDrawable(getResources().getDrawable(R.drawable.white_rounded));
                  }
                  view.findViewById(R.id.imageContainer).setBackgroundDrawable(getResources().getDrawable(R.drawable.green_rounded));
                  // Renders the full source with the chosen filter; this state is also what next()
                  // saves.
                  gpuImage.setFilter(filtersCollection.get(view.getTag()));
                  gpuImage.setImage(sourceBitmap);
                  mFullImg.setImageBitmap(gpuImage.getBitmapWithFilterApplied());
                }
            });
        }

        // restore the full-size, unfiltered image after rendering the previews
        gpuImage.setFilter(filtersCollection.get("Normal"));
        gpuImage.setImage(sourceBitmap);
    }

    /**
     * Masks a bitmap to a rounded rectangle. A white rounded shape is filled on a transparent
     * canvas, the bitmap is drawn over it with SRC_IN so only pixels inside the shape survive, and
     * then a border is stroked. Sizes in dp are converted to whole pixels, e.g. 5 dp at density
     * 2.0 gives 10 px.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int color, int cornerDips, int borderDips, Context context) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int borderSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderDips, context
                .getResources().getDisplayMetrics());
        final int cornerSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cornerDips, context
                .getResources().getDisplayMetrics());
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, cornerSizePx, cornerSizePx, paint);

        // SRC_IN keeps the bitmap's pixels only where the rounded shape is opaque, taking the
        // shape's alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // draw border
        paint.setColor(color);
        // The paint still carries SRC_IN here, so the stroke is composited the same way as the
        // bitmap.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderSizePx);
        canvas.drawRoundRect(rectF, cornerSizePx, cornerSizePx, paint);

        return output;
    }

    /**
     * Round-trips the displayed bitmap through JPEG at quality 100 and decodes a new copy, which
     * has no alpha. The ImageView must hold a BitmapDrawable, or the cast throws.
     */
    public Bitmap getJPEGBitmap() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ((BitmapDrawable) mFullImg.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public String getPath(Uri uri) {
        String string_uri = null;
        if (uri != null) {
            if (TextUtils.isEmpty(uri.toString())) {
                ContentResolver cr = getContentResolver();
                String[] projection = {
                        MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.DATE_TAKEN
                };
                String sortOrder = projection[1] + " DESC";
                Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
                // An empty media store leaves string_uri null.
                if (cursor.moveToFirst()) {
                    string_uri = cursor.getString(0);
                }
                cursor.close();
            } else {
                String[] projection = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    int column_index = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    string_uri = cursor.getString(column_index);
                    cursor.close();
                } else {
                    string_uri = uri.getPath();
                }
            }
        }
        return string_uri;
    }

}
