/*
 * Shows a screen with an image and two buttons that copy the app database file "DB4TravelExpense"
 * to and from one fixed backup file in a folder on external storage. Backup copies at once.
 * Restore first asks for confirmation, then closes the host activity's databases, overwrites the
 * database file with the backup and reopens them. Results are shown in a Snackbar on the
 * activity's content view, and exceptions are logged and reported as failures. Restore needs the
 * host activity to be MainActivity.
 */
package com.minotor.travelexpense2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class SplashFragment extends Fragment {
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {


        View rootView = inflater.inflate (R.layout.fragment_splash, container, false);

        ImageView image_Splash = (ImageView) rootView.findViewById(R.id.image_splash);
        Button backup_Button = (Button) rootView.findViewById(R.id.backup_button);
        Button restore_Button = (Button) rootView.findViewById(R.id.restore_button);

        //=============================================================
        // SET IMAGE CLICK
        //=============================================================
        image_Splash.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick (View v){
                // do nothing
            }
        });
        //=============================================================
        // BACKUP DB BUTTON CLICK
        //=============================================================
        backup_Button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick (View v){
                backupDatabase ();
            }
        });
        //=============================================================
        // RESTORE DB BUTTON CLICK
        //=============================================================
        restore_Button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick (View v){
                // First verify action, then restore DB from backup
                new android.app.AlertDialog.Builder(getActivity())
                        .setIcon(R.drawable.ic_warning_red_24dp)
                        .setTitle(getActivity().getString(R.string.alert))
                        .setMessage(getActivity().getString(R.string.restore_confirmation))
                        .setPositiveButton(getActivity().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // This runs only after the user confirms, because
                                        // restoring overwrites the current database.
                                        restoreDatabase();
                                    }
                                })
                        .setNegativeButton(getActivity().getString(R.string.cancel), null)
                        .show();
            }
        });
        return rootView;
    }
    //=============================================================
    // BACKUP AND RESTORE DB METHODS
    //=============================================================
    public final void backupDatabase () {
        // The backup folder is the external storage root plus the package name, for example root +
        // "/com.minotor.travelexpense2".
        File sd = Environment.getExternalStorageDirectory();
        String difFilePath = File.separator + "com.minotor.travelexpense2";
        File dataBase;
        File expDir;

        try {
            String expDirPath = sd + difFilePath;
            expDir = new File(expDirPath);

            if (!expDir.exists()) {
                // The result of mkdir is not checked here; the exists check below decides whether
                // to go on.
                expDir.mkdir();
            }

            // If the folder still does not exist, the method returns without copying anything or
            // showing a message.
            if (expDir.exists()) {
                String expFileName = "travelExpense2DBBackup.db";
                // getDatabasePath gives the file path of the named database in the app's database
                // folder, whether or not the file exists.
                dataBase = getActivity().getDatabasePath("DB4TravelExpense");
                File file = new File(expDir, expFileName);
                // With no database file, nothing is copied and no message appears.
                if (dataBase.exists()) {
                    // FileOutputStream creates or truncates the target, so each backup replaces
                    // the previous one; try-with-resources closes both channels, even on failure.
                    try (FileChannel src = new FileInputStream(dataBase).getChannel();
                         FileChannel dst = new FileOutputStream(file).getChannel()) {
                        // Bytes from position 0 up to the source's current size are copied into
                        // the destination channel.
                        dst.transferFrom(src, 0, src.size());
                    }
                    // Success is shown only if the copy returned without throwing.
                    Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().getString(R.string.backup_success), Snackbar.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Log.e("BackupDB", e.toString());
            // Any exception in the steps above lands here, is logged under "BackupDB" and shown as
            // a failed backup.
            Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().getString(R.string.backup_failed), Snackbar.LENGTH_LONG).show();
        }
    }
    //=============================================================
    public final void restoreDatabase() {
        File sd = Environment.getExternalStorageDirectory();
        String difFilePath = File.separator + "com.minotor.travelexpense2";
        File dataBase;
        File expDir;

        try {
            String expDirPath = sd + difFilePath;
            expDir = new File(expDirPath);

            // If the backup folder is missing, nothing happens and no message is shown.
            if (expDir.exists()) {
                String currentDBName = "DB4TravelExpense";
                dataBase = getActivity().getDatabasePath(currentDBName);
                String expFileName = "travelExpense2DBBackup.db";
                File file = new File(expDir, expFileName);
                // Without a backup file, the database is left untouched and the user is told there
                // is no backup.
                if (file.exists()) {
                    // The activity's adapters are closed while the file is replaced.
                    ((MainActivity) getActivity()).closeDatabases();
                    // The backup's bytes overwrite the live database file, which is truncated
                    // first by FileOutputStream.
                    try (FileChannel src = new FileInputStream(file).getChannel();
                         FileChannel dst = new FileOutputStream(dataBase).getChannel()) {
                        // openDatabases sits in a finally, so the databases are reopened even if
                        // the copy throws; the exception then reaches the outer catch.
                        dst.transferFrom(src, 0, src.size());
                    } finally {
                        ((MainActivity) getActivity()).openDatabases();
                    }
                    // Success is shown only if both the copy and the reopen finished without an
                    // exception.
                    Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().getString(R.string.restore_success), Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().getString(R.string.no_backup_db), Snackbar.LENGTH_LONG).show();
                }

            }
        } catch (Exception e) {
            Log.e("RestoreDB", e.toString());
            // A failure anywhere in the restore is logged under "RestoreDB" and reported with the
            // restore-failed message.
            Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().getString(R.string.restore_failed), Snackbar.LENGTH_LONG).show();
        }
    }
}
