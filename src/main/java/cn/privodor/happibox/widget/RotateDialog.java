/*
 * Full-screen editor that loads an image file as a bitmap, lets the user rotate it by quarter
 * turns or mirror it, and can write the result back to the same file. onCreate sets the layout,
 * then init finds the views and decodes the file, and setListener wires the transform buttons. All
 * transforms share mBitmap: each builds a new bitmap from the current one, recycles the old one
 * and redisplays. The public confirm button gets no listener here, so its owner attaches the
 * handler, for example one that calls saveBitmap.
 */
package cn.privodor.happibox.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.privodor.happibox.common.Util;
import cn.brivotor.recollection.R;

import java.io.File;

public class RotateDialog extends Dialog {
    /**
     * The source image file, which saveBitmap also overwrites.
     */
    File mFile;
    Context mContext;
    public Button confirm;
    Button cancle;
    ImageButton rotateLeft, rotateRight, rotateVertical, rotateHorizontal;
    ImageView imageView;
    /**
     * The image currently being edited. While it is null, every transform and saveBitmap does
     * nothing.
     */
    Bitmap mBitmap;

    /**
     * Formats a localized string resource against the dialog's context, with optional format
     * arguments.
     */
    private String rString(int id, Object... params) {
        return Util.getLocaleString(mContext, id, params);
    }

    public RotateDialog(Context context, File file) {
        super(context, R.style.fullScreenDialog);
        mFile = file;
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imgrotate);
        setCanceledOnTouchOutside(true);
        init();
        setListener();
    }

    private void init() {
        confirm = (Button) findViewById(R.id.confirm);
        cancle = (Button) findViewById(R.id.cancle);
        rotateLeft = (ImageButton) findViewById(R.id.rotate_left);
        rotateRight = (ImageButton) findViewById(R.id.rotate_right);
        rotateVertical = (ImageButton) findViewById(R.id.rotate_vertical);
        rotateHorizontal = (ImageButton) findViewById(R.id.rotate_horizontal);
        imageView = (ImageView) findViewById(R.id.edit_image);
        try {
            // decodeFile returns null for an unreadable or non-image file and leaves mBitmap null.
            // Only running out of memory is caught; it shows a toast and closes the dialog.
            mBitmap = BitmapFactory.decodeFile(mFile.getPath());
            showBitmap();
        } catch (OutOfMemoryError err) {
            Util.toastShort(getContext(), rString(R.string.out_of_memory));
            dismiss();
        }
    }

    /**
     * Public so the owner can refresh the view. It does nothing while no bitmap is loaded.
     */
    public void showBitmap() {
        if (mBitmap != null) {
            imageView.setImageBitmap(mBitmap);
        }
    }

    /**
     * Writes the current, possibly transformed, bitmap over mFile through Util.saveBitmap; with no
     * bitmap nothing is written.
     */
    public void saveBitmap() {
        if (mBitmap != null) {
            Util.saveBitmap(mBitmap, mFile);
        }
    }

    private void setListener() {

        cancle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        rotateLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mBitmap != null) {
                    Matrix m = new Matrix();
                    // -90 degrees turns the image counterclockwise, and createBitmap sizes the
                    // result to fit, so a 400x300 image becomes 300x400.
                    m.postRotate(-90);
                    try {
                        // The old bitmap is held so it can be recycled only after the new one is
                        // built. If createBitmap runs out of memory, mBitmap still points at the
                        // untouched old image.
                        final Bitmap oldBitmp = mBitmap;
                        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0,
                                mBitmap.getWidth(), mBitmap.getHeight(), m, true);
                        // Frees the previous pixels right away instead of waiting for garbage
                        // collection; showBitmap then puts the new image in the view.
                        oldBitmp.recycle();
                        showBitmap();
                    } catch (OutOfMemoryError err) {
                        // The failed transform is dropped and the earlier image stays current.
                        Util.toastShort(getContext(),
                                rString(R.string.out_of_memory));
                    }
                }
            }
        });

        rotateRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mBitmap != null) {
                    Matrix m = new Matrix();
                    // 90 degrees turns the image clockwise; width and height swap as in
                    // rotateLeft.
                    m.postRotate(90);
                    try {
                        final Bitmap oldBitmp = mBitmap;
                        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0,
                                mBitmap.getWidth(), mBitmap.getHeight(), m, true);
                        oldBitmp.recycle();
                        showBitmap();

                    } catch (OutOfMemoryError err) {
                        Util.toastShort(getContext(),
                                rString(R.string.out_of_memory));
                    }
                }
            }
        });

        rotateVertical
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mBitmap != null) {
                            Matrix m = new Matrix();
                            // A scale of (-1, 1) negates x and mirrors the image left to right.
                            // createBitmap shifts the result back into view, so 400x300 stays
                            // 400x300.
                            m.postScale(-1, 1);
                            try {
                                final Bitmap oldBitmp = mBitmap;
                                mBitmap = Bitmap.createBitmap(mBitmap, 0, 0,
                                        mBitmap.getWidth(), mBitmap.getHeight(),
                                        m, true);
                                oldBitmp.recycle();
                                showBitmap();
                            } catch (OutOfMemoryError err) {
                                Util.toastShort(getContext(),
                                        rString(R.string.out_of_memory));
                            }
                        }
                    }
                });

        rotateHorizontal
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mBitmap != null) {
                            Matrix m = new Matrix();
                            // A scale of (1, -1) negates y and flips the image top to bottom,
                            // keeping its size.
                            m.postScale(1, -1);
                            try {
                                final Bitmap oldBitmp = mBitmap;
                                mBitmap = Bitmap.createBitmap(mBitmap, 0, 0,
                                        mBitmap.getWidth(), mBitmap.getHeight(),
                                        m, true);
                                // Recycled only after the flipped copy exists, following the same
                                // order as the rotations.
                                oldBitmp.recycle();
                                showBitmap();
                            } catch (OutOfMemoryError err) {
                                Util.toastShort(getContext(),
                                        rString(R.string.out_of_memory));
                            }
                        }
                    }
                });

    }
}
