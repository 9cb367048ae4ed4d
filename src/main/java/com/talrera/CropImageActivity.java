/*
 * Lets the user pan and zoom an image under a fixed crop frame, optionally rotate it, and save the
 * framed region. onCreate reads the image path, shape, rotate flag and output directory from the
 * intent extras. It decodes a downsampled bitmap into a TouchImageView and stacks a CustomOverlay
 * of the same frame size above it. When the user presses done, the view is snapshotted as drawn
 * and the frame region at its center is cut out. That region is saved under directoryPath, and the
 * path saveImage returns is sent back under IMAGE_PATH with RESULT_OK.
 */
package com.talrera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talrera.utils.CustomOverlay;
import com.talrera.utils.GraphicsUtil;
import com.talrera.utils.TouchImageView;
import com.talrera.utils.Utils;

import java.io.File;

public class CropImageActivity extends commonActivity {

    /**
     * Intent extra keys read in onCreate; IMAGE_PATH is also the key of the result extra.
     */
    public static String IMAGE_PATH = "imagepath";
    public static String IMAGERATIO = "imageRatio";
    public static String DIRECTORY_PATH = "directoryPath";
    public static String ISROTATE = "isRotate";
    public static String SHAPE = "shape";
    private ImageView mImgZoomInst;

    private TouchImageView image;
    // 1 = circle crop, 2 = square crop, 3 = tall rectangle crop
    int shape = 1;
    boolean rotate = true;
    private DisplayMetrics metrics = new DisplayMetrics();
    private Bitmap mBitmap = null;
    /**
     * Starts in dp and is converted to pixels once in onCreate; the circle crop is a square 2 *
     * radius pixels wide.
     */
    private int radius = 100;
    /**
     * Frame width and height in pixels, set by shape. On a 1080-pixel-wide screen, shape 1 gives
     * 1040 by 520, shape 2 gives 1040 by 1040, and shape 3 gives 1080 by 1360, because 1080 * 1.26
     * = 1360.8 is truncated.
     */
    private int length, breadth;
    private String directoryPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        setContentView(R.layout.ac_crop_image);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String mImagePath = bundle.getString(IMAGE_PATH);
            // A missing SHAPE extra yields 0, which matches no case in either switch, so length
            // and breadth stay 0.
            shape = bundle.getInt(SHAPE);
            if (bundle.containsKey(ISROTATE))
                rotate = bundle.getBoolean(ISROTATE);

            // Runs only inside the bundle check, so radius is in pixels only once extras were
            // present.
            radius = Utils.convertToPixel(radius, this);
            directoryPath = bundle.getString(DIRECTORY_PATH);

            image = new TouchImageView(this);
            FrameLayout frameLayout = findViewById(R.id.frame_lay);

            Button btnCancel = findViewById(R.id.btn_cancel);
            Button btnDone = findViewById(R.id.btn_done);
            mImgZoomInst = findViewById(R.id.iv_imgzoomInst);
            ImageView rotateImage = findViewById(R.id.imgRotate);
            if (!rotate)
                rotateImage.setVisibility(View.GONE);
            else
                rotateImage.setVisibility(View.VISIBLE);

            Typeface type = Utils.HELVETICA_CONDENSED_BOLD(this);
            btnCancel.setTypeface(type);
            btnDone.setTypeface(type);

            frameLayout.measure(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            int[] screenSize = Utils.getScreenWidthHeight(CropImageActivity.this);
            switch (shape) {
                case 1:
                    length = screenSize[0] - 40;
                    breadth = (screenSize[0] - 40) / 2;
                    break;

                case 2:
                    length = screenSize[0] - 40;
                    breadth = screenSize[0] - 40;
                    break;

                case 3:
                    length = screenSize[0];
                    breadth = (int) (length * 1.26f);
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    break;

            }


            // The first decode reads only the image dimensions, so the sample size can be chosen
            // against the screen width and breadth before any pixels are allocated.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mImagePath, options);
            options.inSampleSize = GraphicsUtil.getInstance().calculateInSampleSize(options, screenSize[0], breadth);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            mBitmap = BitmapFactory.decodeFile(new File(mImagePath).getAbsolutePath(), options);
            image.setLength(length);
            image.setBreadth(breadth);
            image.setRadius(radius);
            image.setShape(shape);
            image.setImageBitmap(mBitmap);

            CustomOverlay overlay = new CustomOverlay(this);
            // Shapes 2 and 3 draw a rectangle, so radius is zeroed; the circle shape zeroes length
            // and breadth instead.
            switch (shape) {
                case 2:
                case 3:
                    overlay.setRadius(0);
                    overlay.setLength(length);
                    overlay.setBreadth(breadth);
                    break;

                case 1:
                    overlay.setRadius(radius);
                    overlay.setLength(0);
                    overlay.setBreadth(0);
                    break;
            }
            overlay.setShape(shape);
            overlay.setTemplateImage(mImagePath);

            frameLayout.addView(image);
            frameLayout.addView(overlay);

        }
    }

    public void onClickEvent(View view) {
        switch (view.getId()) {

            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_done:
                // The drawing cache captures the view as displayed, including the user's pan and
                // zoom. Crop coordinates are therefore view coordinates, and scaling to the view's
                // own width and height keeps one bitmap pixel per view pixel.
                image.setDrawingCacheEnabled(true);
                mBitmap = Bitmap.createScaledBitmap(image.getDrawingCache(),
                        image.getWidth(), image.getHeight(), true);
                image.setDrawingCacheEnabled(false);
                processBitmapImage(mBitmap);
                break;

            case R.id.imgRotate:
                try {
                    // The old bitmap is recycled only after the rotated copy is set, so the view
                    // never shows a recycled bitmap. Any exception, such as a drawable that is not
                    // a BitmapDrawable, is printed and the image is left unchanged.
                    Bitmap bmp = ((BitmapDrawable) image.getDrawable())
                            .getBitmap();
                    mBitmap = GraphicsUtil.getInstance().makeRotate(bmp, 90.0f);
                    image.setImageBitmap(mBitmap);
                    bmp.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each branch crops a region centered in the view. For shape 1, a 1080 by 1500 view with a
     * radius of 300 px gives startX 240, startY 450 and a 600 by 600 square. Shape 2 uses length
     * for both sides, and shape 3 uses length by breadth. createBitmap requires the region to lie
     * inside the snapshot.
     */
    private void processBitmapImage(Bitmap bmp) {
        int startX, startY;
        int diameter;
        if (shape == 1) {
            // getCroppedImage reads mBitmap, so the snapshot must be stored there before cropping.
            mBitmap = bmp;
            int screenWidth = image.getWidth();
            int screenHeight = image.getHeight();
            startX = screenWidth / 2 - radius;
            startY = screenHeight / 2 - radius;

            diameter = radius * 2;
            if (mBitmap != null) {
                Bitmap bm = getCroppedImage(startX, startY, diameter, diameter);
                String path = GraphicsUtil.getInstance().saveImage(bm,
                        directoryPath);
                // The crop is recycled once saved, because only its file path is returned to the
                // caller.
                bm.recycle();

                Intent data = new Intent();
                data.putExtra(IMAGE_PATH, path);
                setResult(RESULT_OK, data);
                finish();
            }
        } else if (shape == 2) {
            mBitmap = bmp;
            int screenWidth = image.getWidth();
            int screenHeight = image.getHeight();
            startX = screenWidth / 2 - length / 2;
            startY = screenHeight / 2 - length / 2;

            diameter = length;
            if (mBitmap != null) {
                Bitmap bm = getCroppedImage(startX, startY, diameter, diameter);
                String path = GraphicsUtil.getInstance().saveImage(bm,
                        directoryPath);
                bm.recycle();

                Intent data = new Intent();
                data.putExtra(IMAGE_PATH, path);
                setResult(RESULT_OK, data);
                finish();
            }
        } else if (shape == 3) {
            mBitmap = bmp;
            int screenWidth = image.getWidth();
            int screenHeight = image.getHeight();
            startX = screenWidth / 2 - length / 2;
            startY = screenHeight / 2 - breadth / 2;

            if (mBitmap != null) {
                Bitmap bm = getCroppedImage(startX, startY, length, breadth);
                String path = GraphicsUtil.getInstance().saveImage(bm,
                        directoryPath);
                bm.recycle();

                Intent data = new Intent();
                data.putExtra(IMAGE_PATH, path);
                setResult(RESULT_OK, data);
                finish();
            } else {
                Log.d("System out", "original");
            }
        }

    }

    /**
     * Cuts from mBitmap rather than from a parameter, so callers set mBitmap first.
     */
    public Bitmap getCroppedImage(int startX, int startY, int bmWidth,
                                  int bmHeight) {

        return Bitmap.createBitmap(mBitmap, startX, startY,
                bmWidth, bmHeight);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        finish();
        // Replaces the default exit transition with a slide to the right.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

    }

}
