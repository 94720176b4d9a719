/*
 * Settings hub screen: it shows the signed-in user's email, offers an old-database import only
 * when one is found, and sends each button to a sub-screen, a share chooser or the import flow.
 * onCreate inflates the layout, then init looks up the views and decides whether the import entry
 * is visible, and setListener wires the clicks. AccountActivity is started for a result. When it
 * returns OK with the action "logout", this screen passes the same result to whatever started it
 * and closes. The email label is set again in onResume.
 */
package cn.privodor.happibox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import cn.privodor.happibox.common.Constants;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.privodor.happibox.db.UserPrefDbAdapter;
import cn.privodor.happibox.task.ImportOldDbTask;
import cn.privodor.happibox.task.ImportOldDbTask.OnImportOldDbListener;
import cn.brivotor.recollection.R;

public class ConfigActivity extends Activity {
    Button bImportOldDb;
    Button bMessageBox;
    Button bInviteFriend;
    Button bLabelManagement;
    Button bVersionUpdate;
    Button bFinishButton;
    Button bContactUs;
    Button bAccountManagement;
    Button bDisplaySettings;
    Button bBookManagement;
    
    KVDbAdapter mKVDbAdapter;
    UserPrefDbAdapter mUserPrefDbAdapter;

    /**
     * Replaced on every import click by importOldDb, so the import listener and dialog act on the
     * newest task. The one built in setImportOldDbView only serves the visibility check.
     */
    ImportOldDbTask mImportOldDbTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_new);
        // init must run before setListener, because the listeners are attached to the button
        // fields that init fills with findViewById.
        init();
        setListener();
    }

    private void init() {
        mKVDbAdapter = KVDbAdapter.getInstance(getApplicationContext());
        mUserPrefDbAdapter = UserPrefDbAdapter
                .getInstance(getApplicationContext());
        bImportOldDb = (Button) findViewById(R.id.import_old_db_button);
        bMessageBox = (Button) findViewById(R.id.message_box);
        bInviteFriend = (Button) findViewById(R.id.invite_friend);
        bLabelManagement = (Button) findViewById(R.id.label_management);
        bVersionUpdate = (Button) findViewById(R.id.version_update);
        bContactUs = (Button) findViewById(R.id.contact_us);
        bFinishButton = (Button) findViewById(R.id.finish_config_button);
        bAccountManagement = (Button) findViewById(R.id.account_management);
        bBookManagement = (Button) findViewById(R.id.book_management);
        bDisplaySettings = (Button) findViewById(R.id.display_settings);
        // Called here for the first display and again in onResume, so the label picks up an
        // account change made in AccountActivity.
        setLoginEmail();

        setImportOldDbView();
    }

    private void setLoginEmail() {
        TextView emailView = (TextView) findViewById(R.id.account_management_desc);
        emailView.setText(PreferenceAdapter.getInstance(this).getCurrentUserEmail());
    }

    /**
     * Hides both the import button and its description when the task finds neither an old database
     * nor a user old database, so the import entry only shows when there is something to import.
     */
    private void setImportOldDbView() {
        mImportOldDbTask = new ImportOldDbTask(this);
        // 复制测试数据库
        if (PreferenceAdapter.getInstance(getApplicationContext())
                .getCurrentUserID() == 2101) {
            mImportOldDbTask.copyTestDB();
        }
        if (!mImportOldDbTask.isExistOldDB()
                && !mImportOldDbTask.isExistUserOldDB()) {
            TextView textView = (TextView) findViewById(R.id.import_old_db_desc);
            textView.setVisibility(View.GONE);
            bImportOldDb.setVisibility(View.GONE);
        }
    }
    
    private void setListener() {
        bImportOldDb.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                importOldDb();
            }
        });

        bFinishButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bContactUs.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(ConfigActivity.this,
                        FeedbackActivity.class));
            }
        });

        bVersionUpdate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(ConfigActivity.this,
                        NoticeActivity.class));
            }
        });

        bMessageBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(ConfigActivity.this,
                        MessageActivity.class));
            }
        });

        bLabelManagement.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(ConfigActivity.this,
                        SelectLabelActivity.class);
                // The mode extra asks SelectLabelActivity for its management mode. If no activity
                // resolves the intent, the exception message goes to Util.reportError instead of
                // ending the app.
                intent.putExtra(SelectLabelActivity.EXTRA_MODE, SelectLabelActivity.MODE_MANAGEMENT);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Util.reportError(ConfigActivity.this, ex.getMessage());
                }
            }
        });

        bInviteFriend.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                        rString(R.string.shared_from_privodor));
                // The invite text is the invitation string formatted with a download link made of
                // Constants.HTTP_HOST, the download path and the current user ID as the inviter
                // parameter. For user ID 42 the link ends in "download_apk.php?inviter=42".
                sendIntent
                        .putExtra(
                                Intent.EXTRA_TEXT,
                                rString(
                                        R.string.invitation, Constants.HTTP_HOST
                                                + "others/download_apk.php?inviter="
                                                + PreferenceAdapter.getInstance(
                                                        ConfigActivity.this).getCurrentUserID()));
                try {
                    // A chooser wraps the send intent so the user picks the sharing app. If
                    // nothing can handle it, a short toast says so instead of crashing.
                    startActivity(Intent.createChooser(sendIntent,
                            rString(R.string.choose_share_tool)));
                } catch (ActivityNotFoundException ex) {
                    Util.toastShort(ConfigActivity.this,
                            rString(R.string.share_tool_not_founded));
                }
            }

        });
        
        /**
         * 帐号管理，切换用户等操作在AccountActivity中
         */
        bAccountManagement.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                goToAccountActivity();
            }
        });
        
        bBookManagement.setOnClickListener(new OnClickListener() {
        
                @Override
                public void onClick(View v) {
                    goToBookActivity();
                }
        });
        
        
        bDisplaySettings.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(ConfigActivity.this,
                        ConfigDisplayActivity.class);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Util.reportError(ConfigActivity.this, ex.getMessage());
                }
            }
        });

    }
    
    private void goToAccountActivity() {
        Intent intent;
        intent = new Intent(ConfigActivity.this, AccountActivity.class);
        // Started for a result under REQUEST_CODE_ACCOUNT so that onActivityResult can react when
        // the account screen signals a logout.
        startActivityForResult(intent, REQUEST_CODE_ACCOUNT);
    }
    
    
    private void goToBookActivity() {
        Intent intent;
        intent = new Intent(ConfigActivity.this, BookActivity.class);
        startActivity(intent);
    }
    public static final int REQUEST_CODE_CONFIG = 106;
    public static final int REQUEST_CODE_ACCOUNT = 107;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the account request is handled. A RESULT_OK reply whose intent action is "logout"
        // triggers logout, and all other results and request codes are ignored.
        switch (requestCode) {
        case REQUEST_CODE_ACCOUNT:
            if (resultCode == RESULT_OK) {
                if ("logout".equals(data.getAction())) {
                    logout();
                }
            }
            break;
        default:
            break;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        setLoginEmail();
    }
    
    /**
     * Passes the logout signal upward: the result carries RESULT_OK and the same "logout" action,
     * so a caller that started this screen for a result can apply the same check. The screen then
     * closes.
     */
    private void logout() {
        Intent data = new Intent();
        data.setAction("logout");
        setResult(RESULT_OK, data);
        finish();
    }
    
    
    /**
     * formatArgs go straight to Util.getLocaleString, so rString(R.string.invitation, link) fills
     * that string's placeholder with link. With no extra arguments it returns the plain localized
     * string.
     */
    private String rString(int resId, Object... formatArgs) {
        return Util.getLocaleString(getApplicationContext(), resId, formatArgs);
    }

    /**
     * A fresh task is built on each click, with a listener that only reports the final outcome as
     * a short toast. If an old database exists, the import starts at once. If only a user old
     * database exists, a dialog asks whether to import again and starts the task only on the
     * positive button. When neither exists nothing happens, and setImportOldDbView has hidden the
     * button in that case.
     */
    private void importOldDb() {
        mImportOldDbTask = new ImportOldDbTask(this);
        mImportOldDbTask
                .setOnImportOldDbListener(new OnImportOldDbListener() {

                    // The progress and pre-execute callbacks are left empty; the user sees only
                    // the success or failure toast.
                    @Override
                    public void onProgressUpdate(String... values) {
                    }

                    @Override
                    public void onPreExecute() {
                    }

                    @Override
                    public void onPostExecute(boolean result) {
                        if (result) {
                            Util.toastShort(ConfigActivity.this,
                                    rString(R.string.imported));
                        } else {
                            Util.toastShort(ConfigActivity.this,
                                    rString(R.string.import_failed));
                        }
                    }

                });

        if (mImportOldDbTask.isExistOldDB()) {
            mImportOldDbTask.start();
        } else if (mImportOldDbTask.isExistUserOldDB()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // setCancelable(false) means back cannot dismiss the dialog, so the user must pick
            // import again or not import.
            builder.setMessage(rString(R.string.import_again_or_not))
                    .setCancelable(false)
                    .setPositiveButton(
                            rString(R.string.import_again),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    mImportOldDbTask.start();
                                }
                            })
                    .setNegativeButton(rString(R.string.not_import),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    // abort
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }
}
