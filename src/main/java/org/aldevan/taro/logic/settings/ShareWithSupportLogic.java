/*
 * Builds chooser intents that send a zip file by email or by any sharing app. It also supplies
 * resolvers that name output archives after the organization, the user and the current time. User
 * details and the clock come through AuthDetailsDAO and TimestampHelper. The default constructor
 * takes them from the application singleton and the system time, while the other constructor lets
 * callers supply both.
 */
package org.aldevan.taro.logic.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dao.AuthDetailsDAO;
import org.aldevan.taro.utilities.IOUtils.FilesZipper;

public class ShareWithSupportLogic {

    /**
     * The three %s placeholders are filled with organization name, user name and formatted date,
     * in that order.
     */
    private static final String DEFAULT_OUTPUT_ARCHIVE_FILE_NAME_PATTERN = "TaroWorksFiles_%s_%s_%s.zip.tw";
    private static final String TAROWORKS_BACKUPS_ARCHIVE_FILE_NAME_PATTERN = "TaroWorksBackups_%s_%s_%s.zip.tw";
    /**
     * Gives day.month.year, an underscore, then hour.minute, using only dots and an underscore as
     * separators so the result can appear inside a file name.
     */
    private static final String DEFAULT_DATE_FORMAT = "dd.MM.yyyy_HH.mm";
    private final String mOutputArchiveFileNamePattern;
    private final String mDateFormat;
    private final AuthDetailsDAO mAuthDetailsDAO;
    private final TimestampHelper mTimestampHelper;

    /**
     * A supplied TimestampHelper lets the archive names be produced for a fixed time instead of
     * the current one.
     */
    public ShareWithSupportLogic(AuthDetailsDAO authDetailsDAO, TimestampHelper timestampHelper) {
        this.mOutputArchiveFileNamePattern = DEFAULT_OUTPUT_ARCHIVE_FILE_NAME_PATTERN;
        this.mDateFormat = DEFAULT_DATE_FORMAT;
        this.mAuthDetailsDAO = authDetailsDAO;
        this.mTimestampHelper = timestampHelper;
    }

    public ShareWithSupportLogic() {
        this.mOutputArchiveFileNamePattern = DEFAULT_OUTPUT_ARCHIVE_FILE_NAME_PATTERN;
        this.mDateFormat = DEFAULT_DATE_FORMAT;
        this.mAuthDetailsDAO = Taro.getInstance();
        this.mTimestampHelper = new TimestampHelper() {
            @Override
            public Date getTimestampAsDate() {
                return new Date();
            }
        };
    }

    /**
     * Asks the package manager which activities handle a mailto SENDTO intent and skips those with
     * the mms task affinity or the fallback package. For each remaining activity it builds a
     * labelled send intent aimed at that exact activity. The first of these becomes the chooser's
     * main intent and the rest are passed as extra initial intents. If no activity qualifies, the
     * chooser wraps an empty intent.
     */
    public Intent createEmailChooserIntent(Context context, String zipFileAbsolutePath){
        //create a dummy email intent to find out what applications are capable of handling this intent
        Intent dummyEmailIntent = new Intent(Intent.ACTION_SENDTO);
        dummyEmailIntent.setData(Uri.parse("mailto:"));
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(dummyEmailIntent, 0);
        List<LabeledIntent> emailIntentList = new ArrayList<LabeledIntent>();
        for (ResolveInfo resolveInfo : resInfo) {
            if(!resolveInfo.activityInfo.taskAffinity.equals("android.task.mms") && !resolveInfo.activityInfo.packageName.equals("com.android.fallback")){
                String packageName = resolveInfo.activityInfo.packageName;
                Intent emailIntent = createIntentWithAttachment(zipFileAbsolutePath, "text/plain", true);
                emailIntent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                emailIntentList.add(new LabeledIntent(emailIntent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon));
            }
        }

        Intent mainEmailIntent = new Intent();
        if (emailIntentList.size() > 0) {//if we have other apps capable of handling this intent, use the first one as main intent
            mainEmailIntent = emailIntentList.remove(0);
            // Limits the main intent to the package of its own component.
            mainEmailIntent.setPackage(mainEmailIntent.getComponent().getPackageName());
        }

        Intent emailChooser = Intent.createChooser(mainEmailIntent, context.getString(R.string.support_email_intent_chooser_title));
        LabeledIntent[] extraIntents = emailIntentList.toArray(new LabeledIntent[emailIntentList.size()]);

        emailChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        return emailChooser;
    }

    /**
     * Uses a generic binary type and no subject, so any app that accepts a send can be offered,
     * not only email apps.
     */
    public Intent createShareChooserIntent(Context context, String zipFileAbsolutePath) {
        Intent shareIntent = createIntentWithAttachment(zipFileAbsolutePath, "application/octet-stream", false);
        return Intent.createChooser(shareIntent, context.getString(R.string.send_backups_label));
    }

    private Intent createIntentWithAttachment(String zipFileAbsolutePath, String contentType, boolean onlyEmail) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType(contentType);

        if (onlyEmail) {
            // Only the email path adds a subject, which includes the user name read at the time of
            // the call.
            String subject = String.format("TaroWorks Problem %s", mAuthDetailsDAO.getUserName());
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});

        // A null path produces an intent with no attachment.
        if (zipFileAbsolutePath != null) {
            Uri uri = Uri.fromFile(new File(zipFileAbsolutePath));
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        return emailIntent;
    }

    /**
     * The resolver reads user, organization and time each time resolveName runs, so the name
     * reflects the moment the archive is created rather than when the resolver was made.
     */
    public FilesZipper.OutputArchiveFileNameResolver getTaroWorksZipArchiveNameResolver() {
        return new FilesZipper.OutputArchiveFileNameResolver() {
            @Override
            public String resolveName() {
                String mobileUserName = mAuthDetailsDAO.getUserName();
                String organizationName = mAuthDetailsDAO.getOrganizationName();
                SimpleDateFormat dateFormat = new SimpleDateFormat(mDateFormat, Locale.getDefault());
                String currentDate = dateFormat.format(mTimestampHelper.getTimestampAsDate());

                return String.format(mOutputArchiveFileNamePattern, organizationName, mobileUserName, currentDate);
            }
        };
    }

    public FilesZipper.OutputArchiveFileNameResolver getTaroWorksBackupZipArchiveNameResolver() {
        return new FilesZipper.OutputArchiveFileNameResolver() {
            @Override
            public String resolveName() {
                String mobileUserName = mAuthDetailsDAO.getUserName();
                String organizationName = mAuthDetailsDAO.getOrganizationName();
                SimpleDateFormat dateFormat = new SimpleDateFormat(mDateFormat, Locale.getDefault());
                String currentDate = dateFormat.format(mTimestampHelper.getTimestampAsDate());

                // Unlike the default resolver, this one replaces every space in the final name
                // with an underscore, including spaces inside the organization and user names.
                return String.format(TAROWORKS_BACKUPS_ARCHIVE_FILE_NAME_PATTERN, organizationName, mobileUserName, currentDate).replaceAll(" ", "_");
            }
        };
    }

    /**
     * Source of the timestamp used in archive names.
     */
    public static interface TimestampHelper {
        Date getTimestampAsDate();
    }

}
