/*
 * Hosts the main screen: a list of media folders that switches to the files of one folder when a
 * folder is picked. Storage and phone-state permissions are checked at start. If they are granted,
 * the folder list shows at once; otherwise a request is made a second later through
 * EasyPermissions. The folder list then appears on the grant or on return from the app settings
 * screen. fragmentShown records whether the file list is up, so Up and Back both swap the folder
 * list back in and reset the toolbar; otherwise Back leaves normally.
 */
package com.ixlavio.SubTrans;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.ixlavio.SubTrans.dialog.MediaBucketFragment;
import com.ixlavio.SubTrans.dialog.MediaFilesFragment;

import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public final class MainActivity extends AppCompatActivity implements MediaBucketFragment.OnBucketSelectedListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    /**
     * True while a picked folder's file list is in the frame; Up and Back reset it to false.
     */
    private boolean fragmentShown;
    /**
     * Must stay a compile-time constant, because the annotation on methodRequiresTwoPermission
     * uses it to tie this request to that method.
     */
    private final int permissionRequestCode = 123;
    private HashMap<Integer, View> viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        this.setSupportActionBar((Toolbar)this.getCachedView(Res.Ids.toolbar));
        if (this.hasPermissions()) {
            this.showMainFragment();
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            // The request is posted to the main thread a second after creation rather than made
            // inside onCreate.
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    MainActivity.this.methodRequiresTwoPermission();
                }
            }, 1000L);
        }

    }

    private void showMainFragment() {
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        Fragment fragment = MediaBucketFragment.HomeFragment.newInstance();
        // Replacing keeps a single list fragment in the frame, and no back stack entry is added,
        // so Back is handled by onBackPressed below.
        transaction.replace(R.id.frameLayout, fragment);
        transaction.commit();
    }

    @Override
    public void onBucketSelected(int bucketId, String bucketName) {
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(bucketName);
        }

        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        Fragment fragment = MediaFilesFragment.FACTORY.newInstance(bucketId);
        transaction.replace(R.id.frameLayout, fragment);
        transaction.commit();
        // Set after the commit so onBackPressed and Up know to return to the folder list.
        this.fragmentShown = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.main_actions, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            // Up is enabled only while the file list shows, so this path returns to the folder
            // list and hides the Up arrow again.
            case android.R.id.home: {
                FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
                Fragment fragment = MediaBucketFragment.HomeFragment.newInstance();
                transaction.replace(R.id.frameLayout, fragment);
                transaction.commit();
                ActionBar actionBar = this.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                }

                actionBar = this.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle("SubTrans");
                }

                this.fragmentShown = false;
                handled = true;
                break;
            }
            case R.id.about: {
                Intent aboutIntent = new Intent(this, AboutActivity.class);
                this.startActivity(aboutIntent);
                handled = true;
                break;
            }
            // handled keeps its initial true here.
            case R.id.bookmark: {
                this.startActivity(new Intent(this, BookmarkActivity.class));
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // From the folder list, Back falls through to the default, which leaves the activity.
        if(this.fragmentShown) {
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            Fragment fragment = MediaBucketFragment.HomeFragment.newInstance();
            transaction.replace(R.id.frameLayout, fragment);
            transaction.commit();
            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }

            actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("SubTrans");
            }

            this.fragmentShown = false;
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied. When all permissions of the request are granted, it also re-runs
        // the method annotated with this request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // back from the app settings screen
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            String yes = this.getString(R.string.yes);
            String no = this.getString(R.string.no);
            String answer;
            // The user may or may not have granted the permissions in settings, so they are
            // checked again; the toast fills its format string with the yes or no text.
            if (!this.hasPermissions()) {
                answer = no;
            } else {
                answer = yes;
                this.showMainFragment();
            }

            Toast.makeText(this, this.getString(R.string.returned_from_app_settings_to_activity, answer), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Called after the delayed start and again by EasyPermissions once the requested permissions
     * are granted; that second call finds them and shows the folder list.
     */
    @AfterPermissionGranted(permissionRequestCode)
    public final void methodRequiresTwoPermission() {
        if (this.hasPermissions()) {
            this.showMainFragment();
        } else {
            Activity activity = this;
            String rationale = this.getString(R.string.storage_per);
            int requestCode = this.permissionRequestCode;
            // These are the same two permissions as in hasPermissions; the lists must match, or
            // the check and the request disagree.
            String[] perms = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};
            EasyPermissions.requestPermissions(activity, rationale, requestCode, perms);
        }

    }

    private boolean hasPermissions() {
        Context context = this;
        String[] perms = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};
        return EasyPermissions.hasPermissions(context, perms);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Activity activity = this;
        // The dialog leading to the app settings is shown only when some permission was denied
        // permanently; a plain denial shows nothing further.
        if (EasyPermissions.somePermissionPermanentlyDenied(activity, perms)) {
            (new AppSettingsDialog.Builder(activity)).build().show();
        }

    }

    /**
     * Left empty because the annotated method shows the folder list on a grant.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onRationaleAccepted(int requestCode) {}

    @Override
    public void onRationaleDenied(int requestCode) {}

    // Looks a view up once and keeps it by id
    public View getCachedView(int id) {
        // Same lazy map as the other screens; a null lookup is retried on each call.
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        View view = this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }
}
