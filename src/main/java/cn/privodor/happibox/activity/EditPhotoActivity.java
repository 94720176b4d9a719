/*
 * Photo editing screen. It copies the photo given as the intent's data URI into a temporary JPEG
 * and shows a preview of that copy. The user can crop it with an external crop activity or rotate
 * it with RotateDialog, and both write back into the same temporary file. Confirm and back return
 * the temporary file's URI when the file still exists. Cancel, after a confirmation dialog,
 * deletes the file first, so the result is RESULT_CANCELED. Every exit through finishWithResult
 * also deletes the source photo URI through FileAdapter. The photo URI and temp path are saved
 * across recreation so the copy is not redone.
 */
package cn.privodor.happibox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.FileAdapter;
import cn.privodor.happibox.widget.RotateDialog;
import cn.brivotor.recollection.R;

import java.io.File;

public class EditPhotoActivity extends Activity {
    /**
     * Bundle keys under which onSaveInstanceState stores the photo URI and the temp file path for
     * onCreate to read back.
     */
    public static final String EXTRA_PHOTO_URI = "photoUri";
    public static final String EXTRA_TEMP_PATH = "tempPath";

    ImageView imageView;
    Button confirm, cancle;
    ImageButton cutButton;
    ImageButton rotateButton;

    /**
     * The source photo from the intent data. It is required: onCreate finishes at once when it is
     * null.
     */
    Uri mPhotoUri = null;
    /**
     * The working copy that every edit changes and that is returned as the result. It stays null
     * until init creates it, unless it is restored from saved state.
     */
    File mTmpFile = null;

    public static final int REQUEST_CODE_CROP = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            mPhotoUri = intent.getData();
            Util.logD("EditPhotoActivity?photoUri=" + mPhotoUri);
        }
        // Saved state wins over the intent. The URI is read again and the existing temp file is
        // reused, so init skips the copy and edits made before recreation are kept.
        if (savedInstanceState != null) {
            mPhotoUri = Uri.parse(savedInstanceState.getString(EXTRA_PHOTO_URI));
            mTmpFile = new File(savedInstanceState.getString(EXTRA_TEMP_PATH));
        }
        if (mPhotoUri == null) {
            Util.logE("EditPhotoActivity require photoUri");
            finish();
            return;
        } else {
            setContentView(R.layout.imgeditor);
            init();
            setListener();
        }

    }

    private void init() {
        confirm = (Button) findViewById(R.id.confirm);
        cancle = (Button) findViewById(R.id.cancle);
        cutButton = (ImageButton) findViewById(R.id.cut_button);
        rotateButton = (ImageButton) findViewById(R.id.rotate_button);
        imageView = (ImageView)findViewById(R.id.edit_image);
        
        // Only a fresh start creates the working copy. If FileAdapter cannot supply a temp .jpg
        // path, the screen finishes. Otherwise copyImage writes the source photo into that new
        // file.
        if (mTmpFile == null) {
            String path = FileAdapter.getInstance(getApplicationContext())
                    .getTempFilePath("jpg");

            if (path == null) {
                Util.logE("fail to create tmp file");
                finish();
                return;
            }
            mTmpFile = new File(path);
            Util.copyImage(this, mPhotoUri, mTmpFile, 1920, 100);
        }
        
        refreshImageView();
    }

    private void refreshImageView() {
        // The preview is always decoded from the temp file, not the source, so it shows crops and
        // rotations. It is reloaded after each edit.
        Bitmap bitmap = Util.loadImage(this, Uri.fromFile(mTmpFile), 960, 960);
        imageView.setImageBitmap(bitmap);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are stored here because onCreate needs them to rebuild the screen without
        // copying the photo again.
        outState.putString(EXTRA_PHOTO_URI, mPhotoUri.toString());
        outState.putString(EXTRA_TEMP_PATH, mTmpFile.getPath());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The result depends only on whether the temp file still exists. If it does, the result is
     * RESULT_OK with its file URI. If it does not, for example after cancel deleted it, the result
     * is RESULT_CANCELED. The source URI is deleted through FileAdapter in both cases before the
     * screen finishes.
     */
    private void finishWithResult() {
        if (mTmpFile != null && mTmpFile.exists()) {
            Intent result = new Intent();
            result.setData(Uri.fromFile(mTmpFile));
            setResult(Activity.RESULT_OK, result);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        FileAdapter.getInstance(getApplicationContext()).delete(mPhotoUri);
        finish();
    }

    private void setListener() {
        confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        cancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        EditPhotoActivity.this);
                builder.setMessage(rString(R.string.sure_to_abort_this_photo))
                        .setCancelable(false)
                        .setPositiveButton(rString(R.string.abort),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int id) {
                                        // Deleting the copy first is what makes finishWithResult
                                        // report RESULT_CANCELED.
                                        if (mTmpFile != null) {
                                            mTmpFile.delete();    
                                        }
                                        finishWithResult();
                                    }
                                })
                        .setNegativeButton(rString(R.string.not_abort),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }

        });
        
        cutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.fromFile(mTmpFile);
                startPhotoZoom(uri);
            }
        });
        
        rotateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final RotateDialog rotateDialog = new RotateDialog(EditPhotoActivity.this, mTmpFile);
                rotateDialog.show();
                // The dialog's confirm button gets this handler here. saveBitmap runs before
                // refreshImageView because the preview is reloaded from mTmpFile.
                rotateDialog.confirm.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rotateDialog.saveBitmap();
                        refreshImageView();
                        rotateDialog.dismiss();
                    }
                });
                
            }
        });
        
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled crop leaves the temp file as it was, so there is nothing to reload.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
        case REQUEST_CODE_CROP:
            // The crop tool writes straight into mTmpFile through the "output" extra, and its
            // result may carry no intent or extras, so the preview is refreshed either way.
            refreshImageView();
            break;
        default:
            break;
        }
    }

    /**
     * The crop request reads and writes the same file: the data URI and the output extra both
     * point at mTmpFile. return-data is false, so the cropped image comes back through that file
     * and not inside the result intent. If no crop activity is installed, a toast tells the user
     * and nothing changes.
     */
    public void startPhotoZoom(Uri uri) {
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("scale", true);
            intent.putExtra("return-data", false);
            intent.putExtra("output", Uri.fromFile(mTmpFile)); // 存入目标文件
            startActivityForResult(intent, REQUEST_CODE_CROP);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Util.toastShort(this, rString(R.string.crop_tool_not_found));
        }
    }

    private String rString(int resId) {
        return Util.getLocaleString(getApplicationContext(), resId);
    }

    /**
     * Back acts like confirm, returning the current copy without asking whether to abort.
     */
    @Override
    public void onBackPressed() {
        finishWithResult();
    }
}
