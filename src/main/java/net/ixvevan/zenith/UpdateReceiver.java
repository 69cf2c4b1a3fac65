/*
 * Handles the result broadcast of a PackageInstaller session: it logs the status through
 * Updater.note, and when the installer asks the user to confirm, it starts the confirmation
 * activity carried in the intent. For quiet installs it first calls Updater.loud and shows the
 * prompt only while Updater.front() is true; an aborted install that is not quiet calls
 * Updater.putLater.
 */
package net.ixvevan.zenith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

// A PackageInstaller telepítési munkamenet eredményét kapja.
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent in) {
        // A missing status counts as failure, so it is logged and nothing else happens.
        int st = in.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        boolean silent = in.getBooleanExtra("quiet", false);
        long avail = in.getLongExtra("code", 0);
        Updater.note(c, "install " + avail + (silent ? " quiet" : " ask")
                + " status " + st + " " + in.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // A telepítő megerősítést kér: csendes útnál csak előtérben mutatjuk.
            if (silent) Updater.loud(c, avail);
            Intent ask = in.getParcelableExtra(Intent.EXTRA_INTENT);
            if (ask != null && !(silent && !Updater.front())) {
                // Starting an activity from a receiver's context needs a new task.
                ask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { c.startActivity(ask); } catch (Exception ignored) {}
            }
        } else if (st == PackageInstaller.STATUS_FAILURE_ABORTED && !silent) {
            Updater.putLater(c);
        }
    }
}
